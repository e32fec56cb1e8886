package com.quatetix.bookscanner.error;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quatetix.bookscanner.common.AppUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * An error report: the exception with its stack trace and the app and device it happened on,
 * written to the report file.
 */
public class CrashReport {
  private final Context context;
  private final File file;
  private Throwable exception;
  private final StringBuilder info = new StringBuilder();

  public CrashReport(Context context, File file) {
    this.context = context;
    this.file = file;
  }

  public CrashReport setException(Throwable exception) {
    this.exception = exception;
    return this;
  }

  /** Gathers the app version and the device description. */
  public CrashReport collectInfo() {
    info.setLength(0);
    info.append("Date: ").append(new Date()).append('\n');
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      info.append("App: ").append(context.getPackageName()).append(' ').append(pi.versionName)
          .append(" (").append(pi.versionCode).append(")\n");
    } catch (PackageManager.NameNotFoundException e) {
      info.append("App: ").append(context.getPackageName()).append('\n');
    }
    info.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
    info.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
    if (AppUtils.getLastActivityName() != null) {
      info.append("Screen: ").append(AppUtils.getLastActivityName()).append('\n');
    }
    return this;
  }

  /** Writes the report to its file. */
  public void send() throws IOException {
    StringWriter trace = new StringWriter();
    if (exception != null) {
      exception.printStackTrace(new PrintWriter(trace));
    }
    file.getParentFile().mkdirs();
    FileWriter out = new FileWriter(file);
    try {
      out.write(info.toString());
      out.write("\n");
      out.write(trace.toString());
    } finally {
      out.close();
    }
  }
}
