/*
 * Stand-in for the FFDecoder natives of libUFOSDK (alranix.ufo.sdk.codec.FFDecoder), which can't
 * be had: decodes MJPEG, H.264 and H.265 frames with Debian's libavcodec, converts each decoded
 * frame with libswscale to RGB24 or YUV420P at the size given to initDecoder, keeps it in one
 * buffer whose address getDecodedDataPtr returns, and writes that frame as JPEG on snapshot.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

#include "context.h"

typedef struct {
    AVCodecContext *codec;
    AVPacket *packet;
    AVFrame *frame;
    struct SwsContext *sws;
    enum AVPixelFormat out_format;
    int width, height;
    uint8_t *out; /* the last decoded frame, width x height in out_format */
    int out_size;
    int have_frame;
} Decoder;

static enum AVCodecID codec_of(int type) {
    switch (type) {
        case 0: return AV_CODEC_ID_MJPEG;
        case 1: return AV_CODEC_ID_H264;
        case 2: return AV_CODEC_ID_HEVC;
        default: return AV_CODEC_ID_NONE;
    }
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_initDecoder(JNIEnv *env, jobject thiz,
        jint type, jint format, jint width, jint height) {
    const AVCodec *codec = avcodec_find_decoder(codec_of(type));
    if (codec == NULL || width <= 0 || height <= 0 || (format != 0 && format != 1)) {
        return -1;
    }
    Decoder *d = calloc(1, sizeof(Decoder));
    d->codec = avcodec_alloc_context3(codec);
    if (avcodec_open2(d->codec, codec, NULL) < 0) {
        avcodec_free_context(&d->codec);
        free(d);
        return -1;
    }
    d->packet = av_packet_alloc();
    d->frame = av_frame_alloc();
    d->out_format = format == 0 ? AV_PIX_FMT_RGB24 : AV_PIX_FMT_YUV420P;
    d->width = width;
    d->height = height;
    d->out_size = av_image_get_buffer_size(d->out_format, width, height, 1);
    d->out = av_mallocz(d->out_size);
    set_context(env, thiz, d);
    return 1;
}

/* Converts src (any format and size) into dst, a packed buffer of fmt at width x height. */
int convert_frame(struct SwsContext **sws, const AVFrame *src, uint8_t *dst, enum AVPixelFormat fmt,
        int width, int height) {
    uint8_t *planes[4];
    int lines[4];
    *sws = sws_getCachedContext(*sws, src->width, src->height, src->format, width, height, fmt,
            SWS_BILINEAR, NULL, NULL, NULL);
    if (*sws == NULL) {
        return -1;
    }
    av_image_fill_arrays(planes, lines, dst, fmt, width, height, 1);
    sws_scale(*sws, (const uint8_t *const *) src->data, src->linesize, 0, src->height, planes, lines);
    return 0;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_decode(JNIEnv *env, jobject thiz,
        jbyteArray data, jint length) {
    Decoder *d = get_context(env, thiz);
    if (d == NULL || length <= 0) {
        return -1;
    }
    if (av_new_packet(d->packet, length) < 0) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) d->packet->data);
    int ret = avcodec_send_packet(d->codec, d->packet);
    av_packet_unref(d->packet);
    if (ret < 0) {
        return ret;
    }
    int decoded = 0;
    while (avcodec_receive_frame(d->codec, d->frame) == 0) {
        if (convert_frame(&d->sws, d->frame, d->out, d->out_format, d->width, d->height) == 0) {
            decoded = d->out_size;
            d->have_frame = 1;
        }
        av_frame_unref(d->frame);
    }
    return decoded;
}

JNIEXPORT jlong JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_getDecodedDataPtr(JNIEnv *env, jobject thiz) {
    Decoder *d = get_context(env, thiz);
    return d == NULL ? 0 : (jlong) (intptr_t) d->out;
}

/* Encodes a width x height picture in format fmt as one JPEG file. */
int write_jpeg(const char *name, const uint8_t *pixels, enum AVPixelFormat fmt, int width, int height) {
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
    AVCodecContext *enc = avcodec_alloc_context3(codec);
    AVFrame *src = av_frame_alloc(), *yuv = av_frame_alloc();
    AVPacket *packet = av_packet_alloc();
    struct SwsContext *sws = NULL;
    int ret = -1;

    enc->width = width;
    enc->height = height;
    enc->pix_fmt = AV_PIX_FMT_YUVJ420P;
    enc->time_base = (AVRational) {1, 25};
    src->format = fmt;
    src->width = width;
    src->height = height;
    av_image_fill_arrays(src->data, src->linesize, pixels, fmt, width, height, 1);
    yuv->format = enc->pix_fmt;
    yuv->width = width;
    yuv->height = height;
    if (avcodec_open2(enc, codec, NULL) == 0 && av_frame_get_buffer(yuv, 0) == 0) {
        sws = sws_getContext(width, height, fmt, width, height, enc->pix_fmt, SWS_BILINEAR, NULL, NULL, NULL);
        sws_scale(sws, (const uint8_t *const *) src->data, src->linesize, 0, height, yuv->data, yuv->linesize);
        if (avcodec_send_frame(enc, yuv) == 0 && avcodec_receive_packet(enc, packet) == 0) {
            FILE *file = fopen(name, "wb");
            if (file != NULL) {
                ret = fwrite(packet->data, 1, packet->size, file) == (size_t) packet->size ? 0 : -1;
                fclose(file);
            }
        }
    }
    sws_freeContext(sws);
    av_packet_free(&packet);
    av_frame_free(&src);
    av_frame_free(&yuv);
    avcodec_free_context(&enc);
    return ret;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_snapshot(JNIEnv *env, jobject thiz, jstring name) {
    Decoder *d = get_context(env, thiz);
    if (d == NULL || !d->have_frame || name == NULL) {
        return -1;
    }
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    int ret = write_jpeg(path, d->out, d->out_format, d->width, d->height);
    (*env)->ReleaseStringUTFChars(env, name, path);
    return ret;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_deinitDecoder(JNIEnv *env, jobject thiz) {
    Decoder *d = get_context(env, thiz);
    if (d == NULL) {
        return;
    }
    set_context(env, thiz, NULL);
    sws_freeContext(d->sws);
    av_frame_free(&d->frame);
    av_packet_free(&d->packet);
    avcodec_free_context(&d->codec);
    av_free(d->out);
    free(d);
}
