/*
 * Stand-in for the colorimetric data and loci of the native library "colinst" (see README): the
 * CIE 1931 2 degree and CIE 1964 10 degree colour-matching functions as sums of asymmetric
 * Gaussian lobes (a fit to the CIE tables that gives the chromaticity of smooth spectra within
 * 1e-5), Planck's law, the CIE daylight illuminants (S0, S1, S2) and the daylight locus formula
 * (CIE 15), and from them the loci of CL.ChromLocus (spectrum, daylight, Planckian) and the
 * colour temperatures of CL.XYZ2cct and CL.cct2XYZ.
 */
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include "colinst.h"

#define CLFN(ret, name) JNIEXPORT ret JNICALL Java_com_alrinor_colormeter_CL_##name

/* Lobes { observer, function x/y/z, amplitude, centre nm, width below, width above } */
static const double lobes[][6] = {
	{ 1, 0, 1.040407, 603.1608, 35.644, 34.7 },
	{ 1, 0, 0.3487379, 439.2087, 14.0148, 80.6286 },
	{ 1, 0, -0.2448861, 509.3548, 20.2099, 22.441 },
	{ 1, 0, 0.007411903, 407.1753, 14.8874, 4.13536 },
	{ 1, 0, -0.1603175, 638.3983, 19.4884, 26.693 },
	{ 1, 0, -0.1297716, 480.5945, 12.6451, 14.4808 },
	{ 1, 0, 0.01576779, 530.2217, 7.35342, 11.6271 },
	{ 1, 1, 0.07116685, 580.4412, 18.3508, 47.514 },
	{ 1, 1, 0.9448894, 546.7695, 37.221, 40.3009 },
	{ 1, 1, 0.008885089, 442.7941, 10.9157, 15.1099 },
	{ 1, 1, 0.1726353, 604.1742, 30.27, 28.3987 },
	{ 1, 1, -0.104969, 501.0347, 17.6541, 11.3036 },
	{ 1, 2, 0.03781074, 435.5234, 4.24633, 55.8937 },
	{ 1, 2, 1.741298, 445.8754, 29.5376, 21.2213 },
	{ 1, 2, -0.6311904, 414.6764, 16.5488, 8.97558 },
	{ 1, 2, 0.3424257, 466.6462, 7.7216, 28.6948 },
	{ 1, 2, -0.0697651, 383.6683, 15.2133, 12.8286 },
	{ 1, 2, 0.01878638, 505.602, 6.35268, 8.08037 },
	{ 2, 0, 1.395194, 599.0795, 37.5387, 35.702 },
	{ 2, 0, 0.4084624, 443.9403, 21.1306, 75.3682 },
	{ 2, 0, -0.1762894, 508.4682, 17.2462, 16.9114 },
	{ 2, 0, -0.02683497, 405.3778, 11.1103, 7.2617 },
	{ 2, 0, -0.3417269, 625.2172, 74.5897, 30.5319 },
	{ 2, 0, -0.1978218, 482.2821, 14.825, 16.041 },
	{ 2, 1, 0.1490217, 569.0747, 14.878, 47.1191 },
	{ 2, 1, 0.9394429, 535.2925, 35.1186, 26.1256 },
	{ 2, 1, 0.03972752, 440.5879, 15.4986, 61.3147 },
	{ 2, 1, 0.5812008, 585.6348, 25.4925, 32.2451 },
	{ 2, 1, -0.1405173, 504.2089, 16.5898, 56.7538 },
	{ 2, 2, 0.5831754, 442.7635, 13.1546, 12.9163 },
	{ 2, 2, 1.485752, 453.2228, 41.894, 17.8742 },
	{ 2, 2, -0.2487437, 405.736, 13.1124, 9.02292 },
	{ 2, 2, 0.2983506, 471.9878, 9.07693, 26.7168 },
	{ 2, 2, -0.3556809, 397.3584, 25.7383, 18.7199 }
};

void cmf(int obs, double wl, double out[3]) {
	unsigned i;
	out[0] = out[1] = out[2] = 0.0;
	if (!(wl >= 360.0 && wl <= 830.0))
		return;
	obs = obs == OT_CIE_1964_10 ? OT_CIE_1964_10 : OT_CIE_1931_2;
	for (i = 0; i < sizeof(lobes) / sizeof(lobes[0]); i++) {
		const double *l = lobes[i];
		double t = (wl - l[3]) / (wl < l[3] ? l[4] : l[5]);
		if (l[0] != obs)
			continue;
		out[(int)l[1]] += l[2] * exp(-0.5 * t * t);
	}
	for (i = 0; i < 3; i++)
		if (out[i] < 0.0)
			out[i] = 0.0;
}

/* Black body spectral radiance, relative (c2 = 1.4388e-2 m K) */
double planck(double wl, double T) {
	double um = wl * 1e-3;
	return 1.0 / (um * um * um * um * um * (exp(14388.0 / (um * T)) - 1.0));
}

/* CIE daylight chromaticity (CIE 15), extended beyond 4000..25000 K */
static void daylight_xy(double T, double xy[2]) {
	if (T <= 7000.0)
		xy[0] = -4.6070e9 / (T * T * T) + 2.9678e6 / (T * T) + 0.09911e3 / T + 0.244063;
	else
		xy[0] = -2.0064e9 / (T * T * T) + 1.9018e6 / (T * T) + 0.24748e3 / T + 0.237040;
	xy[1] = -3.0 * xy[0] * xy[0] + 2.870 * xy[0] - 0.275;
}

/* The CIE daylight basis S0, S1, S2, 360..830 nm in 10 nm steps */
static const double dbasis[3][48] = {
	{ 61.5, 68.8, 63.4, 65.8, 94.8, 104.8, 105.9, 96.8, 113.9, 125.6, 125.5, 121.3, 121.3, 113.5, 113.1,
	  110.8, 106.5, 108.8, 105.3, 104.4, 100, 96, 95.1, 89.1, 90.5, 90.3, 88.4, 84, 85.1, 81.9, 82.6,
	  84.9, 81.3, 71.9, 74.3, 76.4, 63.3, 71.7, 77, 65.2, 47.7, 68.6, 65, 66, 61, 53.3, 58.9, 61.9 },
	{ 38, 42.4, 38.5, 35, 43.4, 46.3, 43.9, 37.1, 36.7, 35.9, 32.6, 27.9, 24.3, 20.1, 16.2, 13.2, 8.6,
	  6.1, 4.2, 1.9, 0, -1.6, -3.5, -3.5, -5.8, -7.2, -8.6, -9.5, -10.9, -10.7, -12, -14, -13.6, -12,
	  -13.3, -12.9, -10.6, -11.6, -12.2, -10.2, -7.8, -11.2, -10.4, -10.6, -9.7, -8.3, -9.3, -9.8 },
	{ 5.3, 6.1, 3, 1.2, -1.1, -0.5, -0.7, -1.2, -2.6, -2.9, -2.8, -2.6, -2.6, -1.8, -1.5, -1.3, -1.2, -1,
	  -0.5, -0.3, 0, 0.2, 0.5, 2.1, 3.2, 4.1, 4.7, 5.1, 6.7, 7.3, 8.6, 9.8, 10.2, 8.3, 9.6, 8.5, 7,
	  7.6, 8, 6.7, 5.2, 7.4, 6.8, 7, 6.4, 5.5, 6.1, 6.5 }
};

/* Relative SPD of the CIE daylight illuminant of correlated colour temperature T */
double daylight_spd(double wl, double T) {
	double xy[2], M, f, s[3];
	int i, k;
	if (!(wl >= 360.0 && wl <= 830.0))
		return 0.0;
	daylight_xy(T, xy);
	M = 0.0241 + 0.2562 * xy[0] - 0.7341 * xy[1];
	f = (wl - 360.0) / 10.0;
	i = f >= 47.0 ? 46 : (int)f;
	f -= i;
	for (k = 0; k < 3; k++)
		s[k] = dbasis[k][i] + f * (dbasis[k][i + 1] - dbasis[k][i]);
	return s[0] + (-1.3515 - 1.7703 * xy[0] + 5.9114 * xy[1]) / M * s[1]
		+ (0.0300 - 31.4424 * xy[0] + 30.0717 * xy[1]) / M * s[2];
}

/* The colour-matching functions at 360..830 nm by 5 nm, for the loci */
static double cmf5[2][95][3];
static pthread_once_t cmf5_once = PTHREAD_ONCE_INIT;

static void make_cmf5(void) {
	int k;
	for (k = 0; k < 95; k++) {
		cmf(OT_CIE_1931_2, 360.0 + 5.0 * k, cmf5[0][k]);
		cmf(OT_CIE_1964_10, 360.0 + 5.0 * k, cmf5[1][k]);
	}
}

/* XYZ at Y = 1 of the Planckian (IT_PTEMP) or daylight (IT_DTEMP) locus at T kelvin */
void locus_XYZ(int it, int obs, double T, double out[3]) {
	double wl, s, xyz[3] = { 0.0, 0.0, 0.0 };
	int i, k;
	if (it == IT_DTEMP && obs != OT_CIE_1964_10) {	/* The locus formula is for 2 degrees */
		double Yxy[3] = { 1.0, 0.0, 0.0 };
		daylight_xy(T, Yxy + 1);
		Yxy2XYZ(out, Yxy);
		return;
	}
	pthread_once(&cmf5_once, make_cmf5);
	for (k = 0; k < 95; k++) {
		wl = 360.0 + 5.0 * k;
		s = it == IT_DTEMP ? daylight_spd(wl, T) : planck(wl, T);
		for (i = 0; i < 3; i++)
			xyz[i] += s * cmf5[obs == OT_CIE_1964_10][k][i];
	}
	for (i = 0; i < 3; i++)
		out[i] = xyz[1] > 0.0 ? xyz[i] / xyz[1] : 0.0;
}

/* CL.ChromLocus: the locus sampled in its parameter (nm or mired), with the running distance
 * along it in the plot's plane. nctx holds lotype | obtype << 8 | pcs << 16 | 1 << 30, and the
 * tables are made once for each and kept. */
typedef struct {
	int lo, pcs, n;
	double p0, dp;
	double (*c)[3];		/* x, y, distance */
} loctab;

static loctab *tabs[4][3][2];
static pthread_mutex_t tabs_lock = PTHREAD_MUTEX_INITIALIZER;

/* Chromaticity in the plane (x, y or u', v') of an XYZ */
static void plane(int pcs, const double xyz[3], double out[2]) {
	double Yxy[3];
	XYZ2Yxy(Yxy, xyz);
	if (pcs == IS_UV) {
		double d = -2.0 * Yxy[1] + 12.0 * Yxy[2] + 3.0;
		out[0] = 4.0 * Yxy[1] / d, out[1] = 9.0 * Yxy[2] / d;
	} else
		out[0] = Yxy[1], out[1] = Yxy[2];
}

static loctab *make_tab(int lo, int obs, int pcs) {
	loctab *t = malloc(sizeof(loctab));
	double xyz[3];
	int i;
	if (t == NULL)
		return NULL;
	t->lo = lo, t->pcs = pcs;
	t->p0 = lo == IS_SP ? 380.0 : 40.0;		/* nm, or mired */
	t->dp = 1.0;
	t->n = lo == IS_SP ? 321 : lo == IS_D ? 211 : 961;
	if ((t->c = malloc(t->n * sizeof(t->c[0]))) == NULL) {
		free(t);
		return NULL;
	}
	for (i = 0; i < t->n; i++) {
		double p = t->p0 + i * t->dp;
		if (lo == IS_SP)
			cmf(obs, p, xyz);
		else
			locus_XYZ(lo == IS_D ? IT_DTEMP : IT_PTEMP, obs, 1e6 / p, xyz);
		plane(pcs, xyz, t->c[i]);
		t->c[i][2] = i == 0 ? 0.0 : t->c[i - 1][2] + 1e-9
			+ hypot(t->c[i][0] - t->c[i - 1][0], t->c[i][1] - t->c[i - 1][1]);
	}
	return t;
}

static loctab *get_tab(JNIEnv *env, jobject this) {
	jlong code = get_nctx(env, this);
	int lo = code & 0xff, obs = (code >> 8) & 0xff, pcs = (code >> 16) & 0xff;
	loctab *t;
	if (code == 0 || lo < IS_SP || lo > IS_P || obs < 1 || obs > 2 || pcs > 1)
		return NULL;
	pthread_mutex_lock(&tabs_lock);
	if ((t = tabs[lo][obs][pcs]) == NULL)
		t = tabs[lo][obs][pcs] = make_tab(lo, obs, pcs);
	pthread_mutex_unlock(&tabs_lock);
	return t;
}

CLFN(jint, 00024ChromLocus_init)(JNIEnv *env, jobject this, jint lotype, jint obtype, jint pcs) {
	if (lotype < IS_SP || lotype > IS_P || (obtype != OT_CIE_1931_2 && obtype != OT_CIE_1964_10)
	 || pcs < 0 || pcs > 1) {
		set_nctx(env, this, 0);
		return inst_bad_parameter;
	}
	set_nctx(env, this, lotype | obtype << 8 | pcs << 16 | 1 << 30);
	return 0;
}

CLFN(jboolean, 00024ChromLocus_isill)(JNIEnv *env, jobject this) {
	loctab *t = get_tab(env, this);
	return t != NULL && t->lo != IS_SP;
}

CLFN(void, 00024ChromLocus_range)(JNIEnv *env, jobject this, jdoubleArray jp, jdoubleArray jd) {
	loctab *t = get_tab(env, this);
	double p[2] = { 0.0, 0.0 }, d[2] = { 0.0, 0.0 };
	if (t != NULL) {
		p[0] = t->p0, p[1] = t->p0 + (t->n - 1) * t->dp;
		d[1] = t->c[t->n - 1][2];
	}
	jput(env, jp, p, 2);
	jput(env, jd, d, 2);
}

/* Sample index and fraction of a parameter, clamped to the range */
static int where(const loctab *t, double p, double *f) {
	double fi = (p - t->p0) / t->dp;
	int i;
	if (!(fi > 0.0))
		fi = 0.0;
	if (fi > t->n - 1)
		fi = t->n - 1;
	i = (int)fi >= t->n - 1 ? t->n - 2 : (int)fi;
	*f = fi - i;
	return i;
}

CLFN(void, 00024ChromLocus_xy)(JNIEnv *env, jobject this, jdoubleArray jxy, jdoubleArray jn, jdoubleArray jrgb,
		jdouble p) {
	loctab *t = get_tab(env, this);
	double f, xy[2], n[2], tl, Yxy[3] = { 1.0, 0.0, 0.0 }, xyz[3], rgb[3];
	int i;
	if (t == NULL)
		return;
	i = where(t, p, &f);
	xy[0] = t->c[i][0] + f * (t->c[i + 1][0] - t->c[i][0]);
	xy[1] = t->c[i][1] + f * (t->c[i + 1][1] - t->c[i][1]);
	n[0] = t->c[i][1] - t->c[i + 1][1], n[1] = t->c[i + 1][0] - t->c[i][0];
	tl = hypot(n[0], n[1]);
	n[0] = tl > 0.0 ? n[0] / tl : 0.0, n[1] = tl > 0.0 ? n[1] / tl : 1.0;
	jput(env, jxy, xy, 2);
	jput(env, jn, n, 2);
	if (jrgb != NULL) {
		double d = t->pcs == IS_UV ? 6.0 * xy[0] - 16.0 * xy[1] + 12.0 : 0.0;
		Yxy[1] = d != 0.0 ? 9.0 * xy[0] / d : xy[0];	/* u'v' to xy */
		Yxy[2] = d != 0.0 ? 4.0 * xy[1] / d : xy[1];
		Yxy2XYZ(xyz, Yxy);
		XYZ2rgbd(rgb, xyz, 0.0);
		jput(env, jrgb, rgb, 3);
	}
}

CLFN(void, 00024ChromLocus_dist)(JNIEnv *env, jobject this, jdoubleArray jd, jdouble p) {
	loctab *t = get_tab(env, this);
	double f, d;
	int i;
	if (t == NULL)
		return;
	i = where(t, p, &f);
	d = t->c[i][2] + f * (t->c[i + 1][2] - t->c[i][2]);
	jput(env, jd, &d, 1);
}

CLFN(void, 00024ChromLocus_wl)(JNIEnv *env, jobject this, jdoubleArray jp, jdouble d) {
	loctab *t = get_tab(env, this);
	int lo = 0, hi, mid;
	double p;
	if (t == NULL)
		return;
	hi = t->n - 1;
	if (!(d > 0.0))
		d = 0.0;
	if (d > t->c[hi][2])
		d = t->c[hi][2];
	while (hi - lo > 1) {
		mid = (lo + hi) / 2;
		if (t->c[mid][2] <= d)
			lo = mid;
		else
			hi = mid;
	}
	p = t->p0 + t->dp * (lo + (d - t->c[lo][2]) / (t->c[hi][2] - t->c[lo][2]));
	jput(env, jp, &p, 1);
}

/* The pieces of the locus inside the clip rectangle bb (enlarged by 2 %), at most 4 */
CLFN(jint, 00024ChromLocus_segments)(JNIEnv *env, jobject this, jdoubleArray jp, jdoubleArray jd, jobject bb) {
	loctab *t = get_tab(env, this);
	double r[4], x0, x1, y0, y1, mx, my, p[8], d[8];
	int run[64][2], nr = 0, i, k;
	const char *fn[4] = { "left", "top", "right", "bottom" };
	jclass cls;
	if (t == NULL || bb == NULL)
		return 0;
	cls = (*env)->GetObjectClass(env, bb);
	for (i = 0; i < 4; i++) {
		jfieldID fid = (*env)->GetFieldID(env, cls, fn[i], "F");
		if (fid == NULL) {
			(*env)->ExceptionClear(env);
			return 0;
		}
		r[i] = (*env)->GetFloatField(env, bb, fid);
	}
	(*env)->DeleteLocalRef(env, cls);
	x0 = fmin(r[0], r[2]), x1 = fmax(r[0], r[2]), y0 = fmin(r[1], r[3]), y1 = fmax(r[1], r[3]);
	mx = 0.02 * (x1 - x0), my = 0.02 * (y1 - y0);
	for (i = 0; i < t->n; i++) {
		int in = t->c[i][0] >= x0 - mx && t->c[i][0] <= x1 + mx && t->c[i][1] >= y0 - my && t->c[i][1] <= y1 + my;
		if (in && nr > 0 && run[nr - 1][1] == i - 1)
			run[nr - 1][1] = i;
		else if (in) {
			if (nr == 64) {		/* Join the last two */
				run[62][1] = run[63][1];
				nr = 63;
			}
			run[nr][0] = run[nr][1] = i;
			nr++;
		}
	}
	while (nr > 4) {		/* Join the two runs with the smallest gap */
		int best = 0;
		for (k = 1; k < nr - 1; k++)
			if (run[k + 1][0] - run[k][1] < run[best + 1][0] - run[best][1])
				best = k;
		run[best][1] = run[best + 1][1];
		for (k = best + 1; k < nr - 1; k++)
			run[k][0] = run[k + 1][0], run[k][1] = run[k + 1][1];
		nr--;
	}
	for (k = 0; k < nr; k++) {	/* One sample more at each end, so each piece reaches the edge */
		int a = run[k][0] > 0 ? run[k][0] - 1 : 0, b = run[k][1] < t->n - 1 ? run[k][1] + 1 : t->n - 1;
		p[2 * k] = t->p0 + a * t->dp, p[2 * k + 1] = t->p0 + b * t->dp;
		d[2 * k] = t->c[a][2], d[2 * k + 1] = t->c[b][2];
	}
	jput(env, jp, p, 2 * nr);
	jput(env, jd, d, 2 * nr);
	return nr;
}

/* Colour temperature: the mired on the locus nearest in CIE 1960 uv (correlated), or (visual)
 * the locus white under which the sample is nearest to neutral in CIEDE2000 */
static double ct_cost(int it, int obs, const double in[3], int vct, double m) {
	double L[3], a[2], b[2], lab[3], grey[3];
	int i;
	locus_XYZ(it, obs, 1e6 / m, L);
	if (!vct) {
		XYZ2uv60(a, in);
		XYZ2uv60(b, L);
		return (a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]);
	}
	for (i = 0; i < 3; i++)
		L[i] *= in[1];
	XYZ2Lab(L, lab, in);
	grey[0] = lab[0], grey[1] = grey[2] = 0.0;
	return de2000(lab, grey);
}

CLFN(jdouble, XYZ2cct)(JNIEnv *env, jclass c, jdoubleArray jout, jint it, jint obs, jdoubleArray jin,
		jboolean vct) {
	double in[3], out[3], lo, hi, m, m1, m2, c1, c2, best = 0.0, bc = 1e300, g = (sqrt(5.0) - 1.0) / 2.0;
	int i;
	if (jget(env, jin, in, 3))
		return -1.0;
	if (!(in[1] > 0.0) || !isfinite(in[0] + in[1] + in[2]) || (it != IT_DTEMP && it != IT_PTEMP)) {
		jput(env, jout, in, 3);
		return -1.0;
	}
	hi = it == IT_DTEMP ? 400.0 : 1000.0;	/* 2500 or 1000 K */
	for (m = 40.0; m <= hi; m += 10.0) {
		double cs = ct_cost(it, obs, in, vct, m);
		if (cs < bc)
			bc = cs, best = m;
	}
	lo = fmax(40.0, best - 10.0), hi = fmin(hi, best + 10.0);
	m1 = hi - g * (hi - lo), m2 = lo + g * (hi - lo);
	c1 = ct_cost(it, obs, in, vct, m1), c2 = ct_cost(it, obs, in, vct, m2);
	for (i = 0; i < 40; i++) {		/* Golden section */
		if (c1 < c2) {
			hi = m2, m2 = m1, c2 = c1;
			m1 = hi - g * (hi - lo), c1 = ct_cost(it, obs, in, vct, m1);
		} else {
			lo = m1, m1 = m2, c1 = c2;
			m2 = lo + g * (hi - lo), c2 = ct_cost(it, obs, in, vct, m2);
		}
	}
	m = 0.5 * (lo + hi);
	locus_XYZ(it, obs, 1e6 / m, out);
	for (i = 0; i < 3; i++)
		out[i] *= in[1];
	jput(env, jout, out, 3);
	return 1e6 / m;
}

CLFN(void, cct2XYZ)(JNIEnv *env, jclass c, jdoubleArray jout, jint it, jint obs, jboolean vct, jdouble T,
		jdouble Y) {
	double out[3] = { 0.0, 0.0, 0.0 };
	int i;
	if (T > 0.0 && isfinite(T) && (it == IT_DTEMP || it == IT_PTEMP)) {
		locus_XYZ(it, obs, T, out);
		for (i = 0; i < 3; i++)
			out[i] *= Y;
	}
	jput(env, jout, out, 3);
}
