/*
 * Stand-in for the colour mathematics of the native library "colinst" (see README): the CL
 * conversions from XYZ to L*a*b*, LCh, L*u*v*, LChuv, DIN99 (DIN 6176), CIE 1960 and 1976 UCS and
 * back, the colour differences, the RGB outputs, Inverse3x3, the RGB colour space translator
 * (CL.SCSTrans) and the BT.1886 curve (CL.Bt1886).
 * Little CMS (lcms2) does L*a*b*, the Bradford adaptation, CIE76, CMC and CIEDE2000.
 * Every conversion with a white takes (white, out, in),
 * works in place and on the ratios to the white, so any scale of XYZ goes.
 */
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <lcms2.h>
#include "colinst.h"

#define CLFN(ret, name) JNIEXPORT ret JNICALL Java_com_alrinor_colormeter_CL_##name
#define DEG (M_PI / 180.0)

/* Java arrays: nonzero if missing or too short */
int jget(JNIEnv *env, jdoubleArray a, double *v, int n) {
	if (a == NULL || (*env)->GetArrayLength(env, a) < n)
		return 1;
	(*env)->GetDoubleArrayRegion(env, a, 0, n, v);
	return 0;
}

void jput(JNIEnv *env, jdoubleArray a, const double *v, int n) {
	if (a != NULL && (*env)->GetArrayLength(env, a) >= n)
		(*env)->SetDoubleArrayRegion(env, a, 0, n, v);
}

/* The native context handle "nctx" of a CL object (inherited by ChromLocusK) */
static jfieldID nctx_fid(JNIEnv *env, jobject obj) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, "nctx", "J");
	if (fid == NULL)
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, cls);
	return fid;
}

jlong get_nctx(JNIEnv *env, jobject obj) {
	jfieldID fid = nctx_fid(env, obj);
	return fid == NULL ? 0 : (*env)->GetLongField(env, obj, fid);
}

void set_nctx(JNIEnv *env, jobject obj, jlong v) {
	jfieldID fid = nctx_fid(env, obj);
	if (fid != NULL)
		(*env)->SetLongField(env, obj, fid, v);
}

static int badwhite(const double w[3]) {
	int i;
	for (i = 0; i < 3; i++)
		if (!(w[i] > 0.0) || !isfinite(w[i]))
			return 1;
	return 0;
}

/* Two-array and white-relative conversions: read all, compute, write finite values */
static void conv(JNIEnv *env, jdoubleArray jout, jdoubleArray jin, void (*fn)(double *, const double *)) {
	double in[3], out[3];
	int i;
	if (jget(env, jin, in, 3))
		return;
	fn(out, in);
	for (i = 0; i < 3; i++)
		if (!isfinite(out[i]))
			out[i] = 0.0;
	jput(env, jout, out, 3);
}

static void wconv(JNIEnv *env, jdoubleArray jw, jdoubleArray jout, jdoubleArray jin, wconv_fn fn) {
	double w[3], in[3], out[3] = { 0.0, 0.0, 0.0 };
	int i;
	if (jget(env, jw, w, 3) || jget(env, jin, in, 3))
		return;
	if (!badwhite(w))
		fn(w, out, in);
	for (i = 0; i < 3; i++)
		if (!isfinite(out[i]))
			out[i] = 0.0;
	jput(env, jout, out, 3);
}

/* L*a*b* (CIE 15) */
void XYZ2Lab(const double w[3], double out[3], const double in[3]) {
	cmsCIEXYZ W = { w[0], w[1], w[2] }, X = { in[0], in[1], in[2] };
	cmsCIELab L;
	cmsXYZ2Lab(&W, &L, &X);
	out[0] = L.L, out[1] = L.a, out[2] = L.b;
}

void Lab2XYZ(const double w[3], double out[3], const double in[3]) {
	cmsCIEXYZ W = { w[0], w[1], w[2] }, X;
	cmsCIELab L = { in[0], in[1], in[2] };
	cmsLab2XYZ(&W, &X, &L);
	out[0] = X.X, out[1] = X.Y, out[2] = X.Z;
}

/* Cartesian <-> polar for LCh and LChuv, hue in degrees 0..360 */
static void polar(double out[3], const double in[3]) {
	double C = hypot(in[1], in[2]), h = atan2(in[2], in[1]) / DEG;
	if (h < 0.0)
		h += 360.0;
	out[0] = in[0], out[1] = C, out[2] = (C == 0.0 || h >= 360.0) ? 0.0 : h;
}

static void cart(double out[3], const double in[3]) {
	double C = in[1], h = in[2] * DEG;
	out[0] = in[0], out[1] = C * cos(h), out[2] = C * sin(h);
}

static void XYZ2LCh(const double w[3], double out[3], const double in[3]) {
	XYZ2Lab(w, out, in);
	polar(out, out);
}

static void LCh2XYZ(const double w[3], double out[3], const double in[3]) {
	double lab[3];
	cart(lab, in);
	Lab2XYZ(w, out, lab);
}

/* CIE 1976 u'v' (vk 9) or CIE 1960 uv (vk 6), with Y; no colour gives D50 */
static void XYZ2UCS(double out[3], const double in[3], double vk) {
	double d = in[0] + 15.0 * in[1] + 3.0 * in[2], Y = in[1];
	if (fabs(d) < 1e-12) {
		d = -2.0 * 0.3457 + 12.0 * 0.3585 + 3.0;
		out[0] = Y, out[1] = 4.0 * 0.3457 / d, out[2] = vk * 0.3585 / d;
		return;
	}
	out[0] = Y, out[1] = 4.0 * in[0] / d, out[2] = vk * Y / d;
}

static void UCS2XYZ(double out[3], const double in[3], double vk) {
	double Y = in[0], u = in[1], v = in[2] * 9.0 / vk;
	if (fabs(v) < 1e-12) {
		out[0] = out[1] = out[2] = 0.0;
		return;
	}
	out[0] = Y * 9.0 * u / (4.0 * v), out[1] = Y, out[2] = Y * (12.0 - 3.0 * u - 20.0 * v) / (4.0 * v);
}

static void XYZ2ucs76(double *out, const double *in) { XYZ2UCS(out, in, 9.0); }
static void ucs762XYZ(double *out, const double *in) { UCS2XYZ(out, in, 9.0); }
static void XYZ2ucs60(double *out, const double *in) { XYZ2UCS(out, in, 6.0); }
static void ucs602XYZ(double *out, const double *in) { UCS2XYZ(out, in, 6.0); }

void XYZ2uv60(double uv[2], const double in[3]) {
	double s[3];
	XYZ2UCS(s, in, 6.0);
	uv[0] = s[1], uv[1] = s[2];
}

/* L*u*v* (CIE 15) and LChuv */
static void XYZ2Luv(const double w[3], double out[3], const double in[3]) {
	double lab[3], s[3], sw[3];
	XYZ2Lab(w, lab, in);
	XYZ2UCS(s, in, 9.0);
	XYZ2UCS(sw, w, 9.0);
	out[0] = lab[0], out[1] = 13.0 * lab[0] * (s[1] - sw[1]), out[2] = 13.0 * lab[0] * (s[2] - sw[2]);
}

static void Luv2XYZ(const double w[3], double out[3], const double in[3]) {
	double L = in[0], sw[3], s[3], lab[3] = { in[0], 0.0, 0.0 };
	if (L <= 0.0) {
		out[0] = out[1] = out[2] = 0.0;
		return;
	}
	XYZ2UCS(sw, w, 9.0);
	Lab2XYZ(w, s, lab);
	s[0] = s[1], s[1] = in[1] / (13.0 * L) + sw[1], s[2] = in[2] / (13.0 * L) + sw[2];
	UCS2XYZ(out, s, 9.0);
}

static void XYZ2LChuv(const double w[3], double out[3], const double in[3]) {
	XYZ2Luv(w, out, in);
	polar(out, out);
}

static void LChuv2XYZ(const double w[3], double out[3], const double in[3]) {
	double luv[3];
	cart(luv, in);
	Luv2XYZ(w, out, luv);
}

/* DIN99 (DIN 6176, kE = kCH = 1) from and to L*a*b* */
static void Lab2DIN99(double out[3], const double lab[3]) {
	double c = cos(16.0 * DEG), s = sin(16.0 * DEG);
	double e = lab[1] * c + lab[2] * s, f = 0.7 * (lab[2] * c - lab[1] * s);
	double C = log(1.0 + 0.045 * hypot(e, f)) / 0.045, h = atan2(f, e);
	out[0] = 105.51 * log(1.0 + 0.0158 * lab[0]), out[1] = C * cos(h), out[2] = C * sin(h);
}

static void XYZ2DIN99(const double w[3], double out[3], const double in[3]) {
	XYZ2Lab(w, out, in);
	Lab2DIN99(out, out);
}

static void DIN992XYZ(const double w[3], double out[3], const double in[3]) {
	double c = cos(16.0 * DEG), s = sin(16.0 * DEG), lab[3];
	double G = (exp(0.045 * hypot(in[1], in[2])) - 1.0) / 0.045, h = atan2(in[2], in[1]);
	double e = G * cos(h), f = G * sin(h) / 0.7;
	lab[0] = (exp(in[0] / 105.51) - 1.0) / 0.0158, lab[1] = e * c - f * s, lab[2] = e * s + f * c;
	Lab2XYZ(w, out, lab);
}

#define WCONV(jname, fn) CLFN(void, jname)(JNIEnv *env, jclass c, jdoubleArray w, jdoubleArray out, \
		jdoubleArray in) { wconv(env, w, out, in, fn); }
#define CONV(jname, fn) CLFN(void, jname)(JNIEnv *env, jclass c, jdoubleArray out, jdoubleArray in) { \
		conv(env, out, in, fn); }

WCONV(XYZ2Lab, XYZ2Lab)
WCONV(Lab2XYZ, Lab2XYZ)
WCONV(XYZ2LCh, XYZ2LCh)
WCONV(LCh2XYZ, LCh2XYZ)
WCONV(XYZ2Luv, XYZ2Luv)
WCONV(Luv2XYZ, Luv2XYZ)
WCONV(XYZ2LChuv, XYZ2LChuv)
WCONV(LChuv2XYZ, LChuv2XYZ)
WCONV(XYZ2DIN99, XYZ2DIN99)
WCONV(DIN992XYZ, DIN992XYZ)
CONV(XYZ21976UCS, XYZ2ucs76)
CONV(S1976UCS2XYZ, ucs762XYZ)
CONV(XYZ21960UCS, XYZ2ucs60)
CONV(S1960UCS2XYZ, ucs602XYZ)

/* Colour differences of a sample (xyz1) from a reference (xyz0) */
enum { DE76, DE94, DE94T, DEDIN99, DECMC1, DECMC2, DE2K };

/* CIE94 with the reference's chroma: graphic arts (kL 1, 0.045, 0.015) or textiles (2, 0.048, 0.014) */
static double de94(const double r[3], const double s[3], double kl, double k1, double k2) {
	double dL = s[0] - r[0], C0 = hypot(r[1], r[2]), dC = hypot(s[1], s[2]) - C0;
	double dH2 = (s[1] - r[1]) * (s[1] - r[1]) + (s[2] - r[2]) * (s[2] - r[2]) - dC * dC;
	if (dH2 < 0.0)
		dH2 = 0.0;
	return sqrt(dL * dL / (kl * kl) + dC * dC / ((1.0 + k1 * C0) * (1.0 + k1 * C0))
		+ dH2 / ((1.0 + k2 * C0) * (1.0 + k2 * C0)));
}

double de2000(const double lab0[3], const double lab1[3]) {
	cmsCIELab a = { lab0[0], lab0[1], lab0[2] }, b = { lab1[0], lab1[1], lab1[2] };
	return cmsCIE2000DeltaE(&a, &b, 1.0, 1.0, 1.0);
}

static double de(JNIEnv *env, jdoubleArray jw, jdoubleArray j0, jdoubleArray j1, int kind) {
	double w[3], x0[3], x1[3], l0[3], l1[3], d;
	cmsCIELab a, b;
	if (jget(env, jw, w, 3) || jget(env, j0, x0, 3) || jget(env, j1, x1, 3))
		return -1.0;
	if (badwhite(w))
		return 0.0;
	XYZ2Lab(w, l0, x0);
	XYZ2Lab(w, l1, x1);
	a.L = l0[0], a.a = l0[1], a.b = l0[2];
	b.L = l1[0], b.a = l1[1], b.b = l1[2];
	switch (kind) {
	case DE76: d = cmsDeltaE(&a, &b); break;
	case DE94: d = de94(l0, l1, 1.0, 0.045, 0.015); break;
	case DE94T: d = de94(l0, l1, 2.0, 0.048, 0.014); break;
	case DEDIN99:
		Lab2DIN99(l0, l0);
		Lab2DIN99(l1, l1);
		d = sqrt((l1[0] - l0[0]) * (l1[0] - l0[0]) + (l1[1] - l0[1]) * (l1[1] - l0[1])
			+ (l1[2] - l0[2]) * (l1[2] - l0[2]));
		break;
	case DECMC1: d = cmsCMCdeltaE(&a, &b, 1.0, 1.0); break;
	case DECMC2: d = cmsCMCdeltaE(&a, &b, 2.0, 1.0); break;
	default: d = de2000(l0, l1); break;
	}
	return isfinite(d) ? d : 0.0;
}

#define DEFN(jname, kind) CLFN(jdouble, jname)(JNIEnv *env, jclass c, jdoubleArray w, jdoubleArray x0, \
		jdoubleArray x1) { return de(env, w, x0, x1, kind); }

DEFN(XYZDE76, DE76)
DEFN(XYZDE94, DE94)
DEFN(XYZDE94t, DE94T)
DEFN(XYZDEDIN99, DEDIN99)
DEFN(XYZDECMC1, DECMC1)
DEFN(XYZDECMC2, DECMC2)
DEFN(XYZDE2K, DE2K)

/* RGB outputs: XYZ to linear sRGB (IEC 61966-2-1, D65), the sRGB curve, an opaque ARGB int */
void XYZ2rgb(double rgb[3], const double in[3]) {
	double X = in[0], Y = in[1], Z = in[2];
	rgb[0] = 3.2406 * X - 1.5372 * Y - 0.4986 * Z;
	rgb[1] = -0.9689 * X + 1.8758 * Y + 0.0415 * Z;
	rgb[2] = 0.0557 * X - 0.2040 * Y + 1.0570 * Z;
}

static double srgb_enc(double v) {
	return v <= 0.0031308 ? 12.92 * v : 1.055 * pow(v, 1.0 / 2.4) - 0.055;
}

static jint argb(const double v[3]) {
	return (jint)(0xFF000000u | (unsigned)(v[0] * 255.0 + 0.5) << 16 | (unsigned)(v[1] * 255.0 + 0.5) << 8
		| (unsigned)(v[2] * 255.0 + 0.5));
}

/* Relative to the white, adapted to D65 (Bradford), clipped to 0..1; returns 1 if out of gamut */
int XYZ2sRGB(const double w[3], double out[3], const double in[3]) {
	static const cmsCIEXYZ d65 = { 0.95047, 1.0, 1.08883 };
	cmsCIEXYZ W = { w[0] / w[1], 1.0, w[2] / w[1] }, X = { in[0] / w[1], in[1] / w[1], in[2] / w[1] }, A;
	double a[3], lin[3];
	int i, clip = 0;
	cmsAdaptToIlluminant(&A, &W, &d65, &X);
	a[0] = A.X, a[1] = A.Y, a[2] = A.Z;
	XYZ2rgb(lin, a);
	for (i = 0; i < 3; i++) {
		double v = isfinite(lin[i]) ? lin[i] : 0.0;
		if (v < -1e-3 || v > 1.001)		/* Beyond the rounding of the matrices */
			clip = 1;
		v = v < 0.0 ? 0.0 : v > 1.0 ? 1.0 : v;
		out[i] = srgb_enc(v);
	}
	return clip;
}

CLFN(jint, XYZ2sRGB)(JNIEnv *env, jclass c, jdoubleArray jw, jdoubleArray jout, jdoubleArray jin) {
	double w[3], in[3], out[3] = { 0.0, 0.0, 0.0 };
	int rv = 1;
	if (jget(env, jw, w, 3) || jget(env, jin, in, 3))
		return -1;
	if (!badwhite(w))
		rv = XYZ2sRGB(w, out, in);
	jput(env, jout, out, 3);
	return rv;
}

/* Display colour of a chromaticity, any scale: brightest sRGB, 0..1; nonzero if black */
int XYZ2rgbd(double rgb[3], const double in[3], double desat) {
	double mx = 0.0;
	int i;
	XYZ2rgb(rgb, in);
	for (i = 0; i < 3; i++) {
		if (desat > 0.0)
			rgb[i] += desat * (in[1] - rgb[i]);
		if (!(rgb[i] > 0.0))
			rgb[i] = 0.0;
		if (rgb[i] > mx)
			mx = rgb[i];
	}
	if (!(mx > 0.0) || !isfinite(mx)) {
		rgb[0] = rgb[1] = rgb[2] = 0.0;
		return 1;
	}
	for (i = 0; i < 3; i++)
		rgb[i] = srgb_enc(rgb[i] / mx);
	return 0;
}

CLFN(jint, XYZ2rgbd)(JNIEnv *env, jclass c, jdoubleArray jxyz, jdouble desat) {
	double in[3], rgb[3];
	if (jget(env, jxyz, in, 3))
		return (jint)0xFF000000;
	XYZ2rgbd(rgb, in, desat);
	return argb(rgb);
}

/* Colour of monochromatic light, encoded with 1/gamma (the sRGB curve if gamma <= 0) */
CLFN(jint, wl2rgb)(JNIEnv *env, jclass c, jdouble wl, jdouble gamma) {
	double xyz[3], rgb[3];
	int i;
	if (!(wl >= 380.0 && wl <= 780.0))
		return (jint)0xFF000000;
	cmf(OT_CIE_1931_2, wl, xyz);
	XYZ2rgbd(rgb, xyz, 0.0);
	if (gamma > 0.0) {		/* Undo the sRGB curve, apply the power */
		for (i = 0; i < 3; i++) {
			double v = rgb[i] <= 0.04045 ? rgb[i] / 12.92 : pow((rgb[i] + 0.055) / 1.055, 2.4);
			rgb[i] = pow(v, 1.0 / gamma);
		}
	}
	return argb(rgb);
}

/* Full range 0..1 <-> video (studio) range 16..235 of 255 */
static void rgb2vid(double *out, const double *in) {
	int i;
	for (i = 0; i < 3; i++)
		out[i] = (16.0 + 219.0 * in[i]) / 255.0;
}

static void vid2rgb(double *out, const double *in) {
	int i;
	for (i = 0; i < 3; i++)
		out[i] = (255.0 * in[i] - 16.0) / 219.0;
}

CONV(RGB2VidRGB, rgb2vid)
CONV(VidRGB2RGB, vid2rgb)

/* Returns true on failure */
CLFN(jboolean, Inverse3x3)(JNIEnv *env, jclass c, jobjectArray jout, jobjectArray jin) {
	double in[3][3], out[3][3];
	int i, bad = 0;
	if (jout == NULL || jin == NULL || (*env)->GetArrayLength(env, jin) < 3
	 || (*env)->GetArrayLength(env, jout) < 3)
		return JNI_TRUE;
	for (i = 0; i < 3 && !bad; i++) {
		jdoubleArray row = (*env)->GetObjectArrayElement(env, jin, i);
		bad = jget(env, row, in[i], 3);
		(*env)->DeleteLocalRef(env, row);
	}
	if (bad || inverse3x3(out, in))
		return JNI_TRUE;
	for (i = 0; i < 3; i++) {
		jdoubleArray row = (*env)->GetObjectArrayElement(env, jout, i);
		jput(env, row, out[i], 3);
		(*env)->DeleteLocalRef(env, row);
	}
	return JNI_FALSE;
}

/* CL.SCSTrans: RGB <-> XYZ of a colour space, its curve:
 * encoded V < thr: linear = V / slope, else ((V + off) / (1 + off)) ^ pow */
typedef struct {
	double m[3][3], im[3][3], pow, slope, thr, off;
} scstrans;

CLFN(jint, 00024SCSTrans_init)(JNIEnv *env, jobject this, jobjectArray jYxy, jdouble pw, jdouble slope,
		jdouble thr, jdouble off) {
	double Yxy[4][3], xy[4][2];
	scstrans *t;
	int i, bad = 0;
	set_nctx(env, this, 0);
	if (jYxy == NULL || (*env)->GetArrayLength(env, jYxy) < 4 || !(pw > 0.0))
		return inst_bad_parameter;
	for (i = 0; i < 4 && !bad; i++) {
		jdoubleArray row = (*env)->GetObjectArrayElement(env, jYxy, i);
		bad = jget(env, row, Yxy[i], 3);
		(*env)->DeleteLocalRef(env, row);
		xy[i][0] = Yxy[i][1], xy[i][1] = Yxy[i][2];
	}
	if (bad || (t = malloc(sizeof(scstrans))) == NULL)
		return inst_bad_parameter;
	if (prim_matrix(xy, Yxy[3][0], t->m) || inverse3x3(t->im, t->m)) {
		free(t);
		return inst_bad_parameter;
	}
	t->pow = pw, t->slope = slope > 0.0 ? slope : 1.0, t->thr = slope > 0.0 ? thr : 0.0, t->off = off;
	set_nctx(env, this, (jlong)(intptr_t)t);
	return 0;
}

CLFN(void, 00024SCSTrans_del)(JNIEnv *env, jobject this) {
	free((void *)(intptr_t)get_nctx(env, this));
	set_nctx(env, this, 0);
}

enum { CURVE_FWD = 1, MATRIX_FWD = 2, MATRIX_BWD = 4, CURVE_BWD = 8 };

static void mat3(double m[3][3], double v[3]) {
	double r[3];
	int i;
	for (i = 0; i < 3; i++)
		r[i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
	v[0] = r[0], v[1] = r[1], v[2] = r[2];
}

static void scs_lookup(JNIEnv *env, jobject this, jdoubleArray jout, jdoubleArray jin, int steps) {
	scstrans *t = (scstrans *)(intptr_t)get_nctx(env, this);
	double v[3];
	int i;
	if (jget(env, jin, v, 3))
		return;
	for (i = 0; t != NULL && i < 3; i++) {
		double a = fabs(v[i]);
		if (steps & CURVE_FWD)
			v[i] = copysign(a < t->thr ? a / t->slope : pow((a + t->off) / (1.0 + t->off), t->pow), v[i]);
	}
	if (t != NULL && (steps & MATRIX_FWD))
		mat3(t->m, v);
	if (t != NULL && (steps & MATRIX_BWD))
		mat3(t->im, v);
	for (i = 0; t != NULL && i < 3; i++) {
		double a = fabs(v[i]);
		if (steps & CURVE_BWD)
			v[i] = copysign(a < t->thr / t->slope ? a * t->slope
				: (1.0 + t->off) * pow(a, 1.0 / t->pow) - t->off, v[i]);
	}
	jput(env, jout, v, 3);
}

#define SCSFN(jname, steps) CLFN(void, 00024SCSTrans_##jname)(JNIEnv *env, jobject this, jdoubleArray out, \
		jdoubleArray in) { scs_lookup(env, this, out, in, steps); }

SCSFN(lookupFwd, CURVE_FWD | MATRIX_FWD)
SCSFN(lookupCurveFwd, CURVE_FWD)
SCSFN(lookupMatrixFwd, MATRIX_FWD)
SCSFN(lookupBwd, MATRIX_BWD | CURVE_BWD)
SCSFN(lookupCurveBwd, CURVE_BWD)
SCSFN(lookupMatrixBwd, MATRIX_BWD)

/* CL.Bt1886: the ITU-R BT.1886 EOTF relative to white, with the black level split between an
 * input offset (share 1 - outprop) and an output offset (share outprop) */
typedef struct {
	double o, ib, g, wp[3], bp[3];
} bt1886;

static double bt_fwd(const bt1886 *b, double v) {
	double ibg = pow(b->ib, 1.0 / b->g), t = (1.0 - ibg) * v + ibg;
	return b->o + (1.0 - b->o) * pow(t > 0.0 ? t : 0.0, b->g);
}

static double bt_bwd(const bt1886 *b, double y) {
	double ibg = pow(b->ib, 1.0 / b->g), t = (y - b->o) / (1.0 - b->o);
	return (pow(t > 0.0 ? t : 0.0, 1.0 / b->g) - ibg) / (1.0 - ibg);
}

CLFN(jint, 00024Bt1886_init)(JNIEnv *env, jobject this, jdoubleArray jwp, jdoubleArray jbp, jdouble outprop,
		jdouble gy, jboolean effgamma) {
	bt1886 *b;
	double lb;
	int i;
	set_nctx(env, this, 0);
	if ((b = malloc(sizeof(bt1886))) == NULL)
		return inst_internal_error;
	if (jget(env, jwp, b->wp, 3) || jget(env, jbp, b->bp, 3) || !(b->wp[1] > 0.0) || !(gy > 0.0)) {
		free(b);
		return inst_bad_parameter;
	}
	lb = b->bp[1] / b->wp[1];
	lb = lb < 0.0 ? 0.0 : lb > 0.99 ? 0.99 : lb;
	outprop = outprop < 0.0 ? 0.0 : outprop > 1.0 ? 1.0 : outprop;
	b->o = outprop * lb;
	b->ib = (lb - b->o) / (1.0 - b->o);
	b->g = gy;
	if (effgamma) {		/* gy is the gamma at 50% input: find the exponent that gives it */
		double lo = 0.1, hi = 10.0, want = pow(0.5, gy);
		for (i = 0; i < 60; i++) {
			b->g = 0.5 * (lo + hi);
			if (bt_fwd(b, 0.5) > want)
				lo = b->g;
			else
				hi = b->g;
		}
	}
	set_nctx(env, this, (jlong)(intptr_t)b);
	return 0;
}

CLFN(void, 00024Bt1886_del)(JNIEnv *env, jobject this) {
	free((void *)(intptr_t)get_nctx(env, this));
	set_nctx(env, this, 0);
}

enum { BT_FWD, BT_BWD, BT_WP, BT_INVWP };

static void bt_lookup(JNIEnv *env, jobject this, jdoubleArray jout, jdoubleArray jin, int what) {
	bt1886 *b = (bt1886 *)(intptr_t)get_nctx(env, this);
	double v[3];
	int i;
	if (jget(env, jin, v, 3))
		return;
	for (i = 0; b != NULL && i < 3; i++) {
		double lw = b->wp[1], d = b->wp[i] - b->bp[i];
		if (what == BT_FWD)
			v[i] = bt_fwd(b, v[i]);
		else if (what == BT_BWD)
			v[i] = bt_bwd(b, v[i]);
		else if (what == BT_WP)
			v[i] = b->bp[i] / lw + v[i] * d / lw;
		else if (d != 0.0)
			v[i] = (v[i] - b->bp[i] / lw) * lw / d;
	}
	jput(env, jout, v, 3);
}

#define BTFN(jname, what) CLFN(void, 00024Bt1886_##jname)(JNIEnv *env, jobject this, jdoubleArray out, \
		jdoubleArray in) { bt_lookup(env, this, out, in, what); }

BTFN(fwdCurve, BT_FWD)
BTFN(bwdCurve, BT_BWD)
BTFN(wpAdjust, BT_WP)
BTFN(invWpAdjust, BT_INVWP)
