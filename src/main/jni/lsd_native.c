/* Natives of com.quatetix.bookscanner.common.util.LsdNative: line segments and the page's corners
 * in a picture (LsdAsync.QuadDetection), the same for an open book with its spine
 * (LsdBookAsync.BookDetection), and a plausibility check of a quad (IsQuadGood).
 *
 * The picture is taken at most WORK_SIZE pixels on its long side. Segments come from a simplified
 * LSD: pixels with a strong gradient are grown into regions of one gradient direction, and each
 * elongated region gives the segment along its main axis. The page's sides are then the long
 * segments (joined where collinear, or the picture's border where the page is cut off) whose
 * quad is best supported by edge pixels along its four sides. Results are in the coordinates of
 * the task's mBmpWidth x mBmpHeight picture; the quad runs top left, top right, bottom right,
 * bottom left. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <android/bitmap.h>
#include "native_log.h"

#define WORK_SIZE 480
#define RHO 5.2f                 /* gradient magnitude below which a pixel carries no edge */
#define ANGLE_TOLERANCE 0.3927f  /* 22.5 degrees */
#define CANDIDATES 16            /* longest lines per direction tried as page sides */

typedef struct { double x1, y1, x2, y2; } seg_t;

typedef struct {
    double px, py, dx, dy;   /* a point and the unit direction */
    double t0;               /* parameter of the first sample inside the picture */
    int n;                   /* samples inside the picture */
    int *support;            /* cumulative count of samples with an edge across the line */
    int border;              /* the picture's own border: no edge needed */
} line_t;

typedef struct {
    JNIEnv *env;
    jobject task;
    jmethodID progress, cancel;
} callbacks_t;

typedef struct {
    int w, h;
    float *gray, *mag, *ang;
    uint8_t *long_edge;   /* pixels of the segments long enough to be a page side */
} image_t;

/* True once the task asks to stop: its CancelCallback answers true, or ProgressCallback false. */
static int stopped(callbacks_t *cb, int percent)
{
    JNIEnv *env = cb->env;
    if ((*env)->CallBooleanMethod(env, cb->task, cb->cancel) || (*env)->ExceptionCheck(env))
        return 1;
    return !(*env)->CallBooleanMethod(env, cb->task, cb->progress, (jint) percent) || (*env)->ExceptionCheck(env);
}

static int int_field(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

/* Box-averages a luminance plane of width x height (row stride = width) into the work image. */
static void shrink(const uint8_t *plane, int width, int height, image_t *img)
{
    for (int y = 0; y < img->h; y++)
        for (int x = 0; x < img->w; x++) {
            int x0 = x * width / img->w, x1 = (x + 1) * width / img->w;
            int y0 = y * height / img->h, y1 = (y + 1) * height / img->h;
            long sum = 0, n = 0;
            for (int yy = y0; yy < (y1 > y0 ? y1 : y0 + 1); yy++)
                for (int xx = x0; xx < (x1 > x0 ? x1 : x0 + 1); xx++, n++)
                    sum += plane[(size_t) yy * width + xx];
            img->gray[y * img->w + x] = (float) sum / n;
        }
}

/* The work image from a Bitmap (type 0, via AllocScaledBitmapCallback), NV21 (1) or
 * YUV_420_888 (2) whose luminance plane comes first. */
static int load_gray(JNIEnv *env, jobject task, jint type, jbyteArray array, jobject buffer, image_t *img)
{
    int width = int_field(env, task, "mBmpWidth"), height = int_field(env, task, "mBmpHeight");
    if (width <= 0 || height <= 0)
        return 0;
    double scale = width > height ? (double) WORK_SIZE / width : (double) WORK_SIZE / height;
    if (scale > 1)
        scale = 1;
    img->w = (int) (width * scale + 0.5);
    img->h = (int) (height * scale + 0.5);
    img->gray = malloc(sizeof(float) * img->w * img->h);
    if (img->gray == NULL)
        return 0;
    jclass cls = (*env)->GetObjectClass(env, task);
    if (type == 0) {
        jobject bitmap = (*env)->CallObjectMethod(env, task, (*env)->GetMethodID(env, cls, "AllocScaledBitmapCallback",
                "(III)Ljava/lang/Object;"), img->w, img->h, img->h);
        AndroidBitmapInfo info;
        uint8_t *pixels;
        if (bitmap == NULL || (*env)->ExceptionCheck(env) || AndroidBitmap_getInfo(env, bitmap, &info) != 0
                || info.format != ANDROID_BITMAP_FORMAT_RGBA_8888 || (int) info.width != img->w || (int) info.height != img->h
                || AndroidBitmap_lockPixels(env, bitmap, (void **) &pixels) != 0)
            return 0;
        for (int y = 0; y < img->h; y++)
            for (int x = 0; x < img->w; x++) {
                const uint8_t *p = pixels + (size_t) y * info.stride + x * 4;
                img->gray[y * img->w + x] = 0.299f * p[0] + 0.587f * p[1] + 0.114f * p[2];
            }
        AndroidBitmap_unlockPixels(env, bitmap);
        (*env)->CallVoidMethod(env, task, (*env)->GetMethodID(env, cls, "DiscardBitmapCallback", "(I)V"), 0);
        return !(*env)->ExceptionCheck(env);
    }
    if (type == 1 && array != NULL && (*env)->GetArrayLength(env, array) >= width * height) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
        shrink((const uint8_t *) bytes, width, height, img);
        (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
        return 1;
    }
    if (type == 2 && buffer != NULL) {
        const uint8_t *plane = (*env)->GetDirectBufferAddress(env, buffer);
        if (plane != NULL && (*env)->GetDirectBufferCapacity(env, buffer) >= (jlong) width * height) {
            shrink(plane, width, height, img);
            return 1;
        }
        jbyteArray backing = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env,
                (*env)->GetObjectClass(env, buffer), "array", "()[B"));
        if (!(*env)->ExceptionCheck(env) && backing != NULL)
            return load_gray(env, task, 1, backing, NULL, img);
        (*env)->ExceptionClear(env);
    }
    return 0;
}

/* Gaussian blur (1 4 6 4 1), then central-difference gradients. */
static int gradients(image_t *img)
{
    int w = img->w, h = img->h;
    float *tmp = malloc(sizeof(float) * w * h);
    img->mag = malloc(sizeof(float) * w * h);
    img->ang = malloc(sizeof(float) * w * h);
    if (tmp == NULL || img->mag == NULL || img->ang == NULL) {
        free(tmp);
        return 0;
    }
    static const float k[5] = {1 / 16.f, 4 / 16.f, 6 / 16.f, 4 / 16.f, 1 / 16.f};
    for (int pass = 0; pass < 2; pass++) {
        float *src = pass == 0 ? img->gray : tmp, *dst = pass == 0 ? tmp : img->gray;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float acc = 0;
                for (int i = -2; i <= 2; i++) {
                    int xx = pass == 0 ? x + i : x, yy = pass == 0 ? y : y + i;
                    xx = xx < 0 ? 0 : xx >= w ? w - 1 : xx;
                    yy = yy < 0 ? 0 : yy >= h ? h - 1 : yy;
                    acc += k[i + 2] * src[yy * w + xx];
                }
                dst[y * w + x] = acc;
            }
    }
    free(tmp);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int i = y * w + x;
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                img->mag[i] = 0;
                img->ang[i] = 0;
                continue;
            }
            float gx = (img->gray[i + 1] - img->gray[i - 1]) / 2, gy = (img->gray[i + w] - img->gray[i - w]) / 2;
            img->mag[i] = sqrtf(gx * gx + gy * gy);
            img->ang[i] = atan2f(gy, gx);
        }
    return 1;
}

static float angle_diff(float a, float b)
{
    float d = fabsf(a - b);
    while (d > (float) M_PI)
        d = fabsf(d - 2 * (float) M_PI);
    return d;
}

/* Grows regions of one gradient direction from the strongest pixels down and keeps each
 * elongated one as a segment; marks the pixels of those at least min_length long. */
static seg_t *segments(image_t *img, double min_length, int *count)
{
    int w = img->w, h = img->h, n = w * h, capacity = 256;
    int *order = malloc(sizeof(int) * n), *region = malloc(sizeof(int) * n), *bins = calloc(1025, sizeof(int));
    uint8_t *used = calloc(n, 1);
    seg_t *out = malloc(sizeof(seg_t) * capacity);
    img->long_edge = calloc(n, 1);
    *count = 0;
    if (!order || !region || !bins || !used || !out || !img->long_edge)
        goto done;
    float top = RHO;
    for (int i = 0; i < n; i++)
        if (img->mag[i] > top)
            top = img->mag[i];
    /* counting sort into 1024 bins, strongest first */
    int sorted = 0;
    for (int i = 0; i < n; i++)
        if (img->mag[i] > RHO)
            bins[(int) (1023 * (top - img->mag[i]) / (top - RHO + 1e-6f)) + 1]++;
    for (int b = 1; b <= 1024; b++)
        bins[b] += bins[b - 1];
    for (int i = 0; i < n; i++)
        if (img->mag[i] > RHO) {
            order[bins[(int) (1023 * (top - img->mag[i]) / (top - RHO + 1e-6f))]++] = i;
            sorted++;
        }
    for (int s = 0; s < sorted; s++) {
        int seed = order[s];
        if (used[seed])
            continue;
        int size = 0;
        double c = cos(img->ang[seed]), si = sin(img->ang[seed]);
        float theta = img->ang[seed];
        region[size++] = seed;
        used[seed] = 1;
        for (int r = 0; r < size; r++) {
            int x = region[r] % w, y = region[r] / w;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    int xx = x + dx, yy = y + dy, j = yy * w + xx;
                    if (xx < 0 || yy < 0 || xx >= w || yy >= h || used[j] || img->mag[j] <= RHO
                            || angle_diff(img->ang[j], theta) > ANGLE_TOLERANCE)
                        continue;
                    used[j] = 1;
                    region[size++] = j;
                    c += cos(img->ang[j]);
                    si += sin(img->ang[j]);
                    theta = (float) atan2(si, c);
                }
        }
        if (size < 10)
            continue;
        /* main axis of the region, weighted by gradient magnitude */
        double sw = 0, cx = 0, cy = 0, ixx = 0, iyy = 0, ixy = 0;
        for (int r = 0; r < size; r++) {
            double m = img->mag[region[r]];
            sw += m;
            cx += m * (region[r] % w);
            cy += m * (region[r] / w);
        }
        cx /= sw;
        cy /= sw;
        for (int r = 0; r < size; r++) {
            double m = img->mag[region[r]], dx = region[r] % w - cx, dy = region[r] / w - cy;
            ixx += m * dx * dx;
            iyy += m * dy * dy;
            ixy += m * dx * dy;
        }
        double phi = 0.5 * atan2(2 * ixy, ixx - iyy), ux = cos(phi), uy = sin(phi);
        double lo = 1e9, hi = -1e9, wlo = 1e9, whi = -1e9;
        for (int r = 0; r < size; r++) {
            double dx = region[r] % w - cx, dy = region[r] / w - cy, along = dx * ux + dy * uy, across = -dx * uy + dy * ux;
            lo = along < lo ? along : lo;
            hi = along > hi ? along : hi;
            wlo = across < wlo ? across : wlo;
            whi = across > whi ? across : whi;
        }
        if (hi - lo < 8 || hi - lo < 2.5 * (whi - wlo + 1))
            continue;
        for (int r = 0; r < size && hi - lo >= min_length; r++)
            img->long_edge[region[r]] = 1;
        if (*count == capacity) {
            seg_t *grown = realloc(out, sizeof(seg_t) * (capacity *= 2));
            if (grown == NULL)
                break;
            out = grown;
        }
        out[(*count)++] = (seg_t) { cx + lo * ux, cy + lo * uy, cx + hi * ux, cy + hi * uy };
    }
done:
    free(order);
    free(region);
    free(bins);
    free(used);
    return out;
}

static double seg_length(const seg_t *s)
{
    return hypot(s->x2 - s->x1, s->y2 - s->y1);
}

/* Joins each shorter segment into a longer one on nearly the same line; returns the count kept,
 * longest first. */
static int join_collinear(seg_t *segs, int count)
{
    for (int i = 0; i < count; i++)   /* insertion sort by length, descending */
        for (int j = i; j > 0 && seg_length(&segs[j]) > seg_length(&segs[j - 1]); j--) {
            seg_t t = segs[j];
            segs[j] = segs[j - 1];
            segs[j - 1] = t;
        }
    int kept = 0;
    for (int i = 0; i < count; i++) {
        seg_t *s = &segs[i];
        int joined = 0;
        for (int k = 0; k < kept && !joined; k++) {
            seg_t *l = &segs[k];
            double len = seg_length(l), ux = (l->x2 - l->x1) / len, uy = (l->y2 - l->y1) / len;
            double d1 = fabs(-(s->x1 - l->x1) * uy + (s->y1 - l->y1) * ux);
            double d2 = fabs(-(s->x2 - l->x1) * uy + (s->y2 - l->y1) * ux);
            double cosang = fabs(((s->x2 - s->x1) * ux + (s->y2 - s->y1) * uy) / seg_length(s));
            if (d1 > 3 || d2 > 3 || cosang < 0.9976)   /* 4 degrees */
                continue;
            double t1 = (s->x1 - l->x1) * ux + (s->y1 - l->y1) * uy, t2 = (s->x2 - l->x1) * ux + (s->y2 - l->y1) * uy;
            double lo = fmin(0, fmin(t1, t2)), hi = fmax(len, fmax(t1, t2));
            double ox = l->x1, oy = l->y1;
            *l = (seg_t) { ox + lo * ux, oy + lo * uy, ox + hi * ux, oy + hi * uy };
            joined = 1;
        }
        if (!joined)
            segs[kept++] = *s;
    }
    return kept;
}

/* Is there an edge of a long segment across the line within 2 pixels of (x, y)? Short ones, such
 * as the letters of a line of text, are no page side. */
static int edge_near(const image_t *img, const line_t *l, double x, double y)
{
    float normal = (float) atan2(l->dx, -l->dy);
    for (int o = -2; o <= 2; o++) {
        int xx = (int) lround(x - o * l->dy), yy = (int) lround(y + o * l->dx);
        if (xx < 0 || yy < 0 || xx >= img->w || yy >= img->h)
            continue;
        int i = yy * img->w + xx;
        if (img->long_edge[i] && (angle_diff(img->ang[i], normal) < ANGLE_TOLERANCE
                || angle_diff(img->ang[i], normal + (float) M_PI) < ANGLE_TOLERANCE))
            return 1;
    }
    return 0;
}

/* The line through a segment, with the cumulative edge support of its samples in the picture. */
static int make_line(const image_t *img, double x1, double y1, double x2, double y2, int border, line_t *l)
{
    double len = hypot(x2 - x1, y2 - y1);
    *l = (line_t) { x1, y1, (x2 - x1) / len, (y2 - y1) / len, 0, 0, NULL, border };
    double lo = -1e9, hi = 1e9;   /* clip the line to the picture */
    double bounds[2][2] = {{0, img->w - 1}, {0, img->h - 1}}, p[2] = {x1, y1}, d[2] = {l->dx, l->dy};
    for (int a = 0; a < 2; a++) {
        if (fabs(d[a]) < 1e-9)
            continue;
        double ta = (bounds[a][0] - p[a]) / d[a], tb = (bounds[a][1] - p[a]) / d[a];
        lo = fmax(lo, fmin(ta, tb));
        hi = fmin(hi, fmax(ta, tb));
    }
    if (hi <= lo)
        return 0;
    l->t0 = lo;
    l->n = (int) (hi - lo) + 1;
    l->support = malloc(sizeof(int) * (l->n + 1));
    if (l->support == NULL)
        return 0;
    l->support[0] = 0;
    for (int i = 0; i < l->n; i++)
        l->support[i + 1] = l->support[i] + (!border && edge_near(img, l, x1 + (lo + i) * l->dx, y1 + (lo + i) * l->dy));
    return 1;
}

static double param(const line_t *l, double x, double y)
{
    return (x - l->px) * l->dx + (y - l->py) * l->dy;
}

/* Score of the side of line l between two corners: supported samples less half the others; a
 * border side counts nothing either way. */
static double side_score(const line_t *l, double xa, double ya, double xb, double yb)
{
    if (l->border)
        return 0;
    double ta = param(l, xa, ya) - l->t0, tb = param(l, xb, yb) - l->t0;
    if (ta > tb) {
        double t = ta;
        ta = tb;
        tb = t;
    }
    int ia = ta < 0 ? 0 : ta > l->n ? l->n : (int) ta, ib = tb < 0 ? 0 : tb > l->n ? l->n : (int) tb;
    double supported = l->support[ib] - l->support[ia];
    return supported - 0.5 * ((tb - ta) - supported);
}

static int intersect(const line_t *a, const line_t *b, double *x, double *y)
{
    double det = a->dx * b->dy - a->dy * b->dx;
    if (fabs(det) < 0.2)   /* closer than about 12 degrees: no corner */
        return 0;
    double t = ((b->px - a->px) * b->dy - (b->py - a->py) * b->dx) / det;
    *x = a->px + t * a->dx;
    *y = a->py + t * a->dy;
    return 1;
}

/* Convex, clockwise on screen (top left, top right, bottom right, bottom left), big enough. */
static int plausible(const double *q, double width, double height, double min_area, double margin)
{
    double area = 0;
    for (int i = 0; i < 4; i++) {
        const double *a = q + 2 * i, *b = q + 2 * ((i + 1) % 4), *c = q + 2 * ((i + 2) % 4);
        if ((b[0] - a[0]) * (c[1] - b[1]) - (b[1] - a[1]) * (c[0] - b[0]) <= 0)
            return 0;
        if (a[0] < -margin || a[1] < -margin || a[0] > width - 1 + margin || a[1] > height - 1 + margin)
            return 0;
        area += a[0] * b[1] - b[0] * a[1];
    }
    return area / 2 >= min_area;
}

typedef struct {
    double corners[8];   /* work image coordinates */
    const line_t *sides[4];   /* top, right, bottom, left */
    double score;
} page_quad_t;

/* The best supported page quad from the candidate lines; prev (work coordinates, or NULL) earns
 * a quad close to it a small bonus, so a steady picture keeps its quad. */
static int best_quad(const image_t *img, line_t *hl, int nh, line_t *vl, int nv, const double *prev, page_quad_t *best)
{
    best->score = 0;
    double diagonal = hypot(img->w, img->h);
    for (int t = 0; t < nh; t++)
        for (int b = 0; b < nh; b++)
            for (int l = 0; l < nv; l++)
                for (int r = 0; r < nv; r++) {
                    if (t == b || l == r)
                        continue;
                    double q[8];
                    if (!intersect(&hl[t], &vl[l], &q[0], &q[1]) || !intersect(&hl[t], &vl[r], &q[2], &q[3])
                            || !intersect(&hl[b], &vl[r], &q[4], &q[5]) || !intersect(&hl[b], &vl[l], &q[6], &q[7])
                            || !plausible(q, img->w, img->h, 0.1 * img->w * img->h, 0.05 * diagonal)
                            || q[1] + q[3] >= q[5] + q[7] || q[0] + q[6] >= q[2] + q[4])
                        continue;
                    double score = side_score(&hl[t], q[0], q[1], q[2], q[3]) + side_score(&vl[r], q[2], q[3], q[4], q[5])
                            + side_score(&hl[b], q[4], q[5], q[6], q[7]) + side_score(&vl[l], q[6], q[7], q[0], q[1]);
                    if (prev != NULL) {
                        double far = 0;
                        for (int i = 0; i < 4; i++)
                            far = fmax(far, hypot(q[2 * i] - prev[2 * i], q[2 * i + 1] - prev[2 * i + 1]));
                        if (far < 0.05 * diagonal)
                            score *= 1.1;
                    }
                    if (score > best->score) {
                        best->score = score;
                        memcpy(best->corners, q, sizeof q);
                        best->sides[0] = &hl[t];
                        best->sides[1] = &vl[r];
                        best->sides[2] = &hl[b];
                        best->sides[3] = &vl[l];
                    }
                }
    return best->score > 0;
}

/* Root mean square distance, in work pixels, from the quad's detected sides to the strongest
 * edge within 3 pixels across them. */
static double fit_error(const image_t *img, const page_quad_t *q)
{
    double sum = 0;
    long n = 0;
    for (int s = 0; s < 4; s++) {
        const line_t *l = q->sides[s];
        if (l->border)
            continue;
        const double *a = q->corners + 2 * s, *b = q->corners + 2 * ((s + 1) % 4);
        double len = hypot(b[0] - a[0], b[1] - a[1]);
        for (double t = 0; t < len; t += 1) {
            double x = a[0] + (b[0] - a[0]) * t / len, y = a[1] + (b[1] - a[1]) * t / len;
            float strongest = RHO;
            int at = 99;
            for (int o = -3; o <= 3; o++) {
                int xx = (int) lround(x - o * l->dy), yy = (int) lround(y + o * l->dx);
                if (xx >= 0 && yy >= 0 && xx < img->w && yy < img->h && img->mag[yy * img->w + xx] > strongest) {
                    strongest = img->mag[yy * img->w + xx];
                    at = o;
                }
            }
            if (at != 99) {
                sum += at * at;
                n++;
            }
        }
    }
    return n ? sqrt(sum / n) : 0;
}

typedef struct {
    image_t img;
    seg_t *segs;
    int nsegs;
    line_t lines[2][CANDIDATES + 2];   /* near-horizontal, near-vertical */
    int nlines[2];
    double scale;                      /* task picture pixels per work pixel */
    page_quad_t quad;
    int found;
} detection_t;

static void release(detection_t *d)
{
    for (int k = 0; k < 2; k++)
        for (int i = 0; i < d->nlines[k]; i++)
            free(d->lines[k][i].support);
    free(d->segs);
    free(d->img.gray);
    free(d->img.mag);
    free(d->img.ang);
    free(d->img.long_edge);
}

/* The picture the last detection read, for BitmapNative.isQuadBlurred. */
static pthread_mutex_t last_lock = PTHREAD_MUTEX_INITIALIZER;
static float *last_gray;
static int last_w, last_h, last_picture_w, last_picture_h;

static void keep_picture(const image_t *img, int picture_w, int picture_h)
{
    float *copy = malloc(sizeof(float) * img->w * img->h);
    if (copy != NULL)
        memcpy(copy, img->gray, sizeof(float) * img->w * img->h);
    pthread_mutex_lock(&last_lock);
    free(last_gray);
    last_gray = copy;
    last_w = img->w;
    last_h = img->h;
    last_picture_w = picture_w;
    last_picture_h = picture_h;
    pthread_mutex_unlock(&last_lock);
}

float *last_detection_picture(int *work_width, int *work_height, int *picture_width, int *picture_height)
{
    pthread_mutex_lock(&last_lock);
    float *copy = last_gray != NULL ? malloc(sizeof(float) * last_w * last_h) : NULL;
    if (copy != NULL) {
        memcpy(copy, last_gray, sizeof(float) * last_w * last_h);
        *work_width = last_w;
        *work_height = last_h;
        *picture_width = last_picture_w;
        *picture_height = last_picture_h;
    }
    pthread_mutex_unlock(&last_lock);
    return copy;
}

/* Segments and page quad; 0 when the picture cannot be read or the task stopped. */
static int detect(callbacks_t *cb, jint type, jbyteArray array, jobject buffer, const jint *prev_quad, detection_t *d)
{
    JNIEnv *env = cb->env;
    memset(d, 0, sizeof *d);
    if (!load_gray(env, cb->task, type, array, buffer, &d->img))
        return 0;
    keep_picture(&d->img, int_field(env, cb->task, "mBmpWidth"), int_field(env, cb->task, "mBmpHeight"));
    if (stopped(cb, 10) || !gradients(&d->img) || stopped(cb, 30))
        return 0;
    d->scale = (double) int_field(env, cb->task, "mBmpWidth") / d->img.w;
    double min_length = 0.08 * (d->img.w < d->img.h ? d->img.w : d->img.h);
    d->segs = segments(&d->img, min_length, &d->nsegs);
    if (d->segs == NULL || d->img.long_edge == NULL || stopped(cb, 60))
        return 0;
    seg_t *joined = malloc(sizeof(seg_t) * (d->nsegs + 1));
    if (joined == NULL)
        return 0;
    memcpy(joined, d->segs, sizeof(seg_t) * d->nsegs);
    int njoined = join_collinear(joined, d->nsegs);
    for (int i = 0; i < njoined && seg_length(&joined[i]) >= min_length; i++) {
        seg_t *s = &joined[i];
        int vertical = fabs(s->y2 - s->y1) > fabs(s->x2 - s->x1);
        if (d->nlines[vertical] < CANDIDATES && make_line(&d->img, s->x1, s->y1, s->x2, s->y2, 0, &d->lines[vertical][d->nlines[vertical]]))
            d->nlines[vertical]++;
    }
    free(joined);
    double w = d->img.w - 1, h = d->img.h - 1;
    make_line(&d->img, 0, 0, w, 0, 1, &d->lines[0][d->nlines[0]++]);
    make_line(&d->img, 0, h, w, h, 1, &d->lines[0][d->nlines[0]++]);
    make_line(&d->img, 0, 0, 0, h, 1, &d->lines[1][d->nlines[1]++]);
    make_line(&d->img, w, 0, w, h, 1, &d->lines[1][d->nlines[1]++]);
    double prev[8];
    int have_prev = prev_quad != NULL;
    for (int i = 0; i < 8 && have_prev; i++) {
        have_prev = prev_quad[i] >= 0;
        prev[i] = prev_quad[i] / d->scale;
    }
    d->found = best_quad(&d->img, d->lines[0], d->nlines[0], d->lines[1], d->nlines[1], have_prev ? prev : NULL, &d->quad);
    return !stopped(cb, 90);
}

static jdoubleArray edges_array(JNIEnv *env, const detection_t *d)
{
    jdoubleArray edges = (*env)->NewDoubleArray(env, d->nsegs * 4);
    for (int i = 0; i < d->nsegs; i++) {
        const seg_t *s = &d->segs[i];
        jdouble v[4] = { s->x1 * d->scale, s->y1 * d->scale, s->x2 * d->scale, s->y2 * d->scale };
        (*env)->SetDoubleArrayRegion(env, edges, i * 4, 4, v);
    }
    return edges;
}

static jobject boxed_double(JNIEnv *env, double value)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Double");
    return (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "valueOf", "(D)Ljava/lang/Double;"), value);
}

static double clampd(double v, double lo, double hi)
{
    return v < lo ? lo : v > hi ? hi : v;
}

static callbacks_t callbacks(JNIEnv *env, jobject task)
{
    jclass cls = (*env)->GetObjectClass(env, task);
    return (callbacks_t) { env, task, (*env)->GetMethodID(env, cls, "ProgressCallback", "(I)Z"),
            (*env)->GetMethodID(env, cls, "CancelCallback", "()Z") };
}

/* Returns {double[] edges (x1, y1, x2, y2 each), int[] quad (8) or null, Double error or null}. */
JNIEXPORT jobjectArray JNICALL
Java_com_quatetix_bookscanner_common_util_LsdNative_00024LsdAsync_QuadDetection(JNIEnv *env, jobject thiz,
        jint type, jbyteArray array, jobject buffer)
{
    callbacks_t cb = callbacks(env, thiz);
    jobjectArray out = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/Object"), NULL);
    jintArray prev_array = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mPrevQuad", "[I"));
    jint prev[8];
    int have_prev = prev_array != NULL && (*env)->GetArrayLength(env, prev_array) >= 8;
    if (have_prev)
        (*env)->GetIntArrayRegion(env, prev_array, 0, 8, prev);
    detection_t d;
    if (detect(&cb, type, array, buffer, have_prev ? prev : NULL, &d) && !(*env)->ExceptionCheck(env)) {
        (*env)->SetObjectArrayElement(env, out, 0, edges_array(env, &d));
        if (d.found) {
            int width = int_field(env, thiz, "mBmpWidth"), height = int_field(env, thiz, "mBmpHeight");
            jint quad[8];
            for (int i = 0; i < 4; i++) {
                quad[2 * i] = (jint) lround(clampd(d.quad.corners[2 * i] * d.scale, 0, width - 1));
                quad[2 * i + 1] = (jint) lround(clampd(d.quad.corners[2 * i + 1] * d.scale, 0, height - 1));
            }
            jintArray quad_array = (*env)->NewIntArray(env, 8);
            (*env)->SetIntArrayRegion(env, quad_array, 0, 8, quad);
            (*env)->SetObjectArrayElement(env, out, 1, quad_array);
            (*env)->SetObjectArrayElement(env, out, 2, boxed_double(env, fit_error(&d.img, &d.quad) * d.scale));
        }
        native_log(env, NLOG_DEBUG, "QuadDetection %dx%d: %d segments, quad %d", d.img.w, d.img.h, d.nsegs, d.found);
    }
    release(&d);
    return out;
}

/* Mean luminance along the line from (x1, y1) to (x2, y2). */
static double line_mean(const image_t *img, double x1, double y1, double x2, double y2)
{
    double sum = 0;
    for (int i = 0; i <= 100; i++) {
        int x = (int) lround(x1 + (x2 - x1) * i / 100), y = (int) lround(y1 + (y2 - y1) * i / 100);
        sum += img->gray[(int) clampd(y, 0, img->h - 1) * img->w + (int) clampd(x, 0, img->w - 1)];
    }
    return sum / 101;
}

/* An open book: the page quad as above, split at the spine, the darkest line from the middle of
 * the top side to the middle of the bottom side. Returns {double[] edges, double[] six corners
 * (top left, spine top, top right, bottom right, spine bottom, bottom left), double[] two inner
 * points of each of the four page edges (top left, top right, bottom right, bottom left), boolean[4]
 * whether an edge is curved (never: edges are taken as straight), Double error}; nulls where no
 * book was found. */
JNIEXPORT jobjectArray JNICALL
Java_com_quatetix_bookscanner_common_util_LsdNative_00024LsdBookAsync_BookDetection(JNIEnv *env, jobject thiz,
        jint type, jbyteArray array, jobject buffer)
{
    callbacks_t cb = callbacks(env, thiz);
    jobjectArray out = (*env)->NewObjectArray(env, 5, (*env)->FindClass(env, "java/lang/Object"), NULL);
    detection_t d;
    if (detect(&cb, type, array, buffer, NULL, &d) && !(*env)->ExceptionCheck(env)) {
        (*env)->SetObjectArrayElement(env, out, 0, edges_array(env, &d));
        if (d.found) {
            const double *q = d.quad.corners;
            double best = 1e9, spine[4] = {0};
            for (int u = 30; u <= 70; u++)
                for (int v = u - 8; v <= u + 8; v++) {
                    double tx = q[0] + (q[2] - q[0]) * u / 100, ty = q[1] + (q[3] - q[1]) * u / 100;
                    double bx = q[6] + (q[4] - q[6]) * v / 100, by = q[7] + (q[5] - q[7]) * v / 100;
                    double mean = line_mean(&d.img, tx, ty, bx, by);
                    if (mean < best) {
                        best = mean;
                        spine[0] = tx, spine[1] = ty, spine[2] = bx, spine[3] = by;
                    }
                }
            double six[12] = { q[0], q[1], spine[0], spine[1], q[2], q[3], q[4], q[5], spine[2], spine[3], q[6], q[7] };
            double points[12], arcs[16];
            for (int i = 0; i < 12; i++)
                points[i] = six[i] * d.scale;
            static const int ends[4][2] = {{0, 1}, {1, 2}, {3, 4}, {4, 5}};
            for (int e = 0; e < 4; e++)
                for (int k = 0; k < 2; k++)
                    for (int c = 0; c < 2; c++)
                        arcs[e * 4 + k * 2 + c] = points[ends[e][0] * 2 + c]
                                + (points[ends[e][1] * 2 + c] - points[ends[e][0] * 2 + c]) * (k + 1) / 3;
            jdoubleArray corners = (*env)->NewDoubleArray(env, 12), edges = (*env)->NewDoubleArray(env, 16);
            jbooleanArray curved = (*env)->NewBooleanArray(env, 4);
            (*env)->SetDoubleArrayRegion(env, corners, 0, 12, points);
            (*env)->SetDoubleArrayRegion(env, edges, 0, 16, arcs);
            (*env)->SetObjectArrayElement(env, out, 1, corners);
            (*env)->SetObjectArrayElement(env, out, 2, edges);
            (*env)->SetObjectArrayElement(env, out, 3, curved);
            (*env)->SetObjectArrayElement(env, out, 4, boxed_double(env, fit_error(&d.img, &d.quad) * d.scale));
        }
    }
    release(&d);
    return out;
}

/* A quad (x0, y0 .. x3, y3) is good when it is convex, lies in the width x height picture, covers
 * a tenth of it, and each of its corners is between 45 and 135 degrees. */
JNIEXPORT jboolean JNICALL
Java_com_quatetix_bookscanner_common_util_LsdNative_IsQuadGood(JNIEnv *env, jclass clazz, jint width, jint height, jintArray quad)
{
    if (quad == NULL || (*env)->GetArrayLength(env, quad) < 8)
        return JNI_FALSE;
    jint v[8];
    (*env)->GetIntArrayRegion(env, quad, 0, 8, v);
    double q[8];
    for (int i = 0; i < 8; i++)
        q[i] = v[i];
    if (!plausible(q, width, height, 0.1 * width * height, 0))
        return JNI_FALSE;
    for (int i = 0; i < 4; i++) {
        const double *a = q + 2 * ((i + 3) % 4), *b = q + 2 * i, *c = q + 2 * ((i + 1) % 4);
        double cosine = ((a[0] - b[0]) * (c[0] - b[0]) + (a[1] - b[1]) * (c[1] - b[1]))
                / (hypot(a[0] - b[0], a[1] - b[1]) * hypot(c[0] - b[0], c[1] - b[1]));
        if (fabs(cosine) > 0.7072)
            return JNI_FALSE;
    }
    return JNI_TRUE;
}
