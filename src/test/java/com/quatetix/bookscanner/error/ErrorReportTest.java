package com.quatetix.bookscanner.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    @Test
    public void aCrashOpensTheErrorScreenWhichWritesTheReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starting the error screen goes through an intent, which the shadow application records
        // instead of launching.
        ErrorManager.startErrorActivity(app, new IllegalStateException("page lost"));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), shown.getComponent().getClassName());

        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, shown).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_error_report), shadowOf(dialog).getTitle().toString());
        // The positive button writes the report. Idling the main looper runs the posted work
        // before the file is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File report = AppUtils.getErrorReportFile(app);
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        // The report holds the exception's toString and a device line.
        assertTrue(text.contains("java.lang.IllegalStateException: page lost"));
        assertTrue(text.contains("Device: "));
        assertTrue(activity.isFinishing());
    }
}
