/*
 * Stand-in for the GL natives of libUFOSDK's video view (alranix.ufo.sdk.view.GLRGBView): a
 * renderer, which is not rebuilt here. The calls are accepted and draw nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_GLRGBView_glInit(JNIEnv *env, jobject thiz, jint w, jint h) {
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_GLRGBView_glDeinit(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_GLRGBView_glDraw(JNIEnv *env, jobject thiz,
        jbyteArray bytes, jint width, jint height) {
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_GLRGBView_glDraw2(JNIEnv *env, jobject thiz,
        jlong ptr, jint width, jint height) {
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_GLRGBView_glDualViewport(JNIEnv *env, jobject thiz, jboolean dual) {
}
