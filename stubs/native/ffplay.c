/*
 * Stand-in for the native ffplay library (libffplay.so) behind org.welnorel.ffplay.LibFfplay,
 * with only the native methods LibFfplay calls. It decodes nothing: a local file source must be
 * readable, an http(s) URL is taken as openable (there is no network code). Once prepared it
 * plays, as ffplay does, keeping a position in ms that runs while playing. Events go to the
 * Java EventHandler from the stand-in's own thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <unistd.h>

#define MEDIA_PREPARED 1
#define MEDIA_SEEK_COMPLETE 4
#define MEDIA_ERROR 100

enum { ST_IDLE, ST_PREPARING, ST_PLAYING, ST_PAUSED };

static JavaVM *g_vm;
static jobject g_handler;      /* EventHandler, global ref taken on a Java thread */
static jmethodID g_callback;   /* EventHandler.callback(int, int, int, Object) */
static jobject g_subtitle;     /* SubtitleHandler; nothing is decoded, so no line is parsed */

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static pthread_t g_thread;
static int g_running, g_quit;
static char *g_source;
static int g_state;
static int g_prepare_pending, g_seeks_pending;
static unsigned g_generation; /* a stop or a new source drops a prepare in flight */
static long long g_pos_ms, g_started_ms;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Caller holds g_lock. */
static long long position(void)
{
	if (g_state == ST_PLAYING)
		return g_pos_ms + now_ms() - g_started_ms;
	return g_pos_ms;
}

static void post(JNIEnv *env, int what, int arg1, int arg2)
{
	if (g_handler)
		(*env)->CallVoidMethod(env, g_handler, g_callback, what, arg1, arg2, NULL);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
}

/* 0 when the source can be opened, else a negative errno. */
static int open_source(const char *src)
{
	if (!strncmp(src, "http://", 7) || !strncmp(src, "https://", 8))
		return 0;
	if (!strncmp(src, "file://", 7))
		src += 7;
	return access(src, R_OK) == 0 ? 0 : -errno;
}

static void *player_thread(void *arg)
{
	JNIEnv *env;
	(void)arg;
	(*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
	pthread_mutex_lock(&g_lock);
	while (!g_quit) {
		if (g_prepare_pending) {
			unsigned gen = g_generation;
			char *src = strdup(g_source ? g_source : "");
			int ret;
			g_prepare_pending = 0;
			pthread_mutex_unlock(&g_lock);
			ret = open_source(src);
			free(src);
			pthread_mutex_lock(&g_lock);
			if (gen != g_generation || g_state != ST_PREPARING)
				continue;
			if (ret < 0) {
				g_state = ST_IDLE;
			} else {
				g_state = ST_PLAYING;
				g_started_ms = now_ms();
			}
			pthread_mutex_unlock(&g_lock);
			if (ret < 0)
				post(env, MEDIA_ERROR, 1, ret);
			else
				post(env, MEDIA_PREPARED, 0, 0);
			pthread_mutex_lock(&g_lock);
		} else if (g_seeks_pending) {
			g_seeks_pending--;
			pthread_mutex_unlock(&g_lock);
			post(env, MEDIA_SEEK_COMPLETE, 0, 0);
			pthread_mutex_lock(&g_lock);
		} else {
			pthread_cond_wait(&g_cond, &g_lock);
		}
	}
	pthread_mutex_unlock(&g_lock);
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)reserved;
	g_vm = vm;
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeInit(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
	pthread_mutex_lock(&g_lock);
	if (!g_running) {
		g_quit = 0;
		g_state = ST_IDLE;
		g_pos_ms = 0;
		g_prepare_pending = g_seeks_pending = 0;
		g_running = pthread_create(&g_thread, NULL, player_thread, NULL) == 0;
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeDeinit(JNIEnv *env, jclass cls)
{
	(void)cls;
	pthread_mutex_lock(&g_lock);
	if (!g_running) {
		pthread_mutex_unlock(&g_lock);
		return;
	}
	g_quit = 1;
	g_running = 0;
	g_state = ST_IDLE;
	g_generation++;
	pthread_cond_signal(&g_cond);
	pthread_mutex_unlock(&g_lock);
	pthread_join(g_thread, NULL);
	if (g_handler)
		(*env)->DeleteGlobalRef(env, g_handler);
	if (g_subtitle)
		(*env)->DeleteGlobalRef(env, g_subtitle);
	g_handler = g_subtitle = NULL;
}

JNIEXPORT void JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeSetEventHandler(JNIEnv *env, jobject thiz, jobject handler)
{
	(void)thiz;
	/* Looked up here, on a Java thread: FindClass on the player thread would use the wrong loader. */
	jclass cls = (*env)->GetObjectClass(env, handler);
	g_callback = (*env)->GetMethodID(env, cls, "callback", "(IIILjava/lang/Object;)V");
	if (g_handler)
		(*env)->DeleteGlobalRef(env, g_handler);
	g_handler = (*env)->NewGlobalRef(env, handler);
}

JNIEXPORT void JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeSetSubtitleHandler(JNIEnv *env, jobject thiz, jobject handler)
{
	(void)thiz;
	if (g_subtitle)
		(*env)->DeleteGlobalRef(env, g_subtitle);
	g_subtitle = (*env)->NewGlobalRef(env, handler);
}

/* The stand-in draws nothing, so the surface is not kept. */
JNIEXPORT void JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeAttachSurface(JNIEnv *env, jobject thiz, jobject surface)
{
	(void)env; (void)thiz; (void)surface;
}

JNIEXPORT void JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeDetachSurface(JNIEnv *env, jobject thiz)
{
	(void)env; (void)thiz;
}

JNIEXPORT void JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeSetDataSource(JNIEnv *env, jobject thiz, jstring path)
{
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	(void)thiz;
	pthread_mutex_lock(&g_lock);
	free(g_source);
	g_source = strdup(s);
	g_state = ST_IDLE;
	g_pos_ms = 0;
	g_generation++;
	pthread_mutex_unlock(&g_lock);
	(*env)->ReleaseStringUTFChars(env, path, s);
}

JNIEXPORT void JNICALL Java_org_welnorel_ffplay_LibFfplay_nativPrepareAsync(JNIEnv *env, jobject thiz)
{
	(void)env; (void)thiz;
	pthread_mutex_lock(&g_lock);
	g_state = ST_PREPARING;
	g_pos_ms = 0;
	g_prepare_pending = 1;
	pthread_cond_signal(&g_cond);
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeStart(JNIEnv *env, jobject thiz)
{
	(void)env; (void)thiz;
	pthread_mutex_lock(&g_lock);
	if (g_state == ST_PAUSED) {
		g_state = ST_PLAYING;
		g_started_ms = now_ms();
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_welnorel_ffplay_LibFfplay_nativePause(JNIEnv *env, jobject thiz)
{
	(void)env; (void)thiz;
	pthread_mutex_lock(&g_lock);
	if (g_state == ST_PLAYING) {
		g_pos_ms = position();
		g_state = ST_PAUSED;
	}
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeStop(JNIEnv *env, jobject thiz)
{
	(void)env; (void)thiz;
	pthread_mutex_lock(&g_lock);
	g_pos_ms = position();
	g_state = ST_IDLE;
	g_generation++;
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeSeekTo(JNIEnv *env, jobject thiz, jlong msec)
{
	(void)env; (void)thiz;
	pthread_mutex_lock(&g_lock);
	g_pos_ms = msec < 0 ? 0 : msec;
	g_started_ms = now_ms();
	g_seeks_pending++;
	pthread_cond_signal(&g_cond);
	pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeIsPlaying(JNIEnv *env, jobject thiz)
{
	jboolean playing;
	(void)env; (void)thiz;
	pthread_mutex_lock(&g_lock);
	playing = g_state == ST_PLAYING;
	pthread_mutex_unlock(&g_lock);
	return playing;
}

JNIEXPORT jlong JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeGetCurrentPosition(JNIEnv *env, jobject thiz)
{
	jlong pos;
	(void)env; (void)thiz;
	pthread_mutex_lock(&g_lock);
	pos = position();
	pthread_mutex_unlock(&g_lock);
	return pos;
}

/* Nothing is decoded, so the length is unknown: 0, as for a live stream. */
JNIEXPORT jlong JNICALL Java_org_welnorel_ffplay_LibFfplay_nativeGetDuration(JNIEnv *env, jobject thiz)
{
	(void)env; (void)thiz;
	return 0;
}
