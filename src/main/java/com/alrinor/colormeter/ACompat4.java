package com.alrinor.colormeter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Process;

/* Before API level 23 permissions are granted at install time, and no dialog asks for them */
public class ACompat4 extends ACompat {

    @Override
    public int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return false;
    }

    /** Delivers the install time grants as the result that the activity waits for */
    @Override
    public void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        final int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++)
            results[i] = checkSelfPermission(activity, permissions[i]);
        new Handler(activity.getMainLooper()).post(new Runnable() {
            public void run() {
                ((ColorMeterActivity)activity).onRequestPermissionsResult(requestCode, permissions, results);
            }
        });
    }
}
