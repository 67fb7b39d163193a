package com.alrinor.colormeter;

import android.app.Activity;
import android.content.Context;

/* Wrap the Android compatibility API so that this code will run on older systems */
public abstract class ACompat {

    /**
     * Subclasses supply these calls; ACompat6 forwards each one to the platform Context or
     * Activity.
     */
    public abstract int checkSelfPermission(Context context, String permission);

    public abstract boolean shouldShowRequestPermissionRationale(Activity activity, String permission);

    public abstract void requestPermissions(Activity activity, String[] permissions, int requestCode);
}
