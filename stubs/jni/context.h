/*
 * Part of the native stand-ins in stubs/jni: keeps a native struct in the Java object's long
 * field mContext, as the Java classes of the SDK declare it.
 */
#ifndef UFO_STUB_CONTEXT_H
#define UFO_STUB_CONTEXT_H

#include <stdint.h>
#include <jni.h>

static inline jfieldID context_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "mContext", "J");
}

static inline void *get_context(JNIEnv *env, jobject thiz) {
    return (void *) (intptr_t) (*env)->GetLongField(env, thiz, context_field(env, thiz));
}

static inline void set_context(JNIEnv *env, jobject thiz, void *context) {
    (*env)->SetLongField(env, thiz, context_field(env, thiz), (jlong) (intptr_t) context);
}

#endif
