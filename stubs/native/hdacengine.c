/*
 * Stand-in for the vendor's native voice engine (libHDACEngine), a device-level engine that can't
 * be had. It carries no audio: it keeps the profile and the parameters set on it, a session per
 * joined channel, and answers as an engine does with event messages in the byte layout written at
 * the top of MediaNativeReq.java: a join loads the engine (1002, the codec) and joins (13001: the
 * session id, uid and elapsed ms); a leave reports the session's statistics (13006); a network test
 * or change reports the network quality (13007); with {"mediaSdk":{"logCallback":true}} in the
 * profile, logs come back as event 100.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "hdacengine.h"

static char *profile;
static char **params;
static int nparams;
static char device[256];
static int network_type = -1;
static struct {
	int joined;
	char sid[33];
	int uid;
	long long start_ms;
	clock_t start_clock;
} session;

typedef struct {
	unsigned char data[512];
	int len;
} message;

static long long now_ms(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void put_int(message *m, int v) {
	unsigned int u = (unsigned int) v;
	for (int i = 0; i < 4; i++)
		m->data[m->len++] = (u >> (8 * i)) & 0xff;
}

static void put_string(message *m, const char *s) {
	int n = strlen(s);
	put_int(m, n);
	memcpy(m->data + m->len, s, n);
	m->len += n;
}

static int get_int(const unsigned char *p) {
	return (int) (p[0] | p[1] << 8 | p[2] << 16 | (unsigned int) p[3] << 24);
}

static char *copy(const char *s) {
	char *c = malloc(strlen(s) + 1);
	strcpy(c, s);
	return c;
}

static unsigned int hash(const char *s, unsigned int h) {
	while (*s)
		h = h * 31 + (unsigned char) *s++;
	return h;
}

void engine_init(const char *device_id) {
	snprintf(device, sizeof device, "%s", device_id ? device_id : "");
}

void engine_destroy(void) {
	engine_set_profile("", 0);
	for (int i = 0; i < nparams; i++)
		free(params[i]);
	nparams = 0;
	session.joined = 0;
}

void engine_set_profile(const char *p, int merge) {
	char *merged = copy(p);
	if (merge && profile && *profile) {
		merged = realloc(merged, strlen(profile) + strlen(p) + 2);
		sprintf(merged, "%s\n%s", profile, p);
	}
	free(profile);
	profile = merged;
}

const char *engine_get_profile(void) {
	return profile ? profile : "";
}

void engine_set_parameters(const char *p) {
	params = realloc(params, (nparams + 1) * sizeof(char *));
	params[nparams++] = copy(p);
}

/* The latest parameters set that name the query, e.g. "mute". */
const char *engine_get_parameters(const char *query) {
	for (int i = nparams - 1; i >= 0; i--)
		if (strstr(params[i], query))
			return params[i];
	return "";
}

/* The codec set by {"audioEngine":{"codec":"..."}}, else OPUS. */
static void codec(char *out, int size) {
	const char *set = engine_get_parameters("\"codec\":\"");
	const char *start = strstr(set, "\"codec\":\"");
	snprintf(out, size, "OPUS");
	if (start) {
		start += 9;
		const char *end = strchr(start, '"');
		if (end && end - start < size)
			snprintf(out, end - start + 1, "%s", start);
	}
}

void engine_join(const unsigned char *app_ctx, int len, const char *channel, int uid, engine_emit emit, void *ctx) {
	long long begin = now_ms();
	if (len >= 8 && get_int(app_ctx) == 1)
		network_type = get_int(app_ctx + 4);
	message loaded = { .len = 0 };
	char name[32];
	codec(name, sizeof name);
	put_string(&loaded, name);
	emit(ctx, 1002, loaded.data, loaded.len, NULL);

	session.joined = 1;
	session.start_ms = begin;
	session.start_clock = clock();
	session.uid = uid ? uid : (int) (hash(channel, hash(device, 7)) & 0x7fffffff);
	snprintf(session.sid, sizeof session.sid, "%08x%08x%08x%08x", hash(channel, 1), (unsigned int) time(NULL),
			(unsigned int) session.uid, (unsigned int) begin);
	message joined = { .len = 0 };
	put_string(&joined, session.sid);
	put_int(&joined, session.uid);
	put_int(&joined, (int) (now_ms() - begin));
	char report[320];
	snprintf(report, sizeof report, "event=join&sid=%s&uid=%d", session.sid, session.uid);
	emit(ctx, 13001, joined.data, joined.len, report);
}

/* 1 excellent on Wi-Fi, 3 on a mobile network, 6 with none, 2 on others. */
static int quality(void) {
	return network_type == 2 ? 1 : network_type == 1 ? 3 : network_type == 0 ? 6 : 2;
}

void engine_leave(engine_emit emit, void *ctx) {
	if (!session.joined)
		return;
	session.joined = 0;
	int seconds = (int) ((now_ms() - session.start_ms) / 1000);
	int kbps = 24;
	message stats = { .len = 0 };
	put_int(&stats, seconds);
	put_int(&stats, seconds * kbps * 125);
	put_int(&stats, seconds * kbps * 125);
	put_int(&stats, kbps);
	put_int(&stats, kbps);
	put_int(&stats, quality());
	put_int(&stats, 0);
	put_int(&stats, 0);
	int cpu = (int) ((clock() - session.start_clock) * 10000LL / CLOCKS_PER_SEC / (seconds + 1));
	put_int(&stats, cpu);
	put_int(&stats, cpu);
	emit(ctx, 13006, stats.data, stats.len, NULL);
}

void engine_network_test(engine_emit emit, void *ctx) {
	message m = { .len = 0 };
	put_int(&m, quality());
	emit(ctx, 13007, m.data, m.len, NULL);
}

void engine_network_change(int type, engine_emit emit, void *ctx) {
	network_type = type;
	if (session.joined)
		engine_network_test(emit, ctx);
}

void engine_log(int level, const char *text, engine_emit emit, void *ctx) {
	if (!strstr(engine_get_profile(), "\"logCallback\":true"))
		return;
	message m = { .len = 0 };
	int n = strlen(text) < sizeof m.data ? strlen(text) : sizeof m.data;
	memcpy(m.data, text, n);
	emit(ctx, 100, m.data, n, NULL);
}
