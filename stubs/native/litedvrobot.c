/*
 * Stand-in for the DVR client library litedvrobot, whose device can't be had. This first version
 * only holds a robot handle: it speaks no control protocol yet, so Connect answers 2
 * (LiteError.Connect_Error), and a robot that never connected has no series, channels or PTZ.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

struct robot {
    int connected;
};

JNIEXPORT jlong JNICALL Java_icatch_video_h264_LiteDVRobot_Init(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)calloc(1, sizeof(struct robot));
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_Destroy(JNIEnv *env, jclass cls, jlong p)
{
    free((struct robot *)(intptr_t)p);
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_LiteDVRobot_Connect(JNIEnv *env, jclass cls, jlong p,
        jstring ip, jint port, jstring user, jstring pwd)
{
    return 2;
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_LiteDVRobot_GetSeries(JNIEnv *env, jclass cls, jlong p)
{
    return 0;
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_Ack(JNIEnv *env, jclass cls, jlong p)
{
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_LiteDVRobot_GetRequestMethod(JNIEnv *env, jclass cls, jlong p)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_LiteDVRobot_GetChannelCount(JNIEnv *env, jclass cls, jlong p)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_icatch_video_h264_LiteDVRobot_GetChannelName(JNIEnv *env, jclass cls, jlong p, jint channel)
{
    return NULL;
}

JNIEXPORT jlong JNICALL Java_icatch_video_h264_LiteDVRobot_GetPTZ(JNIEnv *env, jclass cls, jlong p, jint channel)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_LiteDVRobot_GetPresetCount(JNIEnv *env, jclass cls, jlong ptz)
{
    return 0;
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_GoPreset(JNIEnv *env, jclass cls, jlong ptz, jint id)
{
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_SetPreset(JNIEnv *env, jclass cls, jlong ptz, jint id)
{
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_LiteDVRobot_GetRelayCount(JNIEnv *env, jclass cls, jlong p)
{
    return 0;
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_RelayOn(JNIEnv *env, jclass cls, jlong p, jint relay, jint state)
{
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_PanTilt(JNIEnv *env, jclass cls, jlong ptz, jint panSpeed, jint tiltSpeed, jint width, jint height, jboolean persistent)
{
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_ZoomIn(JNIEnv *env, jclass cls, jlong ptz, jint speed, jboolean persistent)
{
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_ZoomOut(JNIEnv *env, jclass cls, jlong ptz, jint speed, jboolean persistent)
{
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_FocusIn(JNIEnv *env, jclass cls, jlong ptz, jint speed, jboolean persistent)
{
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_FocusOut(JNIEnv *env, jclass cls, jlong ptz, jint speed, jboolean persistent)
{
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_IrisOpen(JNIEnv *env, jclass cls, jlong ptz, jint speed, jboolean persistent)
{
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_IrisClose(JNIEnv *env, jclass cls, jlong ptz, jint speed, jboolean persistent)
{
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_PTZStop(JNIEnv *env, jclass cls, jlong ptz)
{
}
