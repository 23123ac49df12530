/*
 * Stand-in for the FFVideoScale natives of libUFOSDK (alranix.ufo.sdk.codec.FFVideoScale), which
 * can't be had: re-encodes the video of a recorded file at the given size with Debian's
 * libavformat, libavcodec and libswscale (MJPEG stays MJPEG, other video takes the output
 * container's default encoder); an audio track is copied as it is.
 */
#include <stdlib.h>
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>

#include "context.h"

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFVideoScale_initContext(JNIEnv *env, jobject thiz) {
    set_context(env, thiz, NULL);
}

typedef struct {
    AVFormatContext *in, *out;
    AVCodecContext *decoder, *encoder;
    struct SwsContext *sws;
    AVFrame *frame, *scaled;
    AVPacket *packet;
    int video_in, audio_in;
    AVStream *video_out, *audio_out;
} Scale;

static int encode(Scale *s, AVFrame *frame) {
    int ret = avcodec_send_frame(s->encoder, frame);
    while (ret >= 0) {
        ret = avcodec_receive_packet(s->encoder, s->packet);
        if (ret < 0) {
            break;
        }
        s->packet->stream_index = s->video_out->index;
        av_packet_rescale_ts(s->packet, s->encoder->time_base, s->video_out->time_base);
        ret = av_interleaved_write_frame(s->out, s->packet);
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

static int decode(Scale *s, AVPacket *packet) {
    int ret = avcodec_send_packet(s->decoder, packet);
    while (ret >= 0) {
        ret = avcodec_receive_frame(s->decoder, s->frame);
        if (ret < 0) {
            break;
        }
        s->sws = sws_getCachedContext(s->sws, s->frame->width, s->frame->height, s->frame->format,
                s->scaled->width, s->scaled->height, s->encoder->pix_fmt, SWS_BICUBIC, NULL, NULL, NULL);
        if (s->sws == NULL) {
            return -1;
        }
        av_frame_make_writable(s->scaled);
        sws_scale(s->sws, (const uint8_t *const *) s->frame->data, s->frame->linesize, 0,
                s->frame->height, s->scaled->data, s->scaled->linesize);
        s->scaled->pts = s->frame->best_effort_timestamp;
        av_frame_unref(s->frame);
        ret = encode(s, s->scaled);
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

static int open_streams(Scale *s, const char *src, const char *dst, int width, int height) {
    if (avformat_open_input(&s->in, src, NULL, NULL) < 0 || avformat_find_stream_info(s->in, NULL) < 0) {
        return -1;
    }
    s->video_in = av_find_best_stream(s->in, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    s->audio_in = av_find_best_stream(s->in, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    if (s->video_in < 0 || avformat_alloc_output_context2(&s->out, NULL, NULL, dst) < 0) {
        return -1;
    }
    AVStream *in = s->in->streams[s->video_in];
    const AVCodec *dec = avcodec_find_decoder(in->codecpar->codec_id);
    s->decoder = avcodec_alloc_context3(dec);
    avcodec_parameters_to_context(s->decoder, in->codecpar);
    if (avcodec_open2(s->decoder, dec, NULL) < 0) {
        return -1;
    }

    int mjpeg = in->codecpar->codec_id == AV_CODEC_ID_MJPEG;
    const AVCodec *enc = avcodec_find_encoder(mjpeg ? AV_CODEC_ID_MJPEG : s->out->oformat->video_codec);
    if (enc == NULL) {
        return -1;
    }
    s->encoder = avcodec_alloc_context3(enc);
    s->encoder->width = width;
    s->encoder->height = height;
    s->encoder->pix_fmt = mjpeg ? AV_PIX_FMT_YUVJ420P : AV_PIX_FMT_YUV420P;
    s->encoder->time_base = in->time_base;
    s->encoder->framerate = in->avg_frame_rate;
    s->encoder->bit_rate = (int64_t) width * height * 4;
    if (s->out->oformat->flags & AVFMT_GLOBALHEADER) {
        s->encoder->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    }
    if (avcodec_open2(s->encoder, enc, NULL) < 0) {
        return -1;
    }
    s->video_out = avformat_new_stream(s->out, NULL);
    avcodec_parameters_from_context(s->video_out->codecpar, s->encoder);
    s->video_out->time_base = s->encoder->time_base;
    if (s->audio_in >= 0) {
        s->audio_out = avformat_new_stream(s->out, NULL);
        avcodec_parameters_copy(s->audio_out->codecpar, s->in->streams[s->audio_in]->codecpar);
        s->audio_out->codecpar->codec_tag = 0;
        s->audio_out->time_base = s->in->streams[s->audio_in]->time_base;
    }

    s->frame = av_frame_alloc();
    s->scaled = av_frame_alloc();
    s->scaled->format = s->encoder->pix_fmt;
    s->scaled->width = width;
    s->scaled->height = height;
    s->packet = av_packet_alloc();
    if (av_frame_get_buffer(s->scaled, 0) < 0
            || avio_open(&s->out->pb, dst, AVIO_FLAG_WRITE) < 0
            || avformat_write_header(s->out, NULL) < 0) {
        return -1;
    }
    return 0;
}

static int scale(Scale *s) {
    int ret = 0;
    while (ret >= 0 && av_read_frame(s->in, s->packet) >= 0) {
        if (s->packet->stream_index == s->video_in) {
            ret = decode(s, s->packet);
            av_packet_unref(s->packet);
        } else if (s->packet->stream_index == s->audio_in) {
            AVRational from = s->in->streams[s->audio_in]->time_base;
            s->packet->stream_index = s->audio_out->index;
            av_packet_rescale_ts(s->packet, from, s->audio_out->time_base);
            ret = av_interleaved_write_frame(s->out, s->packet);
        } else {
            av_packet_unref(s->packet);
        }
    }
    if (ret >= 0) {
        ret = decode(s, NULL);
    }
    if (ret >= 0) {
        ret = encode(s, NULL);
    }
    if (ret >= 0) {
        ret = av_write_trailer(s->out);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFVideoScale_videoScale(JNIEnv *env, jobject thiz,
        jstring src_name, jstring dst_name, jint width, jint height) {
    if (src_name == NULL || dst_name == NULL || width <= 0 || height <= 0) {
        return -1;
    }
    const char *src = (*env)->GetStringUTFChars(env, src_name, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, dst_name, NULL);
    Scale s = {0};
    int ret = open_streams(&s, src, dst, width, height);
    if (ret >= 0) {
        ret = scale(&s);
    }
    if (s.out != NULL) {
        avio_closep(&s.out->pb);
        avformat_free_context(s.out);
    }
    avformat_close_input(&s.in);
    avcodec_free_context(&s.decoder);
    avcodec_free_context(&s.encoder);
    sws_freeContext(s.sws);
    av_frame_free(&s.frame);
    av_frame_free(&s.scaled);
    av_packet_free(&s.packet);
    (*env)->ReleaseStringUTFChars(env, src_name, src);
    (*env)->ReleaseStringUTFChars(env, dst_name, dst);
    return ret < 0 ? -1 : 0;
}
