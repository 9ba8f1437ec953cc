/*
 * Stand-in for the device's native store client, the library cresstore_jsonJNI behind
 * CresStoreWrapper's native methods. It is backed by a Redis server on 127.0.0.1:6379 (hiredis)
 * and reads and writes JSON with cJSON. Int results are CresStoreResult codes.
 *
 * A retained value is appended to a Redis list named by its key (newest last). Every set publishes
 * "<client id> {"key":value}" on a channel named by the key; a subscription is its own connection
 * and thread, PSUBSCRIBEd to prefix* for each prefix, which hands {"key":value} to the callback.
 */
#include <jni.h>
#include <hiredis/hiredis.h>
#include <cjson/cJSON.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>

#define REDIS_HOST "127.0.0.1"
#define REDIS_PORT 6379

#define SUCCESS 0
#define FAILURE_UNSPECIFIED -1
#define FAILURE_INVALID_KEY -2
#define FAILURE_INVALID_JSON -4
#define FAILURE_NOT_CONNECTED -7
#define FAILURE_JSONSET -9
#define FAILURE_JSONPUBLISH -10
#define FAILURE_ERROR_REPLY -12

typedef struct client client;

typedef struct subscription {
	struct subscription *next;
	client *owner;
	char *pattern;
	redisContext *ctx;
	jobject callback;
	volatile int closing;
	pthread_t thread;
} subscription;

struct client {
	redisContext *ctx;
	long long id;
	volatile int ignoreOwnSets;
	subscription *subscriptions;
};

static JavaVM *jvm;

static cJSON *parse(JNIEnv *env, jstring text) {
	if (text == NULL) {
		return NULL;
	}
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	cJSON *json = cJSON_Parse(chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	return json;
}

/* True when json is an array of strings, holding at least one unless allowEmpty. */
static int isStringArray(cJSON *json, int allowEmpty) {
	if (!cJSON_IsArray(json) || (!allowEmpty && json->child == NULL)) {
		return 0;
	}
	cJSON *item;
	cJSON_ArrayForEach(item, json) {
		if (!cJSON_IsString(item)) {
			return 0;
		}
	}
	return 1;
}

static void *receive(void *arg) {
	subscription *sub = arg;
	JNIEnv *env;
	(*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
	jclass type = (*env)->GetObjectClass(env, sub->callback);
	jmethodID update = (*env)->GetMethodID(env, type, "update", "(Ljava/lang/String;)V");
	jmethodID onError = (*env)->GetMethodID(env, type, "onError", "()V");
	redisReply *reply;
	while (redisGetReply(sub->ctx, (void **)&reply) == REDIS_OK) {
		/* A message is ["pmessage", pattern, channel, "<sender id> <json>"]. */
		if (reply->type == REDIS_REPLY_ARRAY && reply->elements == 4
				&& strcmp(reply->element[0]->str, "pmessage") == 0) {
			char *payload;
			long long sender = strtoll(reply->element[3]->str, &payload, 10);
			if (!(sub->owner->ignoreOwnSets && sender == sub->owner->id)) {
				jstring text = (*env)->NewStringUTF(env, payload + 1);
				(*env)->CallVoidMethod(env, sub->callback, update, text);
				(*env)->ExceptionClear(env);
				(*env)->DeleteLocalRef(env, text);
			}
		}
		freeReplyObject(reply);
	}
	if (!sub->closing) {
		(*env)->CallVoidMethod(env, sub->callback, onError);
		(*env)->ExceptionClear(env);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void closeSubscription(JNIEnv *env, subscription *sub) {
	sub->closing = 1;
	shutdown(sub->ctx->fd, SHUT_RDWR);
	pthread_join(sub->thread, NULL);
	redisFree(sub->ctx);
	(*env)->DeleteGlobalRef(env, sub->callback);
	free(sub->pattern);
	free(sub);
}

static jstring errorJson(JNIEnv *env, int code) {
	char text[32];
	snprintf(text, sizeof text, "{\"error\":%d}", code);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jlong JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_cresstoreCreate(JNIEnv *env, jobject self) {
	redisContext *ctx = redisConnect(REDIS_HOST, REDIS_PORT);
	redisReply *reply = ctx && !ctx->err ? redisCommand(ctx, "CLIENT ID") : NULL;
	if (reply == NULL || reply->type != REDIS_REPLY_INTEGER) {
		freeReplyObject(reply);
		redisFree(ctx);
		return 0;
	}
	client *c = calloc(1, sizeof *c);
	c->ctx = ctx;
	c->id = reply->integer;
	freeReplyObject(reply);
	return (jlong)(intptr_t)c;
}

JNIEXPORT jint JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_cresstoreDestroy(JNIEnv *env, jobject self, jlong pointer) {
	client *c = (client *)(intptr_t)pointer;
	if (c == NULL) {
		return SUCCESS;
	}
	while (c->subscriptions != NULL) {
		subscription *sub = c->subscriptions;
		c->subscriptions = sub->next;
		closeSubscription(env, sub);
	}
	redisFree(c->ctx);
	free(c);
	return SUCCESS;
}

/* Runs one command and maps a lost connection or an error reply to a code. */
static int run(client *c, int errorCode, const char *format, const char *key, const char *value) {
	redisReply *reply = redisCommand(c->ctx, format, key, value);
	int result = reply == NULL ? FAILURE_NOT_CONNECTED : reply->type == REDIS_REPLY_ERROR ? errorCode : SUCCESS;
	freeReplyObject(reply);
	return result;
}

JNIEXPORT jint JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_setCall(JNIEnv *env, jobject self, jlong pointer, jstring jsonCommand, jboolean retain) {
	client *c = (client *)(intptr_t)pointer;
	cJSON *command = parse(env, jsonCommand);
	if (!cJSON_IsObject(command)) {
		cJSON_Delete(command);
		return FAILURE_INVALID_JSON;
	}
	int result = SUCCESS;
	cJSON *item;
	cJSON_ArrayForEach(item, command) {
		if (item->string[0] == '\0') {
			result = FAILURE_INVALID_KEY;
		}
	}
	for (item = command->child; item != NULL && result == SUCCESS; item = item->next) {
		if (retain) {
			char *value = cJSON_PrintUnformatted(item);
			result = run(c, FAILURE_JSONSET, "RPUSH %s %s", item->string, value);
			free(value);
		}
		if (result == SUCCESS) {
			cJSON *update = cJSON_CreateObject();
			cJSON_AddItemReferenceToObject(update, item->string, item);
			char *updateText = cJSON_PrintUnformatted(update);
			char *message = malloc(strlen(updateText) + 24);
			sprintf(message, "%lld %s", c->id, updateText);
			result = run(c, FAILURE_JSONPUBLISH, "PUBLISH %s %s", item->string, message);
			free(message);
			free(updateText);
			cJSON_Delete(update);
		}
	}
	cJSON_Delete(command);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_getCall(JNIEnv *env, jobject self, jlong pointer, jboolean historical, jstring jsonCommand) {
	client *c = (client *)(intptr_t)pointer;
	cJSON *keys = parse(env, jsonCommand);
	if (!isStringArray(keys, 1)) {
		cJSON_Delete(keys);
		return errorJson(env, FAILURE_INVALID_JSON);
	}
	cJSON *values = cJSON_CreateObject();
	int result = SUCCESS;
	cJSON *key;
	cJSON_ArrayForEach(key, keys) {
		redisReply *reply = historical ? redisCommand(c->ctx, "LRANGE %s 0 -1", key->valuestring)
				: redisCommand(c->ctx, "LINDEX %s -1", key->valuestring);
		if (reply == NULL || reply->type == REDIS_REPLY_ERROR) {
			result = reply == NULL ? FAILURE_NOT_CONNECTED : FAILURE_ERROR_REPLY;
			freeReplyObject(reply);
			break;
		}
		cJSON *value;
		if (historical) {
			value = cJSON_CreateArray();
			for (size_t i = 0; i < reply->elements; i++) {
				cJSON_AddItemToArray(value, cJSON_Parse(reply->element[i]->str));
			}
		} else {
			value = reply->type == REDIS_REPLY_STRING ? cJSON_Parse(reply->str) : cJSON_CreateNull();
		}
		cJSON_AddItemToObject(values, key->valuestring, value);
		freeReplyObject(reply);
	}
	char *text = cJSON_PrintUnformatted(values);
	jstring answer = result == SUCCESS ? (*env)->NewStringUTF(env, text) : errorJson(env, result);
	free(text);
	cJSON_Delete(values);
	cJSON_Delete(keys);
	return answer;
}

JNIEXPORT jint JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_subscribeCall(JNIEnv *env, jobject self, jlong pointer, jstring jsonPattern, jobject callback) {
	client *c = (client *)(intptr_t)pointer;
	cJSON *prefixes = parse(env, jsonPattern);
	if (!isStringArray(prefixes, 0) || callback == NULL) {
		cJSON_Delete(prefixes);
		return FAILURE_INVALID_JSON;
	}
	redisContext *ctx = redisConnect(REDIS_HOST, REDIS_PORT);
	if (ctx == NULL || ctx->err) {
		redisFree(ctx);
		cJSON_Delete(prefixes);
		return FAILURE_NOT_CONNECTED;
	}
	int result = SUCCESS;
	cJSON *prefix;
	cJSON_ArrayForEach(prefix, prefixes) {
		redisAppendCommand(ctx, "PSUBSCRIBE %s*", prefix->valuestring);
	}
	/* Waits for each confirmation, so that sets made after this call returns are received. */
	for (int i = 0; result == SUCCESS && i < cJSON_GetArraySize(prefixes); i++) {
		redisReply *reply;
		if (redisGetReply(ctx, (void **)&reply) != REDIS_OK) {
			result = FAILURE_NOT_CONNECTED;
		} else {
			result = reply->type == REDIS_REPLY_ARRAY ? SUCCESS : FAILURE_ERROR_REPLY;
			freeReplyObject(reply);
		}
	}
	cJSON_Delete(prefixes);
	if (result != SUCCESS) {
		redisFree(ctx);
		return result;
	}
	(*env)->GetJavaVM(env, &jvm);
	subscription *sub = calloc(1, sizeof *sub);
	const char *pattern = (*env)->GetStringUTFChars(env, jsonPattern, NULL);
	sub->pattern = strdup(pattern);
	(*env)->ReleaseStringUTFChars(env, jsonPattern, pattern);
	sub->owner = c;
	sub->ctx = ctx;
	sub->callback = (*env)->NewGlobalRef(env, callback);
	sub->next = c->subscriptions;
	c->subscriptions = sub;
	pthread_create(&sub->thread, NULL, receive, sub);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_unsubscribeCall(JNIEnv *env, jobject self, jlong pointer, jstring jsonPattern) {
	client *c = (client *)(intptr_t)pointer;
	if (jsonPattern == NULL) {
		return FAILURE_INVALID_JSON;
	}
	const char *pattern = (*env)->GetStringUTFChars(env, jsonPattern, NULL);
	subscription **link = &c->subscriptions;
	while (*link != NULL && strcmp((*link)->pattern, pattern) != 0) {
		link = &(*link)->next;
	}
	(*env)->ReleaseStringUTFChars(env, jsonPattern, pattern);
	subscription *sub = *link;
	if (sub == NULL) {
		return FAILURE_UNSPECIFIED;
	}
	*link = sub->next;
	closeSubscription(env, sub);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_ignoreOwnSetsCall(JNIEnv *env, jobject self, jlong pointer, jboolean ignoreOwnSets) {
	((client *)(intptr_t)pointer)->ignoreOwnSets = ignoreOwnSets;
	return SUCCESS;
}
