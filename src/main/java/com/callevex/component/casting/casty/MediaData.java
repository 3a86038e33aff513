/*
 * Holds the fields of one cast item, filled in through the Builder, and turns them into a Cast
 * MediaInfo in createMediaInfo. The Builder writes straight into a single MediaData, so build
 * returns that same object, and setter calls made on the builder afterwards still change it.
 * Fields that are never set keep the Java defaults: 0 for streamType and mediaType, null for
 * contentType and title.
 */
package com.callevex.component.casting.casty;

import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * One media item to cast: its URL, stream and content type, and the metadata shown for it.
 */
public class MediaData {
    private final String url;
    private int streamType;
    private String contentType;
    private int mediaType;
    private String title;
    /**
     * Kept in the order of the addPhotoUrl calls; null and empty entries may be added here and are
     * skipped in createMediaInfo.
     */
    private final List<String> photoUrls = new ArrayList<>();

    private MediaData(String url) {
        this.url = url;
    }

    /**
     * The Cast MediaInfo; empty photo URLs get no image.
     */
    public MediaInfo createMediaInfo() {
        // mediaType picks the MediaMetadata type, so it is 0 unless setMediaType was called.
        MediaMetadata metadata = new MediaMetadata(mediaType);
        // A null title is left out instead of being stored under the key.
        if (title != null) metadata.putString(MediaMetadata.KEY_TITLE, title);
        for (String photoUrl : photoUrls) {
            if (photoUrl != null && !photoUrl.isEmpty()) metadata.addImage(new WebImage(Uri.parse(photoUrl)));
        }
        // url becomes the content ID of the MediaInfo.
        return new MediaInfo.Builder(url)
                .setStreamType(streamType)
                .setContentType(contentType)
                .setMetadata(metadata)
                .build();
    }

    public static class Builder {
        private final MediaData mediaData;

        public Builder(String url) {
            mediaData = new MediaData(url);
        }

        public Builder setStreamType(int streamType) {
            mediaData.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mediaData.contentType = contentType;
            return this;
        }

        public Builder setMediaType(int mediaType) {
            mediaData.mediaType = mediaType;
            return this;
        }

        public Builder setTitle(String title) {
            mediaData.title = title;
            return this;
        }

        public Builder addPhotoUrl(String photoUrl) {
            mediaData.photoUrls.add(photoUrl);
            return this;
        }

        public MediaData build() {
            return mediaData;
        }
    }
}
