/* libLiveshout: the app's native library (settings and autoconfig, the streaming engine, the net-stream player). */
#ifndef LIVESHOUT_H
#define LIVESHOUT_H

#include <jni.h>
#include <pthread.h>

#define LIVESHOUT(name) Java_uk_ac_norsanex_socasites_liveshout_LiveShout_##name

/* Levels are on the scale of the Java input monitoring: 20·log10(rms of 16-bit samples) − 100. */
#define LEVEL_MIN (-100)
#define LEVEL_MAX 0

typedef struct {
    int id;
    char name[256], url[512];
    char host[256], mount[256], password[256];
    int port;
    int rate, channels, buffer_seconds;
    float quality;
} Configuration;

extern Configuration config;
extern pthread_mutex_t config_lock;
extern char app_name[64], app_version[64];

void set_last_error(const char *format, ...);
float level_from_rms(double rms);

#endif
