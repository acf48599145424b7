/*
 * Stand-in for the app's native H.264 decoder library h264decoder: it hands decoding to Debian's
 * libavcodec and writes each picture as the callers expect, 32-bit BGRA pixels, top-down, stride
 * width * 4, into the output buffer (from its position, for a ByteBuffer), and answers
 * (width << 16) | height, or -1 when no picture comes out or it does not fit.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

struct decoder {
    AVCodecContext *context;
    AVPacket *packet;
    AVFrame *frame;
    struct SwsContext *scale;
};

JNIEXPORT jlong JNICALL Java_icatch_video_h264_H264Decoder_Init(JNIEnv *env, jclass cls)
{
    struct decoder *d = calloc(1, sizeof(struct decoder));
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    if (d == NULL || codec == NULL)
        return 0;
    av_log_set_level(AV_LOG_ERROR);
    d->context = avcodec_alloc_context3(codec);
    d->context->thread_count = 1;
    d->context->flags |= AV_CODEC_FLAG_LOW_DELAY;
    d->packet = av_packet_alloc();
    d->frame = av_frame_alloc();
    if (avcodec_open2(d->context, codec, NULL) < 0)
        return 0;
    return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL Java_icatch_video_h264_H264Decoder_Destory(JNIEnv *env, jclass cls, jlong h)
{
    struct decoder *d = (struct decoder *)(intptr_t)h;
    if (d == NULL)
        return;
    sws_freeContext(d->scale);
    av_frame_free(&d->frame);
    av_packet_free(&d->packet);
    avcodec_free_context(&d->context);
    free(d);
}

/* Decodes len bytes of in from off into out[0, room); answers (width << 16) | height or -1. */
static jint decode(JNIEnv *env, jlong h, jbyteArray in, jint off, jint len, uint8_t *out, jint room)
{
    struct decoder *d = (struct decoder *)(intptr_t)h;
    if (d == NULL || len <= 0 || av_new_packet(d->packet, len) < 0)
        return -1;
    (*env)->GetByteArrayRegion(env, in, off, len, (jbyte *)d->packet->data);
    int sent = avcodec_send_packet(d->context, d->packet);
    av_packet_unref(d->packet);
    if (sent < 0 || avcodec_receive_frame(d->context, d->frame) < 0)
        return -1;
    int w = d->frame->width, hgt = d->frame->height;
    if ((int64_t)w * hgt * 4 > room) {
        av_frame_unref(d->frame);
        return -1;
    }
    d->scale = sws_getCachedContext(d->scale, w, hgt, d->frame->format, w, hgt, AV_PIX_FMT_BGRA,
            SWS_POINT, NULL, NULL, NULL);
    uint8_t *planes[4] = {out};
    int strides[4] = {w * 4};
    sws_scale(d->scale, (const uint8_t *const *)d->frame->data, d->frame->linesize, 0, hgt,
            planes, strides);
    av_frame_unref(d->frame);
    return (w << 16) | hgt;
}

/* Decodes into a heap ByteBuffer from its position. */
static jint decodeToBuffer(JNIEnv *env, jlong h, jbyteArray in, jint off, jint len, jobject out)
{
    jclass buffer = (*env)->GetObjectClass(env, out);
    jbyteArray array = (*env)->CallObjectMethod(env, out,
            (*env)->GetMethodID(env, buffer, "array", "()[B"));
    jint position = (*env)->CallIntMethod(env, out,
            (*env)->GetMethodID(env, buffer, "position", "()I"));
    jint capacity = (*env)->GetArrayLength(env, array);
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    jint wh = decode(env, h, in, off, len, (uint8_t *)bytes + position, capacity - position);
    (*env)->ReleaseByteArrayElements(env, array, bytes, wh < 0 ? JNI_ABORT : 0);
    return wh;
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_H264Decoder_DecodeOneFrame(JNIEnv *env, jclass cls,
        jlong h, jbyteArray in, jint size, jbyteArray out, jint outSize)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
    jint wh = decode(env, h, in, 0, size, (uint8_t *)bytes, outSize);
    (*env)->ReleaseByteArrayElements(env, out, bytes, wh < 0 ? JNI_ABORT : 0);
    return wh;
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_H264Decoder_DecodeOneFrame2(JNIEnv *env, jclass cls,
        jlong h, jbyteArray in, jint size, jobject out)
{
    return decodeToBuffer(env, h, in, 0, size, out);
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_H264Decoder_DecodeOneFrame3(JNIEnv *env, jclass cls,
        jlong h, jbyteArray in, jint off, jint size, jobject out)
{
    return decodeToBuffer(env, h, in, off, size, out);
}
