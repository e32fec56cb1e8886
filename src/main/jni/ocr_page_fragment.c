/* Natives of com.quatetix.bookscanner.controller.OcrPageFragment: the page's layout regions
 * (getPageRegions) and the page prepared for recognition (ThresholdAsync.ProcessImage, the
 * enhancement of threshold_native.c in the mode asked for).
 *
 * Regions are found by run-length smearing: the ink (Otsu threshold of the luma) is reduced to a
 * grid of at most about 1000 cells a side; gaps between ink along a row shorter than twice the
 * typical glyph height join letters and words into lines, then gaps down a column shorter than
 * the typical line height join lines into blocks. Each 8-connected block is a region: text (1),
 * or a picture (2) when it is mostly ink. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "native_log.h"
#include "page_image.h"

enum { REGION_TEXT = 1, REGION_IMAGE = 2 };

typedef struct {
    int x0, y0, x1, y1;
} box_t;

/* Bounding boxes of the 8-connected components of mask (w x h, non-zero set), in the order of
 * their first cell; NULL when out of memory, else *n is their count. */
static box_t *components(const uint8_t *mask, int w, int h, int *n)
{
    uint8_t *seen = calloc((size_t) w * h, 1);
    int *stack = malloc(sizeof(int) * (size_t) w * h);
    box_t *boxes = malloc(sizeof(box_t) * 256);
    int count = 0, capacity = 256, ok = seen && stack && boxes;
    for (int start = 0; ok && start < w * h; start++) {
        if (!mask[start] || seen[start])
            continue;
        box_t b = { start % w, start / w, start % w, start / w };
        int top = 0;
        stack[top++] = start;
        seen[start] = 1;
        while (top > 0) {
            int p = stack[--top], x = p % w, y = p / w;
            b.x0 = x < b.x0 ? x : b.x0;
            b.x1 = x > b.x1 ? x : b.x1;
            b.y0 = y < b.y0 ? y : b.y0;
            b.y1 = y > b.y1 ? y : b.y1;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx, ny = y + dy;
                    if (nx >= 0 && ny >= 0 && nx < w && ny < h && mask[ny * w + nx] && !seen[ny * w + nx]) {
                        seen[ny * w + nx] = 1;
                        stack[top++] = ny * w + nx;
                    }
                }
        }
        if (count == capacity) {
            box_t *grown = realloc(boxes, sizeof(box_t) * (capacity *= 2));
            if (grown == NULL)
                ok = 0;
            else
                boxes = grown;
        }
        if (ok)
            boxes[count++] = b;
    }
    free(seen);
    free(stack);
    if (!ok) {
        free(boxes);
        return NULL;
    }
    *n = count;
    return boxes;
}

static int by_int(const void *a, const void *b)
{
    return *(const int *) a - *(const int *) b;
}

/* Median height of the boxes, at least 1; 0 when there are none. */
static int median_height(const box_t *boxes, int n)
{
    int *heights = malloc(sizeof(int) * (n > 0 ? n : 1));
    if (heights == NULL || n == 0) {
        free(heights);
        return 0;
    }
    for (int i = 0; i < n; i++)
        heights[i] = boxes[i].y1 - boxes[i].y0 + 1;
    qsort(heights, n, sizeof(int), by_int);
    int median = heights[n / 2];
    free(heights);
    return median;
}

/* Fills the runs of unset cells no longer than gap that lie between set cells, along rows
 * (step 1, stride w) or columns (step w, stride 1). */
static void smear(uint8_t *mask, int lines, int length, int step, int stride, int gap)
{
    for (int line = 0; line < lines; line++) {
        uint8_t *m = mask + (size_t) line * stride;
        int last = -1;
        for (int i = 0; i < length; i++) {
            if (!m[(size_t) i * step])
                continue;
            if (last >= 0 && i - last - 1 <= gap)
                for (int j = last + 1; j < i; j++)
                    m[(size_t) j * step] = 1;
            last = i;
        }
    }
}

static int by_position(const void *a, const void *b)
{
    const int *p = a, *q = b;
    return p[2] != q[2] ? p[2] - q[2] : p[1] - q[1];
}

/* Page regions as 5 ints each (type, left, top, width, height) in reading order, top to bottom;
 * null when the page has no ink or the bitmap can not be read. */
JNIEXPORT jintArray JNICALL
Java_com_quatetix_bookscanner_controller_OcrPageFragment_getPageRegions(JNIEnv *env, jclass clazz, jobject bitmap)
{
    int width, height;
    uint8_t *rgba = read_rgba(env, bitmap, &width, &height);
    if (rgba == NULL)
        return NULL;
    long hist[256] = {0};
    for (size_t i = 0; i < (size_t) width * height; i++) {
        rgba[i] = (uint8_t) ((rgba[i * 4] * 77 + rgba[i * 4 + 1] * 150 + rgba[i * 4 + 2] * 29) >> 8);
        hist[rgba[i]]++;
    }
    int threshold = otsu(hist);
    double dark = 0, light = 0, n_dark = 0, n_light = 0;
    for (int v = 0; v < 256; v++) {
        if (v < threshold) {
            dark += (double) v * hist[v];
            n_dark += hist[v];
        } else {
            light += (double) v * hist[v];
            n_light += hist[v];
        }
    }
    /* no ink: nothing darker than the paper by a clear margin */
    if (n_dark == 0 || n_light == 0 || light / n_light - dark / n_dark < 40) {
        free(rgba);
        return NULL;
    }

    int longest = width > height ? width : height, f = (longest + 999) / 1000;
    int gw = (width + f - 1) / f, gh = (height + f - 1) / f;
    int *ink = calloc((size_t) gw * gh, sizeof(int));
    uint8_t *mask = calloc((size_t) gw * gh, 1);
    if (ink == NULL || mask == NULL) {
        free(rgba);
        free(ink);
        free(mask);
        return NULL;
    }
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
            if (rgba[(size_t) y * width + x] < threshold)
                ink[(y / f) * gw + x / f]++;
    free(rgba);
    for (int i = 0; i < gw * gh; i++)
        mask[i] = ink[i] > 0;

    int n = 0;
    box_t *boxes = components(mask, gw, gh, &n);
    int glyph = boxes ? median_height(boxes, n) : 0;
    free(boxes);
    smear(mask, gh, gw, 1, gw, 2 * glyph);
    boxes = glyph ? components(mask, gw, gh, &n) : NULL;
    int line = boxes ? median_height(boxes, n) : 0;
    free(boxes);
    smear(mask, gw, gh, gw, 1, line);
    boxes = line ? components(mask, gw, gh, &n) : NULL;
    free(mask);
    if (boxes == NULL) {
        free(ink);
        return NULL;
    }

    int *regions = malloc(sizeof(int) * 5 * (n > 0 ? n : 1)), count = 0;
    for (int i = 0; regions && i < n; i++) {
        box_t b = boxes[i];
        /* specks smaller than a glyph both ways */
        if (b.x1 - b.x0 + 1 < glyph && b.y1 - b.y0 + 1 < glyph)
            continue;
        long inked = 0;
        for (int y = b.y0; y <= b.y1; y++)
            for (int x = b.x0; x <= b.x1; x++)
                inked += ink[y * gw + x];
        int left = b.x0 * f, top = b.y0 * f;
        int right = (b.x1 + 1) * f < width ? (b.x1 + 1) * f : width, bottom = (b.y1 + 1) * f < height ? (b.y1 + 1) * f : height;
        int *r = regions + 5 * count++;
        r[0] = inked * 5 > (long) (right - left) * (bottom - top) * 2 ? REGION_IMAGE : REGION_TEXT;
        r[1] = left;
        r[2] = top;
        r[3] = right - left;
        r[4] = bottom - top;
    }
    free(ink);
    free(boxes);
    if (regions == NULL || count == 0) {
        free(regions);
        return NULL;
    }
    qsort(regions, count, sizeof(int) * 5, by_position);
    native_log(env, NLOG_DEBUG, "getPageRegions %dx%d glyph %d line %d cells of %d px: %d regions", width, height, glyph * f, line * f, f, count);
    jintArray result = (*env)->NewIntArray(env, count * 5);
    if (result != NULL)
        (*env)->SetIntArrayRegion(env, result, 0, count * 5, regions);
    free(regions);
    return result;
}

int process_page_bitmap(JNIEnv *env, jobject task, int width, int height, int scaled_arg, int mode, double brightness)
{
    jclass cls = (*env)->GetObjectClass(env, task);
    callbacks_t cb = { env, task, (*env)->GetMethodID(env, cls, "ProgressCallback", "(I)Z"),
            (*env)->GetMethodID(env, cls, "CancelCallback", "()Z") };
    jobject source = (*env)->CallObjectMethod(env, task, (*env)->GetMethodID(env, cls, "AllocScaledBitmapCallback",
            "(III)Ljava/lang/Object;"), width, height, scaled_arg);
    uint8_t *rgba = source != NULL && !(*env)->ExceptionCheck(env) ? read_rgba(env, source, &width, &height) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        free(rgba);
        return -1;
    }
    (*env)->CallVoidMethod(env, task, (*env)->GetMethodID(env, cls, "DiscardBitmapCallback", "(I)V"), 0);
    if (rgba == NULL)
        return -1;
    uint8_t state[4] = {0};
    int code = enhance(&cb, rgba, width, height, mode, brightness, state);
    if (code == 0 && !(*env)->ExceptionCheck(env)) {
        jobject out = (*env)->CallObjectMethod(env, task, (*env)->GetMethodID(env, cls, "AllocBitmapCallback",
                "(II)Ljava/lang/Object;"), width, height);
        if (out == NULL || (*env)->ExceptionCheck(env) || !write_rgba(env, out, rgba, width, height))
            code = -3;
    }
    free(rgba);
    native_log(env, NLOG_DEBUG, "process page %dx%d mode %d -> %d", width, height, mode, code);
    return code;
}

/* The page (scaled to the target size) enhanced in the mode, as ThresholdNative's modes; 0 when
 * done. */
JNIEXPORT jint JNICALL
Java_com_quatetix_bookscanner_controller_OcrPageFragment_00024ThresholdAsync_ProcessImage(JNIEnv *env, jobject thiz,
        jint fullWidth, jint fullHeight, jint targetWidth, jint targetHeight, jboolean quickPreview, jint mode, jdouble brightness)
{
    return process_page_bitmap(env, thiz, targetWidth, targetHeight, 1, mode, brightness);
}
