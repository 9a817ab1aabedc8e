package com.mirono.AlfarizkiDev;

import android.os.Binder;

/**
 * Binder of a local service: a bound client in the same process takes the service itself from it.
 */
public class ServiceBinder<T>
	extends		Binder
{
	/**
	 * The binder holds the service for as long as a client holds the binder.
	 */
	private final T						service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}
	public T getService()
	{
		return service;
	}
}
