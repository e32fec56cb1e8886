/* Logging from the app's native code into the Java LogHelper that deployLogOfNativeLib sets up. */
#ifndef NATIVE_LOG_H
#define NATIVE_LOG_H

#include <jni.h>

enum { NLOG_DEBUG = 'd', NLOG_INFO = 'i', NLOG_WARN = 'w', NLOG_ERROR = 'e' };

/* Sends one formatted line to the native library's LogHelper; before deployLogOfNativeLib has
 * run, or on a thread the VM does not know, the line is dropped. */
void native_log(JNIEnv *env, char level, const char *fmt, ...);

#endif
