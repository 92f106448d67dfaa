package ixlatia.ncsmusic.ncsmusicplayer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind; the bound screens take the service from
 * serviceRef.
 */
public class CacheBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public CacheBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
