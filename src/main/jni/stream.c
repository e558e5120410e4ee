/*
 * The streaming engine: capture through OpenSL ES with the input gain and levels, Ogg Vorbis encoding
 * (libvorbisenc, libogg) on its own thread, sent with libshout to the Icecast mount that autoconfig gave.
 * Captured samples wait for the encoder in a send buffer that holds the set duration.
 */
#include "liveshout.h"

#include <SLES/OpenSLES.h>
#include <math.h>
#include <shout/shout.h>
#include <stdlib.h>
#include <string.h>
#include <vorbis/vorbisenc.h>

#define CHUNK_FRAMES 1024
#define MONITOR_BUFFERS 4

static struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    SLObjectItf engine, mix, recorder, player;
    SLEngineItf engineItf;
    SLRecordItf recordItf;
    SLPlayItf playItf;
    SLAndroidSimpleBufferQueueItf recordQueue, playQueue;
    int rate, channels;
    float quality;
    int16_t *capture[2], *monitor[MONITOR_BUFFERS];
    size_t capture_frames;
    int capture_index, monitor_index;
    int16_t *ring;
    size_t ring_capacity, ring_head, ring_count;
    volatile int running, encoding, mounted, monitoring, playing;
    int restarting; /* stopped while live and not started again since: a restart that failed still ends a live stream */
    float gain, levels[2];
    shout_t *shout;
    pthread_t encoder;
} s = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER, .gain = 1, .levels = { LEVEL_MIN, LEVEL_MIN } };

static void destroy(SLObjectItf *object) {
    if (*object)
        (**object)->Destroy(*object);
    *object = NULL;
}

/* The recorder hands over each 20 ms buffer: gain, levels, monitoring, then into the send buffer. */
static void on_captured(SLAndroidSimpleBufferQueueItf queue, void *context) {
    int16_t *buffer = s.capture[s.capture_index];
    s.capture_index ^= 1;
    size_t samples = s.capture_frames * s.channels;
    double squares[2] = { 0, 0 };
    for (size_t i = 0; i < samples; i++) {
        float v = buffer[i] * s.gain;
        buffer[i] = (int16_t) fmaxf(-32768, fminf(32767, v));
        squares[i % s.channels] += (double) buffer[i] * buffer[i];
    }

    pthread_mutex_lock(&s.lock);
    for (int ch = 0; ch < 2; ch++)
        s.levels[ch] = level_from_rms(sqrt(squares[ch < s.channels ? ch : 0] / s.capture_frames));
    size_t frames = s.capture_frames;
    if (frames > s.ring_capacity - s.ring_count)
        frames = s.ring_capacity - s.ring_count;
    for (size_t f = 0; f < frames; f++) {
        size_t tail = (s.ring_head + s.ring_count + f) % s.ring_capacity;
        memcpy(s.ring + tail * s.channels, buffer + f * s.channels, s.channels * sizeof(int16_t));
    }
    s.ring_count += frames;
    pthread_cond_broadcast(&s.cond);
    pthread_mutex_unlock(&s.lock);

    if (s.monitoring) {
        int16_t *copy = s.monitor[s.monitor_index++ % MONITOR_BUFFERS];
        memcpy(copy, buffer, samples * sizeof(int16_t));
        (*s.playQueue)->Enqueue(s.playQueue, copy, samples * sizeof(int16_t));
    }
    if (s.running)
        (*queue)->Enqueue(queue, buffer, samples * sizeof(int16_t));
}

static void send_page(ogg_page *page) {
    if (!s.mounted)
        return;
    if (shout_send(s.shout, page->header, page->header_len) != SHOUTERR_SUCCESS ||
        shout_send(s.shout, page->body, page->body_len) != SHOUTERR_SUCCESS) {
        set_last_error("Connection to the streaming server lost: %s", shout_get_error(s.shout));
        s.mounted = 0;
    }
}

static void *encode_run(void *arg) {
    vorbis_info vi;
    vorbis_comment vc;
    vorbis_dsp_state vd;
    vorbis_block vb;
    ogg_stream_state os;
    ogg_page page;
    ogg_packet packet, header, comments, codebooks;
    int16_t chunk[CHUNK_FRAMES * 2];

    vorbis_info_init(&vi);
    if (vorbis_encode_init_vbr(&vi, s.channels, s.rate, s.quality) != 0) {
        set_last_error("The audio encoder refuses %d Hz, %d channel(s), quality %.1f", s.rate, s.channels, s.quality);
        vorbis_info_clear(&vi);
        s.encoding = 0;
        return NULL;
    }
    vorbis_comment_init(&vc);
    vorbis_comment_add_tag(&vc, "ENCODER", app_name);
    vorbis_analysis_init(&vd, &vi);
    vorbis_block_init(&vd, &vb);
    ogg_stream_init(&os, rand());
    vorbis_analysis_headerout(&vd, &vc, &header, &comments, &codebooks);
    ogg_stream_packetin(&os, &header);
    ogg_stream_packetin(&os, &comments);
    ogg_stream_packetin(&os, &codebooks);
    while (ogg_stream_flush(&os, &page))
        send_page(&page);

    for (int end = 0; !end;) {
        pthread_mutex_lock(&s.lock);
        while (s.ring_count == 0 && s.running)
            pthread_cond_wait(&s.cond, &s.lock);
        size_t frames = s.ring_count < CHUNK_FRAMES ? s.ring_count : CHUNK_FRAMES;
        for (size_t f = 0; f < frames; f++)
            memcpy(chunk + f * s.channels, s.ring + ((s.ring_head + f) % s.ring_capacity) * s.channels, s.channels * sizeof(int16_t));
        s.ring_head = (s.ring_head + frames) % s.ring_capacity;
        s.ring_count -= frames;
        end = frames == 0 && !s.running;
        pthread_mutex_unlock(&s.lock);

        if (end)
            vorbis_analysis_wrote(&vd, 0);
        else {
            float **buffer = vorbis_analysis_buffer(&vd, frames);
            for (size_t f = 0; f < frames; f++)
                for (int ch = 0; ch < s.channels; ch++)
                    buffer[ch][f] = chunk[f * s.channels + ch] / 32768.0f;
            vorbis_analysis_wrote(&vd, frames);
        }
        while (vorbis_analysis_blockout(&vd, &vb) == 1) {
            vorbis_analysis(&vb, NULL);
            vorbis_bitrate_addblock(&vb);
            while (vorbis_bitrate_flushpacket(&vd, &packet)) {
                ogg_stream_packetin(&os, &packet);
                while (ogg_stream_pageout(&os, &page))
                    send_page(&page);
            }
        }
    }
    while (ogg_stream_flush(&os, &page))
        send_page(&page);

    ogg_stream_clear(&os);
    vorbis_block_clear(&vb);
    vorbis_dsp_clear(&vd);
    vorbis_comment_clear(&vc);
    vorbis_info_clear(&vi);
    s.encoding = 0;
    return NULL;
}

/* Prepares capture and the connection with the current settings; streamStart may then run more than once. */
JNIEXPORT jboolean JNICALL LIVESHOUT(streamInit)(JNIEnv *env, jclass cls) {
    if (s.running)
        return JNI_TRUE;
    if (config.id == 0) {
        set_last_error("The stream is not configured: log in on the Config tab");
        return JNI_FALSE;
    }
    destroy(&s.recorder);
    destroy(&s.player);
    destroy(&s.mix);
    if (!s.engine) {
        slCreateEngine(&s.engine, 0, NULL, 0, NULL, NULL);
        (*s.engine)->Realize(s.engine, SL_BOOLEAN_FALSE);
        (*s.engine)->GetInterface(s.engine, SL_IID_ENGINE, &s.engineItf);
    }
    s.rate = config.rate;
    s.channels = config.channels;
    s.quality = config.quality;

    SLDataFormat_PCM format = { SL_DATAFORMAT_PCM, s.channels, s.rate * 1000, SL_PCMSAMPLEFORMAT_FIXED_16, 16,
                                s.channels == 2 ? SL_SPEAKER_FRONT_LEFT | SL_SPEAKER_FRONT_RIGHT : SL_SPEAKER_FRONT_CENTER,
                                SL_BYTEORDER_LITTLEENDIAN };
    SLDataLocator_IODevice device = { SL_DATALOCATOR_IODEVICE, SL_IODEVICE_AUDIOINPUT, SL_DEFAULTDEVICEID_AUDIOINPUT, NULL };
    SLDataLocator_AndroidSimpleBufferQueue queue = { SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE, 2 };
    SLDataSource microphone = { &device, NULL };
    SLDataSink captured = { &queue, &format };
    const SLInterfaceID ids[] = { SL_IID_ANDROIDSIMPLEBUFFERQUEUE };
    const SLboolean required[] = { SL_BOOLEAN_TRUE };
    if ((*s.engineItf)->CreateAudioRecorder(s.engineItf, &s.recorder, &microphone, &captured, 1, ids, required) != SL_RESULT_SUCCESS) {
        set_last_error("The microphone refuses %d Hz with %d channel(s)", s.rate, s.channels);
        return JNI_FALSE;
    }
    (*s.recorder)->Realize(s.recorder, SL_BOOLEAN_FALSE);
    (*s.recorder)->GetInterface(s.recorder, SL_IID_RECORD, &s.recordItf);
    (*s.recorder)->GetInterface(s.recorder, SL_IID_ANDROIDSIMPLEBUFFERQUEUE, &s.recordQueue);
    (*s.recordQueue)->RegisterCallback(s.recordQueue, on_captured, NULL);

    (*s.engineItf)->CreateOutputMix(s.engineItf, &s.mix, 0, NULL, NULL);
    (*s.mix)->Realize(s.mix, SL_BOOLEAN_FALSE);
    SLDataLocator_OutputMix output = { SL_DATALOCATOR_OUTPUTMIX, s.mix };
    SLDataSource monitored = { &queue, &format };
    SLDataSink speaker = { &output, NULL };
    (*s.engineItf)->CreateAudioPlayer(s.engineItf, &s.player, &monitored, &speaker, 1, ids, required);
    (*s.player)->Realize(s.player, SL_BOOLEAN_FALSE);
    (*s.player)->GetInterface(s.player, SL_IID_PLAY, &s.playItf);
    (*s.player)->GetInterface(s.player, SL_IID_ANDROIDSIMPLEBUFFERQUEUE, &s.playQueue);

    s.capture_frames = s.rate / 50;
    for (int i = 0; i < 2; i++)
        s.capture[i] = realloc(s.capture[i], s.capture_frames * s.channels * sizeof(int16_t));
    for (int i = 0; i < MONITOR_BUFFERS; i++)
        s.monitor[i] = realloc(s.monitor[i], s.capture_frames * s.channels * sizeof(int16_t));
    s.ring_capacity = (size_t) s.rate * (config.buffer_seconds > 0 ? config.buffer_seconds : 1);
    s.ring = realloc(s.ring, s.ring_capacity * s.channels * sizeof(int16_t));

    if (s.shout)
        shout_free(s.shout);
    else
        shout_init();
    s.shout = shout_new();
    pthread_mutex_lock(&config_lock);
    shout_set_host(s.shout, config.host);
    shout_set_port(s.shout, config.port);
    shout_set_mount(s.shout, config.mount);
    shout_set_password(s.shout, config.password);
    shout_set_meta(s.shout, SHOUT_META_NAME, config.name);
    pthread_mutex_unlock(&config_lock);
    shout_set_user(s.shout, "source");
    shout_set_protocol(s.shout, SHOUT_PROTOCOL_HTTP);
    shout_set_content_format(s.shout, SHOUT_FORMAT_OGG, SHOUT_USAGE_AUDIO, NULL);
    shout_set_agent(s.shout, app_name);
    return JNI_TRUE;
}

static void update_monitoring(void) {
    int play = s.running && s.monitoring;
    if (s.player && play != s.playing) {
        (*s.playItf)->SetPlayState(s.playItf, play ? SL_PLAYSTATE_PLAYING : SL_PLAYSTATE_STOPPED);
        s.playing = play;
    }
}

JNIEXPORT jboolean JNICALL LIVESHOUT(streamStart)(JNIEnv *env, jclass cls) {
    if (s.running)
        return JNI_TRUE;
    if (!s.shout || !s.recorder) {
        set_last_error("The stream is not initialised");
        return JNI_FALSE;
    }
    if (shout_open(s.shout) != SHOUTERR_SUCCESS) {
        set_last_error("Cannot mount the stream on %s:%d%s: %s", shout_get_host(s.shout), shout_get_port(s.shout),
                       shout_get_mount(s.shout), shout_get_error(s.shout));
        return JNI_FALSE;
    }
    s.ring_head = s.ring_count = 0;
    s.capture_index = 0;
    s.mounted = s.running = s.encoding = 1;
    s.restarting = 0;
    pthread_create(&s.encoder, NULL, encode_run, NULL);
    (*s.recordQueue)->Clear(s.recordQueue);
    for (int i = 0; i < 2; i++)
        (*s.recordQueue)->Enqueue(s.recordQueue, s.capture[i], s.capture_frames * s.channels * sizeof(int16_t));
    (*s.recordItf)->SetRecordState(s.recordItf, SL_RECORDSTATE_RECORDING);
    update_monitoring();
    return JNI_TRUE;
}

/* Ends capture, encoding (flushing what is buffered) and the connection. */
JNIEXPORT jboolean JNICALL LIVESHOUT(streamStop)(JNIEnv *env, jclass cls) {
    if (!s.running) {
        int ended = s.restarting;
        s.restarting = 0;
        return ended;
    }
    pthread_mutex_lock(&s.lock);
    s.running = 0;
    pthread_cond_broadcast(&s.cond);
    pthread_mutex_unlock(&s.lock);
    (*s.recordItf)->SetRecordState(s.recordItf, SL_RECORDSTATE_STOPPED);
    update_monitoring();
    pthread_join(s.encoder, NULL);
    shout_close(s.shout);
    s.mounted = 0;
    s.levels[0] = s.levels[1] = LEVEL_MIN;
    s.restarting = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL LIVESHOUT(streamIsRunning)(JNIEnv *env, jclass cls) { return s.running; }
JNIEXPORT jboolean JNICALL LIVESHOUT(streamIsEncoding)(JNIEnv *env, jclass cls) { return s.encoding; }

JNIEXPORT jboolean JNICALL LIVESHOUT(streamIsMounted)(JNIEnv *env, jclass cls) {
    return s.mounted && shout_get_connected(s.shout) == SHOUTERR_CONNECTED;
}

JNIEXPORT jfloat JNICALL LIVESHOUT(streamGetInternalBufferStatus)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&s.lock);
    float status = s.ring_capacity ? (float) s.ring_count / s.ring_capacity : 0;
    pthread_mutex_unlock(&s.lock);
    return status;
}

JNIEXPORT jfloat JNICALL LIVESHOUT(streamGetInputLevel)(JNIEnv *env, jclass cls, jint channel) {
    pthread_mutex_lock(&s.lock);
    float level = s.running && channel >= 0 && channel < 2 ? s.levels[channel] : LEVEL_MIN;
    pthread_mutex_unlock(&s.lock);
    return level;
}

JNIEXPORT void JNICALL Java_uk_ac_norsanex_socasites_liveshout_AudioPlayerManager_setInputMonitoring(JNIEnv *env, jclass cls, jboolean monitoring) {
    s.monitoring = monitoring;
    update_monitoring();
}

JNIEXPORT void JNICALL Java_uk_ac_norsanex_socasites_liveshout_AudioPlayerManager_setStreamInputGain(JNIEnv *env, jclass cls, jfloat gain) {
    s.gain = gain;
}
