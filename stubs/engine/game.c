/* Engine stand-in: replaces the game engine's native library (libgame.so). It records the
 * account fields GameSocial sends (and writes them to stderr); at the end of an account it sets
 * the Java system property "game.account" to the "key=value" lines in the order received.
 * nativeSetVerification signs orderId, itemId, usedId and token, in that order, with a 64-bit
 * FNV-1a hash over the four values, each followed by a 0 byte, as 16 hex digits. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char account[8192];
static size_t used;

static void put(const char *chars)
{
    size_t n = strlen(chars);
    if (used + n < sizeof account) {
        memcpy(account + used, chars, n);
        used += n;
        account[used] = 0;
    }
}

static void put_string(JNIEnv *env, jstring s)
{
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    put(chars);
    if (s) (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL
Java_com_mitanor_goodlucky_GameSocial_nativeBeginInsertAccountData(JNIEnv *env, jclass cls)
{
    used = 0;
    account[0] = 0;
}

JNIEXPORT void JNICALL
Java_com_mitanor_goodlucky_GameSocial_nativeInsertAccountData(JNIEnv *env, jclass cls,
        jstring key, jstring value)
{
    size_t start = used;
    put_string(env, key);
    put("=");
    put_string(env, value);
    put("\n");
    fprintf(stderr, "engine: account %s", account + start);
}

JNIEXPORT void JNICALL
Java_com_mitanor_goodlucky_GameSocial_nativeEndInsertAccountData(JNIEnv *env, jclass cls)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, "game.account"),
            (*env)->NewStringUTF(env, account));
}

static unsigned long long fnv(JNIEnv *env, unsigned long long h, jstring s)
{
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    const unsigned char *p = (const unsigned char *) chars;
    do {
        h ^= *p;
        h *= 0x100000001b3ULL;
    } while (*p++);
    if (s) (*env)->ReleaseStringUTFChars(env, s, chars);
    return h;
}

JNIEXPORT jstring JNICALL
Java_com_mitanor_goodlucky_GamePaymen_nativeSetVerification(JNIEnv *env, jclass cls,
        jstring orderId, jstring itemId, jstring usedId, jstring token)
{
    char hex[17];
    unsigned long long h = 0xcbf29ce484222325ULL;
    h = fnv(env, h, orderId);
    h = fnv(env, h, itemId);
    h = fnv(env, h, usedId);
    h = fnv(env, h, token);
    snprintf(hex, sizeof hex, "%016llx", h);
    return (*env)->NewStringUTF(env, hex);
}
