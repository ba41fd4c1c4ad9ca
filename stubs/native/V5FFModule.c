/*
 * Stand-in for the native libV5FFModule (com.v5.android.stream.FFPlayer and FFRecorder), written
 * from those Java callers and handing the work to Debian's libavformat, libavcodec and
 * libswresample.
 * Player: opens any URL libavformat opens (rtmp:// or a file), tells the listener it connected or
 * the error code FFPlayer defines, and hands back each audio packet decoded to 8 kHz mono 16-bit
 * PCM in a com.v5.android.stream.AVPacket.
 * Recorder: encodes NV21 frames and 16-bit PCM with the codecs FFRecorder names by their FLV codec
 * ids into an FLV container at the URL (an rtmp:// URL or a file).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <sys/time.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libswresample/swresample.h>
#include "common.h"

#define ERR_FILE_NOT_FOUND -2
#define ERR_READ_DATA_ERROR -5
#define ERR_CONNECT_FAIL -100
#define ERR_NOT_SUPPORT_AUDIO_FORMAT -102
#define ERR_OPEN_AUDIO_CODE_ERROR -104

static void notify(JNIEnv *env, jobject listener, const char *method, int error)
{
    if (!listener)
        return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    if (error)
        (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, cls, method, "(I)V"), error);
    else
        (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, cls, method, "()V"));
}

/* ---------------------------------------------------------------- player */

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *dec;
    SwrContext *swr;
    AVPacket *pkt;
    AVFrame *frame;
    int audio_index;
    int video_index;
} Player;

static void player_free(Player *p)
{
    if (!p)
        return;
    swr_free(&p->swr);
    avcodec_free_context(&p->dec);
    avformat_close_input(&p->fmt);
    av_packet_free(&p->pkt);
    av_frame_free(&p->frame);
    free(p);
}

JNIEXPORT jlong JNICALL Java_com_v5_android_stream_FFPlayer_ffPlayerPrepare(JNIEnv *env, jobject self,
        jstring url, jobject listener)
{
    Player *p = calloc(1, sizeof(Player));
    AVDictionary *opts = NULL;
    av_dict_set(&opts, "rw_timeout", "10000000", 0);
    const char *path = (*env)->GetStringUTFChars(env, url, NULL);
    int ret = avformat_open_input(&p->fmt, path, NULL, &opts);
    (*env)->ReleaseStringUTFChars(env, url, path);
    av_dict_free(&opts);
    if (ret < 0) {
        notify(env, listener, "onPlayError", ret == AVERROR(ENOENT) ? ERR_FILE_NOT_FOUND : ERR_CONNECT_FAIL);
        player_free(p);
        return 0;
    }
    if (avformat_find_stream_info(p->fmt, NULL) < 0) {
        notify(env, listener, "onPlayError", ERR_READ_DATA_ERROR);
        player_free(p);
        return 0;
    }
    p->video_index = av_find_best_stream(p->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    p->audio_index = av_find_best_stream(p->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    const AVCodec *codec = p->audio_index < 0 ? NULL
        : avcodec_find_decoder(p->fmt->streams[p->audio_index]->codecpar->codec_id);
    if (!codec) {
        notify(env, listener, "onPlayError", ERR_NOT_SUPPORT_AUDIO_FORMAT);
        player_free(p);
        return 0;
    }
    p->dec = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(p->dec, p->fmt->streams[p->audio_index]->codecpar);
    AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
    if (avcodec_open2(p->dec, codec, NULL) < 0
        || swr_alloc_set_opts2(&p->swr, &mono, AV_SAMPLE_FMT_S16, 8000, &p->dec->ch_layout,
                               p->dec->sample_fmt, p->dec->sample_rate, 0, NULL) < 0
        || swr_init(p->swr) < 0) {
        notify(env, listener, "onPlayError", ERR_OPEN_AUDIO_CODE_ERROR);
        player_free(p);
        return 0;
    }
    p->pkt = av_packet_alloc();
    p->frame = av_frame_alloc();
    notify(env, listener, "onPlayConnected", 0);
    return (jlong)(intptr_t)p;
}

JNIEXPORT jobject JNICALL Java_com_v5_android_stream_FFPlayer_ffPlayerReadAVPacket(JNIEnv *env, jobject self,
        jlong handle, jobject listener)
{
    Player *p = (Player *)(intptr_t)handle;
    int ret = av_read_frame(p->fmt, p->pkt);
    if (ret < 0) {
        if (ret != AVERROR_EOF)
            notify(env, listener, "onPlayError", ERR_READ_DATA_ERROR);
        return NULL;
    }
    int stream = p->pkt->stream_index;
    uint8_t *pcm = NULL;
    int size = 0;
    if (stream == p->audio_index && avcodec_send_packet(p->dec, p->pkt) >= 0) {
        while (avcodec_receive_frame(p->dec, p->frame) >= 0) {
            int out_samples = swr_get_out_samples(p->swr, p->frame->nb_samples);
            pcm = realloc(pcm, size + out_samples * 2);
            uint8_t *out = pcm + size;
            int got = swr_convert(p->swr, &out, out_samples, (const uint8_t **)p->frame->extended_data,
                                  p->frame->nb_samples);
            if (got > 0)
                size += got * 2;
            av_frame_unref(p->frame);
        }
    }
    av_packet_unref(p->pkt);
    jbyteArray data = (*env)->NewByteArray(env, size);
    if (size)
        (*env)->SetByteArrayRegion(env, data, 0, size, (const jbyte *)pcm);
    free(pcm);
    jclass cls = (*env)->FindClass(env, "com/v5/android/stream/AVPacket");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(III[BI)V");
    return (*env)->NewObject(env, cls, init, stream, p->audio_index, p->video_index, data, size);
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFPlayer_ffPlayerFree(JNIEnv *env, jobject self, jlong handle)
{
    player_free((Player *)(intptr_t)handle);
    return 0;
}

/* ---------------------------------------------------------------- recorder */

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *venc, *aenc;
    AVStream *vst, *ast;
    AVFrame *vframe, *aframe;
    AVPacket *pkt;
    SwrContext *swr;
    AVAudioFifo *fifo;
    int64_t start_ms, last_vpts, apts;
    pthread_mutex_t lock;
} Recorder;

static int64_t now_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (int64_t)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* FLV codec ids, as FFRecorder names them, to FFmpeg's. */
static enum AVCodecID audio_codec(int flv_id)
{
    return flv_id == 0x5 ? AV_CODEC_ID_NELLYMOSER : AV_CODEC_ID_NONE;
}

static enum AVCodecID video_codec(int flv_id)
{
    return flv_id == 0x2 ? AV_CODEC_ID_FLV1 : AV_CODEC_ID_NONE;
}

/* Encodes one frame (NULL flushes) and writes every packet it gives; caller holds the lock. */
static void write_encoded(Recorder *r, AVCodecContext *enc, AVStream *st, AVFrame *frame)
{
    if (avcodec_send_frame(enc, frame) < 0)
        return;
    while (avcodec_receive_packet(enc, r->pkt) >= 0) {
        av_packet_rescale_ts(r->pkt, enc->time_base, st->time_base);
        r->pkt->stream_index = st->index;
        av_interleaved_write_frame(r->fmt, r->pkt);
    }
}

static void recorder_free(Recorder *r)
{
    swr_free(&r->swr);
    if (r->fifo)
        av_audio_fifo_free(r->fifo);
    av_frame_free(&r->vframe);
    av_frame_free(&r->aframe);
    av_packet_free(&r->pkt);
    avcodec_free_context(&r->venc);
    avcodec_free_context(&r->aenc);
    if (r->fmt && r->fmt->pb)
        avio_closep(&r->fmt->pb);
    avformat_free_context(r->fmt);
    pthread_mutex_destroy(&r->lock);
    free(r);
}

JNIEXPORT jlong JNICALL Java_com_v5_android_stream_FFRecorder_ffRecordPrepare(JNIEnv *env, jobject self,
        jstring url, jint audioSourceSamples, jint audioSourceChannels, jint audioCodec, jint audioDestSamples,
        jint audioDestBitRate, jint audioDestChannels, jint videoCodec, jint videoSourceWidth,
        jint videoSourceHeight, jint videoDestWidth, jint videoDestHeight, jint videoFps, jint videoQmin,
        jint videoQmax, jint videoGopSize, jint videoBitRate, jint quality)
{
    /* Frames are encoded at the source size: FFRecorder makes the destination size follow it. */
    Recorder *r = calloc(1, sizeof(Recorder));
    pthread_mutex_init(&r->lock, NULL);
    const char *path = (*env)->GetStringUTFChars(env, url, NULL);
    int ok = avformat_alloc_output_context2(&r->fmt, NULL, "flv", path) >= 0
        && avio_open(&r->fmt->pb, path, AVIO_FLAG_WRITE) >= 0;
    (*env)->ReleaseStringUTFChars(env, url, path);
    if (!ok) {
        recorder_free(r);
        return 0;
    }
    int global = r->fmt->oformat->flags & AVFMT_GLOBALHEADER;
    r->venc = open_video_encoder(video_codec(videoCodec), videoSourceWidth, videoSourceHeight, videoBitRate,
                                 videoQmin, videoQmax, videoGopSize, (AVRational){1, 1000}, global);

    const AVCodec *acodec = avcodec_find_encoder(audio_codec(audioCodec));
    r->aenc = acodec ? avcodec_alloc_context3(acodec) : NULL;
    if (r->aenc) {
        r->aenc->sample_rate = audioDestSamples;
        r->aenc->sample_fmt = acodec->sample_fmts ? acodec->sample_fmts[0] : AV_SAMPLE_FMT_S16;
        r->aenc->bit_rate = audioDestBitRate;
        r->aenc->time_base = (AVRational){1, audioDestSamples};
        av_channel_layout_default(&r->aenc->ch_layout, audioDestChannels);
        if (global)
            r->aenc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
        if (avcodec_open2(r->aenc, acodec, NULL) < 0)
            avcodec_free_context(&r->aenc);
    }
    AVChannelLayout source_layout;
    av_channel_layout_default(&source_layout, audioSourceChannels);
    if (!r->venc || !r->aenc
        || swr_alloc_set_opts2(&r->swr, &r->aenc->ch_layout, r->aenc->sample_fmt, audioDestSamples,
                               &source_layout, AV_SAMPLE_FMT_S16, audioSourceSamples, 0, NULL) < 0
        || swr_init(r->swr) < 0) {
        recorder_free(r);
        return 0;
    }
    r->vst = avformat_new_stream(r->fmt, NULL);
    avcodec_parameters_from_context(r->vst->codecpar, r->venc);
    r->vst->time_base = r->venc->time_base;
    r->ast = avformat_new_stream(r->fmt, NULL);
    avcodec_parameters_from_context(r->ast->codecpar, r->aenc);
    r->ast->time_base = r->aenc->time_base;
    if (avformat_write_header(r->fmt, NULL) < 0) {
        recorder_free(r);
        return 0;
    }
    r->fifo = av_audio_fifo_alloc(r->aenc->sample_fmt, audioDestChannels, 4096);
    r->pkt = av_packet_alloc();
    r->vframe = av_frame_alloc();
    r->vframe->format = AV_PIX_FMT_YUV420P;
    r->vframe->width = videoSourceWidth;
    r->vframe->height = videoSourceHeight;
    av_frame_get_buffer(r->vframe, 0);
    r->aframe = av_frame_alloc();
    r->aframe->format = r->aenc->sample_fmt;
    r->aframe->nb_samples = r->aenc->frame_size ? r->aenc->frame_size : 1024;
    r->aframe->sample_rate = audioDestSamples;
    av_channel_layout_copy(&r->aframe->ch_layout, &r->aenc->ch_layout);
    av_frame_get_buffer(r->aframe, 0);
    r->start_ms = now_ms();
    r->last_vpts = -1;
    return (jlong)(intptr_t)r;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffEncodeVideo(JNIEnv *env, jobject self,
        jlong handle, jbyteArray data, jint length)
{
    Recorder *r = (Recorder *)(intptr_t)handle;
    if (!r || length < r->vframe->width * r->vframe->height * 3 / 2)
        return -1;
    pthread_mutex_lock(&r->lock);
    av_frame_make_writable(r->vframe);
    jbyte *nv21 = (*env)->GetByteArrayElements(env, data, NULL);
    nv21_to_yuv420p((const unsigned char *)nv21, r->vframe);
    (*env)->ReleaseByteArrayElements(env, data, nv21, JNI_ABORT);
    int64_t pts = now_ms() - r->start_ms;
    r->vframe->pts = r->last_vpts = pts > r->last_vpts ? pts : r->last_vpts + 1;
    write_encoded(r, r->venc, r->vst, r->vframe);
    pthread_mutex_unlock(&r->lock);
    return length;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffEncodeAudio(JNIEnv *env, jobject self,
        jlong handle, jbyteArray data, jint length)
{
    Recorder *r = (Recorder *)(intptr_t)handle;
    if (!r || length <= 0)
        return -1;
    pthread_mutex_lock(&r->lock);
    int in_samples = length / 2;
    int out_samples = swr_get_out_samples(r->swr, in_samples);
    uint8_t **converted = NULL;
    av_samples_alloc_array_and_samples(&converted, NULL, r->aenc->ch_layout.nb_channels, out_samples,
                                       r->aenc->sample_fmt, 0);
    jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
    const uint8_t *in = (const uint8_t *)pcm;
    int got = swr_convert(r->swr, converted, out_samples, &in, in_samples);
    (*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
    if (got > 0)
        av_audio_fifo_write(r->fifo, (void **)converted, got);
    av_freep(&converted[0]);
    av_freep(&converted);
    while (av_audio_fifo_size(r->fifo) >= r->aframe->nb_samples) {
        av_frame_make_writable(r->aframe);
        av_audio_fifo_read(r->fifo, (void **)r->aframe->data, r->aframe->nb_samples);
        r->aframe->pts = r->apts;
        r->apts += r->aframe->nb_samples;
        write_encoded(r, r->aenc, r->ast, r->aframe);
    }
    pthread_mutex_unlock(&r->lock);
    return length;
}

JNIEXPORT jint JNICALL Java_com_v5_android_stream_FFRecorder_ffFree(JNIEnv *env, jobject self, jlong handle)
{
    Recorder *r = (Recorder *)(intptr_t)handle;
    if (!r)
        return -1;
    pthread_mutex_lock(&r->lock);
    write_encoded(r, r->venc, r->vst, NULL);
    write_encoded(r, r->aenc, r->ast, NULL);
    av_write_trailer(r->fmt);
    pthread_mutex_unlock(&r->lock);
    recorder_free(r);
    return 0;
}
