/*
 * Stand-in for the instruments of the native library "colinst" (see README). The devices are not
 * rebuilt: one stand-in spectrometer answers for all of them, opened as the demo (SPFD_DEMO),
 * over Bluetooth SPP or LE, or as the USB device STANDIN_USB_VID:STANDIN_USB_PID. Its modes are
 * spot emission, ambient and spot reflectance, spectral, high resolution and non-adaptive. It needs no
 * calibration and offers an optional emissive dark calibration, valid once done until cleared. In
 * the emission modes it offers two display types, one of them a refresh type. It has an aim target
 * that it turns on and off.
 * It measures the stimulus in <files dir>/stimulus.txt: lines "wavelength_nm value" in the units
 * of the mode (mW/(m^2 sr nm), mW/(m^2 nm) or percent), and an optional line "refresh Hz" for
 * the refresh rate (else 60 Hz). Without that file it measures a built-in stimulus: Planck
 * 6500 K at 100 cd/m^2 (emission), Planck 2856 K at 500 lux (ambient), a red (reflectance).
 */
#include <math.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include "colinst.h"

#define CILFN(ret, name) JNIEXPORT ret JNICALL Java_com_alrinor_colormeter_CIL_##name

#define STANDIN_USB_VID		0x1209		/* pid.codes test id, also in res/xml/device_filter.xml */
#define STANDIN_USB_PID		0x0001
#define STANDIN_NAME		"Demo Spectrometer"
#define STANDIN_MODES		(MODE_REFLECTION | MODE_SPOT | MODE_EMISSION | MODE_AMBIENT)	/* ref, emis spot, ambient */
#define DELAY_MS		50		/* Of a reading or calibration, polling abort every 5 ms */
#define INST2_PROG_TRIG		0x80
#define CALC_COND_MASK		0x0FFFFFFF
#define MAX_STIM		4096

static pthread_mutex_t ilock = PTHREAD_MUTEX_INITIALIZER;
static int inst_open, gen, cur_mode;	/* gen changes on each open and close */
static int target_on, dark_valid;
static long long last_ts;
static atomic_int abort_flag;
static char filepath[512];
static int debug_level;

#define TRACE(...) do { if (debug_level > 0) fprintf(stderr, "colinst: " __VA_ARGS__); } while (0)

/* Whether open, and the open's generation and mode */
static int state(int *g, int *mode) {
	int open;
	pthread_mutex_lock(&ilock);
	open = inst_open, *g = gen, *mode = cur_mode;
	pthread_mutex_unlock(&ilock);
	return open;
}

/* The instrument at work: inst_user_abort if aborted or closed meanwhile */
static int work(int ms, int g) {
	int t, now, mode;
	for (t = 0; ; t += 5) {
		if (atomic_load(&abort_flag) || !state(&now, &mode) || now != g)
			return inst_user_abort;
		if (t >= ms)
			return inst_ok;
		usleep(5000);
	}
}

CILFN(void, setApObject)(JNIEnv *env, jclass c, jobject app) {}
CILFN(void, clearApObject)(JNIEnv *env, jclass c) {}
CILFN(void, rescanUSB)(JNIEnv *env, jclass c) {}
CILFN(void, syscompdiag)(JNIEnv *env, jclass c) {}
CILFN(jint, getdcode)(JNIEnv *env, jclass c) { return 0; }
CILFN(jint, getscode)(JNIEnv *env, jclass c) { return 0; }
CILFN(jint, BTLEhasdata)(JNIEnv *env, jobject this) { return 0; }
CILFN(jint, doDebug)(JNIEnv *env, jobject this, jint fd, jint type) { return inst_ok; }
CILFN(void, setInstDebugLevel)(JNIEnv *env, jclass c, jint lev) { debug_level = lev; }

CILFN(jintArray, getSerInstr)(JNIEnv *env, jclass c) {
	return (*env)->NewIntArray(env, 0);
}

CILFN(void, setfilepath)(JNIEnv *env, jclass c, jstring path) {
	const char *p = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
	if (p != NULL) {
		pthread_mutex_lock(&ilock);
		snprintf(filepath, sizeof(filepath), "%s", p);
		pthread_mutex_unlock(&ilock);
		(*env)->ReleaseStringUTFChars(env, path, p);
	}
}

/* Discovery: the stand-in's own USB id; no FTDI serial instruments */
CILFN(jint, getInstType)(JNIEnv *env, jobject this, jint vid, jint pid, jint nep) {
	return vid == STANDIN_USB_VID && pid == STANDIN_USB_PID ? instDemoInst : instUnknown;
}

CILFN(jint, checkFSer)(JNIEnv *env, jobject this, jint fd) { return instUnknown; }

static void set_str(JNIEnv *env, jobjectArray a, const char *s) {
	jstring js;
	if (a == NULL || (*env)->GetArrayLength(env, a) < 1 || (js = (*env)->NewStringUTF(env, s)) == NULL)
		return;
	(*env)->SetObjectArrayElement(env, a, 0, js);
	(*env)->DeleteLocalRef(env, js);
}

CILFN(void, getInstName)(JNIEnv *env, jobject this, jobjectArray name, jint itype) {
	set_str(env, name, itype == instDemoInst || itype == instSMCube || itype == instSpectraval
		? STANDIN_NAME : "Unknown");
}

/* The demo, Bluetooth and the stand-in's USB device all open the stand-in */
CILFN(jint, openInst)(JNIEnv *env, jobject this, jint fd, jint itype, jint cal_to) {
	if (fd != SPFD_DEMO && fd != SPFD_BTSPP && fd != SPFD_BTLE && fd < 0) {
		TRACE("openInst fd %d: no communications\n", fd);
		return inst_no_coms;
	}
	pthread_mutex_lock(&ilock);
	inst_open = 1;
	gen++;
	cur_mode = MODE_EMISSION | MODE_SPOT | MODE_SPECTRAL;
	target_on = dark_valid = 0;
	pthread_mutex_unlock(&ilock);
	atomic_store(&abort_flag, 0);
	TRACE("openInst fd %d: open\n", fd);
	return inst_ok;
}

CILFN(jint, closeInst)(JNIEnv *env, jobject this) {
	pthread_mutex_lock(&ilock);
	inst_open = 0;
	gen++;
	pthread_mutex_unlock(&ilock);
	return inst_ok;
}

CILFN(void, setAbort)(JNIEnv *env, jobject this) { atomic_store(&abort_flag, 1); }
CILFN(void, clearAbort)(JNIEnv *env, jobject this) { atomic_store(&abort_flag, 0); }

/* Modes as reversible symbols: "emis_spot|spectral" */
static const struct { const char *name; int mode; } msyms[] = {
	{ "ref_spot", 0x11 }, { "ref_strip", 0x21 }, { "ref_xy", 0x41 }, { "ref_chart", 0x81 },
	{ "s_ref_spot", 0x12 }, { "s_ref_strip", 0x22 }, { "s_ref_xy", 0x42 }, { "s_ref_chart", 0x82 },
	{ "trans_spot", 0x14 }, { "trans_strip", 0x24 }, { "trans_xy", 0x44 }, { "trans_chart", 0x84 },
	{ "emis_spot", 0x18 }, { "emis_strip", 0x28 }, { "emis_ambient", 0x108 },
	{ "emis_ambient_flash", 0x208 }, { "emis_tele", 0x408 },
	/* Single bits, the basic ones last tried */
	{ "calibration", 0x800 }, { "emis_nonadaptive", 0x1000 }, { "emis_refresh_ovd", 0x2000 },
	{ "emis_norefresh_ovd", 0x4000 }, { "colorimeter", 0x8000 }, { "spectral", 0x10000 },
	{ "highres", 0x20000 }, { "reflection", 0x1 }, { "s_reflection", 0x2 }, { "transmission", 0x4 },
	{ "emission", 0x8 }, { "spot", 0x10 }, { "strip", 0x20 }, { "xy", 0x40 }, { "chart", 0x80 },
	{ "ambient", 0x100 }, { "ambient_flash", 0x200 }, { "tele", 0x400 }, { NULL, 0 }
};

static jstring mode_sym(JNIEnv *env, unsigned m) {
	char buf[512] = "";
	unsigned left = m;
	int i;
	if (m == 0)
		return (*env)->NewStringUTF(env, "none");
	for (i = 0; msyms[i].name != NULL; i++) {
		unsigned v = msyms[i].mode;
		/* A basic composite only as the whole basic part, else each bit on its own */
		if ((v & (v - 1)) != 0 ? (left & MODE_BASIC_MASK) == v : (left & v) == v) {
			snprintf(buf + strlen(buf), sizeof(buf) - strlen(buf), "%s%s", buf[0] ? "|" : "", msyms[i].name);
			left &= ~v;
		}
	}
	if (left != 0)
		snprintf(buf + strlen(buf), sizeof(buf) - strlen(buf), "%s0x%x", buf[0] ? "|" : "", left);
	return (*env)->NewStringUTF(env, buf);
}

CILFN(jstring, instModeToSym)(JNIEnv *env, jclass c, jint mode) { return mode_sym(env, (unsigned)mode); }

/* Old numbering unknown to the stand-in: taken as the current one */
CILFN(jstring, instModeToSym106)(JNIEnv *env, jclass c, jint mode) { return mode_sym(env, (unsigned)mode); }

CILFN(jboolean, symToInstMode)(JNIEnv *env, jclass c, jintArray jm, jstring jsym) {
	const char *s = jsym == NULL ? NULL : (*env)->GetStringUTFChars(env, jsym, NULL);
	char buf[512], *tok, *save;
	jint m = 0;
	int ok = s != NULL, i;
	if (s != NULL) {
		snprintf(buf, sizeof(buf), "%s", s);
		(*env)->ReleaseStringUTFChars(env, jsym, s);
		for (tok = strtok_r(buf, "|", &save); tok != NULL && ok; tok = strtok_r(NULL, "|", &save)) {
			for (i = 0; msyms[i].name != NULL && strcmp(msyms[i].name, tok) != 0; i++)
				;
			if (msyms[i].name != NULL)
				m |= msyms[i].mode;
			else if (strncmp(tok, "0x", 2) == 0)
				m |= (jint)strtoul(tok + 2, NULL, 16);
			else
				ok = strcmp(tok, "none") == 0;
		}
	}
	if (!ok)
		m = 0;
	if (jm != NULL && (*env)->GetArrayLength(env, jm) >= 1)
		(*env)->SetIntArrayRegion(env, jm, 0, 1, &m);
	return ok ? JNI_TRUE : JNI_FALSE;
}

static void put_int(JNIEnv *env, jintArray a, jint v) {
	if (a != NULL && (*env)->GetArrayLength(env, a) >= 1)
		(*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

static jint get_int(JNIEnv *env, jintArray a, jint def) {
	jint v = def;
	if (a != NULL && (*env)->GetArrayLength(env, a) >= 1)
		(*env)->GetIntArrayRegion(env, a, 0, 1, &v);
	return v;
}

/* One configuration (index 0) with the three modes */
CILFN(jint, getMeasConf)(JNIEnv *env, jobject this, jintArray mmodes, jintArray mflags, jintArray conf_ix) {
	int g, mode, ix = get_int(env, conf_ix, -1);
	if (!state(&g, &mode))
		return inst_no_init;
	put_int(env, mmodes, ix == -1 || ix == 0 ? STANDIN_MODES : 0);
	put_int(env, mflags, 0);
	if (conf_ix != NULL)
		put_int(env, conf_ix, ix == -1 || ix == 0 ? 0 : -1);
	return inst_ok;
}

CILFN(jint, impGetCap)(JNIEnv *env, jobject this, jintArray cap) {
	jint c[3] = { 0, 0, 0 };
	int g, mode, open = state(&g, &mode);
	if (open) {
		c[0] = STANDIN_MODES | MODE_SPECTRAL | MODE_HIGHRES | MODE_EMIS_NONADAPTIVE;
		c[1] = INST2_PROG_TRIG | INST2_HAS_TARGET | INST2_OPT_CALIBS
			| (mode & MODE_EMISSION ? INST2_EMIS_REFR_MEAS | INST2_DISPTYPE : 0);
	}
	if (cap != NULL && (*env)->GetArrayLength(env, cap) >= 3)
		(*env)->SetIntArrayRegion(env, cap, 0, 3, c);
	return open ? inst_ok : inst_no_init;
}

CILFN(jint, impSetMeasMode)(JNIEnv *env, jobject this, jint m) {
	int basic = m & MODE_BASIC_MASK, rv = inst_ok;
	if ((basic != (MODE_EMISSION | MODE_SPOT) && basic != (MODE_EMISSION | MODE_AMBIENT)
	  && basic != (MODE_REFLECTION | MODE_SPOT)) || (m & ~MODE_BASIC_MASK & ~(MODE_SPECTRAL | MODE_HIGHRES | MODE_EMIS_NONADAPTIVE)))
		return inst_unsupported;
	pthread_mutex_lock(&ilock);
	if (inst_open)
		cur_mode = m;
	else
		rv = inst_no_init;
	pthread_mutex_unlock(&ilock);
	return rv;
}

static int setf(JNIEnv *env, jobject obj, const char *name, const char *sig, jvalue v);

/* Display types of the emission modes: code, description, refresh type. A spectrometer measures
 * each alike, so the stand-in only checks the code it is set to */
static const struct { int code; const char *desc; int refr; } dtypes[] = {
	{ 1, "Non-Refresh (LCD)", 0 }, { 2, "Refresh (CRT)", 1 }
};

CILFN(jint, getCurDispTypes)(JNIEnv *env, jobject this, jobject list) {
	jclass dc;
	jmethodID init;
	int g, mode, i;
	list_clear(env, list);
	if (!state(&g, &mode))
		return inst_no_init;
	if (!(mode & MODE_EMISSION))
		return inst_ok;
	dc = (*env)->FindClass(env, "com/alrinor/colormeter/CIL$Idisptype");
	init = dc == NULL ? NULL : (*env)->GetMethodID(env, dc, "<init>", "()V");
	if (list == NULL || init == NULL) {
		(*env)->ExceptionClear(env);
		return inst_internal_error;
	}
	for (i = 0; i < 2; i++) {
		jobject dt = (*env)->NewObject(env, dc, init);
		if (dt == NULL)
			break;
		setf(env, dt, "code", "I", (jvalue){ .i = dtypes[i].code });
		setf(env, dt, "refr", "Z", (jvalue){ .z = dtypes[i].refr ? JNI_TRUE : JNI_FALSE });
		set_sfield(env, dt, dc, "desc", dtypes[i].desc);
		list_add(env, list, dt);
		(*env)->DeleteLocalRef(env, dt);
	}
	(*env)->ExceptionClear(env);
	return inst_ok;
}

CILFN(jint, impSetDispType)(JNIEnv *env, jobject this, jint dtype) {
	int g, mode;
	if (!state(&g, &mode))
		return inst_no_init;
	return (mode & MODE_EMISSION) && (dtype == dtypes[0].code || dtype == dtypes[1].code)
		? inst_ok : inst_bad_parameter;
}

CILFN(jint, getConfigEnum)(JNIEnv *env, jobject this, jint ev) {
	int c = ev & inst_imask;
	return c <= 5 ? c : 0;		/* inst_conf_unknown .. inst_conf_ambient */
}

/* The aim target and the optional (dark) calibration: a flag each while open */
static jint get_flag(JNIEnv *env, jintArray a, int *flag) {
	int v, open;
	pthread_mutex_lock(&ilock);
	v = *flag, open = inst_open;
	pthread_mutex_unlock(&ilock);
	if (!open)
		return inst_no_init;
	put_int(env, a, v);
	return inst_ok;
}

static jint set_flag(int *flag, int v) {
	int open;
	pthread_mutex_lock(&ilock);
	if ((open = inst_open))
		*flag = v;
	pthread_mutex_unlock(&ilock);
	return open ? inst_ok : inst_no_init;
}

CILFN(jint, impGetTargetState)(JNIEnv *env, jobject this, jintArray st) { return get_flag(env, st, &target_on); }
CILFN(jint, impSetTargetState)(JNIEnv *env, jobject this, jint st) { return set_flag(&target_on, st != 0); }
CILFN(jint, impAreOptCalibsValid)(JNIEnv *env, jobject this, jintArray v) { return get_flag(env, v, &dark_valid); }
CILFN(jint, impClearOptCalibs)(JNIEnv *env, jobject this) { return set_flag(&dark_valid, 0); }

CILFN(jint, needsCalibration)(JNIEnv *env, jobject this) { return CALT_NONE; }

CILFN(jint, availableCalibrations)(JNIEnv *env, jobject this) {
	int g, mode;
	return state(&g, &mode) && (mode & MODE_EMISSION) ? CALT_EM_DARK : 0;
}

/* One step: ask for the cap (optional), then take the dark reading unless skipped */
CILFN(jint, doCalibrate)(JNIEnv *env, jobject this, jintArray caltA, jintArray calc, jintArray idtype,
		jobjectArray id) {
	int g, mode, calt = get_int(env, caltA, 0), c = get_int(env, calc, CALC_NONE), want, avail, rv;
	if (!state(&g, &mode))
		return inst_no_init;
	avail = mode & MODE_EMISSION ? CALT_EM_DARK : 0;
	if (calt == CALT_NEEDED)
		return inst_ok;		/* Nothing is ever needed */
	want = calt == CALT_ALL || calt == CALT_AVAILABLE ? avail : calt;
	if (want == 0 || (want & ~avail) != 0)
		return inst_unsupported;
	if ((c & CALC_COND_MASK) == CALC_NONE) {
		put_int(env, calc, CALC_MAN_EM_DARK | CALC_OPTIONAL_FLAG);
		put_int(env, idtype, CALC_ID_NONE);
		return inst_cal_setup;
	}
	if ((c & CALC_COND_MASK) != CALC_MAN_EM_DARK)
		return inst_bad_parameter;
	if (c & CALC_OPTIONAL_FLAG)
		return inst_ok;
	if ((rv = work(DELAY_MS, g)) == inst_ok)
		set_flag(&dark_valid, 1);
	return rv;
}

/* The stimulus file: points by rising wavelength; returns their number. Under stim_lock */
static double pt[MAX_STIM][2];
static pthread_mutex_t stim_lock = PTHREAD_MUTEX_INITIALIZER;

static int read_stim(double *refresh) {
	char path[600], line[256];
	FILE *fp;
	int n = 0;
	pthread_mutex_lock(&ilock);
	snprintf(path, sizeof(path), "%s/stimulus.txt", filepath);
	pthread_mutex_unlock(&ilock);
	if ((fp = fopen(path, "r")) == NULL)
		return 0;
	while (fgets(line, sizeof(line), fp) != NULL && n < MAX_STIM) {
		double wl, v;
		if (sscanf(line, " refresh %lf", &v) == 1)
			*refresh = v;
		else if (sscanf(line, "%lf %lf", &wl, &v) == 2 && isfinite(wl) && isfinite(v)
		 && (n == 0 || wl > pt[n - 1][0]))
			pt[n][0] = wl, pt[n++][1] = v;
	}
	fclose(fp);
	return n;
}

static double stim_at(int n, double wl) {
	int i;
	if (wl < pt[0][0] || wl > pt[n - 1][0])
		return 0.0;
	for (i = 1; i < n - 1 && pt[i][0] < wl; i++)
		;
	return pt[i - 1][1] + (pt[i][1] - pt[i - 1][1]) * (wl - pt[i - 1][0]) / (pt[i][0] - pt[i - 1][0]);
}

/* Sum of s * cmf over the grid, trapezoid */
static void integrate(const double *s, int n, double wl0, double dwl, double xyz[3]) {
	double c[3];
	int i, k;
	xyz[0] = xyz[1] = xyz[2] = 0.0;
	for (i = 0; i < n; i++) {
		cmf(OT_CIE_1931_2, wl0 + i * dwl, c);
		for (k = 0; k < 3; k++)
			xyz[k] += (i == 0 || i == n - 1 ? 0.5 : 1.0) * dwl * s[i] * c[k];
	}
}

/* Set a field of an object; nonzero on failure */
static int setf(JNIEnv *env, jobject obj, const char *name, const char *sig, jvalue v) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (fid == NULL) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	switch (sig[0]) {
	case 'J': (*env)->SetLongField(env, obj, fid, v.j); break;
	case 'Z': (*env)->SetBooleanField(env, obj, fid, v.z); break;
	case 'D': (*env)->SetDoubleField(env, obj, fid, v.d); break;
	case 'I': (*env)->SetIntField(env, obj, fid, v.i); break;
	default: (*env)->SetObjectField(env, obj, fid, v.l); break;
	}
	return 0;
}

static jobject getf(JNIEnv *env, jobject obj, const char *name, const char *sig) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (fid == NULL) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return (*env)->GetObjectField(env, obj, fid);
}

/* Fill the Ipatch: every field the instrument owns, since continuous mode reuses it */
static int fill_patch(JNIEnv *env, jobject m, int mrt, const double xyz[3], const double *spec, int n,
		double wl0, double wl1, double norm) {
	jclass mc = (*env)->FindClass(env, "com/alrinor/colormeter/CIL$MeasType");
	jmethodID fromId = mc == NULL ? NULL
		: (*env)->GetStaticMethodID(env, mc, "fromId", "(I)Lcom/alrinor/colormeter/CIL$MeasType;");
	jobject mt = fromId == NULL ? NULL : (*env)->CallStaticObjectMethod(env, mc, fromId, mrt);
	jobject sp = getf(env, m, "sp", "Lcom/alrinor/colormeter/CIL$Ispect;");
	jdoubleArray xa = getf(env, m, "XYZ", "[D"), sa = NULL;
	struct timespec now;
	long long ts;
	int bad = 0;
	if ((*env)->ExceptionCheck(env) || mt == NULL || sp == NULL) {
		(*env)->ExceptionClear(env);
		return inst_internal_error;
	}
	if (xa == NULL && (xa = (*env)->NewDoubleArray(env, 3)) != NULL)
		bad |= setf(env, m, "XYZ", "[D", (jvalue){ .l = xa });
	if (xa != NULL)
		(*env)->SetDoubleArrayRegion(env, xa, 0, 3, xyz);
	if (n > 0 && (sa = (*env)->NewDoubleArray(env, n)) != NULL)
		(*env)->SetDoubleArrayRegion(env, sa, 0, n, spec);
	clock_gettime(CLOCK_REALTIME, &now);
	pthread_mutex_lock(&ilock);
	ts = now.tv_sec * 1000LL + now.tv_nsec / 1000000;
	last_ts = ts = ts > last_ts ? ts : last_ts + 1;		/* Strictly increasing: a key */
	pthread_mutex_unlock(&ilock);
	bad |= setf(env, m, "mtype", "Lcom/alrinor/colormeter/CIL$MeasType;", (jvalue){ .l = mt });
	bad |= setf(env, m, "XYZ_v", "Z", (jvalue){ .z = JNI_TRUE });
	bad |= setf(env, m, "duration", "D", (jvalue){ .d = 1.0 });
	bad |= setf(env, m, "freq_v", "Z", (jvalue){ .z = JNI_FALSE });
	bad |= setf(env, m, "frequency", "D", (jvalue){ .d = 0.0 });
	bad |= setf(env, sp, "spec_n", "I", (jvalue){ .i = sa != NULL ? n : 0 });
	bad |= setf(env, sp, "spec_wl_short", "D", (jvalue){ .d = sa != NULL ? wl0 : 0.0 });
	bad |= setf(env, sp, "spec_wl_long", "D", (jvalue){ .d = sa != NULL ? wl1 : 0.0 });
	bad |= setf(env, sp, "spec", "[D", (jvalue){ .l = sa });
	bad |= setf(env, sp, "norm", "D", (jvalue){ .d = norm });
	bad |= setf(env, m, "ts", "J", (jvalue){ .j = ts });
	if (bad || (*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return inst_internal_error;
	}
	return inst_ok;
}

CILFN(jint, impReadSample)(JNIEnv *env, jobject this, jobject m) {
	double spec[106], s[106], xyz[3], d50[3], refresh = 60.0, scale = 1.0, dwl;
	int g, mode, basic, n, np, i, k, rv;
	if (m == NULL)
		return inst_bad_parameter;
	if (!state(&g, &mode))
		return inst_no_init;
	if ((rv = work(DELAY_MS, g)) != inst_ok)
		return rv;
	basic = mode & MODE_BASIC_MASK;
	n = mode & MODE_HIGHRES ? 106 : 36;		/* 380..730 nm by 10/3 or 10 nm */
	dwl = 350.0 / (n - 1);
	pthread_mutex_lock(&stim_lock);
	np = read_stim(&refresh);
	for (i = 0; i < n; i++) {
		double wl = 380.0 + i * dwl;
		if (np >= 2)
			spec[i] = stim_at(np, wl);
		else if (basic == (MODE_REFLECTION | MODE_SPOT))
			spec[i] = 20.0 + 60.0 / (1.0 + exp(-(wl - 600.0) / 15.0));
		else
			spec[i] = planck(wl, basic == (MODE_EMISSION | MODE_SPOT) ? 6500.0 : 2856.0);
	}
	pthread_mutex_unlock(&stim_lock);
	if (basic == (MODE_REFLECTION | MODE_SPOT)) {	/* Under D50, a perfect white gives D50_100 */
		for (i = 0; i < n; i++)
			s[i] = daylight_spd(380.0 + i * dwl, 5003.0);
		integrate(s, n, 380.0, dwl, d50);
		for (i = 0; i < n; i++)
			s[i] *= spec[i] / 100.0;
		integrate(s, n, 380.0, dwl, xyz);
		for (k = 0; k < 3; k++)
			xyz[k] = d50[k] > 0.0 ? 100.0 * cl_D50[k] * xyz[k] / d50[k] : 0.0;
	} else {					/* 683 lm/W, spectrum in mW */
		integrate(spec, n, 380.0, dwl, xyz);
		if (np < 2 && xyz[1] > 0.0)		/* Built-in: 100 cd/m^2 or 500 lux */
			scale = (basic == (MODE_EMISSION | MODE_SPOT) ? 100.0 : 500.0) / (0.683 * xyz[1]);
		for (k = 0; k < 3; k++)
			xyz[k] *= 0.683 * scale;
		for (i = 0; i < n; i++)
			spec[i] *= scale;
	}
	return fill_patch(env, m, basic == (MODE_REFLECTION | MODE_SPOT) ? MRT_REFLECTIVE
		: basic == (MODE_EMISSION | MODE_SPOT) ? MRT_EMISSION : MRT_AMBIENT, xyz, spec,
		mode & MODE_SPECTRAL ? n : 0, 380.0, 730.0, basic == (MODE_REFLECTION | MODE_SPOT) ? 100.0 : 1.0);
}

CILFN(jint, impReadRefrate)(JNIEnv *env, jobject this, jdoubleArray jr) {
	double r = 60.0;
	int g, mode, rv;
	if (!state(&g, &mode))
		return inst_no_init;
	if (!(mode & MODE_EMISSION))
		return inst_unsupported;
	if ((rv = work(DELAY_MS, g)) != inst_ok)
		return rv;
	pthread_mutex_lock(&stim_lock);
	read_stim(&r);
	pthread_mutex_unlock(&stim_lock);
	jput(env, jr, &r, 1);
	return inst_ok;
}

static const char *errs[] = {
	"No error", "Notification", "Warning", "No communications established", "Instrument not initialised",
	"Unsupported function", "Internal software error", "Communications failure", "Not the expected instrument",
	"Communication protocol breakdown", "User aborted", "User triggered", "Measurement misread",
	"No saved data", "Chart doesn't match", "Instrument needs calibration", "Calibration setup needed",
	"Instrument is in the wrong configuration", "Wrong setup", "Unexpected reply", "Hardware failure",
	"Bad parameter", "Other error"
};

CILFN(void, getErrm)(JNIEnv *env, jobject this, jobjectArray errm, jint ev) {
	char buf[128];
	unsigned cl = (ev & inst_mask) >> 8;
	if (ev == -1)
		snprintf(buf, sizeof(buf), "JNI failure");
	else
		snprintf(buf, sizeof(buf), "%s", cl < sizeof(errs) / sizeof(errs[0]) ? errs[cl] : "Unknown error");
	if (ev != -1 && (ev & inst_imask) != 0)
		snprintf(buf + strlen(buf), sizeof(buf) - strlen(buf), " (0x%x)", ev & inst_imask);
	set_str(env, errm, buf);
}
