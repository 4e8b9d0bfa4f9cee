/*
 * Stand-in for the vendor's JNI bridge (libaudiojni) of its native voice engine: AgoraAudio's native
 * methods, passed on to the engine stand-in (hdacengine.c), whose events come back through
 * AgoraAudio.onEvent(int, byte[], String) on the calling thread.
 */
#include <jni.h>
#include <string.h>

#include "hdacengine.h"

typedef struct {
	JNIEnv *env;
	jobject audio;
} caller;

static void emit(void *ctx, int event, const unsigned char *data, int len, const char *report) {
	caller *c = ctx;
	JNIEnv *env = c->env;
	jbyteArray bytes = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) data);
	jstring text = report ? (*env)->NewStringUTF(env, report) : NULL;
	jmethodID onEvent = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c->audio), "onEvent", "(I[BLjava/lang/String;)V");
	(*env)->CallVoidMethod(env, c->audio, onEvent, event, bytes, text);
}

#define JNI(name) JNICALL Java_io_galtalio_voiceengine_AgoraAudio_##name
#define CALLER caller c = { env, self }

/* Runs body with s as the UTF-8 of the Java string js. */
#define WITH_UTF(s, js, body) { const char *s = (js) ? (*env)->GetStringUTFChars(env, js, NULL) : ""; body; \
	if (js) (*env)->ReleaseStringUTFChars(env, js, s); }

static jstring string(JNIEnv *env, const char *s) {
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT void JNI(nativeInit)(JNIEnv *env, jobject self, jobject context, jstring deviceId, jstring dir) {
	WITH_UTF(id, deviceId, engine_init(id));
}

JNIEXPORT void JNI(destroy)(JNIEnv *env, jobject self) {
	engine_destroy();
}

static void join(JNIEnv *env, jobject self, jbyteArray ctx, jstring channel, jint uid) {
	CALLER;
	jsize len = ctx ? (*env)->GetArrayLength(env, ctx) : 0;
	jbyte *bytes = ctx ? (*env)->GetByteArrayElements(env, ctx, NULL) : NULL;
	WITH_UTF(name, channel, engine_join((const unsigned char *) bytes, len, name, uid, emit, &c));
	if (bytes)
		(*env)->ReleaseByteArrayElements(env, ctx, bytes, JNI_ABORT);
}

JNIEXPORT void JNI(nativeJoinChannel)(JNIEnv *env, jobject self, jbyteArray ctx, jstring vendorKey, jstring channel,
		jstring info, jint uid) {
	join(env, self, ctx, channel, uid);
}

JNIEXPORT void JNI(nativeConnectAudioServers)(JNIEnv *env, jobject self, jbyteArray ctx, jstring vendorKey, jstring servers) {
	join(env, self, ctx, servers, 0);
}

JNIEXPORT void JNI(nativeLeave)(JNIEnv *env, jobject self) {
	CALLER;
	engine_leave(emit, &c);
}

JNIEXPORT jbyteArray JNI(sendRequest)(JNIEnv *env, jobject self, jint request, jbyteArray data) {
	return NULL;
}

JNIEXPORT void JNI(nativeSetProfile)(JNIEnv *env, jobject self, jstring profile, jboolean merge) {
	WITH_UTF(p, profile, engine_set_profile(p, merge));
}

JNIEXPORT jstring JNI(nativeGetProfile)(JNIEnv *env, jobject self) {
	return string(env, engine_get_profile());
}

JNIEXPORT void JNI(nativeSetParameters)(JNIEnv *env, jobject self, jstring parameters) {
	WITH_UTF(p, parameters, engine_set_parameters(p));
}

JNIEXPORT jstring JNI(nativeGetParameters)(JNIEnv *env, jobject self, jstring query) {
	jstring answer;
	WITH_UTF(q, query, answer = string(env, engine_get_parameters(q)));
	return answer;
}

/* An echo test is a call to the engine's own echo channel, left when it stops. */
JNIEXPORT void JNI(nativeStartEchoTest)(JNIEnv *env, jobject self, jbyteArray ctx, jstring vendorKey) {
	join(env, self, ctx, NULL, 0);
}

JNIEXPORT void JNI(nativeStopEchoTest)(JNIEnv *env, jobject self) {
	CALLER;
	engine_leave(emit, &c);
}

JNIEXPORT void JNI(nativeEnableNetworkTest)(JNIEnv *env, jobject self, jstring vendorKey) {
	CALLER;
	engine_network_test(emit, &c);
}

JNIEXPORT void JNI(nativeDisableNetworkTest)(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNI(nativeLog)(JNIEnv *env, jobject self, jint level, jstring message) {
	CALLER;
	WITH_UTF(m, message, engine_log(level, m, emit, &c));
}

JNIEXPORT void JNI(nativeNotifyNetworkChange)(JNIEnv *env, jobject self, jint type) {
	CALLER;
	engine_network_change(type, emit, &c);
}
