/* Native of com.quatetix.bookscanner.controller.CropBookApplyTask: CancelCropBookApply asks the
 * book rectification running now (ImageRectifier.RectifyBookNative, known by its action id) to
 * stop; a later action is not affected. */
#include <jni.h>
#include "page_image.h"

volatile int crop_book_running_action = -1;
volatile int crop_book_cancelled_action = -1;

JNIEXPORT void JNICALL
Java_com_quatetix_bookscanner_controller_CropBookApplyTask_CancelCropBookApply(JNIEnv *env, jobject thiz)
{
    crop_book_cancelled_action = crop_book_running_action;
}
