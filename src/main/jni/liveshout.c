/* Settings, autoconfiguration against the web service, and the stream's identity. */
#include "liveshout.h"

#include <curl/curl.h>
#include <json-c/json.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

Configuration config = { .rate = 44100, .channels = 1, .buffer_seconds = 3, .quality = 0.3f };
pthread_mutex_t config_lock = PTHREAD_MUTEX_INITIALIZER;
char app_name[64] = "liveSHOUT", app_version[64] = "unknown";
static char base_url[512];
static char last_error[512];

void set_last_error(const char *format, ...) {
    va_list args;
    va_start(args, format);
    pthread_mutex_lock(&config_lock);
    vsnprintf(last_error, sizeof(last_error), format, args);
    pthread_mutex_unlock(&config_lock);
    va_end(args);
}

float level_from_rms(double rms) {
    return rms <= 0 ? LEVEL_MIN : fmax(LEVEL_MIN, 20 * log10(rms) - 100);
}

static void copy_string(JNIEnv *env, jstring value, char *target, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(target, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* Keeps the app's name and version, and reads the web service's address from the app's setting liveshout_base_url. */
JNIEXPORT void JNICALL
Java_uk_ac_norsanex_socasites_liveshout_MainActivity_initNativeLib(JNIEnv *env, jobject activity, jstring name, jstring version) {
    copy_string(env, name, app_name, sizeof(app_name));
    copy_string(env, version, app_version, sizeof(app_version));

    jclass activityClass = (*env)->GetObjectClass(env, activity);
    jobject resources = (*env)->CallObjectMethod(env, activity,
            (*env)->GetMethodID(env, activityClass, "getResources", "()Landroid/content/res/Resources;"));
    jobject package = (*env)->CallObjectMethod(env, activity,
            (*env)->GetMethodID(env, activityClass, "getPackageName", "()Ljava/lang/String;"));
    jint id = (*env)->CallIntMethod(env, resources,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, resources), "getIdentifier",
                                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I"),
            (*env)->NewStringUTF(env, "liveshout_base_url"), (*env)->NewStringUTF(env, "string"), package);
    jstring url = (*env)->CallObjectMethod(env, activity,
            (*env)->GetMethodID(env, activityClass, "getString", "(I)Ljava/lang/String;"), id);
    pthread_mutex_lock(&config_lock);
    copy_string(env, url, base_url, sizeof(base_url));
    pthread_mutex_unlock(&config_lock);
}

typedef struct {
    char *data;
    size_t size;
} Response;

static size_t on_response(char *data, size_t size, size_t count, void *user) {
    Response *response = user;
    size_t length = size * count;
    response->data = realloc(response->data, response->size + length + 1);
    memcpy(response->data + response->size, data, length);
    response->size += length;
    response->data[response->size] = 0;
    return length;
}

static int read_string(json_object *object, const char *key, char *target, size_t size) {
    json_object *value;
    if (!json_object_object_get_ex(object, key, &value))
        return 0;
    snprintf(target, size, "%s", json_object_get_string(value));
    return 1;
}

static int read_int(json_object *object, const char *key, int *target) {
    json_object *value;
    if (!json_object_object_get_ex(object, key, &value))
        return 0;
    *target = json_object_get_int(value);
    return 1;
}

/* Asks the web service for this login's stream settings; false, with the error kept, on refusal or no answer. */
JNIEXPORT jboolean JNICALL LIVESHOUT(autoconfig)(JNIEnv *env, jclass cls, jstring login, jstring password) {
    char user[256], pass[256], url[600];
    copy_string(env, login, user, sizeof(user));
    copy_string(env, password, pass, sizeof(pass));
    pthread_mutex_lock(&config_lock);
    snprintf(url, sizeof(url), "%s/autoconfig", base_url);
    pthread_mutex_unlock(&config_lock);

    CURL *curl = curl_easy_init();
    char *fields[4] = { curl_easy_escape(curl, user, 0), curl_easy_escape(curl, pass, 0),
                        curl_easy_escape(curl, app_name, 0), curl_easy_escape(curl, app_version, 0) };
    char body[1200], agent[160];
    snprintf(body, sizeof(body), "login=%s&password=%s&app=%s&version=%s", fields[0], fields[1], fields[2], fields[3]);
    snprintf(agent, sizeof(agent), "%s/%s", app_name, app_version);
    for (int i = 0; i < 4; i++)
        curl_free(fields[i]);
    Response response = { NULL, 0 };
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_POSTFIELDS, body);
    curl_easy_setopt(curl, CURLOPT_USERAGENT, agent);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, on_response);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &response);
    curl_easy_setopt(curl, CURLOPT_TIMEOUT, 15L);
    curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    CURLcode code = curl_easy_perform(curl);
    long status = 0;
    curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    curl_easy_cleanup(curl);

    jboolean configured = JNI_FALSE;
    json_object *json = response.data ? json_tokener_parse(response.data) : NULL;
    char error[256];
    Configuration answer;
    if (code != CURLE_OK)
        set_last_error("The %s service cannot be reached: %s", app_name, curl_easy_strerror(code));
    else if (json && read_string(json, "error", error, sizeof(error)))
        set_last_error("%s", error);
    else if (!json || status != 200 || !read_int(json, "id", &answer.id) || !read_string(json, "name", answer.name, sizeof(answer.name)) ||
             !read_string(json, "url", answer.url, sizeof(answer.url)) || !read_string(json, "host", answer.host, sizeof(answer.host)) ||
             !read_int(json, "port", &answer.port) || !read_string(json, "mount", answer.mount, sizeof(answer.mount)) ||
             !read_string(json, "password", answer.password, sizeof(answer.password)))
        set_last_error("The %s service gave no stream settings (HTTP %ld)", app_name, status);
    else {
        pthread_mutex_lock(&config_lock);
        config.id = answer.id;
        memcpy(config.name, answer.name, sizeof(config.name));
        memcpy(config.url, answer.url, sizeof(config.url));
        memcpy(config.host, answer.host, sizeof(config.host));
        memcpy(config.mount, answer.mount, sizeof(config.mount));
        memcpy(config.password, answer.password, sizeof(config.password));
        config.port = answer.port;
        last_error[0] = 0;
        pthread_mutex_unlock(&config_lock);
        configured = JNI_TRUE;
    }
    if (json)
        json_object_put(json);
    free(response.data);
    return configured;
}

static jstring new_string(JNIEnv *env, const char *value) {
    pthread_mutex_lock(&config_lock);
    jstring string = (*env)->NewStringUTF(env, value);
    pthread_mutex_unlock(&config_lock);
    return string;
}

JNIEXPORT jint JNICALL LIVESHOUT(streamID)(JNIEnv *env, jclass cls) { return config.id; }
JNIEXPORT jstring JNICALL LIVESHOUT(getName)(JNIEnv *env, jclass cls) { return new_string(env, config.name); }
JNIEXPORT jstring JNICALL LIVESHOUT(getUrl)(JNIEnv *env, jclass cls) { return new_string(env, config.url); }
JNIEXPORT jstring JNICALL LIVESHOUT(getLastError)(JNIEnv *env, jclass cls) { return new_string(env, last_error); }

JNIEXPORT jint JNICALL LIVESHOUT(getSampleRate)(JNIEnv *env, jclass cls) { return config.rate; }
JNIEXPORT jint JNICALL LIVESHOUT(getChannel)(JNIEnv *env, jclass cls) { return config.channels; }
JNIEXPORT void JNICALL LIVESHOUT(setSampleRate)(JNIEnv *env, jclass cls, jint rate) { config.rate = rate; }
JNIEXPORT void JNICALL LIVESHOUT(setChannel)(JNIEnv *env, jclass cls, jint channels) { config.channels = channels == 2 ? 2 : 1; }
JNIEXPORT void JNICALL LIVESHOUT(setQuality)(JNIEnv *env, jclass cls, jfloat quality) { config.quality = quality; }
JNIEXPORT void JNICALL LIVESHOUT(setBufferDuration)(JNIEnv *env, jclass cls, jint seconds) { config.buffer_seconds = seconds; }

JNIEXPORT jint JNICALL LIVESHOUT(getOpenSLESMiniumGain)(JNIEnv *env, jclass cls) { return LEVEL_MIN; }
JNIEXPORT jint JNICALL LIVESHOUT(getOpenSLESMaximumGain)(JNIEnv *env, jclass cls) { return LEVEL_MAX; }
