/*
 * Stand-in for Android's print spooler, which Robolectric does not have (its PrintManager.print
 * returns null and never calls the document adapter). print() does what the spooler does before
 * the user picks a printer: it lays the document out for A4 and has the adapter write all pages
 * into a spool file, and it keeps the job (getJobs()).
 */
package com.quatetix.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** A job handed to the spooler: its name, its layout and the file the adapter wrote. */
    public static class Job {
        public final String name;
        public PrintDocumentInfo info;
        public File spoolFile;

        Job(String name) {
            this.name = name;
        }
    }

    private static final List<Job> jobs = new ArrayList<>();

    public static List<Job> getJobs() {
        return jobs;
    }

    @Resetter
    public static void reset() {
        jobs.clear();
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        final Job job = new Job(printJobName);
        PrintAttributes a4 = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("default", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        // Calls the adapter at once, unlike Android, whose spooler calls it later.
        adapter.onStart();
        adapter.onLayout(null, attributes != null ? attributes : a4, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        job.info = info;
                    }
                }, new Bundle());
        if (job.info != null) {
            try {
                File spool = File.createTempFile("print", ".pdf");
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_READ_WRITE);
                adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                job.spoolFile = spool;
                            }
                        });
                fd.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        adapter.onFinish();
        jobs.add(job);
        // Always null, unlike Android, which returns the new job and null only on failure.
        return null;
    }
}
