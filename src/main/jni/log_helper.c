/* Natives of com.quatetix.bookscanner.common.LogHelper: native code logs through a LogHelper
 * made by LogHelper.instantiateLogOfNativeLib for this library. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include "native_log.h"

static jobject native_logger;   /* global ref to the library's LogHelper */

JNIEXPORT void JNICALL
Java_com_quatetix_bookscanner_common_LogHelper_deployLogOfNativeLib(JNIEnv *env, jclass clazz)
{
    if (native_logger != NULL)
        return;
    jmethodID make = (*env)->GetStaticMethodID(env, clazz, "instantiateLogOfNativeLib",
            "(Ljava/lang/String;)Lcom/quatetix/bookscanner/common/LogHelper;");
    if (make == NULL)
        return;
    jstring name = (*env)->NewStringUTF(env, "jpeg-turbo");
    jobject logger = (*env)->CallStaticObjectMethod(env, clazz, make, name);
    (*env)->DeleteLocalRef(env, name);
    if ((*env)->ExceptionCheck(env) || logger == NULL)
        return;
    native_logger = (*env)->NewGlobalRef(env, logger);
    (*env)->DeleteLocalRef(env, logger);
    native_log(env, NLOG_INFO, "native logging deployed");
}

void native_log(JNIEnv *env, char level, const char *fmt, ...)
{
    if (native_logger == NULL || env == NULL || (*env)->ExceptionCheck(env))
        return;
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    char name[2] = { level, 0 };
    jclass cls = (*env)->GetObjectClass(env, native_logger);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)V");
    if (m != NULL) {
        jstring text = (*env)->NewStringUTF(env, line);
        (*env)->CallVoidMethod(env, native_logger, m, text);
        (*env)->DeleteLocalRef(env, text);
    }
    (*env)->DeleteLocalRef(env, cls);
}
