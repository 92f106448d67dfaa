/*
 * Sends the three managed-dialog calls of each Activity under test to Activity's own
 * implementation instead of Robolectric's shadow behaviour, so the platform code creates, prepares
 * and saves the dialogs.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The device's managed dialogs: Robolectric's own neither prepare a dialog shown again nor
 * keep it across a recreation.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
