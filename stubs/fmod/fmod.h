/*
 * Stand-in for FMOD's low-level C API (a proprietary audio engine that can't be had here): only the calls that
 * libLiveshout's net-stream player makes. A sound opens its URL over HTTP (libcurl) and decodes the Ogg Vorbis
 * stream (libvorbis); a channel consumes the decoded samples at the real pace, with volume, pan and fade points
 * applied, and meters them. It plays to no speaker.
 */
#ifndef FMOD_STAND_IN_H
#define FMOD_STAND_IN_H

typedef int FMOD_BOOL;
typedef unsigned int FMOD_MODE;
typedef unsigned int FMOD_TIMEUNIT;
typedef unsigned int FMOD_INITFLAGS;

typedef enum {
    FMOD_OK = 0,
    FMOD_ERR_FILE_BAD = 13,
    FMOD_ERR_FORMAT = 19,
    FMOD_ERR_INVALID_HANDLE = 30,
    FMOD_ERR_INVALID_PARAM = 31,
    FMOD_ERR_NET_CONNECT = 41,
    FMOD_ERR_NOTREADY = 46
} FMOD_RESULT;

typedef enum {
    FMOD_OPENSTATE_READY = 0,
    FMOD_OPENSTATE_LOADING,
    FMOD_OPENSTATE_ERROR,
    FMOD_OPENSTATE_CONNECTING,
    FMOD_OPENSTATE_BUFFERING
} FMOD_OPENSTATE;

#define FMOD_VERSION 0x00020000
#define FMOD_INIT_NORMAL 0x00000000
#define FMOD_DEFAULT 0x00000000
#define FMOD_CREATESTREAM 0x00000080
#define FMOD_NONBLOCKING 0x00010000
#define FMOD_TIMEUNIT_MS 0x00000001
#define FMOD_CHANNELCONTROL_DSP_HEAD (-1)

typedef struct FMOD_SYSTEM FMOD_SYSTEM;
typedef struct FMOD_SOUND FMOD_SOUND;
typedef struct FMOD_CHANNEL FMOD_CHANNEL;
typedef struct FMOD_CHANNELGROUP FMOD_CHANNELGROUP;
typedef struct FMOD_DSP FMOD_DSP;

typedef struct {
    int numsamples;
    float peaklevel[32];
    float rmslevel[32];
    short numchannels;
} FMOD_DSP_METERING_INFO;

FMOD_RESULT FMOD_System_Create(FMOD_SYSTEM **system, unsigned int headerversion);
FMOD_RESULT FMOD_System_Init(FMOD_SYSTEM *system, int maxchannels, FMOD_INITFLAGS flags, void *extradriverdata);
FMOD_RESULT FMOD_System_GetSoftwareFormat(FMOD_SYSTEM *system, int *samplerate, int *speakermode, int *numrawspeakers);
FMOD_RESULT FMOD_System_SetStreamBufferSize(FMOD_SYSTEM *system, unsigned int filebuffersize, FMOD_TIMEUNIT filebuffersizetype);
FMOD_RESULT FMOD_System_CreateSound(FMOD_SYSTEM *system, const char *name_or_data, FMOD_MODE mode, void *exinfo, FMOD_SOUND **sound);
FMOD_RESULT FMOD_System_PlaySound(FMOD_SYSTEM *system, FMOD_SOUND *sound, FMOD_CHANNELGROUP *channelgroup, FMOD_BOOL paused, FMOD_CHANNEL **channel);
FMOD_RESULT FMOD_System_Update(FMOD_SYSTEM *system);

FMOD_RESULT FMOD_Sound_GetOpenState(FMOD_SOUND *sound, FMOD_OPENSTATE *openstate, unsigned int *percentbuffered, FMOD_BOOL *starving, FMOD_BOOL *diskbusy);
FMOD_RESULT FMOD_Sound_GetFormat(FMOD_SOUND *sound, int *type, int *format, int *channels, int *bits);
FMOD_RESULT FMOD_Sound_Release(FMOD_SOUND *sound);

FMOD_RESULT FMOD_Channel_Stop(FMOD_CHANNEL *channel);
FMOD_RESULT FMOD_Channel_SetPaused(FMOD_CHANNEL *channel, FMOD_BOOL paused);
FMOD_RESULT FMOD_Channel_SetVolume(FMOD_CHANNEL *channel, float volume);
FMOD_RESULT FMOD_Channel_SetPan(FMOD_CHANNEL *channel, float pan);
FMOD_RESULT FMOD_Channel_IsPlaying(FMOD_CHANNEL *channel, FMOD_BOOL *isplaying);
FMOD_RESULT FMOD_Channel_GetPosition(FMOD_CHANNEL *channel, unsigned int *position, FMOD_TIMEUNIT postype);
FMOD_RESULT FMOD_Channel_GetDSPClock(FMOD_CHANNEL *channel, unsigned long long *dspclock, unsigned long long *parentclock);
FMOD_RESULT FMOD_Channel_AddFadePoint(FMOD_CHANNEL *channel, unsigned long long dspclock, float volume);
FMOD_RESULT FMOD_Channel_SetDelay(FMOD_CHANNEL *channel, unsigned long long dspclock_start, unsigned long long dspclock_end, FMOD_BOOL stopchannels);
FMOD_RESULT FMOD_Channel_GetDSP(FMOD_CHANNEL *channel, int index, FMOD_DSP **dsp);

FMOD_RESULT FMOD_DSP_SetMeteringEnabled(FMOD_DSP *dsp, FMOD_BOOL inputEnabled, FMOD_BOOL outputEnabled);
FMOD_RESULT FMOD_DSP_GetMeteringInfo(FMOD_DSP *dsp, FMOD_DSP_METERING_INFO *inputInfo, FMOD_DSP_METERING_INFO *outputInfo);

#endif
