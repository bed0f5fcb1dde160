package com.draderen.justinbieberofflinealbums;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkChecker
{
	/**
	 * @return true if Android reports an active network that is connected
	 */
	public static boolean isConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) AlbumsApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
