/*
 * Words of the document text, shared by libsearch (search.c) and libplist (plist.c).
 * Tokenizer and key normalisation of native-spec §4.1:
 *  - tags <...> and entities &[#A-Za-z0-9]{1,10}; separate words;
 *  - a word is a maximal run of ASCII letters/digits, U+00C0-U+024F (except × ÷),
 *    U+0370-U+03FF, U+0400-U+052F; everything else separates words;
 *  - normalisation: lowercase ASCII, Latin-1, Cyrillic А-Я/Ё, then ё -> е.
 */
#ifndef WORDS_H
#define WORDS_H

#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>

/* A growing list of int64 values (word positions, node keys) and their order. */
typedef struct {
	int64_t *v;
	size_t n, cap;
} i64vec;

static inline int vec_add(i64vec *a, int64_t x)
{
	if (a->n == a->cap) {
		size_t nc = a->cap ? a->cap * 2 : 16;
		int64_t *nv = realloc(a->v, nc * sizeof(*nv));
		if (nv == NULL)
			return -1;
		a->v = nv;
		a->cap = nc;
	}
	a->v[a->n++] = x;
	return 0;
}

static inline int cmp_i64(const void *a, const void *b)
{
	int64_t x = *(const int64_t *)a, y = *(const int64_t *)b;
	return x < y ? -1 : x > y;
}


static inline int words_is_word_char(uint16_t c)
{
	if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
		return 1;
	if (c >= 0x00C0 && c <= 0x024F)
		return c != 0x00D7 && c != 0x00F7;
	return (c >= 0x0370 && c <= 0x03FF) || (c >= 0x0400 && c <= 0x052F);
}

/* Lowercase one code point and fold ё into е. */
static inline uint32_t words_norm_char(uint32_t c)
{
	if (c >= 'A' && c <= 'Z')
		return c + 0x20;
	if (c >= 0x00C0 && c <= 0x00DE && c != 0x00D7)
		return c + 0x20;
	if (c >= 0x0410 && c <= 0x042F)
		return c + 0x20;
	if (c == 0x0401 || c == 0x0451)
		return 0x0435;
	return c;
}

/* Length of a tag or entity starting at s[i], or 0 when s[i] starts neither. */
static inline size_t words_skip_markup(const uint16_t *s, size_t len, size_t i)
{
	size_t j;

	if (s[i] == '<') {
		for (j = i + 1; j < len; j++)
			if (s[j] == '>')
				return j + 1 - i;
		return 0;
	}
	if (s[i] == '&') {
		for (j = i + 1; j < len && j - i <= 11; j++) {
			uint16_t c = s[j];
			if (c == ';')
				return j - i >= 2 ? j + 1 - i : 0;
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '#'))
				return 0;
		}
	}
	return 0;
}

/*
 * Finds the next word at or after *pos. On success stores its start in *start,
 * moves *pos past it and returns its length; returns 0 at the end of the text.
 */
static inline size_t words_next(const uint16_t *s, size_t len, size_t *pos, size_t *start)
{
	size_t i = *pos, b;

	while (i < len) {
		size_t m = words_skip_markup(s, len, i);
		if (m) {
			i += m;
			continue;
		}
		if (words_is_word_char(s[i]))
			break;
		i++;
	}
	if (i >= len) {
		*pos = len;
		return 0;
	}
	b = i;
	while (i < len && words_is_word_char(s[i]))
		i++;
	*start = b;
	*pos = i;
	return i - b;
}

/* Normalised UTF-8 key of a UTF-16 word; out needs 3*n bytes. Returns the byte count. */
static inline size_t words_key_utf16(const uint16_t *w, size_t n, char *out)
{
	size_t i, k = 0;

	for (i = 0; i < n; i++) {
		uint32_t c = words_norm_char(w[i]);
		if (c < 0x80) {
			out[k++] = (char)c;
		} else if (c < 0x800) {
			out[k++] = (char)(0xC0 | (c >> 6));
			out[k++] = (char)(0x80 | (c & 0x3F));
		} else {
			out[k++] = (char)(0xE0 | (c >> 12));
			out[k++] = (char)(0x80 | ((c >> 6) & 0x3F));
			out[k++] = (char)(0x80 | (c & 0x3F));
		}
	}
	return k;
}

/*
 * Normalises a UTF-8 string (e.g. an .idx key) into out, which needs len bytes:
 * every mapping keeps the encoded length. Bytes that are not valid UTF-8 are copied.
 */
static inline size_t words_norm_utf8(const char *in, size_t len, char *out)
{
	const unsigned char *s = (const unsigned char *)in;
	size_t i = 0, k = 0;

	while (i < len) {
		uint32_t c = s[i];
		if (c < 0x80) {
			out[k++] = (char)words_norm_char(c);
			i++;
		} else if ((c & 0xE0) == 0xC0 && i + 1 < len && (s[i + 1] & 0xC0) == 0x80) {
			c = ((c & 0x1F) << 6) | (s[i + 1] & 0x3F);
			c = words_norm_char(c);
			out[k++] = (char)(0xC0 | (c >> 6));
			out[k++] = (char)(0x80 | (c & 0x3F));
			i += 2;
		} else {
			out[k++] = (char)s[i++];
		}
	}
	return k;
}

#endif
