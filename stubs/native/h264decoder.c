/*
 * Stand-in for the app's native H.264 decoder library h264decoder. This first version only holds
 * a decoder handle; it decodes nothing yet and answers every frame with -1, the callers' error
 * value.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

struct decoder {
    int frames;
};

JNIEXPORT jlong JNICALL Java_icatch_video_h264_H264Decoder_Init(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)calloc(1, sizeof(struct decoder));
}

JNIEXPORT void JNICALL Java_icatch_video_h264_H264Decoder_Destory(JNIEnv *env, jclass cls, jlong h)
{
    free((struct decoder *)(intptr_t)h);
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_H264Decoder_DecodeOneFrame(JNIEnv *env, jclass cls,
        jlong h, jbyteArray in, jint size, jbyteArray out, jint outSize)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_H264Decoder_DecodeOneFrame2(JNIEnv *env, jclass cls,
        jlong h, jbyteArray in, jint size, jobject out)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_H264Decoder_DecodeOneFrame3(JNIEnv *env, jclass cls,
        jlong h, jbyteArray in, jint off, jint size, jobject out)
{
    return -1;
}
