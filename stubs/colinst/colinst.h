/*
 * Stand-in for the native library "colinst" (see README): the values and functions that its
 * parts share.
 */
#ifndef COLINST_H
#define COLINST_H

#include <stdio.h>
#include <jni.h>

/* Special file descriptors and instrument types */
#define SPFD_DEMO	-2
#define SPFD_BTSPP	-3
#define SPFD_BTLE	-4
#define instUnknown	0
#define instDemoInst	1
#define instSMCube	4
#define instSpectraval	5

/* Error classes */
#define inst_ok			0
#define inst_no_coms		0x300
#define inst_no_init		0x400
#define inst_unsupported	0x500
#define inst_internal_error	0x600
#define inst_user_abort		0xA00
#define inst_misread		0xC00
#define inst_cal_setup		0x1000
#define inst_wrong_config	0x1100
#define inst_bad_parameter	0x1500
#define inst_other_error	0x1600
#define inst_mask		0xFF00
#define inst_imask		0x00FF

/* Measurement modes */
#define MODE_REFLECTION		0x1
#define MODE_S_REFLECTION	0x2
#define MODE_TRANSMISSION	0x4
#define MODE_EMISSION		0x8
#define MODE_ILLUM_MASK		0xF
#define MODE_SPOT		0x10
#define MODE_STRIP		0x20
#define MODE_XY			0x40
#define MODE_CHART		0x80
#define MODE_AMBIENT		0x100
#define MODE_AMBIENT_FLASH	0x200
#define MODE_TELE		0x400
#define MODE_SUB_MASK		0x7F0
#define MODE_MEASUREMENT_MASK	0x7FF
#define MODE_CALIBRATION	0x800
#define MODE_BASIC_MASK		0xFFF
#define MODE_EMIS_NONADAPTIVE	0x1000
#define MODE_SPECTRAL		0x10000
#define MODE_HIGHRES		0x20000

/* Capabilities 2 */
#define INST2_EMIS_REFR_MEAS	0x40
#define INST2_HAS_TARGET	0x10000
#define INST2_DISPTYPE		0x40000
#define INST2_OPT_CALIBS	0x800000

/* Calibration types and conditions */
#define CALT_NONE		0
#define CALT_EM_DARK		0x8
#define CALT_ALL		0x01000000
#define CALT_NEEDED		0x02000000
#define CALT_AVAILABLE		0x04000000
#define CALC_NONE		0
#define CALC_MAN_EM_DARK	0x50
#define CALC_OPTIONAL_FLAG	((int)0x80000000)
#define CALC_ID_NONE		0

/* Measurement reference types: the pids of CIL.MeasType */
#define MRT_NONE		0
#define MRT_EMISSION		1
#define MRT_AMBIENT		2
#define MRT_EMISSION_FLASH	3
#define MRT_AMBIENT_FLASH	4
#define MRT_REFLECTIVE		5
#define MRT_TRANSMISSIVE	6
#define MRT_FREQUENCY		15

/* Colour temperature kinds and observers of CL */
#define IT_DTEMP		1
#define IT_PTEMP		2
#define OT_CIE_1931_2		1
#define OT_CIE_1964_10		2

/* The ChromLocus kinds and planes of CL (defined in Java) */
#define IS_SP			1
#define IS_D			2
#define IS_P			3
#define IS_UV			1

extern const double cl_D50[3];
extern char cl_extpath[512];

/* classinit.c */
void Yxy2XYZ(double out[3], const double in[3]);
void XYZ2Yxy(double out[3], const double in[3]);
int inverse3x3(double out[3][3], double in[3][3]);
int prim_matrix(const double xy[4][2], double Yw, double m[3][3]);

/* colour.c */
typedef void (*wconv_fn)(const double w[3], double out[3], const double in[3]);
int jget(JNIEnv *env, jdoubleArray a, double *v, int n);
void jput(JNIEnv *env, jdoubleArray a, const double *v, int n);
jlong get_nctx(JNIEnv *env, jobject obj);
void set_nctx(JNIEnv *env, jobject obj, jlong v);
void XYZ2Lab(const double w[3], double out[3], const double in[3]);
void Lab2XYZ(const double w[3], double out[3], const double in[3]);
double de2000(const double lab0[3], const double lab1[3]);
void XYZ2rgb(double rgb[3], const double in[3]);
int XYZ2sRGB(const double w[3], double out[3], const double in[3]);
int XYZ2rgbd(double rgb[3], const double in[3], double desat);

/* misc.c */
void list_clear(JNIEnv *env, jobject list);
void list_add(JNIEnv *env, jobject list, jobject obj);
void set_sfield(JNIEnv *env, jobject obj, jclass cls, const char *name, const char *v);

/* locus.c */
void cmf(int obs, double wl, double out[3]);
double planck(double wl, double T);
double daylight_spd(double wl, double T);
void XYZ2uv60(double uv[2], const double in[3]);
void locus_XYZ(int it, int obs, double T, double out[3]);

#endif /* COLINST_H */
