/*
 * Reports a Throwable in one of two ways. startErrorActivity passes it to ErrorActivity as an
 * intent extra keyed by Throwable's class name. showErrorDialog asks the user and, on OK, calls
 * sendErrorReport, which builds a CrashReport on the app's error report file, collects info and
 * sends it. Both the launch and the send catch any Throwable and only log it.
 */
package com.quatetix.bookscanner.error;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.util.Log;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;

import java.io.File;

public class ErrorManager {
  public static void startErrorActivity(Context context, Throwable exception) {
    try {
      Intent intent = new Intent(context, ErrorActivity.class);
      intent.putExtra(Throwable.class.getName(), exception);
      // Launching from a Context that is not an Activity requires NEW_TASK.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (Throwable t2) {
      Log.e("ErrorManager", "Error creating activity", t2);
    }
  }

  public static void showErrorDialog(final Activity activity, final Throwable exception) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.title_error_report);
    builder.setMessage(activity.getString(R.string.msg_error_report));
    // Cancel does nothing itself; closing the dialog still finishes the activity through the
    // dismiss listener.
    OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    };
    builder.setNegativeButton(activity.getString(R.string.button_cancel), listener);
    builder.setPositiveButton(activity.getString(R.string.button_ok), new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        sendErrorReport(exception, activity);
      }
    });
    AlertDialog dialog = builder.create();
    // Every way of closing the dialog, whether OK, Cancel or back, ends the activity.
    dialog.setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        activity.finish();
      }
    });
    dialog.show();
  }

  public static void sendErrorReport(Throwable exception, Context ctx) {
    try {
      File file = AppUtils.getErrorReportFile(ctx);
      CrashReport report = new CrashReport(ctx, file);
      report.setException(exception);
      report.collectInfo();
      report.send();
    } catch (Throwable t2) {
      Log.e("ErrorManager", "Error sending report", t2);
    }
  }
}
