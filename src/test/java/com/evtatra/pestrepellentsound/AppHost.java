package com.evtatra.pestrepellentsound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part that Robolectric leaves out: one instance of each service, its binder
 * handed to bindService, the intents the app starts (PendingIntents too) run through it, and the
 * decoder's part for MediaPlayer. Tests and the launcher share it.
 */
final class AppHost {

	/** Every track decodes to two seconds of sound. */
	static final int TRACK_MILLIS = 2000;

	final Application app = RuntimeEnvironment.getApplication();

	private final ShadowApplication shadowApp = shadowOf(app);

	private final Map<Class<?>, Service> services = new HashMap<>();

	private int startId;

	private static AppHost current;

	AppHost() {
		// Static state outlives a test in Robolectric's sandbox.
		Audio536133_PlaylistManager.setCurrentPlaylist(null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		BindRecorder.bound.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		current = this;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** The service an explicit intent names. */
	Service service(Intent intent) {
		try {
			return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper and the started intents until neither has work left. */
	void pump() {
		Intent intent;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowApp.getNextStartedService();
			// Robolectric lists a bound intent as started too; binding starts nothing.
			if (intent != null && BindRecorder.bound.remove(intent) == null) {
				service(intent).onStartCommand(intent, 0, ++startId);
			}
		} while (intent != null);
	}

	/** Pumps until the condition holds; the services' worker threads run meanwhile. */
	void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		pump();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			pump();
		}
	}

	/** The intent the launcher starts the app with: the manifest's MAIN/LAUNCHER activity. */
	Intent launcherIntent() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
		return main.setClassName(info.packageName, info.name);
	}

	/** Starts the screen and waits until its rows show. */
	@SuppressWarnings("unchecked")
	ActivityController<Audio536133> launch(Intent intent) {
		ActivityController<Audio536133> controller;
		try {
			controller = (ActivityController<Audio536133>) Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		await(() -> !rows(controller.get()).isEmpty());
		return controller;
	}

	/** The titles the screen's rows show. */
	static List<String> rows(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return rows;
	}

	/** The playlist the screen builds from the shipped resource arrays. */
	Playlist shippedPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio536133/playlist_977195_856181_536133";
		builder.setTracks(app.getResources().getStringArray(R.array.Audio536133_track_files)
			, app.getResources().getStringArray(R.array.Audio536133_track_titles)
			, app.getResources().getStringArray(R.array.Audio536133_track_descriptions)
			, app.getResources().getStringArray(R.array.Audio536133_track_types));
		return builder.build();
	}

	/** Lets the main looper's clock run on, so that players make progress. */
	void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		pump();
	}

	/** Lets the services' worker threads finish what they were given, so that none outlives the test. */
	void settle() {
		for (Service service : new ArrayList<>(services.values())) {
			if (service instanceof IntentService) {
				CountDownLatch done = new CountDownLatch(1);
				new Handler((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).post(done::countDown);
				await(() -> done.getCount() == 0);
			}
		}
	}

	/** The local broadcasts of these actions, as they arrive. */
	List<Intent> record(String... actions) {
		final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** The actions of the intents, in order. */
	static List<String> actions(List<Intent> intents) {
		List<String> names = new ArrayList<>();
		synchronized (intents) {
			for (Intent intent : intents) {
				String action = intent.getAction();
				names.add(action.substring(action.lastIndexOf('.') + 1));
			}
		}
		return names;
	}

	/**
	 * Hands the service's binder to each bind, and notes the intent, which Robolectric also lists
	 * as started.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class BindRecorder extends ShadowContextImpl {

		static final Map<Intent, Boolean> bound = Collections.synchronizedMap(new IdentityHashMap<Intent, Boolean>());

		@Implementation
		@Override
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			bound.put(intent, true);
			current.shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent()
				, current.service(intent).onBind(intent));
			return super.bindService(intent, connection, flags);
		}
	}

	/** A small HTTP server on 127.0.0.1 that counts the requests of each path. */
	static final class Server {

		final HttpServer http;

		final Map<String, Integer> hits = new ConcurrentHashMap<>();

		Server() {
			try {
				http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
		}

		/** Serves the body at path, a kilobyte every 20 ms when slow, and returns its URL. */
		String serve(String path, int code, String type, byte[] body, boolean slow) {
			http.createContext(path, exchange -> {
				hits.merge(path, 1, Integer::sum);
				exchange.getResponseHeaders().add("Content-Type", type);
				exchange.sendResponseHeaders(code, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					for (int at = 0; at < body.length; at += 1024) {
						out.write(body, at, Math.min(1024, body.length - at));
						if (slow) {
							out.flush();
							Thread.sleep(20);
						}
					}
				} catch (InterruptedException | IOException e) {
					// The client went away.
				}
			});
			return url(path);
		}

		String url(String path) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}
	}
}
