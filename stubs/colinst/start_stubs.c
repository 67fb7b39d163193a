/*
 * Stand-in for the part of the native library "colinst" (see README) that the app's start
 * reaches: with no instrument open every call fails soft. A placeholder until the full
 * stand-in replaces it.
 */
#include <jni.h>
#include "colinst.h"

#define CIL(name) Java_com_alrinor_colormeter_CIL_##name

JNIEXPORT void JNICALL CIL(setInstDebugLevel)(JNIEnv *env, jclass cl, jint lev) { }
JNIEXPORT void JNICALL CIL(setApObject)(JNIEnv *env, jclass cl, jobject app) { }
JNIEXPORT void JNICALL CIL(setfilepath)(JNIEnv *env, jclass cl, jstring path) { }
JNIEXPORT void JNICALL CIL(rescanUSB)(JNIEnv *env, jclass cl) { }

JNIEXPORT jstring JNICALL CIL(instModeToSym)(JNIEnv *env, jclass cl, jint mode) {
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL CIL(getMeasConf)(JNIEnv *env, jobject o, jintArray mm, jintArray mf, jintArray ix) {
	return inst_no_init;
}

JNIEXPORT jint JNICALL CIL(getCurDispTypes)(JNIEnv *env, jobject o, jobject list) {
	return inst_no_init;
}

JNIEXPORT jint JNICALL CIL(availableCalibrations)(JNIEnv *env, jobject o) { return CALT_NONE; }
