/*
 * Native side of FriendStarOfflineNative: the offline-container contract (version and the route
 * keys of FriendStarOfflineRouteRegistry) and a stable fingerprint of a string's UTF-8 bytes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define CONTRACT_VERSION 8

static const char *const ROUTES[] = {
    "login", "registration", "profile", "about", "stories", "reels", "photos", "gifts", "saved_videos", "friendlist",
    "newsfeed", "notifications", "messages", "backpack", "store", "global_chat", "party_room", "party_lobby",
    "games", "couple", "soulmate", "guild", "groups", "movies", "watch_together", "wallet_history", "seller_wallet",
    "superadmin", "themes", "alternate_universe", "browsing_history", "language_translation"};

#define ROUTE_COUNT ((jint) (sizeof(ROUTES) / sizeof(ROUTES[0])))

JNIEXPORT jint JNICALL Java_world_friendstar_app_FriendStarOfflineNative_nativeContractVersion(JNIEnv *env, jclass cls) {
    return CONTRACT_VERSION;
}

JNIEXPORT jint JNICALL Java_world_friendstar_app_FriendStarOfflineNative_nativeRouteCount(JNIEnv *env, jclass cls) {
    return ROUTE_COUNT;
}

JNIEXPORT jboolean JNICALL Java_world_friendstar_app_FriendStarOfflineNative_nativeSupportsRoute(JNIEnv *env, jclass cls, jstring route) {
    if (route == NULL) return JNI_FALSE;
    const char *key = (*env)->GetStringUTFChars(env, route, NULL);
    if (key == NULL) return JNI_FALSE;
    jboolean found = JNI_FALSE;
    for (jint i = 0; i < ROUTE_COUNT && !found; i++) {
        if (strcmp(ROUTES[i], key) == 0) found = JNI_TRUE;
    }
    (*env)->ReleaseStringUTFChars(env, route, key);
    return found;
}

/* FNV-1a, 64 bits, over the value's UTF-8 bytes (encoded by String.getBytes("UTF-8")). */
JNIEXPORT jstring JNICALL Java_world_friendstar_app_FriendStarOfflineNative_nativeFingerprint(JNIEnv *env, jclass cls, jstring value) {
    uint64_t hash = 1469598103934665603ULL;
    if (value != NULL) {
        jclass stringClass = (*env)->GetObjectClass(env, value);
        jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
        jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, value, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
        if ((*env)->ExceptionCheck(env)) return NULL;
        jsize length = (*env)->GetArrayLength(env, bytes);
        jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
        for (jsize i = 0; i < length; i++) {
            hash ^= (uint8_t) data[i];
            hash *= 1099511628211ULL;
        }
        (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    }
    char hex[17];
    snprintf(hex, sizeof(hex), "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, hex);
}
