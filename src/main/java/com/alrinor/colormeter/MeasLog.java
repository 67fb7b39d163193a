/*
 * Keeps a SQLite log of colour measurements and of register sets, where each register set row
 * holds a timestamp, two masks and, for each value source, the timestamp of the measurement in
 * that slot. The constructor opens the database through LogDbHelper, which creates the Measurement
 * and Registers tables on first use. The add, get and set methods then read and write rows keyed
 * by timestamp, turning them into CIL.Ipatch and CMA.MeasRefs objects and back. initNavList builds
 * navigation items from a join of the two tables; purgeRows trims old register sets along with the
 * measurements, photo files and shared map entries they alone referenced; close releases the
 * connection. Static helpers create and copy image files.
 */
package com.alrinor.colormeter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasLog {
	private static final String	TAG = "MeasLog";

	/**
	 * Application object that supplies the current register values (val) read by addRegisterChange
	 * and the media-store removal used by purgeRows.
	 */
	private final CMA mApp;

	public MeasLog(CMA appContext) {
		Logd(1, "Opening Meas Log database");

		// Initialize application context
		mApp = appContext;

		mDbHelper = new LogDbHelper(mApp);

		// Get access to the Meas Log database
		try {
			// getWritableDatabase creates or opens the file, running onCreate when it is new; if
			// it throws, the helper is closed and both fields are set to null, so isOpen reports
			// false.
			mDb = mDbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			Logd(0, "mDbHelper.getWritableDatabase() failed");
			mDbHelper.close();
			mDbHelper = null;
			mDb = null;
		}
	}

	/**
	 * Callers should check this before using the other methods, which use mDb directly.
	 */
	public boolean isOpen() {
		return mDb != null && mDbHelper != null;
	}

	
	/**
	 * The level check runs before String.format, so messages above loglev cost no formatting; with
	 * loglev at 0 only level-0 messages reach Log.d.
	 */
	private static final void Logd(int lev, String msgFormat, Object... args) {
	    if (lev <= loglev)
	        Log.d(TAG, String.format(msgFormat, args));
	}
	private static final int loglev = 0;


	// Database fields.
	SQLiteDatabase mDb;

    // Database version
    public static final int MEASLOG_VERSION = 1;
    
    // Database filename in data dir.
    public static final String MEASLOG_NAME = "MeasLog.db";

    // Holds an open SQLite helper 
	LogDbHelper mDbHelper;

	
    /**
     * Opens MEASLOG_NAME at MEASLOG_VERSION; a stored version different from this reaches
     * onUpgrade or onDowngrade, which only log, so the existing tables are left as they are.
     */
    public class LogDbHelper extends SQLiteOpenHelper {

        public LogDbHelper(Context context) {
            super(context, MEASLOG_NAME, null, MEASLOG_VERSION);
        }
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        	Logd(1, "LogDbHelper.onOpen() called");
            if (!db.isReadOnly()) {
                // Enable foreign key constraints
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }
        /**
         * Runs once, for a new database file, creating the Measurement table and then the
         * Registers table from the contract's SQL.
         */
        public void onCreate(SQLiteDatabase db) {

        	Logd(1, "LogDbHelper.onCreate() called");
        	
        	String sql;
        	sql = MeasLogContract.Meas.SQL_CREATE_ENTRIES;
        	Logd(5, "execSQL(\"%s\")", sql);
        	db.execSQL(sql);
        	sql = MeasLogContract.Regs.SQL_CREATE_ENTRIES;
        	Logd(5, "execSQL(\"%s\")", sql);
        	db.execSQL(sql);
        }
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		Logd(0, "LogDbHelper.onUpgrade() not implemented V%d ->V%d", oldVersion, newVersion);
    	}
    	/**
    	 * Overriding this replaces SQLiteOpenHelper's default reaction to a newer stored version,
    	 * which is to throw, with a log line, so opening still succeeds.
    	 */
    	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logd(0, "LogDbHelper.onDowngrade() not implemented V%d ->V%d", oldVersion, newVersion);
    	}
    }

	public static class MeasLogContract {

		public static abstract class Meas {

			/*
			 * The Column field names.
			 * There's no "_id" key, so use "ts" as the key.
			 */
			public static final String TABLE_NAME	= "Measurement";
			public static final String TS 			= "ts";
			public static final String OLD_TS		= "old_ts";
			public static final String VISIBLE		= "visible";
			public static final String MTYPE		= "mtype";
			public static final String XYZ_v		= "XYZ_v";
			public static final String XYZ_X		= "XYZ_X";
			public static final String XYZ_Y		= "XYZ_Y";
			public static final String XYZ_Z		= "XYZ_Z";
			public static final String SPEC_N		= "spec_n";
			public static final String SPEC_WL_SHORT = "spec_wl_short";
			public static final String SPEC_WL_LONG = "spec_wl_long";
			public static final String SPEC_NORM	= "spec_norm";
			public static final String SPEC			= "spec";
			public static final String DURATION		= "duration";
			public static final String FREQ_V		= "freq_v";
			public static final String FREQ			= "freq";
			public static final String RGB			= "rgb";
			public static final String LABEL		= "label";
			public static final String NOTES		= "notes";
			public static final String PHOTO		= "photo";
			public static final String LATLONG_V	= "latlong_v";
			public static final String LATITUDE	= "lattitude";
			public static final String LONGITUDE	= "longitude";

			/* Field column indexes */
			public static final int xTS		= 0;
			/**
			 * Each index must equal the column's position in SQL_CREATE_ENTRIES, because
			 * getMeasurement reads SELECT * rows by these numbers; adding a column in the middle
			 * would shift every later index.
			 */
			public static final int xOLD_TS	= 1;
			public static final int xVISIBLE = 2;
			public static final int xMTYPE	= 3;
			public static final int xXYZ_v	= 4;
			public static final int xXYZ_X	= 5;
			public static final int xXYZ_Y	= 6;
			public static final int xXYZ_Z	= 7;
			public static final int xSPEC_N	= 8;
			public static final int xSPEC_WL_SHORT = 9;
			public static final int xSPEC_WL_LONG = 10;
			public static final int xSPEC_NORM = 11;
			public static final int xSPEC	= 12;
			public static final int xDURATION = 13;	
			public static final int xFREQ_V = 14;
			public static final int xFREQ	= 15;
			public static final int xRGB	= 16;
			public static final int xLABEL	= 17;
			public static final int xNOTES	= 18;
			public static final int xPHOTO	= 19;
			public static final int xLATLONG_V = 20;
			public static final int xLATITUDE = 21;
			public static final int xLONGITUDE = 22;
			
			/**
			 * ts is the INTEGER PRIMARY KEY, so it is the table's rowid and a second row with the
			 * same ts is rejected. Booleans are stored as INTEGER 0 or 1, and the spectrum is kept
			 * as JSON text.
			 */
			private static final String SQL_CREATE_ENTRIES =
		        "CREATE TABLE " + TABLE_NAME + " (" +
		        TS + " INTEGER PRIMARY KEY," +
		        OLD_TS + " INTEGER," +
		        VISIBLE + " INTEGER," +
		        MTYPE + " INTEGER," +
		        XYZ_v + " INTEGER," +
		        XYZ_X + " REAL," +
		        XYZ_Y + " REAL," +
		        XYZ_Z + " REAL," +
		        SPEC_N + " INTEGER," +
		        SPEC_WL_SHORT + " REAL," +
		        SPEC_WL_LONG + " REAL," +
		        SPEC_NORM + " REAL," +
		        SPEC + " TEXT," +
		        DURATION + " REAL," +
		        FREQ_V + " INTEGER," +
		        FREQ + " REAL," +
		        RGB + " INTEGER," +
		        LABEL + " TEXT," +
		        NOTES + " TEXT," +
		        PHOTO + " TEXT," +
		        LATLONG_V + " INTEGER," +
		        LATITUDE + " REAL," +
		        LONGITUDE + " REAL)";
		}
		
		public static abstract class Regs {

			/*
			 * The Column field names.
			 * There's no "_id" key, so use "ts" as the key.
			 */
			public static final String TABLE_NAME	= "Registers";
			public static final String TS 			= "ts";
			public static final String VMASK 		= "vmask";
			public static final String CHMASK 		= "chmask";

			/* Field column indexes */
			public static final int xTS		= 0;
			public static final int xVMASK	= 1;
			public static final int xCHMASK	= 2;
			/**
			 * Index of the first per-source register column: source i is in column xREGBASE + i,
			 * so source 0 is column 3.
			 */
			public static final int xREGBASE = 3;
			
	        /**
	         * Holds only the fixed columns here; the static block below completes it, and it is
	         * declared first so it is initialised before that block runs.
	         */
	        private static String SQL_CREATE_ENTRIES =
	        		"CREATE TABLE " + TABLE_NAME + " (" +
	        				TS + " INTEGER PRIMARY KEY," +
	        				VMASK + " INTEGER," +
	        				CHMASK + " INTEGER,";
	        static {
	        	// Appends one INTEGER column per ValSrc, in index order, and closes the statement
	        	// after the last one. With two sources keyed k0 and k1 it ends "chmask INTEGER,k0
	        	// INTEGER,k1 INTEGER)". At least one ValSrc entry is needed for the statement to
	        	// be closed.
	        	for (int i =0; i < CMA.ValSrc.length; i++) {
	        		CMA.ValSrc s = CMA.ValSrc.get(i);
	        		SQL_CREATE_ENTRIES += s.getDbkey() + " INTEGER"
	        				+ (i < (CMA.ValSrc.length-1) ? "," : ")");
	        	}
	        }
	        
			/*
			 * SQL fragment listing all the register columns of the
			 * Registers table aliased as "b", for queries like "a.ts IN SQL_REG_IDS".
			 */
	        static String SQL_REG_IDS =
	        		"(";
	        static {
	        	// Builds the same column list prefixed with "b.", so for keys k0 and k1 the result
	        	// is "(b.k0,b.k1)".
	        	for (int i =0; i < CMA.ValSrc.length; i++) {
	        		CMA.ValSrc s = CMA.ValSrc.get(i);
	        		SQL_REG_IDS += "b." + s.getDbkey()
	        				+ ((i < (CMA.ValSrc.length-1) ? "," : ")"));
	        	}
	        }

	      }

	}

	
	/**
	 * Insert a single new measurement into the log.
	 * 
	 * @param val	measurement to add
	 */
	public void addMeasurement(CIL.Ipatch val) {
	    Logd(2, "addMeasurement %d called", val.ts);
		
	    // Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		// ts is the primary key, so inserting a measurement whose ts is already stored fails;
		// mDb.insert then returns -1, which is ignored, and the existing row stays unchanged.
		values.put(MeasLogContract.Meas.TS, val.ts);
		values.put(MeasLogContract.Meas.OLD_TS, val.old_ts);
		values.put(MeasLogContract.Meas.VISIBLE, val.visible ? 1 : 0);
		// The type is stored as its pid; getMeasurement maps it back through CIL.MeasType.fromPid.
		values.put(MeasLogContract.Meas.MTYPE, val.mtype.getPid());
		values.put(MeasLogContract.Meas.XYZ_v, val.XYZ_v ? 1 : 0);
		values.put(MeasLogContract.Meas.XYZ_X, val.XYZ[0]);
		values.put(MeasLogContract.Meas.XYZ_Y, val.XYZ[1]);
		values.put(MeasLogContract.Meas.XYZ_Z, val.XYZ[2]);
		values.put(MeasLogContract.Meas.SPEC_N, val.sp.spec_n);
		values.put(MeasLogContract.Meas.SPEC_WL_SHORT, val.sp.spec_wl_short);
		values.put(MeasLogContract.Meas.SPEC_WL_LONG, val.sp.spec_wl_long);
		values.put(MeasLogContract.Meas.SPEC_NORM, val.sp.norm);
		String jstring = null;
		// The spectrum is wrapped in a JSON object, so a spec of {0.1, 0.5} is stored as
		// {"spec":[0.1,0.5]}; getMeasurement reads the same "spec" key back.
		if (val.sp.spec_n > 0) {
			try {
				JSONObject json = new JSONObject();
				json.put("spec", new JSONArray(val.sp.spec));
				jstring = json.toString();
			} catch (JSONException e) {
				Logd(1, "addMeasurement creating JSON spec array failed");
			}
		} else {
			values.putNull(MeasLogContract.Meas.SPEC);
		}
		// jstring is still null when spec_n is 0 or the JSON build failed, so in both cases this
		// stores NULL in the spec column.
		values.put(MeasLogContract.Meas.SPEC, jstring);
		values.put(MeasLogContract.Meas.DURATION, val.duration);
		values.put(MeasLogContract.Meas.FREQ_V, val.freq_v ? 1 : 0);
		values.put(MeasLogContract.Meas.FREQ, val.frequency);
		values.put(MeasLogContract.Meas.RGB, val.rgb);
		values.put(MeasLogContract.Meas.LABEL, val.loc);
		if (val.notes != null)
			values.put(MeasLogContract.Meas.NOTES, val.notes);
		else
			values.putNull(MeasLogContract.Meas.NOTES);
		if (val.photo != null)
			values.put(MeasLogContract.Meas.PHOTO, val.photo);
		else
			values.putNull(MeasLogContract.Meas.PHOTO);
		// Coordinates are stored only when latlong_v is set; otherwise both columns are NULL and
		// getMeasurement reports them as -1.0.
		if (val.latlong_v) {
			values.put(MeasLogContract.Meas.LATLONG_V, 1);
			values.put(MeasLogContract.Meas.LATITUDE, val.latitude);
			values.put(MeasLogContract.Meas.LONGITUDE, val.longitude);
		} else {
			values.put(MeasLogContract.Meas.LATLONG_V, 0);
			values.putNull(MeasLogContract.Meas.LATITUDE);
			values.putNull(MeasLogContract.Meas.LONGITUDE);
		}

		// Insert the new row, for the moment ignore any failure
		mDb.insert(MeasLogContract.Meas.TABLE_NAME, null, values);

		return;
	}

	/**
	 * Add a register set to the log
	 */
	public void addRegisterChange() {
	    Logd(2, "addRegisterChange called");
	    
		boolean changed = false;
		
		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		// The row is keyed by the app's current register timestamp, so a second call with the same
		// mApp.val.ts is rejected by the primary key and the failure is ignored.
		values.put(MeasLogContract.Regs.TS, mApp.val.ts);
		values.put(MeasLogContract.Regs.VMASK, mApp.val.vmask);
		values.put(MeasLogContract.Regs.CHMASK, mApp.val.chmask);
		// clnts must have one entry per ValSrc in the same order, because index i selects both the
		// measurement and its column key.
		for (int i = 0; i < mApp.val.clnts.length; i++) {
			// log_ts holds the timestamps that were last logged; a difference only sets changed
			// for the debug message and never stops the insert.
			if (mApp.val.log_ts[i] != mApp.val.clnts[i].ts) {
				Logd(3, " reg '%s' val %d changed", CMA.ValSrc.get(i).toShortString(), mApp.val.clnts[i].ts);
				changed = true;
			}
			// A zero timestamp marks an empty slot and is stored as NULL; getRegisters treats NULL
			// and 0 alike.
			if (mApp.val.clnts[i].ts == 0)
				values.putNull(CMA.ValSrc.get(i).getDbkey());
			else
				values.put(CMA.ValSrc.get(i).getDbkey(), mApp.val.clnts[i].ts);
		}

		Logd(3, " adding Regs ts %d", mApp.val.ts);
		// Insert the new row, for the moment ignore any failure
		mDb.insert(MeasLogContract.Regs.TABLE_NAME, null, values);
		if (!changed)
			Logd(3, " !No register value changed!");
		return;
	}
	

	/**
	 * Get the requested measurement value by timestap
	 * 
	 * @param val 	measurement value structure to be filled out
	 * @param ts	timestamp of value to get
	 * @return		true if succesful
	 */
	public boolean getMeasurement(CIL.Ipatch val, long ts) {
	    Logd(2, "getMeasurement %d called", ts);

		// Timestamp 0 is used as an empty reference elsewhere, so no row is looked up for it.
		if (ts == 0)
			return false;	// Not valid to ask for invalid TS

		// SELECT * returns the columns in CREATE order, which the x* index constants depend on.
		Cursor curs = mDb.rawQuery("SELECT * FROM " + MeasLogContract.Meas.TABLE_NAME + " WHERE " + MeasLogContract.Meas.TS + " = " + ts, null);
		if (!curs.moveToFirst()) {
		    Logd(1, "no such measurement ts = %d", ts);
			curs.close();
			return false;
		}
		
		// Extract the field values
		val.ts =  curs.getLong(MeasLogContract.Meas.xTS);
		val.old_ts = curs.getLong(MeasLogContract.Meas.xOLD_TS);
		val.visible = curs.getInt(MeasLogContract.Meas.xVISIBLE) != 0;
		// None is passed as the fallback type for the stored pid.
		val.mtype = CIL.MeasType.fromPid(curs.getInt(MeasLogContract.Meas.xMTYPE), CIL.MeasType.None);
		val.XYZ_v = curs.getInt(MeasLogContract.Meas.xXYZ_v) != 0;
		val.XYZ[0] = curs.getDouble(MeasLogContract.Meas.xXYZ_X);
		val.XYZ[1] = curs.getDouble(MeasLogContract.Meas.xXYZ_Y);
		val.XYZ[2] = curs.getDouble(MeasLogContract.Meas.xXYZ_Z);
		val.sp.spec_n = curs.getInt(MeasLogContract.Meas.xSPEC_N);
		val.sp.spec_wl_short = curs.getDouble(MeasLogContract.Meas.xSPEC_WL_SHORT);
		val.sp.spec_wl_long = curs.getDouble(MeasLogContract.Meas.xSPEC_WL_LONG);
		val.sp.norm = curs.getDouble(MeasLogContract.Meas.xSPEC_NORM);
		// The array is rebuilt only when spec_n is positive and the column holds text; otherwise
		// spec_n is forced to 0, so a NULL spectrum reads back as no spectrum, and val.sp.spec
		// keeps the array it already held.
		if (val.sp.spec_n > 0 && !curs.isNull(MeasLogContract.Meas.xSPEC)) {
			String jstring = curs.getString(MeasLogContract.Meas.xSPEC);
			try {
				JSONObject json = new JSONObject(jstring);
				JSONArray jsonary = json.optJSONArray("spec");
				// The array length comes from the JSON array, not from the stored spec_n.
				val.sp.spec = new double[jsonary.length()];
				for (int i = 0; i < jsonary.length(); i++)
					val.sp.spec[i] = jsonary.getDouble(i);
			} catch (JSONException e) {
				Logd(1, "getMeasurement creating double spec array failed");
			}
		} else {
			val.sp.spec_n = 0;
		}
		val.duration = curs.getDouble(MeasLogContract.Meas.xDURATION);
		val.freq_v = curs.getInt(MeasLogContract.Meas.xFREQ_V) != 0;
		val.frequency = curs.getDouble(MeasLogContract.Meas.xFREQ);
		val.rgb = curs.getInt(MeasLogContract.Meas.xRGB);
		val.loc = curs.getString(MeasLogContract.Meas.xLABEL);
		if (!curs.isNull(MeasLogContract.Meas.xNOTES))
			val.notes = curs.getString(MeasLogContract.Meas.xNOTES);
		else
			val.notes = null;
		if (!curs.isNull(MeasLogContract.Meas.xPHOTO))
			val.photo = curs.getString(MeasLogContract.Meas.xPHOTO);
		else
			val.photo = null;
		val.latlong_v = curs.getInt(MeasLogContract.Meas.xLATLONG_V) != 0;
		if (val.latlong_v) {
			val.latitude = curs.getDouble(MeasLogContract.Meas.xLATITUDE);
			val.longitude = curs.getDouble(MeasLogContract.Meas.xLONGITUDE);
		} else {
			// Without a stored location both coordinates are set to -1.0.
			val.longitude = val.latitude = -1.0;
		}
		curs.close();

		return true;
	}
	
		
	/**
	 * Get the requested Meas Log register measurement references by timestap
	 * 
	 * @param val 	MeasRefs structure to be filled out
	 * @param ts	timestamp of values to get
	 * @return		true if succesful
	 */
	public boolean getRegisters(CMA.MeasRefs val, long ts) {
	    Logd(2, "getRegisters %d called", ts);
		
	    if (ts == 0)
	    	return false;	// Not valid to ask for invalid TS

	    Cursor curs = mDb.rawQuery("SELECT * FROM " + MeasLogContract.Regs.TABLE_NAME + " WHERE " + MeasLogContract.Regs.TS + " = " + ts, null);
		// When there is no row every slot is cleared, but val.ts and the masks keep the values
		// they had before the call.
		if (!curs.moveToFirst()) {
			curs.close();
		    Logd(1, "no such register set ts = %d", ts);
			for (int i = 0; i < CMA.ValSrc.length; i++) 
				val.clnts[i].clear();	
		    return false;
		}
		
		// Extract the field values
		val.ts = curs.getLong(MeasLogContract.Regs.xTS);
		val.vmask = curs.getInt(MeasLogContract.Regs.xVMASK);
		val.chmask = curs.getInt(MeasLogContract.Regs.xCHMASK);
		// svmask is rebuilt from zero: the bit for source i is set only when that slot's
		// measurement loads and its spectrum is valid.
		val.svmask = 0;
		for (int i = 0; i < CMA.ValSrc.length; i++) {
			// Column 3 + i holds source i's measurement ts, matching the order in which the Regs
			// static block appended the columns.
			int ix = MeasLogContract.Regs.xREGBASE + i;	// Column index
			boolean gotit = false;
			if (!curs.isNull(ix)) {
				long reg_ts = curs.getLong(ix);
				if (reg_ts != 0) {
					// Read the measurement
					if (getMeasurement(val.clnts[i], reg_ts)) {
						gotit = true;
						if (val.clnts[i].isSpecValid())
							val.svmask |= CMA.ValSrc.get(i).getMask();
					}
				}
			}
			// A NULL, zero or unreadable reference leaves the slot cleared, so data from an
			// earlier call does not survive in it.
			if (!gotit) 
				val.clnts[i].clear();	
		}
	    Logd(2, "getRegisters %d got ts %d, vmask 0x%x, svmask 0x%x, chmask 0x%x, visible %b",
	    		ts, val.ts, val.vmask, val.svmask, val.chmask, val.meas.visible);
		curs.close();
		return true;
	}
	
	/**
	 * Return the time stamp of the last register set in the database.
	 * Return 0 if there are no Register sets.
	 * 
	 * @return timestamp of last register set or 0
	 */
	public long get_last() {
	    Logd(2, "get_last");

		long ts = 0;
		
	    // MAX over an empty table still returns one row holding NULL rather than no row, so for an
	    // empty log the result comes from reading that NULL and not from the early return below.
	    Cursor curs = mDb.rawQuery("SELECT MAX(" + MeasLogContract.Regs.TS + ") FROM " + MeasLogContract.Regs.TABLE_NAME, null);
		if (!curs.moveToFirst()) {
			curs.close();
		    Logd(1, "no last register set");
			return 0;
		}
		
		// Extract the field value
		ts = curs.getLong(0);
		curs.close();

	    Logd(2, "returning last register set ts = %d", ts);
		
		return ts;
	}


	public boolean setMeasurementVisibility(long ts, Boolean visible) {
	    Logd(2, "SetMeasurementVisibility %d with %b called", ts, visible);

		boolean wasok = true;
	    ContentValues values = new ContentValues();
	    values.put(MeasLogContract.Meas.VISIBLE, visible ? 1 : 0);
	    // ts is the primary key, so at most one row can match; the result is true only when
	    // exactly one row changed, and an unknown ts gives 0 rows and false.
	    int nr = mDb.update(MeasLogContract.Meas.TABLE_NAME, values, MeasLogContract.Meas.TS + "=" + ts, null); 
	    if (nr != 1) {
	        Logd(1, "SetMeasurementVisibility failed with %d", nr);
	    	wasok = false;
	    }
	    
		return wasok;
	}

	/**
	 * Same single-row update and result rule as setMeasurementVisibility, applied to the label
	 * column.
	 */
	public boolean setMeasurementTag(long ts, String tag) {
	    Logd(2, "SetMeasurementTag %d with '%s' called", ts, tag);

		boolean wasok = true;
	    ContentValues values = new ContentValues();
	    values.put(MeasLogContract.Meas.LABEL, tag);
	    int nr = mDb.update(MeasLogContract.Meas.TABLE_NAME, values, MeasLogContract.Meas.TS + "=" + ts, null); 
	    if (nr != 1) {
	        Logd(1, "SetMeasurementTag failed with %d", nr);
	    	wasok = false;
	    }
	    
		return wasok;
	}

	public boolean setMeasurementNotes(long ts, String notes) {
	    Logd(2, "SetMeasurementNotes %d with %s called", ts,
	    		notes == null ? "(null)" : notes);

		boolean wasok = true;
	    ContentValues values = new ContentValues();
	    // A null notes value is stored as NULL, clearing the notes.
	    values.put(MeasLogContract.Meas.NOTES, notes);
	    int nr = mDb.update(MeasLogContract.Meas.TABLE_NAME, values, MeasLogContract.Meas.TS + "=" + ts, null); 
	    if (nr != 1) {
	        Logd(1, "setMeasurementNotes failed with %d", nr);
	    	wasok = false;
	    }
	    
		return wasok;
	}

	public boolean setMeasurementPhoto(long ts, String path) {
	    Logd(2, "SetMeasurementPhoto %d with %s called", ts,
	    		path == null ? "(null)" : path);

		boolean wasok = true;
	    ContentValues values = new ContentValues();
	    // A null path is stored as NULL, clearing the photo reference; no file is touched here.
	    values.put(MeasLogContract.Meas.PHOTO, path);
	    int nr = mDb.update(MeasLogContract.Meas.TABLE_NAME, values, MeasLogContract.Meas.TS + "=" + ts, null); 
	    if (nr != 1) {
	        Logd(1, "setMeasurementPhoto failed with %d", nr);
	    	wasok = false;
	    }
	    
		return wasok;
	}

	public boolean setMeasurementRGB(long ts, int rgb) {
	    Logd(2, "SetMeasurementRGB %d with %x called", ts, rgb);

		boolean wasok = true;
	    ContentValues values = new ContentValues();
	    // Same single-row update and result rule as the other setters, for the stored colour
	    // value.
	    values.put(MeasLogContract.Meas.RGB, rgb);
	    int nr = mDb.update(MeasLogContract.Meas.TABLE_NAME, values, MeasLogContract.Meas.TS + "=" + ts, null); 
	    if (nr != 1) {
	        Logd(1, "setMeasurementRGB failed with %d", nr);
	    	wasok = false;
	    }
	    
		return wasok;
	}

	
	/**
	 * Initialise the given navigation item list
	 * by scanning the Meas Log and filling it out.

	 * @param nl The list to init
	 * @param mm the shared MeasItem map
	 */
	public void initNavList(ArrayList<CMA.NavItem> nl, HashMap<Long, CMA.MeasItem> mm) {

		Logd(2, "initNavLis");
		
		// The list is emptied first, so an empty log gives an empty list; mm is not cleared and
		// may already hold items from earlier calls.
		nl.clear();

		// Select all navigation data from the database. 
		Cursor curs = mDb.rawQuery(
				"SELECT " +
				MeasLogContract.Regs.TABLE_NAME + "." + MeasLogContract.Regs.TS + ", " +
				MeasLogContract.Regs.TABLE_NAME + "." + MeasLogContract.Regs.VMASK + ", " +
				MeasLogContract.Regs.TABLE_NAME + "." + MeasLogContract.Regs.CHMASK + ", " +
				MeasLogContract.Regs.TABLE_NAME + ".MEAS, " +
				"CASE WHEN " +
				MeasLogContract.Regs.TABLE_NAME + ".MEAS" + 
				" != 0 THEN " +
				MeasLogContract.Meas.TABLE_NAME + "." + MeasLogContract.Meas.VISIBLE + 
				" ELSE 0 END, " +
				"CASE WHEN " +
				MeasLogContract.Regs.TABLE_NAME + ".MEAS" + 
				" != 0 THEN " +
				MeasLogContract.Meas.TABLE_NAME + "." + MeasLogContract.Meas.LABEL + 
				" ELSE NULL END, " +
				"CASE WHEN " +
				MeasLogContract.Regs.TABLE_NAME + ".MEAS" + 
				" != 0 THEN " +
				MeasLogContract.Meas.TABLE_NAME + "." + MeasLogContract.Meas.LATLONG_V + 
				" ELSE 0 END, " +
				MeasLogContract.Meas.TABLE_NAME + "." + MeasLogContract.Meas.RGB + 
				" FROM " + MeasLogContract.Regs.TABLE_NAME +
				" LEFT OUTER JOIN " + MeasLogContract.Meas.TABLE_NAME +
				" ON " + 
				MeasLogContract.Meas.TABLE_NAME + "." + MeasLogContract.Meas.TS + 
				" == " +
				MeasLogContract.Regs.TABLE_NAME + ".MEAS"
				, null);

		if (!curs.moveToFirst()) {
		    Logd(1, "no measurements in log");
			curs.close();
			return;
		}

		// For each row there is a new navigation item
		int count = curs.getCount();
		for (int i = 0; i < count; i++) {	
			CMA.NavItem it = new CMA.NavItem();

			// Set the register entries
			it.ts = curs.getLong(0);
			it.v_mask = curs.getInt(1);
			it.ch_mask = curs.getInt(2);

			/* Set measurement channel and shared Measurement data */
			it.meas_ch = (it.ch_mask & CMA.ValSrc.MEAS.getMask()) != 0;
			long meas_ts = curs.getLong(3);
			// A measurement ts of 0 means the register set has no measurement, so no shared item
			// is made.
			if (meas_ts == 0)
				it.meas = null;
			else {
				// Items are shared through mm: two register sets that both point at measurement ts
				// 1000 get the same MeasItem, filled only from the first row seen for it.
				if (mm.containsKey(meas_ts)) {
					it.meas = mm.get(meas_ts);
				} else {
					it.meas = new CMA.MeasItem();
					mm.put(meas_ts, it.meas);
					it.meas.ts = meas_ts;
					it.meas.rgb = curs.getInt(7);	// RGB Color

					// Get the Measurement Log visible flag and tag
					it.meas.wvisible = curs.getInt(4) != 0;
					// ivisible starts as a copy of the stored visible flag.
					it.meas.ivisible = it.meas.wvisible;
					if (!curs.isNull(5))
						it.meas.tag = curs.getString(5);
					else
						it.meas.tag = null;
					it.meas.loc_v = curs.getInt(6) != 0;
				}
			}
			// Every navigation position and count is set to -1 here, meaning not yet set.
			it.n = -1;
			it.tot = -1;
			it.m_fst = -1;
			it.m_lst = -1;
			it.m_cur = -1;
			it.m_bwd = -1;
			it.m_fwd = -1;
			
			nl.add(it);
			
			curs.moveToNext();
		}
		curs.close();

	}

	
	/**
	 * Purge all but the last maxregs registers from the Register and 
	 * Meas Log database, once there are at least maxregs plus an
	 * hysteresis number of additional registers.
	 * 
	 * @param mm		the shared MeasItem map
	 * @param maxregs	maximum register set size to keep
	 * @param hyster	the number of additional over maxregs to allow before cleaning up.
	 * 					This is to eliminate waste of time rebuilding the DB
	 * @return 			number of rows actually removed
	 */
	public int purgeRows(HashMap<Long, CMA.MeasItem> mm, int maxregs, int hyster) {

		long nrows = DatabaseUtils.queryNumEntries(mDb, MeasLogContract.Regs.TABLE_NAME);

		Logd(3, " there are %d rows in Reg. and %d in Meas. tables",
				nrows,
				DatabaseUtils.queryNumEntries(mDb, MeasLogContract.Meas.TABLE_NAME)
				);

		// Purging starts only at maxregs plus a non-negative hysteresis. For example, with maxregs
		// 100 and hyster 20, 119 rows return 0 and 120 rows go on to delete 20.
		if (nrows < maxregs + (hyster < 0 ? 0 : hyster))
			return 0;

		int ndel = (int)(nrows - maxregs);
		Logd(3, " deleting first %d rows from Registers table", ndel);
		long ts = 0;
		Cursor curs = mDb.rawQuery("SELECT " + MeasLogContract.Regs.TS + " FROM " + MeasLogContract.Regs.TABLE_NAME, null);
		// The cursor is placed on row ndel, whose ts becomes the cutoff; this relies on rows
		// coming back in ascending ts order. When ndel is 0, move(-1) fails and nothing is purged.
		if (curs.moveToFirst() && curs.move(ndel-1)) {
			ts = curs.getLong(0);
			curs.close();
		} else {
			curs.close();
			return 0;
		}

		/* Measurements must not be purged while a register set
		   that is kept still refers to them */

		Logd(3, " purging Registers ts %d and older", ts);
		/*
		 * Find measurements with a photo that are only referenced by
		 * the register sets being purged, and get the measurement TS,
		 * not the register ts !
		 */
		curs = mDb.rawQuery("SELECT " + MeasLogContract.Meas.TS + ", " +
				MeasLogContract.Meas.PHOTO +
				" FROM " + MeasLogContract.Meas.TABLE_NAME +
				" WHERE " + MeasLogContract.Meas.TS + " IN" +
				" (SELECT DISTINCT a." + MeasLogContract.Meas.TS +
				" FROM " + MeasLogContract.Meas.TABLE_NAME + " a" +
				" INNER JOIN " + MeasLogContract.Regs.TABLE_NAME + " b" +
				" ON b." + MeasLogContract.Regs.TS + " <= " + ts +
				" AND a." + MeasLogContract.Meas.TS + " IN " + MeasLogContract.Regs.SQL_REG_IDS +
				")" +
				"AND " + MeasLogContract.Meas.TS + " NOT IN" +
				" (SELECT DISTINCT a." + MeasLogContract.Meas.TS +
				" FROM " + MeasLogContract.Meas.TABLE_NAME + " a" +
				" INNER JOIN " + MeasLogContract.Regs.TABLE_NAME + " b" +
				" ON b." + MeasLogContract.Regs.TS + " > " + ts +
				" AND a." + MeasLogContract.Meas.TS + " IN " + MeasLogContract.Regs.SQL_REG_IDS +
				")" +
		        " AND " + MeasLogContract.Meas.PHOTO + " IS NOT NULL", null); 
		if (curs.moveToFirst()) {
			do {
				long mts = curs.getLong(0);
				// The shared map entry is removed so that no navigation item keeps a measurement
				// whose row is about to be deleted.
				if (ts != 0 && mm != null) {
					mm.remove(mts); // Also remove any now deleted reference to measurement
				}
				// Delete the Photo file
				String path = curs.getString(1);
				if (path != null) {
					Logd(3, " deleting Photo file '%s'", path);
					(new File(path)).delete();
					// The photo is also removed from the media store, after its file has been
					// deleted.
					mApp.removeJpegFileFromMediaStore(path);
				}
			} while (curs.moveToNext());
		}
		curs.close();

		/* Now the actual deletion */
		mDb.execSQL("DELETE FROM " + MeasLogContract.Meas.TABLE_NAME +
				   " WHERE " + MeasLogContract.Meas.TS + " IN" +
				   " (SELECT DISTINCT a." + MeasLogContract.Meas.TS +
				   " FROM " + MeasLogContract.Meas.TABLE_NAME + " a" +
				   " INNER JOIN " + MeasLogContract.Regs.TABLE_NAME + " b" +
				   " ON b." + MeasLogContract.Regs.TS + " <= " + ts +
				   " AND a." + MeasLogContract.Meas.TS + " IN " + MeasLogContract.Regs.SQL_REG_IDS +
				   ")" +
				   "AND " + MeasLogContract.Meas.TS + " NOT IN" +
				   " (SELECT DISTINCT a." + MeasLogContract.Meas.TS +
				   " FROM " + MeasLogContract.Meas.TABLE_NAME + " a" +
				   " INNER JOIN " + MeasLogContract.Regs.TABLE_NAME + " b" +
				   " ON b." + MeasLogContract.Regs.TS + " > " + ts +
				   " AND a." + MeasLogContract.Meas.TS + " IN " + MeasLogContract.Regs.SQL_REG_IDS +
				   ")"
				   );
		
		/* Then purge the old register sets */
		mDb.execSQL("DELETE FROM " + MeasLogContract.Regs.TABLE_NAME +
				   " WHERE " + MeasLogContract.Regs.TS + 
				   " <= " + ts);

		/* Discover how many rows were actually deleted */
		int actual_del = (int)(nrows - DatabaseUtils.queryNumEntries(mDb, MeasLogContract.Regs.TABLE_NAME));
		// VACUUM runs only after a large purge: with maxregs 100, deleting 150 sets triggers it,
		// while deleting 20 does not.
		if (actual_del > maxregs) {
			/* Reduce the DB size using the vacuum command */
			Logd(3, " reducing DB size using vacuum, ");
			mDb.execSQL("VACUUM");
		}
		Logd(3, " deleted %d rows from Reg. table, ", actual_del);

		Logd(3, " Deleted %d, now %d rows in Reg. and %d in Meas. tables",
				actual_del,
				DatabaseUtils.queryNumEntries(mDb, MeasLogContract.Regs.TABLE_NAME),
				DatabaseUtils.queryNumEntries(mDb, MeasLogContract.Meas.TABLE_NAME)
				);

		return actual_del;
	}
	


	/**
	 * Clean up the log at close
	 */
	public void close() {
		Logd(1, "Closing Meas Log database");
		// The helper is dropped, so after this isOpen returns false and this object cannot be
		// reopened.
		mDbHelper.close();
		mDbHelper = null;
		mDb = null;
	}

	public static String createImagePath(long ts) {

		// The path is <Pictures>/ColorMeter/<current time in ms>.jpg under public external
		// storage, and the folder is created if missing; only the path is returned, and no file is
		// made.
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);

		String imageDirName = String.format("%s/ColorMeter", storageDir);

		File dir = new File(imageDirName);
		if (!dir.exists())
			dir.mkdir();

		String imageFileName = String.format(
				"%s/%d.jpg", imageDirName, System.currentTimeMillis());

	    Logd(1, "Image file path = '%s'", imageFileName);

		return imageFileName;
	}

	/**
	 * Returns a File only when it did not exist and was created; a null path, an existing file or
	 * an IOException all give null.
	 */
	public static File createFile(String path) {
		File file = null;
		if (path != null) {
			try {
				file = new File(path);
				if (! file.createNewFile())
					file = null;
			} catch (IOException e) {
			    Logd(0, "Failed to create file from path '%s'", path);
			    file = null;
			}
		}
		return file;
	}

	/**
	 * The result is an error flag: true means the copy failed, whether from a null path, a missing
	 * source or any IO error, and false means success. An existing destination file is
	 * overwritten.
	 */
	public static boolean copyFile(String dpath, String spath) {
		boolean err = false;
		if (dpath == null || spath == null)
			err = true;
		else { 
			try (InputStream in = new FileInputStream(spath);
			     OutputStream out = new FileOutputStream(dpath)) {
				int len;
				// The copy uses a 16 * 1024 = 16384 byte buffer, and the loop stops when read()
				// returns 0 or less. Both files are closed however the copy ends.
				byte[] buf = new byte[ 16 * 1024 ];
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			    } catch(FileNotFoundException ex) {
			        Logd(0, "Failed to copy file '%s' to '%s'", spath, dpath);
			        err = true;
			    } catch (IOException e) {
			        Logd(0, "Failed to copy file '%s' to '%s'", spath, dpath);
			        err = true;
			    }
		}
		return err;
	}

}
