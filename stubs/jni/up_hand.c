/*
 * Stand-in for libup_handSDK (alranix.ufo.sdk.view.UPHandView's natives), a hand detector whose
 * model can't be had or run here. It keeps the enable flags that the Java side queries and
 * detects nothing, so no hand callback is ever made.
 */
#include <stdlib.h>
#include <jni.h>

#include "context.h"

typedef struct {
    jboolean created;
    jboolean track;
    jboolean signal;
    jint signal_interval;
} Hand;

static Hand *hand(JNIEnv *env, jobject thiz) {
    Hand *h = get_context(env, thiz);
    if (h == NULL) {
        h = calloc(1, sizeof(Hand));
        set_context(env, thiz, h);
    }
    return h;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandInit(JNIEnv *env, jobject thiz) {
    hand(env, thiz);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandCreate(JNIEnv *env, jobject thiz,
        jobject assets, jobjectArray models, jlong ptr, jint track_w, jint track_h) {
    hand(env, thiz)->created = JNI_TRUE;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandDestroy(JNIEnv *env, jobject thiz) {
    free(get_context(env, thiz));
    set_context(env, thiz, NULL);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandTrackEnable(JNIEnv *env, jobject thiz,
        jboolean enable) {
    hand(env, thiz)->track = enable;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandSignalEnable(JNIEnv *env, jobject thiz,
        jboolean enable) {
    hand(env, thiz)->signal = enable;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandSignalInterval(JNIEnv *env, jobject thiz,
        jint frames) {
    hand(env, thiz)->signal_interval = frames;
}

JNIEXPORT jboolean JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeIsHandEnable(JNIEnv *env, jobject thiz) {
    return hand(env, thiz)->created;
}

JNIEXPORT jboolean JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeIsHandTrackEnable(JNIEnv *env, jobject thiz) {
    Hand *h = hand(env, thiz);
    return h->created && h->track;
}

JNIEXPORT jboolean JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeIsHandSignalEnable(JNIEnv *env, jobject thiz) {
    Hand *h = hand(env, thiz);
    return h->created && h->signal;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandSignalFrame(JNIEnv *env, jobject thiz, jint skip) {
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandSignalFrame2(JNIEnv *env, jobject thiz,
        jint skip, jfloat threshold) {
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandTrackFrame(JNIEnv *env, jobject thiz, jint skip) {
}
