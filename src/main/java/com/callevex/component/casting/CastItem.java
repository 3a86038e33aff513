/*
 * Immutable value holding one item to cast: its media URI, a photo URL and a title, all as given
 * to the constructor.
 */
package com.callevex.component.casting;

import android.net.Uri;

public class CastItem {
	private Uri uri;
	private String photoUrl;
	private String title;

	public CastItem(Uri uri, String photoUrl, String title) {
		this.uri = uri;
		this.photoUrl = photoUrl;
		this.title = title;
	}

	public Uri getUri() {
		return uri;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public String getTitle() {
		return title;
	}
}
