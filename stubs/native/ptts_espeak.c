/*
 * Stand-in for the engine's native synthesizer libpttsM-rallelix.so, which can't be had here.
 * It implements the nine PTTS_* methods that SelvyTTSService declares and hands the speech work
 * to Debian's espeak-ng. Its output is what the service declares: 16 kHz mono 16-bit PCM, passed
 * in chunks to the service's samplesCallback(byte[], long byteCount) and ended by a count of 0.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <espeak-ng/speak_lib.h>

#define OUT_RATE 16000
#define CHUNK_BYTES 4096

/* TextToSpeech.LANG_* */
#define LANG_COUNTRY_VAR_AVAILABLE 2
#define LANG_COUNTRY_AVAILABLE 1
#define LANG_AVAILABLE 0
#define LANG_NOT_SUPPORTED (-2)

/* espeak-ng voices by name: "en" is its en-gb voice, "fr" its fr-fr voice */
static const char *LOCALES[][3] = {
    {"eng", "USA", "en-us"}, {"eng", "GBR", "en"}, {"kor", "KOR", "ko"},
    {"zho", "CHN", "cmn"},   {"jpn", "JPN", "ja"},    {"spa", "MEX", "es-419"},
    {"por", "BRA", "pt-br"}, {"fra", "CAN", "fr"},
};
#define LOCALE_COUNT (sizeof(LOCALES) / sizeof(LOCALES[0]))

/* g_lock serializes the calls into espeak-ng; g_loaded_lock guards the language last loaded. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t g_loaded_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_source_rate = 0;  /* espeak-ng's own output rate once it is initialized */
static volatile int g_running = 0;
static volatile int g_stop = 0;
static char g_loaded[3][64] = {"", "", ""};

/* State of the PTTS_Speak call in progress (espeak-ng calls back on the same thread). */
static JNIEnv *g_env;
static jobject g_service;
static jmethodID g_samples_callback;
static unsigned char g_chunk[CHUNK_BYTES];
static int g_chunk_len;
static double g_phase;  /* source position of the next output sample, relative to this buffer */
static short g_prev;    /* last source sample of the previous buffer */

static int find_locale(const char *lang, const char *country) {
    for (size_t i = 0; i < LOCALE_COUNT; i++) {
        if (strcasecmp(lang, LOCALES[i][0]) == 0 && strcasecmp(country, LOCALES[i][1]) == 0)
            return (int) i;
    }
    return -1;
}

static int known_language(const char *lang) {
    for (size_t i = 0; i < LOCALE_COUNT; i++) {
        if (strcasecmp(lang, LOCALES[i][0]) == 0)
            return 1;
    }
    return 0;
}

static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void flush_chunk(void) {
    if (g_chunk_len == 0) return;
    jbyteArray arr = (*g_env)->NewByteArray(g_env, g_chunk_len);
    (*g_env)->SetByteArrayRegion(g_env, arr, 0, g_chunk_len, (const jbyte *) g_chunk);
    (*g_env)->CallVoidMethod(g_env, g_service, g_samples_callback, arr, (jlong) g_chunk_len);
    (*g_env)->DeleteLocalRef(g_env, arr);
    g_chunk_len = 0;
}

static void put_sample(double value) {
    long v = lrint(value);
    if (v > 32767) v = 32767;
    if (v < -32768) v = -32768;
    g_chunk[g_chunk_len++] = (unsigned char) (v & 0xff);
    g_chunk[g_chunk_len++] = (unsigned char) ((v >> 8) & 0xff);
    if (g_chunk_len == CHUNK_BYTES) flush_chunk();
}

/* Resamples espeak-ng's output to 16 kHz by linear interpolation. */
static int synth_callback(short *wav, int numsamples, espeak_EVENT *events) {
    (void) events;
    if (g_stop) return 1;
    if (wav == NULL || numsamples <= 0) return 0;
    double step = (double) g_source_rate / OUT_RATE;
    while (g_phase < numsamples - 1) {
        int i = (int) floor(g_phase);
        double frac = g_phase - i;
        double s0 = (i < 0) ? g_prev : wav[i];
        double s1 = wav[i + 1];
        put_sample(s0 + (s1 - s0) * frac);
        g_phase += step;
    }
    g_phase -= numsamples;
    g_prev = wav[numsamples - 1];
    return g_stop ? 1 : 0;
}

JNIEXPORT jint JNICALL
Java_com_rallelix_selvytts_mini_ttsengine_SelvyTTSService_PTTS_1Init(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    if (g_source_rate <= 0) {
        g_source_rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 100, NULL,
                                          espeakINITIALIZE_DONT_EXIT);
        if (g_source_rate > 0) espeak_SetSynthCallback(synth_callback);
    }
    g_running = g_source_rate > 0;
    pthread_mutex_unlock(&g_lock);
    return g_running ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_rallelix_selvytts_mini_ttsengine_SelvyTTSService_PTTS_1Shutdown(JNIEnv *env, jobject thiz) {
    /* espeak-ng 1.51 hangs when initialized again after espeak_Terminate, so its data stays
     * loaded for the process and the engine only stops until the next PTTS_Init. */
    g_stop = 1;
    g_running = 0;
    return 0;
}

static int set_language(JNIEnv *env, jstring jlang, jstring jcountry, jstring jspeaker, int load) {
    const char *lang = chars(env, jlang), *country = chars(env, jcountry), *speaker = chars(env, jspeaker);
    int idx = (lang && country) ? find_locale(lang, country) : -1;
    int ret = -1;
    pthread_mutex_lock(&g_lock);
    if (idx >= 0 && g_running && espeak_SetVoiceByName(LOCALES[idx][2]) == EE_OK) {
        ret = 0;
        if (load) {
            pthread_mutex_lock(&g_loaded_lock);
            snprintf(g_loaded[0], sizeof(g_loaded[0]), "%s", LOCALES[idx][0]);
            snprintf(g_loaded[1], sizeof(g_loaded[1]), "%s", LOCALES[idx][1]);
            snprintf(g_loaded[2], sizeof(g_loaded[2]), "%s", speaker ? speaker : "");
            pthread_mutex_unlock(&g_loaded_lock);
        }
    }
    pthread_mutex_unlock(&g_lock);
    release(env, jlang, lang);
    release(env, jcountry, country);
    release(env, jspeaker, speaker);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_rallelix_selvytts_mini_ttsengine_SelvyTTSService_PTTS_1SetLanguage(
        JNIEnv *env, jobject thiz, jstring lang, jstring country, jstring speaker) {
    return set_language(env, lang, country, speaker, 0);
}

JNIEXPORT jint JNICALL
Java_com_rallelix_selvytts_mini_ttsengine_SelvyTTSService_PTTS_1LoadLanguage(
        JNIEnv *env, jobject thiz, jstring lang, jstring country, jstring speaker) {
    return set_language(env, lang, country, speaker, 1);
}

JNIEXPORT jint JNICALL
Java_com_rallelix_selvytts_mini_ttsengine_SelvyTTSService_PTTS_1IsLanguageAvailable(
        JNIEnv *env, jobject thiz, jstring jlang, jstring jcountry, jstring jspeaker) {
    const char *lang = chars(env, jlang), *country = chars(env, jcountry), *speaker = chars(env, jspeaker);
    int ret = LANG_NOT_SUPPORTED;
    if (lang && country && find_locale(lang, country) >= 0)
        ret = (speaker && speaker[0]) ? LANG_COUNTRY_VAR_AVAILABLE : LANG_COUNTRY_AVAILABLE;
    else if (lang && known_language(lang))
        ret = LANG_AVAILABLE;
    release(env, jlang, lang);
    release(env, jcountry, country);
    release(env, jspeaker, speaker);
    return ret;
}

JNIEXPORT jobjectArray JNICALL
Java_com_rallelix_selvytts_mini_ttsengine_SelvyTTSService_PTTS_1GetLanguage(JNIEnv *env, jobject thiz) {
    jobjectArray arr = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
    pthread_mutex_lock(&g_loaded_lock);
    for (int i = 0; i < 3; i++)
        (*env)->SetObjectArrayElement(env, arr, i, (*env)->NewStringUTF(env, g_loaded[i]));
    pthread_mutex_unlock(&g_loaded_lock);
    return arr;
}

JNIEXPORT jint JNICALL
Java_com_rallelix_selvytts_mini_ttsengine_SelvyTTSService_PTTS_1SetProperty(
        JNIEnv *env, jobject thiz, jstring jkey, jstring jdata) {
    const char *key = chars(env, jkey), *data = chars(env, jdata);
    int ret = -1;
    if (key && data) {
        int value = atoi(data);
        pthread_mutex_lock(&g_lock);
        if (strcmp(key, "rate") == 0) {
            /* 100 is normal speed */
            int wpm = espeakRATE_NORMAL * value / 100;
            if (wpm < espeakRATE_MINIMUM) wpm = espeakRATE_MINIMUM;
            if (wpm > espeakRATE_MAXIMUM) wpm = espeakRATE_MAXIMUM;
            ret = espeak_SetParameter(espeakRATE, wpm, 0) == EE_OK ? 0 : -1;
        } else if (strcmp(key, "pitch") == 0) {
            /* 80..120 around 100 onto espeak-ng's 0..100 around 50 */
            int pitch = 50 + (value - 100) * 5 / 2;
            if (pitch < 0) pitch = 0;
            if (pitch > 100) pitch = 100;
            ret = espeak_SetParameter(espeakPITCH, pitch, 0) == EE_OK ? 0 : -1;
        }
        pthread_mutex_unlock(&g_lock);
    }
    release(env, jkey, key);
    release(env, jdata, data);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_rallelix_selvytts_mini_ttsengine_SelvyTTSService_PTTS_1Speak(
        JNIEnv *env, jobject thiz, jstring jtext, jobject cb) {
    (void) cb;
    const char *text = chars(env, jtext);
    if (text == NULL) return -1;
    pthread_mutex_lock(&g_lock);
    g_env = env;
    g_service = thiz;
    g_samples_callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz),
                                             "samplesCallback", "([BJ)V");
    g_chunk_len = 0;
    g_phase = 0;
    g_prev = 0;
    g_stop = 0;
    espeak_ERROR err = g_running
            ? espeak_Synth(text, strlen(text) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, NULL)
            : EE_INTERNAL_ERROR;
    if (!g_stop) flush_chunk();
    /* a count of 0 ends the request */
    jbyteArray empty = (*env)->NewByteArray(env, 0);
    (*env)->CallVoidMethod(env, thiz, g_samples_callback, empty, (jlong) 0);
    (*env)->DeleteLocalRef(env, empty);
    pthread_mutex_unlock(&g_lock);
    release(env, jtext, text);
    return err == EE_OK ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_rallelix_selvytts_mini_ttsengine_SelvyTTSService_PTTS_1Stop(JNIEnv *env, jobject thiz) {
    g_stop = 1;
    return 0;
}
