package com.draderen.justinbieberofflinealbums;

import android.os.Binder;

/**
 * The binder that a service returns from onBind, handing the service itself to a caller bound in
 * the same process.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
