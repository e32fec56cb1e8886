/* Page image helpers shared by the natives: threshold_native.c's and ocr_page_fragment.c's. */
#ifndef PAGE_IMAGE_H
#define PAGE_IMAGE_H

#include <jni.h>
#include <stdint.h>

/* A Java task's ProgressCallback (I)Z and CancelCallback ()Z; both answer true to go on. */
typedef struct {
    JNIEnv *env;
    jobject task;
    jmethodID progress, cancel;
} callbacks_t;

/* Copies an RGBA_8888 bitmap's pixels into a new tightly packed buffer; NULL if not possible. */
uint8_t *read_rgba(JNIEnv *env, jobject bitmap, int *width, int *height);

/* Copies the packed pixels into an RGBA_8888 bitmap of the same size; 0 if not possible. */
int write_rgba(JNIEnv *env, jobject bitmap, const uint8_t *rgba, int width, int height);

/* Otsu's threshold of a 256-bin histogram. */
int otsu(const long *hist);

/* Enhances rgba in place for the mode (0 original, 1 white balance, 2 magic, 3 black and white,
 * 4 gray); state (>= 2 bytes, zeros when not measured yet) keeps the threshold and ink level.
 * Returns 0, -2 when the task stopped it, -3 out of memory. */
int enhance(callbacks_t *cb, uint8_t *rgba, int width, int height, int mode, double brightness, uint8_t *state);

/* (ocr_page_fragment.c) Enhances the bitmap that the task's AllocScaledBitmapCallback(width,
 * height, scaled_arg) hands out into the one its AllocBitmapCallback makes, telling it by
 * DiscardBitmapCallback when the source is read. Returns 0, -1 no source, -2 stopped by the task,
 * -3 out of memory. */
int process_page_bitmap(JNIEnv *env, jobject task, int width, int height, int scaled_arg, int mode, double brightness);

/* (crop_book_apply_task.c) Action id of the book rectification running now, and of the one asked
 * to stop (-1 for none). */
extern volatile int crop_book_running_action, crop_book_cancelled_action;

/* (lsd_native.c) A copy of the luminance of the picture the last page detection read (at work
 * size, before smoothing), with the work size and the picture's own size; NULL when there is none
 * or out of memory. The caller frees it. */
float *last_detection_picture(int *work_width, int *work_height, int *picture_width, int *picture_height);

/* (bitmap_native.c) Is (x, y) inside the convex quad q (x0, y0 .. x3, y3, either winding)? */
int quad_contains(const double *q, double x, double y);

#endif
