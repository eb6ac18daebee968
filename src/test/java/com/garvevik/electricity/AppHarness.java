package com.garvevik.electricity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for the tests: serves the services that Audio93280 binds, and runs the
 * services that the app starts as Android would.
 */
final class AppHarness {
	private static final Map<Class<?>, Service> services = new HashMap<>();

	private AppHarness() {
	}

	/** Clears what the app keeps in statics, since the sandbox outlives one test. */
	static void reset() {
		services.clear();
		Audio93280_PlaylistManager.setCurrentPlaylist(null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
	}

	/** Opens the soundboard as the launcher does, with its services bound and its work done. */
	static ActivityController<Audio93280> launch() {
		reset();
		serve(SoundboardService.class, "com.garvevik.electricity.soundboard.action.START");
		serve(AudioCacheService.class, "com.garvevik.electricity.AudioCache.action.START");
		ActivityController<Audio93280> controller = Robolectric.buildActivity(Audio93280.class).setup();
		settle();
		return controller;
	}

	/** Creates the service and hands its binder to binds of that action. */
	static <T extends Service> T serve(Class<T> serviceClass, String action) {
		Application app = RuntimeEnvironment.getApplication();
		T service = service(serviceClass);
		Intent intent = new Intent(action, null, app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), service.onBind(intent));
		return service;
	}

	/** The running instance of a (non-intent) service, created on first use. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T) service;
	}

	/** Runs every started service and delivers what they broadcast, until nothing more is started. */
	static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		idle();
		for (int i = 0; i < 100; i++) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			run(intent);
			idle();
		}
	}

	/** Runs one started intent: an IntentService handles it on a new instance, others on theirs. */
	@SuppressWarnings("unchecked")
	static void run(Intent intent) {
		try {
			Class<? extends Service> serviceClass =
					(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(serviceClass)) {
				ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
				Method handler = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
				handler.setAccessible(true);
				handler.invoke(controller.get(), intent);
				controller.destroy();
			} else {
				service(serviceClass).onStartCommand(intent, 0, 1);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The titles that the soundboard's list shows. */
	static List<String> shownTitles(Audio93280 activity) {
		List<String> titles = new ArrayList<>();
		collectTexts(activity.findViewById(R.id.recycler), titles);
		return titles;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
