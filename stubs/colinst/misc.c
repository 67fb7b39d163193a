/*
 * Stand-in for the rest of the native library "colinst" (see README):
 * - test pattern generators (CL.TPGid, CL.TPG, CL.fillVidPatList): none is found, the lists are empty;
 * - named colour palettes (CL.NamedColor): the palette files of the two folders the app uses, in a
 *   plain CGATS-like text form (a SAMPLE_NAME column and XYZ_X/Y/Z, Y 0..100, or LAB_L/A/B,
 *   both relative to D50), and the nearest entry to a colour by CIEDE2000;
 * - the spectral metrics whose data no served package has (CRI, TLCI, TM-30, ISO 5-3 densities,
 *   UV exposure): they give their "no result" values;
 * - BProxy, the native side of a licence service binding: does nothing.
 */
#include <dirent.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "colinst.h"

#define CLFN(ret, name) JNIEXPORT ret JNICALL Java_com_alrinor_colormeter_CL_##name

void list_clear(JNIEnv *env, jobject list) {
	jclass cls;
	jmethodID mid;
	if (list == NULL)
		return;
	cls = (*env)->GetObjectClass(env, list);
	mid = (*env)->GetMethodID(env, cls, "clear", "()V");
	(*env)->DeleteLocalRef(env, cls);
	if (mid != NULL)
		(*env)->CallVoidMethod(env, list, mid);
	(*env)->ExceptionClear(env);
}

void list_add(JNIEnv *env, jobject list, jobject obj) {
	jclass cls = (*env)->GetObjectClass(env, list);
	jmethodID mid = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
	(*env)->DeleteLocalRef(env, cls);
	if (mid != NULL)
		(*env)->CallBooleanMethod(env, list, mid, obj);
	(*env)->ExceptionClear(env);
}

/* Test pattern generators: none */
CLFN(jint, fillVidPatList)(JNIEnv *env, jclass c, jobject list) {
	list_clear(env, list);
	return 0;
}

CLFN(jint, 00024TPGid_fillTPGList)(JNIEnv *env, jclass c, jobject list) {
	list_clear(env, list);
	return 0;
}

CLFN(void, 00024TPG_init)(JNIEnv *env, jobject this, jstring name, jstring config, jdouble w, jdouble h,
		jdouble hoff, jdouble voff, jboolean blackbg) {
	set_nctx(env, this, 0);
}

CLFN(void, 00024TPG_del)(JNIEnv *env, jobject this) { set_nctx(env, this, 0); }
CLFN(jint, 00024TPG_setvpat)(JNIEnv *env, jobject this, jint ix) { return inst_unsupported; }
CLFN(jint, 00024TPG_setcolor)(JNIEnv *env, jobject this, jdouble r, jdouble g, jdouble b) { return inst_unsupported; }
CLFN(jint, 00024TPG_setpatchwin)(JNIEnv *env, jobject this, jdouble x, jdouble y, jdouble a, jint bg) {
	return inst_unsupported;
}

/* Named colour palettes */
typedef struct {
	int n;
	char **names;
	double (*lab)[3];	/* Relative to D50 */
	char *desc;
} palette;

static void free_palette(palette *p) {
	int i;
	if (p == NULL)
		return;
	for (i = 0; i < p->n; i++)
		free(p->names[i]);
	free(p->names);
	free(p->lab);
	free(p->desc);
	free(p);
}

/* Next token: a "quoted string" or a word; skips # comments */
static char *token(char **s) {
	char *t, *p = *s;
	while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n' || *p == '#') {
		if (*p == '#')
			while (*p != '\0' && *p != '\n')
				p++;
		else
			p++;
	}
	if (*p == '\0')
		return NULL;
	if (*p == '"') {
		t = ++p;
		while (*p != '\0' && *p != '"')
			p++;
	} else {
		t = p;
		while (*p != '\0' && *p != ' ' && *p != '\t' && *p != '\r' && *p != '\n')
			p++;
	}
	if (*p != '\0')
		*p++ = '\0';
	*s = p;
	return t;
}

static palette *load_palette(const char *path) {
	struct stat st;
	FILE *fp;
	char *buf, *s, *t, *fields[32];
	int nf = 0, name = -1, col[6] = { -1, -1, -1, -1, -1, -1 }, i, k, cap = 0;
	palette *p = NULL;
	if (stat(path, &st) != 0 || !S_ISREG(st.st_mode) || st.st_size > (4 << 20)
	 || (fp = fopen(path, "r")) == NULL)
		return NULL;
	buf = malloc(st.st_size + 1);
	if (buf != NULL)
		buf[fread(buf, 1, st.st_size, fp)] = '\0';
	fclose(fp);
	if (buf == NULL || (p = calloc(1, sizeof(palette))) == NULL) {
		free(buf);
		return NULL;
	}
	s = buf;
	while ((t = token(&s)) != NULL) {
		if (strcmp(t, "DESCRIPTOR") == 0 && (t = token(&s)) != NULL) {
			free(p->desc);
			p->desc = strdup(t);
		} else if (strcmp(t, "BEGIN_DATA_FORMAT") == 0) {
			for (nf = 0; (t = token(&s)) != NULL && strcmp(t, "END_DATA_FORMAT") != 0; )
				if (nf < 32)
					fields[nf++] = t;
			for (i = 0; i < nf; i++) {
				static const char *cols[6] = { "XYZ_X", "XYZ_Y", "XYZ_Z", "LAB_L", "LAB_A", "LAB_B" };
				if (strcmp(fields[i], "SAMPLE_NAME") == 0)
					name = i;
				for (k = 0; k < 6; k++)
					if (strcmp(fields[i], cols[k]) == 0)
						col[k] = i;
			}
		} else if (strcmp(t, "BEGIN_DATA") == 0 && name >= 0
		 && ((col[0] >= 0 && col[1] >= 0 && col[2] >= 0) || (col[3] >= 0 && col[4] >= 0 && col[5] >= 0))) {
			int lab = col[3] >= 0 && col[4] >= 0 && col[5] >= 0;
			for (;;) {
				char *row[32];
				double v[3], w[3] = { 100.0 * cl_D50[0], 100.0 * cl_D50[1], 100.0 * cl_D50[2] };
				for (i = 0; i < nf && (row[i] = token(&s)) != NULL && strcmp(row[i], "END_DATA") != 0; i++)
					;
				if (i < nf)
					break;
				for (k = 0; k < 3; k++)
					v[k] = atof(row[col[k + 3 * lab]]);
				if (p->n == cap) {
					char **nn = realloc(p->names, (cap = 2 * cap + 16) * sizeof(char *));
					double (*nl)[3] = nn == NULL ? NULL : realloc(p->lab, cap * sizeof(p->lab[0]));
					if (nn != NULL)
						p->names = nn;
					if (nl == NULL)
						break;
					p->lab = nl;
				}
				if (!lab)
					XYZ2Lab(w, v, v);
				memcpy(p->lab[p->n], v, sizeof(v));
				p->names[p->n++] = strdup(row[name]);
			}
			break;
		}
	}
	free(buf);
	if (p->n == 0) {
		free_palette(p);
		return NULL;
	}
	return p;
}

void set_sfield(JNIEnv *env, jobject obj, jclass cls, const char *name, const char *v) {
	jfieldID fid = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
	jstring js = fid == NULL ? NULL : (*env)->NewStringUTF(env, v);
	if (js != NULL)
		(*env)->SetObjectField(env, obj, fid, js);
	(*env)->DeleteLocalRef(env, js);
	(*env)->ExceptionClear(env);
}

/* The external storage root as Java sees it now, else as classinit got it */
static void ext_path(JNIEnv *env, char *buf, int size) {
	jclass ec = (*env)->FindClass(env, "android/os/Environment");
	jmethodID gd = ec == NULL ? NULL : (*env)->GetStaticMethodID(env, ec, "getExternalStorageDirectory", "()Ljava/io/File;");
	jobject dir = gd == NULL ? NULL : (*env)->CallStaticObjectMethod(env, ec, gd);
	jclass fc = dir == NULL ? NULL : (*env)->GetObjectClass(env, dir);
	jmethodID gp = fc == NULL ? NULL : (*env)->GetMethodID(env, fc, "getPath", "()Ljava/lang/String;");
	jstring path = gp == NULL ? NULL : (*env)->CallObjectMethod(env, dir, gp);
	const char *p = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
	(*env)->ExceptionClear(env);
	snprintf(buf, size, "%s", p != NULL ? p : cl_extpath);
	if (p != NULL)
		(*env)->ReleaseStringUTFChars(env, path, p);
}

/* The palettes installed by the app, and those in the Downloads folder */
CLFN(jint, 00024NamedColor_fillNCPList)(JNIEnv *env, jclass cls, jobject list) {
	static const char *dirs[2] = { "Android/data/com.alrinor/ncpalettes", "Download" };
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
	jfieldID hash = (*env)->GetFieldID(env, cls, "hash", "I");
	char ext[512];
	int d;
	list_clear(env, list);
	ext_path(env, ext, sizeof(ext));
	if (list == NULL || init == NULL || hash == NULL) {
		(*env)->ExceptionClear(env);
		return inst_internal_error;
	}
	for (d = 0; d < 2; d++) {
		char dir[600], path[900];
		struct dirent *de;
		DIR *dp;
		snprintf(dir, sizeof(dir), "%s/%s", ext, dirs[d]);
		if ((dp = opendir(dir)) == NULL)
			continue;
		while ((de = readdir(dp)) != NULL) {
			palette *p;
			jobject nc;
			jint h = 0;
			const char *c;
			if (de->d_name[0] == '.')
				continue;
			snprintf(path, sizeof(path), "%s/%s", dir, de->d_name);
			if ((p = load_palette(path)) == NULL)
				continue;
			for (c = de->d_name; *c != '\0'; c++)		/* Java's String.hashCode of the name */
				h = (jint)(31u * (uint32_t)h + (unsigned char)*c);
			if ((nc = (*env)->NewObject(env, cls, init)) != NULL) {
				(*env)->SetIntField(env, nc, hash, h);
				set_sfield(env, nc, cls, "desc", p->desc != NULL ? p->desc : de->d_name);
				set_sfield(env, nc, cls, "filename", path);
				list_add(env, list, nc);
				(*env)->DeleteLocalRef(env, nc);
			}
			(*env)->ExceptionClear(env);
			free_palette(p);
		}
		closedir(dp);
	}
	(*env)->ExceptionClear(env);
	return 0;
}

CLFN(void, 00024NamedColor_del)(JNIEnv *env, jobject this) {
	free_palette((palette *)(intptr_t)get_nctx(env, this));
	set_nctx(env, this, 0);
}

/* Nearest entry to xyz (0..100 relative to D50): its name, sRGB and CIEDE2000; -1 if none */
CLFN(jint, 00024NamedColor_closest)(JNIEnv *env, jobject this, jobjectArray jname, jdoubleArray jxyz,
		jdoubleArray jrgb, jdoubleArray jde, jobject spectra) {
	palette *p = (palette *)(intptr_t)get_nctx(env, this);
	double w[3] = { 100.0 * cl_D50[0], 100.0 * cl_D50[1], 100.0 * cl_D50[2] }, xyz[3], lab[3], rgb[3], de, bde = 1e300;
	int i, best = -1;
	jstring js;
	if (jget(env, jxyz, xyz, 3))
		return -1;
	if (p == NULL) {		/* Load on first use */
		jclass cls = (*env)->GetObjectClass(env, this);
		jfieldID fid = (*env)->GetFieldID(env, cls, "filename", "Ljava/lang/String;");
		jstring fn = fid == NULL ? NULL : (*env)->GetObjectField(env, this, fid);
		const char *s = fn == NULL ? NULL : (*env)->GetStringUTFChars(env, fn, NULL);
		(*env)->ExceptionClear(env);
		if (s == NULL)
			return -1;
		p = load_palette(s);
		(*env)->ReleaseStringUTFChars(env, fn, s);
		if (p == NULL)
			return -1;
		set_nctx(env, this, (jlong)(intptr_t)p);
	}
	XYZ2Lab(w, lab, xyz);
	for (i = 0; i < p->n; i++)
		if ((de = de2000(lab, p->lab[i])) < bde)
			bde = de, best = i;
	Lab2XYZ(w, xyz, p->lab[best]);
	XYZ2sRGB(w, rgb, xyz);
	jput(env, jrgb, rgb, 3);
	jput(env, jde, &bde, 1);
	if (jname != NULL && (*env)->GetArrayLength(env, jname) >= 1
	 && (js = (*env)->NewStringUTF(env, p->names[best])) != NULL) {
		(*env)->SetObjectArrayElement(env, jname, 0, js);
		(*env)->DeleteLocalRef(env, js);
	}
	return best;
}

/* Spectral metrics that need data no served package has: their "no result" values */
static void fill(JNIEnv *env, jdoubleArray a, double v) {
	int i, n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
	for (i = 0; i < n; i++)
		(*env)->SetDoubleArrayRegion(env, a, i, 1, &v);
}

static void invalid(JNIEnv *env, jintArray a) {
	jint one = 1;
	if (a != NULL && (*env)->GetArrayLength(env, a) >= 1)
		(*env)->SetIntArrayRegion(env, a, 0, 1, &one);
}

CLFN(jdouble, spec2ARPANSAUVexp)(JNIEnv *env, jclass c, jobject sp) { return -1.0; }

CLFN(jdouble, spec2TLCI2012)(JNIEnv *env, jclass c, jintArray inval, jobject sp) {
	invalid(env, inval);
	return -1.0;
}

CLFN(jdouble, spec2CRI)(JNIEnv *env, jclass c, jintArray inval, jdoubleArray R, jobject sp) {
	invalid(env, inval);
	return -1.0;
}

#define DENFN(name) CLFN(void, name)(JNIEnv *env, jclass c, jdoubleArray d, jobject sp) { fill(env, d, -1.0); }
DENFN(spec2DENA)
DENFN(spec2DENM)
DENFN(spec2DENT)
DENFN(spec2DENE)
DENFN(spec2DENISO)

/* Non-zero, and bins[0][0][0] < 0: no data */
CLFN(jint, spec2TM3015)(JNIEnv *env, jclass c, jdoubleArray out, jobjectArray bins, jobject sp) {
	jobjectArray b0 = bins == NULL || (*env)->GetArrayLength(env, bins) < 1 ? NULL
		: (*env)->GetObjectArrayElement(env, bins, 0);
	jdoubleArray r0 = b0 == NULL || (*env)->GetArrayLength(env, b0) < 1 ? NULL
		: (*env)->GetObjectArrayElement(env, b0, 0);
	double v = -1.0;
	jput(env, r0, &v, 1);
	return 1;
}

/* BProxy: the licence service binding of the original; the stand-in binds nothing */
#define BPFN(ret, name) JNIEXPORT ret JNICALL Java_com_alrinor_colormeter_BProxy_##name
BPFN(void, finalize)(JNIEnv *env, jobject this) {}
BPFN(jboolean, onTransact)(JNIEnv *env, jobject this, jint code, jobject req, jobject reply, jint flags) {
	return JNI_TRUE;
}
BPFN(void, onServiceConnected)(JNIEnv *env, jobject this, jobject name, jobject service) {}
BPFN(void, onServiceDisconnected)(JNIEnv *env, jobject this, jobject name) {}
