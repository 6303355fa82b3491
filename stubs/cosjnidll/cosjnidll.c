/*
 * Stand-in for the Cosmos runtime (native library cosjnidll).
 * It runs no Cosmos code: RunCosmosMethodRetStringVariableParams answers
 * "project:module.method(arg,arg,...)" with each argument as its toString()
 * (null as "null"), preceded by "##V##" where an argument "status" is followed
 * by a value V that is not null; CosmosJNIDLLSetNumThreads prints the number.
 * The reply is built in a Java StringBuilder of each call: no shared buffers.
 */
#include <jni.h>
#include <stdio.h>

static void append(JNIEnv *env, jobject sb, jmethodID appendId, jobject value) {
	jobject ret = (*env)->CallObjectMethod(env, sb, appendId, value);
	(*env)->DeleteLocalRef(env, ret);
}

static void appendText(JNIEnv *env, jobject sb, jmethodID appendId, const char *text) {
	jstring str = (*env)->NewStringUTF(env, text);
	append(env, sb, appendId, str);
	(*env)->DeleteLocalRef(env, str);
}

static jstring run(JNIEnv *env, jstring project, jstring module, jstring method, jobjectArray params) {
	jclass sbClass = (*env)->FindClass(env, "java/lang/StringBuilder");
	jmethodID init = (*env)->GetMethodID(env, sbClass, "<init>", "()V");
	jmethodID appendId = (*env)->GetMethodID(env, sbClass, "append", "(Ljava/lang/Object;)Ljava/lang/StringBuilder;");
	jmethodID toString = (*env)->GetMethodID(env, sbClass, "toString", "()Ljava/lang/String;");
	jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
	jmethodID equals = (*env)->GetMethodID(env, objectClass, "equals", "(Ljava/lang/Object;)Z");
	jobject sb = (*env)->NewObject(env, sbClass, init);
	jstring status = (*env)->NewStringUTF(env, "status");
	jsize n = params == NULL ? 0 : (*env)->GetArrayLength(env, params);
	jsize i;

	for (i = 0; i + 1 < n; i++) {
		jobject name = (*env)->GetObjectArrayElement(env, params, i);
		jobject value = (*env)->GetObjectArrayElement(env, params, i + 1);
		jboolean found = value != NULL && (*env)->CallBooleanMethod(env, status, equals, name);
		if (found) {
			appendText(env, sb, appendId, "##");
			append(env, sb, appendId, value);
			appendText(env, sb, appendId, "##");
		}
		(*env)->DeleteLocalRef(env, name);
		(*env)->DeleteLocalRef(env, value);
		if (found) break;
	}

	append(env, sb, appendId, project);
	appendText(env, sb, appendId, ":");
	append(env, sb, appendId, module);
	appendText(env, sb, appendId, ".");
	append(env, sb, appendId, method);
	appendText(env, sb, appendId, "(");
	for (i = 0; i < n; i++) {
		jobject param = (*env)->GetObjectArrayElement(env, params, i);
		if (i > 0) appendText(env, sb, appendId, ",");
		append(env, sb, appendId, param);
		(*env)->DeleteLocalRef(env, param);
	}
	appendText(env, sb, appendId, ")");
	return (jstring) (*env)->CallObjectMethod(env, sb, toString);
}

JNIEXPORT jstring JNICALL Java_com_dalrimex_cosmos_server_run_CosrunHandler_RunCosmosMethodRetStringVariableParams(
		JNIEnv *env, jobject self, jstring project, jstring module, jstring method, jobjectArray params) {
	return run(env, project, module, method, params);
}

JNIEXPORT jstring JNICALL Java_com_dalrimex_cosmos_server_HelloWorld_RunCosmosMethodRetStringVariableParams(
		JNIEnv *env, jobject self, jstring project, jstring module, jstring method, jobjectArray params) {
	return run(env, project, module, method, params);
}

JNIEXPORT jobject JNICALL Java_com_dalrimex_cosmos_server_run_CosrunHandler_CosmosJNIDLLSetNumThreads(
		JNIEnv *env, jobject self, jint numThreads) {
	printf("cosjnidll: %d threads\n", (int) numThreads);
	fflush(stdout);
	return NULL;
}
