/*
 * Stand-in for the Play licensing service (com.android.vending.licensing.ILicensingService),
 * which AcpLicense.check() binds to. It takes checkLicense(nonce, packageName, listener) and
 * always refuses: it answers NOT_LICENSED to the listener (ILicenseResultListener.verifyLicense)
 * with the reply fields and no signature, as it holds no key. register() has Robolectric hand it
 * to the app's bindService.
 */
package com.android.vending.licensing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Shadows;

public class LicensingService extends Binder {

	private static final String SERVICE = "com.android.vending.licensing.ILicensingService";
	private static final String LISTENER = "com.android.vending.licensing.ILicenseResultListener";
	private static final int NOT_LICENSED = 0x1;

	/* Have bindService to the licensing service reach this stand-in */
	public static void register(Application app) {
		Intent it = new Intent(SERVICE).setPackage("com.android.vending");
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(it,
		    new ComponentName("com.android.vending", SERVICE), new LicensingService());
	}

	/* checkLicense: answer the listener with a refusal */
	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != FIRST_CALL_TRANSACTION)
			return super.onTransact(code, data, reply, flags);
		data.enforceInterface(SERVICE);
		long nonce = data.readLong();
		String pkg = data.readString();
		IBinder listener = data.readStrongBinder();

		Parcel ans = Parcel.obtain();
		try {
			ans.writeInterfaceToken(LISTENER);
			ans.writeInt(NOT_LICENSED);
			ans.writeString(NOT_LICENSED + "|" + nonce + "|" + pkg + "|0||" + System.currentTimeMillis());
			ans.writeString("");
			listener.transact(FIRST_CALL_TRANSACTION, ans, null, FLAG_ONEWAY);
		} finally {
			ans.recycle();
		}
		return true;
	}
}
