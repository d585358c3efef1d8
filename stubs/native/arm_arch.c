/*
 * Stands in for FFmpegAndroid's native helper libARM_ARCH.so, which the AAR ships only for Android
 * devices. On the JVM that Robolectric runs the app on, it reports the host's machine name (uname),
 * so FFmpeg.loadBinary finds no ARMv7 CPU and reports the device as not supported.
 */
#include <jni.h>
#include <sys/utsname.h>

JNIEXPORT jstring JNICALL
Java_com_github_hiteshsondhi88_libffmpeg_ArmArchHelper_cpuArchFromJNI(JNIEnv *env, jobject self) {
    struct utsname name;
    return (*env)->NewStringUTF(env, uname(&name) == 0 ? name.machine : "unknown");
}
