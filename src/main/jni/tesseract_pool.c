/* Native of com.quatetix.bookscanner.common.util.TesseractPool: the binarised map of a page that
 * the background recognition finds regions in and hands to the OCR engine
 * (ProcessPreprocessPageRequestRunnable.ProcessImage). */
#include <jni.h>
#include "page_image.h"

/* Black text on white at the map size: the page divided by its local paper colour, which also
 * evens out uneven illumination, then thresholded (enhance's black and white mode). The
 * orientation is handed on to AllocScaledBitmapCallback. Returns 0 when done. */
JNIEXPORT jint JNICALL
Java_com_quatetix_bookscanner_common_util_TesseractPool_00024ProcessPreprocessPageRequestRunnable_ProcessImage(JNIEnv *env,
        jobject thiz, jint srcWidth, jint srcHeight, jint mapWidth, jint mapHeight, jboolean unevenIllumination,
        jint orientation, jdouble modifiedScaleFactor)
{
    return process_page_bitmap(env, thiz, mapWidth, mapHeight, orientation, 3, 0.0);
}
