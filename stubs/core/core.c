/*
 * Stand-in for the game core (libmain.so, the game itself). It implements the natives that the Java
 * side calls and reports each call, one line on Java's System.out, so a run shows what reached the
 * core. On load it reports the file it was loaded from.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *line) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, sys,
            (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
    jclass ps = (*env)->GetObjectClass(env, out);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, line));
}

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    JNIEnv *env;
    Dl_info info;
    char line[4200];
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    snprintf(line, sizeof line, "core: loaded %s",
            dladdr((void *) report, &info) && info.dli_fname ? info.dli_fname : "?");
    report(env, line);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_branenix_game_MuActivity_nativeSetLogin(JNIEnv *env, jclass c, jstring u, jstring p) {
    char line[300];
    const char *user = (*env)->GetStringUTFChars(env, u, NULL);
    snprintf(line, sizeof line, "core: login %s", user);
    (*env)->ReleaseStringUTFChars(env, u, user);
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_branenix_game_MuActivity_nativeTouch(JNIEnv *env, jclass c, jint id, jint action, jfloat x, jfloat y) {
    char line[100];
    snprintf(line, sizeof line, "core: touch %d %d %.3f %.3f", id, action, x, y);
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_branenix_game_MuActivity_nativeToggleKeyboard(JNIEnv *env, jclass c) {
    report(env, "core: toggle keyboard");
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass c, jint key) {
    char line[40];
    snprintf(line, sizeof line, "core: key down %d", key);
    report(env, line);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass c, jint key) {
    char line[40];
    snprintf(line, sizeof line, "core: key up %d", key);
    report(env, line);
}
