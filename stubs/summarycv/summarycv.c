/*
 * STAND-IN for libsummarycv, the app's native language-model runtime, which cannot be had here
 * (no served build, no model weights). It is NOT a language model. It answers the calls that
 * com.cyremex.callvault.summary.SummaryNative declares from the transcript it is given, and
 * writes the JSON object that SummaryGrammar describes (same fields, order and limits):
 *
 *  - intent: the first sentence of the transcript, after a lead-in in the requested language
 *    (en, de, fr, es, it, nl, pt; other codes get the English lead-in and "[xx]");
 *  - summary: the first sentences, up to 1200 characters;
 *  - keyPoints: the longest sentences, in transcript order (up to 8);
 *  - decisions / actionItems / keyFacts: sentences with "agree", "decid", "settled" / "will ",
 *    "need to", "please", "let's" / a digit (up to 8 each).
 *
 * The model file only has to exist. It works through the transcript at about 2 ms per sentence
 * (at least 300 ms), so that progress and requestAbort can be watched as with the real runtime.
 *
 * Built for the machine the build runs on by stubs/summarycv/build.sh (called from pom.xml) into
 * target/native/libsummarycv.so; the tests and the start command load it through java.library.path.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_SENT 512
#define MAX_ITEMS 8
#define MAX_ITEM 300
#define MAX_SUMMARY 1200

static volatile int abort_flag = 0;
static volatile int progress = 0;

typedef struct { char *buf; size_t len, cap; } sb;

static void sb_add(sb *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->buf = realloc(b->buf, b->cap);
    }
    memcpy(b->buf + b->len, s, n);
    b->len += n;
    b->buf[b->len] = 0;
}
static void sb_str(sb *b, const char *s) { sb_add(b, s, strlen(s)); }

/* A JSON string of at most max bytes of s (cut at a UTF-8 boundary). */
static void sb_json(sb *b, const char *s, size_t max) {
    size_t n = strlen(s);
    if (n > max) { n = max; while (n > 0 && ((unsigned char)s[n] & 0xC0) == 0x80) n--; }
    sb_str(b, "\"");
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char)s[i];
        if (c == '"' || c == '\\') { char e[3] = {'\\', (char)c, 0}; sb_str(b, e); }
        else if (c < 0x20) sb_str(b, " ");
        else sb_add(b, (const char *)&s[i], 1);
    }
    sb_str(b, "\"");
}

static int contains_ci(const char *s, const char *w) {
    size_t n = strlen(w);
    for (; *s; s++) if (strncasecmp(s, w, n) == 0) return 1;
    return 0;
}

static int has_digit(const char *s) { for (; *s; s++) if (isdigit((unsigned char)*s)) return 1; return 0; }

static const char *lead_in(const char *lang) {
    if (!strcmp(lang, "de")) return "Anruf zu: ";
    if (!strcmp(lang, "fr")) return "Appel au sujet de : ";
    if (!strcmp(lang, "es")) return "Llamada sobre: ";
    if (!strcmp(lang, "it")) return "Chiamata su: ";
    if (!strcmp(lang, "nl")) return "Gesprek over: ";
    if (!strcmp(lang, "pt")) return "Chamada sobre: ";
    return "Call about: ";
}

static int known(const char *lang) {
    const char *k[] = {"en", "de", "fr", "es", "it", "nl", "pt"};
    for (size_t i = 0; i < sizeof k / sizeof *k; i++) if (!strcmp(lang, k[i])) return 1;
    return 0;
}

static void sleep_ms(long ms) {
    struct timespec t = {ms / 1000, (ms % 1000) * 1000000L};
    nanosleep(&t, NULL);
}

/* Splits text into trimmed sentences ending at . ! ? or a line break; returns the count. */
static int split(const char *text, char **out) {
    int n = 0;
    size_t len = strlen(text);
    char *cur = malloc(len + 1);
    size_t k = 0;
    for (size_t i = 0; i <= len; i++) {
        char c = text[i];
        int stop = c == 0 || c == '\n' || c == '.' || c == '!' || c == '?';
        if (c != 0 && c != '\n') cur[k++] = c;
        if (!stop) continue;
        cur[k] = 0;
        char *a = cur;
        while (*a && isspace((unsigned char)*a)) a++;
        char *e = a + strlen(a);
        while (e > a && isspace((unsigned char)e[-1])) *--e = 0;
        /* A lone mark (".") is not a sentence. */
        if (strlen(a) > 1 && n < MAX_SENT) out[n++] = strdup(a);
        k = 0;
    }
    free(cur);
    return n;
}

static void list(sb *b, char **s, int n, int (*pick)(const char *)) {
    int items = 0;
    sb_str(b, "[");
    for (int i = 0; i < n && items < MAX_ITEMS; i++) {
        if (!pick(s[i])) continue;
        if (items++) sb_str(b, ",");
        sb_json(b, s[i], MAX_ITEM);
    }
    sb_str(b, "]");
}

static int is_decision(const char *s) { return contains_ci(s, "agree") || contains_ci(s, "decid") || contains_ci(s, "settled"); }
static int is_action(const char *s) { return contains_ci(s, "will ") || contains_ci(s, "need to") || contains_ci(s, "please") || contains_ci(s, "let's"); }
static int is_fact(const char *s) { return has_digit(s); }

static size_t key_len;
static int is_key(const char *s) { return strlen(s) >= key_len; }

JNIEXPORT jstring JNICALL Java_com_cyremex_callvault_summary_SummaryNative_generate(
    JNIEnv *env, jobject self, jstring jmodel, jstring jinstr, jstring jtext, jstring jlang,
    jstring jgrammar, jint threads) {
    (void)self; (void)jinstr; (void)jgrammar; (void)threads;
    abort_flag = 0;
    progress = 0;
    const char *model = (*env)->GetStringUTFChars(env, jmodel, NULL);
    FILE *f = fopen(model, "rb");
    (*env)->ReleaseStringUTFChars(env, jmodel, model);
    if (!f) return (*env)->NewStringUTF(env, "");
    fclose(f);

    const char *t = (*env)->GetStringUTFChars(env, jtext, NULL);
    char *text = strdup(t);
    (*env)->ReleaseStringUTFChars(env, jtext, t);
    const char *l = (*env)->GetStringUTFChars(env, jlang, NULL);
    char lang[16];
    snprintf(lang, sizeof lang, "%s", l);
    (*env)->ReleaseStringUTFChars(env, jlang, l);

    char *s[MAX_SENT];
    int n = split(text, s);
    free(text);

    /* Work through the sentences, so progress moves and an abort is seen. */
    long steps = n < 150 ? 150 : n;
    for (long i = 0; i < steps; i++) {
        if (abort_flag) {
            for (int k = 0; k < n; k++) free(s[k]);
            return (*env)->NewStringUTF(env, "");
        }
        sleep_ms(2);
        progress = (int)(i * 100 / steps);
    }

    sb b = {0};
    sb_str(&b, "{\"intent\":");
    {
        sb intent = {0};
        sb_str(&intent, lead_in(lang));
        if (!known(lang)) { sb_str(&intent, "["); sb_str(&intent, lang); sb_str(&intent, "] "); }
        sb_str(&intent, n > 0 ? s[0] : "");
        sb_json(&b, intent.buf, MAX_ITEM);
        free(intent.buf);
    }
    sb_str(&b, ",\"summary\":");
    {
        sb sum = {0};
        for (int i = 0; i < n && sum.len + strlen(s[i]) + 1 <= MAX_SUMMARY && i < 5; i++) {
            if (i) sb_str(&sum, " ");
            sb_str(&sum, s[i]);
        }
        sb_json(&b, sum.buf ? sum.buf : "", MAX_SUMMARY);
        free(sum.buf);
    }
    /* Key points: sentences at least as long as the 8th longest, in order. */
    {
        size_t lens[MAX_SENT];
        for (int i = 0; i < n; i++) lens[i] = strlen(s[i]);
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++)
                if (lens[j] > lens[i]) { size_t x = lens[i]; lens[i] = lens[j]; lens[j] = x; }
        key_len = n == 0 ? 0 : lens[(n < MAX_ITEMS ? n : MAX_ITEMS) - 1];
    }
    sb_str(&b, ",\"keyPoints\":");
    list(&b, s, n, is_key);
    sb_str(&b, ",\"decisions\":");
    list(&b, s, n, is_decision);
    sb_str(&b, ",\"actionItems\":");
    list(&b, s, n, is_action);
    sb_str(&b, ",\"keyFacts\":");
    list(&b, s, n, is_fact);
    sb_str(&b, "}");
    for (int k = 0; k < n; k++) free(s[k]);
    progress = 100;
    jstring out = (*env)->NewStringUTF(env, b.buf);
    free(b.buf);
    return out;
}

JNIEXPORT void JNICALL Java_com_cyremex_callvault_summary_SummaryNative_requestAbort(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    abort_flag = 1;
}

JNIEXPORT jint JNICALL Java_com_cyremex_callvault_summary_SummaryNative_progressPercent(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    return progress;
}
