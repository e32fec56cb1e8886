/* Natives of com.quatetix.bookscanner.common.util.ThresholdNative: text orientation of a page
 * (DetectOrientation) and page enhancement per document mode (ThresholdAsync.ProcessImage).
 *
 * Modes: 0 original, 1 white balance, 2 "magic" (colour, contrast stretched), 3 black and white,
 * 4 gray. Modes 1, 2 and 4 divide each pixel by the local paper colour (a smoothed bright
 * percentile per cell), which evens out shadows and tints; brightness b in [-1, 1] gains 2^b
 * (modes 1, 3, 4). The state round-trips between the preview and the full-size run so both match:
 * byte 0 is the ink/paper threshold and byte 1 the ink level, in 1/255 of the paper's brightness;
 * 0 means not measured yet. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <android/bitmap.h>
#include "native_log.h"
#include "page_image.h"

uint8_t *read_rgba(JNIEnv *env, jobject bitmap, int *width, int *height)
{
    AndroidBitmapInfo info;
    void *pixels;
    if (AndroidBitmap_getInfo(env, bitmap, &info) != ANDROID_BITMAP_RESULT_SUCCESS
            || info.format != ANDROID_BITMAP_FORMAT_RGBA_8888 || info.width == 0 || info.height == 0)
        return NULL;
    if (AndroidBitmap_lockPixels(env, bitmap, &pixels) != ANDROID_BITMAP_RESULT_SUCCESS)
        return NULL;
    uint8_t *rgba = malloc((size_t) info.width * info.height * 4);
    if (rgba != NULL)
        for (uint32_t y = 0; y < info.height; y++)
            memcpy(rgba + (size_t) y * info.width * 4, (uint8_t *) pixels + (size_t) y * info.stride, info.width * 4);
    AndroidBitmap_unlockPixels(env, bitmap);
    *width = (int) info.width;
    *height = (int) info.height;
    return rgba;
}

int write_rgba(JNIEnv *env, jobject bitmap, const uint8_t *rgba, int width, int height)
{
    AndroidBitmapInfo info;
    void *pixels;
    if (AndroidBitmap_getInfo(env, bitmap, &info) != ANDROID_BITMAP_RESULT_SUCCESS
            || info.format != ANDROID_BITMAP_FORMAT_RGBA_8888 || (int) info.width != width || (int) info.height != height
            || AndroidBitmap_lockPixels(env, bitmap, &pixels) != ANDROID_BITMAP_RESULT_SUCCESS)
        return 0;
    for (int y = 0; y < height; y++)
        memcpy((uint8_t *) pixels + (size_t) y * info.stride, rgba + (size_t) y * width * 4, (size_t) width * 4);
    AndroidBitmap_unlockPixels(env, bitmap);
    return 1;
}

int otsu(const long *hist)
{
    double total = 0, sum = 0;
    for (int i = 0; i < 256; i++) {
        total += hist[i];
        sum += (double) i * hist[i];
    }
    double below = 0, sum_below = 0, best = -1;
    int threshold = 128;
    for (int t = 0; t < 256; t++) {
        below += hist[t];
        sum_below += (double) t * hist[t];
        if (below == 0 || below == total)
            continue;
        double mean_below = sum_below / below, mean_above = (sum - sum_below) / (total - below);
        double between = below * (total - below) * (mean_below - mean_above) * (mean_below - mean_above);
        if (between > best) {
            best = between;
            threshold = t + 1;
        }
    }
    return threshold;
}

/* The highest count of a profile. */
static long profile_peak(const long *profile, int n)
{
    long peak = 0;
    for (int i = 0; i < n; i++)
        if (profile[i] > peak)
            peak = profile[i];
    return peak;
}

/* The next band of a profile from *start on where the count is above a fiftieth of its peak (a
 * text line, across the lines' direction): [*start, *end). Returns 0 when there is none. */
static int next_band(const long *profile, int n, long peak, int *start, int *end)
{
    while (*start < n && profile[*start] * 50 <= peak)
        (*start)++;
    for (*end = *start; *end < n && profile[*end] * 50 > peak;)
        (*end)++;
    return *start < n;
}

/* Along a profile of ink counts (one entry per row, or per column), finds the text lines and sums
 * the ink outside each line's core band (where the count is at least half the line's peak):
 * ascenders and capitals on the low side, descenders on the high side. Returns low - high. */
static long ascender_balance(const long *profile, int n)
{
    long peak = profile_peak(profile, n), balance = 0;
    for (int start = 0, end; next_band(profile, n, peak, &start, &end); start = end) {
        long line_peak = profile_peak(profile + start, end - start);
        int core_start = start, core_end = end - 1;
        while (profile[core_start] * 2 < line_peak)
            core_start++;
        while (profile[core_end] * 2 < line_peak)
            core_end--;
        for (int i = start; i < core_start; i++)
            balance += profile[i];
        for (int i = core_end + 1; i < end; i++)
            balance -= profile[i];
    }
    return balance;
}

/* Ink-weighted mean length of a profile's bands (next_band); *span gets the extent from the first
 * band's start to the last one's end. */
static double band_length(const long *profile, int n, int *span)
{
    long peak = profile_peak(profile, n), ink = 0;
    double weighted = 0;
    int first = -1;
    *span = 0;
    for (int start = 0, end; next_band(profile, n, peak, &start, &end); start = end) {
        long band_ink = 0;
        for (int i = start; i < end; i++)
            band_ink += profile[i];
        weighted += (double) band_ink * (end - start);
        ink += band_ink;
        if (first < 0)
            first = start;
        *span = end - first;
    }
    return ink > 0 ? weighted / ink : 0;
}

/* Squared coefficient of variation of a profile over its inked span: high where text lines and
 * the gaps between them alternate. */
static double line_contrast(const long *profile, int n)
{
    int first = 0, last = n - 1;
    while (first < n && profile[first] == 0)
        first++;
    while (last > first && profile[last] == 0)
        last--;
    if (first >= last)
        return 0;
    double sum = 0, sum_sq = 0;
    for (int i = first; i <= last; i++) {
        sum += profile[i];
        sum_sq += (double) profile[i] * profile[i];
    }
    double count = last - first + 1, mean = sum / count;
    return mean > 0 ? (sum_sq / count - mean * mean) / (mean * mean) : 0;
}

/* Marks in out the pixels whose (2r+1)-square window holds at least the share (in tenths) of
 * marked pixels of mask; share 0 marks those with any marked pixel in their window. */
static int mark_windows(const uint8_t *mask, uint8_t *out, int width, int height, int r, int tenths)
{
    long *sum = calloc((size_t) (width + 1) * (height + 1), sizeof(long));
    if (sum == NULL)
        return 0;
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
            sum[(size_t) (y + 1) * (width + 1) + x + 1] = mask[(size_t) y * width + x] + sum[(size_t) y * (width + 1) + x + 1]
                    + sum[(size_t) (y + 1) * (width + 1) + x] - sum[(size_t) y * (width + 1) + x];
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) {
            int x0 = x > r ? x - r : 0, y0 = y > r ? y - r : 0;
            int x1 = x + r + 1 < width ? x + r + 1 : width, y1 = y + r + 1 < height ? y + r + 1 : height;
            long count = sum[(size_t) y1 * (width + 1) + x1] - sum[(size_t) y0 * (width + 1) + x1]
                    - sum[(size_t) y1 * (width + 1) + x0] + sum[(size_t) y0 * (width + 1) + x0];
            out[(size_t) y * width + x] = tenths > 0 ? count * 10 >= (long) tenths * (x1 - x0) * (y1 - y0) : count > 0;
        }
    free(sum);
    return 1;
}

/* Marks in dark the ink of mask that reaches the picture's border through ink, and is not dark
 * yet: the desk or its shadow along a side of a page cut a little wide, which is not text. */
static int mark_border_ink(const uint8_t *mask, uint8_t *dark, int width, int height)
{
    size_t n = (size_t) width * height, top = 0;
    size_t *stack = malloc(n * sizeof(size_t));
    if (stack == NULL)
        return 0;
    for (size_t i = 0; i < n; i++)
        if ((i % width == 0 || i % width == (size_t) width - 1 || i < (size_t) width || i >= n - width) && mask[i] && !dark[i]) {
            dark[i] = 1;
            stack[top++] = i;
        }
    while (top > 0) {
        size_t i = stack[--top];
        size_t next[4] = { i % width > 0 ? i - 1 : i, i % width < (size_t) width - 1 ? i + 1 : i,
                i >= (size_t) width ? i - width : i, i + width < n ? i + width : i };
        for (int k = 0; k < 4; k++)
            if (mask[next[k]] && !dark[next[k]]) {
                dark[next[k]] = 1;
                stack[top++] = next[k];
            }
    }
    free(stack);
    return 1;
}

/* Clockwise quarter turns that bring the page's text upright: 0 upright, 1 when the text's top
 * points left, 2 upside down, 3 when it points right; -1 when the bitmap cannot be read. */
JNIEXPORT jint JNICALL
Java_com_quatetix_bookscanner_common_util_ThresholdNative_DetectOrientation(JNIEnv *env, jclass clazz, jobject bitmap)
{
    int width, height;
    uint8_t *rgba = read_rgba(env, bitmap, &width, &height);
    if (rgba == NULL)
        return -1;
    long hist[256] = {0};
    uint8_t *gray = malloc((size_t) width * height);
    if (gray == NULL) {
        free(rgba);
        return -1;
    }
    for (size_t i = 0; i < (size_t) width * height; i++) {
        gray[i] = (uint8_t) ((rgba[i * 4] * 77 + rgba[i * 4 + 1] * 150 + rgba[i * 4 + 2] * 29) >> 8);
        hist[gray[i]]++;
    }
    free(rgba);
    int threshold = otsu(hist);
    /* large dark areas (a book's fold, shadows) are not text: ink in or near an area that is
     * mostly ink does not count (areas sized on the longer side, so that in a picture cut tight
     * to one line they stay wider than the letters' strokes), nor is ink that reaches the border */
    uint8_t *dark = malloc((size_t) width * height);
    int r = (width > height ? width : height) / 40 + 2;
    for (size_t i = 0; i < (size_t) width * height; i++)
        gray[i] = gray[i] < threshold;
    int masked = dark != NULL && mark_windows(gray, dark, width, height, r, 6) && mark_windows(dark, dark, width, height, r, 0)
            && mark_border_ink(gray, dark, width, height);
    long *rows = calloc(height, sizeof(long)), *columns = calloc(width, sizeof(long));
    long ink = 0;
    for (int y = 0; y < height && rows && columns && masked; y++)
        for (int x = 0; x < width; x++)
            if (gray[(size_t) y * width + x] && !dark[(size_t) y * width + x]) {
                rows[y]++;
                columns[x]++;
                ink++;
            }
    free(gray);
    free(dark);
    int turns = 0;
    if (rows && columns && masked && ink * 500 > (long) width * height && ink * 2 < (long) width * height) {
        int row_span, column_span;
        double row_length = band_length(rows, height, &row_span), column_length = band_length(columns, width, &column_span);
        /* lines are much longer than they are tall: where the bands of only one profile are
         * shorter than a third of the ink's extent across them, they are the lines (the letters
         * of a single line, which make the other profile alternate, are not) */
        int rows_lines = row_length * 3 < column_span, columns_lines = column_length * 3 < row_span;
        if (rows_lines != columns_lines ? rows_lines : line_contrast(rows, height) >= line_contrast(columns, width))
            turns = ascender_balance(rows, height) >= 0 ? 0 : 2;
        else
            turns = ascender_balance(columns, width) >= 0 ? 1 : 3;
    }
    native_log(env, NLOG_DEBUG, "DetectOrientation %dx%d threshold %d ink %ld -> %d", width, height, threshold, ink, turns);
    free(rows);
    free(columns);
    return turns;
}

/* False once the task asks to stop (its CancelCallback answers true to go on). */
static int keep_going(callbacks_t *cb, int percent)
{
    if (!(*cb->env)->CallBooleanMethod(cb->env, cb->task, cb->cancel) || (*cb->env)->ExceptionCheck(cb->env))
        return 0;
    return (*cb->env)->CallBooleanMethod(cb->env, cb->task, cb->progress, (jint) percent) && !(*cb->env)->ExceptionCheck(cb->env);
}

/* Paper colour per channel on a grid of cells: the 90th percentile of each cell, then a 3x3
 * maximum (cells full of ink take their neighbours' paper) and a 3x3 mean. */
static float *paper_grid(const uint8_t *rgba, int width, int height, int cell, int gw, int gh)
{
    float *grid = malloc(sizeof(float) * gw * gh * 3), *tmp = malloc(sizeof(float) * gw * gh * 3);
    if (grid == NULL || tmp == NULL) {
        free(grid);
        free(tmp);
        return NULL;
    }
    for (int gy = 0; gy < gh; gy++)
        for (int gx = 0; gx < gw; gx++)
            for (int c = 0; c < 3; c++) {
                long hist[256] = {0}, count = 0;
                for (int y = gy * cell; y < height && y < (gy + 1) * cell; y++)
                    for (int x = gx * cell; x < width && x < (gx + 1) * cell; x++, count++)
                        hist[rgba[((size_t) y * width + x) * 4 + c]]++;
                int v = 255;
                for (long above = 0; v > 0 && (above + hist[v]) * 10 <= count; v--)
                    above += hist[v];
                grid[(gy * gw + gx) * 3 + c] = v;
            }
    for (int pass = 0; pass < 2; pass++) {
        for (int gy = 0; gy < gh; gy++)
            for (int gx = 0; gx < gw; gx++)
                for (int c = 0; c < 3; c++) {
                    float acc = 0, n = 0;
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++) {
                            int x = gx + dx, y = gy + dy;
                            if (x < 0 || y < 0 || x >= gw || y >= gh)
                                continue;
                            float v = grid[(y * gw + x) * 3 + c];
                            if (pass == 0)
                                acc = v > acc ? v : acc;
                            else
                                acc += v;
                            n++;
                        }
                    tmp[(gy * gw + gx) * 3 + c] = pass == 0 ? acc : acc / n;
                }
        memcpy(grid, tmp, sizeof(float) * gw * gh * 3);
    }
    free(tmp);
    return grid;
}

static uint8_t clamp255(float v)
{
    return (uint8_t) (v <= 0 ? 0 : v >= 255 ? 255 : v + 0.5f);
}

int enhance(callbacks_t *cb, uint8_t *rgba, int width, int height, int mode, double brightness, uint8_t *state)
{
    if (mode == 0)
        return 0;
    int cell = (width > height ? width : height) / 24;
    if (cell < 8)
        cell = 8;
    int gw = (width + cell - 1) / cell, gh = (height + cell - 1) / cell;
    float *grid = paper_grid(rgba, width, height, cell, gw, gh);
    float *norm = malloc(sizeof(float) * width * height * 3);
    if (grid == NULL || norm == NULL) {
        free(grid);
        free(norm);
        return -3;
    }
    long hist[256] = {0};
    for (int y = 0; y < height; y++) {
        if (y % 64 == 0 && !keep_going(cb, 50 * y / height)) {
            free(grid);
            free(norm);
            return -2;
        }
        /* bilinear between cell centres */
        float fy = (y + 0.5f) / cell - 0.5f;
        int y0 = fy < 0 ? 0 : (int) fy, y1 = y0 + 1 < gh ? y0 + 1 : gh - 1;
        float wy = fy < 0 ? 0 : fy - y0;
        for (int x = 0; x < width; x++) {
            float fx = (x + 0.5f) / cell - 0.5f;
            int x0 = fx < 0 ? 0 : (int) fx, x1 = x0 + 1 < gw ? x0 + 1 : gw - 1;
            float wx = fx < 0 ? 0 : fx - x0;
            size_t i = (size_t) y * width + x;
            for (int c = 0; c < 3; c++) {
                float paper = (grid[(y0 * gw + x0) * 3 + c] * (1 - wx) + grid[(y0 * gw + x1) * 3 + c] * wx) * (1 - wy)
                        + (grid[(y1 * gw + x0) * 3 + c] * (1 - wx) + grid[(y1 * gw + x1) * 3 + c] * wx) * wy;
                float n = rgba[i * 4 + c] / (paper < 8 ? 8 : paper);
                norm[i * 3 + c] = n > 1.5f ? 1.5f : n;
            }
            hist[clamp255(255 * (0.299f * norm[i * 3] + 0.587f * norm[i * 3 + 1] + 0.114f * norm[i * 3 + 2]))]++;
        }
    }
    free(grid);
    if (state[0] == 0) {
        state[0] = (uint8_t) otsu(hist);
        long count = 0, total = (long) width * height;
        int level = 0;
        while (level < 255 && (count + hist[level]) * 20 < total)
            count += hist[level++];
        state[1] = (uint8_t) (level < state[0] ? level : 0);
    }
    float gain = (float) pow(2.0, brightness), threshold = state[0] / 255.0f / gain, ink = state[1] / 255.0f;
    for (size_t i = 0; i < (size_t) width * height; i++) {
        if (i % ((size_t) width * 64) == 0 && !keep_going(cb, 50 + (int) (50 * i / ((size_t) width * height)))) {
            free(norm);
            return -2;
        }
        float *n = norm + i * 3, lum = 0.299f * n[0] + 0.587f * n[1] + 0.114f * n[2];
        for (int c = 0; c < 3; c++) {
            float v;
            if (mode == 1)
                v = n[c] * gain;
            else if (mode == 2)
                v = (n[c] - ink) / (1 - ink);
            else if (mode == 3)
                v = lum < threshold ? 0 : 1;
            else
                v = (lum - ink) / (1 - ink) * gain;
            rgba[i * 4 + c] = clamp255(255 * v);
        }
        rgba[i * 4 + 3] = 255;
    }
    free(norm);
    return 0;
}

static jobjectArray result(JNIEnv *env, int code, jbyteArray state)
{
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jobject boxed = (*env)->CallStaticObjectMethod(env, integer,
            (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), (jint) code);
    jobjectArray out = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, out, 0, boxed);
    (*env)->SetObjectArrayElement(env, out, 1, state);
    return out;
}

/* Enhances the source bitmap (scaled to dstWidth x dstHeight when given) into the bitmap that
 * AllocBitmapCallback makes. Returns {Integer code, byte[] state}: code 0 done, -1 no source,
 * -2 stopped by the task, -3 out of memory. */
JNIEXPORT jobjectArray JNICALL
Java_com_quatetix_bookscanner_common_util_ThresholdNative_00024ThresholdAsync_ProcessImage(JNIEnv *env, jobject thiz,
        jint srcWidth, jint srcHeight, jint dstWidth, jint dstHeight, jboolean preview, jbyteArray stateIn,
        jint mode, jdouble brightness)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    callbacks_t cb = { env, thiz, (*env)->GetMethodID(env, cls, "ProgressCallback", "(I)Z"),
            (*env)->GetMethodID(env, cls, "CancelCallback", "()Z") };
    jsize length = (*env)->GetArrayLength(env, stateIn);
    uint8_t *state = calloc(length > 4 ? length : 4, 1);
    if (state == NULL)
        return result(env, -3, stateIn);
    (*env)->GetByteArrayRegion(env, stateIn, 0, length, (jbyte *) state);

    jobject source;
    if (dstWidth > 0 && dstHeight > 0 && (dstWidth != srcWidth || dstHeight != srcHeight))
        source = (*env)->CallObjectMethod(env, thiz, (*env)->GetMethodID(env, cls, "AllocScaledBitmapCallback",
                "(III)Ljava/lang/Object;"), dstWidth, dstHeight, 0);
    else
        source = (*env)->CallObjectMethod(env, thiz, (*env)->GetMethodID(env, cls, "GetBitmapCallback",
                "(I)Ljava/lang/Object;"), 0);
    int width = 0, height = 0;
    uint8_t *rgba = source != NULL && !(*env)->ExceptionCheck(env) ? read_rgba(env, source, &width, &height) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        free(rgba);
        free(state);
        return NULL;
    }
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "DiscardBitmapCallback", "(I)V"), 0);
    if (rgba == NULL) {
        free(state);
        return result(env, -1, stateIn);
    }
    native_log(env, NLOG_DEBUG, "ProcessImage %dx%d mode %d brightness %.2f preview %d", width, height, mode, brightness, preview);

    int code = enhance(&cb, rgba, width, height, mode, brightness, state);
    if (code == 0 && !(*env)->ExceptionCheck(env)) {
        jobject out = (*env)->CallObjectMethod(env, thiz, (*env)->GetMethodID(env, cls, "AllocBitmapCallback",
                "(II)Ljava/lang/Object;"), width, height);
        if (out == NULL || (*env)->ExceptionCheck(env) || !write_rgba(env, out, rgba, width, height))
            code = -3;
    }
    free(rgba);
    jbyteArray stateOut = (*env)->ExceptionCheck(env) ? NULL : (*env)->NewByteArray(env, length > 4 ? length : 4);
    if (stateOut != NULL)
        (*env)->SetByteArrayRegion(env, stateOut, 0, length > 4 ? length : 4, (jbyte *) state);
    free(state);
    return stateOut == NULL ? NULL : result(env, code, stateOut);
}
