/*
 * Routes binder transactions and service connect and disconnect events to native code, so one
 * object serves both as a binder and as the connection callback; its finalizer is native too.
 */
package com.alrinor.colormeter;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

/*
 * Binder and service connection whose callbacks are implemented in native code.
 */
class BProxy extends Binder implements ServiceConnection
{
	@Override
	public native void finalize();

	@Override
	public native boolean onTransact(int code, Parcel req, Parcel reply,
		int flags);
	@Override
	public native void onServiceConnected(ComponentName name,
		IBinder service);
	@Override
	public native void onServiceDisconnected(ComponentName name);
}
