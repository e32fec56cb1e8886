/* Natives of com.quatetix.bookscanner.controller.ImageRectifier: a page warped flat from the
 * picture into the output bitmap, from its four corners (RectifyNative: the perspective that maps
 * the source corners onto the destination corners) or from the outline of one page of an open
 * book (RectifyBookNative). Pixels are sampled bilinearly; outside the picture they are white. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <android/bitmap.h>
#include "native_log.h"
#include "page_image.h"

/* Solves the n x n system a x = b (a row-major, n <= 8) in place; 0 when it is singular. */
static int solve(double *a, double *b, int n)
{
    for (int c = 0; c < n; c++) {
        int pivot = c;
        for (int r = c + 1; r < n; r++)
            if (fabs(a[r * n + c]) > fabs(a[pivot * n + c]))
                pivot = r;
        if (fabs(a[pivot * n + c]) < 1e-12)
            return 0;
        for (int k = 0; k < n; k++) {
            double t = a[c * n + k];
            a[c * n + k] = a[pivot * n + k];
            a[pivot * n + k] = t;
        }
        double t = b[c];
        b[c] = b[pivot];
        b[pivot] = t;
        for (int r = 0; r < n; r++) {
            if (r == c)
                continue;
            double f = a[r * n + c] / a[c * n + c];
            for (int k = c; k < n; k++)
                a[r * n + k] -= f * a[c * n + k];
            b[r] -= f * b[c];
        }
    }
    for (int c = 0; c < n; c++)
        b[c] /= a[c * n + c];
    return 1;
}

/* The homography h (h[8] = 1) that maps the four points from[] onto to[] (x, y pairs). */
static int homography(const float *from, const float *to, double *h)
{
    double a[64], b[8];
    for (int i = 0; i < 4; i++) {
        double x = from[2 * i], y = from[2 * i + 1], u = to[2 * i], v = to[2 * i + 1];
        double r1[8] = { x, y, 1, 0, 0, 0, -u * x, -u * y }, r2[8] = { 0, 0, 0, x, y, 1, -v * x, -v * y };
        for (int k = 0; k < 8; k++) {
            a[2 * i * 8 + k] = r1[k];
            a[(2 * i + 1) * 8 + k] = r2[k];
        }
        b[2 * i] = u;
        b[2 * i + 1] = v;
    }
    if (!solve(a, b, 8))
        return 0;
    for (int k = 0; k < 8; k++)
        h[k] = b[k];
    h[8] = 1;
    return 1;
}

/* The picture's colour at (x, y), bilinear; white outside it. */
static void sample(const uint8_t *rgba, int width, int height, double x, double y, uint8_t *out)
{
    if (x < 0 || y < 0 || x > width - 1 || y > height - 1) {
        out[0] = out[1] = out[2] = out[3] = 255;
        return;
    }
    int x0 = (int) x, y0 = (int) y, x1 = x0 + 1 < width ? x0 + 1 : x0, y1 = y0 + 1 < height ? y0 + 1 : y0;
    double fx = x - x0, fy = y - y0;
    const uint8_t *p00 = rgba + ((size_t) y0 * width + x0) * 4, *p10 = rgba + ((size_t) y0 * width + x1) * 4;
    const uint8_t *p01 = rgba + ((size_t) y1 * width + x0) * 4, *p11 = rgba + ((size_t) y1 * width + x1) * 4;
    for (int c = 0; c < 4; c++)
        out[c] = (uint8_t) lround((p00[c] * (1 - fx) + p10[c] * fx) * (1 - fy) + (p01[c] * (1 - fx) + p11[c] * fx) * fy);
}

/* Returns 0, -1 when a bitmap cannot be read or written or the corners give no warp, -3 when out
 * of memory (e.g. the output bitmap could not be made). */
JNIEXPORT jint JNICALL
Java_com_quatetix_bookscanner_controller_ImageRectifier_RectifyNative(JNIEnv *env, jclass clazz,
        jobject input, jobject output, jfloatArray srcPoints, jfloatArray dstPoints)
{
    if (output == NULL)
        return -3;
    AndroidBitmapInfo info;
    if (input == NULL || srcPoints == NULL || dstPoints == NULL || AndroidBitmap_getInfo(env, output, &info) != 0)
        return -1;
    float src[8], dst[8];
    (*env)->GetFloatArrayRegion(env, srcPoints, 0, 8, src);
    (*env)->GetFloatArrayRegion(env, dstPoints, 0, 8, dst);
    double h[9];
    if ((*env)->ExceptionCheck(env) || !homography(dst, src, h))
        return -1;
    int width, height, ow = (int) info.width, oh = (int) info.height;
    uint8_t *rgba = read_rgba(env, input, &width, &height);
    uint8_t *out = malloc((size_t) ow * oh * 4);
    if (rgba == NULL || out == NULL) {
        free(rgba);
        free(out);
        return rgba == NULL ? -1 : -3;
    }
    for (int y = 0; y < oh; y++)
        for (int x = 0; x < ow; x++) {
            double w = h[6] * x + h[7] * y + h[8];
            sample(rgba, width, height, (h[0] * x + h[1] * y + h[2]) / w, (h[3] * x + h[4] * y + h[5]) / w,
                    out + ((size_t) y * ow + x) * 4);
        }
    int written = write_rgba(env, output, out, ow, oh);
    native_log(env, NLOG_DEBUG, "RectifyNative %dx%d -> %dx%d", width, height, ow, oh);
    free(rgba);
    free(out);
    return written ? 0 : -1;
}

/* A point of a page edge from p0 to p3 at t: the cubic curve through the control points c1 and c2
 * when the edge is curved, else the straight line. */
static void edge_point(const double *p0, const double *c1, const double *c2, const double *p3, int curved, double t,
        double *out)
{
    for (int k = 0; k < 2; k++) {
        double s = 1 - t;
        out[k] = curved ? s * s * s * p0[k] + 3 * s * s * t * c1[k] + 3 * s * t * t * c2[k] + t * t * t * p3[k]
                : p0[k] + (p3[k] - p0[k]) * t;
    }
}

/* book_points: six corners (top left, spine top, top right, bottom right, spine bottom, bottom
 * left); edges: two control points per page edge (top left, top right, bottom right, bottom left
 * page edge, each running from its first to its second corner in that order); flags: whether an
 * edge is curved; all in source_width x source_height coordinates. outer_page (Java passes
 * useOuterEdges) takes the left page, corners 0, 1, 4, 5, else the right page, corners 1 to 4.
 * Each output column follows the page from its top edge straight down to its bottom edge.
 * Returns 0, -1 when a bitmap cannot be read or written, -2 when CropBookApplyTask cancelled this
 * action, -3 when out of memory. */
JNIEXPORT jint JNICALL
Java_com_quatetix_bookscanner_controller_ImageRectifier_RectifyBookNative(JNIEnv *env, jclass clazz,
        jobject input, jobject output, jfloatArray bookPoints, jfloatArray bookPageCorners, jintArray flags,
        jint source_width, jint source_height, jint output_width, jint output_height, jboolean outer_page, jint actionId)
{
    crop_book_running_action = actionId;
    if (output == NULL)
        return -3;
    if (input == NULL || bookPoints == NULL || bookPageCorners == NULL || flags == NULL || source_width <= 0 || source_height <= 0)
        return -1;
    float corners_f[12], edges_f[16];
    jint curved[4];
    (*env)->GetFloatArrayRegion(env, bookPoints, 0, 12, corners_f);
    (*env)->GetFloatArrayRegion(env, bookPageCorners, 0, 16, edges_f);
    (*env)->GetIntArrayRegion(env, flags, 0, 4, curved);
    if ((*env)->ExceptionCheck(env))
        return -1;
    int width, height;
    uint8_t *rgba = read_rgba(env, input, &width, &height);
    uint8_t *out = malloc((size_t) output_width * output_height * 4);
    if (rgba == NULL || out == NULL) {
        free(rgba);
        free(out);
        return rgba == NULL ? -1 : -3;
    }
    /* corners and control points in picture pixels */
    double c[6][2], e[4][2][2], sx = (double) width / source_width, sy = (double) height / source_height;
    for (int i = 0; i < 6; i++) {
        c[i][0] = corners_f[2 * i] * sx;
        c[i][1] = corners_f[2 * i + 1] * sy;
    }
    for (int i = 0; i < 4; i++)
        for (int k = 0; k < 2; k++) {
            e[i][k][0] = edges_f[4 * i + 2 * k] * sx;
            e[i][k][1] = edges_f[4 * i + 2 * k + 1] * sy;
        }
    /* top edge from left to right, bottom edge from left to right (its controls in reverse) */
    int top = outer_page ? 0 : 1, bottom = outer_page ? 3 : 2;
    const double *t0 = c[outer_page ? 0 : 1], *t1 = c[outer_page ? 1 : 2];
    const double *b0 = c[outer_page ? 5 : 4], *b1 = c[outer_page ? 4 : 3];
    int code = 0;
    for (int y = 0; y < output_height && code == 0; y++) {
        if (crop_book_cancelled_action == actionId) {
            code = -2;
            break;
        }
        double v = (y + 0.5) / output_height;
        for (int x = 0; x < output_width; x++) {
            double u = (x + 0.5) / output_width, pt[2], pb[2];
            edge_point(t0, e[top][0], e[top][1], t1, curved[top], u, pt);
            edge_point(b0, e[bottom][1], e[bottom][0], b1, curved[bottom], u, pb);
            sample(rgba, width, height, pt[0] + (pb[0] - pt[0]) * v, pt[1] + (pb[1] - pt[1]) * v,
                    out + ((size_t) y * output_width + x) * 4);
        }
    }
    if (code == 0 && !write_rgba(env, output, out, output_width, output_height))
        code = -1;
    native_log(env, NLOG_DEBUG, "RectifyBookNative action %d %s page -> %dx%d: %d", actionId, outer_page ? "left" : "right",
            output_width, output_height, code);
    free(rgba);
    free(out);
    return code;
}
