/* Natives of com.quatetix.bookscanner.common.util.BitmapNative: a JPEG file written as a stream
 * (createCompress opens it, sendBitmap adds the rows of a bitmap, finishCompress closes it; one
 * stream at a time) and a blur check of the page in the last picture the page detection read
 * (isQuadBlurred).
 *
 * Blur is measured as the mean width of the page's edges (Marziliano): from each pixel whose
 * gradient is a local maximum across the edge, the steps along the gradient over which the
 * luminance keeps rising, plus those over which it keeps falling the other way. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>
#include <android/bitmap.h>
#include "native_log.h"
#include "page_image.h"

#define BLURRED_EDGE_WIDTH 4.0   /* mean edge width, in work pixels, from which a page is blurred */

typedef struct {
    struct jpeg_error_mgr base;
    jmp_buf escape;
} jpeg_escape_t;

static struct jpeg_compress_struct jpeg;
static jpeg_escape_t jpeg_error;
static FILE *jpeg_file;
static int jpeg_failed;
static pthread_mutex_t jpeg_lock = PTHREAD_MUTEX_INITIALIZER;

static void on_error(j_common_ptr info)
{
    longjmp(((jpeg_escape_t *) info->err)->escape, 1);
}

/* Drops the stream after an error. */
static void abandon(void)
{
    jpeg_destroy_compress(&jpeg);
    fclose(jpeg_file);
    jpeg_file = NULL;
    jpeg_failed = 1;
}

/* Opens the JPEG file of width x height at the quality (0-100); 0, or -1 when it cannot be made. */
JNIEXPORT jint JNICALL
Java_com_quatetix_bookscanner_common_util_BitmapNative_createCompress(JNIEnv *env, jclass clazz, jint width,
        jint height, jint quality, jstring path)
{
    pthread_mutex_lock(&jpeg_lock);
    if (jpeg_file != NULL)
        abandon();
    jpeg_failed = 1;
    const char *name = path != NULL ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    jpeg_file = name != NULL && width > 0 && height > 0 ? fopen(name, "wb") : NULL;
    if (name != NULL)
        (*env)->ReleaseStringUTFChars(env, path, name);
    if (jpeg_file == NULL) {
        pthread_mutex_unlock(&jpeg_lock);
        return -1;
    }
    jpeg.err = jpeg_std_error(&jpeg_error.base);
    jpeg_error.base.error_exit = on_error;
    if (setjmp(jpeg_error.escape)) {
        abandon();
        pthread_mutex_unlock(&jpeg_lock);
        return -1;
    }
    jpeg_create_compress(&jpeg);
    jpeg_stdio_dest(&jpeg, jpeg_file);
    jpeg.image_width = width;
    jpeg.image_height = height;
    jpeg.input_components = 3;
    jpeg.in_color_space = JCS_RGB;
    jpeg_set_defaults(&jpeg);
    jpeg_set_quality(&jpeg, quality, TRUE);
    jpeg_start_compress(&jpeg, TRUE);
    jpeg_failed = 0;
    pthread_mutex_unlock(&jpeg_lock);
    return 0;
}

/* Adds the rows of an RGBA_8888 bitmap (as wide as the file) to the open file; the number of rows
 * written, or -1. */
JNIEXPORT jint JNICALL
Java_com_quatetix_bookscanner_common_util_BitmapNative_sendBitmap(JNIEnv *env, jclass clazz, jobject bitmap)
{
    pthread_mutex_lock(&jpeg_lock);
    AndroidBitmapInfo info;
    uint8_t *pixels;
    JSAMPLE *row = jpeg_file != NULL && !jpeg_failed ? malloc((size_t) jpeg.image_width * 3) : NULL;
    if (row == NULL || bitmap == NULL || AndroidBitmap_getInfo(env, bitmap, &info) != 0
            || info.format != ANDROID_BITMAP_FORMAT_RGBA_8888 || info.width != jpeg.image_width
            || AndroidBitmap_lockPixels(env, bitmap, (void **) &pixels) != 0) {
        if (jpeg_file != NULL)
            abandon();
        free(row);
        pthread_mutex_unlock(&jpeg_lock);
        return -1;
    }
    int rows = 0;
    if (setjmp(jpeg_error.escape)) {
        abandon();
        rows = -1;
    } else {
        for (uint32_t y = 0; y < info.height && jpeg.next_scanline < jpeg.image_height; y++, rows++) {
            const uint8_t *p = pixels + (size_t) y * info.stride;
            for (uint32_t x = 0; x < info.width; x++) {
                row[3 * x] = p[4 * x];
                row[3 * x + 1] = p[4 * x + 1];
                row[3 * x + 2] = p[4 * x + 2];
            }
            jpeg_write_scanlines(&jpeg, &row, 1);
        }
    }
    AndroidBitmap_unlockPixels(env, bitmap);
    free(row);
    pthread_mutex_unlock(&jpeg_lock);
    return rows;
}

/* Closes the file; 0 when all its rows were written, else -1. */
JNIEXPORT jint JNICALL
Java_com_quatetix_bookscanner_common_util_BitmapNative_finishCompress(JNIEnv *env, jclass clazz)
{
    pthread_mutex_lock(&jpeg_lock);
    int code = -1;
    if (jpeg_file != NULL && !jpeg_failed && jpeg.next_scanline == jpeg.image_height) {
        if (setjmp(jpeg_error.escape)) {
            abandon();
        } else {
            jpeg_finish_compress(&jpeg);
            jpeg_destroy_compress(&jpeg);
            code = fclose(jpeg_file) == 0 ? 0 : -1;
            jpeg_file = NULL;
        }
    } else if (jpeg_file != NULL) {
        abandon();
    }
    native_log(env, NLOG_DEBUG, "finishCompress: %d", code);
    pthread_mutex_unlock(&jpeg_lock);
    return code;
}

int quad_contains(const double *q, double x, double y)
{
    int sign = 0;
    for (int i = 0; i < 4; i++) {
        const double *a = q + 2 * i, *b = q + 2 * ((i + 1) % 4);
        double cross = (b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]);
        int s = cross > 0 ? 1 : cross < 0 ? -1 : 0;
        if (s != 0 && sign != 0 && s != sign)
            return 0;
        if (s != 0)
            sign = s;
    }
    return 1;
}

/* coords: x0..x3, then y0..y3, in srcWidth x srcHeight coordinates, the size of the picture the
 * detection read. False when that picture is not at hand (another size, or none yet): the blur
 * cannot be told. */
JNIEXPORT jboolean JNICALL
Java_com_quatetix_bookscanner_common_util_BitmapNative_isQuadBlurred(JNIEnv *env, jclass clazz, jint srcWidth,
        jint srcHeight, jintArray coords)
{
    int w, h, pw, ph;
    jint c[8];
    if (coords == NULL || (*env)->GetArrayLength(env, coords) < 8)
        return JNI_FALSE;
    (*env)->GetIntArrayRegion(env, coords, 0, 8, c);
    float *gray = last_detection_picture(&w, &h, &pw, &ph);
    if (gray == NULL)
        return JNI_FALSE;
    if (pw != srcWidth || ph != srcHeight) {
        free(gray);
        return JNI_FALSE;
    }
    double q[8], scale = (double) w / pw;
    for (int i = 0; i < 4; i++) {
        q[2 * i] = c[i] * scale;
        q[2 * i + 1] = c[i + 4] * scale;
    }
    double widths = 0;
    long edges = 0;
    for (int y = 2; y < h - 2; y++)
        for (int x = 2; x < w - 2; x++) {
            if (!quad_contains(q, x, y))
                continue;
            const float *p = gray + y * w + x;
            double gx = (p[1] - p[-1]) / 2, gy = (p[w] - p[-w]) / 2, mag = hypot(gx, gy);
            if (mag < 8)
                continue;
            /* the gradient direction as a step to a neighbour */
            int dx = (int) lround(gx / mag), dy = (int) lround(gy / mag);
            const float *ahead = p + dy * w + dx, *behind = p - dy * w - dx;
            double mag_ahead = hypot((ahead[1] - ahead[-1]) / 2, (ahead[w] - ahead[-w]) / 2);
            double mag_behind = hypot((behind[1] - behind[-1]) / 2, (behind[w] - behind[-w]) / 2);
            if (mag < mag_ahead || mag < mag_behind)
                continue;
            int steps = 0;
            for (int dir = 1; dir >= -1; dir -= 2) {
                int xx = x, yy = y;
                for (int k = 0; k < 12; k++) {
                    int nx = xx + dir * dx, ny = yy + dir * dy;
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h || dir * (gray[ny * w + nx] - gray[yy * w + xx]) <= 0)
                        break;
                    xx = nx;
                    yy = ny;
                    steps++;
                }
            }
            widths += steps;
            edges++;
        }
    free(gray);
    double mean = edges ? widths / edges : 0;
    native_log(env, NLOG_DEBUG, "isQuadBlurred: %ld edge pixels, mean width %.2f", edges, mean);
    return edges > 0 && mean >= BLURRED_EDGE_WIDTH;
}
