package com.mivorio.dev137436.app231334;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service that returned it, without keeping the service alive.
 */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
