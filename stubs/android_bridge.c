/* Stand-in for the host's native side: it prints each event as a line on Java's System.out. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void print(JNIEnv *env, const char *name, jint id, jstring a, jstring b) {
	const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : "";
	const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : "";
	char *line;
	asprintf(&line, "%s %d%s%s%s%s", name, id, a ? " " : "", sa, b ? " " : "", sb);
	if (a) (*env)->ReleaseStringUTFChars(env, a, sa);
	if (b) (*env)->ReleaseStringUTFChars(env, b, sb);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
	free(line);
}

#define HEAD(name) JNIEXPORT void JNICALL Java_ibt_ortc_AndroidBridge_##name(JNIEnv *env, jobject self, jint id
#define SEND0(name) HEAD(name)) { print(env, #name, id, NULL, NULL); }
#define SEND1(name) HEAD(name), jstring a) { print(env, #name, id, a, NULL); }
#define SEND2(name) HEAD(name), jstring a, jstring b) { print(env, #name, id, a, b); }
SEND0(sendConnected)
SEND0(sendDisconnected)
SEND0(sendReconnecting)
SEND0(sendReconnected)
SEND1(sendSubscribed)
SEND1(sendUnsubscribed)
SEND1(sendException)
SEND1(sendLog)
SEND2(sendMessage)
