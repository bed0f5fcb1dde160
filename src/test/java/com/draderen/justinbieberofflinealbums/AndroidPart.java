package com.draderen.justinbieberofflinealbums;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the services that the app starts or binds, which Robolectric leaves
 * undone: one instance of a service, created when it is first started or bound, is given the
 * start requests in turn and its binder to the binders.
 */
final class AndroidPart
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

	/**
	 * The start requests, in order.
	 */
	final List<Intent> started = new ArrayList<>();

	AndroidPart()
	{
		ComponentName cache = new ComponentName(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(cache, service(AudioCacheService.class).get().onBind(new Intent().setComponent(cache)));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> ServiceController<T> service(Class<T> type)
	{
		return (ServiceController<T>) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
	}

	/**
	 * Destroys the services, as Android does once they are stopped and unbound; their receivers
	 * would outlive the test in the one LocalBroadcastManager.
	 */
	void stop()
	{
		services.values().forEach(ServiceController::destroy);
	}

	boolean isStarted(Class<?> type)
	{
		return started.stream().anyMatch(intent -> intent.getComponent().getClassName().equals(type.getName()));
	}

	/**
	 * Runs the main looper and the start requests until the condition holds, for ten seconds at
	 * most.
	 */
	@SuppressWarnings("unchecked")
	void await(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				// Robolectric lists the binds (the cache's, without an action) with the starts
				if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
				{
					continue;
				}
				started.add(intent);
				service((Class<Service>) Class.forName(intent.getComponent().getClassName())).withIntent(intent).startCommand(0, started.size());
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
