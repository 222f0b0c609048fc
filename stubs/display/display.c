/*
 * Stand-in for the native renderer libdisplay.so that m.mifan.mjpegplayer.Display loads
 * (System.loadLibrary("display")). Built with gcc by build/android.sh for the JVM the tests run on.
 * It draws nothing: it takes the surface, then takes each frame's bitmap and counts it.
 * The count is what drawBitmapFromJNI returns, and it is also kept in the Java system property
 * "display.frames" so that tests can read how many frames reached the display.
 */
#include <jni.h>
#include <stdio.h>

static jobject surface;
static jint frames;

static void publish(JNIEnv *env) {
    char text[16];
    snprintf(text, sizeof text, "%d", (int) frames);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, set,
            (*env)->NewStringUTF(env, "display.frames"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT jboolean JNICALL
Java_m_mifan_mjpegplayer_Display_setSurfaceFromJNI(JNIEnv *env, jobject thiz, jobject s) {
    if (surface != NULL) (*env)->DeleteGlobalRef(env, surface);
    surface = s != NULL ? (*env)->NewGlobalRef(env, s) : NULL;
    return surface != NULL;
}

JNIEXPORT jint JNICALL
Java_m_mifan_mjpegplayer_Display_drawBitmapFromJNI(JNIEnv *env, jobject thiz, jobject bitmap) {
    if (surface == NULL || bitmap == NULL) return -1;
    frames++;
    publish(env);
    return frames;
}

JNIEXPORT void JNICALL
Java_m_mifan_mjpegplayer_Display_releaseSurfaceFromJNI(JNIEnv *env, jobject thiz) {
    if (surface != NULL) (*env)->DeleteGlobalRef(env, surface);
    surface = NULL;
}
