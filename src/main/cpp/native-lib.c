// native-lib: the endpoint URLs of the app's requests, each the API base plus its path.
// The base is the environment variable TOPUP_API_BASE, else the URL that SplashActivity names.
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jstring url(JNIEnv *env, const char *path) {
    const char *base = getenv("TOPUP_API_BASE");
    char buf[1024];
    snprintf(buf, sizeof buf, "%s%s", base && *base ? base : "https://api.topup-service.example/api/", path);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_midetro_topup_auth_LoginActivity_login(JNIEnv *env, jobject self) { return url(env, "login"); }
JNIEXPORT jstring JNICALL Java_com_midetro_topup_auth_PInActivity_getPin(JNIEnv *env, jobject self) { return url(env, "verify-pin"); }
JNIEXPORT jstring JNICALL Java_com_midetro_topup_auth_PInActivity_safeLogout(JNIEnv *env, jobject self) { return url(env, "logout"); }
JNIEXPORT jstring JNICALL Java_com_midetro_topup_MainActivity_extras(JNIEnv *env, jobject self) { return url(env, "extras"); }
JNIEXPORT jstring JNICALL Java_com_midetro_topup_MainActivity_token(JNIEnv *env, jobject self) { return url(env, "fcm-token"); }
JNIEXPORT jstring JNICALL Java_com_midetro_topup_MainActivity_dashboard(JNIEnv *env, jobject self) { return url(env, "dashboard"); }
JNIEXPORT jstring JNICALL Java_com_midetro_topup_fragments_NCCFragment_dashboard(JNIEnv *env, jobject self) { return url(env, "dashboard"); }
JNIEXPORT jstring JNICALL Java_com_midetro_topup_fragments_NCCFragment_currency(JNIEnv *env, jobject self) { return url(env, "currency"); }
JNIEXPORT jstring JNICALL Java_com_midetro_topup_fragments_NCCFragment_data(JNIEnv *env, jobject self) { return url(env, "mobile-banking"); }
JNIEXPORT jstring JNICALL Java_com_midetro_topup_screens_Profile_loadProfile(JNIEnv *env, jobject self) { return url(env, "profile"); }
JNIEXPORT jstring JNICALL Java_com_midetro_topup_screens_Profile_updateData(JNIEnv *env, jobject self) { return url(env, "profile/update"); }
JNIEXPORT jstring JNICALL Java_com_midetro_topup_screens_Profile_safeLogout(JNIEnv *env, jobject self) { return url(env, "logout"); }
JNIEXPORT jstring JNICALL Java_com_midetro_topup_screens_Profile_changePassword(JNIEnv *env, jobject self) { return url(env, "change-password"); }
