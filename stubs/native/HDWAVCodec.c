/*
 * Stand-in for the native libHDWAVCodec (com.rensalia.HDWVideoRecorder and HDWAudioRecorder),
 * written from those Java callers. The coding is handed to Debian's libavcodec: FLV1 (Sorenson
 * H.263) from NV21 preview frames, Nellymoser 8 kHz mono from 16-bit PCM (256 samples a frame,
 * 64 bytes out). A handle is a pointer to the encoder's state.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include "common.h"

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    int64_t pts;
} Encoder;

static Encoder *encoder_new(AVCodecContext *ctx)
{
    Encoder *e = calloc(1, sizeof(Encoder));
    e->ctx = ctx;
    e->frame = av_frame_alloc();
    e->pkt = av_packet_alloc();
    return e;
}

static void encoder_free(Encoder *e)
{
    if (!e)
        return;
    av_frame_free(&e->frame);
    av_packet_free(&e->pkt);
    avcodec_free_context(&e->ctx);
    free(e);
}

/* Copies the packet into the Java buffer; its size, 0 when none was ready, -1 on error. */
static jint take_packet(JNIEnv *env, Encoder *e, int size, jbyteArray out, jint outSize)
{
    if (size <= 0)
        return size;
    if (size > outSize || size > (*env)->GetArrayLength(env, out)) {
        av_packet_unref(e->pkt);
        return -1;
    }
    (*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *)e->pkt->data);
    av_packet_unref(e->pkt);
    return size;
}

JNIEXPORT jlong JNICALL Java_com_rensalia_HDWVideoRecorder_CreateVideoEncoder(JNIEnv *env, jobject self,
        jint width, jint height, jint bitrate, jint minquan, jint maxquan, jint gopsize, jint threadCount)
{
    AVCodecContext *ctx = open_video_encoder(AV_CODEC_ID_FLV1, width, height, bitrate, minquan, maxquan,
                                             gopsize, (AVRational){1, 20}, 0);
    if (!ctx)
        return 0;
    Encoder *e = encoder_new(ctx);
    e->frame->format = AV_PIX_FMT_YUV420P;
    e->frame->width = width;
    e->frame->height = height;
    if (av_frame_get_buffer(e->frame, 0) < 0) {
        encoder_free(e);
        return 0;
    }
    return (jlong)(intptr_t)e;
}

JNIEXPORT jint JNICALL Java_com_rensalia_HDWVideoRecorder_EncodeVideoFrame(JNIEnv *env, jobject self,
        jlong handle, jbyteArray frameBuffer, jbyteArray encodedBuffer, jint encodingBufferSize)
{
    Encoder *e = (Encoder *)(intptr_t)handle;
    if (!e || (*env)->GetArrayLength(env, frameBuffer) < e->ctx->width * e->ctx->height * 3 / 2)
        return -1;
    if (av_frame_make_writable(e->frame) < 0)
        return -1;
    jbyte *nv21 = (*env)->GetByteArrayElements(env, frameBuffer, NULL);
    nv21_to_yuv420p((const unsigned char *)nv21, e->frame);
    (*env)->ReleaseByteArrayElements(env, frameBuffer, nv21, JNI_ABORT);
    e->frame->pts = e->pts++;
    return take_packet(env, e, encode_one(e->ctx, e->frame, e->pkt), encodedBuffer, encodingBufferSize);
}

JNIEXPORT void JNICALL Java_com_rensalia_HDWVideoRecorder_ReleaseVideoEncoder(JNIEnv *env, jobject self, jlong handle)
{
    encoder_free((Encoder *)(intptr_t)handle);
}

JNIEXPORT jlong JNICALL Java_com_rensalia_HDWAudioRecorder_CreateAudioEncoder(JNIEnv *env, jobject self,
        jint frameSize, jint channels)
{
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_NELLYMOSER);
    AVCodecContext *ctx = codec ? avcodec_alloc_context3(codec) : NULL;
    if (!ctx)
        return 0;
    ctx->sample_rate = 8000;
    ctx->sample_fmt = AV_SAMPLE_FMT_FLT;
    av_channel_layout_default(&ctx->ch_layout, channels);
    if (avcodec_open2(ctx, codec, NULL) < 0 || frameSize / 2 / channels != ctx->frame_size) {
        avcodec_free_context(&ctx);
        return 0;
    }
    Encoder *e = encoder_new(ctx);
    e->frame->format = AV_SAMPLE_FMT_FLT;
    e->frame->nb_samples = ctx->frame_size;
    e->frame->sample_rate = 8000;
    av_channel_layout_copy(&e->frame->ch_layout, &ctx->ch_layout);
    if (av_frame_get_buffer(e->frame, 0) < 0) {
        encoder_free(e);
        return 0;
    }
    return (jlong)(intptr_t)e;
}

JNIEXPORT jint JNICALL Java_com_rensalia_HDWAudioRecorder_EncodeAudioFrame(JNIEnv *env, jobject self,
        jlong handle, jbyteArray pcmBuffer, jint pcmDataSize, jbyteArray encodedBuffer, jint outputSize)
{
    Encoder *e = (Encoder *)(intptr_t)handle;
    int samples = e ? e->ctx->frame_size * e->ctx->ch_layout.nb_channels : 0;
    if (!e || pcmDataSize < samples * 2 || (*env)->GetArrayLength(env, pcmBuffer) < samples * 2)
        return -1;
    if (av_frame_make_writable(e->frame) < 0)
        return -1;
    jbyte *pcm = (*env)->GetByteArrayElements(env, pcmBuffer, NULL);
    float *dst = (float *)e->frame->data[0];
    for (int i = 0; i < samples; i++) {
        int16_t s = (int16_t)((uint8_t)pcm[2 * i] | ((uint8_t)pcm[2 * i + 1] << 8));
        dst[i] = s / 32768.0f;
    }
    (*env)->ReleaseByteArrayElements(env, pcmBuffer, pcm, JNI_ABORT);
    e->frame->pts = e->pts;
    e->pts += e->ctx->frame_size;
    return take_packet(env, e, encode_one(e->ctx, e->frame, e->pkt), encodedBuffer, outputSize);
}

JNIEXPORT void JNICALL Java_com_rensalia_HDWAudioRecorder_ReleaseAudioEncoder(JNIEnv *env, jobject self, jlong handle)
{
    encoder_free((Encoder *)(intptr_t)handle);
}
