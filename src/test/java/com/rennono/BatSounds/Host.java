/*
 * Tests call launch or startService and then query running services, while run, await and advance
 * pump work until nothing moves. That work is the main looper, started intents, IntentService
 * worker loopers and AsyncTask threads. Services live in one map keyed by class name and shared by
 * starts and binds, so both reach the same instance. The bound set and the bind-intent list keep a
 * bind from counting as a start or allowing a stop.
 */
package com.rennono.BatSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Android's part of running the app under Robolectric, and no more: it starts the activity that
 * the manifest's MAIN/LAUNCHER intent names, creates the service class the manifest names for each
 * started or bound intent, hands started intents to onStartCommand and bound ones to onBind,
 * destroys a service that stopped itself once its work is done, lets background work finish and
 * delivers what was posted or broadcast on the main thread.
 */
public final class Host {
	/** The duration Robolectric's MediaPlayer stand-in gives every data source. */
	public static final int TRACK_MILLIS = 2000;

	/**
	 * The wrapper class is never referenced directly. It is loaded by name and built reflectively
	 * for each bind.
	 */
	private static final Class<?> WRAPPER = ReflectionHelpers.loadClass(Host.class.getClassLoader(),
			"org.robolectric.shadows.ShadowInstrumentation$ServiceConnectionDataWrapper");

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
	/**
	 * Keyed by service class name; insertion order sets the order in which step() visits services.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * Services that were ever bound; step() never destroys these, even when they stopped
	 * themselves.
	 */
	private final Set<String> boundServices = new HashSet<>();
	/**
	 * Intents already handled as binds. When one also shows up among started services, step()
	 * drops it instead of starting the service.
	 */
	private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
	/**
	 * AsyncTasks queued but not yet finished; step() waits while this is above zero.
	 */
	private final AtomicInteger backgroundTasks = new AtomicInteger();
	private final ExecutorService backgroundThreads = Executors.newCachedThreadPool();
	/**
	 * Increases with each start, giving every onStartCommand a new id.
	 */
	private int startId;

	public Host() {
		// A new Host is a new process: LocalBroadcastManager forgets the receivers of earlier ones.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Every data source reports a duration of TRACK_MILLIS and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// AsyncTasks run on real threads and are counted, so run() can wait for them to finish.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			backgroundTasks.incrementAndGet();
			backgroundThreads.execute(() -> {
				try {
					task.run();
				} finally {
					backgroundTasks.decrementAndGet();
				}
			});
		});
		// A bound intent goes to the real service's onBind, as the system would do it.
		ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", new HashMap<Intent.FilterComparison, Object>() {
			// Each lookup records the intent, creates or reuses the service and marks it bound. It
			// returns the service's onBind binder wrapped with the manifest component; the
			// fallback is never used.
			@Override
			public Object getOrDefault(Object key, Object fallback) {
				Intent intent = ((Intent.FilterComparison) key).getIntent();
				bindIntents.add(new Intent.FilterComparison(intent));
				ServiceController<? extends Service> controller = service(intent);
				boundServices.add(controller.get().getClass().getName());
				IBinder binder = controller.get().onBind(intent);
				return ReflectionHelpers.callConstructor(WRAPPER, ReflectionHelpers.ClassParameter.from(ComponentName.class, component(intent)),
						ReflectionHelpers.ClassParameter.from(IBinder.class, binder));
			}
		});
	}

	public Application app() {
		return app;
	}

	/** Starts the launcher activity, as the home screen would, and runs until the app is idle. */
	public <T extends Activity> ActivityController<T> launch() {
		return launch(null);
	}

	/** The same, with extras on the launching intent. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> ActivityController<T> launch(Intent extras) {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null)
			intent.putExtras(extras);
		Class<T> activityClass;
		try {
			activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// setup() takes the activity through create, start and resume; run() then handles the
		// services it started or bound.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		run();
		return controller;
	}

	/** The running instance of a service class, or null. */
	@SuppressWarnings("unchecked")
	public <S extends Service> S running(Class<S> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		return (controller == null ? null : (S) controller.get());
	}

	/** Hands an intent to its service as Context.startService would, then runs until idle. */
	public void startService(Intent intent) {
		app.startService(intent);
		run();
	}

	/** Runs until nothing is left to deliver or to finish. */
	public void run() {
		// 1000 busy rounds is the cap, so an app that keeps itself busy fails the test instead of
		// hanging.
		for (int round = 0; round < 1000; round++) {
			if (!step())
				return;
		}
		throw new AssertionError("the app never went idle");
	}

	/** Runs, and lets the clock move on, until the condition holds. */
	public void await(String what, BooleanSupplier condition) {
		// The deadline is ten seconds of real time, because downloads and other background work
		// run on real threads.
		long end = System.currentTimeMillis() + 10000L;
		while (true) {
			run();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(5);
		}
	}

	/** Lets the given time pass on the main thread's clock (playback moves with it). */
	public void advance(Duration duration) {
		run();
		// idleFor moves the main looper's clock and runs everything due in that time; the runs
		// before and after settle the work around it.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		run();
	}

	private boolean step() {
		boolean busy = false;
		// Draining the main looper first lets posted work issue its service starts before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			busy = true;
			if (bindIntents.remove(new Intent.FilterComparison(intent)))
				continue;
			ServiceController<? extends Service> controller = service(intent);
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		for (ServiceController<? extends Service> controller : services.values()) {
			// An IntentService handles intents on its own looper, which must be idled apart from
			// the main one.
			Looper worker = workerLooper(controller.get());
			if (worker != null && !shadowOf(worker).isIdle()) {
				shadowOf(worker).idle();
				busy = true;
			}
		}
		while (backgroundTasks.get() > 0) {
			busy = true;
			sleep(2);
		}
		for (String name : new ArrayList<>(services.keySet())) {
			ServiceController<? extends Service> controller = services.get(name);
			// A service is kept while any start is still queued, since that start would reuse the
			// instance.
			if (shadowOf(controller.get()).isStoppedBySelf() && !boundServices.contains(name)
					&& shadowOf(app).peekNextStartedService() == null) {
				services.remove(name);
				controller.destroy();
				busy = true;
			}
		}
		// A final idle delivers what background work and destroyed services posted to the main
		// thread.
		shadowOf(Looper.getMainLooper()).idle();
		return busy;
	}

	private ServiceController<? extends Service> service(Intent intent) {
		String className = component(intent).getClassName();
		ServiceController<? extends Service> controller = services.get(className);
		// Created on the first intent that names the class. create() runs onCreate once, and the
		// instance is reused for later starts and binds.
		if (controller == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(className);
				controller = Robolectric.buildService(serviceClass, intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return controller;
	}

	/** The component the manifest names for an intent. */
	private ComponentName component(Intent intent) {
		// Resolves against the manifest, so an intent for an undeclared service fails here.
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null)
			throw new IllegalStateException("no service in the manifest for " + intent);
		return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	private static Looper workerLooper(Service service) {
		if (!(service instanceof IntentService))
			return null;
		return ReflectionHelpers.getField(service, "mServiceLooper");
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
