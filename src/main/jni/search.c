/*
 * libsearch: the natives of garant.ru.NativeLib (native-spec §2.5, §4).
 * Search indexes are LMDB envs <docsDir><D>/<D>SEARCHIDX/: normalised lemma (UTF-8) ->
 * int64 little-endian array {0, pos1, pos2, ...}. Words and keys follow words.h.
 * The Java methods are static synchronized, so the global state below is used by one call at a time.
 */
#include <jni.h>
#include <lmdb.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "words.h"

#define FTS_MAX_DOCS 200

typedef struct {
	const char *form;
	size_t flen;
	const char *lemma;
	size_t llen;
} dict_entry;

static char *g_dicts_dir;
static char *g_docs_dir;
static char *g_dict_buf;
static dict_entry *g_dict;
static size_t g_dict_n;

typedef struct {
	const char *key;
	size_t len;
} lkey;

/* Query words: words[i] owns keys[first .. first+count). */
typedef struct {
	size_t first, count;
} qword;

typedef struct {
	char *buf;
	lkey *keys;
	size_t nkeys;
	qword *words;
	size_t nwords;
} query;

typedef struct {
	jlong doc;
	size_t count;
	jlong first;
} doc_hit;

/* UTF-8 copy of a Java string (surrogate pairs joined), or NULL. */
static char *jstr_utf8(JNIEnv *env, jstring s)
{
	const jchar *c;
	jsize n, i;
	size_t k = 0;
	char *out;

	if (s == NULL)
		return NULL;
	n = (*env)->GetStringLength(env, s);
	c = (*env)->GetStringChars(env, s, NULL);
	if (c == NULL)
		return NULL;
	out = malloc((size_t)n * 3 + 1);
	if (out != NULL) {
		for (i = 0; i < n; i++) {
			unsigned long u = c[i];
			if (u >= 0xD800 && u <= 0xDBFF && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] <= 0xDFFF) {
				u = 0x10000 + ((u - 0xD800) << 10) + (c[i + 1] - 0xDC00);
				i++;
			}
			if (u < 0x80) {
				out[k++] = (char)u;
			} else if (u < 0x800) {
				out[k++] = (char)(0xC0 | (u >> 6));
				out[k++] = (char)(0x80 | (u & 0x3F));
			} else if (u < 0x10000) {
				out[k++] = (char)(0xE0 | (u >> 12));
				out[k++] = (char)(0x80 | ((u >> 6) & 0x3F));
				out[k++] = (char)(0x80 | (u & 0x3F));
			} else {
				out[k++] = (char)(0xF0 | (u >> 18));
				out[k++] = (char)(0x80 | ((u >> 12) & 0x3F));
				out[k++] = (char)(0x80 | ((u >> 6) & 0x3F));
				out[k++] = (char)(0x80 | (u & 0x3F));
			}
		}
		out[k] = 0;
	}
	(*env)->ReleaseStringChars(env, s, c);
	return out;
}

/* Directory part of path without the trailing slash ("" for "/x", "." for "x"). */
static char *parent_dir(const char *path)
{
	size_t n = strlen(path);
	char *p;

	while (n > 1 && path[n - 1] == '/')
		n--;
	while (n > 0 && path[n - 1] != '/')
		n--;
	if (n == 0)
		return strdup(".");
	while (n > 0 && path[n - 1] == '/')
		n--;
	p = malloc(n + 1);
	if (p != NULL) {
		memcpy(p, path, n);
		p[n] = 0;
	}
	return p;
}

static char *join(const char *a, const char *b)
{
	size_t la = strlen(a), lb = strlen(b);
	char *p = malloc(la + lb + 1);

	if (p != NULL) {
		memcpy(p, a, la);
		memcpy(p + la, b, lb + 1);
	}
	return p;
}

static int bytes_cmp(const char *a, size_t la, const char *b, size_t lb)
{
	int r = memcmp(a, b, la < lb ? la : lb);

	if (r != 0)
		return r;
	return la < lb ? -1 : la > lb;
}

static int dict_cmp(const void *x, const void *y)
{
	const dict_entry *a = x, *b = y;

	return bytes_cmp(a->form, a->flen, b->form, b->flen);
}

/* Loads <dictsDir>/lemmas.tsv ("form\tlemma" lines); a missing file leaves the dictionary empty. */
static void load_dict(void)
{
	char *path, *buf, *p, *end;
	FILE *f;
	long size;
	size_t n = 0, cap = 0;
	dict_entry *d = NULL;

	if (g_dicts_dir == NULL || g_dict_n > 0)
		return;
	path = join(g_dicts_dir, g_dicts_dir[0] && g_dicts_dir[strlen(g_dicts_dir) - 1] == '/' ? "lemmas.tsv" : "/lemmas.tsv");
	if (path == NULL)
		return;
	f = fopen(path, "rb");
	free(path);
	if (f == NULL)
		return;
	if (fseek(f, 0, SEEK_END) != 0 || (size = ftell(f)) <= 0 || fseek(f, 0, SEEK_SET) != 0
			|| (buf = malloc((size_t)size + 1)) == NULL) {
		fclose(f);
		return;
	}
	if (fread(buf, 1, (size_t)size, f) != (size_t)size) {
		fclose(f);
		free(buf);
		return;
	}
	fclose(f);
	buf[size] = 0;
	for (p = buf, end = buf + size; p < end;) {
		char *eol = memchr(p, '\n', (size_t)(end - p)), *tab;
		size_t len;

		if (eol == NULL)
			eol = end;
		len = (size_t)(eol - p);
		if (len > 0 && p[len - 1] == '\r')
			len--;
		tab = memchr(p, '\t', len);
		if (tab != NULL && tab > p && tab + 1 < p + len) {
			if (n == cap) {
				dict_entry *nd = realloc(d, (cap ? cap * 2 : 64) * sizeof(*d));
				if (nd == NULL)
					break;
				d = nd;
				cap = cap ? cap * 2 : 64;
			}
			d[n].form = p;
			d[n].flen = words_norm_utf8(p, (size_t)(tab - p), p);
			d[n].lemma = tab + 1;
			d[n].llen = words_norm_utf8(tab + 1, (size_t)(p + len - tab - 1), tab + 1);
			n++;
		}
		p = eol + 1;
	}
	if (n == 0) {
		free(d);
		free(buf);
		return;
	}
	qsort(d, n, sizeof(*d), dict_cmp);
	g_dict_buf = buf;
	g_dict = d;
	g_dict_n = n;
}

/* Range [*lo, *hi) of dictionary entries whose form equals key. */
static void dict_find(const char *key, size_t len, size_t *lo, size_t *hi)
{
	size_t a = 0, b = g_dict_n;

	while (a < b) {
		size_t m = a + (b - a) / 2;
		if (bytes_cmp(g_dict[m].form, g_dict[m].flen, key, len) < 0)
			a = m + 1;
		else
			b = m;
	}
	*lo = a;
	while (b < g_dict_n && bytes_cmp(g_dict[b].form, g_dict[b].flen, key, len) == 0)
		b++;
	*hi = b;
}

static void query_free(query *q)
{
	free(q->buf);
	free(q->keys);
	free(q->words);
}

/*
 * Tokenizes, normalises, deduplicates and lemmatizes the query text.
 * Returns 1 with at least one word, 0 for none, -1 on error.
 */
static int query_build(JNIEnv *env, jstring text, query *q)
{
	const jchar *c;
	const uint16_t *s;
	jsize n;
	size_t pos = 0, start, wlen, used = 0, kcap = 0;
	lkey *norm;
	int rc = 1;

	memset(q, 0, sizeof(*q));
	if (text == NULL)
		return 0;
	n = (*env)->GetStringLength(env, text);
	c = (*env)->GetStringChars(env, text, NULL);
	if (c == NULL)
		return -1;
	s = (const uint16_t *)c;
	q->buf = malloc((size_t)n * 3 + 1);
	norm = malloc(((size_t)n + 1) * sizeof(*norm));
	q->words = malloc(((size_t)n + 1) * sizeof(*q->words));
	if (q->buf == NULL || norm == NULL || q->words == NULL)
		rc = -1;
	while (rc > 0 && (wlen = words_next(s, (size_t)n, &pos, &start)) > 0) {
		size_t klen = words_key_utf16(s + start, wlen, q->buf + used), i, lo, hi;
		const char *key = q->buf + used;

		for (i = 0; i < q->nwords; i++)
			if (bytes_cmp(norm[i].key, norm[i].len, key, klen) == 0)
				break;
		if (i < q->nwords)
			continue;
		used += klen;
		dict_find(key, klen, &lo, &hi);
		if (hi == lo)
			hi = lo + 1;
		if (q->nkeys + (hi - lo) > kcap) {
			size_t ncap = (q->nkeys + (hi - lo)) * 2 + 8;
			lkey *nk = realloc(q->keys, ncap * sizeof(*nk));
			if (nk == NULL) {
				rc = -1;
				break;
			}
			q->keys = nk;
			kcap = ncap;
		}
		norm[q->nwords].key = key;
		norm[q->nwords].len = klen;
		q->words[q->nwords].first = q->nkeys;
		q->words[q->nwords].count = hi - lo;
		q->nwords++;
		if (lo < g_dict_n && bytes_cmp(g_dict[lo].form, g_dict[lo].flen, key, klen) == 0) {
			for (i = lo; i < hi; i++) {
				q->keys[q->nkeys].key = g_dict[i].lemma;
				q->keys[q->nkeys].len = g_dict[i].llen;
				q->nkeys++;
			}
		} else {
			q->keys[q->nkeys].key = key;
			q->keys[q->nkeys].len = klen;
			q->nkeys++;
		}
	}
	(*env)->ReleaseStringChars(env, text, c);
	free(norm);
	if (rc > 0 && q->nwords == 0)
		rc = 0;
	if (rc <= 0)
		query_free(q);
	return rc;
}

static void pos_sort_unique(i64vec *l)
{
	size_t i, k = 0;

	if (l->n == 0)
		return;
	qsort(l->v, l->n, sizeof(jlong), cmp_i64);
	for (i = 1; i < l->n; i++)
		if (l->v[i] != l->v[k])
			l->v[++k] = l->v[i];
	l->n = k + 1;
}

static jlong read_le64(const unsigned char *p)
{
	uint64_t v = 0;
	int i;

	for (i = 7; i >= 0; i--)
		v = (v << 8) | p[i];
	return (jlong)v;
}

/*
 * AND lookup of the query in one SEARCHIDX env: fills out with the sorted union of the
 * positions and returns 1 when every query word has positions, 0 when one has none, -1 on error.
 */
static int lookup_doc(const char *dir, const query *q, i64vec *out)
{
	MDB_env *menv = NULL;
	MDB_txn *txn = NULL;
	MDB_dbi dbi;
	size_t w, k;
	int rc = 1;

	out->n = 0;
	if (mdb_env_create(&menv) != 0)
		return -1;
	if (mdb_env_open(menv, dir, MDB_RDONLY | MDB_NOLOCK, 0644) != 0
			|| mdb_txn_begin(menv, NULL, MDB_RDONLY, &txn) != 0) {
		mdb_env_close(menv);
		return -1;
	}
	if (mdb_dbi_open(txn, NULL, 0, &dbi) != 0)
		rc = -1;
	for (w = 0; rc > 0 && w < q->nwords; w++) {
		size_t before = out->n;

		for (k = q->words[w].first; rc > 0 && k < q->words[w].first + q->words[w].count; k++) {
			MDB_val key, val;
			const unsigned char *v;
			size_t i, cnt;

			key.mv_size = q->keys[k].len;
			key.mv_data = (void *)q->keys[k].key;
			if (key.mv_size == 0 || key.mv_size > (size_t)mdb_env_get_maxkeysize(menv)
					|| mdb_get(txn, dbi, &key, &val) != 0)
				continue;
			if (val.mv_size < 16 || val.mv_size % 8 != 0)
				continue;
			v = val.mv_data;
			if (read_le64(v) != 0)
				continue; /* only inline positions are written here */
			cnt = val.mv_size / 8;
			for (i = 1; i < cnt; i++)
				if (vec_add(out, read_le64(v + i * 8)) != 0) {
					rc = -1;
					break;
				}
		}
		if (rc > 0 && out->n == before)
			rc = 0;
	}
	mdb_txn_abort(txn);
	mdb_env_close(menv);
	if (rc > 0)
		pos_sort_unique(out);
	return rc;
}

static jlongArray to_jarray(JNIEnv *env, const jlong *v, size_t n)
{
	jlongArray a = (*env)->NewLongArray(env, (jsize)n);

	if (a != NULL && n > 0)
		(*env)->SetLongArrayRegion(env, a, 0, (jsize)n, v);
	return a;
}

JNIEXPORT void JNICALL Java_garant_ru_NativeLib_InitSearchLib(JNIEnv *env, jclass cls, jstring dictsDir)
{
	char *dir, *parent;

	(void)cls;
	dir = jstr_utf8(env, dictsDir);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	if (dir == NULL)
		return;
	parent = parent_dir(dir);
	if (parent == NULL) {
		free(dir);
		return;
	}
	free(g_dicts_dir);
	free(g_docs_dir);
	g_dicts_dir = dir;
	g_docs_dir = join(parent, "/DocumentsBin/");
	free(parent);
	load_dict();
}

JNIEXPORT jlongArray JNICALL Java_garant_ru_NativeLib_getPositions(JNIEnv *env, jclass cls, jstring text, jlong id)
{
	query q;
	i64vec l = { NULL, 0, 0 };
	char path[4096];
	jlongArray res = NULL;

	(void)cls;
	if (g_docs_dir == NULL)
		return NULL;
	load_dict();
	if (query_build(env, text, &q) <= 0)
		return NULL;
	snprintf(path, sizeof(path), "%s%lld/%lldSEARCHIDX", g_docs_dir, (long long)id, (long long)id);
	if (lookup_doc(path, &q, &l) > 0 && l.n > 0)
		res = to_jarray(env, l.v, l.n);
	free(l.v);
	query_free(&q);
	return res;
}

static int hit_cmp(const void *x, const void *y)
{
	const doc_hit *a = x, *b = y;

	if (a->count != b->count)
		return a->count > b->count ? -1 : 1;
	return a->doc < b->doc ? -1 : a->doc > b->doc;
}

JNIEXPORT jlongArray JNICALL Java_garant_ru_NativeLib_FtsSearch(JNIEnv *env, jclass cls, jstring dbFile, jstring text)
{
	char *db, *base, *docs;
	DIR *dir;
	struct dirent *de;
	query q;
	i64vec l = { NULL, 0, 0 };
	doc_hit *hits = NULL;
	size_t nhits = 0, cap = 0, i;
	jlongArray res = NULL;

	(void)cls;
	db = jstr_utf8(env, dbFile);
	if (db == NULL)
		return NULL;
	base = parent_dir(db);
	free(db);
	if (base == NULL)
		return NULL;
	docs = join(base, "/DocumentsBin/");
	free(base);
	if (docs == NULL)
		return NULL;
	load_dict();
	if (query_build(env, text, &q) <= 0) {
		free(docs);
		return NULL;
	}
	dir = opendir(docs);
	while (dir != NULL && (de = readdir(dir)) != NULL) {
		const char *nm = de->d_name;
		char path[4096];
		struct stat st;
		long long d = 0;
		size_t k;

		for (k = 0; nm[k] >= '0' && nm[k] <= '9' && k < 10; k++)
			d = d * 10 + (nm[k] - '0');
		if (k == 0 || nm[k] != 0 || d > 0x7FFFFFFF)
			continue;
		snprintf(path, sizeof(path), "%s%s/%s.evhtd", docs, nm, nm);
		if (access(path, F_OK) == 0)
			continue;
		snprintf(path, sizeof(path), "%s%s/%sSEARCHIDX/data.mdb", docs, nm, nm);
		if (stat(path, &st) != 0)
			continue;
		snprintf(path, sizeof(path), "%s%s/%sSEARCHIDX", docs, nm, nm);
		if (lookup_doc(path, &q, &l) <= 0 || l.n == 0)
			continue;
		if (nhits == cap) {
			size_t ncap = cap ? cap * 2 : 16;
			doc_hit *nh = realloc(hits, ncap * sizeof(*nh));
			if (nh == NULL)
				break;
			hits = nh;
			cap = ncap;
		}
		hits[nhits].doc = (jlong)d;
		hits[nhits].count = l.n;
		hits[nhits].first = l.v[0];
		nhits++;
	}
	if (dir != NULL)
		closedir(dir);
	if (nhits > 0) {
		jlong *pairs;

		qsort(hits, nhits, sizeof(*hits), hit_cmp);
		if (nhits > FTS_MAX_DOCS)
			nhits = FTS_MAX_DOCS;
		pairs = malloc(nhits * 2 * sizeof(jlong));
		if (pairs != NULL) {
			for (i = 0; i < nhits; i++) {
				pairs[2 * i] = hits[i].doc;
				pairs[2 * i + 1] = hits[i].first;
			}
			res = to_jarray(env, pairs, nhits * 2);
			free(pairs);
		}
	}
	free(hits);
	free(l.v);
	free(docs);
	query_free(&q);
	return res;
}

JNIEXPORT jstring JNICALL Java_garant_ru_NativeLib_LoadDocumentBody(JNIEnv *env, jclass cls, jstring queryHash, jlong id)
{
	(void)env;
	(void)cls;
	(void)queryHash;
	(void)id;
	return NULL;
}

/* Appends a Java string's chars to out at *k. */
static void put_chars(jchar *out, size_t *k, const jchar *s, size_t n)
{
	memcpy(out + *k, s, n * sizeof(jchar));
	*k += n;
}

/*
 * Wraps the words whose 0-based index is in rel: with firstOpen/firstClose for firstRel, with
 * open/close otherwise (native-spec §4.4). Everything else is copied unchanged.
 */
JNIEXPORT jstring JNICALL Java_garant_ru_NativeLib_highlightPositions(JNIEnv *env, jclass cls, jstring text,
		jstring open, jstring close, jstring firstOpen, jstring firstClose, jlongArray rel, jlong firstRel)
{
	jstring tags[4] = { open, close, firstOpen, firstClose };
	const jchar *tc[4] = { NULL, NULL, NULL, NULL };
	size_t tl[4], maxtag = 0, nr = 0, ri = 0, k = 0, pos = 0, last = 0, start, wlen, len;
	const jchar *s = NULL;
	jlong *r = NULL, w = 0;
	jchar *out = NULL;
	jstring res = text;
	int i;

	(void)cls;
	if (text == NULL || rel == NULL)
		return text;
	for (i = 0; i < 4; i++) {
		if (tags[i] == NULL)
			goto done;
		tl[i] = (size_t)(*env)->GetStringLength(env, tags[i]);
		tc[i] = (*env)->GetStringChars(env, tags[i], NULL);
		if (tc[i] == NULL)
			goto done;
	}
	maxtag = tl[0] + tl[1] > tl[2] + tl[3] ? tl[0] + tl[1] : tl[2] + tl[3];
	nr = (size_t)(*env)->GetArrayLength(env, rel);
	if (nr == 0)
		goto done;
	r = malloc(nr * sizeof(jlong));
	if (r == NULL)
		goto done;
	(*env)->GetLongArrayRegion(env, rel, 0, (jsize)nr, r);
	if ((*env)->ExceptionCheck(env))
		goto done;
	qsort(r, nr, sizeof(jlong), cmp_i64);
	len = (size_t)(*env)->GetStringLength(env, text);
	s = (*env)->GetStringChars(env, text, NULL);
	if (s == NULL)
		goto done;
	out = malloc((len + nr * maxtag + 1) * sizeof(jchar));
	if (out == NULL)
		goto done;
	while ((wlen = words_next((const uint16_t *)s, len, &pos, &start)) > 0) {
		put_chars(out, &k, s + last, start - last);
		while (ri < nr && r[ri] < w)
			ri++;
		if (ri < nr && r[ri] == w) {
			int f = w == firstRel ? 2 : 0;
			put_chars(out, &k, tc[f], tl[f]);
			put_chars(out, &k, s + start, wlen);
			put_chars(out, &k, tc[f + 1], tl[f + 1]);
		} else {
			put_chars(out, &k, s + start, wlen);
		}
		last = pos;
		w++;
	}
	put_chars(out, &k, s + last, len - last);
	res = (*env)->NewString(env, out, (jsize)k);
	if (res == NULL) {
		(*env)->ExceptionClear(env);
		res = text;
	}
done:
	if (s != NULL)
		(*env)->ReleaseStringChars(env, text, s);
	for (i = 0; i < 4; i++)
		if (tc[i] != NULL)
			(*env)->ReleaseStringChars(env, tags[i], tc[i]);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	free(out);
	free(r);
	return res;
}
