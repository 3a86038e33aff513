/*
 * Casts a list of videos to a Cast receiver and routes local files through a bound CastServer.
 * castVideos records the items and, when no session exists, opens the device chooser through a
 * hidden route button; once a session connects, castItems binds the service. sendFilesToServer
 * then hands it the local file paths and subscribes to its state subject. Each emission makes
 * onCastResult build and play the media queue, then unbind. Pending items, start position, start
 * listener and the connect flag are shared state across these steps, all run on the main thread.
 */
package com.callevex.component.casting;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.ViewGroup;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.callevex.MadApp;
import com.callevex.component.casting.casty.Casty;
import com.callevex.component.casting.casty.MediaData;
import com.callevex.util.CastUtils;
import com.callevex.util.FileUtils2;
import com.callevex.util.Logger;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CastVideoController {
	/**
	 * At most one subscription is held: sendFilesToServer disposes the previous one before
	 * subscribing, and disconnectService disposes and clears it.
	 */
	private     io.reactivex.disposables.Disposable sessionDisposable;
	private CastServer castServer;
	private boolean   serviceBound;
	private   Context context;
	private MediaRouteButton routeButton;
	private   Casty casty;
	/**
	 * Set while castVideos waits for the user to pick a device; onConnected consumes it, and both
	 * onDisconnected and the next castVideos reset it.
	 */
	private boolean connectPending;
	private List<CastItem>    pendingItems;
	/**
	 * Fired at most once, by playQueue after the queue is handed to the player, and cleared on
	 * disconnect or unbind.
	 */
	private CastStartListener startListener;
	/**
	 * Index in the queue where playback begins, passed straight to playQueue.
	 */
	private int startPosition;
	private SessionListener listener;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// Binding happens only from castItems, so pendingItems is already set when the files
			// are sent here.
			CastServer.LocalBinder binder = (CastServer.LocalBinder) iBinder;
			castServer = binder.getService();
			serviceBound = true;
			sendFilesToServer();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			disconnectService();
			serviceBound = false;
		}
	};

	public CastVideoController(ViewGroup container) {
		context = container.getContext();

		// On failure the constructor stops with casty and routeButton left null; castVideos and
		// playQueue re-check initCast, and the other public methods catch Throwable, so none of
		// them dereferences those nulls.
		if (!CastUtils.initCast(context)) {
			Logger.Companion.log("CastVideoController isGooglePlayServicesAvailable = false");
			return;
		}

		Logger.Companion.log("CastVideoController isGooglePlayServicesAvailable = true");

		routeButton = new MediaRouteButton(context);
		// Added with zero width and height, so the button takes no space; castVideos clicks it in
		// code to open the device chooser.
		container.addView(routeButton, 0, 0);

		// The container's context must be an Activity, or this cast throws ClassCastException.
		casty = Casty.create((Activity) context);
		casty.setOnConnectChangeListener(new Casty.OnConnectChangeListener() {
			@Override
			public void onConnected() {
				Logger.Companion.log("CastVideoController onConnected");
				// The listener hears of a connection only when the session already has media
				// playing, buffering or paused.
				if (listener != null && isPlayingMedia()) {
					listener.onConnected();
				}
				// Resumes a cast that castVideos deferred until a device was chosen.
				if (connectPending && pendingItems != null) {
					connectPending = false;
					castItems(pendingItems);
				}
			}

			@Override
			public void onDisconnected() {
				if (listener != null) {
					listener.onDisconnected();
				}
				Logger.Companion.log("CastVideoController onDisconnected");
				connectPending = false;
				startListener = null;
				// The server was started with startService in castVideos, so unbinding alone
				// doesn't end it; it's stopped here when the session ends.
				CastServer.Companion.stop(context);
			}
		});
		casty.setUpMediaRouteButton(routeButton);
	}

	private void onCastResult(String url) {
		// The emitted URL is not used; the queue is rebuilt from pendingItems and the service is
		// unbound afterwards.
		playQueue(pendingItems);
		disconnectService();
	}

	private void onCastError(Throwable e) {
		Logger.Companion.log(e);
		disconnectService();
	}

	private void castItems(List<CastItem> castItems) {
		pendingItems = castItems;
		// When already bound the files are sent at once; otherwise onServiceConnected sends them
		// after the bind completes.
		if (serviceBound) {
			sendFilesToServer();
		} else {
			Intent intent = new Intent(context, CastServer.class);
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void playQueue(List<CastItem> items) {
		if (!CastUtils.initCast(context)) {
			return;
		}
		MediaQueueItem[] queueItems = new MediaQueueItem[items.size()];
		for (int i = 0; i < items.size(); i++) {
			CastItem castItem = items.get(i);
			String url = castItem.getUri().toString();
			// local files are streamed to the receiver through the CastServer
			if (FileUtils2.existsLocally(castItem.getUri())) {
				String absolutePath;
				try {
					URI uri = new URI(castItem.getUri().toString());
					absolutePath = new File(uri).getAbsolutePath();
				} catch (Throwable ex) {
					ex.printStackTrace();
					absolutePath = new File(castItem.getUri().toString()).getAbsolutePath();
				}
				// The path is derived the same way as in sendFilesToServer, so the hash is taken
				// from the same path string passed to startServing.
				url = CastServer.Companion.getServerUrl(context) + "?hash=" + absolutePath.hashCode();
			}
			MediaData video = new MediaData.Builder(url)
					.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
					.setContentType("video/mp4")
					.setMediaType(MediaMetadata.MEDIA_TYPE_MOVIE)
					.setTitle(castItem.getTitle())
					.addPhotoUrl(castItem.getPhotoUrl())
					.build();
			queueItems[i] = new MediaQueueItem.Builder(video.createMediaInfo()).build();
		}
		// Local items point at the server URL, remote ones at their own URI; startPosition picks
		// the first queue entry to play.
		casty.getPlayer().playQueue(queueItems, startPosition);
		if (startListener != null) {
			startListener.onCastStarted();
			startListener = null;
		}
	}

	private void sendFilesToServer() {
		// Disposing first keeps repeated calls from stacking subscriptions that would each call
		// onCastResult.
		if (sessionDisposable != null) {
			sessionDisposable.dispose();
			sessionDisposable = null;
		}
		// the queue is started once the server reports back
		sessionDisposable = castServer.getStateSubject()
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(this::onCastResult, this::onCastError);
		// The subscription above is in place before startServing runs, so it is listening for
		// whatever the server emits in response; any failure here is only logged.
		try {
			List<String> filePaths = new ArrayList<>();
			// Only local items are served; remote URIs are cast directly in playQueue.
			for (int i = 0; i < pendingItems.size(); i++) {
				CastItem castItem = pendingItems.get(i);
				if (FileUtils2.existsLocally(castItem.getUri())) {
					try {
						URI uri = new URI(castItem.getUri().toString());
						filePaths.add(new File(uri).getAbsolutePath());
					} catch (Throwable ex) {
						filePaths.add(new File(castItem.getUri().toString()).getAbsolutePath());
					}
				}
			}
			if (context instanceof Activity) {
				MadApp application = (MadApp) ((Activity) context).getApplication();
				application.registerCastListener();
			}
			castServer.startServing(filePaths.toArray(new String[0]));
		} catch (Throwable ex) {
			Logger.Companion.log(ex);
		}
	}

	private void disconnectService() {
		// Safe to call repeatedly: each step checks its own state before undoing it.
		if (sessionDisposable != null) {
			sessionDisposable.dispose();
			sessionDisposable = null;
		}
		if (serviceBound) {
			context.unbindService(serviceConnection);
			serviceBound = false;
		}
		startListener = null;
	}

	public void setListener(SessionListener listener) {
		this.listener = listener;
	}

	public void castVideos(List<CastItem> items, int position, CastStartListener listener) {
		// Returns silently when Cast can't be initialised, so listener is never called in that
		// case.
		if (!CastUtils.initCast(context)) {
			return;
		}
		startPosition = position;
		Intent intent = new Intent(context.getApplicationContext(), CastServer.class);
		// Started through the application context so the service outlives both the binding and
		// this activity; onDisconnected stops it.
		context.getApplicationContext().startService(intent);
		startListener = listener;
		connectPending = false;
		pendingItems = items;
		if (casty.isConnected()) {
			castItems(pendingItems);
		} else {
			// casting continues in onConnected once a device is chosen
			connectPending = true;
			routeButton.performClick();
		}
	}

	public boolean isPlayingMedia() {
		try {
			return casty.getPlayer().isPlaying()
					|| casty.getPlayer().isBuffering()
					|| casty.getPlayer().isPaused();
		} catch (Throwable ex) {
		}
		return false;
	}

	public void openExpandedControls() {
		try {
			casty.startExpandedControlsActivity();
		} catch (Throwable ex) {
			Logger.Companion.log(ex);
		}
	}

	public interface CastStartListener {
		void onCastStarted();
	}

	public interface SessionListener {
		void onConnected();

		void onDisconnected();
	}
}
