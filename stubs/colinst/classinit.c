/*
 * Stand-in for the native library "colinst" of the app (see README): the static constants that
 * CIL.classinit, CL.classinit and CL.SCSpace.nclassinit give the Java code, the standard RGB
 * colour spaces of GetSCS, and the Yxy <-> XYZ conversions they rest on.
 * The values are this stand-in's own choice; they keep every rule the Java code relies on
 * (inst_ok 0, edition flags 0, inst_mrt_* equal to the MeasType pids, distinct bits).
 */
#include <jni.h>
#include <math.h>
#include "colinst.h"

typedef struct { const char *name; int val; } iconst;

static const iconst cil_consts[] = {
	{ "SPFD_DEMO", SPFD_DEMO }, { "SPFD_BTSPP", SPFD_BTSPP }, { "SPFD_BTLE", SPFD_BTLE },
	{ "SPYD2_NO_PLD_PATTERN", 0x7F },
	{ "instUnknown", instUnknown }, { "instDemoInst", instDemoInst }, { "instIFT232R", 2 },
	{ "instIFT231XS", 3 }, { "instSMCube", instSMCube }, { "instSpectraval", instSpectraval },

	{ "inst_ok", inst_ok }, { "inst_notify", 0x100 }, { "inst_warning", 0x200 },
	{ "inst_no_coms", inst_no_coms }, { "inst_no_init", inst_no_init }, { "inst_unsupported", inst_unsupported },
	{ "inst_internal_error", inst_internal_error }, { "inst_coms_fail", 0x700 }, { "inst_unknown_model", 0x800 },
	{ "inst_protocol_error", 0x900 }, { "inst_user_abort", inst_user_abort }, { "inst_user_trig", 0xB00 },
	{ "inst_misread", inst_misread }, { "inst_nonesaved", 0xD00 }, { "inst_nochmatch", 0xE00 },
	{ "inst_needs_cal", 0xF00 }, { "inst_cal_setup", inst_cal_setup }, { "inst_wrong_config", inst_wrong_config },
	{ "inst_wrong_setup", 0x1200 }, { "inst_unexpected_reply", 0x1300 }, { "inst_hardware_fail", 0x1400 },
	{ "inst_bad_parameter", inst_bad_parameter }, { "inst_other_error", inst_other_error },
	{ "inst_mask", inst_mask }, { "inst_imask", inst_imask },
	{ "inst_errA", inst_other_error | 0xE1 }, { "inst_errB", inst_other_error | 0xE2 },
	{ "inst_errC", inst_other_error | 0xE3 }, { "inst_errD", inst_other_error | 0xE4 },

	{ "inst_conf_unknown", 0 }, { "inst_conf_projector", 1 }, { "inst_conf_surface", 2 },
	{ "inst_conf_emission", 3 }, { "inst_conf_calibration", 4 }, { "inst_conf_ambient", 5 },

	{ "inst_mode_none", 0 }, { "inst_mode_reflection", MODE_REFLECTION },
	{ "inst_mode_s_reflection", MODE_S_REFLECTION }, { "inst_mode_transmission", MODE_TRANSMISSION },
	{ "inst_mode_emission", MODE_EMISSION }, { "inst_mode_illum_mask", MODE_ILLUM_MASK },
	{ "inst_mode_spot", MODE_SPOT }, { "inst_mode_strip", MODE_STRIP }, { "inst_mode_xy", MODE_XY },
	{ "inst_mode_chart", MODE_CHART }, { "inst_mode_ambient", MODE_AMBIENT },
	{ "inst_mode_ambient_flash", MODE_AMBIENT_FLASH }, { "inst_mode_tele", MODE_TELE },
	{ "inst_mode_sub_mask", MODE_SUB_MASK }, { "inst_mode_measurement_mask", MODE_MEASUREMENT_MASK },
	{ "inst_mode_ref_spot", MODE_REFLECTION | MODE_SPOT }, { "inst_mode_ref_strip", MODE_REFLECTION | MODE_STRIP },
	{ "inst_mode_ref_xy", MODE_REFLECTION | MODE_XY }, { "inst_mode_ref_chart", MODE_REFLECTION | MODE_CHART },
	{ "inst_mode_s_ref_spot", MODE_S_REFLECTION | MODE_SPOT }, { "inst_mode_s_ref_strip", MODE_S_REFLECTION | MODE_STRIP },
	{ "inst_mode_s_ref_xy", MODE_S_REFLECTION | MODE_XY }, { "inst_mode_s_ref_chart", MODE_S_REFLECTION | MODE_CHART },
	{ "inst_mode_trans_spot", MODE_TRANSMISSION | MODE_SPOT }, { "inst_mode_trans_strip", MODE_TRANSMISSION | MODE_STRIP },
	{ "inst_mode_trans_xy", MODE_TRANSMISSION | MODE_XY }, { "inst_mode_trans_chart", MODE_TRANSMISSION | MODE_CHART },
	{ "inst_mode_emis_spot", MODE_EMISSION | MODE_SPOT }, { "inst_mode_emis_tele", MODE_EMISSION | MODE_TELE },
	{ "inst_mode_emis_ambient", MODE_EMISSION | MODE_AMBIENT },
	{ "inst_mode_emis_ambient_flash", MODE_EMISSION | MODE_AMBIENT_FLASH },
	{ "inst_mode_emis_strip", MODE_EMISSION | MODE_STRIP }, { "inst_mode_basic_mask", MODE_BASIC_MASK },
	{ "inst_mode_emis_nonadaptive", MODE_EMIS_NONADAPTIVE }, { "inst_mode_emis_refresh_ovd", 0x2000 },
	{ "inst_mode_emis_norefresh_ovd", 0x4000 }, { "inst_mode_colorimeter", 0x8000 },
	{ "inst_mode_spectral", MODE_SPECTRAL }, { "inst_mode_highres", MODE_HIGHRES },
	{ "inst_mode_extra_mask", 0x3F000 }, { "inst_mode_dep_extra_mask", 0x7000 },
	{ "inst_mode_calibration", MODE_CALIBRATION },

	{ "inst2_none", 0 }, { "inst2_xy_holdrel", 0x1 }, { "inst2_xy_locate", 0x2 }, { "inst2_xy_position", 0x4 },
	{ "inst2_meas_disp_update", 0x8 }, { "inst2_get_refresh_rate", 0x10 }, { "inst2_set_refresh_rate", 0x20 },
	{ "inst2_emis_refr_meas", INST2_EMIS_REFR_MEAS }, { "inst2_prog_trig", 0x80 }, { "inst2_user_trig", 0x100 },
	{ "inst2_switch_trig", 0x200 }, { "inst2_user_switch_trig", 0x400 }, { "inst2_bidi_scan", 0x800 },
	{ "inst2_cal_using_switch", 0x1000 }, { "inst2_has_scan_toll", 0x2000 }, { "inst2_no_feedback", 0x4000 },
	{ "inst2_has_leds", 0x8000 }, { "inst2_has_target", INST2_HAS_TARGET }, { "inst2_has_battery", 0x20000 },
	{ "inst2_disptype", INST2_DISPTYPE }, { "inst2_ccmx", 0x80000 }, { "inst2_ccss", 0x100000 },
	{ "inst2_ambient_mono", 0x200000 }, { "inst2_has_sensmode", 0x400000 }, { "inst2_opt_calibs", INST2_OPT_CALIBS },

	{ "inst_calt_none", CALT_NONE }, { "inst_calt_ref_white", 0x1 }, { "inst_calt_ref_dark", 0x2 },
	{ "inst_calt_ref_dark_gl", 0x4 }, { "inst_calt_em_dark", CALT_EM_DARK }, { "inst_calt_trans_vwhite", 0x10 },
	{ "inst_calt_trans_white", 0x20 }, { "inst_calt_trans_dark", 0x40 }, { "inst_calt_wavelength", 0x80 },
	{ "inst_calt_ref_freq", 0x100 }, { "inst_calt_emis_offset", 0x200 }, { "inst_calt_emis_ratio", 0x400 },
	{ "inst_calt_emis_int_time", 0x800 }, { "inst_calt_all", CALT_ALL }, { "inst_calt_needed", CALT_NEEDED },
	{ "inst_calt_available", CALT_AVAILABLE }, { "inst_calt_all_mask", 0xFFF },
	{ "inst_calt_n_dfrble_mask", 0x0F7 }, { "inst_calt_dfrble_mask", 0xF08 },

	{ "inst_calc_none", CALC_NONE }, { "inst_calc_unknown", 0x0FFFFFFF },
	{ "inst_calc_uop_ref_white", 0x1 }, { "inst_calc_uop_trans_white", 0x2 }, { "inst_calc_uop_trans_dark", 0x3 },
	{ "inst_calc_uop_mask", 0xF }, { "inst_calc_man_ref_white", 0x10 }, { "inst_calc_man_ref_whitek", 0x20 },
	{ "inst_calc_man_ref_dark", 0x30 }, { "inst_calc_man_dark_gloss", 0x40 }, { "inst_calc_man_em_dark", CALC_MAN_EM_DARK },
	{ "inst_calc_man_am_dark", 0x60 }, { "inst_calc_man_cal_smode", 0x70 }, { "inst_calc_man_trans_white", 0x80 },
	{ "inst_calc_man_trans_dark", 0x90 }, { "inst_calc_man_man_mask", 0xF0 }, { "inst_calc_emis_white", 0x100 },
	{ "inst_calc_emis_80pc", 0x200 }, { "inst_calc_emis_grey", 0x300 }, { "inst_calc_emis_grey_darker", 0x400 },
	{ "inst_calc_emis_grey_ligher", 0x500 }, { "inst_calc_emis_mask", 0xF00 },
	{ "inst_calc_change_filter", 0x10000 }, { "inst_calc_message", 0x20000 },
	{ "inst_calc_cond_mask", 0x0FFFFFFF }, { "inst_calc_optional_flag", CALC_OPTIONAL_FLAG },
	{ "inst_calc_id_none", CALC_ID_NONE }, { "inst_calc_id_ref_sn", 1 }, { "inst_calc_id_trans_low", 2 },
	{ "inst_calc_id_trans_wl", 3 }, { "inst_calc_id_filt_unkn", 4 }, { "inst_calc_id_filt_none", 5 },
	{ "inst_calc_id_filt_pol", 6 }, { "inst_calc_id_filt_D65", 7 }, { "inst_calc_id_filt_UV", 8 },
	{ "inst_calc_id_filt_cust", 9 },

	{ "dispwin_bgt_grey", 0 }, { "dispwin_bgt_black", 1 }, { "dispwin_bgt_clight", 2 }, { "dispwin_bgt_cvideo", 3 },

	/* The full edition */
	{ "lc_application", 0 }, { "demo_application", 0 }, { "nc_application", 0 },

	/* Equal to the pids of CIL.MeasType, which the measurement log stores */
	{ "inst_mrt_none", MRT_NONE }, { "inst_mrt_emission", MRT_EMISSION }, { "inst_mrt_ambient", MRT_AMBIENT },
	{ "inst_mrt_emission_flash", MRT_EMISSION_FLASH }, { "inst_mrt_ambient_flash", MRT_AMBIENT_FLASH },
	{ "inst_mrt_reflective", MRT_REFLECTIVE }, { "inst_mrt_transmissive", MRT_TRANSMISSIVE },
	{ "inst_mrt_sensitivity", 7 }, { "inst_mrt_frequency", MRT_FREQUENCY },
	{ NULL, 0 }
};

static void set_ints(JNIEnv *env, jclass cls, const iconst *c) {
	for (; c->name != NULL; c++) {
		jfieldID fid = (*env)->GetStaticFieldID(env, cls, c->name, "I");
		if (fid == NULL) {
			(*env)->ExceptionClear(env);
			continue;
		}
		(*env)->SetStaticIntField(env, cls, fid, c->val);
	}
}

/* The external storage root, home of the named colour palettes */
char cl_extpath[512];

JNIEXPORT void JNICALL Java_com_alrinor_colormeter_CIL_classinit(JNIEnv *env, jclass cls, jstring path) {
	const char *p = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
	if (p != NULL) {
		snprintf(cl_extpath, sizeof(cl_extpath), "%s", p);
		(*env)->ReleaseStringUTFChars(env, path, p);
	}
	set_ints(env, cls, cil_consts);
}

/* White points of the CIE 1931 2 degree observer at Y = 1 */
const double cl_D50[3] = { 0.9642, 1.0, 0.8249 };
static const struct { const char *name; double xyz[3]; } cl_whites[] = {
	{ "D50", { 0.9642, 1.0, 0.8249 } },
	{ "D55", { 0.95682, 1.0, 0.92149 } },
	{ "D65", { 0.95047, 1.0, 1.08883 } },
	{ "D75", { 0.94972, 1.0, 1.22638 } },
	{ "E", { 1.0, 1.0, 1.0 } },
	{ NULL }
};

static const iconst cl_consts[] = {
	{ "icxIT_Dtemp", IT_DTEMP }, { "icxIT_Ptemp", IT_PTEMP },
	{ "icxOT_CIE_1931_2", OT_CIE_1931_2 }, { "icxOT_CIE_1964_10", OT_CIE_1964_10 },
	{ NULL, 0 }
};

static void set_darray(JNIEnv *env, jclass cls, const char *name, const double *v, double scale) {
	double sv[3] = { v[0] * scale, v[1] * scale, v[2] * scale };
	jdoubleArray arr = (*env)->NewDoubleArray(env, 3);
	jfieldID fid = (*env)->GetStaticFieldID(env, cls, name, "[D");
	if (arr == NULL || fid == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	(*env)->SetDoubleArrayRegion(env, arr, 0, 3, sv);
	(*env)->SetStaticObjectField(env, cls, fid, arr);
}

/* Runs twice at start-up, the first time before Java has made the arrays: always set new ones */
JNIEXPORT void JNICALL Java_com_alrinor_colormeter_CL_classinit(JNIEnv *env, jclass cls) {
	char name[16];
	int i;
	for (i = 0; cl_whites[i].name != NULL; i++) {
		set_darray(env, cls, cl_whites[i].name, cl_whites[i].xyz, 1.0);
		snprintf(name, sizeof(name), "%s_100", cl_whites[i].name);
		set_darray(env, cls, name, cl_whites[i].xyz, 100.0);
	}
	set_ints(env, cls, cl_consts);
}

/* Standard RGB spaces: primaries and white as (x, y), the encoding curve, long and short names */
typedef struct {
	double xy[4][2];
	double pow, slope, thr, off;
	const char *desc, *sdesc;
} scs_def;

const scs_def scs_defs[] = {
	{ { { 0, 0 } } },		/* sel_none */
	{ { { 0.64, 0.33 }, { 0.30, 0.60 }, { 0.15, 0.06 }, { 0.3127, 0.3290 } }, 2.4, 12.92, 0.04045, 0.055,
	  "sRGB", "sRGB" },
	{ { { 0.64, 0.33 }, { 0.21, 0.71 }, { 0.15, 0.06 }, { 0.3127, 0.3290 } }, 563.0 / 256.0, 1.0, 0.0, 0.0,
	  "Adobe RGB (1998)", "Adobe" },
	{ { { 0.7347, 0.2653 }, { 0.1596, 0.8404 }, { 0.0366, 0.0001 }, { 0.3457, 0.3585 } }, 1.8, 16.0, 0.03125, 0.0,
	  "ProPhoto", "ProPhoto" },
	{ { { 0.64, 0.33 }, { 0.29, 0.60 }, { 0.15, 0.06 }, { 0.3127, 0.3290 } }, 1.0 / 0.45, 4.5, 0.081, 0.099,
	  "EBU 3213", "EBU" },
	{ { { 0.630, 0.340 }, { 0.310, 0.595 }, { 0.155, 0.070 }, { 0.3127, 0.3290 } }, 1.0 / 0.45, 4.5, 0.081, 0.099,
	  "SMPTE RP 145", "RP145" },
	{ { { 0.64, 0.33 }, { 0.30, 0.60 }, { 0.15, 0.06 }, { 0.3127, 0.3290 } }, 1.0 / 0.45, 4.5, 0.081, 0.099,
	  "BT709", "BT709" },
	{ { { 0.708, 0.292 }, { 0.170, 0.797 }, { 0.131, 0.046 }, { 0.3127, 0.3290 } }, 1.0 / 0.45, 4.5, 0.081243, 0.099297,
	  "BT2020", "BT2020" },
	{ { { 0.680, 0.320 }, { 0.265, 0.690 }, { 0.150, 0.060 }, { 0.314, 0.351 } }, 2.6, 1.0, 0.0, 0.0,
	  "SMPTE 431", "ST431" },
};

static const iconst scs_consts[] = {
	{ "sel_none", 0 }, { "sel_sRGB", 1 }, { "sel_AdobeRGB1998", 2 }, { "sel_ProPhoto", 3 },
	{ "sel_EBU3213", 4 }, { "sel_SMPTERP145", 5 }, { "sel_BT709", 6 }, { "sel_BT2020", 7 },
	{ "sel_SMPTE431", 8 }, { NULL, 0 }
};

JNIEXPORT void JNICALL Java_com_alrinor_colormeter_CL_00024SCSpace_nclassinit(JNIEnv *env, jclass cls) {
	set_ints(env, cls, scs_consts);
}

/* RGB to XYZ matrix of primaries and white (x, y), the white at Y = Yw; nonzero if singular */
int prim_matrix(const double xy[4][2], double Yw, double m[3][3]) {
	double p[3][3], ip[3][3], w[3], s[3];
	int i, j;
	for (i = 0; i < 4; i++)
		if (!(xy[i][1] > 0.0))
			return 1;
	for (i = 0; i < 3; i++) {
		p[0][i] = xy[i][0] / xy[i][1];
		p[1][i] = 1.0;
		p[2][i] = (1.0 - xy[i][0] - xy[i][1]) / xy[i][1];
	}
	w[0] = Yw * xy[3][0] / xy[3][1];
	w[1] = Yw;
	w[2] = Yw * (1.0 - xy[3][0] - xy[3][1]) / xy[3][1];
	if (inverse3x3(ip, p))
		return 1;
	for (i = 0; i < 3; i++)
		for (s[i] = 0.0, j = 0; j < 3; j++)
			s[i] += ip[i][j] * w[j];
	for (i = 0; i < 3; i++)
		for (j = 0; j < 3; j++)
			m[i][j] = p[i][j] * s[j];
	return 0;
}

JNIEXPORT void JNICALL Java_com_alrinor_colormeter_CL_00024SCSpace_GetSCS(JNIEnv *env, jobject this, jint sel) {
	jclass cls = (*env)->GetObjectClass(env, this);
	jobjectArray rows;
	const scs_def *d;
	double m[3][3];
	int i;

	if (sel <= 0 || sel >= (int)(sizeof(scs_defs) / sizeof(scs_defs[0])))
		return;
	d = &scs_defs[sel];
	prim_matrix(d->xy, 1.0, m);		/* Row 1 holds the luminance of each primary */
	rows = (*env)->GetObjectField(env, this, (*env)->GetFieldID(env, cls, "Yxy", "[[D"));
	if (rows == NULL)
		return;
	for (i = 0; i < 4; i++) {
		double Yxy[3] = { i < 3 ? m[1][i] : 1.0, d->xy[i][0], d->xy[i][1] };
		jdoubleArray row = (*env)->GetObjectArrayElement(env, rows, i);
		(*env)->SetDoubleArrayRegion(env, row, 0, 3, Yxy);
		(*env)->DeleteLocalRef(env, row);
	}
	(*env)->SetDoubleField(env, this, (*env)->GetFieldID(env, cls, "pow", "D"), d->pow);
	(*env)->SetDoubleField(env, this, (*env)->GetFieldID(env, cls, "slope", "D"), d->slope);
	(*env)->SetDoubleField(env, this, (*env)->GetFieldID(env, cls, "thr", "D"), d->thr);
	(*env)->SetDoubleField(env, this, (*env)->GetFieldID(env, cls, "off", "D"), d->off);
	set_sfield(env, this, cls, "desc", d->desc);
	set_sfield(env, this, cls, "sdesc", d->sdesc);
}

/* Yxy <-> XYZ, in place allowed */
void Yxy2XYZ(double out[3], const double in[3]) {
	double Y = in[0], x = in[1], y = in[2];
	if (y < 1e-9) {
		out[0] = out[1] = out[2] = 0.0;
		return;
	}
	out[0] = x * Y / y;
	out[1] = Y;
	out[2] = (1.0 - x - y) * Y / y;
}

void XYZ2Yxy(double out[3], const double in[3]) {
	double X = in[0], Y = in[1], Z = in[2], s = X + Y + Z;
	out[0] = Y;
	if (s < 1e-9) {		/* No colour: the chromaticity of D50 */
		out[1] = 0.3457;
		out[2] = 0.3585;
		return;
	}
	out[1] = X / s;
	out[2] = Y / s;
}

/* Inverse of a 3x3 matrix, returns nonzero if singular */
int inverse3x3(double out[3][3], double in[3][3]) {
	double a[3][3], det, n = 1.0;
	int i, j;
	a[0][0] = in[1][1] * in[2][2] - in[1][2] * in[2][1];
	a[0][1] = in[0][2] * in[2][1] - in[0][1] * in[2][2];
	a[0][2] = in[0][1] * in[1][2] - in[0][2] * in[1][1];
	a[1][0] = in[1][2] * in[2][0] - in[1][0] * in[2][2];
	a[1][1] = in[0][0] * in[2][2] - in[0][2] * in[2][0];
	a[1][2] = in[0][2] * in[1][0] - in[0][0] * in[1][2];
	a[2][0] = in[1][0] * in[2][1] - in[1][1] * in[2][0];
	a[2][1] = in[0][1] * in[2][0] - in[0][0] * in[2][1];
	a[2][2] = in[0][0] * in[1][1] - in[0][1] * in[1][0];
	det = in[0][0] * a[0][0] + in[0][1] * a[1][0] + in[0][2] * a[2][0];
	for (i = 0; i < 3; i++)
		n *= sqrt(in[i][0] * in[i][0] + in[i][1] * in[i][1] + in[i][2] * in[i][2]);
	if (!isfinite(det) || fabs(det) <= 1e-12 * n)
		return 1;
	for (i = 0; i < 3; i++)
		for (j = 0; j < 3; j++)
			out[i][j] = a[i][j] / det;
	return 0;
}

/* Java arrays in and out of the two conversions */
static void conv3(JNIEnv *env, jdoubleArray jout, jdoubleArray jin, void (*fn)(double *, const double *)) {
	double in[3], out[3];
	if (jout == NULL || jin == NULL)
		return;
	(*env)->GetDoubleArrayRegion(env, jin, 0, 3, in);
	fn(out, in);
	(*env)->SetDoubleArrayRegion(env, jout, 0, 3, out);
}

JNIEXPORT void JNICALL Java_com_alrinor_colormeter_CL_Yxy2XYZ(JNIEnv *env, jclass cls, jdoubleArray xyz, jdoubleArray Yxy) {
	conv3(env, xyz, Yxy, Yxy2XYZ);
}

JNIEXPORT void JNICALL Java_com_alrinor_colormeter_CL_XYZ2Yxy(JNIEnv *env, jclass cls, jdoubleArray Yxy, jdoubleArray xyz) {
	conv3(env, Yxy, xyz, XYZ2Yxy);
}
