/*
 * Stand-in for OpenSL ES on the host (see SLES/OpenSLES.h): objects whose buffer queues are served at the real
 * pace by one thread each; the recorder fills them from the WAV file named by OPENSLES_RECORD_WAV, the player
 * discards them.
 */
#include <SLES/OpenSLES.h>

#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define QUEUE_MAX 16

enum { ENGINE, OUTPUT_MIX, RECORDER, PLAYER };

typedef struct Object {
    const struct SLObjectItf_ *objectItf;
    const struct SLEngineItf_ *engineItf;
    const struct SLRecordItf_ *recordItf;
    const struct SLPlayItf_ *playItf;
    const struct SLAndroidSimpleBufferQueueItf_ *queueItf;
    int kind;
    SLuint32 channels, rate;
    pthread_t thread;
    int running;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    struct { void *data; SLuint32 size; } queue[QUEUE_MAX];
    int head, count;
    slAndroidSimpleBufferQueueCallback callback;
    void *context;
    int16_t *wav;
    size_t wavFrames, position;
    int wavChannels, wavRate;
} Object;

#define OBJECT(self, member) ((Object *) ((char *) (self) - offsetof(Object, member)))

static const struct SLInterfaceID_ ids[] = { { "engine" }, { "record" }, { "play" }, { "bufferqueue" } };
const SLInterfaceID SL_IID_ENGINE = &ids[0];
const SLInterfaceID SL_IID_RECORD = &ids[1];
const SLInterfaceID SL_IID_PLAY = &ids[2];
const SLInterfaceID SL_IID_ANDROIDSIMPLEBUFFERQUEUE = &ids[3];

static unsigned read_le(const unsigned char *p, int bytes) {
    unsigned value = 0;
    for (int i = bytes - 1; i >= 0; i--)
        value = (value << 8) | p[i];
    return value;
}

/* Loads a 16-bit PCM WAV file; leaves wav NULL (silence) when there is none. */
static void load_wav(Object *o) {
    free(o->wav);
    o->wav = NULL;
    o->position = 0;
    const char *path = getenv("OPENSLES_RECORD_WAV");
    FILE *file = path ? fopen(path, "rb") : NULL;
    if (!file)
        return;
    unsigned char header[12], chunk[8], fmt[16];
    int channels = 0, bits = 0;
    if (fread(header, 1, 12, file) == 12 && !memcmp(header, "RIFF", 4) && !memcmp(header + 8, "WAVE", 4)) {
        while (fread(chunk, 1, 8, file) == 8) {
            unsigned size = read_le(chunk + 4, 4);
            if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, file) == 16) {
                channels = read_le(fmt + 2, 2);
                o->wavRate = read_le(fmt + 4, 4);
                bits = read_le(fmt + 14, 2);
                fseek(file, size - 16 + (size & 1), SEEK_CUR);
            } else if (!memcmp(chunk, "data", 4) && channels > 0 && bits == 16) {
                o->wav = malloc(size);
                o->wavFrames = fread(o->wav, 1, size, file) / (2 * channels);
                o->wavChannels = channels;
                break;
            } else
                fseek(file, size + (size & 1), SEEK_CUR);
        }
    }
    fclose(file);
    if (o->wav && o->wavFrames == 0) {
        free(o->wav);
        o->wav = NULL;
    }
}

static void fill(Object *o, int16_t *out, size_t frames) {
    for (size_t i = 0; i < frames; i++, o->position++) {
        size_t source = o->wav ? (size_t) ((unsigned long long) o->position * o->wavRate / o->rate % o->wavFrames) : 0;
        for (SLuint32 c = 0; c < o->channels; c++)
            out[i * o->channels + c] = o->wav ? o->wav[source * o->wavChannels + (c < (SLuint32) o->wavChannels ? c : 0)] : 0;
    }
}

/* Serves the queued buffers one after another, each taking as long as its samples last. */
static void *device_run(void *arg) {
    Object *o = arg;
    struct timespec next, now;
    clock_gettime(CLOCK_MONOTONIC, &next);
    pthread_mutex_lock(&o->lock);
    while (o->running) {
        if (o->count == 0) {
            pthread_cond_wait(&o->cond, &o->lock);
            clock_gettime(CLOCK_MONOTONIC, &now);
            if (now.tv_sec > next.tv_sec || (now.tv_sec == next.tv_sec && now.tv_nsec > next.tv_nsec))
                next = now;
            continue;
        }
        void *data = o->queue[o->head].data;
        size_t frames = o->queue[o->head].size / (2 * o->channels);
        pthread_mutex_unlock(&o->lock);

        if (o->kind == RECORDER)
            fill(o, data, frames);
        long long nanos = next.tv_nsec + (long long) frames * 1000000000LL / o->rate;
        next.tv_sec += nanos / 1000000000LL;
        next.tv_nsec = nanos % 1000000000LL;
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);

        pthread_mutex_lock(&o->lock);
        if (!o->running)
            break;
        o->head = (o->head + 1) % QUEUE_MAX;
        o->count--;
        slAndroidSimpleBufferQueueCallback callback = o->callback;
        pthread_mutex_unlock(&o->lock);
        if (callback)
            callback(&o->queueItf, o->context);
        pthread_mutex_lock(&o->lock);
    }
    pthread_mutex_unlock(&o->lock);
    return NULL;
}

static SLresult set_state(Object *o, int run) {
    pthread_mutex_lock(&o->lock);
    int was = o->running;
    o->running = run;
    if (run && !was) {
        if (o->kind == RECORDER)
            load_wav(o);
        pthread_create(&o->thread, NULL, device_run, o);
    }
    pthread_cond_broadcast(&o->cond);
    pthread_mutex_unlock(&o->lock);
    if (was && !run && !pthread_equal(pthread_self(), o->thread))
        pthread_join(o->thread, NULL);
    return SL_RESULT_SUCCESS;
}

static SLresult set_record_state(SLRecordItf self, SLuint32 state) {
    return set_state(OBJECT(self, recordItf), state == SL_RECORDSTATE_RECORDING);
}

static SLresult set_play_state(SLPlayItf self, SLuint32 state) {
    return set_state(OBJECT(self, playItf), state == SL_PLAYSTATE_PLAYING);
}

static SLresult enqueue(SLAndroidSimpleBufferQueueItf self, const void *buffer, SLuint32 size) {
    Object *o = OBJECT(self, queueItf);
    SLresult result = SL_RESULT_SUCCESS;
    pthread_mutex_lock(&o->lock);
    if (o->count == QUEUE_MAX || size < 2 * o->channels)
        result = SL_RESULT_PARAMETER_INVALID;
    else {
        int tail = (o->head + o->count++) % QUEUE_MAX;
        o->queue[tail].data = (void *) buffer;
        o->queue[tail].size = size;
        pthread_cond_broadcast(&o->cond);
    }
    pthread_mutex_unlock(&o->lock);
    return result;
}

static SLresult clear(SLAndroidSimpleBufferQueueItf self) {
    Object *o = OBJECT(self, queueItf);
    pthread_mutex_lock(&o->lock);
    o->count = 0;
    pthread_mutex_unlock(&o->lock);
    return SL_RESULT_SUCCESS;
}

static SLresult register_callback(SLAndroidSimpleBufferQueueItf self, slAndroidSimpleBufferQueueCallback callback, void *context) {
    Object *o = OBJECT(self, queueItf);
    pthread_mutex_lock(&o->lock);
    o->callback = callback;
    o->context = context;
    pthread_mutex_unlock(&o->lock);
    return SL_RESULT_SUCCESS;
}

static SLresult realize(SLObjectItf self, SLboolean async) {
    return SL_RESULT_SUCCESS;
}

static SLresult get_interface(SLObjectItf self, const SLInterfaceID iid, void *interface) {
    Object *o = OBJECT(self, objectItf);
    const void *found = NULL;
    if (iid == SL_IID_ENGINE && o->kind == ENGINE)
        found = &o->engineItf;
    else if (iid == SL_IID_RECORD && o->kind == RECORDER)
        found = &o->recordItf;
    else if (iid == SL_IID_PLAY && o->kind == PLAYER)
        found = &o->playItf;
    else if (iid == SL_IID_ANDROIDSIMPLEBUFFERQUEUE && (o->kind == RECORDER || o->kind == PLAYER))
        found = &o->queueItf;
    if (!found)
        return SL_RESULT_FEATURE_UNSUPPORTED;
    *(const void **) interface = found;
    return SL_RESULT_SUCCESS;
}

static void destroy(SLObjectItf self) {
    Object *o = OBJECT(self, objectItf);
    set_state(o, 0);
    pthread_mutex_destroy(&o->lock);
    pthread_cond_destroy(&o->cond);
    free(o->wav);
    free(o);
}

static const struct SLObjectItf_ objectItf = { realize, get_interface, destroy };
static const struct SLRecordItf_ recordItf = { set_record_state };
static const struct SLPlayItf_ playItf = { set_play_state };
static const struct SLAndroidSimpleBufferQueueItf_ queueItf = { enqueue, clear, register_callback };

static Object *create(int kind, const SLDataFormat_PCM *format) {
    Object *o = calloc(1, sizeof(Object));
    o->objectItf = &objectItf;
    o->recordItf = &recordItf;
    o->playItf = &playItf;
    o->queueItf = &queueItf;
    o->kind = kind;
    if (format) {
        o->channels = format->numChannels;
        o->rate = format->samplesPerSec / 1000;
    }
    pthread_mutex_init(&o->lock, NULL);
    pthread_cond_init(&o->cond, NULL);
    return o;
}

static int valid_pcm(const SLDataFormat_PCM *format) {
    return format && format->formatType == SL_DATAFORMAT_PCM && format->bitsPerSample == SL_PCMSAMPLEFORMAT_FIXED_16 &&
           (format->numChannels == 1 || format->numChannels == 2) && format->samplesPerSec >= 8000000;
}

static SLresult create_player(SLEngineItf self, SLObjectItf *player, SLDataSource *source, SLDataSink *sink,
                              SLuint32 n, const SLInterfaceID *iids, const SLboolean *required) {
    if (!valid_pcm(source->pFormat))
        return SL_RESULT_PARAMETER_INVALID;
    *player = &create(PLAYER, source->pFormat)->objectItf;
    return SL_RESULT_SUCCESS;
}

static SLresult create_recorder(SLEngineItf self, SLObjectItf *recorder, SLDataSource *source, SLDataSink *sink,
                                SLuint32 n, const SLInterfaceID *iids, const SLboolean *required) {
    if (!valid_pcm(sink->pFormat))
        return SL_RESULT_PARAMETER_INVALID;
    *recorder = &create(RECORDER, sink->pFormat)->objectItf;
    return SL_RESULT_SUCCESS;
}

static SLresult create_output_mix(SLEngineItf self, SLObjectItf *mix, SLuint32 n, const SLInterfaceID *iids, const SLboolean *required) {
    *mix = &create(OUTPUT_MIX, NULL)->objectItf;
    return SL_RESULT_SUCCESS;
}

static const struct SLEngineItf_ engineItf = { create_player, create_recorder, create_output_mix };

SLresult slCreateEngine(SLObjectItf *engine, SLuint32 numOptions, const void *options, SLuint32 numInterfaces,
                        const SLInterfaceID *iids, const SLboolean *required) {
    Object *o = create(ENGINE, NULL);
    o->engineItf = &engineItf;
    *engine = &o->objectItf;
    return SL_RESULT_SUCCESS;
}
