package com.alrinor.colormeter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Pattern;

/**
 *
 * Check if the user has a valid license
 */
public class AcpLicense extends Binder implements ServiceConnection, Runnable {

    /** Context that is checking the license */

    private Context cntx;

    /** Callback with result */
    public interface LicenseCheckResult {
        void lchresult(int code, int ecode);
    }

    private LicenseCheckResult callback = null;
    /* 0 = error or reply not usable, 1 = licensed, 2 = not licensed, 3 = check running */
    private int state = 0;

    private Syndrome syndrome = Syndrome.None;

    /** Error Syndrome defines */
    public static enum Syndrome {
        None            (0x000),
        BindFailed      (0x201),
        SecEception     (0x202),
        RemoteEception  (0x203),
        NoData          (0x204),
        NoSig           (0x205),
        SigEmpty        (0x206),
        SigInvalid      (0x210),
        SigNoAlg        (0x211),
        SigInvKeySpec   (0x212),
        SigInvKey       (0x213),
        SigExcept       (0x214),
        SigIllArg       (0x215),
        NumberOfArgs    (0x216),
        ResponseMismatch(0x220),
        NonceMismatch   (0x221),
        PackageMismatch (0x222),
        ServerError     (0x230),
        UserEmpty       (0x231),
        ServerOverQuota (0x232),
        ContactServer   (0x233),
        PackageName     (0x234),
        MatchUID        (0x235),
        UnknCode        (0x236),
        NameException   (0x237),
        Timeout         (0x240);

        public final int val;

        Syndrome(int _val)      
{ val = _val; }
    }

    private Handler mHandler = new Handler();

    /** Timeout value in milliseconds. */
    private static final long TIMEOUT_MS = 10000;

    /** Package name sent with the request and expected in the reply. */
    private static final String PACKAGE = "com.alrinor.colormeter";

    /** One nonce is generated per check, and sent off to the
     * server. It will be compared at the end.
     */
    private int mNonce;

    /** Listener to use inside the binder object to receive responses from server. */
    private static final String LISTENER = "com.android.vending.licensing.ILicenseResultListener";

    /** Key to verify the reply */
    private static final String BASE64_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkrIWTpXJRkRKxOyxHrybUZvrCSlkd7bSh+Pw4B7IFw"
            + "eQzHW4T/xs/lGvVJ8v1zJaBWlQybksKmMNwph0/oe61e+gK3f8f+5DwfAKNHjTs8YIFoWvKD7bnuEdsCe881ftEhx"
            + "jXcmZGIZ9NIz9OyShKjzN/vLJdgxVRqxUDajxemEe2kYZFhHld6qdGsxp0729m81wYytDg1HTcT6Muwa1l74bqnJ9"
                    + "L5UgdmFgbgh5xFDOMobYBO+HMKpNGflxAiSpIlA8PHVUtE0+/Z6+NQVJyY6L4WxMHIa0itSS/6IUV96m4N"
                    + "jkuJe+cS25tqDHwueoWNp26/+RR7Xn9iPGKzUOTQIDAQAB";

    private static final int TRANSACTION_checkLicense = IBinder.FIRST_CALL_TRANSACTION;

    private static final String SERVICE = "com.android.vending.licensing.ILicensingService";

    /**** Defines of numerical codes returned in the license ****/
    /** Indicates that the application is licensed */
    private static final int LVL_LICENSED = 0x0;
    /** Indicates that the application is not licensed */
    private static final int LVL_NOT_LICENSED = 0x1;
    /** Indicates that the application is licensed with an old key */
    private static final int LVL_LICENSED_OLD_KEY = 0x2;
    /** Indicates that the app is not market managed */
    private static final int LVL_ERROR_NOT_MARKET_MANAGED = 0x3;
    /** Indicates a server failure */
    private static final int LVL_ERROR_SERVER_FAILURE = 0x4;
    /** Indicates that the quota of license checks was exceeded */
    private static final int LVL_ERROR_OVER_QUOTA = 0x5;
    /** Indicates that the server could not be contacted */
    private static final int LVL_ERROR_CONTACTING_SERVER = 0x101;
    /** Indicates that an invalid package name was specified. */
    private static final int LVL_ERROR_INVALID_PACKAGE_NAME = 0x102;
    /** Indicates that non matching UID and package name was sent */
    private static final int LVL_ERROR_NON_MATCHING_UID = 0x103;

    public static boolean isLC = false;
    public static boolean isDemo = false;

    /** Algorithm constants etc */
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /** Logging defines */
    private static final String TAG = "AcpLicense";
    private static final int loglev = 0;  /* messages with a higher level are not logged */

    /* Log a message */
    private static final void Logd(int lev, String msgFormat, Object... args) {
        if (lev <= loglev)
            Log.d(TAG, String.format(msgFormat, args));
    }

    /** Constructor */
    public AcpLicense(Context _cntx, LicenseCheckResult _callback) {
        Logd(1, "AcpLicense constructed");
        cntx = _cntx;
        callback = _callback;
    }

    /**
     * Check the status of the license
     * The result is provided in the callback call when the check has completed
     */
    synchronized public void check() {
        Logd(1, "AcpLicense check() called");

        /* Start a license check */
        state = 3;
        syndrome = Syndrome.None;

        /* Schedule a timeout */
        mHandler.postDelayed(this, TIMEOUT_MS);

        /* Start the check */
        boolean r;
        try {
            r = cntx.bindService(new Intent(SERVICE).setPackage("com.android.vending"),
                this, Context.BIND_AUTO_CREATE);

            if (r == false) {
                state = 0;
                syndrome = Syndrome.BindFailed;
                Logd(1, "Could not bind to service.");
            }
        } catch(SecurityException e) {
            state = 0;
            syndrome = Syndrome.SecEception;
            Logd(1, "ERROR_MISSING_PERMISSION");
        }
    }

    /**
     * Finish the license check by sending a message to the license server
     */
    @Override
    synchronized public void onServiceConnected(ComponentName name, IBinder service) {
        Logd(1, "onServiceConnected called state %d", state);
        if (state != 3)
            return;

        SecureRandom rand = new SecureRandom();
        mNonce = rand.nextInt();
        Logd(1, "AcpLicense", "isending nonce 0x%X", mNonce);

        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE);
            data.writeLong(mNonce);
            data.writeString(PACKAGE);
            data.writeStrongBinder(this);
            service.transact(TRANSACTION_checkLicense, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            state = 0;
            syndrome = Syndrome.RemoteEception;
            Logd(1, "License: got RemoteException");
        } finally {
            data.recycle();
            Logd(1, "License: sent");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logd(1, "License: onServiceDisconnected called");
    }

    /**
     * Receive the reply from the license server and check for validity
     * This is in the path of its own thread, so we need to wait to
     * be called by the message pump before reporting the result.
     */
    @Override
    synchronized public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (state != 3)
            return true;

        Logd(1, "onTransact() called");

        /* Stop the timeouts */
        mHandler.removeCallbacks(this);

        data.enforceInterface(LISTENER);
        final int responseCode = data.readInt();
        final String signedData = data.readString();
        final String signature = data.readString();

        Logd(1, "onTransact() got code 0x%x data '%s' sig '%s'", responseCode, signedData, signature);

        verify(responseCode, signedData, signature);

        /* Post processing, call back on message loop */
        mHandler.post(this);

        return true;
    }

    /**
     * Verify and analyse the reply in the message.
     */
    private void verify(int rcode, String signedData, String signature) {
        if (state != 3)
            return;

        state = 1; /* Kept unless a result below changes it */

        boolean error = false;

        if (signedData == null) {
            Logd(1, "No Data");
            syndrome = Syndrome.NoData;
            error = true;
        } else if (signature == null) {
            Logd(1, "No Signature");
            syndrome = Syndrome.NoSig;
            error = true;
        } else if (signature.length() == 0) {
            Logd(1, "Signature empty");
            syndrome = Syndrome.SigEmpty;
            error = true;
        } else {
            /* Decode and verify the signature */
            try {
                KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
                byte[] decodedKey = Base64.decode(BASE64_PUBLIC_KEY,0);
                PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

                Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
                sig.initVerify(key);
                sig.update(signedData.getBytes());

                if (!sig.verify(Base64.decode(signature, 0))) {
                    Logd(1, "Signature verification failed.");
                    syndrome = Syndrome.SigInvalid;
                    error = true;
                }
                else
                    Logd(1, "Licsense reply signature validated");
            } catch (NoSuchAlgorithmException e) {
                Logd(1, "NoSuchAlgorithmException");
                syndrome = Syndrome.SigNoAlg;
                error = true;
            } catch (InvalidKeySpecException e) {
                Logd(1, "InvalidKeySpecException");
                syndrome = Syndrome.SigInvKeySpec;
                error = true;
            } catch (InvalidKeyException e) {
                Logd(1, "InvalidKeyException");
                syndrome = Syndrome.SigInvKey;
                error = true;
            } catch (SignatureException e) {
                Logd(1, "SignatureException");
                syndrome = Syndrome.SigExcept;
                error = true;
            } catch (IllegalArgumentException e) {
                Logd(1, "Signature verify got illegal arguments");
                syndrome = Syndrome.SigIllArg;
                error = true;
            }

            /* If it's still OK, decode the signed reply */
            if (!error) {
                // Split off any extra data
                int index = signedData.indexOf(':');
                String data;
                String extra;
                if (-1 == index) {
                    data = signedData;
                    extra = "";
                } else {
                    data = signedData.substring(0, index);
                    extra = index < signedData.length() ? signedData.substring(index + 1) : "";
                }

                String[] fields = TextUtils.split(data, Pattern.quote("|"));
                if (fields.length < 6) {

                    Logd(1, "Wrong number of license check response fields. (%d, expect 6)", fields.length);
                    syndrome = Syndrome.NumberOfArgs;
                    error = true;
                } else {

                    final int respCode     = Integer.parseInt(fields[0]);
                    final int nonce        = Integer.parseInt(fields[1]);
                    final String packageName = fields[2];
                    final String versionCode = fields[3];
                    final String userId      = fields[4];
                    final long timestamp     = Long.parseLong(fields[5]);

                    Logd(1, "code = %d, nonce 0x%x", respCode, nonce);
                    Logd(1, "packageName = %s, versionCode = %s", packageName, versionCode);
                    Logd(1, "userID = %s, timestamp = %d", userId, timestamp);
                    Logd(1, "extra = %s", extra);

                    /* Check that all the necessary info matches */
                    try {
                        cntx.getPackageManager().getPackageInfo(PACKAGE, PackageManager.GET_SIGNATURES);
                        // Verify that the response code matches
                        if (rcode != respCode) {
                            Logd(1, "Response codes don't match.");
                            syndrome = Syndrome.ResponseMismatch;
                            error = true;
                        }
                        // Verify nonce.
                        if (nonce != mNonce) {
                            Logd(1, "Nonce doesn't match.");
                            syndrome = Syndrome.NonceMismatch;
                            error = true;
                        }
                        // Verify package name.
                        if (!packageName.equals(PACKAGE)) {
                            Logd(1, "Package name doesn't match.");
                            syndrome = Syndrome.PackageMismatch;
                            error = true;
                        }
                        // Verify user ID exists.
                        if (TextUtils.isEmpty(userId)) {
                            Logd(1, "User identifier is empty.");
                            syndrome = Syndrome.UserEmpty;
                            error = true;
                        }

                        if (error == false) {

                            // Anything other than licensed or not market managed
                            // is mapped to a state and syndrome here
                            if (respCode != LVL_LICENSED
                                    && respCode != LVL_LICENSED_OLD_KEY
                                    && respCode != LVL_ERROR_NOT_MARKET_MANAGED) {

                                if (respCode == LVL_NOT_LICENSED) {
                                    Logd(1, "Not licensed.");
                                    syndrome = Syndrome.None;
                                    state = 2;
                                } else if (respCode == LVL_ERROR_SERVER_FAILURE) {
                                    syndrome = Syndrome.ServerError;
                                    state = 0;
                                } else if (respCode == LVL_ERROR_OVER_QUOTA) {
                                    syndrome = Syndrome.ServerOverQuota;
                                    state = 0;
                                } else if (respCode == LVL_ERROR_CONTACTING_SERVER) {
                                    syndrome = Syndrome.ContactServer;
                                    state = 0;
                                } else if (respCode == LVL_ERROR_INVALID_PACKAGE_NAME) {
                                    syndrome = Syndrome.PackageName;
                                    state = 0;
                                } else if (respCode == LVL_ERROR_NON_MATCHING_UID) {
                                    syndrome = Syndrome.MatchUID;
                                    state = 0;
                                } else {
                                    syndrome = Syndrome.UnknCode;
                                    state = 0;
                                }

                            } else {
                                Logd(1, "Licensed or not marker managed.");
                                syndrome = Syndrome.None;
                                state = 1;
                            }
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        Logd(1, "Package not found. could not get version code.");
                        syndrome = Syndrome.NameException;
                        state = 0;
                    }
                }
            }
        }

        if (error)
            state = 0;
    }


    /**
     * Timeout and completion handling function
     */
    @Override
    synchronized public void run() {
        if (state == 3) {
            state = 0;
            syndrome = Syndrome.Timeout;
        }
        Logd(1, "doCheckLicense completed with state %d", state);

        /* Cancel the bind */
        try {
            cntx.unbindService(this);
        } catch (IllegalArgumentException e) {
            // This might happen if the service was already unbound
            Logd(1, "Unable to unbind from licensing service (already unbound)");
        }

        /* All done - report back */
        if (callback != null)
            callback.lchresult(state, syndrome.val);
    }

}
