/*
 * libplist.so: the natives of garant.ru.LibPlist (native-spec §0-§3).
 * Reads the document property lists (binary or XML, libplist 2.2), wraps the LMDB
 * tables (env = directory, int64 little-endian keys and values) and runs the install
 * steps: JSON envelope -> zip -> unzip -> split bodies, node tables, header, search index.
 * No static buffers: several documents are prepared in parallel.
 */
#include <jni.h>
#include <plist/plist.h>
#include <lmdb.h>
#include <zlib.h>

#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

#include "words.h"

#define LMDB_MAX_KEY 511
#define IO_CHUNK 65536
#define BODY_CHUNK 1000
/* seconds from 1970-01-01 to 2001-01-01, the plist date epoch */
#define PLIST_EPOCH 978307200LL

/* ------------------------------------------------------------------ helpers */

static void put_le64(unsigned char *p, int64_t v)
{
	uint64_t u = (uint64_t)v;
	int i;

	for (i = 0; i < 8; i++)
		p[i] = (unsigned char)(u >> (8 * i));
}

static int64_t get_le64(const unsigned char *p)
{
	uint64_t u = 0;
	int i;

	for (i = 7; i >= 0; i--)
		u = (u << 8) | p[i];
	return (int64_t)u;
}

static uint32_t get_le32(const unsigned char *p)
{
	return (uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24);
}

static uint32_t get_le16(const unsigned char *p)
{
	return (uint32_t)p[0] | ((uint32_t)p[1] << 8);
}

/* UTF-8 copy of a Java string (real UTF-8, not JNI's modified form); free() it. */
static char *jstr_utf8(JNIEnv *env, jstring s)
{
	jsize n, i;
	const jchar *u;
	char *out;
	size_t k = 0;

	if (s == NULL)
		return NULL;
	n = (*env)->GetStringLength(env, s);
	out = malloc((size_t)n * 3 + 1);
	if (out == NULL)
		return NULL;
	u = (*env)->GetStringChars(env, s, NULL);
	if (u == NULL) {
		free(out);
		return NULL;
	}
	for (i = 0; i < n; i++) {
		uint32_t c = u[i];
		if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
			c = 0x10000 + ((c - 0xD800) << 10) + (u[i + 1] - 0xDC00);
			i++;
		}
		if (c < 0x80) {
			out[k++] = (char)c;
		} else if (c < 0x800) {
			out[k++] = (char)(0xC0 | (c >> 6));
			out[k++] = (char)(0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			out[k++] = (char)(0xE0 | (c >> 12));
			out[k++] = (char)(0x80 | ((c >> 6) & 0x3F));
			out[k++] = (char)(0x80 | (c & 0x3F));
		} else {
			out[k++] = (char)(0xF0 | (c >> 18));
			out[k++] = (char)(0x80 | ((c >> 12) & 0x3F));
			out[k++] = (char)(0x80 | ((c >> 6) & 0x3F));
			out[k++] = (char)(0x80 | (c & 0x3F));
		}
	}
	(*env)->ReleaseStringChars(env, s, u);
	out[k] = 0;
	return out;
}

/* Java String from UTF-8 through UTF-16 (NewStringUTF breaks on 4-byte sequences). */
static jstring new_jstring(JNIEnv *env, const char *s, size_t len)
{
	const unsigned char *p = (const unsigned char *)s;
	jchar *u = malloc((len + 1) * sizeof(jchar));
	size_t i = 0, k = 0;
	jstring r;

	if (u == NULL)
		return NULL;
	while (i < len) {
		uint32_t c = p[i], need = 0, min = 0;
		if (c < 0x80) {
			need = 0;
		} else if ((c & 0xE0) == 0xC0) {
			c &= 0x1F; need = 1; min = 0x80;
		} else if ((c & 0xF0) == 0xE0) {
			c &= 0x0F; need = 2; min = 0x800;
		} else if ((c & 0xF8) == 0xF0) {
			c &= 0x07; need = 3; min = 0x10000;
		} else {
			u[k++] = 0xFFFD;
			i++;
			continue;
		}
		if (i + need >= len) {
			u[k++] = 0xFFFD;
			i++;
			continue;
		}
		{
			uint32_t j, ok = 1;
			for (j = 1; j <= need; j++) {
				if ((p[i + j] & 0xC0) != 0x80) {
					ok = 0;
					break;
				}
				c = (c << 6) | (p[i + j] & 0x3F);
			}
			if (!ok || c < min || c > 0x10FFFF) {
				u[k++] = 0xFFFD;
				i++;
				continue;
			}
			i += need + 1;
		}
		if (c >= 0x10000) {
			c -= 0x10000;
			u[k++] = (jchar)(0xD800 + (c >> 10));
			u[k++] = (jchar)(0xDC00 + (c & 0x3FF));
		} else {
			u[k++] = (jchar)c;
		}
	}
	r = (*env)->NewString(env, u, (jsize)k);
	free(u);
	return r;
}

/* Whole file, NUL-terminated; free() it. */
static char *read_file(const char *path, size_t *len)
{
	FILE *f;
	char *buf;
	long sz;

	if (path == NULL || (f = fopen(path, "rb")) == NULL)
		return NULL;
	if (fseek(f, 0, SEEK_END) != 0 || (sz = ftell(f)) < 0 || fseek(f, 0, SEEK_SET) != 0) {
		fclose(f);
		return NULL;
	}
	buf = malloc((size_t)sz + 1);
	if (buf == NULL || fread(buf, 1, (size_t)sz, f) != (size_t)sz) {
		free(buf);
		fclose(f);
		return NULL;
	}
	fclose(f);
	buf[sz] = 0;
	*len = (size_t)sz;
	return buf;
}

static int write_file(const char *path, const char *buf, size_t len)
{
	FILE *f = fopen(path, "wb");
	int rc = 0;

	if (f == NULL)
		return -1;
	if (len && fwrite(buf, 1, len, f) != len)
		rc = -1;
	if (fclose(f) != 0)
		rc = -1;
	return rc;
}

/* mkdir -p; returns 0 when path is a directory afterwards. */
static int mkdir_p(const char *path)
{
	char *p = strdup(path);
	struct stat st;
	size_t i;
	int rc;

	if (p == NULL)
		return -1;
	for (i = 1; p[i]; i++) {
		if (p[i] == '/') {
			p[i] = 0;
			mkdir(p, 0777);
			p[i] = '/';
		}
	}
	mkdir(p, 0777);
	rc = (stat(p, &st) == 0 && S_ISDIR(st.st_mode)) ? 0 : -1;
	free(p);
	return rc;
}

/* Parsed plist of a file (binary or XML), or NULL. */
static plist_t load_plist(const char *path)
{
	size_t len = 0;
	char *buf = read_file(path, &len);
	plist_t p = NULL;

	if (buf == NULL)
		return NULL;
	if (len > 0 && len < UINT32_MAX)
		plist_from_memory(buf, (uint32_t)len, &p);
	free(buf);
	return p;
}

static int write_bin_plist(plist_t p, const char *path)
{
	char *bin = NULL;
	uint32_t len = 0;
	int rc;

	plist_to_bin(p, &bin, &len);
	if (bin == NULL)
		return -1;
	rc = write_file(path, bin, len);
	plist_to_bin_free(bin);
	return rc;
}

/* Integers of a plist array; -1 when it is not an array of integers. */
static int plist_ints(plist_t arr, i64vec *out)
{
	plist_array_iter it = NULL;
	plist_t item = NULL;
	int rc = 0;

	if (arr == NULL || plist_get_node_type(arr) != PLIST_ARRAY)
		return -1;
	plist_array_new_iter(arr, &it);
	if (it == NULL)
		return -1;
	for (;;) {
		uint64_t u = 0;
		plist_array_next_item(arr, it, &item);
		if (item == NULL)
			break;
		if (plist_get_node_type(item) != PLIST_UINT) {
			rc = -1;
			break;
		}
		plist_get_uint_val(item, &u);
		if (vec_add(out, (int64_t)u) != 0) {
			rc = -1;
			break;
		}
	}
	free(it);
	return rc;
}

/* ---------------------------------------------------------- plist -> Java */

typedef struct {
	jclass cLong, cBool, cDouble, cList, cMap;
	jmethodID longOf, boolOf, doubleOf, listNew, listAdd, mapNew, mapPut;
} jconv;

static void conv_done(JNIEnv *env, jconv *c)
{
	if (c->cLong) (*env)->DeleteLocalRef(env, c->cLong);
	if (c->cBool) (*env)->DeleteLocalRef(env, c->cBool);
	if (c->cDouble) (*env)->DeleteLocalRef(env, c->cDouble);
	if (c->cList) (*env)->DeleteLocalRef(env, c->cList);
	if (c->cMap) (*env)->DeleteLocalRef(env, c->cMap);
}

static int conv_init(JNIEnv *env, jconv *c)
{
	memset(c, 0, sizeof(*c));
	if ((c->cLong = (*env)->FindClass(env, "java/lang/Long")) == NULL
			|| (c->cBool = (*env)->FindClass(env, "java/lang/Boolean")) == NULL
			|| (c->cDouble = (*env)->FindClass(env, "java/lang/Double")) == NULL
			|| (c->cList = (*env)->FindClass(env, "java/util/ArrayList")) == NULL
			|| (c->cMap = (*env)->FindClass(env, "java/util/HashMap")) == NULL
			|| (c->longOf = (*env)->GetStaticMethodID(env, c->cLong, "valueOf", "(J)Ljava/lang/Long;")) == NULL
			|| (c->boolOf = (*env)->GetStaticMethodID(env, c->cBool, "valueOf", "(Z)Ljava/lang/Boolean;")) == NULL
			|| (c->doubleOf = (*env)->GetStaticMethodID(env, c->cDouble, "valueOf", "(D)Ljava/lang/Double;")) == NULL
			|| (c->listNew = (*env)->GetMethodID(env, c->cList, "<init>", "(I)V")) == NULL
			|| (c->listAdd = (*env)->GetMethodID(env, c->cList, "add", "(Ljava/lang/Object;)Z")) == NULL
			|| (c->mapNew = (*env)->GetMethodID(env, c->cMap, "<init>", "()V")) == NULL
			|| (c->mapPut = (*env)->GetMethodID(env, c->cMap, "put",
					"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")) == NULL) {
		conv_done(env, c);
		return -1;
	}
	return 0;
}

static jobject to_java(JNIEnv *env, jconv *c, plist_t node)
{
	jobject r = NULL;

	if (node == NULL)
		return NULL;
	switch (plist_get_node_type(node)) {
	case PLIST_BOOLEAN: {
		uint8_t b = 0;
		plist_get_bool_val(node, &b);
		r = (*env)->CallStaticObjectMethod(env, c->cBool, c->boolOf, (jboolean)(b ? JNI_TRUE : JNI_FALSE));
		break;
	}
	case PLIST_UINT: {
		uint64_t u = 0;
		plist_get_uint_val(node, &u);
		r = (*env)->CallStaticObjectMethod(env, c->cLong, c->longOf, (jlong)(int64_t)u);
		break;
	}
	case PLIST_UID: {
		uint64_t u = 0;
		plist_get_uid_val(node, &u);
		r = (*env)->CallStaticObjectMethod(env, c->cLong, c->longOf, (jlong)(int64_t)u);
		break;
	}
	case PLIST_REAL: {
		double d = 0;
		plist_get_real_val(node, &d);
		r = (*env)->CallStaticObjectMethod(env, c->cDouble, c->doubleOf, (jdouble)d);
		break;
	}
	case PLIST_DATE: {
		int32_t sec = 0, usec = 0;
		plist_get_date_val(node, &sec, &usec);
		r = (*env)->CallStaticObjectMethod(env, c->cLong, c->longOf,
				(jlong)(((int64_t)sec + PLIST_EPOCH) * 1000 + usec / 1000));
		break;
	}
	case PLIST_STRING:
	case PLIST_KEY: {
		uint64_t len = 0;
		const char *s = plist_get_string_ptr(node, &len);
		if (s != NULL)
			r = new_jstring(env, s, (size_t)len);
		break;
	}
	case PLIST_DATA: {
		uint64_t len = 0;
		const char *d = plist_get_data_ptr(node, &len);
		r = (*env)->NewByteArray(env, (jsize)len);
		if (r != NULL && len)
			(*env)->SetByteArrayRegion(env, (jbyteArray)r, 0, (jsize)len, (const jbyte *)d);
		break;
	}
	case PLIST_ARRAY: {
		plist_array_iter it = NULL;
		plist_t item = NULL;
		r = (*env)->NewObject(env, c->cList, c->listNew, (jint)plist_array_get_size(node));
		if (r == NULL)
			break;
		plist_array_new_iter(node, &it);
		if (it == NULL) {
			(*env)->DeleteLocalRef(env, r);
			return NULL;
		}
		for (;;) {
			jobject o;
			plist_array_next_item(node, it, &item);
			if (item == NULL)
				break;
			o = to_java(env, c, item);
			if ((*env)->ExceptionCheck(env)) {
				(*env)->DeleteLocalRef(env, r);
				r = NULL;
				break;
			}
			(*env)->CallBooleanMethod(env, r, c->listAdd, o);
			if ((*env)->ExceptionCheck(env))
				break;
			if (o)
				(*env)->DeleteLocalRef(env, o);
		}
		free(it);
		break;
	}
	case PLIST_DICT: {
		plist_dict_iter it = NULL;
		r = (*env)->NewObject(env, c->cMap, c->mapNew);
		if (r == NULL)
			break;
		plist_dict_new_iter(node, &it);
		if (it == NULL) {
			(*env)->DeleteLocalRef(env, r);
			return NULL;
		}
		for (;;) {
			char *key = NULL;
			plist_t val = NULL;
			jobject k, o, prev;
			plist_dict_next_item(node, it, &key, &val);
			if (val == NULL) {
				free(key);
				break;
			}
			k = new_jstring(env, key ? key : "", key ? strlen(key) : 0);
			free(key);
			o = k ? to_java(env, c, val) : NULL;
			if ((*env)->ExceptionCheck(env)) {
				if (k)
					(*env)->DeleteLocalRef(env, k);
				(*env)->DeleteLocalRef(env, r);
				r = NULL;
				break;
			}
			prev = (*env)->CallObjectMethod(env, r, c->mapPut, k, o);
			if ((*env)->ExceptionCheck(env))
				break;
			if (prev)
				(*env)->DeleteLocalRef(env, prev);
			(*env)->DeleteLocalRef(env, k);
			if (o)
				(*env)->DeleteLocalRef(env, o);
		}
		free(it);
		break;
	}
	default:
		break;
	}
	if (r != NULL && (*env)->ExceptionCheck(env)) {
		(*env)->DeleteLocalRef(env, r);
		r = NULL;
	}
	return r;
}

static jobject node_to_java(JNIEnv *env, plist_t node)
{
	jconv c;
	jobject r;

	if (node == NULL || conv_init(env, &c) != 0)
		return NULL;
	r = to_java(env, &c, node);
	conv_done(env, &c);
	return r;
}

/* root[name]: an array gives its item idx, a dict itself. */
static plist_t node_data(plist_t root, const char *name, jlong idx)
{
	plist_t v;

	if (root == NULL || name == NULL || plist_get_node_type(root) != PLIST_DICT)
		return NULL;
	v = plist_dict_get_item(root, name);
	if (v == NULL)
		return NULL;
	if (plist_get_node_type(v) == PLIST_ARRAY) {
		if (idx < 0 || idx >= (jlong)plist_array_get_size(v))
			return NULL;
		return plist_array_get_item(v, (uint32_t)idx);
	}
	return plist_get_node_type(v) == PLIST_DICT ? v : NULL;
}

/* root[i] of an array of caption lists. */
static plist_t captions_at(plist_t root, jlong i)
{
	plist_t v;

	if (root == NULL || plist_get_node_type(root) != PLIST_ARRAY
			|| i < 0 || i >= (jlong)plist_array_get_size(root))
		return NULL;
	v = plist_array_get_item(root, (uint32_t)i);
	return (v && plist_get_node_type(v) == PLIST_ARRAY) ? v : NULL;
}

/* root[key] of a dict when it is an array. */
static plist_t dict_array(plist_t root, const char *key)
{
	plist_t v;

	if (root == NULL || key == NULL || plist_get_node_type(root) != PLIST_DICT)
		return NULL;
	v = plist_dict_get_item(root, key);
	return (v && plist_get_node_type(v) == PLIST_ARRAY) ? v : NULL;
}

/* -------------------------------------------------------- plist handles */

typedef struct {
	plist_t root;
} plist_holder;

static jlongArray long_array(JNIEnv *env, const jlong *v, jsize n)
{
	jlongArray a = (*env)->NewLongArray(env, n);

	if (a != NULL && n > 0)
		(*env)->SetLongArrayRegion(env, a, 0, n, v);
	return a;
}

JNIEXPORT jlongArray JNICALL Java_garant_ru_LibPlist_parse(JNIEnv *env, jclass cls, jstring file)
{
	jlong r[2] = { 0, 0 };
	char *path = jstr_utf8(env, file);
	plist_t p = load_plist(path);
	plist_holder *h;

	free(path);
	if (p != NULL) {
		h = malloc(sizeof(*h));
		if (h == NULL) {
			plist_free(p);
		} else {
			h->root = p;
			r[0] = (jlong)(intptr_t)p;
			r[1] = (jlong)(intptr_t)h;
		}
	}
	return long_array(env, r, 2);
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_release(JNIEnv *env, jclass cls, jlongArray ptrs)
{
	jlong r[2] = { 0, 0 };

	if (ptrs == NULL || (*env)->GetArrayLength(env, ptrs) < 2)
		return 0;
	(*env)->GetLongArrayRegion(env, ptrs, 0, 2, r);
	if (r[0])
		plist_free((plist_t)(intptr_t)r[0]);
	if (r[1])
		free((void *)(intptr_t)r[1]);
	return 0;
}

/* ------------------------------------------------------------ plist readers */

JNIEXPORT jobject JNICALL Java_garant_ru_LibPlist_getNodeDataFromRoot(JNIEnv *env, jclass cls,
		jlong root, jstring name, jlong idx)
{
	char *n;
	jobject r;

	if (root == 0)
		return NULL;
	n = jstr_utf8(env, name);
	r = node_to_java(env, node_data((plist_t)(intptr_t)root, n, idx));
	free(n);
	return r;
}

JNIEXPORT jobject JNICALL Java_garant_ru_LibPlist_getNodeData(JNIEnv *env, jclass cls,
		jstring file, jstring name, jlong idx)
{
	char *path = jstr_utf8(env, file), *n = jstr_utf8(env, name);
	plist_t p = load_plist(path);
	jobject r = node_to_java(env, node_data(p, n, idx));

	if (p)
		plist_free(p);
	free(path);
	free(n);
	return r;
}

JNIEXPORT jobject JNICALL Java_garant_ru_LibPlist_getNodeDataByKey(JNIEnv *env, jclass cls,
		jstring file, jstring key)
{
	char *path = jstr_utf8(env, file), *k = jstr_utf8(env, key);
	plist_t p = load_plist(path);
	jobject r = NULL;

	if (p && k && plist_get_node_type(p) == PLIST_DICT)
		r = node_to_java(env, plist_dict_get_item(p, k));
	if (p)
		plist_free(p);
	free(path);
	free(k);
	return r;
}

JNIEXPORT jobject JNICALL Java_garant_ru_LibPlist_getCaptionsByIndexFromRoot(JNIEnv *env, jclass cls,
		jlong root, jlong i)
{
	if (root == 0)
		return NULL;
	return node_to_java(env, captions_at((plist_t)(intptr_t)root, i));
}

JNIEXPORT jobject JNICALL Java_garant_ru_LibPlist_getCaptionsByIndex(JNIEnv *env, jclass cls,
		jstring file, jlong i)
{
	char *path = jstr_utf8(env, file);
	plist_t p = load_plist(path);
	jobject r = node_to_java(env, captions_at(p, i));

	if (p)
		plist_free(p);
	free(path);
	return r;
}

JNIEXPORT jobject JNICALL Java_garant_ru_LibPlist_getNodesByParentFromRoot(JNIEnv *env, jclass cls,
		jlong root, jstring parent)
{
	char *k;
	jobject r;

	if (root == 0)
		return NULL;
	k = jstr_utf8(env, parent);
	r = node_to_java(env, dict_array((plist_t)(intptr_t)root, k));
	free(k);
	return r;
}

JNIEXPORT jobject JNICALL Java_garant_ru_LibPlist_getMultyById(JNIEnv *env, jclass cls,
		jstring file, jstring id)
{
	char *path = jstr_utf8(env, file), *k = jstr_utf8(env, id);
	plist_t p = load_plist(path);
	jobject r = node_to_java(env, dict_array(p, k));

	if (p)
		plist_free(p);
	free(path);
	free(k);
	return r;
}

JNIEXPORT jobject JNICALL Java_garant_ru_LibPlist_getPosList(JNIEnv *env, jclass cls, jstring file)
{
	char *path = jstr_utf8(env, file);
	plist_t p = load_plist(path);
	jobject r = NULL;

	if (p && plist_get_node_type(p) == PLIST_ARRAY)
		r = node_to_java(env, p);
	if (p)
		plist_free(p);
	free(path);
	return r;
}

/* .idxp: a[k] = last word position of node index k+1. */
static int load_idxp(JNIEnv *env, jstring file, i64vec *a)
{
	char *path = jstr_utf8(env, file);
	plist_t p = load_plist(path);
	int rc = p ? plist_ints(p, a) : -1;

	if (p)
		plist_free(p);
	free(path);
	return rc;
}

/* Node index (>=1) of pos, or 0. */
static jlong index_for_pos(const i64vec *a, int64_t pos)
{
	size_t lo = 0, hi = a->n;

	if (a->n == 0 || pos < 1 || pos > a->v[a->n - 1])
		return 0;
	while (lo < hi) {
		size_t mid = lo + (hi - lo) / 2;
		if (a->v[mid] >= pos)
			hi = mid;
		else
			lo = mid + 1;
	}
	return (jlong)lo + 1;
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_getNodeIndexForPos(JNIEnv *env, jclass cls,
		jstring file, jlong pos)
{
	i64vec a = { NULL, 0, 0 };
	jlong r = 0;

	if (load_idxp(env, file, &a) == 0)
		r = index_for_pos(&a, pos);
	free(a.v);
	return r;
}

JNIEXPORT jlongArray JNICALL Java_garant_ru_LibPlist_getNodeIndexesForPositions(JNIEnv *env, jclass cls,
		jstring file, jlongArray positions)
{
	i64vec a = { NULL, 0, 0 };
	jlong *pos = NULL, *out = NULL, last = 0;
	jsize n = 0, i, k = 0;
	jlongArray r;

	if (positions != NULL)
		n = (*env)->GetArrayLength(env, positions);
	if (n > 0 && load_idxp(env, file, &a) == 0) {
		pos = malloc((size_t)n * sizeof(jlong));
		out = malloc((size_t)n * 2 * sizeof(jlong));
		if (pos != NULL && out != NULL) {
			(*env)->GetLongArrayRegion(env, positions, 0, n, pos);
			qsort(pos, (size_t)n, sizeof(jlong), cmp_i64);
			for (i = 0; i < n; i++) {
				jlong idx = index_for_pos(&a, pos[i]);
				if (idx == 0 || idx == last)
					continue;
				last = idx;
				out[k++] = idx;
				out[k++] = pos[i];
			}
		}
	}
	r = long_array(env, out, k);
	free(pos);
	free(out);
	free(a.v);
	return r;
}

/* ------------------------------------------------------------------- LMDB */

static int lmdb_open_ro(const char *dir, MDB_env **penv, MDB_dbi *pdbi)
{
	MDB_env *env = NULL;
	MDB_txn *txn = NULL;

	if (dir == NULL || mdb_env_create(&env) != 0)
		return -1;
	if (mdb_env_open(env, dir, MDB_RDONLY | MDB_NOLOCK, 0664) != 0
			|| mdb_txn_begin(env, NULL, MDB_RDONLY, &txn) != 0) {
		mdb_env_close(env);
		return -1;
	}
	if (mdb_dbi_open(txn, NULL, 0, pdbi) != 0) {
		mdb_txn_abort(txn);
		mdb_env_close(env);
		return -1;
	}
	mdb_txn_commit(txn);
	*penv = env;
	return 0;
}

/* int64 value of an int64 key: -1 missing, -2 error. */
static jlong lmdb_get_i64(MDB_env *env, MDB_dbi dbi, int64_t key)
{
	unsigned char kb[8];
	MDB_val k, v;
	MDB_txn *txn = NULL;
	jlong r;
	int rc;

	if (env == NULL)
		return -2;
	put_le64(kb, key);
	k.mv_size = 8;
	k.mv_data = kb;
	if (mdb_txn_begin(env, NULL, MDB_RDONLY, &txn) != 0)
		return -2;
	rc = mdb_get(txn, dbi, &k, &v);
	if (rc == MDB_NOTFOUND)
		r = -1;
	else if (rc != 0 || v.mv_size != 8)
		r = -2;
	else
		r = get_le64(v.mv_data);
	mdb_txn_abort(txn);
	return r;
}

typedef struct {
	const unsigned char *k;
	size_t kl;
	const unsigned char *v;
	size_t vl;
} kvpair;

static void lmdb_remove_files(const char *dir)
{
	size_t n = strlen(dir) + 16;
	char *p = malloc(n);

	if (p == NULL)
		return;
	snprintf(p, n, "%s/data.mdb", dir);
	unlink(p);
	snprintf(p, n, "%s/lock.mdb", dir);
	unlink(p);
	free(p);
}

/* Fresh env in dir holding exactly the given pairs; 0 or -1. */
static int lmdb_write_all(const char *dir, const kvpair *kv, size_t n)
{
	size_t total = 0, i, mapsize;
	int tries;

	if (dir == NULL || mkdir_p(dir) != 0)
		return -1;
	for (i = 0; i < n; i++)
		total += kv[i].kl + kv[i].vl + 16;
	mapsize = total * 4 + (1u << 20);
	for (tries = 0; tries < 16; tries++) {
		MDB_env *env = NULL;
		MDB_txn *txn = NULL;
		MDB_dbi dbi;
		int rc;

		lmdb_remove_files(dir);
		if (mdb_env_create(&env) != 0)
			return -1;
		if ((rc = mdb_env_set_mapsize(env, mapsize)) != 0
				|| (rc = mdb_env_open(env, dir, MDB_NOLOCK, 0664)) != 0
				|| (rc = mdb_txn_begin(env, NULL, 0, &txn)) != 0) {
			mdb_env_close(env);
			return -1;
		}
		rc = mdb_dbi_open(txn, NULL, 0, &dbi);
		for (i = 0; rc == 0 && i < n; i++) {
			MDB_val k, v;
			k.mv_size = kv[i].kl;
			k.mv_data = (void *)kv[i].k;
			v.mv_size = kv[i].vl;
			v.mv_data = (void *)kv[i].v;
			rc = mdb_put(txn, dbi, &k, &v, 0);
		}
		if (rc == 0)
			rc = mdb_txn_commit(txn);
		else
			mdb_txn_abort(txn);
		mdb_env_close(env);
		if (rc == 0)
			return 0;
		if (rc != MDB_MAP_FULL)
			return -1;
		mapsize *= 2;
	}
	return -1;
}

static int lmdb_handles(JNIEnv *env, jlongArray h, MDB_env **penv, MDB_dbi *pdbi)
{
	jlong r[2] = { 0, 0 };

	if (h == NULL || (*env)->GetArrayLength(env, h) < 2)
		return -1;
	(*env)->GetLongArrayRegion(env, h, 0, 2, r);
	if (r[0] == 0)
		return -1;
	*penv = (MDB_env *)(intptr_t)r[0];
	*pdbi = (MDB_dbi)r[1];
	return 0;
}

JNIEXPORT jlongArray JNICALL Java_garant_ru_LibPlist_lmdbOpen(JNIEnv *env, jclass cls, jstring path)
{
	jlong r[2] = { 0, 0 };
	char *dir = jstr_utf8(env, path);
	MDB_env *e = NULL;
	MDB_dbi dbi = 0;

	if (lmdb_open_ro(dir, &e, &dbi) == 0) {
		r[0] = (jlong)(intptr_t)e;
		r[1] = (jlong)dbi;
	}
	free(dir);
	return long_array(env, r, 2);
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_lmdbClose(JNIEnv *env, jclass cls, jlongArray h)
{
	MDB_env *e;
	MDB_dbi dbi;
	jlong zero[2] = { 0, 0 };

	if (lmdb_handles(env, h, &e, &dbi) == 0) {
		mdb_env_close(e);
		(*env)->SetLongArrayRegion(env, h, 0, 2, zero);
	}
	return 0;
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_lmdbGetLong(JNIEnv *env, jclass cls, jlongArray h, jlong key)
{
	MDB_env *e;
	MDB_dbi dbi;

	if (lmdb_handles(env, h, &e, &dbi) != 0)
		return -2;
	return lmdb_get_i64(e, dbi, key);
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_lmdbGetInt(JNIEnv *env, jclass cls, jlongArray h, jint key)
{
	MDB_env *e;
	MDB_dbi dbi;

	if (lmdb_handles(env, h, &e, &dbi) != 0)
		return -2;
	return lmdb_get_i64(e, dbi, (int64_t)key);
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_lmdbGetNodeFlagByIndex(JNIEnv *env, jclass cls,
		jstring path, jlong index)
{
	char *dir = jstr_utf8(env, path);
	MDB_env *e = NULL;
	MDB_dbi dbi = 0;
	jlong r = -2;

	if (lmdb_open_ro(dir, &e, &dbi) == 0) {
		r = lmdb_get_i64(e, dbi, index);
		mdb_env_close(e);
	}
	free(dir);
	return r;
}

JNIEXPORT jlongArray JNICALL Java_garant_ru_LibPlist_getOffset(JNIEnv *env, jclass cls,
		jstring path, jstring lemma)
{
	char *dir, *key;
	const jchar *u;
	jsize n;
	size_t kl;
	MDB_env *e = NULL;
	MDB_dbi dbi = 0;
	MDB_txn *txn = NULL;
	MDB_val k, v;
	jlongArray r = NULL;

	if (lemma == NULL || (n = (*env)->GetStringLength(env, lemma)) == 0)
		return NULL;
	key = malloc((size_t)n * 3);
	if (key == NULL)
		return NULL;
	u = (*env)->GetStringChars(env, lemma, NULL);
	if (u == NULL) {
		free(key);
		return NULL;
	}
	kl = words_key_utf16((const uint16_t *)u, (size_t)n, key);
	(*env)->ReleaseStringChars(env, lemma, u);
	dir = jstr_utf8(env, path);
	if (lmdb_open_ro(dir, &e, &dbi) == 0) {
		if (mdb_txn_begin(e, NULL, MDB_RDONLY, &txn) == 0) {
			k.mv_size = kl;
			k.mv_data = key;
			if (mdb_get(txn, dbi, &k, &v) == 0 && v.mv_size >= 8 && v.mv_size % 8 == 0) {
				size_t cnt = v.mv_size / 8, i;
				jlong *vals = malloc(cnt * sizeof(jlong));
				if (vals != NULL) {
					for (i = 0; i < cnt; i++)
						vals[i] = get_le64((const unsigned char *)v.mv_data + i * 8);
					r = long_array(env, vals, (jsize)cnt);
					free(vals);
				}
			}
			mdb_txn_abort(txn);
		}
		mdb_env_close(e);
	}
	free(dir);
	free(key);
	return r;
}

/* ------------------------------------------------------- install pipeline */

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_buildIndexToNodeFlagsData(JNIEnv *env, jclass cls,
		jstring evhtd, jstring flagsDir, jstring idxDir)
{
	char *src = jstr_utf8(env, evhtd), *fdir = jstr_utf8(env, flagsDir), *idir = jstr_utf8(env, idxDir);
	char *part = NULL;
	plist_t root = NULL, nodes, chunk = NULL, carr = NULL, node = NULL;
	plist_array_iter it = NULL;
	unsigned char *fbuf = NULL, *ibuf = NULL;
	kvpair *fkv = NULL, *ikv = NULL;
	size_t n = 0, i = 0, nid = 0, plen = 0;
	jlong res = -1;

	if (src == NULL || fdir == NULL || idir == NULL || (root = load_plist(src)) == NULL)
		goto done;
	nodes = plist_get_node_type(root) == PLIST_DICT ? plist_dict_get_item(root, "nodes") : NULL;
	if (nodes == NULL || plist_get_node_type(nodes) != PLIST_ARRAY)
		goto done;
	n = plist_array_get_size(nodes);
	res = -2;
	plen = strlen(src) + 24;
	part = malloc(plen);
	fbuf = malloc(n * 16 + 1);
	ibuf = malloc(n * 16 + 1);
	fkv = malloc((n + 1) * sizeof(*fkv));
	ikv = malloc((n + 1) * sizeof(*ikv));
	if (part == NULL || fbuf == NULL || ibuf == NULL || fkv == NULL || ikv == NULL)
		goto done;
	plist_array_new_iter(nodes, &it);
	if (it == NULL)
		goto done;
	for (i = 0; i < n; i++) {
		plist_t fl, id;
		uint64_t flags = 0, key = 0;

		plist_array_next_item(nodes, it, &node);
		if (node == NULL)
			break;
		if (chunk == NULL) {
			chunk = plist_new_dict();
			carr = plist_new_array();
			plist_dict_set_item(chunk, "nodes", carr);
		}
		plist_array_append_item(carr, plist_copy(node));
		if (i % BODY_CHUNK == BODY_CHUNK - 1 || i == n - 1) {
			int rc;
			snprintf(part, plen, "%s%zu", src, i / BODY_CHUNK);
			rc = write_bin_plist(chunk, part);
			plist_free(chunk);
			chunk = NULL;
			if (rc != 0)
				goto done;
		}
		fl = plist_get_node_type(node) == PLIST_DICT ? plist_dict_get_item(node, "nodeflags") : NULL;
		if (fl != NULL && plist_get_node_type(fl) == PLIST_UINT)
			plist_get_uint_val(fl, &flags);
		put_le64(fbuf + i * 16, (int64_t)(i + 1));
		put_le64(fbuf + i * 16 + 8, (int64_t)flags);
		fkv[i].k = fbuf + i * 16;
		fkv[i].kl = 8;
		fkv[i].v = fbuf + i * 16 + 8;
		fkv[i].vl = 8;
		id = plist_get_node_type(node) == PLIST_DICT ? plist_dict_get_item(node, "id") : NULL;
		if (id != NULL && plist_get_node_type(id) == PLIST_UINT) {
			plist_get_uint_val(id, &key);
			put_le64(ibuf + nid * 16, (int64_t)key);
			put_le64(ibuf + nid * 16 + 8, (int64_t)(i + 1));
			ikv[nid].k = ibuf + nid * 16;
			ikv[nid].kl = 8;
			ikv[nid].v = ibuf + nid * 16 + 8;
			ikv[nid].vl = 8;
			nid++;
		}
	}
	if (chunk != NULL) {
		plist_free(chunk);
		chunk = NULL;
		goto done;
	}
	res = -3;
	if (lmdb_write_all(fdir, fkv, i) != 0 || lmdb_write_all(idir, ikv, nid) != 0)
		goto done;
	res = (jlong)i;
done:
	free(it);
	if (root)
		plist_free(root);
	free(part);
	free(fbuf);
	free(ibuf);
	free(fkv);
	free(ikv);
	free(src);
	free(fdir);
	free(idir);
	return res;
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_cutHeader(JNIEnv *env, jclass cls, jstring file)
{
	char *path = jstr_utf8(env, file), *tmp = NULL;
	plist_t root = load_plist(path), out, header, user;
	jlong res = -1;

	if (root == NULL || plist_get_node_type(root) != PLIST_DICT
			|| (header = plist_dict_get_item(root, "header")) == NULL)
		goto done;
	out = plist_new_dict();
	plist_dict_set_item(out, "header", plist_copy(header));
	if ((user = plist_dict_get_item(root, "userData")) != NULL)
		plist_dict_set_item(out, "userData", plist_copy(user));
	res = -2;
	tmp = malloc(strlen(path) + 5);
	if (tmp != NULL) {
		sprintf(tmp, "%s.tmp", path);
		if (write_bin_plist(out, tmp) == 0 && rename(tmp, path) == 0)
			res = 0;
		else
			unlink(tmp);
	}
	plist_free(out);
done:
	if (root)
		plist_free(root);
	free(tmp);
	free(path);
	return res;
}

typedef struct {
	char *key;
	size_t kl;
	i64vec pos;
} lemma_entry;

static int cmp_lemma(const void *a, const void *b)
{
	const lemma_entry *x = a, *y = b;
	size_t m = x->kl < y->kl ? x->kl : y->kl;
	int c = memcmp(x->key, y->key, m);

	return c ? c : (x->kl < y->kl ? -1 : x->kl > y->kl);
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_transformIndex(JNIEnv *env, jclass cls,
		jstring file, jstring toDir)
{
	char *path = jstr_utf8(env, file), *dir = jstr_utf8(env, toDir);
	char *buf = NULL;
	size_t len = 0, n = 0, cnt = 0, i, m = 0, total = 0;
	plist_t root = NULL;
	plist_dict_iter it = NULL;
	lemma_entry *e = NULL;
	kvpair *kv = NULL;
	unsigned char *vals = NULL, *vp;
	jlong res = -1;

	if ((buf = read_file(path, &len)) == NULL)
		goto done;
	res = -2;
	if (len > 0 && len < UINT32_MAX)
		plist_from_memory(buf, (uint32_t)len, &root);
	free(buf);
	if (root == NULL || plist_get_node_type(root) != PLIST_DICT)
		goto done;
	n = plist_dict_get_size(root);
	e = calloc(n + 1, sizeof(*e));
	if (e == NULL)
		goto done;
	plist_dict_new_iter(root, &it);
	if (it == NULL)
		goto done;
	while (cnt < n) {
		char *key = NULL;
		plist_t val = NULL;
		size_t kl;

		plist_dict_next_item(root, it, &key, &val);
		if (val == NULL) {
			free(key);
			break;
		}
		kl = key ? strlen(key) : 0;
		if (kl == 0 || kl > LMDB_MAX_KEY || plist_get_node_type(val) != PLIST_ARRAY) {
			free(key);
			continue;
		}
		e[cnt].kl = words_norm_utf8(key, kl, key);
		e[cnt].key = key;
		if (plist_ints(val, &e[cnt].pos) != 0) {
			cnt++;
			goto done;
		}
		cnt++;
	}
	/* merge keys equal after normalisation, then sort and deduplicate positions */
	qsort(e, cnt, sizeof(*e), cmp_lemma);
	for (i = 0; i < cnt; i++) {
		if (m > 0 && cmp_lemma(&e[m - 1], &e[i]) == 0) {
			size_t j;
			for (j = 0; j < e[i].pos.n; j++)
				if (vec_add(&e[m - 1].pos, e[i].pos.v[j]) != 0)
					goto done;
			free(e[i].key);
			free(e[i].pos.v);
		} else {
			e[m++] = e[i];
		}
		if (i >= m) {
			e[i].key = NULL;
			e[i].pos.v = NULL;
		}
	}
	cnt = m;
	for (i = 0; i < cnt; i++) {
		i64vec *p = &e[i].pos;
		size_t j, k = 0;
		qsort(p->v, p->n, sizeof(int64_t), cmp_i64);
		for (j = 0; j < p->n; j++)
			if (k == 0 || p->v[k - 1] != p->v[j])
				p->v[k++] = p->v[j];
		p->n = k;
		total += (k + 1) * 8;
	}
	kv = malloc((cnt + 1) * sizeof(*kv));
	vals = malloc(total + 1);
	if (kv == NULL || vals == NULL)
		goto done;
	vp = vals;
	for (i = 0; i < cnt; i++) {
		size_t j;
		kv[i].k = (const unsigned char *)e[i].key;
		kv[i].kl = e[i].kl;
		kv[i].v = vp;
		kv[i].vl = (e[i].pos.n + 1) * 8;
		put_le64(vp, 0);
		for (j = 0; j < e[i].pos.n; j++)
			put_le64(vp + 8 + j * 8, e[i].pos.v[j]);
		vp += kv[i].vl;
	}
	res = lmdb_write_all(dir, kv, cnt) == 0 ? (jlong)cnt : -3;
done:
	free(it);
	if (e != NULL) {
		for (i = 0; i < cnt; i++) {
			free(e[i].key);
			free(e[i].pos.v);
		}
		free(e);
	}
	free(kv);
	free(vals);
	if (root)
		plist_free(root);
	free(path);
	free(dir);
	return res;
}

/* JSON envelope {"success":true,"returnValue":"<base64 of zip>"} */

typedef struct {
	const char *p, *e;
} jscan;

static void js_ws(jscan *s)
{
	while (s->p < s->e && (*s->p == ' ' || *s->p == '\t' || *s->p == '\r' || *s->p == '\n'))
		s->p++;
}

/* Raw contents of a string at s->p (escapes left in place). */
static int js_string(jscan *s, const char **b, const char **end)
{
	if (s->p >= s->e || *s->p != '"')
		return -1;
	*b = ++s->p;
	while (s->p < s->e && *s->p != '"') {
		if (*s->p == '\\')
			s->p++;
		s->p++;
	}
	if (s->p >= s->e)
		return -1;
	*end = s->p++;
	return 0;
}

static int js_skip(jscan *s, int depth)
{
	const char *b, *e;

	if (depth > 64)
		return -1;
	js_ws(s);
	if (s->p >= s->e)
		return -1;
	if (*s->p == '"')
		return js_string(s, &b, &e);
	if (*s->p == '{' || *s->p == '[') {
		char close = *s->p == '{' ? '}' : ']';
		s->p++;
		js_ws(s);
		if (s->p < s->e && *s->p == close) {
			s->p++;
			return 0;
		}
		for (;;) {
			if (close == '}') {
				js_ws(s);
				if (js_string(s, &b, &e) != 0)
					return -1;
				js_ws(s);
				if (s->p >= s->e || *s->p != ':')
					return -1;
				s->p++;
			}
			if (js_skip(s, depth + 1) != 0)
				return -1;
			js_ws(s);
			if (s->p < s->e && *s->p == ',') {
				s->p++;
				continue;
			}
			if (s->p < s->e && *s->p == close) {
				s->p++;
				return 0;
			}
			return -1;
		}
	}
	b = s->p;
	while (s->p < s->e && *s->p != ',' && *s->p != '}' && *s->p != ']'
			&& *s->p != ' ' && *s->p != '\t' && *s->p != '\r' && *s->p != '\n')
		s->p++;
	return s->p > b ? 0 : -1;
}

static int js_key_is(const char *b, const char *e, const char *name)
{
	size_t n = strlen(name);

	return (size_t)(e - b) == n && memcmp(b, name, n) == 0;
}

static int b64_val(int c)
{
	if (c >= 'A' && c <= 'Z')
		return c - 'A';
	if (c >= 'a' && c <= 'z')
		return c - 'a' + 26;
	if (c >= '0' && c <= '9')
		return c - '0' + 52;
	if (c == '+')
		return 62;
	if (c == '/')
		return 63;
	return -1;
}

static int hex_val(int c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	return -1;
}

/* Decodes base64 in a raw JSON string; returns the byte count or -1. */
static long b64_json_decode(const char *b, const char *e, unsigned char *out)
{
	uint32_t acc = 0;
	int bits = 0, pad = 0, chars = 0;
	long n = 0;

	while (b < e) {
		int c = (unsigned char)*b++, v;
		if (c == '\\') {
			if (b >= e)
				return -1;
			c = (unsigned char)*b++;
			if (c == 'n' || c == 'r' || c == 't')
				continue;
			if (c == 'u') {
				int j, h;
				if (e - b < 4)
					return -1;
				for (c = 0, j = 0; j < 4; j++) {
					if ((h = hex_val((unsigned char)b[j])) < 0)
						return -1;
					c = c * 16 + h;
				}
				b += 4;
			} else if (c != '/') {
				return -1;
			}
		}
		if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
			continue;
		if (c == '=') {
			pad++;
			chars++;
			continue;
		}
		if (pad || (v = b64_val(c)) < 0)
			return -1;
		chars++;
		acc = (acc << 6) | (uint32_t)v;
		bits += 6;
		if (bits >= 8) {
			bits -= 8;
			out[n++] = (unsigned char)(acc >> bits);
		}
	}
	if (chars % 4 == 1 || pad > 2 || (pad && chars % 4 != 0))
		return -1;
	return n;
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_extractDataFromJson(JNIEnv *env, jclass cls,
		jstring json, jstring zipOut)
{
	char *path = jstr_utf8(env, json), *out = jstr_utf8(env, zipOut), *buf;
	const char *vb = NULL, *ve = NULL, *kb, *ke;
	unsigned char *data = NULL;
	size_t len = 0;
	int success = 0, failed = 0;
	long n;
	jscan s;
	jlong res = -1;

	if ((buf = read_file(path, &len)) == NULL)
		goto done;
	res = -2;
	s.p = buf;
	s.e = buf + len;
	js_ws(&s);
	if (s.p >= s.e || *s.p != '{')
		goto done;
	s.p++;
	js_ws(&s);
	if (s.p < s.e && *s.p == '}')
		s.p++;
	else
		for (;;) {
			js_ws(&s);
			if (js_string(&s, &kb, &ke) != 0)
				goto done;
			js_ws(&s);
			if (s.p >= s.e || *s.p != ':')
				goto done;
			s.p++;
			js_ws(&s);
			if (js_key_is(kb, ke, "error") || js_key_is(kb, ke, "exception"))
				failed = 1;
			if (js_key_is(kb, ke, "success")) {
				success = (s.e - s.p >= 4 && memcmp(s.p, "true", 4) == 0);
				if (js_skip(&s, 0) != 0)
					goto done;
			} else if (js_key_is(kb, ke, "returnValue") && s.p < s.e && *s.p == '"') {
				if (js_string(&s, &vb, &ve) != 0)
					goto done;
			} else if (js_skip(&s, 0) != 0) {
				goto done;
			}
			js_ws(&s);
			if (s.p < s.e && *s.p == ',') {
				s.p++;
				continue;
			}
			if (s.p < s.e && *s.p == '}')
				break;
			goto done;
		}
	if (failed || !success)
		goto done;
	res = -3;
	if (vb == NULL)
		goto done;
	res = -4;
	data = malloc((size_t)(ve - vb) / 4 * 3 + 4);
	if (data == NULL || (n = b64_json_decode(vb, ve, data)) < 0)
		goto done;
	res = -6;
	if (n < 4 || memcmp(data, "PK\003\004", 4) != 0)
		goto done;
	res = -5;
	if (out == NULL || write_file(out, (const char *)data, (size_t)n) != 0)
		goto done;
	res = n;
done:
	free(buf);
	free(data);
	free(path);
	free(out);
	return res;
}

/* One entry's data from f (at its start) to path; 0, -3 corrupt, -4 write. */
static int unzip_entry(FILE *f, const char *path, int method, uint32_t csize, uint32_t usize, uint32_t crc)
{
	unsigned char *in = malloc(IO_CHUNK), *obuf = malloc(IO_CHUNK);
	FILE *o = NULL;
	uLong c = crc32(0L, Z_NULL, 0);
	uint32_t left = csize, done = 0;
	z_stream zs;
	int zinit = 0, rc = -3, zr = Z_OK;

	if (in == NULL || obuf == NULL)
		goto out;
	if (method == 8) {
		memset(&zs, 0, sizeof(zs));
		if (inflateInit2(&zs, -15) != Z_OK)
			goto out;
		zinit = 1;
	} else if (method != 0) {
		goto out;
	}
	if ((o = fopen(path, "wb")) == NULL) {
		rc = -4;
		goto out;
	}
	while (method == 0 ? left > 0 : zr != Z_STREAM_END) {
		size_t want = left < IO_CHUNK ? left : IO_CHUNK, got = 0;
		if (want > 0 && (got = fread(in, 1, want, f)) != want)
			goto out;
		left -= (uint32_t)got;
		if (method == 0) {
			c = crc32(c, in, (uInt)got);
			done += (uint32_t)got;
			if (fwrite(in, 1, got, o) != got) {
				rc = -4;
				goto out;
			}
			continue;
		}
		zs.next_in = in;
		zs.avail_in = (uInt)got;
		do {
			size_t have;
			zs.next_out = obuf;
			zs.avail_out = IO_CHUNK;
			zr = inflate(&zs, Z_NO_FLUSH);
			if (zr != Z_OK && zr != Z_STREAM_END && !(zr == Z_BUF_ERROR && left > 0))
				goto out;
			have = IO_CHUNK - zs.avail_out;
			c = crc32(c, obuf, (uInt)have);
			done += (uint32_t)have;
			if (have && fwrite(obuf, 1, have, o) != have) {
				rc = -4;
				goto out;
			}
		} while (zs.avail_out == 0 && zr != Z_STREAM_END);
		if (zr != Z_STREAM_END && left == 0 && zs.avail_in == 0)
			goto out;
	}
	if (done != usize || (uint32_t)c != crc)
		goto out;
	rc = 0;
out:
	if (zinit)
		inflateEnd(&zs);
	if (o != NULL && fclose(o) != 0 && rc == 0)
		rc = -4;
	free(in);
	free(obuf);
	return rc;
}

/* 0 when name is relative and has no ".." component. */
static int zip_name_ok(const char *name)
{
	const char *p = name;

	if (name[0] == '/' || name[0] == '\\' || name[0] == 0)
		return -1;
	while (*p) {
		const char *q = p;
		while (*q && *q != '/' && *q != '\\')
			q++;
		if (q - p == 2 && p[0] == '.' && p[1] == '.')
			return -1;
		p = *q ? q + 1 : q;
	}
	return 0;
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_unzip(JNIEnv *env, jclass cls, jstring zip, jstring dest)
{
	char *zpath = jstr_utf8(env, zip), *dir = jstr_utf8(env, dest), *name = NULL, *full = NULL;
	unsigned char *tail = NULL, *cd = NULL, lh[30];
	FILE *f = NULL;
	long size, tl, i;
	uint32_t cdsize, cdoff, entries, e, off = 0;
	jlong res = -1, count = 0;

	if (zpath == NULL || dir == NULL || (f = fopen(zpath, "rb")) == NULL)
		goto done;
	res = -2;
	if (fseek(f, 0, SEEK_END) != 0 || (size = ftell(f)) < 22)
		goto done;
	tl = size < 65557 ? size : 65557;
	if ((tail = malloc((size_t)tl)) == NULL || fseek(f, size - tl, SEEK_SET) != 0
			|| fread(tail, 1, (size_t)tl, f) != (size_t)tl)
		goto done;
	for (i = tl - 22; i >= 0; i--)
		if (get_le32(tail + i) == 0x06054b50)
			break;
	if (i < 0)
		goto done;
	res = -3;
	entries = get_le16(tail + i + 10);
	cdsize = get_le32(tail + i + 12);
	cdoff = get_le32(tail + i + 16);
	if ((long)cdoff + (long)cdsize > size || (cd = malloc((size_t)cdsize + 1)) == NULL
			|| fseek(f, (long)cdoff, SEEK_SET) != 0 || fread(cd, 1, cdsize, f) != cdsize)
		goto done;
	res = -4;
	if (mkdir_p(dir) != 0)
		goto done;
	for (e = 0; e < entries; e++) {
		uint32_t flags, method, crc, csize, usize, nlen, xlen, clen, loff;
		size_t nl;
		int rc;
		char *slash;

		res = -3;
		if (off + 46 > cdsize || get_le32(cd + off) != 0x02014b50)
			goto done;
		flags = get_le16(cd + off + 8);
		method = get_le16(cd + off + 10);
		crc = get_le32(cd + off + 16);
		csize = get_le32(cd + off + 20);
		usize = get_le32(cd + off + 24);
		nlen = get_le16(cd + off + 28);
		xlen = get_le16(cd + off + 30);
		clen = get_le16(cd + off + 32);
		loff = get_le32(cd + off + 42);
		if (off + 46 + nlen > cdsize || (flags & 1))
			goto done;
		free(name);
		free(full);
		full = NULL;
		if ((name = malloc(nlen + 1)) == NULL)
			goto done;
		memcpy(name, cd + off + 46, nlen);
		name[nlen] = 0;
		off += 46 + nlen + xlen + clen;
		res = -4;
		if (strlen(name) != nlen || zip_name_ok(name) != 0)
			goto done;
		nl = strlen(dir) + nlen + 2;
		if ((full = malloc(nl)) == NULL)
			goto done;
		snprintf(full, nl, "%s/%s", dir, name);
		if (name[nlen - 1] == '/') {
			if (mkdir_p(full) != 0)
				goto done;
			continue;
		}
		slash = strrchr(full, '/');
		*slash = 0;
		rc = mkdir_p(full);
		*slash = '/';
		if (rc != 0)
			goto done;
		res = -3;
		if (fseek(f, (long)loff, SEEK_SET) != 0 || fread(lh, 1, 30, f) != 30
				|| get_le32(lh) != 0x04034b50
				|| fseek(f, (long)(loff + 30 + get_le16(lh + 26) + get_le16(lh + 28)), SEEK_SET) != 0)
			goto done;
		if ((rc = unzip_entry(f, full, (int)method, csize, usize, crc)) != 0) {
			res = rc;
			goto done;
		}
		count++;
	}
	res = count;
done:
	if (f)
		fclose(f);
	free(tail);
	free(cd);
	free(name);
	free(full);
	free(zpath);
	free(dir);
	return res;
}

/* ------------------------------------------------- natives nothing calls */

JNIEXPORT jstring JNICALL Java_garant_ru_LibPlist_getNodeText(JNIEnv *env, jclass cls, jstring file, jlong index)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_garant_ru_LibPlist_getNodeTextFromRoot(JNIEnv *env, jclass cls, jlong root, jlong index)
{
	return NULL;
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_getNodeIndexById(JNIEnv *env, jclass cls, jstring file, jstring name)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_getNodeIndexByIdFromRoot(JNIEnv *env, jclass cls, jlong root, jstring name)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_getIndexById(JNIEnv *env, jclass cls, jstring file, jstring name)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_spliteBPlist(JNIEnv *env, jclass cls, jstring file)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_garant_ru_LibPlist_buildNodeIdToIndex(JNIEnv *env, jclass cls, jstring file, jstring dir)
{
	return 0;
}
