/* Shared by the native stand-ins: NV21 camera frames into FFmpeg's YUV420P, and PCM to float. */
#ifndef STUBS_COMMON_H
#define STUBS_COMMON_H

#include <libavcodec/avcodec.h>
#include <string.h>

/* Copies an NV21 frame (Y plane, then interleaved V and U) into a YUV420P frame. */
static inline void nv21_to_yuv420p(const unsigned char *nv21, AVFrame *frame)
{
    int w = frame->width, h = frame->height, x, y;
    for (y = 0; y < h; y++)
        memcpy(frame->data[0] + y * frame->linesize[0], nv21 + y * w, w);
    const unsigned char *vu = nv21 + w * h;
    for (y = 0; y < h / 2; y++) {
        for (x = 0; x < w / 2; x++) {
            frame->data[2][y * frame->linesize[2] + x] = vu[y * w + 2 * x];
            frame->data[1][y * frame->linesize[1] + x] = vu[y * w + 2 * x + 1];
        }
    }
}

/* A video encoder for width x height YUV420P frames, or NULL. */
static inline AVCodecContext *open_video_encoder(enum AVCodecID id, int width, int height, int bitrate,
                                                 int qmin, int qmax, int gop, AVRational time_base, int global_header)
{
    const AVCodec *codec = avcodec_find_encoder(id);
    AVCodecContext *ctx = codec ? avcodec_alloc_context3(codec) : NULL;
    if (!ctx)
        return NULL;
    ctx->width = width;
    ctx->height = height;
    ctx->pix_fmt = AV_PIX_FMT_YUV420P;
    ctx->time_base = time_base;
    ctx->bit_rate = bitrate;
    ctx->qmin = qmin;
    ctx->qmax = qmax;
    ctx->gop_size = gop;
    ctx->thread_count = 1;
    if (global_header)
        ctx->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(ctx, codec, NULL) < 0)
        avcodec_free_context(&ctx);
    return ctx;
}

/* Sends one frame (NULL flushes) and takes one packet; its size, 0 when none is ready, -1 on error. */
static inline int encode_one(AVCodecContext *ctx, AVFrame *frame, AVPacket *pkt)
{
    int ret = avcodec_send_frame(ctx, frame);
    if (ret < 0 && ret != AVERROR_EOF)
        return -1;
    ret = avcodec_receive_packet(ctx, pkt);
    if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF)
        return 0;
    return ret < 0 ? -1 : pkt->size;
}

#endif
