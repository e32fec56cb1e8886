/* Native of com.quatetix.bookscanner.common.util.MeasureFocusTask: which of two pictures of a
 * page, the first taken with flash and the second without, is the sharper inside the page.
 *
 * Each picture comes from the task's AllocScaledBitmapCallback(w, h, side), is brought to at most
 * WORK_SIZE pixels on its long side, and its focus is the variance of the Laplacian over the
 * pixels inside the page's quad (fields mQuad0 and mQuad1: x0, y0 .. x3, y3, each divided by the
 * picture's width; the whole picture when a quad is all zeros). A sharp page of text measures in
 * the hundreds or more, a blurred one in the tens. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <android/bitmap.h>
#include "native_log.h"
#include "page_image.h"

#define WORK_SIZE 1024

/* True once the task asks to stop: its CancelCallback answers true, or ProgressCallback false. */
static int stopped(JNIEnv *env, jobject task, jmethodID cancel, jmethodID progress, int percent)
{
    if ((*env)->CallBooleanMethod(env, task, cancel) || (*env)->ExceptionCheck(env))
        return 1;
    return !(*env)->CallBooleanMethod(env, task, progress, (jint) percent) || (*env)->ExceptionCheck(env);
}

/* Focus of one side's picture, -1 when it can not be had. */
static double focus(JNIEnv *env, jobject task, int side)
{
    jclass cls = (*env)->GetObjectClass(env, task);
    jobject bitmap = (*env)->CallObjectMethod(env, task, (*env)->GetMethodID(env, cls, "AllocScaledBitmapCallback",
            "(III)Ljava/lang/Object;"), WORK_SIZE, WORK_SIZE, side);
    if (bitmap == NULL || (*env)->ExceptionCheck(env))
        return -1;
    int width, height;
    uint8_t *rgba = read_rgba(env, bitmap, &width, &height);
    (*env)->CallVoidMethod(env, task, (*env)->GetMethodID(env, cls, "DiscardBitmapCallback", "(I)V"), side);
    if (rgba == NULL || (*env)->ExceptionCheck(env)) {
        free(rgba);
        return -1;
    }
    /* gray, box-averaged down to WORK_SIZE on the long side */
    int factor = ((width > height ? width : height) + WORK_SIZE - 1) / WORK_SIZE;
    int w = width / factor, h = height / factor;
    float *gray = malloc(sizeof(float) * w * h);
    if (gray == NULL || w < 3 || h < 3) {
        free(rgba);
        free(gray);
        return -1;
    }
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            float sum = 0;
            for (int yy = y * factor; yy < (y + 1) * factor; yy++)
                for (int xx = x * factor; xx < (x + 1) * factor; xx++) {
                    const uint8_t *p = rgba + ((size_t) yy * width + xx) * 4;
                    sum += 0.299f * p[0] + 0.587f * p[1] + 0.114f * p[2];
                }
            gray[y * w + x] = sum / (factor * factor);
        }
    free(rgba);

    double quad[8];
    int have_quad = 0;
    jdoubleArray array = (*env)->GetObjectField(env, task, (*env)->GetFieldID(env, cls, side == 0 ? "mQuad0" : "mQuad1", "[D"));
    if (array != NULL && (*env)->GetArrayLength(env, array) >= 8) {
        (*env)->GetDoubleArrayRegion(env, array, 0, 8, quad);
        for (int i = 0; i < 8; i++) {
            quad[i] *= w;
            have_quad |= quad[i] != 0;
        }
    }
    double sum = 0, sum2 = 0;
    long n = 0;
    for (int y = 1; y < h - 1; y++)
        for (int x = 1; x < w - 1; x++) {
            if (have_quad && !quad_contains(quad, x, y))
                continue;
            const float *g = gray + y * w + x;
            double laplacian = g[-1] + g[1] + g[-w] + g[w] - 4 * g[0];
            sum += laplacian;
            sum2 += laplacian * laplacian;
            n++;
        }
    free(gray);
    if (n == 0)
        return -1;
    double mean = sum / n;
    return sum2 / n - mean * mean;
}

/* Returns 1 when the flashed picture (side 0) is the sharper; dFocus[0] gets the sharper one's
 * focus. */
JNIEXPORT jint JNICALL
Java_com_quatetix_bookscanner_common_util_MeasureFocusTask_MeasureFocus(JNIEnv *env, jobject thiz, jdoubleArray dFocus)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID cancel = (*env)->GetMethodID(env, cls, "CancelCallback", "()Z");
    jmethodID progress = (*env)->GetMethodID(env, cls, "ProgressCallback", "(I)Z");
    double flashed = focus(env, thiz, 0);
    if (stopped(env, thiz, cancel, progress, 50))
        return 0;
    double plain = focus(env, thiz, 1);
    if (stopped(env, thiz, cancel, progress, 100))
        return 0;
    int flashed_is_better = flashed > plain;
    jdouble best = flashed_is_better ? flashed : plain;
    if (best >= 0 && dFocus != NULL && (*env)->GetArrayLength(env, dFocus) > 0)
        (*env)->SetDoubleArrayRegion(env, dFocus, 0, 1, &best);
    native_log(env, NLOG_DEBUG, "MeasureFocus flashed %.1f, not flashed %.1f", flashed, plain);
    return flashed_is_better;
}
