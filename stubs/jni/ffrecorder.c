/*
 * Stand-in for the FFRecorder natives of libUFOSDK (alranix.ufo.sdk.codec.FFRecorder), which can't
 * be had: copies the received MJPEG or H.264 frames unchanged into the .avi or .mp4 file that
 * VideoRecordThread names, through Debian's libavformat. With audio, the decoded mono PCM (8 kHz
 * unless setAudioFrame gives another rate) goes in as PCM (.avi) or is encoded as AAC (.mp4).
 */
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>

#include "context.h"

#define AUDIO_RATE 8000

typedef struct {
    AVFormatContext *format;
    AVStream *video, *audio;
    AVCodecContext *aac; /* only for .mp4 */
    AVFrame *audio_frame;
    AVPacket *packet;
    int fps;
    int audio_rate; /* audio frames (one sample each, mono) per second */
    int64_t video_pts, audio_pts;
    int header_written;
} Recorder;

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_initContext(JNIEnv *env, jobject thiz) {
    Recorder *r = calloc(1, sizeof(Recorder));
    r->fps = 20;
    r->audio_rate = AUDIO_RATE;
    set_context(env, thiz, r);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_setVideoFrame(JNIEnv *env, jobject thiz, jint frame) {
    Recorder *r = get_context(env, thiz);
    if (r != NULL && frame > 0) {
        r->fps = frame;
    }
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_setAudioFrame(JNIEnv *env, jobject thiz, jint frame) {
    Recorder *r = get_context(env, thiz);
    if (r != NULL && frame > 0) {
        r->audio_rate = frame;
    }
}

static int add_audio(Recorder *r) {
    r->audio = avformat_new_stream(r->format, NULL);
    AVCodecParameters *par = r->audio->codecpar;
    if (strcmp(r->format->oformat->name, "avi") == 0) {
        par->codec_type = AVMEDIA_TYPE_AUDIO;
        par->codec_id = AV_CODEC_ID_PCM_S16LE;
        par->sample_rate = r->audio_rate;
        av_channel_layout_default(&par->ch_layout, 1);
        par->bits_per_coded_sample = 16;
        par->block_align = 2;
        par->bit_rate = r->audio_rate * 16;
        r->audio->time_base = (AVRational) {1, r->audio_rate};
        return 0;
    }
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    r->aac = avcodec_alloc_context3(codec);
    r->aac->sample_fmt = AV_SAMPLE_FMT_FLTP;
    r->aac->sample_rate = r->audio_rate;
    av_channel_layout_default(&r->aac->ch_layout, 1);
    r->aac->bit_rate = 32000;
    r->aac->time_base = (AVRational) {1, r->audio_rate};
    if (r->format->oformat->flags & AVFMT_GLOBALHEADER) {
        r->aac->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    }
    if (avcodec_open2(r->aac, codec, NULL) < 0) {
        return -1;
    }
    avcodec_parameters_from_context(par, r->aac);
    r->audio->time_base = r->aac->time_base;
    r->audio_frame = av_frame_alloc();
    r->audio_frame->format = r->aac->sample_fmt;
    r->audio_frame->nb_samples = r->aac->frame_size;
    av_channel_layout_copy(&r->audio_frame->ch_layout, &r->aac->ch_layout);
    av_frame_get_buffer(r->audio_frame, 0);
    r->audio_frame->nb_samples = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_initRecorder(JNIEnv *env, jobject thiz,
        jstring name, jint codec, jint width, jint height, jboolean with_audio) {
    Recorder *r = get_context(env, thiz);
    if (r == NULL || r->format != NULL || name == NULL) {
        return -1;
    }
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    int ret = avformat_alloc_output_context2(&r->format, NULL, NULL, path);
    if (ret >= 0) {
        r->video = avformat_new_stream(r->format, NULL);
        r->video->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
        r->video->codecpar->codec_id = codec == 0 ? AV_CODEC_ID_MJPEG : AV_CODEC_ID_H264;
        r->video->codecpar->width = width;
        r->video->codecpar->height = height;
        r->video->time_base = (AVRational) {1, r->fps};
        r->video->avg_frame_rate = (AVRational) {r->fps, 1};
        if (with_audio) {
            ret = add_audio(r);
        }
    }
    if (ret >= 0) {
        ret = avio_open(&r->format->pb, path, AVIO_FLAG_WRITE);
    }
    (*env)->ReleaseStringUTFChars(env, name, path);
    r->packet = av_packet_alloc();
    return ret < 0 ? -1 : 1;
}

/* The NAL units in front of the first slice of an Annex-B frame: its SPS and PPS. */
static int parameter_sets_length(const uint8_t *data, int length) {
    for (int i = 0; i + 4 < length; i++) {
        if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
            int type = data[i + 3] & 0x1f;
            if (type == 1 || type == 5) {
                return (i > 0 && data[i - 1] == 0) ? i - 1 : i;
            }
        }
    }
    return 0;
}

static int has_idr(const uint8_t *data, int length) {
    for (int i = 0; i + 3 < length; i++) {
        if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1 && (data[i + 3] & 0x1f) == 5) {
            return 1;
        }
    }
    return 0;
}

static int write_header(Recorder *r, const uint8_t *data, int length) {
    AVCodecParameters *par = r->video->codecpar;
    if (par->codec_id == AV_CODEC_ID_H264) {
        int sets = parameter_sets_length(data, length);
        if (sets == 0) {
            return -1;
        }
        par->extradata = av_mallocz(sets + AV_INPUT_BUFFER_PADDING_SIZE);
        memcpy(par->extradata, data, sets);
        par->extradata_size = sets;
    }
    if (avformat_write_header(r->format, NULL) < 0) {
        return -1;
    }
    r->header_written = 1;
    return 0;
}

static void write_packet(Recorder *r, AVStream *stream, AVRational time_base) {
    r->packet->stream_index = stream->index;
    av_packet_rescale_ts(r->packet, time_base, stream->time_base);
    av_interleaved_write_frame(r->format, r->packet);
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_recordVideo(JNIEnv *env, jobject thiz,
        jbyteArray data, jint length) {
    Recorder *r = get_context(env, thiz);
    if (r == NULL || r->format == NULL || length <= 0 || av_new_packet(r->packet, length) < 0) {
        return;
    }
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) r->packet->data);
    if (!r->header_written && write_header(r, r->packet->data, length) < 0) {
        av_packet_unref(r->packet);
        return;
    }
    if (r->video->codecpar->codec_id == AV_CODEC_ID_MJPEG || has_idr(r->packet->data, length)) {
        r->packet->flags |= AV_PKT_FLAG_KEY;
    }
    r->packet->pts = r->packet->dts = r->video_pts++;
    r->packet->duration = 1;
    write_packet(r, r->video, (AVRational) {1, r->fps});
}

static void drain_aac(Recorder *r, AVFrame *frame) {
    if (avcodec_send_frame(r->aac, frame) < 0) {
        return;
    }
    while (avcodec_receive_packet(r->aac, r->packet) == 0) {
        write_packet(r, r->audio, r->aac->time_base);
    }
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_recordAudio(JNIEnv *env, jobject thiz,
        jbyteArray data, jint length) {
    Recorder *r = get_context(env, thiz);
    if (r == NULL || r->audio == NULL || !r->header_written || length < 2) {
        return -1;
    }
    jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
    int samples = length / 2;
    if (r->aac == NULL) {
        if (av_new_packet(r->packet, samples * 2) == 0) {
            memcpy(r->packet->data, pcm, samples * 2);
            r->packet->pts = r->packet->dts = r->audio_pts;
            r->packet->duration = samples;
            write_packet(r, r->audio, (AVRational) {1, r->audio_rate});
        }
        r->audio_pts += samples;
    } else {
        for (int i = 0; i < samples; i++) {
            AVFrame *frame = r->audio_frame;
            int16_t sample = (int16_t) ((uint8_t) pcm[2 * i] | ((uint8_t) pcm[2 * i + 1] << 8));
            ((float *) frame->data[0])[frame->nb_samples++] = sample / 32768.0f;
            if (frame->nb_samples == r->aac->frame_size) {
                frame->pts = r->audio_pts;
                r->audio_pts += frame->nb_samples;
                drain_aac(r, frame);
                av_frame_make_writable(frame);
                frame->nb_samples = 0;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
    return 0;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFRecorder_deinitRecorder(JNIEnv *env, jobject thiz) {
    Recorder *r = get_context(env, thiz);
    if (r == NULL) {
        return;
    }
    set_context(env, thiz, NULL);
    if (r->format != NULL) {
        if (r->header_written) {
            if (r->aac != NULL) {
                drain_aac(r, NULL);
            }
            av_write_trailer(r->format);
        }
        avio_closep(&r->format->pb);
        avformat_free_context(r->format);
    }
    avcodec_free_context(&r->aac);
    av_frame_free(&r->audio_frame);
    av_packet_free(&r->packet);
    free(r);
}
