/* Stands in for the native zk library (merklezk-bn) that the plug-in loads: a plain SHA-256 Merkle tree. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HLEN 32
#define MAX_DEEP 31
#define HEAD_LEN 8	/* leafIndex + deep, 4 bytes big-endian each */
#define PROOF_LEN(d) (HEAD_LEN + HLEN + (d) * HLEN + HLEN)

/* ---- SHA-256 ---- */

typedef struct {
	uint32_t h[8];
	uint64_t len;
	uint8_t buf[64];
} sha_ctx;

static const uint32_t K[64] = {
	0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
	0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
	0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
	0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
	0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
	0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
	0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
	0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))
#define GET32(p) ((uint32_t)(p)[0] << 24 | (uint32_t)(p)[1] << 16 | (uint32_t)(p)[2] << 8 | (p)[3])

static void sha_block(sha_ctx *c, const uint8_t *p)
{
	uint32_t w[64], s[8], t1, t2;
	int i;

	for (i = 0; i < 16; i++)
		w[i] = GET32(p + 4 * i);
	for (; i < 64; i++)
		w[i] = w[i - 16] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3))
				+ w[i - 7] + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10));
	memcpy(s, c->h, sizeof(s));
	for (i = 0; i < 64; i++) {
		t1 = s[7] + (ROR(s[4], 6) ^ ROR(s[4], 11) ^ ROR(s[4], 25)) + ((s[4] & s[5]) ^ (~s[4] & s[6])) + K[i] + w[i];
		t2 = (ROR(s[0], 2) ^ ROR(s[0], 13) ^ ROR(s[0], 22)) + ((s[0] & s[1]) ^ (s[0] & s[2]) ^ (s[1] & s[2]));
		memmove(s + 1, s, 7 * sizeof(uint32_t));
		s[4] += t1;
		s[0] = t1 + t2;
	}
	for (i = 0; i < 8; i++)
		c->h[i] += s[i];
}

static void sha_init(sha_ctx *c)
{
	static const uint32_t iv[8] = { 0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
			0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19 };
	memcpy(c->h, iv, sizeof(iv));
	c->len = 0;
}

static void sha_update(sha_ctx *c, const uint8_t *p, size_t n)
{
	while (n--) {
		c->buf[c->len++ % 64] = *p++;
		if (c->len % 64 == 0)
			sha_block(c, c->buf);
	}
}

static void sha_final(sha_ctx *c, uint8_t *out)
{
	uint64_t bits = c->len * 8;
	uint8_t b = 0x80;
	int i;

	sha_update(c, &b, 1);
	b = 0;
	while (c->len % 64 != 56)
		sha_update(c, &b, 1);
	for (i = 7; i >= 0; i--) {
		b = (uint8_t)(bits >> (8 * i));
		sha_update(c, &b, 1);
	}
	for (i = 0; i < 32; i++)
		out[i] = (uint8_t)(c->h[i / 4] >> (24 - 8 * (i % 4)));
}

/* out = sha256(l || r); out may alias l or r */
static void hash2(const uint8_t *l, const uint8_t *r, uint8_t *out)
{
	sha_ctx c;
	sha_init(&c);
	sha_update(&c, l, HLEN);
	sha_update(&c, r, HLEN);
	sha_final(&c, out);
}

/* ---- Merkle tree ---- */

typedef struct {
	int deep;
	uint8_t vk[HLEN];
	size_t count, cap;
	uint8_t *leaves;
} mtree;

static void put32(uint8_t *p, uint32_t v)
{
	p[0] = (uint8_t)(v >> 24); p[1] = (uint8_t)(v >> 16); p[2] = (uint8_t)(v >> 8); p[3] = (uint8_t)v;
}

/* computes the root, the leaf idx and its siblings (bottom up); missing leaves are zero */
static int mt_root(const mtree *t, uint64_t idx, uint8_t *root, uint8_t *leaf, uint8_t *path)
{
	uint8_t zero[HLEN] = { 0 }, *lvl;
	size_t n = t->count, i;
	int l;

	lvl = malloc(n ? n * HLEN : 1);
	if (lvl == NULL)
		return 0;
	if (n)
		memcpy(lvl, t->leaves, n * HLEN);
	memcpy(leaf, idx < n ? lvl + idx * HLEN : zero, HLEN);
	for (l = 0; l < t->deep; l++) {
		memcpy(path + l * HLEN, (idx ^ 1) < n ? lvl + (idx ^ 1) * HLEN : zero, HLEN);
		for (i = 0; i < (n + 1) / 2; i++)
			hash2(lvl + 2 * i * HLEN, 2 * i + 1 < n ? lvl + (2 * i + 1) * HLEN : zero, lvl + i * HLEN);
		n = (n + 1) / 2;
		hash2(zero, zero, zero);
		idx >>= 1;
	}
	memcpy(root, n ? lvl : zero, HLEN);
	free(lvl);
	return 1;
}

/* tag = sha256(vk || root || proof without tag) */
static void mt_tag(const uint8_t *vk, const uint8_t *root, const uint8_t *proof, size_t n, uint8_t *out)
{
	sha_ctx c;
	sha_init(&c);
	sha_update(&c, vk, HLEN);
	sha_update(&c, root, HLEN);
	sha_update(&c, proof, n);
	sha_final(&c, out);
}

/* reads a java byte[] of at most max bytes into buf; -1 if null or too long */
static jsize get_bytes(JNIEnv *env, jbyteArray a, uint8_t *buf, jsize max)
{
	jsize n;

	if (a == NULL)
		return -1;
	n = (*env)->GetArrayLength(env, a);
	if (n > max)
		return -1;
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)buf);
	return n;
}

static int unhex(int c)
{
	return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

/* ---- JNI ---- */

#define MT(h) ((mtree *)(intptr_t)(h))

JNIEXPORT void JNICALL Java_org_bradetix_evfs_jni_Merklezksnark_init(JNIEnv *env, jobject self)
{
}

JNIEXPORT jlong JNICALL Java_org_bradetix_evfs_jni_Merklezksnark_createMT(JNIEnv *env, jobject self, jintArray seeds, jint deep)
{
	jsize len, i;
	jint count, *s;
	uint8_t b[4];
	sha_ctx c;
	mtree *t;

	if (seeds == NULL || deep < 0 || deep > MAX_DEEP || (len = (*env)->GetArrayLength(env, seeds)) < 2)
		return 0;
	s = (*env)->GetIntArrayElements(env, seeds, NULL);
	if (s == NULL)
		return 0;
	count = s[0];
	t = (count >= 0 && count <= len - 2) ? calloc(1, sizeof(mtree)) : NULL;
	if (t != NULL) {
		t->deep = deep;
		sha_init(&c);
		for (i = 0; i < count; i++) {
			put32(b, (uint32_t)s[2 + i]);
			sha_update(&c, b, 4);
		}
		sha_final(&c, t->vk);
	}
	(*env)->ReleaseIntArrayElements(env, seeds, s, JNI_ABORT);
	return (jlong)(intptr_t)t;
}

JNIEXPORT jlong JNICALL Java_org_bradetix_evfs_jni_Merklezksnark_cloneMT(JNIEnv *env, jobject self, jlong handle)
{
	mtree *t;

	if (handle == 0 || (t = malloc(sizeof(mtree))) == NULL)
		return 0;
	*t = *MT(handle);
	t->cap = t->count;
	if ((t->leaves = malloc(t->count ? t->count * HLEN : 1)) == NULL) {
		free(t);
		return 0;
	}
	if (t->count)
		memcpy(t->leaves, MT(handle)->leaves, t->count * HLEN);
	return (jlong)(intptr_t)t;
}

JNIEXPORT void JNICALL Java_org_bradetix_evfs_jni_Merklezksnark_destoryMT(JNIEnv *env, jobject self, jlong handle)
{
	if (handle == 0)
		return;
	free(MT(handle)->leaves);
	free(MT(handle));
}

JNIEXPORT void JNICALL Java_org_bradetix_evfs_jni_Merklezksnark_pushNode(JNIEnv *env, jobject self, jlong handle, jbyteArray leaf)
{
	mtree *t = MT(handle);
	uint8_t buf[HLEN], *p;

	if (t == NULL || (uint64_t)t->count >= ((uint64_t)1 << t->deep) || get_bytes(env, leaf, buf, HLEN) != HLEN)
		return;
	if (t->count == t->cap) {
		size_t cap = t->cap ? t->cap * 2 : 16;
		if ((p = realloc(t->leaves, cap * HLEN)) == NULL)
			return;
		t->leaves = p;
		t->cap = cap;
	}
	memcpy(t->leaves + t->count++ * HLEN, buf, HLEN);
}

/* answer: hex(vk length) '.' hex(root) vk proof */
JNIEXPORT jbyteArray JNICALL Java_org_bradetix_evfs_jni_Merklezksnark_prove(JNIEnv *env, jobject self, jlong handle, jint leafIndex, jboolean compress)
{
	static const char HEX[] = "0123456789abcdef";
	uint8_t root[HLEN], proof[PROOF_LEN(MAX_DEEP)], out[16 + 2 * HLEN + HLEN + sizeof(proof)];
	mtree *t = MT(handle);
	int plen, hl, i;
	jbyteArray ret;

	if (t == NULL || leafIndex < 0 || (uint64_t)leafIndex >= ((uint64_t)1 << t->deep))
		return NULL;
	put32(proof, (uint32_t)leafIndex);
	put32(proof + 4, (uint32_t)t->deep);
	if (!mt_root(t, (uint64_t)leafIndex, root, proof + HEAD_LEN, proof + HEAD_LEN + HLEN))
		return NULL;
	plen = PROOF_LEN(t->deep);
	mt_tag(t->vk, root, proof, plen - HLEN, proof + plen - HLEN);

	hl = snprintf((char *)out, 16, "%x.", HLEN);
	for (i = 0; i < HLEN; i++) {
		out[hl + 2 * i] = HEX[root[i] >> 4];
		out[hl + 2 * i + 1] = HEX[root[i] & 15];
	}
	memcpy(out + hl + 2 * HLEN, t->vk, HLEN);
	memcpy(out + hl + 3 * HLEN, proof, plen);
	ret = (*env)->NewByteArray(env, hl + 3 * HLEN + plen);
	if (ret != NULL)
		(*env)->SetByteArrayRegion(env, ret, 0, hl + 3 * HLEN + plen, (const jbyte *)out);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_org_bradetix_evfs_jni_Merklezksnark_verify(JNIEnv *env, jobject self, jbyteArray jproof, jbyteArray jvk, jbyteArray jroot)
{
	uint8_t proof[PROOF_LEN(MAX_DEEP)], vk[HLEN], rbuf[2 * HLEN], root[HLEN], node[HLEN], tag[HLEN];
	jsize plen, rlen;
	uint32_t idx, deep, l;
	int i, hi, lo;

	plen = get_bytes(env, jproof, proof, sizeof(proof));
	rlen = get_bytes(env, jroot, rbuf, sizeof(rbuf));
	if (plen < PROOF_LEN(0) || get_bytes(env, jvk, vk, HLEN) != HLEN || (rlen != HLEN && rlen != 2 * HLEN))
		return JNI_FALSE;
	if (rlen == HLEN)
		memcpy(root, rbuf, HLEN);
	else
		for (i = 0; i < HLEN; i++) {
			if ((hi = unhex(rbuf[2 * i])) < 0 || (lo = unhex(rbuf[2 * i + 1])) < 0)
				return JNI_FALSE;
			root[i] = (uint8_t)(hi << 4 | lo);
		}
	idx = GET32(proof);
	deep = GET32(proof + 4);
	if (deep > MAX_DEEP || plen != PROOF_LEN((jsize)deep) || (uint64_t)idx >= ((uint64_t)1 << deep))
		return JNI_FALSE;

	memcpy(node, proof + HEAD_LEN, HLEN);
	for (l = 0; l < deep; l++, idx >>= 1) {
		const uint8_t *sib = proof + HEAD_LEN + HLEN + l * HLEN;
		if (idx & 1)
			hash2(sib, node, node);
		else
			hash2(node, sib, node);
	}
	mt_tag(vk, root, proof, plen - HLEN, tag);
	return memcmp(node, root, HLEN) == 0 && memcmp(tag, proof + plen - HLEN, HLEN) == 0;
}
