/*
 * Bridges the app and a native colour-instrument library through JNI. It finds an instrument in
 * the order USB, Bluetooth SPP, Bluetooth LE, then an optional demo instrument, and opens it.
 * Open, measure, refresh-rate and calibration-step work runs on an AsyncTask worker, and the
 * result is applied on the UI thread in onPostExecute. Only one task runs at a time: each start
 * method returns without action while mAsyncTask is non-null, and onPostExecute clears it.
 * Listeners added with registerCallback are told of changes to shared state such as mIState,
 * mBusy, mStepRes and the mode and display-type lists. Mode and display-type choices are stored
 * per instrument name in SharedPreferences and re-applied after each open.
 */
package com.alrinor.colormeter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class CIL implements android.os.Handler.Callback, PrefSync {

    // JNI stuff
    static {
        // to avoid multiple JNI init
        NativeInit();
    }

    /**
     * The loaded flag makes repeated calls a no-op, so the static block and any later caller share
     * one initialisation. The order matters: the library must be loaded before classinit or any
     * other native call. setIds reads the inst_mrt_* fields, so it is kept after the library load
     * and classinit.
     */
    public static void NativeInit() {
        if (!loaded) {
            System.loadLibrary("colinst");
            classinit(Environment.getExternalStorageDirectory().getPath());
            MeasType.setIds();
            CL.ClassInit();
            loaded = true;
        }
    }

    public String mInstName;    // Instrument name, e.g. "DTP92", "i1 DisplayPro"

    // Current calibration step message
    public String[]             mStepMes = new String[1];
    /**
     * Set by start_measure in continuous repeat mode and cleared by stop_measure. onPostExecute
     * restarts a measurement only while it is true, and it treats an error as success once
     * continuous measuring has been stopped.
     */
    public boolean              mRetriggering;

    // Instrument controlling stuff
    public enum InstState {
        /**
         * toString returns the label, so printing a state shows text such as "Waiting for Cal."
         * for WAITING_CAL rather than the constant name.
         */
        NO_INSTRUMENT("No Instrument"),
        OPENING_INST("Opening"),
        OPEN_FAILURE("Open Failed"),
        ESTABLISH_COMS("Connecting"),
        FAILURE("Operation Failed"),
        INITIALIZING("Initializing"),
        INIT_FAILURE("Init. Failed"),
        NEED_FIRMWARE("Need Firmware"),
        JNI_FAILURE("JNI Failed"),
        READY("Ready"),
        WAITING_TRIGGER("Waiting for Trigger"),
        MEASURING("Measuring"),
        NEEDS_CALIBRATION("Needs Calibration"),
        WAITING_CAL("Waiting for Cal."),
        CALIBRATING("Calibrating"),
        CAL_FAILURE("Calibration Failed");

        private final String desc;
        private InstState(String pdesc) {
            this.desc = pdesc;
        }
        @Override
        public final String toString() {
            return desc;
        }
    }
    /**
     * Written by setDevice, the start methods and onPostExecute; clear_state resets it to
     * NO_INSTRUMENT, while close_inst leaves it unchanged.
     */
    public InstState            mIState;

    /**
     * One-element array passed to doCalibrate as an in/out argument; initCalSequence and
     * clear_state keep it equal to mCalt.
     */
    private int                 mCaltA[] = new int[1]; // Calibration type wanted

    public int                  mCalt; // Calibration type wanted
    /**
     * Filled by doCalibrate; getCal masks element 0 with inst_calc_cond_mask to choose the prompt
     * for the next step.
     */
    public int[]                mCalc = new int[1]; // Calibration type return by getCal

    /**
     * Out parameters of doCalibrate. mCalId[0] is inserted into the white reference, filter-change
     * and free-message prompts. clear_state and initCalSequence reset them to -1 and an empty
     * string.
     */
    private int[]               mCalIdType = new int[1];
    private String[]            mCalId = new String[1];

    /**
     * True when needsCalibration reports anything other than inst_calt_none. It is recomputed
     * after open, mode changes, aborts and initCalSequence, and a restarted sequence uses it to
     * choose inst_calt_needed or inst_calt_available.
     */
    public boolean              mCalNeeded;
    /**
     * Set by ok_calstep once the user accepts the "Calibrate current mode ?" prompt.
     * start_one_calstep does not leave csr_start for csr_calib until it is true. It is cleared
     * whenever a sequence starts, ends or aborts.
     */
    private boolean             mCalCommit;

    /**
     * Calibration state, one of the csr_* values, with csr_idle meaning no sequence. The worker
     * writes the next state here from getCal, so it changes off the UI thread.
     */
    public int                  mStepRes;
    /**
     * Three capability words filled by impGetCap after open and after each accepted mode change;
     * getCap1 to getCap3 return them, and clear_state zeroes them.
     */
    private int[]               mCap = new int[3];

    /**
     * mMeasSel and mDispSel index mModelist and mDispTypelist. mMeasMode and mDispType hold the
     * mode bits and type code last accepted by the instrument, with -1 meaning none has been set
     * since clear_state.
     */
    private int                 mDispType;
    private int                 mDispSel;
    private int                 mMeasMode;
    private int                 mMeasSel;
    /**
     * Selectable measurement modes, each tagged with its configuration index; rebuilt by
     * update_set_mmode_dtype and emptied on close or clear_state.
     */
    public ArrayList<Immode>    mModelist;
    public ArrayList<Idisptype> mDispTypelist;

    /**
     * Selects which branch CIAsyncTask runs; doInBackground stores it in mAsyncType and
     * onPostExecute branches on the stored value.
     */
    public enum AsyncType {
        none, init, measure, refr_measure, calibstep
    }

    /**
     * True only between a successful open in onPostExecute and the next close_inst or clear_state.
     * initCalSequence and getCal return early while it is false.
     */
    public boolean              mReady;

    public AsyncType            mAsyncType;
    /**
     * True while a task runs. During continuous measurement onPostExecute leaves it true between
     * back-to-back reads, so callers see the instrument as busy until retriggering stops.
     */
    public boolean              mBusy;
    /**
     * Non-null while a task is pending. Every start method checks it, so only one native operation
     * is issued at a time; onPostExecute sets it back to null.
     */
    private AsyncTask<Object, Integer, Integer> mAsyncTask;
    /**
     * Result of the last completed task, read and reset by async_result.
     */
    int                         mAsyncRes;

    /**
     * At most one of mConnection, mBtd, mBled or mDemo marks the open device; close_inst and
     * setDevice test all four to decide whether something must be closed.
     */
    private UsbDevice           mDevice;
    private UsbDeviceConnection mConnection;
    private BT.BTDevice         mBtd;
    private BLE.BLEDevice       mBled;
    private boolean             mDemo;
    private SharedPreferences   mPrefs;
    /**
     * Set in the constructor before the first iLogd, which reads mConf.aoInstDebugLevel.
     */
    private AppConfig           mConf;
    private final CMA           mApp;
    /**
     * Partial wake lock, created only on SDK levels below KITKAT and otherwise null; acquired when
     * an open starts and released in close_inst.
     */
    private PowerManager.WakeLock mWl = null;
    /**
     * Created with this object as the callback, so handleMessage runs on the thread whose Looper
     * was current when the constructor ran.
     */
    private Handler             mHandler;
    /**
     * Null when the system gives no USB service or getDeviceList throws; scanUSB then skips the
     * USB search.
     */
    private UsbManager          mUsbManager = null;

    /**
     * Remaining retries when a USB serial chip is present but checkFSer finds no instrument, each
     * retry scheduling a scan one second later. It is reset to FTDI_DELAY (10) on close or failed
     * open.
     */
    private int                 mFTDIdelay = 10;

    // Instrument state change callbacks
    public interface InstStateChange {
        void instChange(CIL instrument, InstChange changed);
    }
    public enum InstChange { ISTATE, ISWITCH, ICONFIG };
    /**
     * Registration order is call order; registerCallback refuses duplicates.
     */
    private ArrayList<InstStateChange> mStateCallback = new ArrayList<InstStateChange>();

    private long instp;

    /**
     * Held only in continuous mode so restart_measure can measure into the same patch; set to null
     * once a task ends without retriggering.
     */
    private Ipatch mVal;                // Current measurement value being pased along.

    // Measurement types
    public enum MeasType {

        /**
         * Each constant takes a preference id that is stable across runs, a flag for whether it is
         * shown in preferences, absolute and spectral unit strings in HTML, and a label. The
         * instrument id starts at 0 and is filled later by setIds.
         */
        None(0, false, "", "", "None"),
        Emission(1, true, "cd/m&#178;", "mW/(m&#178;.sr.nm)", "Emission"),
        Ambient(2, true, "Lux", "mW/(m&#178;.nm)", "Ambient"),
        EmissionFlash(3, true, "cd.s/m&#178;", "mW.s/(m&#178;.sr.nm)", "Emission Flash"),
        AmbientFlash(4, true, "Lux.s", "mW.s/(m&#178;.nm)", "Ambient Flash"),
        Reflective(5, true, "%", "%/nm", "Reflective"),
        Transmissive(6, true, "%", "%/nm", "Transmissive"),
        Sensitivity(7, false, "%", "%/nm", "Sensitivity"),
        Frequency(15, false, "Hz", "", "Frequency");

        /**
         * Cached copy of values(), so get and the lookups do not allocate an array per call.
         * get(i) indexes by declaration order, so get(8) is Frequency even though its pid is 15.
         */
        private static final MeasType[] vals = values();
        public static final int length = vals.length;

        private int id;             // Instrument id
        private final int pid;      // Preference id
        private boolean sel;        // Show in preferences
        private final String ldesc; // Long Display type
        private final Spanned ldesc_sp; // Long Display type
        private final Spanned units_sp;  // Absolute units - HTML
        private final Spanned sunits_sp;  // Spectral units - HTML

        /**
         * Html.fromHtml turns entities such as &#178; into the superscript characters shown in the
         * UI.
         */
        private MeasType(int pid, boolean sel, String tunits, String sunits, String pldesc) {
            this.pid = pid;
            this.id = 0;
            this.sel = sel;
            units_sp = Html.fromHtml(tunits);
            sunits_sp = Html.fromHtml(sunits);
            ldesc = pldesc;
            // ldesc keeps the raw label for toString, and ldesc_sp is the parsed form. None of the
            // labels here contain entities, so both read the same.
            ldesc_sp = Html.fromHtml(pldesc);
        }

        /**
         * No bounds check: an index outside 0 to 8, the nine constants, throws
         * ArrayIndexOutOfBoundsException.
         */
        public final static MeasType get(int i) {
            return vals[i];
        }

        /**
         * Until this runs every id is 0. In that state fromId(0) matches None, the first constant,
         * and fromId of any other value also returns None through its fallback.
         */
        public static void setIds() {
            None.id = inst_mrt_none;
            Emission.id = inst_mrt_emission;
            Ambient.id = inst_mrt_ambient;
            EmissionFlash.id = inst_mrt_emission_flash;
            AmbientFlash.id = inst_mrt_ambient_flash;
            Reflective.id = inst_mrt_reflective;
            Transmissive.id = inst_mrt_transmissive;
            Sensitivity.id = inst_mrt_sensitivity;
            Frequency.id = inst_mrt_frequency;
        }

        public final boolean isSel() {
            return sel;
        }
        public final int getId() {
            return id;
        }
        /**
         * Linear search in declaration order. The first constant whose id matches wins, and an
         * unknown id gives None rather than null.
         */
        public static final MeasType fromId(int aid) {
            for (MeasType s : vals)
                if (s.id == aid)
                    return s;
            return MeasType.None;
        }
        public final int getPid() {
            return pid;
        }
        /**
         * Same search on the preference id. For example, fromPid(15, None) gives Frequency, and
         * fromPid(9, Emission) returns the supplied Emission because no constant uses 9.
         */
        public static final MeasType fromPid(int apid, MeasType def) {
            for (MeasType s : vals)
                if (s.pid == apid)
                    return s;
            return def;
        }

        public final Spanned dispUnits() {
            return units_sp;
        }

        @Override
        public final String toString() {            // Convert to string for adapter
            return ldesc;
        }

        public final Spanned toSpan() {             // To formatted string for fragment options list
            return ldesc_sp;
        }
    }

    // state of instrument calibration
    public static final int csr_idle = 0;
    /**
     * Flow: csr_start either waits for the user's OK and then becomes csr_calib, or becomes
     * csr_config. Each worker step then sets csr_config, csr_cont, csr_end or csr_error from
     * getCal. csr_end and csr_error return to csr_idle on the next start_one_calstep.
     */
    public static final int csr_start = 1;
    public static final int csr_config = 2;
    public static final int csr_calib = 3;
    public static final int csr_cont = 4;
    public static final int csr_end = 5;
    public static final int csr_error = 6;

    /**
     * Values outside the table print as text instead of failing; for example, 9 gives "Unknown 9".
     */
    public static String csr_toString(int csr) {
        String s;
        switch(csr) {
        case csr_idle:
            s = "Idle";
            break;
        case csr_start:
            s = "Start";
            break;
        case csr_config:
            s = "Config";
            break;
        case csr_calib:
            s = "Calib";
            break;
        case csr_cont:
            s = "Cont";
            break;
        case csr_end:
            s = "End";
            break;
        case csr_error:
            s = "Error";
            break;
        default:
            s = String.format("Unknown %d", csr);
        }
        return s;
    }

    // Special file descriptor values
    public static int SPFD_DEMO;
    public static int SPFD_BTSPP;
    public static int SPFD_BTLE;
    public static int SPYD2_NO_PLD_PATTERN;

    // Instrument types
    public static int instIFT232R;
    /**
     * Returned by getInstType and checkFSer. instUnknown means nothing usable was recognised, and
     * scanUSB opens a USB device only when its type differs from it.
     */
    public static int instIFT231XS;
    public static int instDemoInst;
    public static int instSMCube;
    public static int instSpectraval;
    public static int instUnknown;              // e.g. FTDI with no inst.

    // Generic error codes
    public static int inst_ok;
    /**
     * Native error values. Callers compare (inst_mask & ev) against these, so detail bits outside
     * the mask do not change which case is chosen.
     */
    public static int inst_notify;
    public static int inst_warning;
    public static int inst_no_coms;
    public static int inst_no_init;
    public static int inst_unsupported;
    public static int inst_internal_error;
    public static int inst_coms_fail;
    public static int inst_unknown_model;
    public static int inst_protocol_error;
    public static int inst_user_abort;
    public static int inst_user_trig;
    public static int inst_misread;
    public static int inst_nonesaved;
    public static int inst_nochmatch;
    public static int inst_needs_cal;
    public static int inst_cal_setup;
    public static int inst_wrong_config;
    public static int inst_wrong_setup;
    public static int inst_unexpected_reply;
    public static int inst_hardware_fail;
    public static int inst_bad_parameter;
    public static int inst_other_error;

    // Error code masks
    public static int inst_mask;
    /**
     * inst_mask isolates the error class. inst_imask isolates the instrument-specific part, which
     * onPostExecute compares with SPYD2_NO_PLD_PATTERN.
     */
    public static int inst_imask;
    public static int inst_errA;
    public static int inst_errB;
    public static int inst_errC;
    public static int inst_errD;

    // Instrument configurations
    public static int inst_conf_unknown;
    /**
     * getConfigDesc maps the result of getConfigEnum onto these to name the sensor position a
     * calibration step asks for.
     */
    public static int inst_conf_projector;
    public static int inst_conf_surface;
    public static int inst_conf_emission;
    public static int inst_conf_calibration;
    public static int inst_conf_ambient;

    // Instrument measurement modes
    public static int inst_mode_none;
    /**
     * Mode bit fields. imodetst treats a value as present only when all of its bits are set, so a
     * combined value such as inst_mode_ref_spot needs every component bit.
     */
    public static int inst_mode_reflection;
    public static int inst_mode_s_reflection;
    public static int inst_mode_transmission;
    public static int inst_mode_emission;
    public static int inst_mode_illum_mask;
    public static int inst_mode_spot;
    public static int inst_mode_strip;
    public static int inst_mode_xy;
    public static int inst_mode_chart;
    public static int inst_mode_ambient;
    public static int inst_mode_ambient_flash;
    public static int inst_mode_tele;
    public static int inst_mode_sub_mask;
    public static int inst_mode_measurement_mask;
    public static int inst_mode_ref_spot;
    public static int inst_mode_ref_strip;
    public static int inst_mode_ref_xy;
    public static int inst_mode_ref_chart;
    public static int inst_mode_s_ref_spot;
    public static int inst_mode_s_ref_strip;
    public static int inst_mode_s_ref_xy;
    public static int inst_mode_s_ref_chart;
    public static int inst_mode_trans_spot;
    public static int inst_mode_trans_strip;
    public static int inst_mode_trans_xy;
    public static int inst_mode_trans_chart;
    public static int inst_mode_emis_spot;
    public static int inst_mode_emis_tele;
    public static int inst_mode_emis_ambient;
    public static int inst_mode_emis_ambient_flash;
    public static int inst_mode_emis_strip;
    public static int inst_mode_basic_mask;
    public static int inst_mode_emis_nonadaptive;
    public static int inst_mode_emis_refresh_ovd;
    public static int inst_mode_emis_norefresh_ovd;
    public static int inst_mode_colorimeter;
    public static int inst_mode_spectral;
    public static int inst_mode_highres;
    public static int inst_mode_extra_mask;
    public static int inst_mode_dep_extra_mask;
    public static int inst_mode_calibration;

    // Instrument capabilities 2
    public static int inst2_none;
    /**
     * Tested against the second capability word; hasAimTarget and hasOptCalibs read
     * inst2_has_target and inst2_opt_calibs.
     */
    public static int inst2_xy_holdrel;
    public static int inst2_xy_locate;
    public static int inst2_xy_position;
    public static int inst2_meas_disp_update;
    public static int inst2_get_refresh_rate;
    public static int inst2_set_refresh_rate;
    public static int inst2_emis_refr_meas;
    public static int inst2_prog_trig;
    public static int inst2_user_trig;
    public static int inst2_switch_trig;
    public static int inst2_user_switch_trig;
    public static int inst2_bidi_scan;
    public static int inst2_cal_using_switch;
    public static int inst2_has_scan_toll;
    public static int inst2_no_feedback;
    public static int inst2_has_leds;
    public static int inst2_has_target;
    public static int inst2_has_battery;
    public static int inst2_disptype;
    public static int inst2_ccmx;
    public static int inst2_ccss;
    public static int inst2_ambient_mono;
    public static int inst2_has_sensmode;
    public static int inst2_opt_calibs;

    // Calt values
    public static int inst_calt_none; // No calibration needed
    /**
     * needsCalibration results are compared with inst_calt_none. setMeasModeSelection restarts a
     * sequence with inst_calt_needed or inst_calt_available.
     */
    public static int inst_calt_ref_white;
    public static int inst_calt_ref_dark;
    public static int inst_calt_ref_dark_gl;
    public static int inst_calt_em_dark;
    public static int inst_calt_trans_vwhite;
    public static int inst_calt_trans_white;
    public static int inst_calt_trans_dark;
    public static int inst_calt_wavelength;
    public static int inst_calt_ref_freq;
    public static int inst_calt_emis_offset;
    public static int inst_calt_emis_ratio;
    public static int inst_calt_emis_int_time;
    public static int inst_calt_all;
    public static int inst_calt_needed;
    public static int inst_calt_available;
    public static int inst_calt_all_mask;
    public static int inst_calt_n_dfrble_mask;
    public static int inst_calt_dfrble_mask;

    // Calibration conditions
    public static int inst_calc_none;
    public static int inst_calc_unknown;
    /**
     * getCal chooses the user prompt from mCalc[0] masked with inst_calc_cond_mask; a condition
     * outside its handled set ends the sequence with csr_error.
     */
    public static int inst_calc_uop_ref_white;
    public static int inst_calc_uop_trans_white;
    public static int inst_calc_uop_trans_dark;
    public static int inst_calc_uop_mask;
    public static int inst_calc_man_ref_white;
    public static int inst_calc_man_ref_whitek;
    public static int inst_calc_man_ref_dark;
    public static int inst_calc_man_dark_gloss;
    public static int inst_calc_man_em_dark;
    public static int inst_calc_man_am_dark;
    public static int inst_calc_man_cal_smode;
    public static int inst_calc_man_trans_white;
    public static int inst_calc_man_trans_dark;
    public static int inst_calc_man_man_mask;
    public static int inst_calc_emis_white;
    public static int inst_calc_emis_80pc;
    public static int inst_calc_emis_grey;
    public static int inst_calc_emis_grey_darker;
    public static int inst_calc_emis_grey_ligher;
    public static int inst_calc_emis_mask;
    public static int inst_calc_change_filter;
    public static int inst_calc_message;
    public static int inst_calc_cond_mask;
    public static int inst_calc_optional_flag;

    // Calibration id types
    public static int inst_calc_id_none;
    public static int inst_calc_id_ref_sn;
    public static int inst_calc_id_trans_low;
    public static int inst_calc_id_trans_wl;
    public static int inst_calc_id_filt_unkn;
    public static int inst_calc_id_filt_none;
    public static int inst_calc_id_filt_pol;
    public static int inst_calc_id_filt_D65;
    public static int inst_calc_id_filt_UV;
    public static int inst_calc_id_filt_cust;

    // Display background types
    public static int dispwin_bgt_grey;
    public static int dispwin_bgt_black;
    public static int dispwin_bgt_clight;
    public static int dispwin_bgt_cvideo;

    // Application types
    public static int lc_application;
    public static int demo_application;
    public static int nc_application;

    /* Preferences stuff */
    public static final String PK_DEFMEASMODE = "Default_MeasMode";
    /**
     * Keys are built by concatenation. For instrument name Foo and config index 2 they are
     * "Inst_Foo_2_MeasMode", "Inst_Foo_Config" and "Inst_Foo_DispType". PK_DEFMEASMODE is one key
     * shared by all instruments.
     */
    public static final String PK_INST = "Inst_";
    public static final String PK_MEASMODE = "_MeasMode";
    public static final String PK_CONFIG = "_Config";
    public static final String PK_DISPTYPE = "_DispType";

    /**
     * Codes for handleMessage; only MSG_SCANUSB is acted on when no listener is registered.
     */
    private static final int MSG_SCANUSB = 0;       // Scan all USB devices
    private static final int MSG_TRIGGER = 1;       // e.g. after calibration
    private static final int MSG_SWITCH = 2;        // Hardware switch
    private static final int MSG_STATE = 3;         // Instrument State
    private static final int MSG_MCONF = 4;         // Set measurement config
    private static final int FTDI_DELAY = 10;

    // No initializer, since the static block above sets it before this point
    private static boolean loaded;
    private static final String TAG = "CIL";
    /**
     * Logd prints only levels at or below loglev, so with 0 none of its calls here, which use
     * levels 1 to 4, print. iLogd also prints when mConf.aoInstDebugLevel is at least the level.
     * The message is formatted only when it will be printed.
     */
    private static final int loglev = 0;
    private static final void Logd(int lev, String msgFormat, Object ...args) {
        if (lev <= loglev)
            Log.d(TAG, String.format(msgFormat, args));
    }
    private final void iLogd(int lev, String msgFormat, Object ...args) {
        if (lev <= loglev || mConf.aoInstDebugLevel >= lev)
            Log.d(TAG, String.format(msgFormat, args));
    }

    // Measurement reference types, mapped onto MeasType ids by setIds()
    private static int inst_mrt_none;
    private static int inst_mrt_emission;
    private static int inst_mrt_ambient;
    private static int inst_mrt_emission_flash;
    private static int inst_mrt_ambient_flash;
    private static int inst_mrt_reflective;
    private static int inst_mrt_transmissive;
    private static int inst_mrt_sensitivity;
    private static int inst_mrt_frequency;

    /**
     * Destructor
     */
    protected void finalizer() throws Throwable {
        // Closes the native instrument before dropping the native reference to the application
        // object, then defers to the superclass finalize.
        close_inst();
        clearApObject();
        super.finalize();
    }

    /**
     * Order matters here. The native side gets the application object and files path first. mConf
     * is set before the first iLogd reads it. Both lists are created before clear_state, which
     * clears them.
     */
    public CIL(CMA appContext) {

        // Initialize Native code

        setApObject(appContext);
        setfilepath(appContext.getFilesDir().getPath());
        mApp = appContext;
        mConf = mApp.mConfig;

        // getDeviceList is called here only to detect a working USB service; its result is
        // discarded.
        mUsbManager = (UsbManager) mApp.getSystemService(mApp.USB_SERVICE);
        if (mUsbManager != null) {
            try {
                mUsbManager.getDeviceList();
            } catch (NullPointerException e) {
                /* getDeviceList() may throw a NullPointerException when USB is unavailable */
                iLogd(2, "UsbManage threw NullPointerException");
                mUsbManager = null;
            }
        }
        if (mUsbManager == null) { // No USB support
            iLogd(1, "There is no UsbManage");
        }

        mHandler = new Handler(this);

        iLogd(1, "CIL() Build.VERSION.SDK_INT = %d",
                android.os.Build.VERSION.SDK_INT);

        /* Add work around for Issue 38191 */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The partial wake lock is only prepared here; start_inst_init acquires it and
            // close_inst releases it.
            PowerManager pm = (PowerManager) mApp
                    .getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                mWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                iLogd(2,
                        "Preventing full sleep with instrument plugged in due to Issue 38191");
            }
        }

        /* Prepare common preferences */
        mPrefs = mApp.getSharedPreferences(mApp.mConfig.aoPrefRoot, Context.MODE_PRIVATE);

        mModelist = new ArrayList<Immode>();
        mDispTypelist = new ArrayList<Idisptype>();

        // Register with AppConfig for prefs synchronization
        mApp.mConfig.registerPrefSync(this);

        // Puts every state field at its no-instrument value; the lists it clears were created just
        // above.
        clear_state();
    }

    /**
     * Clear status
     */
    private void clear_state() {
        // Resets selection, capability, async and calibration state but leaves the device fields
        // and mBusy alone, so close_inst must run first when a device is open, as setDevice does.
        iLogd(4, "clear_state()");

        mReady = false;
        mRetriggering = false;
        mIState = InstState.NO_INSTRUMENT;
        mInstName = "";

        mModelist.clear();
        mDispTypelist.clear();
        mMeasSel = -1;
        mMeasMode = -1;
        mCap[0] = 0;
        mCap[1] = 0;
        mCap[2] = 0;
        mDispType = -1;

        mAsyncType = AsyncType.none;
        mAsyncTask = null;
        mAsyncRes = 0;
        mCalCommit = false;
        mStepRes = csr_idle;
        mStepMes[0] = "";

        mCalt = mCaltA[0] = 0;
        mCalc[0] = 0;
        mCalId[0] = "";
        mCalIdType[0] = -1;
    }

    private void close_inst() {
        iLogd(2, "close_inst()");

        // Does nothing when no device is open. A running task is cancelled without interrupting
        // it, and setAbort asks the native side to stop before closeInst releases the instrument.
        // mIState is not changed here.
        if (mDemo || mBtd != null || mBled != null || mConnection != null) {
            if (mAsyncTask != null) {
                iLogd(1, "close instrument with async cal task running!");
                mAsyncTask.cancel(false);
                setAbort();
            }

            closeInst();

            mModelist.clear();
            mDispTypelist.clear();
            // Released only when held, matching the conditional acquire in start_inst_init.
            if (mWl != null && mWl.isHeld())
                mWl.release();
            mDevice = null;
            if (mConnection != null)
                mConnection.close();
            mConnection = null;
            mBtd = null;
            mBled = null;
            mDemo = false;
            mFTDIdelay = FTDI_DELAY;
            mReady = false;
            mBusy = false;
        }
    }

    /**
     * Register state change callback
     */
    public void registerCallback(InstStateChange cbo) {
        // A duplicate is logged with a stack trace and not added, so one listener is not notified
        // twice for the same change.
        if (mStateCallback.contains(cbo))
            Logd(1, "registerCallback twice - bt %s", Log.stackTraceString());
        else
            mStateCallback.add(cbo);
    }

    /**
     * Unregister callback
     */
    public void unregisterCallback(InstStateChange cbo) {
        mStateCallback.remove(cbo);
    }

    /**
     * Go through callback list, and advise status changed
     */
    private void notifyCallbacks(InstChange state) {
        // Listeners run synchronously on the caller's thread, in registration order.
        for (int i = 0; i < mStateCallback.size(); i++) {
            mStateCallback.get(i).instChange(this, state);
        }
    }

    /**
     * Search for matching instrument USB VID:PID. Initialize if first found.
     * Ask for permission if necessary.
     */
    public void scanUSB() {
        // Search order: USB devices, then Bluetooth SPP, then Bluetooth LE, then the demo
        // instrument. The found flag stops each later stage once a device is open or already in
        // use.
        boolean found = false;

        iLogd(1,
                "itterating through current USB devices looking for inst.");
        // rescanUSB is asked to refresh its own view before the USB device list is read.
        rescanUSB();

        if (mUsbManager != null) {
            HashMap<String, UsbDevice> devlist = mUsbManager.getDeviceList();
            Iterator<UsbDevice> deviter = devlist.values().iterator();

            while (deviter.hasNext()) {
                UsbDeviceConnection connection = null;
                UsbDevice d = deviter.next();
                int itype = instUnknown;

                // Meeting the already open device ends the scan with found set, so the current
                // connection is kept and no Bluetooth or demo fallback runs.
                if (d.equals(mDevice) == true) {
                    iLogd(1, "Device is already open");
                    found = true;
                    break;
                }

                // Try and recognise it.
                int vid = d.getVendorId();
                int pid = d.getProductId();

                // A device with no interfaces has no endpoint count to pass to getInstType, so it
                // is skipped.
                if (d.getInterfaceCount() < 1) {
                    iLogd(1,
                            "Device: %04X:%04X has no interfaces - ignore",
                            vid, pid);
                    continue;
                }
                int nep = d.getInterface(0).getEndpointCount();
                iLogd(1, "Found device: %04X:%04X nep %d", vid, pid,
                        nep);

                // The native lookup uses the vendor id, the product id and the endpoint count of
                // interface 0.
                itype = getInstType(vid, pid, nep);

                // Serial-chip probing runs only when instIFT232R differs from instUnknown; if the
                // two were equal, every unrecognised device would match the first test.
                if (instIFT232R != instUnknown
                        && (itype == instIFT232R || itype == instIFT231XS)) {

                    iLogd(1,
                            "Looks like an FTDI serial chip - checking for inst.");

                    // Permission is requested at most once per process through the static
                    // CMA.mAskedForPermissions flag. Until it is granted, the device is treated as
                    // unknown and the loop moves on.
                    if (!mUsbManager.hasPermission(d)) {
                        if (!CMA.mAskedForPermissions) {
                            iLogd(1, "scanUSB: requesting permsission");
                            mUsbManager.requestPermission(d,
                                    CMA.mPermissionIntent);
                            CMA.mAskedForPermissions = true;
                        } else {
                            iLogd(1,
                                    "scanUSB: permsission requested but not granted yet");
                        }
                        connection = null;
                    } else {
                        connection = mUsbManager.openDevice(d);
                    }

                    if (connection == null) {
                        // Not sure if we have permission...
                        itype = instUnknown;
                    } else {
                        // We have USB access for the FTDI chip,
                        // check if we can find some FTDI colorimeter
                        itype = checkFSer(connection.getFileDescriptor());
                        connection.close();     // setDevice opens its own

                        iLogd(1, "checkFSer returned %d", itype);

                        // With a serial chip present but no instrument found yet, a rescan is
                        // scheduled one second later until mFTDIdelay reaches 0; starting from 10
                        // this gives ten more scans.
                        if (itype == instUnknown && mFTDIdelay > 0) {
                            mFTDIdelay--;
                            iLogd(1, "Triggering delayed scanUSB()");
                            trigger_scanusb(1000);
                        }
                    }
                }

                // A recognised device is opened and the loop stops, so only the first recognised
                // USB device in the map's iteration order is used.
                if (itype != instUnknown) {

                    String namea[] = new String[1];
                    try {
                        // Short pause of 50 ms before naming and opening; an interrupt only cuts
                        // it short.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    getInstName(namea, itype);                      // Get instrumen name
                    iLogd(1, "Got USB device " + namea[0]
                            + " under: " + d.getDeviceName());
                    iLogd(1, "Got permissions ? "
                            + mUsbManager.hasPermission(d));

                    // setDevice closes any current device, including a demo or Bluetooth one,
                    // before opening this one, and the Bluetooth scans are then switched off.
                    setDevice(d, null, null, false, namea[0]);
                    found = true;

                    // We found an instrument, so stop actively looking for BT
                    if (mApp.mBle != null)
                        mApp.mBle.disableBLEscans();
                    if (mApp.mBt != null)
                        mApp.mBt.disableBTscans();

                    break;
                }
            }
        }
        iLogd(1,
                "finished itterating USB devices, found = %b", found);

        /* If no USB devices, check for Bluetooth SPP devices */
        iLogd(1,
                "Checking for Bluetooth SPP devices");
        // Bluetooth SPP is tried only when no USB instrument was found. An SPP device that is
        // already open still counts as found, so the LE and demo stages are skipped.
        if (!found && mApp.mBt != null) {
            BT.BTDevice btd = mApp.mBt.getDevice();
            if (btd != null) {
                iLogd(1, "Found Bluetooth SPP device");
                if (mBtd == null) {
                    iLogd(1, "Opening Bluetooth SPP device");
                    String namea[] = new String[1];
                    getInstName(namea, btd.getItype());
                    setDevice(null, btd, null, false, namea[0]);
                } else {
                    iLogd(1, "Bluetooth SPP device is already open");
                }
                found = true;
            }
        }

        /* If no USB devices, check for Bluetooth LE devices */
        iLogd(1, "Checking for BluetoothLE devices");
        // Same pattern for Bluetooth LE, reached only when neither USB nor SPP produced a device.
        if (!found && mApp.mBle != null) {
            BLE.BLEDevice bled = mApp.mBle.getDevice();
            if (bled != null) {
                iLogd(1, "Found BluetoothLE device");
                if (mBled == null) {
                    iLogd(1, "Opening BluetoothLE device");
                    String namea[] = new String[1];
                    getInstName(namea, bled.getItype());
                    setDevice(null, null, bled, false, namea[0]);
                } else {
                    iLogd(1, "BluetoothLE device is already open");
                }
                found = true;
            }
        }

        // If we are trying, but no Bluetooth found, keep trying.
        if (!found && mApp.mBle != null)
            mApp.mBle.enableBLEscans();

        // If we haven't found an instrument and the demo instrument isn't already in use.
        if (!found && (!mDemo || !mApp.mConfig.aoDemoInstEnabled)) {
            // Reached when nothing was found and the demo instrument is not the device kept in
            // use. If a real device just vanished with demo enabled, it is released and a rescan
            // one second later opens the demo. If nothing was open and demo is enabled, the demo
            // opens now. If demo is disabled, the device is only released, which also closes a
            // demo left open.
            boolean rescan = false;
            /*
             * If we were connected, schedule another scan before
             * switching to the demo instrument.
             */
            if ((mConnection != null || mBtd != null || mBled != null) &&
                    mApp.mConfig.aoDemoInstEnabled) {
                iLogd(1, "Was connected - schedule rescan in 1 second for Demo inst.");
                rescan = true;
            }
            releaseDevice();
            if (rescan) {
                trigger_scanusb(1000);
            } else if (mApp.mConfig.aoDemoInstEnabled) {
                iLogd(1, "Nothing was connected - switch to Demo Inst");
                String namea[] = new String[1];
                getInstName(namea, instDemoInst);
                iLogd(1, "Switch to " + namea[0]);
                setDevice(null, null, null, true, namea[0]);
            }
        }
    }

    // Release the device ahead of a USB detach, to clean up
    public void releaseDevice() {
        // setDevice with no device closes and clears state and notifies listeners but starts no
        // open, leaving mIState at NO_INSTRUMENT.
        iLogd(2, "releaseDevice()");

        setDevice(null, null, null, false, "");
    }

    /**
     * Start an init running in a thread.
     * Once opened, the measurement mode and display type are set.
     * <p>
     * @param fd file descriptor of USB device, SPFD_BTSPP, SPFD_BTLE or SPFD_DEMO
     * @param itype Instrument type
     * @param cal_to Calibration timeout
     */
    private void start_inst_init(int fd, int itype, int cal_to) {
        // Returns without action while another task is pending. The wake lock, if any, stays held
        // until close_inst.
        Logd(1, "start_inst init called");

        if (mAsyncTask == null) {
            if (mWl != null && !mWl.isHeld()) {
                mWl.acquire(); // We hold onto acquire till release()
            }
            mIState = InstState.OPENING_INST;
            mBusy = true;
            mAsyncRes = 0;
            // Arguments are boxed in the order type, fd, itype, cal_to, matching the casts in
            // doInBackground.
            mAsyncTask = new CIAsyncTask().execute(AsyncType.init, fd, itype,
                    cal_to);
            notifyCallbacks(InstChange.ISTATE);
        } else
            Logd(1, "Tries to start init when task was running!");
    }

    /**
     * Start a measurement in a thread.
     * Once measured, notify completion, and we will be ready for next.
     */
    public void start_measure(Ipatch val) {
        // In continuous mode the patch is remembered in mVal so onPostExecute can measure into it
        // again through restart_measure. val is cleared first, so fields the reading does not set
        // start from their defaults.
        Logd(1, "start_measure called");

        if (mAsyncTask == null) {
            mApp.logJumpLatest(true, true, false);
            mBusy = true;
            mIState = InstState.MEASURING;
            if (mApp.mConfig.getRepeatMode() == AppConfig.RepeatMode.CONTINUOUS) {
                mRetriggering = true;
                mVal = val;
            }
            val.clear();
            mAsyncRes = 0;
            mAsyncTask = new CIAsyncTask().execute(AsyncType.measure, val);
            notifyCallbacks(InstChange.ISTATE);
        } else {
            Logd(1, "Tries to start measurement when task was running!");
        }
    }

    /**
     * Restart continuous measurement
     */
    private void restart_measure() {
        // Unlike start_measure it neither clears the patch nor resets mAsyncRes; it is reached
        // from onPostExecute after mAsyncTask has been set to null.
        Logd(1, "restart_measure called");

        if (mAsyncTask == null) {
            mBusy = true;
            mIState = InstState.MEASURING;
            // Measure directly into mVal, since it will have been got by now.
            mAsyncTask = new CIAsyncTask().execute(AsyncType.measure, mVal);
            notifyCallbacks(InstChange.ISTATE);
        } else {
            Logd(1, "Tries to re-start measurement when task was running!");
        }
    }

    /**
     * Stop an ongoing repeated measurement.
     * This is called async with the measurement.
     */
    public void stop_measure() {
        // Clearing mRetriggering stops the next restart in onPostExecute, and setAbort asks the
        // native read to end early; in SINGLE repeat mode the call does nothing.
        Logd(1, "stop_measure called");
        if (mApp.mConfig.getRepeatMode() != AppConfig.RepeatMode.SINGLE) {
            mRetriggering = false;
            setAbort();
        }
    }

    /**
     * Refresh rate measurement
     */
    public void start_refr_measure(Ipatch val) {
        // Same pattern as start_measure, without continuous handling; the worker fills val through
        // measure_refrate.
        Logd(1, "start_refr_measure called");

        if (mAsyncTask == null) {
            mApp.logJumpLatest(true, true, false);
            mIState = InstState.MEASURING;
            mBusy = true;
            val.clear();
            mAsyncRes = 0;
            mAsyncTask = new CIAsyncTask().execute(AsyncType.refr_measure,
                    val);
            notifyCallbacks(InstChange.ISTATE);
        } else {
            Logd(1,
                    "Tries to start refr measurement when task was running!");
        }
    }

    /**
     * Start a calibration sequence for the given calibration type.
     */
    public void start_cal_sequence(int calt) {
        // Only one sequence at a time. abort_cal_sequence, or reaching end or error, must return
        // mStepRes to csr_idle first.
        if (mStepRes != csr_idle) {
            Logd(1, "start_cal_sequence - cal already in progress (%s)",
                    csr_toString(mStepRes));
            return;
        }

        Logd(1, "start_cal_sequence calt 0x%x", calt);

        // initCalSequence records calt and recomputes mCalNeeded; the state machine is then
        // entered at csr_start and advanced once by start_one_calstep.
        initCalSequence(calt);
        mCalCommit = false;
        mStepRes = csr_start;
        start_one_calstep();
        notifyCallbacks(InstChange.ISTATE);
    }

    /**
     * Abort ongoing cal sequence
     */
    public void abort_cal_sequence() {
        // Resets only when no task is running. While a step is on the worker the state is kept, so
        // a start_cal_sequence issued right after still sees a sequence in progress and returns.
        Logd(1, "abort_cal_sequence at %s", csr_toString(mStepRes));

        if (!mBusy) {
            mCalNeeded = (needsCalibration() == inst_calt_none) ? false
                    : true;
            mCalCommit = false;
            mStepRes = csr_idle;
        }
    }

    /**
     * Handle first ok after dialog prompt
     */
    public void ok_calstep() {
        // The next start_one_calstep at csr_start then goes on to csr_calib instead of returning
        // with the confirmation prompt.
        Logd(1, "setting mCalCommit = true");
        mCalCommit = true;
    }

    /**
     * Trigger the next calibration step. Assumes mStepRes is set
     */
    public void start_one_calstep() {

        // Called once per step. At csr_start it may return with the prompt in mStepMes[0] and no
        // task started. At csr_end or csr_error it returns to csr_idle and notifies listeners. In
        // any other state it runs getCal on the worker, which writes the next state.
        Logd(1, "startOneCalStep: getMeasMode = 0x%x, desc '%s', mStepRes %s",
                getMeasMode(), getMeasModeDesc(getMeasMode()),
                csr_toString(mStepRes));

        if (mAsyncTask == null) {

            if (mStepRes == csr_idle) {
                Logd(1, "Tried to do cal step when not in calibration state!");
                return;
            }

            // The calibration-mode bit in the first capability word decides the route: if present,
            // the user must confirm first; if absent, the step begins at csr_config.
            if (mStepRes == csr_start) {
                if (imodetst(getCap1(), inst_mode_calibration)) {
                    // Ask the user before calibrating the current mode
                    if (!mCalCommit && imodetst(getCap1(),
                            inst_mode_calibration)) {
                        mStepMes[0] = "Calibrate current mode ?";
                        Logd(1, "startOneCalStep: asking for user OK");
                        return;
                    }
                    mStepRes = csr_calib;
                    Logd(1, "startOneCalStep: commencing calibratio");
                } else {
                    mStepRes = csr_config;
                    Logd(1, "startOneCalStep: asking for calib config");
                }
            }

            if (mStepRes == csr_end || mStepRes == csr_error) {
                Logd(1,
                        "one_step: after end/error reverting to idle");
                mStepRes = csr_idle;
                mCalCommit = false;
                notifyCallbacks(InstChange.ISTATE);
                return;
            }
            Logd(1, "starting async instrument calibstep");
            mIState = InstState.CALIBRATING;
            mBusy = true;
            mAsyncRes = 0;
            mAsyncTask = new CIAsyncTask().execute(AsyncType.calibstep);
            notifyCallbacks(InstChange.ISTATE);
        } else
            Logd(1, "Attempt to start cal step when task was running!");
    }

    /**
     * Return the result of the last async operation, and reset it.
     */
    public int async_result() {
        // Read-and-reset, so a second call after the same task returns 0.
        int rv = mAsyncRes;
        mAsyncRes = 0;
        return rv;
    }

    /*
     * Set the current device (closing any open one) and trigger initialization.
     */
    private void setDevice(UsbDevice usbdev, BT.BTDevice btd, BLE.BLEDevice bled,
            boolean demo, String name) {
        int fd = -1;

        // Any open device, demo included, is closed first, and clear_state then resets everything,
        // so the new device starts with empty mode lists and idle calibration.
        if (mConnection != null || mBtd != null || mBled != null || mDemo) {
            iLogd(1, "setDevice closing current device");
            close_inst();
        }

        clear_state();

        mInstName = name;

        if (usbdev != null) {
            // usbdev only comes from scanUSB's USB loop, which runs only with a non-null
            // mUsbManager. Without permission the request is made once per process and usbdev is
            // dropped, so nothing opens and listeners are just notified.
            if (!mUsbManager.hasPermission(usbdev)) {
                if (!CMA.mAskedForPermissions) {
                    iLogd(1, "setDevice: requesting permsission");
                    mUsbManager.requestPermission(usbdev,
                            CMA.mPermissionIntent);
                    CMA.mAskedForPermissions = true;
                } else {
                    iLogd(1,
                            "setDevice: permsission requested but not granted yet");
                }
                usbdev = null;
            }
        }

        // Solve different way of opening instruments
        if (usbdev != null || btd != null || bled != null || demo) {

            iLogd(1, "setDevice "
                    + (demo ? "Demo" : (btd != null) ? "Bluetooth SPP"
                            : (bled != null) ? "BluetoothLE" : usbdev));

            UsbDeviceConnection connection = (usbdev != null) ? mUsbManager
                    .openDevice(usbdev) : null;

            // Reached only when openDevice returned null for a USB device; all device fields are
            // reset and the state becomes OPEN_FAILURE.
            if (connection == null && btd == null && bled == null && !demo) {
                iLogd(1, "mUsbManager.openDevice USB device FAIL");
                mDevice = null;
                mConnection = null;
                mBtd = null;
                mBled = null;
                mDemo = false;
                mFTDIdelay = FTDI_DELAY;
                mReady = false;
                mBusy = false;
                mIState = InstState.OPEN_FAILURE;
            } else {
                // 60 * 60 gives 3600 seconds, i.e. one hour, passed to openInst as cal_to.
                final int tout = 60 * 60;       // Calibration timeout in seconds

                iLogd(1, "About to open device");
                mDevice = usbdev;
                mConnection = connection;
                mBtd = btd;
                mBled = bled;
                mDemo = demo;

                // The native open receives a real descriptor only for USB; the SPFD_* values
                // select the demo, SPP or LE transport.
                if (demo)
                    fd = SPFD_DEMO;
                else if (btd != null)
                    fd = SPFD_BTSPP;
                else if (bled != null)
                    fd = SPFD_BTLE;
                else
                    fd = mConnection.getFileDescriptor();

                // A USB device passes instUnknown as the type, while Bluetooth devices pass the
                // type they carry.
                start_inst_init(fd,
                        (mBtd != null) ? mBtd.getItype()
                                : ((mBled != null) ? mBled.getItype()
                                        : instUnknown), tout);
            }
        }
        // Listeners are notified even when nothing was opened, e.g. after releaseDevice or a
        // permission refusal.
        notifyCallbacks(InstChange.ISTATE);
    }

    public int getCap1() {
        return mCap[0];
    }

    public int getCap2() {
        return mCap[1];
    }

    public int getCap3() {
        return mCap[2];
    }

    // Check whether mode is in mbits
    public static boolean imodetst(int mbits, int mode) {
        // True only when all bits of mode are set: mbits 0x6 with mode 0x2 gives true, with mode
        // 0xA gives false because bit 0x8 is missing. A mode of 0 always tests true.
        return ((mbits & mode) == mode);
    }

    // Check whether mode is in mcap & mbits
    public static boolean imodetst2(int mcap, int mbits, int mode) {
        return (imodetst(mcap, mode) && imodetst(mbits, mode));
    }

    // Return the String description of the configuration for an error value
    public String getConfigDesc(int ev) {
        // Enums not listed, including inst_conf_unknown, give "Unknown".
        int en = getConfigEnum(ev);

        Logd(2, "getConfigDesc got enum %d from ev 0x%x", en, ev);

        return (en == inst_conf_projector) ? "Projector"
                : (en == inst_conf_surface) ? "Surface" : (en == inst_conf_emission) ? "Emission"
                : (en == inst_conf_calibration) ? "Calibration"
                : (en == inst_conf_ambient) ? "Ambient" : "Unknown";
    }

    // Return the String description for a measurement mode
    public static String getMeasModeDesc(int mmode) {
        // Bits outside inst_mode_basic_mask are ignored, so added flag bits outside that mask do
        // not change the text.
        int fmmode = mmode & inst_mode_basic_mask;

        return (fmmode == inst_mode_ref_spot) ? "Spot Reflectance"
                : (fmmode == inst_mode_trans_spot) ? "Spot Transmittance"
                : (fmmode == inst_mode_emis_spot) ? "Spot Emission"
                : (fmmode == inst_mode_emis_tele) ? "Telephoto Emission"
                : (fmmode == inst_mode_emis_ambient) ? "Ambient"
                : (fmmode == inst_mode_emis_ambient_flash) ? "Flash Ambient"
                : (fmmode == inst_mode_calibration) ? "Calibration"
                : String.format("Unknown 0x%x", fmmode);
    }

    /* Measurement mode enumerator */
    public static class Immode {
        /**
         * cix is the configuration index the mode belongs to and code holds the mode bits; both
         * must match when a saved choice is restored.
         */
        int cix;
        int code;
        String desc;

        public Immode() {
            cix = 0;
            code = 0;
            desc = new String("");
        }

        // Create Mode List item from ix & mode
        public Immode(int pcix, int pcode) {
            cix = pcix;
            code = pcode;
            desc = getMeasModeDesc(pcode);
        }

        // For adapter
        @Override
        public String toString() {
            return desc;
        }
    }

    /* Display type list item */
    public static class Idisptype {
        /**
         * Filled by getCurDispTypes; code is what impSetDispType receives when this entry is
         * selected.
         */
        int code = 0;
        String desc = new String("");
        boolean refr = false;

        // For adapter
        @Override
        public String toString() {
            return desc;
        }
    }

    // Add non-calibraiton custom modes to our list,
    // based on conf_ix & mmode flags
    private void addModes(ArrayList<Immode> mlist, int cix, int mmodes) {

        // The table ends in a 0 sentinel that stops the loop. Each mode fully contained in mmodes
        // becomes an entry for config cix, except inst_mode_calibration, which is matched but
        // never listed.
        int modes[] = new int[8];

        modes[0] = inst_mode_ref_spot;
        modes[1] = inst_mode_trans_spot;
        modes[2] = inst_mode_emis_spot;
        modes[3] = inst_mode_emis_tele;
        modes[4] = inst_mode_emis_ambient;
        modes[5] = inst_mode_emis_ambient_flash;
        modes[6] = inst_mode_calibration;
        modes[7] = 0;

        for (int i = 0; modes[i] != 0; i++) {
            if ((modes[i] & mmodes) == modes[i]) {
                Immode nim = new Immode(cix, modes[i]);
                if (modes[i] != inst_mode_calibration)
                    mlist.add(nim);
            }
        }
    }

    // Take a quick peek at the current config, leaving conf_ix set
    // to its config index.
    // Return -1 if is a calibration config, 1 on error, 0 on success.
    //
    private int getCurMeasModes(ArrayList<Immode> mlist, int[] conf_ix) {
        // conf_ix is set to -1 before getMeasConf and read back afterwards, so it ends with the
        // index the native call reports. The list is cleared first, so on error or a calibration
        // config it comes back empty.
        int[] mmodes = new int[1];
        int rv;

        Logd(1, "getCurMeasModes called with conf_ix = %d", conf_ix[0]);

        mlist.clear();
        conf_ix[0] = -1;
        rv = getMeasConf(mmodes, null, conf_ix);

        if (rv != 0) {
            Logd(1, "getMeasConf returned ev 0x%x", rv);
            return 1;
        } else if (imodetst(mmodes[0], inst_mode_calibration)) {
            Logd(1, "getMeasConf got calib config");
            return -1;
        } else {
            Logd(1, "getCurMeasModes got 0x%x ix %d", mmodes[0],
                    conf_ix[0]);
            addModes(mlist, conf_ix[0], mmodes[0]);
            Logd(1, "getCurMeasModes returning %d modes for confix %d",
                    mlist.size(), conf_ix[0]);
        }

        return 0;
    }

    // Return full list of all user suitable modes,
    // to allow remembering modes for possibly disconnected instruments.
    // Return 0 on sucess, 1 on error;
    //
    private int getAllMeasModes(ArrayList<Immode> mlist) {
        // Configs are walked from 0 upward, and the walk ends at the first index that getMeasConf
        // hands back changed in conf_ix. A native error returns 1 and keeps the entries already
        // added.
        int[] conf_ix = new int[1];
        int[] mmodes = new int[1];
        int cix;
        int rv;

        mlist.clear();

        for (cix = 0;; cix++) {
            conf_ix[0] = cix;
            rv = getMeasConf(mmodes, null, conf_ix);

            if (rv != 0) {
                Logd(1, "getAllMeasModes returned ev 0x%x", rv);
                return 1;
            }
            if (conf_ix[0] != cix)
                break;

            addModes(mlist, conf_ix[0], mmodes[0]);
        }

        Logd(1, "getAllMeasModes returning %d modes", mlist.size());
        return 0;
    }

    // Return measuring mode selection index.
    public int getMeasSel() {
        Logd(1, "getMeasSel: returning %d", mMeasSel);
        return mMeasSel;
    }

    // Return the current measuring mode.
    public int getMeasMode() {
        Logd(1, "getMeasMode: returning 0x%x", mMeasMode);
        return mMeasMode;
    }

    // Get a measurement mode param from preferences,
    // assuming it has been saved as a string.
    private int getMeasModeKey(String key, int defcode) {

        // A missing key returns defcode; a stored symbol is converted by symToInstMode and its
        // result replaces defcode.
        Logd(3, "Reading MeasModeKey '%s'", key);

        String sym = mPrefs.getString(key, null);
        if (sym != null) {
            int[] mode = new int[1];
            symToInstMode(mode, sym);
            defcode = mode[0];
        }
        return defcode;
    }

    // Set a measurement mode pref given key & mode.
    private void setMeasModeKey(SharedPreferences.Editor ed, String key, int mode) {
        // Modes are stored as symbols from instModeToSym rather than raw numbers and are read back
        // through symToInstMode.
        ed.putString(key, instModeToSym(mode));
    }

    /*
     * Set measurement mode selection.
     * This also saves the mode and config for the instrument.
     */
    public int setMeasModeSelection(int mmsel) {
        int mode, dcode, wcode;
        int wcix;
        int ev = 0;

        Logd(1, "setMeasModeSelection set mmode list ix %d, ", mmsel);

        // An out-of-range index returns 0 with nothing changed, which also covers an empty mode
        // list.
        if (mmsel < 0 || mmsel >= mModelist.size())
            return ev;

        mMeasSel = mmsel;
        Immode msel = mModelist.get(mmsel);

        // For a calibration entry only the selection index is recorded; the instrument mode is
        // left alone.
        if (msel == null || msel.code == inst_mode_calibration) {
            Logd(1, "Measurement mode selection in cal mode");
            return ev;
        }

        mode = msel.code;

        // The per-config lookup falls back to the default-mode key, which itself falls back to -1.
        dcode = getMeasModeKey(PK_DEFMEASMODE, -1);

        wcode = getMeasModeKey(PK_INST + mInstName + "_" + msel.cix + PK_MEASMODE, dcode);
        wcix = mPrefs.getInt(PK_INST + mInstName + PK_CONFIG, 0);

        Logd(3, " def code %s, config. wcode %s, wcix %d", instModeToSym(dcode),
                instModeToSym(wcode), wcix);
        Logd(3, " new msel.code %s, msel.cix %d", instModeToSym(msel.code),
                msel.cix);

        /* If we are setting a new mode or config, save it */
        if (wcix != msel.cix || wcode != msel.code) {
            // Preferences are written and prefChanged is called only when the config index or mode
            // differs from what is stored; choosing the stored mode of the stored config writes
            // nothing.
            SharedPreferences.Editor ed = mPrefs.edit();

            if (wcix != msel.cix) {
                ed.putInt(PK_INST + mInstName + PK_CONFIG, msel.cix);
                Logd(2, " set key '%s' to config %d", PK_INST + mInstName
                        + PK_CONFIG, msel.cix);
            }

            if (wcode != msel.code) {
                setMeasModeKey(ed, PK_INST + mInstName + "_" + msel.cix
                        + PK_MEASMODE, msel.code);
                Logd(2, " set key '%s' to mode 0x%x (%s)", PK_INST + mInstName
                        + "_" + msel.cix + PK_MEASMODE, msel.code,
                        instModeToSym(msel.code));
            }

            ed.commit();
            // Update preferences - MMode has changed,
            Logd(1, " MMode has changed - calling prefChanged()");
            mApp.mConfig.prefChanged();
        }

        /*
         * Set capability flags into basic measuring mode,
         * based on user preferences and capabilities.
         */

        if (imodetst(getCap1(), inst_mode_spectral)) {
            // The list entry holds only the basic mode. Spectral is added whenever supported, and
            // highres is added only inside this branch, so an instrument without spectral output
            // never gets highres.
            Logd(2, "Setting inst_mode_spectral");
            mode |= inst_mode_spectral;
            // Only set hires if supported
            if (mConf.aoHighResSpec && imodetst(getCap1(), inst_mode_highres)) {
                Logd(2, "Setting inst_mode_highres");
                mode |= inst_mode_highres;
            }
        } else
            Logd(2, "Instrument doesn't have inst_mode_spectral");

        // Only set non-adaptive if supported
        if (mConf.aoNonAdaptive &&
                imodetst(getCap1(), inst_mode_emis_nonadaptive)) {
            Logd(2, "Setting inst_mode_emis_nonadaptive");
            mode |= inst_mode_emis_nonadaptive;
        }

        // Only set if it has changed
        if (mode != mMeasMode) {
            Logd(1, "Setting changed inst MMode = 0x%x", mode);
            Logd(1, "Changing inst MMpde to 0x%x, mStepRes %s", mode,
                    csr_toString(mStepRes));
            // mMeasMode and the capability words are updated only when the instrument accepts the
            // mode. On failure ev is returned, but mMeasSel has already moved to the new entry.
            ev = impSetMeasMode(mode);
            if (ev == 0) {
                mMeasMode = mode;
                impGetCap(mCap);
            }

            // If a calibration is in progress and we now change mode, restart it.
            if (mStepRes != csr_idle) {
                // A running sequence is restarted for the new mode, with needed or available
                // calibrations chosen from mCalNeeded.
                Logd(1, "Aborting & restarting calibration due to mmode change");

                abort_cal_sequence();
                start_cal_sequence(mCalNeeded ? inst_calt_needed
                        : inst_calt_available);
            }
        }
        // The display-type list is reloaded after every selection, whether or not the mode
        // changed, and then mCalNeeded is recomputed for the resulting mode.
        update_set_dtype();
        mCalNeeded = (needsCalibration() == inst_calt_none) ? false : true;
        notifyCallbacks(InstChange.ICONFIG);
        return ev;
    }

    // Change HiRes mode in response to HiRes & capablitity.
    public int changeHiResMode() {
        int mode, rv;

        // Starts from the current mode and sets or clears only the highres bit, so a second call
        // with unchanged settings sends nothing. On failure the stored mode is kept and the native
        // error is returned.
        mode = mMeasMode;

        // Only set hires if supported
        if (mApp.mConfig.aoHighResSpec && imodetst(getCap1(), inst_mode_highres))
            mode |= inst_mode_highres;
        else
            mode &= ~inst_mode_highres;

        // Only set if it has changed
        if (mode != mMeasMode) {
            Logd(1, "Setting MMode = 0x%x", mode);
            rv = impSetMeasMode(mode);
            if (rv == 0) {
                mMeasMode = mode;
                impGetCap(mCap);        // Get new status
                notifyCallbacks(InstChange.ICONFIG);
            } else {
                return rv;
            }
        }
        return 0;
    }

    // Change NonAdaptive mode in response to NonAdaptive & capablitity.
    public int changeNonAdaptiveMode() {
        int mode, rv;

        // Same pattern as changeHiResMode, for the non-adaptive bit.
        mode = mMeasMode;

        // Only set NonAdaptive if supported
        if (mApp.mConfig.aoNonAdaptive &&
                imodetst(getCap1(), inst_mode_emis_nonadaptive))
            mode |= inst_mode_emis_nonadaptive;
        else
            mode &= ~inst_mode_emis_nonadaptive;

        // Only set if it has changed
        if (mode != mMeasMode) {
            Logd(1, "Setting MMode = 0x%x", mode);
            rv = impSetMeasMode(mode);
            if (rv == 0) {
                mMeasMode = mode;
                impGetCap(mCap);        // Get new status
                notifyCallbacks(InstChange.ICONFIG);
            } else {
                return rv;
            }
        }
        return 0;
    }

    // Return the Display type selection index.
    public int getDispSel() {
        return mDispSel;
    }

    // Return the current display type.
    public int getDispType() {
        return mDispType;
    }

    // Set a new current display type
    private int setDispType(int dtype) {
        Logd(1, "Setting DType = 0x%x", dtype);
        // mDispType follows the instrument only when the native call returns 0.
        int ev = impSetDispType(dtype);
        if (ev == 0) {
            mDispType = dtype;
        }
        return ev;
    }

    /*
     * Set display type selection.
     * This also saves the display type selection for the instrument.
     */
    public int setDisplayTypeSelection(int dtsel) {
        int was;
        int ev = 0;

        Logd(1, "Setting DType sel %d", dtsel);

        if (dtsel < 0 || dtsel >= mDispTypelist.size())
            return ev;

        // The selection is saved on every valid call, but prefChanged runs only when it differs
        // from the stored value. With no stored value the default -1 makes the first save count as
        // a change.
        was = mPrefs.getInt(PK_INST + mInstName + PK_DISPTYPE, -1);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt(PK_INST + mInstName + PK_DISPTYPE, dtsel);
        ed.commit();

        mDispSel = dtsel;

        // Update preferences - DType has changed,
        if (was != dtsel) {
            Logd(1, "DType has changed - calling prefChanged()");
            mApp.mConfig.prefChanged();
        }

        // The instrument is told only when the type code differs from the current one.
        Idisptype dsel = mDispTypelist.get(dtsel);

        // Only set if it has changed
        if (dsel != null && dsel.code != mDispType)
            ev = setDispType(dsel.code);
        notifyCallbacks(InstChange.ICONFIG);
        return ev;
    }

    /*
     * Try and use stored instrument measurement mode and display type preferences.
     * If they are not available, select something reasonable.
     */
    private void update_set_mmode_dtype() {
        int rv;
        int[] m0Confix = new int[1];
        int code;
        int dcode;
        int mmsel;

        Logd(1, "update_set_mmode_dtype: mStepRes %s, mCalNeeded %b, mCalCommit %b",
                csr_toString(mStepRes), mCalNeeded, mCalCommit);

        /* If we are idle, or should commit a calibration */
        if (mStepRes == csr_idle || (mCalNeeded && !mCalCommit)) {

            /* Take a quick peek at the current config */
            rv = getCurMeasModes(mModelist, m0Confix);
            // A calibration config has no user modes, so the full list across configs is loaded
            // instead, and the config index saved for this instrument (default 0) is used for
            // matching.
            if (rv < 0) {               // Calibration config
                /* Get total list */
                rv = getAllMeasModes(mModelist);
                /* Read previous config. */
                m0Confix[0] = mPrefs.getInt(PK_INST + mInstName + PK_CONFIG, 0);
            }

            /* Read default and configuration combination preference */
            dcode = getMeasModeKey(PK_DEFMEASMODE, -1);
            // Saved mode for this config, falling back to the default-mode key and then to -1.
            code = getMeasModeKey(PK_INST + mInstName + "_" + m0Confix[0]
                    + PK_MEASMODE, dcode);

            Logd(3, " def code %s, config. code %s, cix %d",
                    instModeToSym(dcode), instModeToSym(code),
                    m0Confix[0]);

            /*
             * Try and find a matching existing config & code
             */
            int fallbackSel = -1;
            // Priority: exact config and code first, then the first entry in the same config with
            // the same illumination bits, else entry 0. With entries (0,A), (1,B), (1,C) and saved
            // (1,D): if C shares D's illumination bits and B does not, C is used; if neither does,
            // entry 0 is used.
            for (mmsel = 0; mmsel < mModelist.size(); ++mmsel) {
                Logd(4,
                        "checking mmsel %d cix %d code 0x%x"
                                + " against cix m0Confix[0] %d, code 0x%x",
                        mmsel, mModelist.get(mmsel).cix,
                        mModelist.get(mmsel).code, m0Confix[0], code);

                if (mModelist.get(mmsel).cix == m0Confix[0]
                        && mModelist.get(mmsel).code == code) {
                    Logd(4,
                            "update_set_mmode_dtype found matching config & code at %d",
                            mmsel);
                    break;
                }

                /* If we don't find a matching code, keep the first matching basic illum */
                if (mModelist.get(mmsel).cix == m0Confix[0]
                        && fallbackSel < 0
                        && (mModelist.get(mmsel).code & inst_mode_illum_mask)
                           == (code & inst_mode_illum_mask)) {
                    Logd(4, "Got basic match at %d", mmsel);
                    fallbackSel = mmsel;
                }
            }

            // With an empty list this still gives 0, which setMeasModeSelection rejects as out of
            // range without changes.
            if (fallbackSel < 0)
                fallbackSel = 0;

            if (mmsel >= mModelist.size()) {
                Logd(4,
                        "update_set_mmode_dtype failed to find matching config & code - using first");
                mmsel = fallbackSel;
            }

            // A failure is only logged; the display type is still set below.
            rv = setMeasModeSelection(mmsel); // Update preferences
            if (rv != 0) {
                String mesa[] = new String[1];
                getErrm(mesa, rv);
                Logd(1, "Set Measure Mode failed with " + mesa[0]);
            }

            update_set_dtype();
        }
    }

    /*
     * Get the display type list from the instrument, and select
     * the saved display type, defaulting to the first.
     */
    private void update_set_dtype() {
        int rv;
        int dtsel;

        Logd(1, "update_set_dtype");

        // A saved index beyond the current list falls back to 0; with an empty list, 0 is then
        // ignored by setDisplayTypeSelection's range check.
        getCurDispTypes(mDispTypelist);

        /*
         * Try and read a saved dtype, defaulting to 0.
         */
        dtsel = mPrefs.getInt(PK_INST + mInstName + PK_DISPTYPE, 0);

        // Validate that selection is still suitable
        if (dtsel >= mDispTypelist.size()) {
            dtsel = 0;
        }

        rv = setDisplayTypeSelection(dtsel); // Update preferences

        if (rv != 0) {
            String mesa[] = new String[1];
            getErrm(mesa, rv);
            Logd(1, "Set Display Type failed with " + mesa[0]);
        }
    }

    /* Aim Target function */
    public boolean hasAimTarget() {
        return ((getCap2() & inst2_has_target) != 0);
    }

    // Return true if the aim target is on,
    // it has aim target, and can read the state.
    public boolean isAimTargetOn() {
        // Returns false when the instrument has no target, when the native read fails, or when the
        // state is 0.
        if (hasAimTarget()) {
            int[] state = new int[1];
            if (impGetTargetState(state) == 0 && state[0] != 0)
                return true;
        }
        return false;
    }

    // Turn target on or off.
    public void setAimTarget(boolean state) {
        // The native result is not checked.
        impSetTargetState((state == true) ? 1 : 0);
    }

    /* Optional calibrations */
    public boolean hasOptCalibs() {
        return ((getCap2() & inst2_opt_calibs) != 0);
    }

    // Return true if the optional calibrations are present,
    // it has optional calibrations and can read the state.
    public boolean areOptCalibsValid() {
        if (hasOptCalibs()) {
            int[] valid = new int[1];
            if (impAreOptCalibsValid(valid) == 0 && valid[0] != 0)
                return true;
        }
        return false;
    }

    // Erase the optional calibrations.
    public void clearOptCalibs() {
        impClearOptCalibs();
    }

    /*
     * Bluetooth LE wrapper functions
     */

    // Send packet to instrument.
    // Return 1 if there is no BLE device.
    public int sendBTLECommand(byte[] packet, double timeo) {
        // With no LE device open, 1 is returned without touching the packet.
        if (mBled == null)
            return 1;

        return mBled.sendCommand(packet, timeo);
    }

    // Receive a reply packet.
    // Return 1 if there is no BLE device.
    public int receiveBTLEReply(byte[][] packet, double timeo) {
        if (mBled == null)
            return 1;

        return mBled.receiveReply(packet, timeo);
    }

    /*
     * BT SPP serial wrapper functions.
     * Return 1 if there is no BT SPP device.
     */
    int abtspp_ser_write(byte[] wbuf, int nwch, double tout) {
        // Returns 1 when no SPP device is open, as the LE wrappers do.
        if (mBtd == null)
            return 1;

        return mBtd.ser_write(wbuf, nwch, tout);
    }

    int abtspp_ser_read(byte[][] rbuf, int[] pbread, byte[] tc, int ntc, double tout) {
        if (mBtd == null)
            return 1;

        return mBtd.ser_read(rbuf, pbread, tc, ntc, tout);
    }

    /* Measured patch value */
    public static class Ipatch {
        /**
         * The *_v flags mark which values hold real data, and ts of 0 marks an unfilled patch for
         * isValid and isSpecValid.
         */
        boolean XYZ_v;
        double duration;
        boolean freq_v;
        double frequency;
        boolean latlong_v;
        double latitude;
        String loc;
        double longitude;
        MeasType mtype;
        String notes;
        long old_ts;
        String photo;
        int rgb;
        long ts;
        boolean visible;
        double[] XYZ = new double[3];
        Ispect sp = new Ispect();

        /**
         * duration resets to 1.0 rather than 0, and sp.clear drops the spectrum array.
         */
        public void clear() {
            loc = "";
            notes = null;
            photo = null;
            ts = 0L;
            old_ts = 0L;
            visible = false;
            mtype = MeasType.None;
            XYZ_v = false;
            sp.clear();
            duration = 1.0;
            freq_v = false;
            frequency = 0.0;
            rgb = 0;
            latlong_v = false;
            longitude = 0.0;
            latitude = 0.0;
        }

        public Ipatch() {
            clear();
        }

        // Copy, sharing the strings
        public void copy(Ipatch src) {
            // Strings are shared, while the XYZ array and the spectrum are deep-copied, so later
            // changes to src's numbers do not reach this patch.
            loc = src.loc;
            notes = src.notes;
            photo = src.photo;
            ts = src.ts;
            old_ts = src.old_ts;
            visible = src.visible;
            mtype = src.mtype;
            XYZ_v = src.XYZ_v;
            XYZ = src.XYZ.clone();
            sp.clone(src.sp);
            duration = src.duration;
            freq_v = src.freq_v;
            frequency = src.frequency;
            rgb = src.rgb;
            latlong_v = src.latlong_v;
            latitude = src.latitude;
            longitude = src.longitude;
        }

        // Copy, duplicating the strings
        public void clone(Ipatch src) {
            // Same as copy, but each non-null string becomes a new String and null stays null.
            loc = src.loc == null ? null : new String(src.loc);
            notes = src.notes == null ? null : new String(src.notes);
            photo = src.photo != null ? new String(src.photo) : null;
            ts = src.ts;
            old_ts = src.old_ts;
            visible = src.visible;
            mtype = src.mtype;
            XYZ_v = src.XYZ_v;
            XYZ = src.XYZ.clone();
            sp.clone(src.sp);
            duration = src.duration;
            freq_v = src.freq_v;
            frequency = src.frequency;
            rgb = src.rgb;
            latlong_v = src.latlong_v;
            latitude = src.latitude;
            longitude = src.longitude;
        }

        public boolean isValid() {
            // Needs a timestamp plus at least one of XYZ, spectrum samples or frequency; a
            // refresh-rate patch with ts set and freq_v true is valid without XYZ.
            return ts > 0L && (XYZ_v || sp.spec_n > 0 || freq_v);
        }

        public boolean isSpecValid() {
            return ts > 0L && sp.spec_n > 0;
        }
    }

    /* Measured spectrum */
    public static class Ispect {
        /**
         * spec holds spec_n samples evenly spaced from spec_wl_short to spec_wl_long, both ends
         * included.
         */
        double norm;
        double[] spec;
        int spec_n;
        double spec_wl_long;
        double spec_wl_short;

        public void clear() {
            spec_n = 0;
            spec_wl_short = 0.0;
            spec_wl_long = 0.0;
            norm = 1.0;
            spec = null;
        }

        public Ispect() {
            clear();
        }

        /**
         * Deep copy of the samples; a null array stays null.
         */
        public void clone(Ispect src) {
            spec_n = src.spec_n;
            spec_wl_short = src.spec_wl_short;
            spec_wl_long = src.spec_wl_long;
            norm = src.norm;
            if (src.spec == null) {
                spec = null;
            } else {
                spec = src.spec.clone();
            }
        }

        // Wavelength of sample index
        public double wl(int ix) {
            // Linear spacing: with 36 samples from 380 to 730, wl(1) = 380 + 1 * 350 / 35 = 390.
            return spec_wl_short + ix * (spec_wl_long - spec_wl_short) / (spec_n - 1.0);
        }

        // Fractional sample index of wavelength
        public double dix(double wl) {
            // Inverse of wl: with the same range, dix(400) = 35 * 20 / 350 = 2.0.
            return (spec_n - 1.0) * (wl - spec_wl_short) / (spec_wl_long - spec_wl_short);
        }

        // Nearest sample index of wavelength
        public int ix(double wl) {
            // Rounds by adding 0.5 and truncating, so a dix of 1.5 gives 2, and a dix of -0.8
            // gives -0.3, which truncates to 0.
            return (int) (dix(wl) + 0.5);
        }
    }

    /*
     * Do a measurement. Calls native impReadSample
     * and must be threaded.
     */
    private int measure(Ipatch val) {
        int rv;

        Logd(1, "measure called");

        // Runs on the worker and blocks until the native read finishes or is aborted; the patch is
        // filled in place.
        rv = impReadSample(val);

        if (rv != 0) {
            Logd(1, "readSample returned rv "
                    + Integer.toHexString(rv));
        } else {
            Logd(1, "readSample time stamp %s",
                    DateFormat.getDateTimeInstance().format(new Date(val.ts)));
            if (val.XYZ_v) {
                Logd(1, "readSample returned " + Integer.toHexString(rv)
                        + " and XYZ " + val.XYZ[0] + " "
                        + val.XYZ[1] + " " + val.XYZ[2]);
            } else {
                Logd(1, "readSample returned " + Integer.toHexString(rv));
            }
            Logd(1, "readSample returned %d wavelengths", val.sp.spec_n);
        }

        return rv;
    }

    // Measure refresh rate.
    public int measure_refrate(Ipatch val) {
        int rv;
        double[] refrate = new double[1];

        Logd(1, "measure_refrate called");

        // val is cleared and stamped as a Frequency reading even when the native call fails.
        // doInBackground zeroes the frequency for a misread, and onPostExecute uses rv to choose
        // the state.
        rv = impReadRefrate(refrate);

        val.clear();

        val.ts = System.currentTimeMillis();
        val.mtype = MeasType.Frequency;
        val.freq_v = true;
        val.frequency = refrate[0];

        Logd(1, "measure_refrate returning " + val.frequency);
        return rv;
    }

    /******************************
     * Calibration support
     */

    /*
     * Initialialize calibration support for the given calibration type.
     */
    private void initCalSequence(int calt) {

        // Without an open instrument the previous calibration fields are kept as they were.
        if (mReady == false) {
            Logd(1,
                    "initCalSequence called with no open instrument");
            return;
        }

        mCalt = mCaltA[0] = calt;
        mCalc[0] = inst_calc_none;
        mCalId[0] = "";
        mCalIdType[0] = -1;

        mCalNeeded = (needsCalibration() == inst_calt_none) ? false
                : true;

        Logd(1, "initCalSequence called for calt 0x%x needed %b",
                calt, mCalNeeded);
    }

    /*
     * Do one calibration step.
     * Sets stepres[0] to the next calibration state and mes[0]
     * to the message for the user, and returns the error value.
     */
    private int getCal(int[] stepres, String[] mes) {
        int ev;

        // stepres starts as csr_error, so every early or failing return ends the sequence unless a
        // later branch sets another state.
        stepres[0] = csr_error;

        if (mReady == false) {
            Logd(1,
                    "getCal called with no open instrument");
            if (mes != null && mes.length >= 1)
                mes[0] = "No instrument";
            return inst_no_coms;
        }

        if (mes != null && mes.length >= 1)
            mes[0] = "";

        // mCaltA carries the wanted calibration type in, and the other three arrays carry back the
        // condition and reference id that the branches below use to word the prompt.
        ev = doCalibrate(mCaltA, mCalc, mCalIdType, mCalId);

        if (ev == inst_ok) {
            Logd(1, "inst_handle_calibrate done 0x%x", ev);

            if (mes != null && mes.length >= 1)
                mes[0] = "Calibration done";

            stepres[0] = csr_end;
            return inst_ok;

        } else if ((inst_mask & ev) == inst_user_abort) {
            Logd(1, "inst_handle_calibrate user aborted 0x%x", ev);
            if (mes != null && mes.length >= 1)
                mes[0] = "User aborted";
            return ev;

        } else if ((inst_mask & ev) == inst_cal_setup) {
            // A setup request is not a failure. inst_ok is returned, and stepres tells the caller
            // to wait for the user (csr_config), or csr_cont is used for filter-change and
            // free-text messages. An unhandled condition gives csr_error.
            int mcalc = (mCalc[0] & inst_calc_cond_mask);

            if (mcalc == inst_calc_uop_ref_white) {
                if (mes != null && mes.length >= 1)
                    mes[0] = "Do a reflective white calibration";
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_uop_trans_white) {
                if (mes != null && mes.length >= 1)
                    mes[0] = "Do a transmissive white calibration";
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_uop_trans_dark) {
                if (mes != null && mes.length >= 1)
                    mes[0] = "Do a transmissive dark calibration";
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_man_ref_white) {
                if (mes != null && mes.length >= 1)
                    mes[0] = String
                            .format(
                                    "Place the instrument on its reflective white reference %s to do a reflective white calibration",
                                    mCalId[0]);
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_man_ref_whitek) {
                if (mes != null && mes.length >= 1)
                    mes[0] = String.format(
                            "Click the instrument on its reflective white reference %s",
                            mCalId[0]);
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_man_ref_dark) {
                if (mes != null && mes.length >= 1)
                    mes[0] = "Place the instrument on light trap, or in the dark"
                            + " and distant from any surface, to do a dark calibration";
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_man_dark_gloss) {
                if (mes != null && mes.length >= 1)
                    mes[0] = "Place the instrument on black gloss reference,"
                            + "to do a gloss calibration";
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_man_em_dark) {
                if (mes != null && mes.length >= 1)
                    mes[0] = "Place cap on the instrument, or place on a dark surface,"
                            + " or place on the calibration reference,"
                            + " to do a dark calibration";
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_man_am_dark) {
                if (mes != null && mes.length >= 1)
                    mes[0] = "Place ambient adapter and cap on the instrument,"
                            + " or place on the calibration reference,"
                            + " to do a wavelength calibration";
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_man_cal_smode) {
                if (mes != null && mes.length >= 1)
                    mes[0] = "Set instrument sensor to calibration position then Continue";
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_man_trans_white) {
                if (mes != null && mes.length >= 1)
                    mes[0] = "Place the instrument on its transmissive white light source";
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_man_trans_dark) {
                if (mes != null && mes.length >= 1)
                    mes[0] = "Block the transmissive path with the appropriate light block";
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_change_filter) {
                if (mes != null && mes.length >= 1)
                    mes[0] = String
                            .format("Change filter on instrument to %s", mCalId[0]);
                stepres[0] = csr_cont;
            } else if (mcalc == inst_calc_message) {
                if (mes != null && mes.length >= 1)
                    mes[0] = String.format("%s", mCalId[0]);
                stepres[0] = csr_cont;
            } else if (mcalc == inst_calc_emis_white) {
                if (mes != null && mes.length >= 1)
                    mes[0] = "Place instrument to measure display white reference patch";
                stepres[0] = csr_config;
            } else if (mcalc == inst_calc_emis_80pc) {
                if (mes != null && mes.length >= 1)
                    mes[0] = "Place instrument to measure 80% white patch";
                stepres[0] = csr_config;
            } else {
                if (mes != null && mes.length >= 1)
                    mes[0] = String
                            .format("Unhandled calibration case 0x%x", mcalc);
                stepres[0] = csr_error;
            }
            Logd(1, "getCal returning %d mes '%s'", stepres[0], mes[0]);
            return inst_ok;
        } else if ((inst_mask & ev) == inst_unsupported) {
            Logd(1,
                    "inst_handle_calibrate err 0x%x, calibration not supported",
                    ev);
            if (mes != null && mes.length >= 1)
                mes[0] = "User aborted";
            return ev;
        } else if ((inst_mask & ev) == inst_wrong_config) {
            if (mes != null && mes.length >= 1) {

                mes[0] = String.format(
                        "Set instrument sensor to %s position", getConfigDesc(ev));
            }
            // The wrong-config error becomes a prompt naming the required position, e.g. "Set
            // instrument sensor to Projector position".
            stepres[0] = csr_config;
            // Hide the wrong_config, because we can handle it.
            return inst_ok;
        } else {
            // Any other error keeps stepres at csr_error and returns the native code, with its
            // text from getErrm.
            if (mes != null && mes.length >= 1) {

                String errm[] = new String[1];
                getErrm(errm, ev);

                mes[0] = String.format("Calibration failed with %s", errm[0]);
            }
            return ev;
        }
    }

    /**
     * Codes outside the table print as "Unknown n".
     */
    public static String MSG_toString(int msg) {
        String s;

        switch(msg) {
        case MSG_SCANUSB:
            s = "SCANUSB";
            break;
        case MSG_TRIGGER:
            s = "TRIGGER";
            break;
        case MSG_SWITCH:
            s = "SWITCH";
            break;
        case MSG_STATE:
            s = "STATE";
            break;
        case MSG_MCONF:
            s = "MCONF";
            break;
        default:
            s = String.format("Unknown %d", msg);
        }

        return s;
    }

    // Trigger a message to scanUSB & USB state changes
    public void trigger_scanusb(int msec) {
        // Delayed by msec milliseconds, so the scan runs later on the handler's thread rather than
        // in the caller.
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_SCANUSB), msec);
    }

    // Trigger an event message
    public void trigger_event() {
        // Posted without delay; this and the three methods below reach listeners through
        // handleMessage on the handler's thread.
        Message.obtain(mHandler, MSG_TRIGGER).sendToTarget();
    }

    // Switch an event message
    public void switch_event() {
        Message.obtain(mHandler, MSG_SWITCH).sendToTarget();
    }

    // State change message
    public void mstate_event() {
        Message.obtain(mHandler, MSG_STATE).sendToTarget();
    }

    // Config change message
    public void mconf_event() {
        Message.obtain(mHandler, MSG_MCONF).sendToTarget();
    }

    // Implement Handler Callback
    @Override
    public boolean handleMessage(Message msg) {
        // Scans run even with no listeners; the other messages are dropped when none are
        // registered. MSG_MCONF re-selects mode and display type instead of notifying directly.
        // Returning true marks every message as handled.
        Logd(1, "handleMessage: got message '%s'", MSG_toString(msg.what));
        if (msg.what == MSG_SCANUSB)
            scanUSB();
        else if (mStateCallback.size() > 0) {
            if (msg.what == MSG_TRIGGER)
                notifyCallbacks(InstChange.ISTATE);
            else if (msg.what == MSG_SWITCH)
                notifyCallbacks(InstChange.ISWITCH);
            else if (msg.what == MSG_STATE)
                notifyCallbacks(InstChange.ISTATE);
            else if (msg.what == MSG_MCONF)
                update_set_mmode_dtype();                       // will call notify
        }
        return true;
    }

    /*
     * Preference persistence support.
     */

    /**
     * Remove all instrument configuration keys from the preferences.
     */
    public static void clearConfig(SharedPreferences prefs) {
        // Removes the per-instrument mode, config and display-type keys plus the default mode in
        // one commit, using the pattern strings passed to AppConfig.findKeys.
        SharedPreferences.Editor ed = prefs.edit();
        ArrayList<String> keys;
        int i;

        keys = AppConfig.findKeys(prefs, PK_INST + ".*_.*" + PK_MEASMODE);
        for (i = 0; i < keys.size(); i++)
            ed.remove(keys.get(i));

        ed.remove(PK_DEFMEASMODE);

        keys = AppConfig.findKeys(prefs, PK_INST + ".*" + PK_CONFIG);
        for (i = 0; i < keys.size(); i++)
            ed.remove(keys.get(i));

        keys = AppConfig.findKeys(prefs, PK_INST + ".*" + PK_DISPTYPE);
        for (i = 0; i < keys.size(); i++)
            ed.remove(keys.get(i));

        ed.commit();
    }

    // Copy Config settings from src profile to dest. profile
    public static void copyConfig(SharedPreferences prefs, String dst, String src) {
        // Covers the same key set as clearConfig. Mode keys are copied as strings and config and
        // display-type keys as ints, matching how they are written.
        ArrayList<String> keys;
        int i;

        keys = AppConfig.findKeys(prefs, PK_INST + ".*_.*" + PK_MEASMODE);
        for (i = 0; i < keys.size(); i++)
            AppConfig.copyString(prefs, dst, src, keys.get(i));

        AppConfig.copyString(prefs, dst, src, PK_DEFMEASMODE);

        keys = AppConfig.findKeys(prefs, PK_INST + ".*" + PK_CONFIG);
        for (i = 0; i < keys.size(); i++)
            AppConfig.copyInt(prefs, dst, src, keys.get(i));

        keys = AppConfig.findKeys(prefs, PK_INST + ".*" + PK_DISPTYPE);
        for (i = 0; i < keys.size(); i++)
            AppConfig.copyInt(prefs, dst, src, keys.get(i));
    }

    // Implement PrefSync
    @Override
    public void syncConfig() {
        // Currently does nothing
    }

    // Implement PrefSync
    @Override
    public void restoreConfig() {
        Logd(1, "restoreConfig");
        if (!mReady || mBusy) {
            Logd(1, "restoreConfig called with no inst or busy");
            return;
        }
    }

    // Implement PrefSync
    @Override
    public void activateConfig() {
        // Re-applies the saved mode and display type. update_set_mmode_dtype skips this during a
        // calibration sequence unless calibration is needed and not yet confirmed.
        Logd(1, "activateConfig");
        update_set_mmode_dtype();
    }

    /**
     * Return a hex string version of a byte array
     */
    public static String tohex(byte[] s, int len) {
        // len is capped at the array length, at most 64 bytes are shown space-separated, and "
        // ..." is added when more remain; bytes 0x01 and 0xAB give "01 ab".
        String buf = "";
        int i;

        if (s.length < len)
            len = s.length;

        for (i = 0; i < 64 && i < len; i++) {
            buf += String.format("%s%02x", (i > 0) ? " " : "", s[i]);
        }
        if (i < len)
            buf += " ...";
        return buf;
    }

    /**
     * Return a printable version of a byte array
     */
    public static String fix(byte[] ss, int len) {
        // Bytes 1 to 0x1F print in caret notation: 0x0D becomes "^M" because 0x0D + 0x40 is 'M'. A
        // zero byte reaches the last branch and prints as "\0".
        String buf = "";
        int ix;
        byte ch[] = new byte[1];

        if (ss.length < len)
            len = ss.length;

        for (ix = 0; ix < len; ix++) {
            ch[0] = ss[ix];
            if (ch[0] > 0 && ch[0] < 0x20) {
                ch[0] += 0x40;
                buf += "^" + new String(ch, StandardCharsets.US_ASCII);
            } else if (ch[0] != 0 && ch[0] < 0x80) {
                buf += new String(ch, StandardCharsets.US_ASCII);
            } else {
                buf += "\\" + Integer.toOctalString(ch[0]);
            }
        }
        return buf;
    }

    /*
     * Runs instrument open, measurements and calibration steps off the UI thread.
     */
    private class CIAsyncTask extends AsyncTask<Object, Integer, Integer> {

        /**
         * Runs on the AsyncTask worker thread. It writes mAsyncType and, for a calibration step,
         * mStepRes, which onPostExecute then reads on the UI thread.
         */
        @Override
        protected Integer doInBackground(Object... args) {
            int res = 0;

            mAsyncType = (AsyncType) args[0];

            if (mAsyncType == AsyncType.init) {
                int fd = (Integer) args[1];
                int itype = (Integer) args[2];
                int cal_to = (Integer) args[3];
                res = openInst(fd, itype, cal_to);
            } else if (mAsyncType == AsyncType.measure) {
                Ipatch val = (Ipatch) args[1];
                res = measure(val);
            } else if (mAsyncType == AsyncType.refr_measure) {
                Ipatch val = (Ipatch) args[1];
                res = measure_refrate(val);
                // A misread refresh measurement reports a frequency of 0 while keeping the error
                // result.
                if ((inst_mask & res) == inst_misread)
                    val.frequency = 0.0;
            } else if (mAsyncType == AsyncType.calibstep) {
                int[] stepres = new int[1];
                // getCal writes the user prompt into mStepMes, so listeners can show it once
                // notified.
                res = getCal(stepres, mStepMes);
                mStepRes = stepres[0];
            }
            return res;
        }

        @Override
        protected void onProgressUpdate(Integer... prog) {
        }

        @Override
        protected void onPostExecute(Integer res) {
            // Applies the result on the UI thread, then clears mAsyncTask so the next start call
            // can proceed, and notifies listeners once after the state is settled.
            boolean retrigger;

            Logd(2, "onPostExecute");

            if (mAsyncType == AsyncType.init) {
                Logd(1, "Result of openInst = 0x%x", res);
                // A successful open reads capabilities, marks the instrument ready and restores
                // the saved mode and display type. It then changes READY to NEEDS_CALIBRATION if
                // the instrument reports a calibration need.
                if (res == 0) {
                    Logd(1, "open USB device SUCCESS");
                    Logd(1, "instp = " + instp);
                    impGetCap(mCap);
                    mReady = true;
                    mIState = InstState.READY;
                    update_set_mmode_dtype();
                    if (needsCalibration() != inst_calt_none)
                        mIState = InstState.NEEDS_CALIBRATION;
                } else {
                    Logd(1, "open USB device FAIL in jni openInst");
                    // Failure closes everything. A result of -1 becomes JNI_FAILURE, and the
                    // diagnostic code then decides whether syscompdiag runs: codes 128 to 239 and
                    // 256 to 287 do, so 200 triggers it and 250 does not.
                    close_inst();
                    if (res == -1) {
                        int code = getdcode();
                        mIState = InstState.JNI_FAILURE;
                        Log.d(TAG, String.format("JNI_FAILURE with code 0x%x", getdcode()));
                        if ((code >= 128 && code < 240) || (code >= 256 && code < 288))
                            syscompdiag();
                    } else if ((res & inst_imask) == SPYD2_NO_PLD_PATTERN) {
                        mIState = InstState.NEED_FIRMWARE;
                    } else {
                        mIState = InstState.INIT_FAILURE;
                    }
                }
            } else if (mAsyncType == AsyncType.measure) {
                Logd(2, "Result of measure = 0x%x", res);
                // After stop_measure in continuous mode the abort comes back as an error. Clearing
                // the abort flag and forcing inst_ok keeps the last reading and avoids a FAILURE
                // state.
                if (mApp.mConfig.getRepeatMode() == AppConfig.RepeatMode.CONTINUOUS
                        && !mRetriggering) {
                    Logd(3, "Stopped continuous with abort - ignore any error");
                    clearAbort();
                    res = inst_ok;
                }
                if (res != inst_ok) {
                    Logd(3, "Setting mIState to fail");
                    mIState = InstState.FAILURE;
                } else if (mReady) {
                    Logd(3, "Setting mIState to ready");
                    mIState = InstState.READY;
                    Logd(2, "logging measurement and sending  mApp.regsChanged");
                    // Location, representative RGB, tag and visibility are set on mApp.val.meas
                    // before it is shown or logged.
                    if (mApp.logLocation) {
                        Location loc = mApp.getLocation();
                        if (loc != null) {
                            mApp.val.meas.latitude = loc.getLatitude();
                            mApp.val.meas.longitude = loc.getLongitude();
                            mApp.val.meas.latlong_v = true;
                        }
                    }
                    CMA.ValSrc.comp_rep_rgb(mApp.val.meas, mApp.val.white);
                    mApp.val.meas.loc = mApp.tag;
                    mApp.val.meas.visible = mApp.saveByDefault;
                    // During continuous measurement with logContMeas off, readings only update the
                    // display; otherwise each one is logged and regsChanged is called.
                    if (mRetriggering && !mApp.logContMeas) {
                        mApp.notifyMeasChange(CMA.ValSrc.MEAS);
                    } else {
                        mApp.logMeasurement(mApp.val.meas);
                        mApp.regsChanged(true, true);
                    }
                } else {
                    Logd(3, "Setting mIState to no instrument");
                    mIState = InstState.NO_INSTRUMENT;
                }
            } else if (mAsyncType == AsyncType.refr_measure) {
                Logd(2, "Result of refr_measure = 0x%x", res);
                if (res != inst_ok) {
                    mIState = InstState.FAILURE;
                } else if (mReady) {
                    mIState = InstState.READY;
                    Logd(2, "logging measurement and sending  mApp.regsChanged");
                    mApp.val.meas.loc = mApp.tag;
                    mApp.val.meas.visible = mApp.saveByDefault;
                    mApp.logMeasurement(mApp.val.meas);
                    mApp.regsChanged(true, true);
                } else {
                    mIState = InstState.NO_INSTRUMENT;
                }
            } else if (mAsyncType == AsyncType.calibstep) {
                Logd(2, "async calibstep finised with mStepRes %s", csr_toString(mStepRes));
                // Maps the next calibration state to the UI state; csr_idle leaves mIState
                // unchanged.
                if (mStepRes == csr_calib || mStepRes == csr_config || mStepRes == csr_cont) {
                    mIState = InstState.WAITING_CAL;
                } else if (mStepRes == csr_end) {
                    mIState = InstState.READY;
                } else if (mStepRes == csr_error) {
                    mIState = InstState.CAL_FAILURE;
                }
                Logd(2, "  setting mIState to %s", mIState.toString());
            } else {
                Logd(2, "unknown async return type");
            }

            // Start another measurement if continuous measuring
            retrigger = (mAsyncType == AsyncType.measure
                    && mIState == InstState.READY && mRetriggering);
            Logd(3, "retrigger = %b", retrigger);

            // mBusy stays true across a retrigger, so listeners see no idle gap between
            // measurements. mAsyncTask must be null before restart_measure, which refuses to start
            // otherwise.
            mAsyncRes = res;
            mAsyncTask = null;
            if (!retrigger)
                mBusy = false;
            notifyCallbacks(InstChange.ISTATE);

            if (retrigger) {
                Logd(1, "CIAsyncTask.onPostExecute starting another measure");
                restart_measure();
            } else {
                // Once measuring stops, the remembered patch is dropped.
                mVal = null;
            }
        }

        @Override
        protected void onCancelled(Integer res) {
            // Runs instead of onPostExecute after close_inst cancels a task; only the type and the
            // busy flag are reset here.
            mAsyncType = null;
            mBusy = false;
        }
    }

    /*
     * JNI native interface definitions
     */

    private static native void classinit(String path);

    /**
     * Given the application object first thing in the constructor; clearApObject, called from
     * finalizer, drops it again.
     */
    public static native void setApObject(Application appContext);

    // Clear the static link to the app context so it doesn't
    // cause a leak
    public static native void clearApObject();

    private static native int[] getSerInstr();

    // Return last instrument open diagnostic code
    public static native int getdcode();

    public static native int getscode();

    // Return the USB instrument type of the given VID:PID
    private native int getInstType(int vid, int pid, int nep);

    // Check for an instrument on an FTDI serial chip
    private native int checkFSer(int fd);

    // Return a descriptive name of the given instrument type
    private native void getInstName(String[] name, int itype);

    // Open the instrument. Returns 0 on success.
    private native int openInst(int fd, int itype, int cal_to);

    // Close the instrument
    private native int closeInst();

    // Return a printable version of an instrument mode
    public static native String instModeToSym(int mode);

    public static native String instModeToSym106(int mode);

    // Convert a symbol name to an instrument mode.
    public static native boolean symToInstMode(int[] imode, String isym);

    // Set global instrument debug level
    public static native void setInstDebugLevel(int lev);

    /**
     * Given the app's private files directory by the constructor.
     */
    private static native void setfilepath(String path);

    // Ask instrument what its needs calibration state is
    public native int needsCalibration();

    // Return instrument available calibrations
    public native int availableCalibrations();

    // Return measurement modes of a configuration
    public native int getMeasConf(int[] mmodes, int[] mflags, int[] conf_ix);

    // Return instrument error message
    public native void getErrm(String[] errm, int ev);

    // Return capabilities
    private native int impGetCap(int[] cap);

    // Return available display types
    private native int getCurDispTypes(ArrayList<Idisptype> dtlist);

    // Return the configuration enum for an error value
    private native int getConfigEnum(int ev);

    // Synchronous measurement
    private native int impReadSample(Ipatch m);

    // Clear the abort flag
    public native void clearAbort();

    // Abort any current operation
    public native void setAbort();

    /**
     * Called through setDispType, which updates mDispType only when this returns 0.
     */
    private native int impSetDispType(int dtype);

    /**
     * Called by setMeasModeSelection, changeHiResMode and changeNonAdaptiveMode, each of which
     * refreshes mCap with impGetCap after a 0 result.
     */
    private native int impSetMeasMode(int mmode);

    /**
     * Writes the state into element 0; isAimTargetOn treats any nonzero value as on.
     */
    private native int impGetTargetState(int[] state);

    private native int impSetTargetState(int state);

    /**
     * Writes the flag into element 0; areOptCalibsValid treats any nonzero value as valid.
     */
    private native int impAreOptCalibsValid(int[] valid);

    private native int impClearOptCalibs();

    // Check if Bluetooth LE code has data
    public native int BTLEhasdata();

    // Do a synchronous calibration step
    private native int doCalibrate(int[] caltA, int[] calc, int [] calIdType, String[] calId);

    public native int doDebug(int fd, int type);

    /**
     * Called from onPostExecute for the JNI_FAILURE diagnostic code ranges checked there.
     */
    public static native void syscompdiag();

    /**
     * Called at the start of scanUSB, before the USB device list is read.
     */
    public static native void rescanUSB();

    /**
     * Writes the rate into element 0; measure_refrate copies it into the patch.
     */
    private native int impReadRefrate(double [] refrate);
}
