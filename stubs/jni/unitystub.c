/*
 * Stand-in for the Unity engine's native library, which is not rebuilt here. It implements the
 * engine's native methods the project calls: InAppPurchaseManager.nativeInAppPurchaseEvent prints
 * each event through System.out as "nativeInAppPurchaseEvent <tag> <subTag> <text>".
 * UnityPlayer's static initialiser loads it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_weltara_iab_InAppPurchaseManager_nativeInAppPurchaseEvent(
	JNIEnv *env, jclass cls, jint eventTag, jint eventSubTag, jstring eventDesc)
{
	const char *desc = eventDesc ? (*env)->GetStringUTFChars(env, eventDesc, NULL) : "null";
	size_t size = strlen(desc) + 64;
	char *line = malloc(size);
	snprintf(line, size, "nativeInAppPurchaseEvent %d %d %s", (int)eventTag, (int)eventSubTag, desc);
	if (eventDesc)
		(*env)->ReleaseStringUTFChars(env, eventDesc, desc);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/io/PrintStream"),
		"println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	free(line);
	(*env)->CallVoidMethod(env, out, println, text);
}
