/*
 * Stand-in for the vendor's native voice engine (libHDACEngine), a device-level engine that can't
 * be had. See hdacengine.c.
 */
#ifndef HDACENGINE_H
#define HDACENGINE_H

/* An event for AgoraAudio.onEvent: its id, a message (layout in MediaNativeReq.java), a report. */
typedef void (*engine_emit)(void *ctx, int event, const unsigned char *data, int len, const char *report);

void engine_init(const char *device_id);
void engine_destroy(void);
void engine_set_profile(const char *profile, int merge);
const char *engine_get_profile(void);
void engine_set_parameters(const char *parameters);
const char *engine_get_parameters(const char *query);
void engine_join(const unsigned char *app_ctx, int len, const char *channel, int uid, engine_emit emit, void *ctx);
void engine_leave(engine_emit emit, void *ctx);
void engine_network_test(engine_emit emit, void *ctx);
void engine_network_change(int network_type, engine_emit emit, void *ctx);
void engine_log(int level, const char *message, engine_emit emit, void *ctx);

#endif
