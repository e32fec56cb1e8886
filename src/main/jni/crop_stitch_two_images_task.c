/* Native of com.quatetix.bookscanner.controller.CropStitchTwoImagesTask: one flat page from two
 * pictures of it, the first focused on the page's top and the second on its bottom.
 *
 * The page's quad in each picture (fields mQuadTop and mQuadBot: x0, y0 .. x3, y3 from the top
 * left corner clockwise, x divided by the picture's width and y by its height) is mapped onto an
 * upright rectangle of the page's size by a perspective transform. Rows above 40 % of the page
 * come from the top picture, rows below 60 % from the bottom one, and in between the two are
 * blended. The page goes into the bitmap that AllocBitmapCallback makes; mStitchSuccess tells
 * whether it was made. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <android/bitmap.h>
#include "native_log.h"
#include "page_image.h"

#define MAX_SIDE 4096

typedef struct {
    uint8_t *rgba;
    int width, height;
    double h[9];   /* page (u, v) to picture (x, y), homogeneous */
} shot_t;

/* Solves a x = b for 8 unknowns by Gaussian elimination with partial pivoting; 0 if singular. */
static int solve8(double a[8][8], double *b, double *x)
{
    for (int c = 0; c < 8; c++) {
        int p = c;
        for (int r = c + 1; r < 8; r++)
            if (fabs(a[r][c]) > fabs(a[p][c]))
                p = r;
        if (fabs(a[p][c]) < 1e-12)
            return 0;
        for (int k = 0; k < 8; k++) {
            double t = a[c][k];
            a[c][k] = a[p][k];
            a[p][k] = t;
        }
        double t = b[c];
        b[c] = b[p];
        b[p] = t;
        for (int r = c + 1; r < 8; r++) {
            double f = a[r][c] / a[c][c];
            for (int k = c; k < 8; k++)
                a[r][k] -= f * a[c][k];
            b[r] -= f * b[c];
        }
    }
    for (int r = 7; r >= 0; r--) {
        double s = b[r];
        for (int k = r + 1; k < 8; k++)
            s -= a[r][k] * x[k];
        x[r] = s / a[r][r];
    }
    return 1;
}

/* The transform taking the page's corners (0, 0), (w, 0), (w, h), (0, h) to the quad q. */
static int homography(const double *q, double w, double h, double *out)
{
    const double src[8] = {0, 0, w, 0, w, h, 0, h};
    double a[8][8], b[8], x[8];
    for (int i = 0; i < 4; i++) {
        double u = src[2 * i], v = src[2 * i + 1], X = q[2 * i], Y = q[2 * i + 1];
        double r1[8] = {u, v, 1, 0, 0, 0, -u * X, -v * X}, r2[8] = {0, 0, 0, u, v, 1, -u * Y, -v * Y};
        for (int k = 0; k < 8; k++) {
            a[2 * i][k] = r1[k];
            a[2 * i + 1][k] = r2[k];
        }
        b[2 * i] = X;
        b[2 * i + 1] = Y;
    }
    if (!solve8(a, b, x))
        return 0;
    for (int k = 0; k < 8; k++)
        out[k] = x[k];
    out[8] = 1;
    return 1;
}

/* Bilinear sample of the shot at page point (u, v) into px; 0 when it falls outside. */
static int sample(const shot_t *s, double u, double v, float *px)
{
    const double *h = s->h;
    double z = h[6] * u + h[7] * v + h[8];
    double x = (h[0] * u + h[1] * v + h[2]) / z, y = (h[3] * u + h[4] * v + h[5]) / z;
    if (x < 0 || y < 0 || x > s->width - 1 || y > s->height - 1)
        return 0;
    int x0 = (int) x, y0 = (int) y, x1 = x0 + 1 < s->width ? x0 + 1 : x0, y1 = y0 + 1 < s->height ? y0 + 1 : y0;
    double fx = x - x0, fy = y - y0;
    for (int c = 0; c < 4; c++) {
        double top = s->rgba[((size_t) y0 * s->width + x0) * 4 + c] * (1 - fx) + s->rgba[((size_t) y0 * s->width + x1) * 4 + c] * fx;
        double bot = s->rgba[((size_t) y1 * s->width + x0) * 4 + c] * (1 - fx) + s->rgba[((size_t) y1 * s->width + x1) * 4 + c] * fx;
        px[c] = (float) (top * (1 - fy) + bot * fy);
    }
    return 1;
}

/* The shot's pixels (GetBitmapCallback(index), then DiscardBitmapCallback) and its quad in
 * pixels; 0 when either is missing. */
static int load_shot(JNIEnv *env, jobject task, int index, const char *quad_field, shot_t *s, double *quad)
{
    jclass cls = (*env)->GetObjectClass(env, task);
    jobjectArray array = (*env)->GetObjectField(env, task, (*env)->GetFieldID(env, cls, quad_field, "[Ljava/lang/Double;"));
    if (array == NULL || (*env)->GetArrayLength(env, array) < 8)
        return 0;
    jclass number = (*env)->FindClass(env, "java/lang/Double");
    jmethodID value = (*env)->GetMethodID(env, number, "doubleValue", "()D");
    for (int i = 0; i < 8; i++) {
        jobject d = (*env)->GetObjectArrayElement(env, array, i);
        if (d == NULL)
            return 0;
        quad[i] = (*env)->CallDoubleMethod(env, d, value);
        (*env)->DeleteLocalRef(env, d);
    }
    jobject bitmap = (*env)->CallObjectMethod(env, task, (*env)->GetMethodID(env, cls, "GetBitmapCallback", "(I)Ljava/lang/Object;"), index);
    if (bitmap == NULL || (*env)->ExceptionCheck(env))
        return 0;
    s->rgba = read_rgba(env, bitmap, &s->width, &s->height);
    (*env)->DeleteLocalRef(env, bitmap);
    (*env)->CallVoidMethod(env, task, (*env)->GetMethodID(env, cls, "DiscardBitmapCallback", "(I)V"), index);
    if (s->rgba == NULL || (*env)->ExceptionCheck(env))
        return 0;
    for (int i = 0; i < 4; i++) {
        quad[2 * i] *= s->width;
        quad[2 * i + 1] *= s->height;
    }
    return 1;
}

static double dist(const double *q, int a, int b)
{
    return hypot(q[2 * a] - q[2 * b], q[2 * a + 1] - q[2 * b + 1]);
}

static int stitch(JNIEnv *env, jobject task)
{
    jclass cls = (*env)->GetObjectClass(env, task);
    jmethodID cancel = (*env)->GetMethodID(env, cls, "CancelCallback", "()Z");
    jmethodID progress = (*env)->GetMethodID(env, cls, "ProgressCallback", "(I)Z");
    shot_t top = {0}, bot = {0};
    double qt[8], qb[8];
    int ok = 0;
    uint8_t *out = NULL;
    if (!load_shot(env, task, 0, "mQuadTop", &top, qt) || !load_shot(env, task, 1, "mQuadBot", &bot, qb))
        goto done;
    /* the page's size: the mean lengths of its opposite sides in the top picture */
    int w = (int) lround((dist(qt, 0, 1) + dist(qt, 3, 2)) / 2), h = (int) lround((dist(qt, 0, 3) + dist(qt, 1, 2)) / 2);
    if (w < 8 || h < 8 || w > MAX_SIDE || h > MAX_SIDE || !homography(qt, w, h, top.h) || !homography(qb, w, h, bot.h))
        goto done;
    out = malloc((size_t) w * h * 4);
    if (out == NULL)
        goto done;
    for (int v = 0; v < h; v++) {
        double weight = (0.6 - (double) v / h) / 0.2;   /* of the top picture */
        weight = weight < 0 ? 0 : weight > 1 ? 1 : weight;
        for (int u = 0; u < w; u++) {
            float a[4], b[4];
            int has_a = weight > 0 && sample(&top, u + 0.5, v + 0.5, a);
            int has_b = weight < 1 && sample(&bot, u + 0.5, v + 0.5, b);
            double wa = has_a && has_b ? weight : has_a ? 1 : 0;
            uint8_t *p = out + ((size_t) v * w + u) * 4;
            for (int c = 0; c < 4; c++)
                p[c] = has_a || has_b ? (uint8_t) lround((has_a ? a[c] : 0) * wa + (has_b ? b[c] : 0) * (1 - wa)) : (c == 3 ? 255 : 0);
        }
        if (v % 64 == 0 && ((*env)->CallBooleanMethod(env, task, cancel) || !(*env)->CallBooleanMethod(env, task, progress, (jint) (100 * v / h))
                || (*env)->ExceptionCheck(env)))
            goto done;
    }
    jobject bitmap = (*env)->CallObjectMethod(env, task, (*env)->GetMethodID(env, cls, "AllocBitmapCallback", "(II)Ljava/lang/Object;"), w, h);
    ok = bitmap != NULL && !(*env)->ExceptionCheck(env) && write_rgba(env, bitmap, out, w, h);
    native_log(env, NLOG_DEBUG, "stitchNative %dx%d + %dx%d -> %dx%d: %d", top.width, top.height, bot.width, bot.height, w, h, ok);
done:
    free(top.rgba);
    free(bot.rgba);
    free(out);
    return ok;
}

JNIEXPORT void JNICALL
Java_com_quatetix_bookscanner_controller_CropStitchTwoImagesTask_stitchNative(JNIEnv *env, jobject thiz)
{
    int ok = stitch(env, thiz);
    if ((*env)->ExceptionCheck(env))
        return;   /* stitchNative throws it; mStitchSuccess stays false */
    (*env)->SetBooleanField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mStitchSuccess", "Z"), (jboolean) ok);
}
