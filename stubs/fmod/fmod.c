/*
 * Stand-in for FMOD's low-level API (see fmod.h). One mixer thread per system advances every playing channel by
 * 20 ms at a time; one thread per sound fetches its URL with libcurl and decodes the Ogg Vorbis stream with
 * libvorbis into a ring of float frames, waiting while it is full as a net stream's reader does. Channels play to the
 * system's stereo output.
 */
#include "fmod.h"

#include <curl/curl.h>
#include <math.h>
#include <ogg/ogg.h>
#include <pthread.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <vorbis/codec.h>

#define MIX_RATE 48000
#define TICK_FRAMES (MIX_RATE / 50)
#define MAX_FADE_POINTS 8

struct FMOD_DSP {
    FMOD_DSP_METERING_INFO output;
};

struct FMOD_CHANNEL {
    FMOD_SOUND *sound;
    FMOD_CHANNEL *next_in_system, *next_in_sound;
    int playing, paused;
    float volume, pan;
    unsigned long long clock, delay_end;
    int stop_at_end;
    struct { unsigned long long clock; float volume; } fades[MAX_FADE_POINTS];
    int fade_count;
    double frames_played, frame_debt;
    FMOD_DSP dsp;
};

struct FMOD_SOUND {
    FMOD_SYSTEM *system;
    char *url;
    pthread_t thread;
    int stop, released, finished;
    FMOD_OPENSTATE state;
    int channels;
    long rate;
    float *ring;
    size_t capacity, head, count;
    unsigned int buffer_ms;
    FMOD_CHANNEL *channels_list;
    ogg_sync_state oy;
    ogg_stream_state os;
    vorbis_info vi;
    vorbis_comment vc;
    vorbis_dsp_state vd;
    vorbis_block vb;
    int stream_ready, headers;
};

struct FMOD_SYSTEM {
    pthread_mutex_t lock;
    pthread_t mixer;
    unsigned int buffer_ms;
    FMOD_CHANNEL *channels;
};

FMOD_RESULT FMOD_System_Create(FMOD_SYSTEM **system, unsigned int headerversion) {
    FMOD_SYSTEM *s = calloc(1, sizeof(FMOD_SYSTEM));
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&s->lock, &attr);
    s->buffer_ms = 400;
    curl_global_init(CURL_GLOBAL_DEFAULT);
    *system = s;
    return FMOD_OK;
}

static float fade_volume(FMOD_CHANNEL *c, unsigned long long clock) {
    if (c->fade_count == 0)
        return 1;
    if (clock <= c->fades[0].clock)
        return c->fades[0].volume;
    for (int i = 1; i < c->fade_count; i++) {
        if (clock <= c->fades[i].clock) {
            double t = (double) (clock - c->fades[i - 1].clock) / (c->fades[i].clock - c->fades[i - 1].clock);
            return c->fades[i - 1].volume + t * (c->fades[i].volume - c->fades[i - 1].volume);
        }
    }
    return c->fades[c->fade_count - 1].volume;
}

/* Consumes one tick of the channel's sound, metering what it would play. Called with the system locked. */
static void mix_channel(FMOD_CHANNEL *c) {
    FMOD_SOUND *s = c->sound;
    double squares[2] = { 0 };
    int n = 0;
    if (!c->paused && s->ring) {
        c->frame_debt += (double) TICK_FRAMES * s->rate / MIX_RATE;
        int wanted = (int) c->frame_debt;
        c->frame_debt -= wanted;
        for (; n < wanted && s->count > 0; n++) {
            float gain = c->volume * fade_volume(c, c->clock + (unsigned long long) n * MIX_RATE / s->rate);
            float *frame = s->ring + s->head * s->channels, out[2] = { 0, 0 };
            if (s->channels == 1) {
                /* A mono source is panned with constant power: 71% on each side in the middle. */
                out[0] = frame[0] * cos((c->pan + 1) * M_PI / 4);
                out[1] = frame[0] * sin((c->pan + 1) * M_PI / 4);
            } else
                for (int ch = 0; ch < s->channels; ch++)
                    out[ch % 2] += frame[ch] * (ch % 2 == 0 ? (c->pan > 0 ? 1 - c->pan : 1) : (c->pan < 0 ? 1 + c->pan : 1));
            for (int side = 0; side < 2; side++)
                squares[side] += out[side] * gain * out[side] * gain;
            s->head = (s->head + 1) % s->capacity;
            s->count--;
        }
        c->frames_played += n;
        if (s->finished && s->count == 0)
            c->playing = 0;
    }
    if (!c->paused)
        c->clock += TICK_FRAMES;
    c->dsp.output.numsamples = n;
    c->dsp.output.numchannels = 2;
    for (int side = 0; side < 2; side++)
        c->dsp.output.rmslevel[side] = n ? sqrt(squares[side] / n) : 0;
    if (c->delay_end && c->clock >= c->delay_end && c->stop_at_end)
        c->playing = 0;
}

static void *mixer_run(void *arg) {
    FMOD_SYSTEM *system = arg;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    for (;;) {
        next.tv_nsec += 20000000L;
        if (next.tv_nsec >= 1000000000L) {
            next.tv_sec++;
            next.tv_nsec -= 1000000000L;
        }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
        pthread_mutex_lock(&system->lock);
        for (FMOD_CHANNEL *c = system->channels; c; c = c->next_in_system)
            if (c->playing)
                mix_channel(c);
        pthread_mutex_unlock(&system->lock);
    }
    return NULL;
}

FMOD_RESULT FMOD_System_Init(FMOD_SYSTEM *system, int maxchannels, FMOD_INITFLAGS flags, void *extradriverdata) {
    pthread_create(&system->mixer, NULL, mixer_run, system);
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_GetSoftwareFormat(FMOD_SYSTEM *system, int *samplerate, int *speakermode, int *numrawspeakers) {
    if (samplerate)
        *samplerate = MIX_RATE;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_SetStreamBufferSize(FMOD_SYSTEM *system, unsigned int size, FMOD_TIMEUNIT type) {
    if (type != FMOD_TIMEUNIT_MS)
        return FMOD_ERR_INVALID_PARAM;
    system->buffer_ms = size;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_Update(FMOD_SYSTEM *system) {
    return FMOD_OK;
}

static void reset_decoder(FMOD_SOUND *s) {
    if (s->headers >= 3) {
        vorbis_block_clear(&s->vb);
        vorbis_dsp_clear(&s->vd);
    }
    if (s->stream_ready)
        ogg_stream_clear(&s->os);
    vorbis_comment_clear(&s->vc);
    vorbis_info_clear(&s->vi);
    vorbis_info_init(&s->vi);
    vorbis_comment_init(&s->vc);
    s->stream_ready = 0;
    s->headers = 0;
}

/* Called with the system locked: the stream's headers are read, so the format is known. */
static void open_ready(FMOD_SOUND *s) {
    if (s->ring && s->channels != s->vi.channels) {
        free(s->ring);
        s->ring = NULL;
    }
    s->channels = s->vi.channels;
    s->rate = s->vi.rate;
    if (!s->ring) {
        unsigned int ms = s->buffer_ms < 1000 ? 1000 : s->buffer_ms;
        s->capacity = (size_t) s->rate * ms / 1000;
        s->ring = malloc(s->capacity * s->channels * sizeof(float));
        s->head = s->count = 0;
    }
    s->state = FMOD_OPENSTATE_READY;
}

static int decode_packet(FMOD_SOUND *s, ogg_packet *op) {
    if (s->headers < 3) {
        if (vorbis_synthesis_headerin(&s->vi, &s->vc, op) < 0)
            return -1;
        if (++s->headers == 3) {
            vorbis_synthesis_init(&s->vd, &s->vi);
            vorbis_block_init(&s->vd, &s->vb);
            pthread_mutex_lock(&s->system->lock);
            open_ready(s);
            pthread_mutex_unlock(&s->system->lock);
        }
        return 0;
    }
    if (vorbis_synthesis(&s->vb, op) == 0)
        vorbis_synthesis_blockin(&s->vd, &s->vb);
    float **pcm;
    int samples;
    while ((samples = vorbis_synthesis_pcmout(&s->vd, &pcm)) > 0) {
        pthread_mutex_lock(&s->system->lock);
        for (int i = 0; i < samples; i++) {
            while (s->count == s->capacity && !s->stop) {
                pthread_mutex_unlock(&s->system->lock);
                usleep(10000);
                pthread_mutex_lock(&s->system->lock);
            }
            if (s->stop) {
                pthread_mutex_unlock(&s->system->lock);
                return -1;
            }
            size_t tail = (s->head + s->count++) % s->capacity;
            for (int ch = 0; ch < s->channels; ch++)
                s->ring[tail * s->channels + ch] = pcm[ch][i];
        }
        pthread_mutex_unlock(&s->system->lock);
        vorbis_synthesis_read(&s->vd, samples);
    }
    return 0;
}

static size_t on_data(char *data, size_t size, size_t count, void *user) {
    FMOD_SOUND *s = user;
    size_t length = size * count;
    if (s->stop)
        return 0;
    memcpy(ogg_sync_buffer(&s->oy, length), data, length);
    ogg_sync_wrote(&s->oy, length);
    ogg_page og;
    ogg_packet op;
    while (ogg_sync_pageout(&s->oy, &og) == 1) {
        /* A new logical stream (the source has reconnected) starts the decoder again. */
        if (ogg_page_bos(&og) && (s->stream_ready && ogg_page_serialno(&og) != s->os.serialno))
            reset_decoder(s);
        if (!s->stream_ready) {
            ogg_stream_init(&s->os, ogg_page_serialno(&og));
            s->stream_ready = 1;
        }
        ogg_stream_pagein(&s->os, &og);
        while (ogg_stream_packetout(&s->os, &op) == 1)
            if (decode_packet(s, &op) < 0)
                return 0;
    }
    return length;
}

static int on_progress(void *user, curl_off_t dltotal, curl_off_t dlnow, curl_off_t ultotal, curl_off_t ulnow) {
    return ((FMOD_SOUND *) user)->stop;
}

static void free_sound(FMOD_SOUND *s) {
    reset_decoder(s);
    vorbis_comment_clear(&s->vc);
    vorbis_info_clear(&s->vi);
    ogg_sync_clear(&s->oy);
    free(s->ring);
    free(s->url);
    free(s);
}

static void *open_run(void *arg) {
    FMOD_SOUND *s = arg;
    CURL *curl = curl_easy_init();
    curl_easy_setopt(curl, CURLOPT_URL, s->url);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, on_data);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, s);
    curl_easy_setopt(curl, CURLOPT_XFERINFOFUNCTION, on_progress);
    curl_easy_setopt(curl, CURLOPT_XFERINFODATA, s);
    curl_easy_setopt(curl, CURLOPT_NOPROGRESS, 0L);
    curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 10L);
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    curl_easy_perform(curl);
    curl_easy_cleanup(curl);

    FMOD_SYSTEM *system = s->system;
    pthread_mutex_lock(&system->lock);
    if (s->state != FMOD_OPENSTATE_READY)
        s->state = FMOD_OPENSTATE_ERROR;
    s->finished = 1;
    int released = s->released;
    pthread_mutex_unlock(&system->lock);
    if (released)
        free_sound(s);
    return NULL;
}

FMOD_RESULT FMOD_System_CreateSound(FMOD_SYSTEM *system, const char *url, FMOD_MODE mode, void *exinfo, FMOD_SOUND **sound) {
    if (!url || !(mode & FMOD_CREATESTREAM) || !(mode & FMOD_NONBLOCKING))
        return FMOD_ERR_INVALID_PARAM;
    FMOD_SOUND *s = calloc(1, sizeof(FMOD_SOUND));
    s->system = system;
    s->url = strdup(url);
    s->state = FMOD_OPENSTATE_CONNECTING;
    s->buffer_ms = system->buffer_ms;
    ogg_sync_init(&s->oy);
    vorbis_info_init(&s->vi);
    vorbis_comment_init(&s->vc);
    pthread_create(&s->thread, NULL, open_run, s);
    pthread_detach(s->thread);
    *sound = s;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_PlaySound(FMOD_SYSTEM *system, FMOD_SOUND *sound, FMOD_CHANNELGROUP *group, FMOD_BOOL paused, FMOD_CHANNEL **channel) {
    pthread_mutex_lock(&system->lock);
    FMOD_RESULT result = sound->state == FMOD_OPENSTATE_READY ? FMOD_OK : FMOD_ERR_NOTREADY;
    if (result == FMOD_OK) {
        FMOD_CHANNEL *c = calloc(1, sizeof(FMOD_CHANNEL));
        c->sound = sound;
        c->playing = 1;
        c->paused = paused;
        c->volume = 1;
        c->next_in_system = system->channels;
        system->channels = c;
        c->next_in_sound = sound->channels_list;
        sound->channels_list = c;
        *channel = c;
    }
    pthread_mutex_unlock(&system->lock);
    return result;
}

FMOD_RESULT FMOD_Sound_GetOpenState(FMOD_SOUND *s, FMOD_OPENSTATE *state, unsigned int *percent, FMOD_BOOL *starving, FMOD_BOOL *diskbusy) {
    pthread_mutex_lock(&s->system->lock);
    if (state)
        *state = s->state;
    if (percent)
        *percent = s->capacity ? (unsigned int) (s->count * 100 / s->capacity) : 0;
    if (starving)
        *starving = s->count == 0;
    if (diskbusy)
        *diskbusy = 0;
    pthread_mutex_unlock(&s->system->lock);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Sound_GetFormat(FMOD_SOUND *s, int *type, int *format, int *channels, int *bits) {
    if (channels)
        *channels = s->channels;
    if (bits)
        *bits = 32;
    return s->state == FMOD_OPENSTATE_READY ? FMOD_OK : FMOD_ERR_NOTREADY;
}

/* The sound's channels go with it; the fetching thread frees the sound once it has ended. */
FMOD_RESULT FMOD_Sound_Release(FMOD_SOUND *s) {
    FMOD_SYSTEM *system = s->system;
    pthread_mutex_lock(&system->lock);
    for (FMOD_CHANNEL **link = &system->channels; *link;) {
        if ((*link)->sound == s)
            *link = (*link)->next_in_system;
        else
            link = &(*link)->next_in_system;
    }
    while (s->channels_list) {
        FMOD_CHANNEL *next = s->channels_list->next_in_sound;
        free(s->channels_list);
        s->channels_list = next;
    }
    s->stop = 1;
    s->released = 1;
    int finished = s->finished;
    pthread_mutex_unlock(&system->lock);
    if (finished)
        free_sound(s);
    return FMOD_OK;
}

#define WITH_CHANNEL(c, body)                          \
    do {                                               \
        pthread_mutex_lock(&(c)->sound->system->lock); \
        body;                                          \
        pthread_mutex_unlock(&(c)->sound->system->lock); \
    } while (0)

FMOD_RESULT FMOD_Channel_Stop(FMOD_CHANNEL *c) {
    WITH_CHANNEL(c, c->playing = 0);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetPaused(FMOD_CHANNEL *c, FMOD_BOOL paused) {
    WITH_CHANNEL(c, c->paused = paused);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetVolume(FMOD_CHANNEL *c, float volume) {
    WITH_CHANNEL(c, c->volume = volume);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetPan(FMOD_CHANNEL *c, float pan) {
    WITH_CHANNEL(c, c->pan = pan < -1 ? -1 : pan > 1 ? 1 : pan);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_IsPlaying(FMOD_CHANNEL *c, FMOD_BOOL *playing) {
    WITH_CHANNEL(c, *playing = c->playing);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_GetPosition(FMOD_CHANNEL *c, unsigned int *position, FMOD_TIMEUNIT type) {
    if (type != FMOD_TIMEUNIT_MS)
        return FMOD_ERR_INVALID_PARAM;
    WITH_CHANNEL(c, *position = c->sound->rate ? (unsigned int) (c->frames_played * 1000 / c->sound->rate) : 0);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_GetDSPClock(FMOD_CHANNEL *c, unsigned long long *dspclock, unsigned long long *parentclock) {
    WITH_CHANNEL(c, {
        if (dspclock)
            *dspclock = c->clock;
        if (parentclock)
            *parentclock = c->clock;
    });
    return FMOD_OK;
}

/* Points are kept in clock order; a point at or before an existing one replaces those after it. */
FMOD_RESULT FMOD_Channel_AddFadePoint(FMOD_CHANNEL *c, unsigned long long clock, float volume) {
    WITH_CHANNEL(c, {
        while (c->fade_count > 0 && c->fades[c->fade_count - 1].clock >= clock)
            c->fade_count--;
        if (c->fade_count == MAX_FADE_POINTS) {
            memmove(c->fades, c->fades + 1, sizeof(c->fades[0]) * (MAX_FADE_POINTS - 1));
            c->fade_count--;
        }
        c->fades[c->fade_count].clock = clock;
        c->fades[c->fade_count++].volume = volume;
    });
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetDelay(FMOD_CHANNEL *c, unsigned long long start, unsigned long long end, FMOD_BOOL stopchannels) {
    WITH_CHANNEL(c, {
        c->delay_end = end;
        c->stop_at_end = stopchannels;
    });
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_GetDSP(FMOD_CHANNEL *c, int index, FMOD_DSP **dsp) {
    if (index != FMOD_CHANNELCONTROL_DSP_HEAD)
        return FMOD_ERR_INVALID_PARAM;
    *dsp = &c->dsp;
    return FMOD_OK;
}

FMOD_RESULT FMOD_DSP_SetMeteringEnabled(FMOD_DSP *dsp, FMOD_BOOL inputEnabled, FMOD_BOOL outputEnabled) {
    return FMOD_OK;
}

FMOD_RESULT FMOD_DSP_GetMeteringInfo(FMOD_DSP *dsp, FMOD_DSP_METERING_INFO *inputInfo, FMOD_DSP_METERING_INFO *outputInfo) {
    FMOD_CHANNEL *c = (FMOD_CHANNEL *) ((char *) dsp - offsetof(FMOD_CHANNEL, dsp));
    if (outputInfo)
        WITH_CHANNEL(c, *outputInfo = dsp->output);
    return FMOD_OK;
}
