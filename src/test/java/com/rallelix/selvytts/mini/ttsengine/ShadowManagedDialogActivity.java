/*
 * A Robolectric shadow that routes showDialog(id, args) and removeDialog(id) to Activity's real
 * code. The real code then calls onCreateDialog(id, args), which by default passes on to
 * onCreateDialog(id), so activities that build managed dialogs get them as on a device.
 */
package com.rallelix.selvytts.mini.ttsengine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them: showDialog(id) asks onCreateDialog(id, args), which the
 * host's own shadow skips for onCreateDialog(id).
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // @Direct runs the real Activity method body without going back through this shadow, so
        // the call doesn't loop.
        return reflector(ActivityDirect.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDirect.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
