/*
 * Stand-in for libsch_viewer, the app's native drawing library (a renderer, not rebuilt here).
 *
 * It implements the natives that SchemataCADView declares and the Java code calls, so that the
 * app can open a document and run its jobs: it reads the whole document through the Java
 * callbacks, takes layers (LAYER table), font files (STYLE table) and pages (LAYOUT objects) from
 * DXF text, keeps zoom, page and scroll state, and fills the bitmap with the background colour.
 * It draws nothing of the drawing. A document that is not DXF text opens as one page with no
 * layers and no fonts.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ITEMS 256
#define CHUNK 65536
#define FONT_BUFFER_SIZE (4 * 1024 * 1024)
#define LAYER_VISIBLE 0x20000000
#define LAYER_EXISTS 0x1

static int is_open;
static char title[1024];
static int layer_count, layer_flags[MAX_ITEMS];
static char layer_names[MAX_ITEMS][256];
static int used_count, missing_count;
static char used_fonts[MAX_ITEMS][256], missing_fonts[MAX_ITEMS][256];
static int page_count = 1, page;
static double zoom = 1.0;
static int scroll_x, scroll_y;

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_evtenia_SchemataCAD_SchemataCADView_##name

static void close_document(void)
{
	is_open = 0;
	title[0] = 0;
	layer_count = used_count = missing_count = 0;
	page_count = 1;
	page = 0;
	zoom = 1.0;
	scroll_x = scroll_y = 0;
}

/* Calls one of SchemataCADView's static int callbacks; an exception thrown there gives -1. */
static int callback(JNIEnv *env, jclass cls, const char *name, const char *sig, ...)
{
	va_list args;
	jmethodID id = (*env)->GetStaticMethodID(env, cls, name, sig);
	if (!id) { (*env)->ExceptionClear(env); return -1; }
	va_start(args, sig);
	jint r = (*env)->CallStaticIntMethodV(env, cls, id, args);
	va_end(args);
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
	return r;
}

/* Copies the next line of text into out (spaces and CR trimmed); returns 0 at the end. */
static int next_line(const char **p, const char *end, char *out, size_t size)
{
	if (*p >= end) return 0;
	const char *s = *p, *e = memchr(s, '\n', end - s);
	if (!e) e = end;
	*p = e < end ? e + 1 : end;
	while (s < e && (*s == ' ' || *s == '\t')) s++;
	while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r')) e--;
	size_t n = (size_t)(e - s) < size - 1 ? (size_t)(e - s) : size - 1;
	memcpy(out, s, n);
	out[n] = 0;
	return 1;
}

static void load_font(JNIEnv *env, jclass cls, const char *name)
{
	jbyteArray buffer = (*env)->NewByteArray(env, FONT_BUFFER_SIZE);
	jstring jname = (*env)->NewStringUTF(env, name);
	int loaded = callback(env, cls, "file_load", "([BILjava/lang/String;)I", buffer, FONT_BUFFER_SIZE, jname) > 0;
	(*env)->DeleteLocalRef(env, buffer);
	(*env)->DeleteLocalRef(env, jname);
	if (loaded && used_count < MAX_ITEMS) strncpy(used_fonts[used_count++], name, 255);
	if (!loaded && missing_count < MAX_ITEMS) strncpy(missing_fonts[missing_count++], name, 255);
}

/* Reads DXF text: pairs of lines, a group code and its value. */
static void parse_dxf(JNIEnv *env, jclass cls, const char *text, size_t len)
{
	const char *p = text, *end = text + len;
	char code[64], value[256], entry[64] = "";
	int pages = 0, first = 1;
	while (next_line(&p, end, code, sizeof code) && next_line(&p, end, value, sizeof value)) {
		char *rest;
		long group = strtol(code, &rest, 10);
		if (rest == code || *rest) return;  /* not a group code: not DXF text */
		if (group == 999) continue;
		if (first && (group != 0 || strcmp(value, "SECTION"))) return;
		first = 0;
		if (group == 0) {
			strncpy(entry, value, sizeof entry - 1);
			if (!strcmp(entry, "LAYOUT")) pages++;
			if (!strcmp(entry, "LAYER") && layer_count < MAX_ITEMS) {
				layer_names[layer_count][0] = 0;
				layer_flags[layer_count++] = LAYER_EXISTS | LAYER_VISIBLE;
			}
		} else if (!strcmp(entry, "LAYER") && layer_count > 0) {
			if (group == 2) strncpy(layer_names[layer_count - 1], value, 255);
			if (group == 62 && atoi(value) < 0) layer_flags[layer_count - 1] &= ~LAYER_VISIBLE;
		} else if (!strcmp(entry, "STYLE") && group == 3 && value[0]) {
			load_font(env, cls, value);
		}
	}
	if (pages > 0) page_count = pages;
}

NATIVE(jint, SchOpenFile)(JNIEnv *env, jclass cls, jstring fn, jint length)
{
	close_document();
	if (length <= 0) return 1;
	char *doc = malloc((size_t)length + 1);
	if (!doc) return 5006;
	jbyteArray chunk = (*env)->NewByteArray(env, CHUNK);
	int pos = 0;
	callback(env, cls, "file_seek", "(I)I", 0);
	while (pos < length) {
		int want = length - pos < CHUNK ? length - pos : CHUNK;
		if (want < CHUNK) {
			(*env)->DeleteLocalRef(env, chunk);
			chunk = (*env)->NewByteArray(env, want);
		}
		int got = callback(env, cls, "file_read", "([BI)I", chunk, want);
		if (got <= 0) break;
		(*env)->GetByteArrayRegion(env, chunk, 0, got, (jbyte *)doc + pos);
		pos += got;
		if (callback(env, cls, "update_progress", "(I)I", (int)(100LL * pos / length)) == 0) {
			(*env)->DeleteLocalRef(env, chunk);
			free(doc);
			return -1;
		}
	}
	(*env)->DeleteLocalRef(env, chunk);
	parse_dxf(env, cls, doc, (size_t)pos);
	free(doc);
	const char *t = (*env)->GetStringUTFChars(env, fn, NULL);
	strncpy(title, t, sizeof title - 1);
	(*env)->ReleaseStringUTFChars(env, fn, t);
	is_open = 1;
	return 0;
}

NATIVE(void, SchClose)(JNIEnv *env, jclass cls) { close_document(); }
NATIVE(jint, IsDrawing)(JNIEnv *env, jclass cls) { return is_open; }
NATIVE(jstring, GetDocTitle)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, title); }

NATIVE(jint, GetLayerFlags)(JNIEnv *env, jclass cls, jint i)
{
	return i >= 0 && i < layer_count ? layer_flags[i] : 0;
}

NATIVE(jboolean, SetLayerFlags)(JNIEnv *env, jclass cls, jint i, jint flags, jint mask)
{
	if (i < 0 || i >= layer_count) return JNI_FALSE;
	layer_flags[i] = (layer_flags[i] & ~mask) | (flags & mask);
	return JNI_TRUE;
}

NATIVE(jstring, GetLayerName)(JNIEnv *env, jclass cls, jint i)
{
	return (*env)->NewStringUTF(env, i >= 0 && i < layer_count ? layer_names[i] : "");
}

NATIVE(jstring, GetUsedFonts)(JNIEnv *env, jclass cls, jint i)
{
	return (*env)->NewStringUTF(env, i >= 0 && i < used_count ? used_fonts[i] : "");
}

NATIVE(jstring, GetMissingFonts)(JNIEnv *env, jclass cls, jint i)
{
	return (*env)->NewStringUTF(env, i >= 0 && i < missing_count ? missing_fonts[i] : "");
}

NATIVE(jint, EnablePrevPage)(JNIEnv *env, jclass cls) { return page > 0; }
NATIVE(jint, EnableNextPage)(JNIEnv *env, jclass cls) { return page + 1 < page_count; }
NATIVE(void, SchPagePrev)(JNIEnv *env, jclass cls) { if (page > 0) page--; }
NATIVE(void, SchPageNext)(JNIEnv *env, jclass cls) { if (page + 1 < page_count) page++; }

NATIVE(jdouble, GetZoom)(JNIEnv *env, jclass cls) { return zoom; }
NATIVE(jdouble, SetZoom)(JNIEnv *env, jclass cls, jdouble z, jint x, jint y) { return zoom = z; }
NATIVE(void, SchZoomIn)(JNIEnv *env, jclass cls, jint x, jint y) { zoom *= 2; }
NATIVE(void, SchZoomOut)(JNIEnv *env, jclass cls, jint x, jint y) { zoom /= 2; }
NATIVE(void, SchZoomAll)(JNIEnv *env, jclass cls) { zoom = 1.0; }

NATIVE(void, SetScreenSize)(JNIEnv *env, jclass cls, jint sx, jint sy, jint scroller, jint margin) {}

static jintArray scroll_info(JNIEnv *env)
{
	jint info[6] = { 0, 0, 0, 0, scroll_x, scroll_y };
	jintArray a = (*env)->NewIntArray(env, 6);
	(*env)->SetIntArrayRegion(env, a, 0, 6, info);
	return a;
}

NATIVE(jintArray, SchScrollTo)(JNIEnv *env, jclass cls, jint x, jint y)
{
	scroll_x = x;
	scroll_y = y;
	return scroll_info(env);
}

NATIVE(jintArray, ReCreateScroller)(JNIEnv *env, jclass cls, jint bx, jint by) { return scroll_info(env); }

NATIVE(jint, SchDraw)(JNIEnv *env, jclass cls, jobject bm, jint black, jint min_width, jint english, jint saturated, jint hidden)
{
	jmethodID erase = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bm), "eraseColor", "(I)V");
	(*env)->CallVoidMethod(env, bm, erase, black ? (jint)0xFF000000 : (jint)0xFFFFFFFF);
	return 0;
}
