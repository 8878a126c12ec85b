/*
 * Wraps a service instance so that a client bound in the same process can call the service
 * directly through getService.
 */
package com.ralvevik.foreignsongs;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind; a bound client gets the service from it.
 */
public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
