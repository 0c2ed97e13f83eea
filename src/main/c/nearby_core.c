/*
 * nearby_core: the LAN link reactor behind org.telegram.messenger.nearby.nativecore.NativeLanCore.
 *
 * One I/O thread per core runs poll() over listeners and peer sockets. A link starts with two
 * hello messages each way: A = nonce, ephemeral P-256 key, identity (SPKI DER); B = link details
 * (topology flag, bulk port, parent digest, topology) and an ECDSA signature, made in Java by
 * signHello, over both A messages and the details. The peer's id is the first 16 hex digits of
 * SHA-256 over its identity, as MeshMessage.fingerprint makes it.
 * Records then travel as u32 length | 12-byte nonce | AES-256-GCM ciphertext | 16-byte tag, the
 * nonce carrying the per-direction sequence that is reported to Java as the record counter.
 * Java threads only queue work under the core mutex; sockets, peers and upcalls belong to the
 * I/O thread, which never holds the mutex while calling into Java.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include <openssl/core_names.h>
#include <openssl/evp.h>
#include <openssl/params.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#define MAX_RECORD 32768
#define SEAL_BYTES 28
#define MAX_FRAME (MAX_RECORD + 5 + SEAL_BYTES)
#define MAX_HELLO 8192
#define NONCE 32
#define EPH 65
#define HANDSHAKE_MILLIS 10000
#define COMMAND_OVERHEAD 96
#define PRIORITIES 5
#define MAX_LISTENERS 4
static const char CONTEXT[] = "tg-nearby-lan-hello-v1";

enum { CONNECTING, HELLO, LINKED };

typedef struct item {
    struct item *next;
    jlong id, deadline;
    int len;
    unsigned char data[];
} item;

typedef struct rx {
    struct rx *next;
    jlong seq, at;
    int len;
    unsigned char data[];
} rx;

typedef struct peer {
    struct peer *next;
    jlong id;
    int fd, state, dialer, ended, drop, paused, resumes, topology, bulk_port, remote_port, listener_bulk;
    char *reason;
    long long started;
    /* hello state */
    unsigned char nonce[NONCE], eph_pub[EPH];
    EVP_PKEY *eph, *remote_key;
    unsigned char *hello_a, *peer_a; int hello_a_len, peer_a_len;
    int got_b;
    char scope[17], remote_id[17], digest[65];
    unsigned char *topo, *peer_topo; int topo_len, peer_topo_len;
    int peer_topology, peer_bulk_port; char peer_digest[65];
    unsigned char rank[32], key_out[32], key_in[32];
    char remote_addr[64], local_addr[64];
    /* traffic */
    item *queue[PRIORITIES], *done;      /* done: cancelled or failed ids awaiting completion */
    unsigned char *out; int out_len, out_off; jlong out_id, out_seq; int out_has;
    jlong send_seq, recv_seq;
    unsigned char *in; int in_len, in_cap;
    rx *rx_head, *rx_tail;
} peer;

typedef struct core {
    pthread_mutex_t lock;
    int wake[2], listeners[MAX_LISTENERS], listener_bulk[MAX_LISTENERS], listener_count;
    int stopping, stopped, pipe_closed, trim;
    jobject owner;
    unsigned char *identity; int identity_len;
    jlong budget, next_incoming;
    peer *peers, *added;
    long long stat[13];
    pthread_t thread;
} core;

static JavaVM *vm;
static __thread core *callback_core;
static jmethodID m_connected, m_received, m_completed, m_disconnected,
        m_allow, m_observed, m_bulk_port, m_bulk_parent, m_topology, m_begin, m_sign, m_finish,
        m_cleanup;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_BOOTTIME, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Callers hold no lock; the pipe is gone once the I/O thread has finished. */
static void wake(core *c) {
    char b = 1;
    pthread_mutex_lock(&c->lock);
    if (!c->pipe_closed && write(c->wake[1], &b, 1) < 0) {}
    pthread_mutex_unlock(&c->lock);
}

static void put32(unsigned char *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static uint32_t get32(const unsigned char *p) { return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static void put64(unsigned char *p, uint64_t v) { put32(p, v >> 32); put32(p + 4, (uint32_t) v); }
static uint64_t get64(const unsigned char *p) { return (uint64_t) get32(p) << 32 | get32(p + 4); }

static void hex(const unsigned char *in, int n, char *out) {
    static const char digits[] = "0123456789abcdef";
    for (int i = 0; i < n; i++) { out[2 * i] = digits[in[i] >> 4]; out[2 * i + 1] = digits[in[i] & 15]; }
    out[2 * n] = 0;
}

static void sha256(const void *a, size_t an, const void *b, size_t bn, const void *d, size_t dn,
        unsigned char out[32]) {
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
    EVP_DigestUpdate(ctx, a, an);
    if (bn) EVP_DigestUpdate(ctx, b, bn);
    if (dn) EVP_DigestUpdate(ctx, d, dn);
    EVP_DigestFinal_ex(ctx, out, NULL);
    EVP_MD_CTX_free(ctx);
}

static int nonblocking(int fd) {
    int flags = fcntl(fd, F_GETFL);
    return flags < 0 ? -1 : fcntl(fd, F_SETFL, flags | O_NONBLOCK);
}

static int parse_address(const char *text, int port, struct sockaddr_storage *out, socklen_t *len) {
    memset(out, 0, sizeof(*out));
    struct sockaddr_in *v4 = (struct sockaddr_in *) out;
    struct sockaddr_in6 *v6 = (struct sockaddr_in6 *) out;
    if (inet_pton(AF_INET, text, &v4->sin_addr) == 1) {
        v4->sin_family = AF_INET; v4->sin_port = htons(port); *len = sizeof(*v4); return 0;
    }
    if (inet_pton(AF_INET6, text, &v6->sin6_addr) == 1) {
        v6->sin6_family = AF_INET6; v6->sin6_port = htons(port); *len = sizeof(*v6); return 0;
    }
    return -1;
}

static void address_text(const struct sockaddr_storage *a, char *out, int *port) {
    if (a->ss_family == AF_INET6) {
        const struct sockaddr_in6 *v6 = (const void *) a;
        inet_ntop(AF_INET6, &v6->sin6_addr, out, 64); if (port) *port = ntohs(v6->sin6_port);
    } else {
        const struct sockaddr_in *v4 = (const void *) a;
        inet_ntop(AF_INET, &v4->sin_addr, out, 64); if (port) *port = ntohs(v4->sin_port);
    }
}

static void socket_names(peer *p) {
    struct sockaddr_storage a; socklen_t n = sizeof(a);
    if (getpeername(p->fd, (void *) &a, &n) == 0) address_text(&a, p->remote_addr, &p->remote_port);
    n = sizeof(a);
    if (getsockname(p->fd, (void *) &a, &n) == 0) address_text(&a, p->local_addr, NULL);
}

static void end(peer *p, const char *reason) {
    if (!p->ended) { p->ended = 1; p->reason = strdup(reason); }
}

static jstring jstr(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static jbyteArray jbytes(JNIEnv *env, const unsigned char *b, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
    return a;
}

static int failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t cap) {
    out[0] = 0;
    if (!s) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (!chars) { failed(env); return; }
    strncpy(out, chars, cap - 1); out[cap - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* ---- hello ---- */

static int make_hello_a(core *c, peer *p) {
    p->eph = EVP_PKEY_Q_keygen(NULL, NULL, "EC", "P-256");
    if (!p->eph || RAND_bytes(p->nonce, NONCE) != 1) return -1;
    unsigned char *encoded = NULL;
    size_t n = EVP_PKEY_get1_encoded_public_key(p->eph, &encoded);
    if (n != EPH) { OPENSSL_free(encoded); return -1; }
    memcpy(p->eph_pub, encoded, EPH); OPENSSL_free(encoded);
    p->hello_a_len = 4 + 1 + NONCE + EPH + 2 + c->identity_len;
    p->hello_a = malloc(p->hello_a_len);
    unsigned char *w = p->hello_a;
    memcpy(w, "TGNL", 4); w[4] = p->dialer; w += 5;
    memcpy(w, p->nonce, NONCE); w += NONCE;
    memcpy(w, p->eph_pub, EPH); w += EPH;
    w[0] = c->identity_len >> 8; w[1] = c->identity_len; w += 2;
    memcpy(w, c->identity, c->identity_len);
    return 0;
}

static void queue_frame(peer *p, const unsigned char *body, int n) {
    unsigned char *buffer = malloc(p->out_len - p->out_off + 4 + n);
    int pending = p->out_len - p->out_off;
    if (pending) memcpy(buffer, p->out + p->out_off, pending);
    put32(buffer + pending, n); memcpy(buffer + pending + 4, body, n);
    free(p->out); p->out = buffer; p->out_len = pending + 4 + n; p->out_off = 0;
}

/* Builds the signed details: topology flag, bulk port, parent digest, topology, signature. */
static int make_hello_b(JNIEnv *env, core *c, peer *p) {
    int digest_len = strlen(p->digest);
    int body = 1 + 2 + 1 + digest_len + 4 + p->topo_len;
    int challenge_len = sizeof(CONTEXT) + p->hello_a_len + p->peer_a_len + body;
    if (challenge_len > 4608) return -1;
    unsigned char *message = malloc(body + 2 + 80), *challenge = malloc(challenge_len);
    unsigned char *w = message;
    *w++ = p->topology; *w++ = p->bulk_port >> 8; *w++ = p->bulk_port;
    *w++ = digest_len; memcpy(w, p->digest, digest_len); w += digest_len;
    put32(w, p->topo_len); w += 4; if (p->topo_len) memcpy(w, p->topo, p->topo_len);
    memcpy(challenge, CONTEXT, sizeof(CONTEXT));
    memcpy(challenge + sizeof(CONTEXT), p->hello_a, p->hello_a_len);
    memcpy(challenge + sizeof(CONTEXT) + p->hello_a_len, p->peer_a, p->peer_a_len);
    memcpy(challenge + sizeof(CONTEXT) + p->hello_a_len + p->peer_a_len, message, body);
    int ok = -1;
    jlong ticket = (*env)->CallLongMethod(env, c->owner, m_begin, challenge_len);
    if (failed(env)) ticket = 0;
    if (ticket != 0) {
        jbyteArray array = jbytes(env, challenge, challenge_len);
        jbyteArray signature = array ? (*env)->CallObjectMethod(env, c->owner, m_sign, array) : NULL;
        if (failed(env)) signature = NULL;
        if (signature) {
            int n = (*env)->GetArrayLength(env, signature);
            if (n > 0 && n <= 80) {
                message[body] = n >> 8; message[body + 1] = n;
                (*env)->GetByteArrayRegion(env, signature, 0, n, (jbyte *) message + body + 2);
                queue_frame(p, message, body + 2 + n);
                ok = 0;
            }
            (*env)->DeleteLocalRef(env, signature);
        }
        if (array) (*env)->DeleteLocalRef(env, array);
        (*env)->CallVoidMethod(env, c->owner, m_finish, ticket);
        failed(env);
    }
    free(message); free(challenge);
    return ok;
}

static int read_hello_a(peer *p, const unsigned char *b, int n) {
    if (n < 5 + NONCE + EPH + 2 || memcmp(b, "TGNL", 4) || b[4] == p->dialer) return -1;
    int id_len = b[5 + NONCE + EPH] << 8 | b[6 + NONCE + EPH];
    if (n != 7 + NONCE + EPH + id_len) return -1;
    const unsigned char *der = b + 7 + NONCE + EPH;
    EVP_PKEY *key = d2i_PUBKEY(NULL, &der, id_len);
    if (!key) return -1;
    if (!EVP_PKEY_is_a(key, "EC") || EVP_PKEY_get_bits(key) != 256) { EVP_PKEY_free(key); return -1; }
    char name[64]; size_t name_len = 0;
    if (!EVP_PKEY_get_utf8_string_param(key, "group", name, sizeof(name), &name_len)
            || strcmp(name, "prime256v1")) { EVP_PKEY_free(key); return -1; }
    unsigned char digest[32];
    sha256(b + 7 + NONCE + EPH, id_len, NULL, 0, NULL, 0, digest);
    char full[65]; hex(digest, 32, full); memcpy(p->remote_id, full, 16); p->remote_id[16] = 0;
    if (p->dialer && strcmp(p->scope, p->remote_id)) { EVP_PKEY_free(key); return -1; }
    p->remote_key = key;
    p->peer_a = malloc(n); memcpy(p->peer_a, b, n); p->peer_a_len = n;
    return 0;
}

static int read_hello_b(peer *p, const unsigned char *b, int n) {
    if (n < 8) return -1;
    const unsigned char *r = b, *limit = b + n;
    int topology = *r++, bulk_port = r[0] << 8 | r[1]; r += 2;
    int digest_len = *r++;
    if (digest_len > 64 || r + digest_len + 4 > limit) return -1;
    memcpy(p->peer_digest, r, digest_len); p->peer_digest[digest_len] = 0; r += digest_len;
    uint32_t topo_len = get32(r); r += 4;
    if (topo_len > (uint32_t) (limit - r) || limit - r - topo_len < 2) return -1;
    const unsigned char *topo = r; r += topo_len;
    int body = r - b, sig_len = r[0] << 8 | r[1]; r += 2;
    if (sig_len < 1 || sig_len > 80 || r + sig_len != limit) return -1;
    int challenge_len = sizeof(CONTEXT) + p->peer_a_len + p->hello_a_len + body;
    unsigned char *challenge = malloc(challenge_len);
    memcpy(challenge, CONTEXT, sizeof(CONTEXT));
    memcpy(challenge + sizeof(CONTEXT), p->peer_a, p->peer_a_len);
    memcpy(challenge + sizeof(CONTEXT) + p->peer_a_len, p->hello_a, p->hello_a_len);
    memcpy(challenge + sizeof(CONTEXT) + p->peer_a_len + p->hello_a_len, b, body);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = EVP_DigestVerifyInit(ctx, NULL, EVP_sha256(), NULL, p->remote_key) == 1
            && EVP_DigestVerify(ctx, r, sig_len, challenge, challenge_len) == 1;
    EVP_MD_CTX_free(ctx); free(challenge);
    if (!ok) return -1;
    p->peer_topology = topology; p->peer_bulk_port = bulk_port;
    p->peer_topo = malloc(topo_len ? topo_len : 1); memcpy(p->peer_topo, topo, topo_len);
    p->peer_topo_len = topo_len;
    return 0;
}

/* Session keys from the ephemeral ECDH secret and both A messages, one per direction. */
static int derive(peer *p) {
    const unsigned char *a = p->dialer ? p->hello_a : p->peer_a, *b = p->dialer ? p->peer_a : p->hello_a;
    int an = p->dialer ? p->hello_a_len : p->peer_a_len, bn = p->dialer ? p->peer_a_len : p->hello_a_len;
    EVP_PKEY *remote = NULL;
    EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new_from_name(NULL, "EC", NULL);
    unsigned char secret[32]; size_t secret_len = sizeof(secret);
    OSSL_PARAM params[] = {
        OSSL_PARAM_utf8_string(OSSL_PKEY_PARAM_GROUP_NAME, (char *) "prime256v1", 0),
        OSSL_PARAM_octet_string(OSSL_PKEY_PARAM_PUB_KEY, p->peer_a + 5 + NONCE, EPH),
        OSSL_PARAM_END
    };
    int ok = 0;
    if (pc && EVP_PKEY_fromdata_init(pc) == 1
            && EVP_PKEY_fromdata(pc, &remote, EVP_PKEY_PUBLIC_KEY, params) == 1) {
        EVP_PKEY_CTX *dc = EVP_PKEY_CTX_new(p->eph, NULL);
        ok = dc && EVP_PKEY_derive_init(dc) == 1 && EVP_PKEY_derive_set_peer(dc, remote) == 1
                && EVP_PKEY_derive(dc, secret, &secret_len) == 1;
        EVP_PKEY_CTX_free(dc);
    }
    EVP_PKEY_CTX_free(pc); EVP_PKEY_free(remote);
    if (!ok) return -1;
    unsigned char transcript[32], keys[2][32];
    sha256(a, an, b, bn, NULL, 0, transcript);
    for (int d = 0; d < 2; d++) {
        unsigned char label[] = {'k', 'e', 'y', (unsigned char) d};
        sha256(label, 4, secret, secret_len, transcript, 32, keys[d]);
    }
    memcpy(p->key_out, keys[p->dialer ? 0 : 1], 32); memcpy(p->key_in, keys[p->dialer ? 1 : 0], 32);
    unsigned char label[] = "rank";
    sha256(label, 4, a + 5, NONCE, b + 5, NONCE, p->rank);
    OPENSSL_cleanse(secret, sizeof(secret));
    return 0;
}

static int gcm(int encrypt, const unsigned char key[32], jlong seq, const unsigned char *in,
        int n, unsigned char *out, unsigned char tag[16]) {
    unsigned char iv[12] = {0}; put64(iv + 4, (uint64_t) seq);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len = 0, ok = EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, iv, encrypt) == 1;
    if (ok && !encrypt) ok = EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, 16, tag) == 1;
    ok = ok && EVP_CipherUpdate(ctx, out, &len, in, n) == 1
            && EVP_CipherFinal_ex(ctx, out + len, &len) == 1;
    if (ok && encrypt) ok = EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, 16, tag) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok ? 0 : -1;
}

/* ---- upcalls (I/O thread, mutex not held) ---- */

static void connected_upcall(JNIEnv *env, core *c, peer *p) {
    char rank_hex[65]; hex(p->rank, 32, rank_hex);
    const char *digest = p->dialer ? p->digest : p->peer_digest;
    int bulk = p->dialer ? p->digest[0] != 0 : p->listener_bulk;
    jstring id = jstr(env, p->remote_id), remote = jstr(env, p->remote_addr),
            local = jstr(env, p->local_addr), parent = jstr(env, digest);
    jbyteArray rank = jbytes(env, p->rank, 32), topo = jbytes(env, p->peer_topo, p->peer_topo_len);
    (*env)->CallVoidMethod(env, c->owner, m_connected, p->id, id, (jboolean) p->peer_topology,
            (jint) p->peer_bulk_port, rank, topo, remote, local, (jint) p->remote_port,
            (jboolean) bulk, parent);
    failed(env);
    (*env)->DeleteLocalRef(env, id); (*env)->DeleteLocalRef(env, remote);
    (*env)->DeleteLocalRef(env, local); (*env)->DeleteLocalRef(env, parent);
    (*env)->DeleteLocalRef(env, rank); (*env)->DeleteLocalRef(env, topo);
}

static void complete_upcall(JNIEnv *env, core *c, jlong peer_id, jlong id, jlong seq, int ok) {
    (*env)->CallVoidMethod(env, c->owner, m_completed, peer_id, id, seq, (jlong) now_ms(),
            (jboolean) ok);
    failed(env);
}

/* The topology details an acceptor offers, asked of Java once the dialer is known. */
static int acceptor_details(JNIEnv *env, core *c, peer *p) {
    if (p->listener_bulk) { p->topology = 0; p->bulk_port = 0; return 0; }
    jstring scope = jstr(env, p->remote_id);
    jbyteArray topo = (*env)->CallObjectMethod(env, c->owner, m_topology, scope);
    if (failed(env)) topo = NULL;
    (*env)->DeleteLocalRef(env, scope);
    p->topology = 1;
    if (topo) {
        p->topo_len = (*env)->GetArrayLength(env, topo);
        if (p->topo_len > MAX_HELLO) return -1;
        p->topo = malloc(p->topo_len ? p->topo_len : 1);
        (*env)->GetByteArrayRegion(env, topo, 0, p->topo_len, (jbyte *) p->topo);
        (*env)->DeleteLocalRef(env, topo);
    }
    p->bulk_port = (*env)->CallIntMethod(env, c->owner, m_bulk_port);
    if (failed(env)) p->bulk_port = 0;
    return 0;
}

/*
 * Hello order: both send A; the dialer answers the acceptor's A with its signed B; the acceptor
 * checks it and only then signs its own B, so a dialer with a forged hello never sees a link.
 * Returns -1 to end the link.
 */
static int on_hello_frame(JNIEnv *env, core *c, peer *p, const unsigned char *b, int n) {
    if (!p->peer_a) {
        if (read_hello_a(p, b, n)) return -1;
        if (p->dialer) {
            if (make_hello_b(env, c, p)) return -1;
        }
        return 0;
    }
    if (p->got_b || read_hello_b(p, b, n)) return -1;
    p->got_b = 1;
    if (!p->dialer) {
        if (p->listener_bulk) {
            jstring scope = jstr(env, p->remote_id), digest = jstr(env, p->peer_digest);
            jstring answer = (*env)->CallObjectMethod(env, c->owner, m_bulk_parent, scope, digest);
            if (failed(env)) answer = NULL;
            char accepted[65]; copy_string(env, answer, accepted, sizeof(accepted));
            (*env)->DeleteLocalRef(env, scope); (*env)->DeleteLocalRef(env, digest);
            if (answer) (*env)->DeleteLocalRef(env, answer);
            if (!p->peer_digest[0] || strcmp(accepted, p->peer_digest)) return -1;
        }
        if (acceptor_details(env, c, p) || make_hello_b(env, c, p)) return -1;
    }
    if (derive(p)) return -1;
    p->state = LINKED;
    c->stat[6]++;
    connected_upcall(env, c, p);
    return 0;
}

/* Decrypts one record frame into the peer's receive list. */
static int on_record_frame(core *c, peer *p, unsigned char *b, int n) {
    if (n < SEAL_BYTES + 1 || n > MAX_FRAME) return -1;
    jlong seq = (jlong) get64(b + 4);
    if (get32(b) != 0 || seq != p->recv_seq) return -1;
    rx *r = malloc(sizeof(rx) + n - SEAL_BYTES);
    if (gcm(0, p->key_in, seq, b + 12, n - SEAL_BYTES, r->data, b + n - 16)) { free(r); return -1; }
    r->next = NULL; r->seq = seq; r->at = now_ms(); r->len = n - SEAL_BYTES;
    p->recv_seq++;
    if (p->rx_tail) p->rx_tail->next = r; else p->rx_head = r;
    p->rx_tail = r;
    c->stat[3]++; c->stat[5] += r->len;
    return 0;
}

/* Delivers held records in order until Java refuses one; a refusal pauses the peer. */
static void deliver(JNIEnv *env, core *c, peer *p) {
    while (p->rx_head && !p->ended) {
        pthread_mutex_lock(&c->lock);
        int paused = p->paused, resumes = p->resumes;
        pthread_mutex_unlock(&c->lock);
        if (paused) return;
        rx *r = p->rx_head;
        jbyteArray data = jbytes(env, r->data, r->len);
        jboolean accepted = data && (*env)->CallBooleanMethod(env, c->owner, m_received, p->id,
                r->seq, r->at, data);
        if (failed(env)) accepted = JNI_FALSE;
        if (data) (*env)->DeleteLocalRef(env, data);
        if (!accepted) {
            /* A resume that raced with the refusal means Java already has room: try again. */
            pthread_mutex_lock(&c->lock);
            if (p->resumes == resumes) p->paused = 1;
            pthread_mutex_unlock(&c->lock);
            continue;
        }
        p->rx_head = r->next; if (!p->rx_head) p->rx_tail = NULL;
        free(r);
    }
}

static void read_peer(JNIEnv *env, core *c, peer *p) {
    for (;;) {
        if (p->rx_head || p->ended) return;
        if (p->in_cap - p->in_len < 4096) {
            int cap = p->in_cap ? p->in_cap * 2 : 8192;
            if (cap > MAX_FRAME + 4 + 4096) cap = MAX_FRAME + 4 + 4096;
            if (cap > p->in_cap) { p->in = realloc(p->in, cap); p->in_cap = cap; }
        }
        ssize_t got = recv(p->fd, p->in + p->in_len, p->in_cap - p->in_len, 0);
        if (got == 0) { end(p, "closed by peer"); return; }
        if (got < 0) { if (errno != EAGAIN && errno != EINTR) end(p, "read failed"); return; }
        p->in_len += got;
        (*env)->CallVoidMethod(env, c->owner, m_observed, p->id, (jlong) now_ms());
        failed(env);
        int off = 0;
        while (p->in_len - off >= 4 && !p->ended) {
            uint32_t n = get32(p->in + off);
            if (n > (p->state == LINKED ? MAX_FRAME : MAX_HELLO)) { end(p, "frame too large"); return; }
            if (p->in_len - off - 4 < (int) n) break;
            int bad = p->state == LINKED ? on_record_frame(c, p, p->in + off + 4, n)
                    : on_hello_frame(env, c, p, p->in + off + 4, n);
            off += 4 + n;
            if (bad) { if (p->state != LINKED) c->stat[7]++; end(p, "protocol"); return; }
        }
        memmove(p->in, p->in + off, p->in_len - off); p->in_len -= off;
        if (p->rx_head) return;
    }
}

/* Moves the next queued record into the out buffer, failing expired ones on the way. */
static void next_record(JNIEnv *env, core *c, peer *p) {
    for (;;) {
        item *it = NULL;
        pthread_mutex_lock(&c->lock);
        for (int i = 0; i < PRIORITIES && !it; i++) {
            if ((it = p->queue[i])) p->queue[i] = it->next;
        }
        if (it) c->stat[1] -= it->len + SEAL_BYTES;
        pthread_mutex_unlock(&c->lock);
        if (!it) return;
        if (it->deadline != 0 && now_ms() > it->deadline) {
            c->stat[9]++;
            complete_upcall(env, c, p->id, it->id, -1, 0);
            free(it); continue;
        }
        unsigned char *frame = malloc(4 + it->len + SEAL_BYTES);
        put32(frame, it->len + SEAL_BYTES); put32(frame + 4, 0); put64(frame + 8, p->send_seq);
        if (gcm(1, p->key_out, p->send_seq, it->data, it->len, frame + 16,
                frame + 16 + it->len)) {
            free(frame); complete_upcall(env, c, p->id, it->id, -1, 0); free(it);
            end(p, "seal failed"); return;
        }
        free(p->out); p->out = frame; p->out_len = 4 + it->len + SEAL_BYTES; p->out_off = 0;
        p->out_id = it->id; p->out_seq = p->send_seq++; p->out_has = 1;
        c->stat[2]++; c->stat[4] += it->len;
        free(it);
        return;
    }
}

static void write_peer(JNIEnv *env, core *c, peer *p) {
    for (;;) {
        if (p->ended) return;
        if (p->out_off == p->out_len) {
            if (p->out_has) { p->out_has = 0; complete_upcall(env, c, p->id, p->out_id, p->out_seq, 1); }
            if (p->state != LINKED) return;
            next_record(env, c, p);
            if (p->out_off == p->out_len) return;
        }
        ssize_t sent = send(p->fd, p->out + p->out_off, p->out_len - p->out_off, MSG_NOSIGNAL);
        if (sent < 0) { if (errno != EAGAIN && errno != EINTR) end(p, "write failed"); return; }
        p->out_off += sent;
    }
}

static void free_peer(JNIEnv *env, core *c, peer *p, int report) {
    if (p->fd >= 0) close(p->fd);
    if (p->out_has && report) complete_upcall(env, c, p->id, p->out_id, -1, 0);
    pthread_mutex_lock(&c->lock);
    item *rest = p->done;
    for (int i = 0; i < PRIORITIES; i++) {
        item *it = p->queue[i];
        while (it) { item *next = it->next; c->stat[1] -= it->len + SEAL_BYTES; it->next = rest; rest = it; it = next; }
        p->queue[i] = NULL;
    }
    p->done = NULL;
    pthread_mutex_unlock(&c->lock);
    while (rest) {
        item *next = rest->next;
        if (report) complete_upcall(env, c, p->id, rest->id, -1, 0);
        free(rest); rest = next;
    }
    if (report) {
        jstring reason = jstr(env, p->reason ? p->reason : "closed");
        (*env)->CallVoidMethod(env, c->owner, m_disconnected, p->id, reason);
        failed(env);
        (*env)->DeleteLocalRef(env, reason);
    }
    while (p->rx_head) { rx *r = p->rx_head; p->rx_head = r->next; free(r); }
    EVP_PKEY_free(p->eph); EVP_PKEY_free(p->remote_key);
    OPENSSL_cleanse(p->key_in, 32); OPENSSL_cleanse(p->key_out, 32);
    free(p->hello_a); free(p->peer_a); free(p->topo); free(p->peer_topo); free(p->out);
    free(p->in); free(p->reason); free(p);
}

static peer *new_peer(jlong id, int fd, int dialer) {
    peer *p = calloc(1, sizeof(peer));
    p->id = id; p->fd = fd; p->dialer = dialer; p->started = now_ms();
    p->send_seq = p->recv_seq = 1; /* counters start at 1: the bulk pacer acknowledges through them */
    return p;
}

static void start_hello(core *c, peer *p) {
    if (make_hello_a(c, p)) { end(p, "hello"); return; }
    queue_frame(p, p->hello_a, p->hello_a_len);
    p->state = HELLO;
}

static void accept_peers(JNIEnv *env, core *c, int index) {
    for (;;) {
        struct sockaddr_storage a; socklen_t n = sizeof(a);
        int fd = accept(c->listeners[index], (void *) &a, &n);
        if (fd < 0) return;
        nonblocking(fd);
        int one = 1; setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
        peer *p = new_peer(++c->next_incoming, fd, 0);
        p->listener_bulk = c->listener_bulk[index];
        socket_names(p);
        jstring remote = jstr(env, p->remote_addr), local = jstr(env, p->local_addr);
        jboolean allowed = (*env)->CallBooleanMethod(env, c->owner, m_allow, p->id, remote, local,
                (jboolean) p->listener_bulk);
        if (failed(env)) allowed = JNI_FALSE;
        (*env)->DeleteLocalRef(env, remote); (*env)->DeleteLocalRef(env, local);
        if (!allowed) { free_peer(env, c, p, 0); continue; }
        start_hello(c, p);
        pthread_mutex_lock(&c->lock);
        p->next = c->peers; c->peers = p;
        pthread_mutex_unlock(&c->lock);
    }
}

static void *run(void *argument) {
    core *c = argument;
    JNIEnv *env;
    JavaVMAttachArgs args = {JNI_VERSION_1_6, "tg-nearby-lan-core", NULL};
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, &args) != JNI_OK) return NULL;
    callback_core = c;
    struct pollfd *fds = NULL; peer **owners = NULL; int cap = 0;
    for (;;) {
        pthread_mutex_lock(&c->lock);
        int stopping = c->stopping, trim = c->trim, listeners = c->listener_count;
        c->trim = 0;
        while (c->added) { peer *p = c->added; c->added = p->next; p->next = c->peers; c->peers = p; }
        pthread_mutex_unlock(&c->lock);
        if (stopping) break;
        /* The thread never returns to Java, so each pass frees the local references it made. */
        if ((*env)->PushLocalFrame(env, 64)) { failed(env); break; }
        /* Housekeeping: hand shakes, timeouts, deliveries and ended peers. */
        long long now = now_ms();
        for (peer *p = c->peers; p; p = p->next) {
            pthread_mutex_lock(&c->lock);
            int drop = p->drop;
            pthread_mutex_unlock(&c->lock);
            if (drop) end(p, "local disconnect");
            if (trim && p->in_len == 0 && p->in) { free(p->in); p->in = NULL; p->in_cap = 0; }
            if (p->state == CONNECTING && p->fd >= 0) {
                int error = 0; socklen_t n = sizeof(error);
                struct pollfd probe = {p->fd, POLLOUT, 0};
                if (poll(&probe, 1, 0) == 1) {
                    getsockopt(p->fd, SOL_SOCKET, SO_ERROR, &error, &n);
                    if (error) end(p, "connect failed");
                    else { socket_names(p); start_hello(c, p); }
                }
            }
            if (p->state != LINKED && now - p->started > HANDSHAKE_MILLIS) end(p, "handshake timeout");
            pthread_mutex_lock(&c->lock);
            item *done = p->done; p->done = NULL;
            pthread_mutex_unlock(&c->lock);
            while (done) {
                item *next = done->next;
                complete_upcall(env, c, p->id, done->id, -1, 0);
                free(done); done = next;
            }
            deliver(env, c, p);
            if (!p->ended && p->state != CONNECTING) { write_peer(env, c, p); }
        }
        for (peer **link = &c->peers; *link;) {
            peer *p = *link;
            if (!p->ended) { link = &p->next; continue; }
            pthread_mutex_lock(&c->lock); *link = p->next; pthread_mutex_unlock(&c->lock);
            free_peer(env, c, p, 1);
        }
        int count = 1 + listeners;
        for (peer *p = c->peers; p; p = p->next) count++;
        if (count > cap) {
            cap = count * 2;
            fds = realloc(fds, cap * sizeof(*fds)); owners = realloc(owners, cap * sizeof(*owners));
        }
        int n = 0;
        fds[n] = (struct pollfd) {c->wake[0], POLLIN, 0}; owners[n++] = NULL;
        for (int i = 0; i < listeners; i++) {
            fds[n] = (struct pollfd) {c->listeners[i], POLLIN, 0}; owners[n++] = NULL;
        }
        int timeout = 1000;
        for (peer *p = c->peers; p; p = p->next) {
            short events = 0;
            if (p->state == CONNECTING) events = POLLOUT;
            else {
                pthread_mutex_lock(&c->lock);
                int queued = 0; for (int i = 0; i < PRIORITIES; i++) queued |= p->queue[i] != NULL;
                pthread_mutex_unlock(&c->lock);
                if (!p->rx_head) events |= POLLIN;
                if (p->out_off < p->out_len || (queued && p->state == LINKED) || p->out_has) events |= POLLOUT;
                if (p->rx_head) timeout = 50;
            }
            /* A paused peer that hung up would wake poll with POLLHUP; it waits for resume. */
            fds[n] = (struct pollfd) {events ? p->fd : -1, events, 0}; owners[n++] = p;
        }
        if (poll(fds, n, timeout) < 0 && errno != EINTR) { (*env)->PopLocalFrame(env, NULL); break; }
        if (fds[0].revents) { char buffer[64]; while (read(c->wake[0], buffer, sizeof(buffer)) > 0) {} }
        for (int i = 0; i < listeners; i++) if (fds[1 + i].revents) accept_peers(env, c, i);
        for (int i = 1 + listeners; i < n; i++) {
            peer *p = owners[i];
            if (!fds[i].revents || p->ended || p->state == CONNECTING) continue;
            if (fds[i].revents & (POLLIN | POLLHUP | POLLERR)) read_peer(env, c, p);
            if (fds[i].revents & POLLOUT) write_peer(env, c, p);
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    /* Closed: Java has zeroed its handle, so nothing more is reported except cleanup. */
    pthread_mutex_lock(&c->lock);
    while (c->added) { peer *p = c->added; c->added = p->next; p->next = c->peers; c->peers = p; }
    peer *all = c->peers; c->peers = NULL;
    pthread_mutex_unlock(&c->lock);
    while (all) { peer *next = all->next; free_peer(env, c, all, 0); all = next; }
    for (int i = 0; i < c->listener_count; i++) close(c->listeners[i]);
    c->listener_count = 0;
    free(fds); free(owners); free(c->identity); c->identity = NULL;
    pthread_mutex_lock(&c->lock); c->pipe_closed = 1; pthread_mutex_unlock(&c->lock);
    close(c->wake[0]); close(c->wake[1]);
    jobject owner = c->owner;
    pthread_mutex_lock(&c->lock); c->stopped = 1; pthread_mutex_unlock(&c->lock);
    (*env)->CallVoidMethod(env, owner, m_cleanup);
    failed(env);
    (*env)->DeleteGlobalRef(env, owner);
    callback_core = NULL;
    (*vm)->DetachCurrentThread(vm);
    /* The core struct itself stays allocated: a Java thread may still hold its stale handle. */
    return NULL;
}

/* ---- JNI entry points ---- */

#define CORE(h) ((core *) (intptr_t) (h))
#define FN(name) Java_org_telegram_messenger_nearby_nativecore_NativeLanCore_##name

static int usable(core *c) { return c && !c->stopping; }

static peer *find(core *c, jlong id) {
    for (peer *p = c->peers; p; p = p->next) if (p->id == id && !p->ended && !p->drop) return p;
    for (peer *p = c->added; p; p = p->next) if (p->id == id && !p->drop) return p;
    return NULL;
}

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    (void) reserved;
    vm = jvm;
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass k = (*env)->FindClass(env, "org/telegram/messenger/nearby/nativecore/NativeLanCore");
    if (!k) return JNI_ERR;
    m_connected = (*env)->GetMethodID(env, k, "connected",
            "(JLjava/lang/String;ZI[B[BLjava/lang/String;Ljava/lang/String;IZLjava/lang/String;)V");
    m_received = (*env)->GetMethodID(env, k, "received", "(JJJ[B)Z");
    m_completed = (*env)->GetMethodID(env, k, "completed", "(JJJJZ)V");
    m_disconnected = (*env)->GetMethodID(env, k, "disconnected", "(JLjava/lang/String;)V");
    m_allow = (*env)->GetMethodID(env, k, "allowIncoming",
            "(JLjava/lang/String;Ljava/lang/String;Z)Z");
    m_observed = (*env)->GetMethodID(env, k, "observed", "(JJ)V");
    m_bulk_port = (*env)->GetMethodID(env, k, "advertisedBulkPort", "()I");
    m_bulk_parent = (*env)->GetMethodID(env, k, "bulkParent",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    m_topology = (*env)->GetMethodID(env, k, "localTopology", "(Ljava/lang/String;)[B");
    m_begin = (*env)->GetMethodID(env, k, "beginSigning", "(I)J");
    m_sign = (*env)->GetMethodID(env, k, "signHello", "([B)[B");
    m_finish = (*env)->GetMethodID(env, k, "finishSigning", "(J)V");
    m_cleanup = (*env)->GetMethodID(env, k, "cleanupFinished", "()V");
    if ((*env)->ExceptionCheck(env)) return JNI_ERR;
    return JNI_VERSION_1_6;
}

JNIEXPORT jlong JNICALL FN(createSigned)(JNIEnv *env, jclass k, jbyteArray identity, jlong budget,
        jobject owner) {
    (void) k;
    int n = (*env)->GetArrayLength(env, identity);
    unsigned char *der = malloc(n);
    (*env)->GetByteArrayRegion(env, identity, 0, n, (jbyte *) der);
    const unsigned char *cursor = der;
    EVP_PKEY *key = d2i_PUBKEY(NULL, &cursor, n);
    if (!key || cursor != der + n || !EVP_PKEY_is_a(key, "EC") || EVP_PKEY_get_bits(key) != 256) {
        EVP_PKEY_free(key); free(der); return 0;
    }
    EVP_PKEY_free(key);
    core *c = calloc(1, sizeof(core));
    pthread_mutex_init(&c->lock, NULL);
    c->identity = der; c->identity_len = n; c->budget = budget;
    c->next_incoming = (jlong) 1 << 62;
    if (pipe2(c->wake, O_NONBLOCK | O_CLOEXEC)) { free(der); free(c); return 0; }
    c->owner = (*env)->NewGlobalRef(env, owner);
    if (pthread_create(&c->thread, NULL, run, c)) {
        (*env)->DeleteGlobalRef(env, c->owner); close(c->wake[0]); close(c->wake[1]);
        free(der); free(c); return 0;
    }
    pthread_detach(c->thread);
    return (jlong) (intptr_t) c;
}

JNIEXPORT jlong JNICALL FN(clockMillis)(JNIEnv *env, jclass k) { (void) env; (void) k; return now_ms(); }

JNIEXPORT jint JNICALL FN(listen)(JNIEnv *env, jclass k, jlong handle, jstring address, jint port,
        jboolean bulk) {
    (void) k;
    core *c = CORE(handle);
    char text[64]; copy_string(env, address, text, sizeof(text));
    struct sockaddr_storage a; socklen_t n;
    const char *problem = NULL;
    int fd = -1, one = 1;
    if (!usable(c) || c->listener_count >= MAX_LISTENERS) problem = "LAN listener unavailable";
    else if (parse_address(text, port, &a, &n)) problem = "LAN listen address";
    else if ((fd = socket(a.ss_family, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0)) < 0
            || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one))
            || bind(fd, (void *) &a, n) || listen(fd, 64)
            || getsockname(fd, (void *) &a, &(socklen_t) {sizeof(a)})) {
        problem = strerror(errno);
    }
    if (problem) {
        if (fd >= 0) close(fd);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), problem);
        return -1;
    }
    int bound; char ignored[64]; address_text(&a, ignored, &bound);
    pthread_mutex_lock(&c->lock);
    c->listener_bulk[c->listener_count] = bulk; c->listeners[c->listener_count++] = fd;
    c->stat[11]++;
    pthread_mutex_unlock(&c->lock);
    wake(c);
    return bound;
}

static int add_peer(JNIEnv *env, core *c, peer *p, jstring scope, jstring digest, jboolean topology,
        jint bulk_port, jbyteArray topo) {
    copy_string(env, scope, p->scope, sizeof(p->scope));
    copy_string(env, digest, p->digest, sizeof(p->digest));
    p->topology = topology; p->bulk_port = bulk_port & 0xffff;
    p->topo_len = topo ? (*env)->GetArrayLength(env, topo) : 0;
    if (p->topo_len > MAX_HELLO || strlen(p->scope) != 16) return 0;
    p->topo = malloc(p->topo_len ? p->topo_len : 1);
    if (p->topo_len) (*env)->GetByteArrayRegion(env, topo, 0, p->topo_len, (jbyte *) p->topo);
    pthread_mutex_lock(&c->lock);
    int fresh = usable(c) && !find(c, p->id);
    if (fresh) { p->next = c->added; c->added = p; }
    pthread_mutex_unlock(&c->lock);
    if (fresh) wake(c);
    return fresh;
}

JNIEXPORT jboolean JNICALL FN(connect)(JNIEnv *env, jclass k, jlong handle, jlong id,
        jstring address, jint port, jstring scope, jstring digest, jboolean topology,
        jint bulk_port, jbyteArray topo, jlong network, jstring local) {
    (void) k; (void) network;   /* network handles have no meaning off Android */
    core *c = CORE(handle);
    if (!usable(c) || id == 0) return JNI_FALSE;
    char remote_text[64], local_text[64];
    copy_string(env, address, remote_text, sizeof(remote_text));
    copy_string(env, local, local_text, sizeof(local_text));
    struct sockaddr_storage remote, bind_to; socklen_t remote_len, bind_len;
    if (parse_address(remote_text, port, &remote, &remote_len) || port <= 0 || port > 65535) return JNI_FALSE;
    int fd = socket(remote.ss_family, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
    if (fd < 0) return JNI_FALSE;
    int one = 1; setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
    if ((local_text[0] && (parse_address(local_text, 0, &bind_to, &bind_len)
            || bind_to.ss_family != remote.ss_family || bind(fd, (void *) &bind_to, bind_len)))
            || (connect(fd, (void *) &remote, remote_len) && errno != EINPROGRESS)) {
        close(fd); return JNI_FALSE;
    }
    peer *p = new_peer(id, fd, 1);
    if (!add_peer(env, c, p, scope, digest, topology, bulk_port, topo)) {
        free(p->topo); free(p); close(fd); return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(attach)(JNIEnv *env, jclass k, jlong handle, jint fd, jlong id,
        jstring scope, jstring digest, jboolean topology, jint bulk_port, jbyteArray topo) {
    (void) k;
    core *c = CORE(handle);
    int type = 0; socklen_t n = sizeof(type);
    if (!usable(c) || id == 0 || fd < 0 || getsockopt(fd, SOL_SOCKET, SO_TYPE, &type, &n)
            || type != SOCK_STREAM || nonblocking(fd)) return JNI_FALSE;
    peer *p = new_peer(id, fd, 1);
    p->state = CONNECTING;   /* the probe in the loop finds it connected and starts the hello */
    if (!add_peer(env, c, p, scope, digest, topology, bulk_port, topo)) {
        free(p->topo); free(p); return JNI_FALSE;   /* the caller still owns and closes fd */
    }
    return JNI_TRUE;
}

/* deadline: absolute time on clockMillis after which a queued record is dropped; 0: none. */
static jboolean enqueue(JNIEnv *env, jlong handle, jlong id, jlong seq, const unsigned char *head,
        int head_len, jbyteArray data, int offset, int length, jint policy, jlong deadline) {
    core *c = CORE(handle);
    if (!usable(c) || policy < 0 || policy >= PRIORITIES || length + head_len > MAX_RECORD + 5) return JNI_FALSE;
    item *it = malloc(sizeof(item) + head_len + length);
    it->next = NULL; it->id = seq; it->deadline = deadline; it->len = head_len + length;
    if (head_len) memcpy(it->data, head, head_len);
    (*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *) it->data + head_len);
    if ((*env)->ExceptionCheck(env)) { free(it); return JNI_FALSE; }
    pthread_mutex_lock(&c->lock);
    peer *p = usable(c) ? find(c, id) : NULL;
    if (p) {
        item **tail = &p->queue[policy];
        while (*tail) tail = &(*tail)->next;
        *tail = it;
        c->stat[1] += it->len + SEAL_BYTES;
    }
    pthread_mutex_unlock(&c->lock);
    if (!p) { free(it); return JNI_FALSE; }
    wake(c);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(send)(JNIEnv *env, jclass k, jlong handle, jlong peer_id, jlong seq,
        jbyteArray record, jint policy, jlong deadline) {
    (void) k;
    int n = (*env)->GetArrayLength(env, record);
    if (n < 1 || n > MAX_RECORD) return JNI_FALSE;
    return enqueue(env, handle, peer_id, seq, NULL, 0, record, 0, n, policy, deadline);
}

/* A bulk fragment travels as 0x01, u16 total, u16 offset, then the fragment's bytes. */
JNIEXPORT jboolean JNICALL FN(sendFragment)(JNIEnv *env, jclass k, jlong handle, jlong peer_id,
        jlong seq, jbyteArray fragment, jint offset, jint length, jint policy, jlong deadline) {
    (void) k;
    int total = (*env)->GetArrayLength(env, fragment);
    if (total < 1 || total > MAX_RECORD || offset < 0 || length < 1 || length > 4096
            || offset > total - length) return JNI_FALSE;
    unsigned char head[5] = {1, total >> 8, total, offset >> 8, offset};
    return enqueue(env, handle, peer_id, seq, head, 5, fragment, offset, length, policy, deadline);
}

JNIEXPORT void JNICALL FN(cancel)(JNIEnv *env, jclass k, jlong handle, jlong peer_id, jlong seq) {
    (void) env; (void) k;
    core *c = CORE(handle);
    if (!usable(c)) return;
    int found = 0;
    pthread_mutex_lock(&c->lock);
    peer *p = find(c, peer_id);
    for (int i = 0; p && i < PRIORITIES && !found; i++) {
        for (item **link = &p->queue[i]; *link; link = &(*link)->next) {
            if ((*link)->id != seq) continue;
            item *it = *link; *link = it->next;
            c->stat[1] -= it->len + SEAL_BYTES; c->stat[8]++;
            it->next = p->done; p->done = it; found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&c->lock);
    if (found) wake(c);
}

JNIEXPORT void JNICALL FN(disconnect)(JNIEnv *env, jclass k, jlong handle, jlong peer_id) {
    (void) env; (void) k;
    core *c = CORE(handle);
    if (!usable(c)) return;
    pthread_mutex_lock(&c->lock);
    peer *p = find(c, peer_id);
    if (p) p->drop = 1;
    pthread_mutex_unlock(&c->lock);
    if (p) wake(c);
}

JNIEXPORT jlong JNICALL FN(receiveSlotBytes)(JNIEnv *env, jclass k) {
    (void) env; (void) k; return MAX_FRAME + 4 + 4096 + sizeof(rx);
}

JNIEXPORT jlong JNICALL FN(commandOverhead)(JNIEnv *env, jclass k) {
    (void) env; (void) k; return COMMAND_OVERHEAD;
}

JNIEXPORT jlong JNICALL FN(coreOverhead)(JNIEnv *env, jclass k, jint identity_bytes) {
    (void) env; (void) k; return sizeof(core) + identity_bytes + 64 * 1024;
}

JNIEXPORT jlong JNICALL FN(metadataBytes)(JNIEnv *env, jclass k, jlong handle) {
    (void) env; (void) k;
    core *c = CORE(handle);
    if (!usable(c)) return 0;
    long long bytes = sizeof(core);
    pthread_mutex_lock(&c->lock);
    for (peer *p = c->peers; p; p = p->next) bytes += sizeof(peer);
    for (peer *p = c->added; p; p = p->next) bytes += sizeof(peer);
    pthread_mutex_unlock(&c->lock);
    return bytes;
}

JNIEXPORT void JNICALL FN(retryMemory)(JNIEnv *env, jclass k, jlong handle) {
    (void) env; (void) k;
    core *c = CORE(handle);
    if (usable(c)) wake(c);
}

JNIEXPORT void JNICALL FN(resume)(JNIEnv *env, jclass k, jlong handle, jlong peer_id) {
    (void) env; (void) k;
    core *c = CORE(handle);
    if (!usable(c)) return;
    pthread_mutex_lock(&c->lock);
    peer *p = find(c, peer_id);
    if (p) { p->paused = 0; p->resumes++; }
    pthread_mutex_unlock(&c->lock);
    if (p) wake(c);
}

/* Idle peers give back their read buffers; they grow again on the next read. */
JNIEXPORT void JNICALL FN(trimMemory)(JNIEnv *env, jclass k, jlong handle) {
    (void) env; (void) k;
    core *c = CORE(handle);
    if (!usable(c)) return;
    pthread_mutex_lock(&c->lock); c->trim = 1; pthread_mutex_unlock(&c->lock);
    wake(c);
}

/* peers, queued send bytes, records sent/received, bytes sent/received, handshakes done/failed,
 * cancelled, expired, paused peers, listeners, pending dials. */
JNIEXPORT jlongArray JNICALL FN(stats)(JNIEnv *env, jclass k, jlong handle) {
    (void) k;
    core *c = CORE(handle);
    jlong values[13] = {0};
    if (usable(c)) {
        pthread_mutex_lock(&c->lock);
        for (int i = 0; i < 13; i++) values[i] = c->stat[i];
        for (peer *p = c->peers; p; p = p->next) {
            values[0]++; if (p->paused) values[10]++; if (p->state != LINKED) values[12]++;
        }
        for (peer *p = c->added; p; p = p->next) { values[0]++; values[12]++; }
        pthread_mutex_unlock(&c->lock);
    }
    jlongArray out = (*env)->NewLongArray(env, 13);
    if (out) (*env)->SetLongArrayRegion(env, out, 0, 13, values);
    return out;
}

JNIEXPORT jboolean JNICALL FN(destroy)(JNIEnv *env, jclass k, jlong handle) {
    (void) env; (void) k;
    core *c = CORE(handle);
    if (!c) return JNI_FALSE;
    pthread_mutex_lock(&c->lock);
    int first = !c->stopping;
    c->stopping = 1;
    char b = 1;
    if (!c->pipe_closed && write(c->wake[1], &b, 1) < 0) {}
    pthread_mutex_unlock(&c->lock);
    return first ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(isCallbackThread)(JNIEnv *env, jclass k, jobject owner) {
    (void) k;
    core *c = callback_core;
    return c && (*env)->IsSameObject(env, c->owner, owner) ? JNI_TRUE : JNI_FALSE;
}
