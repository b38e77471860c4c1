/*
 * STAND-IN for libwhispercv, the app's native whisper.cpp wrapper, which cannot be had here (no
 * served build, no model weights). It is NOT speech recognition. It answers the calls that
 * com.cyremex.callvault.transcription.WhisperNative declares from the audio it is given:
 *
 *  - initContext opens the model file only to check that it exists;
 *  - transcribe finds the stretches of sound in the 16 kHz samples (20 ms frames above a level
 *    taken from the loudest frame, gaps under 300 ms bridged, blips under 100 ms dropped) and
 *    makes one segment per stretch, timed from the samples. Each run of sound frames inside a
 *    stretch is one placeholder "word", named by its zero-crossing pitch ("low" under 400 Hz,
 *    "mid" under 1200 Hz, "high" above), so the text is counted from the audio, not canned;
 *  - it works through the audio at 100x real time (10 ms per second of audio), so that progress
 *    and requestAbort can be watched as with the real engine;
 *  - with a non-empty VAD model path, the stretches are also reported as VAD speech ranges.
 *
 * Built for the machine the build runs on by stubs/whispercv/build.sh (called from pom.xml) into
 * target/native/libwhispercv.so; the tests load it through java.library.path.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RATE 16000
#define FRAME 320 /* 20 ms */
#define FRAME_MS 20
#define BRIDGE_FRAMES 15 /* 300 ms */
#define MIN_FRAMES 5     /* 100 ms */
#define MAX_TEXT 4096

typedef struct {
    long start_ms, end_ms;
    char text[MAX_TEXT];
    char words[MAX_TEXT];
} segment;

typedef struct {
    segment *segments;
    int count, capacity;
    int vad; /* whether the stretches are reported as VAD ranges */
} context;

static volatile int g_abort = 0;
static volatile int g_progress = 0;

#define FN(name) Java_com_cyremex_callvault_transcription_WhisperNative_##name

JNIEXPORT jlong JNICALL FN(initContext)(JNIEnv *env, jobject self, jstring model_path, jstring lib_dir) {
    const char *path = (*env)->GetStringUTFChars(env, model_path, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, model_path, path);
    if (!f) return 0;
    fclose(f);
    return (jlong)(intptr_t)calloc(1, sizeof(context));
}

JNIEXPORT void JNICALL FN(freeContext)(JNIEnv *env, jobject self, jlong ptr) {
    context *ctx = (context *)(intptr_t)ptr;
    if (!ctx) return;
    free(ctx->segments);
    free(ctx);
}

JNIEXPORT jstring JNICALL FN(systemInfo)(JNIEnv *env, jobject self, jstring lib_dir) {
    return (*env)->NewStringUTF(env, "whispercv stand-in: sound stretches, no speech recognition");
}

static const char *word_for(const float *audio, int from, int to) {
    int crossings = 0;
    for (int i = from + 1; i < to; i++)
        if ((audio[i - 1] < 0) != (audio[i] < 0)) crossings++;
    double hz = crossings * (double)RATE / (2.0 * (to - from));
    return hz < 400 ? "low" : hz < 1200 ? "mid" : "high";
}

static void pace(int frames) {
    /* 10 ms per second of audio is 0.2 ms per 20 ms frame. */
    struct timespec t = {0, frames * 200000L};
    nanosleep(&t, NULL);
}

JNIEXPORT void JNICALL FN(transcribe)(JNIEnv *env, jobject self, jlong ptr, jfloatArray samples, jint threads,
                                      jstring language, jstring prompt, jstring vad_model_path, jint beam_size,
                                      jint max_text_ctx) {
    context *ctx = (context *)(intptr_t)ptr;
    g_abort = 0;
    g_progress = 0;
    free(ctx->segments);
    ctx->segments = NULL;
    ctx->count = 0;
    ctx->capacity = 0;
    const char *vad = (*env)->GetStringUTFChars(env, vad_model_path, NULL);
    ctx->vad = vad[0] != 0;
    (*env)->ReleaseStringUTFChars(env, vad_model_path, vad);

    jsize n = (*env)->GetArrayLength(env, samples);
    float *audio = (*env)->GetFloatArrayElements(env, samples, NULL);
    int frames = n / FRAME;
    double *rms = malloc(sizeof(double) * (frames + 1));
    double loudest = 0;
    for (int f = 0; f < frames; f++) {
        double sum = 0;
        for (int i = 0; i < FRAME; i++) sum += audio[f * FRAME + i] * audio[f * FRAME + i];
        rms[f] = sqrt(sum / FRAME);
        if (rms[f] > loudest) loudest = rms[f];
    }
    double level = fmax(0.005, loudest * 0.1);

    int f = 0;
    while (f < frames && !g_abort) {
        if (rms[f] < level) {
            pace(1);
            g_progress = (int)(100L * f / frames);
            f++;
            continue;
        }
        /* A stretch: sound frames with gaps shorter than BRIDGE_FRAMES. */
        int start = f, end = f, quiet = 0;
        for (f = start; f < frames && quiet < BRIDGE_FRAMES && !g_abort; f++) {
            if (rms[f] >= level) { end = f; quiet = 0; } else quiet++;
            pace(1);
            g_progress = (int)(100L * f / frames);
        }
        if (end - start + 1 < MIN_FRAMES) continue;
        if (ctx->count == ctx->capacity) {
            ctx->capacity = ctx->capacity ? ctx->capacity * 2 : 16;
            ctx->segments = realloc(ctx->segments, sizeof(segment) * ctx->capacity);
        }
        segment *s = &ctx->segments[ctx->count++];
        memset(s, 0, sizeof(segment));
        s->start_ms = (long)start * FRAME_MS;
        s->end_ms = (long)(end + 1) * FRAME_MS;
        /* Words: runs of sound frames inside the stretch. */
        for (int w = start; w <= end;) {
            if (rms[w] < level) { w++; continue; }
            int ws = w;
            while (w <= end && rms[w] >= level) w++;
            const char *word = word_for(audio, ws * FRAME, w * FRAME);
            size_t used = strlen(s->text), wused = strlen(s->words);
            if (used + 8 < MAX_TEXT) snprintf(s->text + used, MAX_TEXT - used, "%s%s", used ? " " : "", word);
            if (wused + 48 < MAX_TEXT)
                snprintf(s->words + wused, MAX_TEXT - wused, "%s%ld\t%ld\t%s", wused ? "\n" : "",
                         (long)ws * FRAME_MS, (long)w * FRAME_MS, word);
        }
    }
    if (!g_abort) g_progress = 100;
    free(rms);
    (*env)->ReleaseFloatArrayElements(env, samples, audio, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(requestAbort)(JNIEnv *env, jobject self) { g_abort = 1; }

JNIEXPORT jint JNICALL FN(progressPercent)(JNIEnv *env, jobject self) { return g_progress; }

JNIEXPORT jint JNICALL FN(segmentCount)(JNIEnv *env, jobject self, jlong ptr) {
    return ((context *)(intptr_t)ptr)->count;
}

JNIEXPORT jlong JNICALL FN(segmentStartMs)(JNIEnv *env, jobject self, jlong ptr, jint i) {
    return ((context *)(intptr_t)ptr)->segments[i].start_ms;
}

JNIEXPORT jlong JNICALL FN(segmentEndMs)(JNIEnv *env, jobject self, jlong ptr, jint i) {
    return ((context *)(intptr_t)ptr)->segments[i].end_ms;
}

JNIEXPORT jstring JNICALL FN(segmentText)(JNIEnv *env, jobject self, jlong ptr, jint i) {
    return (*env)->NewStringUTF(env, ((context *)(intptr_t)ptr)->segments[i].text);
}

JNIEXPORT jstring JNICALL FN(segmentWords)(JNIEnv *env, jobject self, jlong ptr, jint i) {
    return (*env)->NewStringUTF(env, ((context *)(intptr_t)ptr)->segments[i].words);
}

JNIEXPORT jint JNICALL FN(vadSegmentCount)(JNIEnv *env, jobject self, jlong ptr) {
    context *ctx = (context *)(intptr_t)ptr;
    return ctx->vad ? ctx->count : 0;
}

JNIEXPORT jlong JNICALL FN(vadSegmentStartMs)(JNIEnv *env, jobject self, jlong ptr, jint i) {
    return ((context *)(intptr_t)ptr)->segments[i].start_ms;
}

JNIEXPORT jlong JNICALL FN(vadSegmentEndMs)(JNIEnv *env, jobject self, jlong ptr, jint i) {
    return ((context *)(intptr_t)ptr)->segments[i].end_ms;
}
