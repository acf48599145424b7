/*
 * Stand-in for the DVR client library litedvrobot, whose device can't be had. It speaks the
 * control protocol of the DVR stand-in (stubs/dvr/DvrStandIn.java): each call is one HTTP/1.0
 * request on its own TCP connection to the DVR's ip and port, with Basic authorization.
 *   GET /robot/info   answers lines key=value: series, method, channels, name<ch>, and
 *                     ptz<ch>=<preset count> for each channel with PTZ
 *   GET /robot/ptz?ch=<ch>&cmd=<name>&args=<a>,<b>,...   one PTZ command
 *   GET /robot/ack    keep-alive
 * Connect answers the LiteError codes: 0 Ok, 1 Error, 2 Connect_Error, 5 HTTP_401, and
 * 6 PTZ_Unsupported when the DVR has no PTZ channel at all.
 */
#include <jni.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_CHANNELS 64

struct robot;

struct ptz {
    struct robot *robot;
    int channel;
    int presets;
};

struct robot {
    char host[256];
    char port[16];
    char auth[512];
    int series, method, channels;
    char names[MAX_CHANNELS][64];
    struct ptz ptz[MAX_CHANNELS];
};

static void base64(const char *in, char *out)
{
    static const char digits[] =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t n = strlen(in), i;
    for (i = 0; i < n; i += 3) {
        unsigned v = (unsigned char)in[i] << 16;
        if (i + 1 < n) v |= (unsigned char)in[i + 1] << 8;
        if (i + 2 < n) v |= (unsigned char)in[i + 2];
        *out++ = digits[v >> 18 & 63];
        *out++ = digits[v >> 12 & 63];
        *out++ = i + 1 < n ? digits[v >> 6 & 63] : '=';
        *out++ = i + 2 < n ? digits[v & 63] : '=';
    }
    *out = 0;
}

/*
 * Sends one request; answers the status code with the body in body (NUL-terminated), or -1 when
 * the DVR can't be reached.
 */
static int request(struct robot *r, const char *path, char *body, size_t room)
{
    struct addrinfo hints = {0}, *addr;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(r->host, r->port, &hints, &addr) != 0)
        return -1;
    int fd = socket(addr->ai_family, addr->ai_socktype, addr->ai_protocol);
    struct timeval timeout = {20, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    int connected = fd >= 0 && connect(fd, addr->ai_addr, addr->ai_addrlen) == 0;
    freeaddrinfo(addr);
    if (!connected) {
        if (fd >= 0)
            close(fd);
        return -1;
    }
    char head[1024];
    int n = snprintf(head, sizeof head,
            "GET %s HTTP/1.0\r\nAuthorization: Basic %s\r\n\r\n", path, r->auth);
    if (write(fd, head, n) != n) {
        close(fd);
        return -1;
    }
    char reply[8192];
    size_t got = 0;
    ssize_t k;
    while (got < sizeof reply - 1 && (k = read(fd, reply + got, sizeof reply - 1 - got)) > 0)
        got += k;
    close(fd);
    reply[got] = 0;
    int status;
    if (sscanf(reply, "HTTP/%*s %d", &status) != 1)
        return -1;
    char *start = strstr(reply, "\r\n\r\n");
    snprintf(body, room, "%s", start != NULL ? start + 4 : "");
    return status;
}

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
    struct robot *r = (struct robot *)(intptr_t)p;
    const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    const char *w = (*env)->GetStringUTFChars(env, pwd, NULL);
    char credentials[256];
    snprintf(r->host, sizeof r->host, "%s", host);
    snprintf(r->port, sizeof r->port, "%d", port);
    snprintf(credentials, sizeof credentials, "%s:%s", u, w);
    base64(credentials, r->auth);
    (*env)->ReleaseStringUTFChars(env, ip, host);
    (*env)->ReleaseStringUTFChars(env, user, u);
    (*env)->ReleaseStringUTFChars(env, pwd, w);

    char body[8192];
    int status = request(r, "/robot/info", body, sizeof body);
    if (status < 0)
        return 2;
    if (status == 401)
        return 5;
    if (status != 200)
        return 1;
    int anyPTZ = 0;
    for (char *line = strtok(body, "\r\n"); line != NULL; line = strtok(NULL, "\r\n")) {
        int ch, value;
        char text[64];
        if (sscanf(line, "series=%d", &value) == 1)
            r->series = value;
        else if (sscanf(line, "method=%d", &value) == 1)
            r->method = value;
        else if (sscanf(line, "channels=%d", &value) == 1)
            r->channels = value < MAX_CHANNELS ? value : MAX_CHANNELS;
        else if (sscanf(line, "name%d=%63[^\n]", &ch, text) == 2 && ch >= 0 && ch < MAX_CHANNELS)
            snprintf(r->names[ch], sizeof r->names[ch], "%s", text);
        else if (sscanf(line, "ptz%d=%d", &ch, &value) == 2 && ch >= 0 && ch < MAX_CHANNELS) {
            r->ptz[ch].robot = r;
            r->ptz[ch].channel = ch;
            r->ptz[ch].presets = value;
            anyPTZ = 1;
        }
    }
    return anyPTZ ? 0 : 6;
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_LiteDVRobot_GetSeries(JNIEnv *env, jclass cls, jlong p)
{
    return ((struct robot *)(intptr_t)p)->series;
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_LiteDVRobot_GetRequestMethod(JNIEnv *env, jclass cls,
        jlong p)
{
    return ((struct robot *)(intptr_t)p)->method;
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_LiteDVRobot_GetChannelCount(JNIEnv *env, jclass cls,
        jlong p)
{
    return ((struct robot *)(intptr_t)p)->channels;
}

JNIEXPORT jstring JNICALL Java_icatch_video_h264_LiteDVRobot_GetChannelName(JNIEnv *env, jclass cls,
        jlong p, jint channel)
{
    struct robot *r = (struct robot *)(intptr_t)p;
    return (*env)->NewStringUTF(env, channel >= 0 && channel < MAX_CHANNELS ? r->names[channel] : "");
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_Ack(JNIEnv *env, jclass cls, jlong p)
{
    char body[256];
    request((struct robot *)(intptr_t)p, "/robot/ack", body, sizeof body);
}

/* A PTZ handle is the channel's ptz entry; 0 when the channel has no PTZ. */
JNIEXPORT jlong JNICALL Java_icatch_video_h264_LiteDVRobot_GetPTZ(JNIEnv *env, jclass cls, jlong p,
        jint channel)
{
    struct robot *r = (struct robot *)(intptr_t)p;
    if (channel < 0 || channel >= MAX_CHANNELS || r->ptz[channel].robot == NULL)
        return 0;
    return (jlong)(intptr_t)&r->ptz[channel];
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_LiteDVRobot_GetPresetCount(JNIEnv *env, jclass cls,
        jlong ptz)
{
    return ptz == 0 ? 0 : ((struct ptz *)(intptr_t)ptz)->presets;
}

/* Sends one PTZ command with its numbers; nothing is sent without a PTZ handle. */
static void command(jlong handle, const char *name, int count, const int *args)
{
    struct ptz *ptz = (struct ptz *)(intptr_t)handle;
    if (ptz == NULL)
        return;
    char path[256], body[256];
    int n = snprintf(path, sizeof path, "/robot/ptz?ch=%d&cmd=%s&args=", ptz->channel, name);
    for (int i = 0; i < count; i++)
        n += snprintf(path + n, sizeof path - n, i == 0 ? "%d" : ",%d", args[i]);
    request(ptz->robot, path, body, sizeof body);
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_GoPreset(JNIEnv *env, jclass cls, jlong ptz,
        jint id)
{
    command(ptz, "GoPreset", 1, (int[]){id});
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_SetPreset(JNIEnv *env, jclass cls,
        jlong ptz, jint id)
{
    command(ptz, "SetPreset", 1, (int[]){id});
}

JNIEXPORT jint JNICALL Java_icatch_video_h264_LiteDVRobot_GetRelayCount(JNIEnv *env, jclass cls,
        jlong p)
{
    return 0;
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_RelayOn(JNIEnv *env, jclass cls, jlong p,
        jint relay, jint state)
{
}

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_PanTilt(JNIEnv *env, jclass cls,
        jlong ptz, jint panSpeed, jint tiltSpeed, jint width, jint height, jboolean persistent)
{
    command(ptz, "PanTilt", 5, (int[]){panSpeed, tiltSpeed, width, height, persistent});
}

#define MOVE(name) \
JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_##name(JNIEnv *env, jclass cls, \
        jlong ptz, jint speed, jboolean persistent) \
{ \
    command(ptz, #name, 2, (int[]){speed, persistent}); \
}

MOVE(ZoomIn)
MOVE(ZoomOut)
MOVE(FocusIn)
MOVE(FocusOut)
MOVE(IrisOpen)
MOVE(IrisClose)

JNIEXPORT void JNICALL Java_icatch_video_h264_LiteDVRobot_PTZStop(JNIEnv *env, jclass cls, jlong ptz)
{
    command(ptz, "PTZStop", 0, NULL);
}
