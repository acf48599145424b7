/*
 * Stand-in for the app's OpenGL renderer library glview_jni (a renderer is not rebuilt here).
 * Nothing is drawn: it keeps what it is handed to draw, the last frame's bytes, size and quarter
 * tile, so that a test can read it, and answers which quarter of the surface a point falls in.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int surface_width, surface_height;
static int frames, frame_width, frame_height, frame_tile = -1;
static jbyte *frame;
static int frame_length;

static void keep(JNIEnv *env, jbyteArray pixels, jint off, jint len, jint w, jint h, jint tile)
{
    jbyte *copy = realloc(frame, len > 0 ? len : 1);
    if (copy == NULL)
        return;
    frame = copy;
    (*env)->GetByteArrayRegion(env, pixels, off, len, frame);
    frame_length = len;
    frame_width = w;
    frame_height = h;
    frame_tile = tile;
    frames++;
}

JNIEXPORT void JNICALL Java_icatch_video_h264_FrameRender_Init(JNIEnv *env, jclass cls)
{
    frames = 0;
}

JNIEXPORT void JNICALL Java_icatch_video_h264_FrameRender_Resize(JNIEnv *env, jclass cls,
        jint width, jint height, jfloat ratio, jfloat y)
{
    surface_width = width;
    surface_height = height;
}

JNIEXPORT void JNICALL Java_icatch_video_h264_FrameRender_EmptyTexture(JNIEnv *env, jclass cls)
{
    frame_length = 0;
}

JNIEXPORT void JNICALL Java_icatch_video_h264_FrameRender_RenderSingle(JNIEnv *env, jclass cls,
        jbyteArray pixels, jint off, jint len, jint width, jint height)
{
    keep(env, pixels, off, len, width, height, -1);
}

JNIEXPORT void JNICALL Java_icatch_video_h264_FrameRender_RenderMultiJPEG(JNIEnv *env, jclass cls,
        jbyteArray pixels, jint off, jint len, jint width, jint height, jint ch)
{
    keep(env, pixels, off, len, width, height, ch);
}

/* 0 top left, 1 top right, 2 bottom left, 3 bottom right; -1 off the surface */
JNIEXPORT jint JNICALL Java_icatch_video_h264_FrameRender_WhichOneBeTouchedWithPoint(JNIEnv *env,
        jclass cls, jfloat x, jfloat y)
{
    if (x < 0 || y < 0 || x >= surface_width || y >= surface_height)
        return -1;
    return (x >= surface_width / 2.0f ? 1 : 0) + (y >= surface_height / 2.0f ? 2 : 0);
}

JNIEXPORT void JNICALL Java_icatch_video_h264_FrameRender_Destroy(JNIEnv *env, jclass cls)
{
    free(frame);
    frame = NULL;
    frame_length = surface_width = surface_height = 0;
}

/* For tests: frames drawn, then the last one's width, height, length and tile. */
JNIEXPORT jintArray JNICALL Java_icatch_video_h264_RenderedFrame_state(JNIEnv *env, jclass cls)
{
    jint state[] = {frames, frame_width, frame_height, frame_length, frame_tile};
    jintArray a = (*env)->NewIntArray(env, 5);
    (*env)->SetIntArrayRegion(env, a, 0, 5, state);
    return a;
}

/* For tests: the last frame's bytes. */
JNIEXPORT jbyteArray JNICALL Java_icatch_video_h264_RenderedFrame_pixels(JNIEnv *env, jclass cls)
{
    jbyteArray a = (*env)->NewByteArray(env, frame_length);
    (*env)->SetByteArrayRegion(env, a, 0, frame_length, frame);
    return a;
}
