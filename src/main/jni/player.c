/*
 * The net-stream player: one FMOD stream per player id, opened without blocking, started with a fade-in once it is
 * ready, stopped with a fade-out, and released once it has faded out. A player is stopped from the moment its stop is
 * asked for, and playing while it is wanted (and has no open error) or still sounds.
 */
#include "liveshout.h"

#include <fmod.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define PLAYER(name) Java_uk_ac_norsanex_socasites_liveshout_AudioPlayer_FMODNetStreamPlayer##name
#define MAX_PLAYERS 64

typedef struct {
    int used, id;
    char *url;
    int buffer_ms;
    float volume, pan, fade_in;
    int want_play, error;
    unsigned long long fade_start;
    FMOD_SOUND *sound;
    FMOD_CHANNEL *channel;
} Player;

static Player players[MAX_PLAYERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FMOD_SYSTEM *fmod_system;
static int mix_rate;

static Player *find(int id, int create) {
    Player *free_slot = NULL;
    for (int i = 0; i < MAX_PLAYERS; i++) {
        if (players[i].used && players[i].id == id)
            return &players[i];
        if (!players[i].used && !free_slot)
            free_slot = &players[i];
    }
    if (!create || !free_slot)
        return NULL;
    memset(free_slot, 0, sizeof(Player));
    free_slot->used = 1;
    free_slot->id = id;
    return free_slot;
}

static int channel_playing(Player *p) {
    FMOD_BOOL playing = 0;
    if (p->channel)
        FMOD_Channel_IsPlaying(p->channel, &playing);
    return playing;
}

static void release(Player *p) {
    if (p->sound)
        FMOD_Sound_Release(p->sound);
    p->sound = NULL;
    p->channel = NULL;
}

/* Starts a ready stream that is wanted, notes an open error, and closes a stream that has stopped. */
static void update(Player *p) {
    FMOD_OPENSTATE state;
    if (p->want_play && p->sound && !p->channel && !p->error) {
        FMOD_Sound_GetOpenState(p->sound, &state, NULL, NULL, NULL);
        if (state == FMOD_OPENSTATE_ERROR) {
            p->error = 1;
            release(p);
        } else if (state == FMOD_OPENSTATE_READY && FMOD_System_PlaySound(fmod_system, p->sound, NULL, 1, &p->channel) == FMOD_OK) {
            unsigned long long clock;
            FMOD_DSP *dsp;
            FMOD_Channel_SetVolume(p->channel, p->volume);
            FMOD_Channel_SetPan(p->channel, p->pan);
            FMOD_Channel_GetDSPClock(p->channel, NULL, &clock);
            p->fade_start = clock;
            FMOD_Channel_AddFadePoint(p->channel, clock, 0);
            FMOD_Channel_AddFadePoint(p->channel, clock + (unsigned long long) (p->fade_in * mix_rate), 1);
            FMOD_Channel_GetDSP(p->channel, FMOD_CHANNELCONTROL_DSP_HEAD, &dsp);
            FMOD_DSP_SetMeteringEnabled(dsp, 0, 1);
            FMOD_Channel_SetPaused(p->channel, 0);
        }
    } else if (!p->want_play && p->sound && !channel_playing(p))
        release(p);
}

/* FMOD's regular update: readies wanted streams and releases those that have faded out, as no call may come for them. */
static void *update_run(void *arg) {
    for (;;) {
        usleep(100000);
        pthread_mutex_lock(&lock);
        FMOD_System_Update(fmod_system);
        for (int i = 0; i < MAX_PLAYERS; i++)
            if (players[i].used)
                update(&players[i]);
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

/* The player with this id, brought up to date; returns with the lock held, which the caller releases. */
static Player *get(int id) {
    pthread_mutex_lock(&lock);
    Player *p = find(id, 0);
    if (p)
        update(p);
    return p;
}

JNIEXPORT void JNICALL PLAYER()(JNIEnv *env, jobject thiz, jint id) {
    pthread_mutex_lock(&lock);
    if (!fmod_system) {
        FMOD_System_Create(&fmod_system, FMOD_VERSION);
        FMOD_System_Init(fmod_system, 32, FMOD_INIT_NORMAL, NULL);
        FMOD_System_GetSoftwareFormat(fmod_system, &mix_rate, NULL, NULL);
        pthread_t updater;
        pthread_create(&updater, NULL, update_run, NULL);
        pthread_detach(updater);
    }
    Player *p = find(id, 1);
    if (p) {
        if (p->channel)
            FMOD_Channel_Stop(p->channel);
        release(p);
        free(p->url);
        memset(p, 0, sizeof(Player));
        p->used = 1;
        p->id = id;
        p->volume = 1;
        p->buffer_ms = 512;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PLAYER(SetUrl)(JNIEnv *env, jobject thiz, jint id, jstring url) {
    Player *p = get(id);
    if (p) {
        const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
        free(p->url);
        p->url = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, url, chars);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PLAYER(SetBuffer)(JNIEnv *env, jobject thiz, jint id, jint milliseconds) {
    Player *p = get(id);
    if (p)
        p->buffer_ms = milliseconds;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PLAYER(SetVolume)(JNIEnv *env, jobject thiz, jint id, jfloat volume) {
    Player *p = get(id);
    if (p) {
        p->volume = volume;
        if (p->channel)
            FMOD_Channel_SetVolume(p->channel, volume);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PLAYER(SetPan)(JNIEnv *env, jobject thiz, jint id, jfloat pan) {
    Player *p = get(id);
    if (p) {
        p->pan = pan;
        if (p->channel)
            FMOD_Channel_SetPan(p->channel, pan);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PLAYER(Play)(JNIEnv *env, jobject thiz, jint id, jfloat fade_seconds) {
    Player *p = get(id);
    if (p && p->url && !p->want_play) {
        p->want_play = 1;
        p->error = 0;
        p->fade_in = fade_seconds;
        if (p->channel) {
            FMOD_Channel_Stop(p->channel);
            p->channel = NULL;
        }
        if (!p->sound) {
            FMOD_System_SetStreamBufferSize(fmod_system, p->buffer_ms, FMOD_TIMEUNIT_MS);
            if (FMOD_System_CreateSound(fmod_system, p->url, FMOD_CREATESTREAM | FMOD_NONBLOCKING, NULL, &p->sound) != FMOD_OK) {
                p->sound = NULL;
                p->error = 1;
            }
        }
        update(p);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PLAYER(Stop)(JNIEnv *env, jobject thiz, jint id, jfloat fade_seconds) {
    Player *p = get(id);
    if (p && p->want_play) {
        p->want_play = 0;
        if (p->channel) {
            unsigned long long clock, end, fade_in = (unsigned long long) (p->fade_in * mix_rate);
            FMOD_Channel_GetDSPClock(p->channel, NULL, &clock);
            end = clock + (unsigned long long) (fade_seconds * mix_rate);
            /* The fade-out starts from where the fade-in has got to. */
            FMOD_Channel_AddFadePoint(p->channel, clock, clock < p->fade_start + fade_in ? (float) (clock - p->fade_start) / fade_in : 1);
            FMOD_Channel_AddFadePoint(p->channel, end, 0);
            FMOD_Channel_SetDelay(p->channel, 0, end, 1);
        }
        update(p);
    }
    pthread_mutex_unlock(&lock);
}

static int is_playing(Player *p) {
    return p && ((p->want_play && !p->error) || channel_playing(p));
}

JNIEXPORT jboolean JNICALL PLAYER(IsPlaying)(JNIEnv *env, jobject thiz, jint id) {
    Player *p = get(id);
    jboolean playing = is_playing(p);
    pthread_mutex_unlock(&lock);
    return playing;
}

JNIEXPORT jboolean JNICALL PLAYER(IsStopped)(JNIEnv *env, jobject thiz, jint id) {
    Player *p = get(id);
    jboolean stopped = !p || !p->want_play;
    pthread_mutex_unlock(&lock);
    return stopped;
}

JNIEXPORT jboolean JNICALL PLAYER(HasOpenStateError)(JNIEnv *env, jobject thiz, jint id) {
    Player *p = get(id);
    jboolean error = p && p->error;
    pthread_mutex_unlock(&lock);
    return error;
}

/* Milliseconds of the stream played so far. */
JNIEXPORT jlong JNICALL PLAYER(EllapsedTime)(JNIEnv *env, jobject thiz, jint id) {
    Player *p = get(id);
    unsigned int position = 0;
    if (p && p->channel)
        FMOD_Channel_GetPosition(p->channel, &position, FMOD_TIMEUNIT_MS);
    pthread_mutex_unlock(&lock);
    return position;
}

JNIEXPORT jint JNICALL PLAYER(GetNumberOfChannel)(JNIEnv *env, jobject thiz, jint id) {
    Player *p = get(id);
    int channels = 0;
    if (p && p->sound)
        FMOD_Sound_GetFormat(p->sound, NULL, NULL, &channels, NULL);
    pthread_mutex_unlock(&lock);
    return channels;
}

JNIEXPORT jfloat JNICALL PLAYER(GetLevel)(JNIEnv *env, jobject thiz, jint id, jint channel) {
    Player *p = get(id);
    float level = LEVEL_MIN;
    if (p && channel_playing(p)) {
        FMOD_DSP *dsp;
        FMOD_DSP_METERING_INFO meter;
        FMOD_Channel_GetDSP(p->channel, FMOD_CHANNELCONTROL_DSP_HEAD, &dsp);
        FMOD_DSP_GetMeteringInfo(dsp, NULL, &meter);
        if (channel >= 0 && channel < meter.numchannels)
            level = level_from_rms(meter.rmslevel[channel] * 32767);
    }
    pthread_mutex_unlock(&lock);
    return level;
}
