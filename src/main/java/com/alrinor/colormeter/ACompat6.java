package com.alrinor.colormeter;

import android.app.Activity;
import android.content.Context;

/* Wrap the Android compatibility API so that this code will run on older systems */
public class ACompat6 extends ACompat {

    /**
     * Context and Activity gained these permission methods in API level 23, so this subclass must
     * only be created on such systems.
     */
    @Override
    public int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
