/*
 * Stand-in for the part of the native library "colinst" (see README) that the app's start
 * reaches before an instrument is open: every call fails soft, as with no instrument. A
 * placeholder until the full stand-in replaces it.
 */
#include <jni.h>
#include "colinst.h"

#define CIL(name) Java_com_alrinor_colormeter_CIL_##name

JNIEXPORT void JNICALL CIL(setInstDebugLevel)(JNIEnv *env, jclass cl, jint lev) { }
JNIEXPORT void JNICALL CIL(setApObject)(JNIEnv *env, jclass cl, jobject app) { }
JNIEXPORT void JNICALL CIL(setfilepath)(JNIEnv *env, jclass cl, jstring path) { }
JNIEXPORT void JNICALL CIL(rescanUSB)(JNIEnv *env, jclass cl) { }
JNIEXPORT jint JNICALL CIL(getdcode)(JNIEnv *env, jclass cl) { return 0; }
JNIEXPORT jint JNICALL CIL(getscode)(JNIEnv *env, jclass cl) { return 0; }

JNIEXPORT jstring JNICALL CIL(instModeToSym)(JNIEnv *env, jclass cl, jint mode) {
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL CIL(symToInstMode)(JNIEnv *env, jclass cl, jintArray imode, jstring sym) {
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL CIL(getMeasConf)(JNIEnv *env, jobject o, jintArray mm, jintArray mf, jintArray ix) {
	return inst_no_init;
}

JNIEXPORT jint JNICALL CIL(getCurDispTypes)(JNIEnv *env, jobject o, jobject list) {
	return inst_no_init;
}

JNIEXPORT jint JNICALL CIL(needsCalibration)(JNIEnv *env, jobject o) { return CALT_NONE; }
JNIEXPORT jint JNICALL CIL(availableCalibrations)(JNIEnv *env, jobject o) { return CALT_NONE; }
JNIEXPORT jint JNICALL CIL(impGetCap)(JNIEnv *env, jobject o, jintArray cap) { return inst_no_init; }

JNIEXPORT void JNICALL CIL(getErrm)(JNIEnv *env, jobject o, jobjectArray errm, jint ev) {
	(*env)->SetObjectArrayElement(env, errm, 0, (*env)->NewStringUTF(env, "No instrument"));
}
