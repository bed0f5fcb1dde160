package com.draderen.justinbieberofflinealbums;

import android.app.Application;
import android.content.Context;

/**
 * The application, which hands its context over to the classes that have none of their own
 * ({@link NetworkChecker}, {@link AudioCacheMap}).
 */
public class AlbumsApplication extends Application
{
	private static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
	}

	static Context getContext()
	{
		return context;
	}
}
