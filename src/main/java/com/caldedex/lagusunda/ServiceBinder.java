/*
 * A generic Binder for local binding: a client casts the IBinder from onBind to this class and
 * calls getService.
 */
package com.caldedex.lagusunda;

import android.os.Binder;

/**
 * The binder a service returns from onBind, handing a bound client in the same process the
 * service itself.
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
