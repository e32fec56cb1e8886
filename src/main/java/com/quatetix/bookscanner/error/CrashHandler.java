package com.quatetix.bookscanner.error;

import android.content.Context;
import android.os.Process;

import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.AppUtils;

/**
 * Uncaught exception handler that logs the crash and opens the error report screen.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
  private static final LogHelper LOG = new LogHelper("ErrorHandler", true);
  private static CrashHandler instance = null;

  private Context context;

  private CrashHandler(Context ctx) {
    context = ctx;
  }

  /**
   * Installs this class as the default uncaught exception handler, if enabled and not yet installed.
   */
  public static void install(Context ctx) {
    // Installing twice is a no-op, so a second call never replaces the first handler or context.
    if (AppUtils.isErrorReportingEnabled() && instance == null) {
      instance = new CrashHandler(ctx);
      Thread.setDefaultUncaughtExceptionHandler(instance);
    }
  }

  @Override
  public void uncaughtException(Thread thread, Throwable exception) {
    String toPrint = "Uncaught exception: " + exception.toString() + "\n" +
        "message: " + exception.getMessage();
    toPrint += "\nStack trace:";
    for (StackTraceElement element : exception.getStackTrace()) {
      toPrint += "\n" + element.toString();
    }
    LOG.e(toPrint);

    // The error screen is launched before the process dies, so it must start in a fresh process.
    ErrorManager.startErrorActivity(context, exception);
    // Killing the process keeps the crashed state from lingering; System.exit follows in case the
    // kill has not taken effect yet.
    Process.killProcess(Process.myPid());
    System.exit(10);
  }
}
