/*
 * Stand-in for the BKSDK natives of libUFOSDK (alranix.ufo.sdk.bk.BKSDK), a device SDK that
 * can't be had. nativeVideoOpen asks the drone for the same UDP video that VideoSocket receives
 * (one 0x01 byte to SocketUtil.HOST, port SocketUtil.VIDEO_PORT), joins the sliced frames of the
 * 22-byte-header packets on a thread of its own, and hands them to Java: videoInfoCb(width,
 * height) when the resolution code changes, then videoDataCb(frame, length) for each whole frame.
 */
#include <arpa/inet.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>
#include <jni.h>

#include "context.h"

#define HEADER 22
#define FRAME_MAX (512 * 1024)

/* alranix.ufo.sdk.utils.VideoUtil.RESOLUTIONS, which the resolution code (1-based) indexes. */
static const int resolutions[][2] = {{320, 240}, {640, 480}, {1280, 720}, {800, 600}, {1920, 1080}, {640, 360}};

typedef struct {
    JavaVM *vm;
    jobject sdk;
    jmethodID info_cb, data_cb;
    int sock;
    volatile int running;
    pthread_t thread;
    uint8_t frame[FRAME_MAX];
    int frame_len;
    int resolution;
} Bk;

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_bk_BKSDK_nativeInit(JNIEnv *env, jobject thiz) {
    Bk *bk = calloc(1, sizeof(Bk));
    (*env)->GetJavaVM(env, &bk->vm);
    bk->sock = -1;
    set_context(env, thiz, bk);
}

static void deliver_frame(Bk *bk, JNIEnv *env) {
    jbyteArray data = (*env)->NewByteArray(env, bk->frame_len);
    (*env)->SetByteArrayRegion(env, data, 0, bk->frame_len, (const jbyte *) bk->frame);
    (*env)->CallVoidMethod(env, bk->sdk, bk->data_cb, data, bk->frame_len);
    (*env)->DeleteLocalRef(env, data);
}

static void handle_packet(Bk *bk, JNIEnv *env, const uint8_t *p, int n) {
    if (n < HEADER || p[0] != 0x90 || (p[1] != 0x60 && p[1] != 0x65)) {
        return;
    }
    int len = p[20] | (p[21] << 8);
    if (HEADER + len > n) {
        return;
    }
    int code = p[14];
    if (code != bk->resolution && code >= 1 && code <= 6) {
        bk->resolution = code;
        (*env)->CallVoidMethod(env, bk->sdk, bk->info_cb, resolutions[code - 1][0], resolutions[code - 1][1]);
    }
    int sliced = (p[12] & 0x1c) == 0x1c;
    int part = p[13] & 0xe0;
    if (!sliced || part == 0x80) {
        bk->frame_len = 0;
    } else if (bk->frame_len < 0) {
        return; /* a start slice was lost: wait for the next frame */
    }
    if (bk->frame_len + len > FRAME_MAX) {
        bk->frame_len = -1;
        return;
    }
    memcpy(bk->frame + bk->frame_len, p + HEADER, len);
    bk->frame_len += len;
    if (!sliced || part == 0x40) {
        deliver_frame(bk, env);
        bk->frame_len = -1;
    }
}

static void *receive(void *arg) {
    Bk *bk = arg;
    JNIEnv *env;
    uint8_t buffer[32768];
    (*bk->vm)->AttachCurrentThread(bk->vm, (void **) &env, NULL);
    bk->frame_len = -1;
    while (bk->running) {
        ssize_t n = recv(bk->sock, buffer, sizeof(buffer), 0);
        if (n > 0) {
            handle_packet(bk, env, buffer, (int) n);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
            }
        }
    }
    (*bk->vm)->DetachCurrentThread(bk->vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_bk_BKSDK_nativeVideoOpen(JNIEnv *env, jobject thiz) {
    Bk *bk = get_context(env, thiz);
    if (bk == NULL || bk->running) {
        return;
    }
    jclass util = (*env)->FindClass(env, "alranix/ufo/sdk/utils/SocketUtil");
    jstring host = (jstring) (*env)->GetStaticObjectField(env, util,
            (*env)->GetStaticFieldID(env, util, "HOST", "Ljava/lang/String;"));
    jint port = (*env)->GetStaticIntField(env, util, (*env)->GetStaticFieldID(env, util, "VIDEO_PORT", "I"));
    const char *address = (*env)->GetStringUTFChars(env, host, NULL);
    struct sockaddr_in drone = {0};
    drone.sin_family = AF_INET;
    drone.sin_port = htons(port);
    int valid = inet_pton(AF_INET, address, &drone.sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, host, address);
    if (!valid) {
        return;
    }

    jclass cls = (*env)->GetObjectClass(env, thiz);
    bk->info_cb = (*env)->GetMethodID(env, cls, "videoInfoCb", "(II)V");
    bk->data_cb = (*env)->GetMethodID(env, cls, "videoDataCb", "([BI)V");
    bk->sdk = (*env)->NewGlobalRef(env, thiz);
    bk->sock = socket(AF_INET, SOCK_DGRAM, 0);
    struct timeval timeout = {0, 200 * 1000};
    setsockopt(bk->sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
    uint8_t hello = 0x01;
    sendto(bk->sock, &hello, 1, 0, (struct sockaddr *) &drone, sizeof(drone));
    bk->resolution = 0;
    bk->running = 1;
    pthread_create(&bk->thread, NULL, receive, bk);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_bk_BKSDK_nativeVideoClose(JNIEnv *env, jobject thiz) {
    Bk *bk = get_context(env, thiz);
    if (bk == NULL || !bk->running) {
        return;
    }
    bk->running = 0;
    pthread_join(bk->thread, NULL);
    close(bk->sock);
    bk->sock = -1;
    (*env)->DeleteGlobalRef(env, bk->sdk);
    bk->sdk = NULL;
}
