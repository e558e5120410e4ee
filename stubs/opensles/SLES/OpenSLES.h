/*
 * Stand-in for OpenSL ES on the host: the phone's microphone and speaker are a device this machine lacks. Only the
 * calls that libLiveshout makes: an engine, an output mix, an audio recorder and an audio player, each fed through
 * a simple buffer queue. The recorder delivers, at the real pace, the samples of the 16-bit PCM WAV file named by
 * the environment variable OPENSLES_RECORD_WAV (looped; silence without one); the player discards what it gets.
 */
#ifndef OPENSLES_STAND_IN_H
#define OPENSLES_STAND_IN_H

#include <stdint.h>

typedef uint32_t SLuint32;
typedef int16_t SLint16;
typedef SLuint32 SLresult;
typedef SLuint32 SLboolean;

#define SL_BOOLEAN_FALSE ((SLboolean) 0)
#define SL_BOOLEAN_TRUE ((SLboolean) 1)

#define SL_RESULT_SUCCESS ((SLresult) 0)
#define SL_RESULT_PARAMETER_INVALID ((SLresult) 2)
#define SL_RESULT_FEATURE_UNSUPPORTED ((SLresult) 12)

#define SL_DATALOCATOR_IODEVICE ((SLuint32) 3)
#define SL_DATALOCATOR_OUTPUTMIX ((SLuint32) 4)
#define SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE ((SLuint32) 0x800007BD)
#define SL_IODEVICE_AUDIOINPUT ((SLuint32) 1)
#define SL_DEFAULTDEVICEID_AUDIOINPUT ((SLuint32) 0xFFFFFFFF)

#define SL_DATAFORMAT_PCM ((SLuint32) 2)
#define SL_PCMSAMPLEFORMAT_FIXED_16 ((SLuint32) 16)
#define SL_SPEAKER_FRONT_LEFT ((SLuint32) 1)
#define SL_SPEAKER_FRONT_RIGHT ((SLuint32) 2)
#define SL_SPEAKER_FRONT_CENTER ((SLuint32) 4)
#define SL_BYTEORDER_LITTLEENDIAN ((SLuint32) 2)

#define SL_RECORDSTATE_STOPPED ((SLuint32) 1)
#define SL_RECORDSTATE_RECORDING ((SLuint32) 3)
#define SL_PLAYSTATE_STOPPED ((SLuint32) 1)
#define SL_PLAYSTATE_PLAYING ((SLuint32) 3)

typedef const struct SLInterfaceID_ {
    const char *name;
} *SLInterfaceID;

extern const SLInterfaceID SL_IID_ENGINE;
extern const SLInterfaceID SL_IID_RECORD;
extern const SLInterfaceID SL_IID_PLAY;
extern const SLInterfaceID SL_IID_ANDROIDSIMPLEBUFFERQUEUE;

typedef struct { SLuint32 locatorType; SLuint32 deviceType; SLuint32 deviceID; void *device; } SLDataLocator_IODevice;
typedef struct { SLuint32 locatorType; SLuint32 numBuffers; } SLDataLocator_AndroidSimpleBufferQueue;
typedef struct { SLuint32 locatorType; const void *outputMix; } SLDataLocator_OutputMix;
typedef struct {
    SLuint32 formatType;
    SLuint32 numChannels;
    SLuint32 samplesPerSec; /* in milliHertz */
    SLuint32 bitsPerSample;
    SLuint32 containerSize;
    SLuint32 channelMask;
    SLuint32 endianness;
} SLDataFormat_PCM;
typedef struct { void *pLocator; void *pFormat; } SLDataSource;
typedef struct { void *pLocator; void *pFormat; } SLDataSink;

struct SLObjectItf_;
typedef const struct SLObjectItf_ *const *SLObjectItf;
struct SLObjectItf_ {
    SLresult (*Realize)(SLObjectItf self, SLboolean async);
    SLresult (*GetInterface)(SLObjectItf self, const SLInterfaceID iid, void *pInterface);
    void (*Destroy)(SLObjectItf self);
};

struct SLEngineItf_;
typedef const struct SLEngineItf_ *const *SLEngineItf;
struct SLEngineItf_ {
    SLresult (*CreateAudioPlayer)(SLEngineItf self, SLObjectItf *pPlayer, SLDataSource *pAudioSrc, SLDataSink *pAudioSnk,
                                  SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired);
    SLresult (*CreateAudioRecorder)(SLEngineItf self, SLObjectItf *pRecorder, SLDataSource *pAudioSrc, SLDataSink *pAudioSnk,
                                    SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired);
    SLresult (*CreateOutputMix)(SLEngineItf self, SLObjectItf *pMix, SLuint32 numInterfaces,
                                const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired);
};

struct SLRecordItf_;
typedef const struct SLRecordItf_ *const *SLRecordItf;
struct SLRecordItf_ {
    SLresult (*SetRecordState)(SLRecordItf self, SLuint32 state);
};

struct SLPlayItf_;
typedef const struct SLPlayItf_ *const *SLPlayItf;
struct SLPlayItf_ {
    SLresult (*SetPlayState)(SLPlayItf self, SLuint32 state);
};

struct SLAndroidSimpleBufferQueueItf_;
typedef const struct SLAndroidSimpleBufferQueueItf_ *const *SLAndroidSimpleBufferQueueItf;
typedef void (*slAndroidSimpleBufferQueueCallback)(SLAndroidSimpleBufferQueueItf caller, void *pContext);
struct SLAndroidSimpleBufferQueueItf_ {
    SLresult (*Enqueue)(SLAndroidSimpleBufferQueueItf self, const void *pBuffer, SLuint32 size);
    SLresult (*Clear)(SLAndroidSimpleBufferQueueItf self);
    SLresult (*RegisterCallback)(SLAndroidSimpleBufferQueueItf self, slAndroidSimpleBufferQueueCallback callback, void *pContext);
};

SLresult slCreateEngine(SLObjectItf *pEngine, SLuint32 numOptions, const void *pEngineOptions, SLuint32 numInterfaces,
                        const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired);

#endif
