package com.quatetix.bookscanner.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.View;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.config.pdf.PdfExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A dialog that exports documents ("DOCUMENTS") as PDF, or the first one as DOC or EPUB
 * ("SAVE_AS_DOC", "SAVE_AS_EPUB") through the conversion service, then acts by its tag:
 * DOCUMENT_EXPORT and DOCUMENT_SCAN save to "SAVE_AS_PATH" (default: the export folder) under
 * "SAVE_AS_NAME" (default: the document name), DOCUMENT_SHARE sends the files to another app and
 * DOCUMENT_PRINT prints the PDF. The export starts as soon as the dialog is shown.
 */
public class DocumentExportDialogFragment extends ProgressTaskDialogFragment {

    public DocumentExportDialogFragment() {
    }

    @Override
    protected void configureDialog() {
        layoutResId = R.layout.dialog_document_export;
        titleResId = R.string.title_export_document;
        messageResId = R.string.msg_export_document;
        negativeButtonResId = android.R.string.cancel;
    }

    @Override
    protected void setupViews(View v) {
        super.setupViews(v);
        long[] ids = getArguments().getLongArray("DOCUMENTS");
        if (ids != null) {
            setItemCount(ids.length);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startTaskOnShow();
    }

    @Override
    protected void startTaskOnShow() {
        super.startTaskOnShow();
        if (progressTask != null) {
            return;
        }
        Activity activity = getActivity();
        Bundle args = getArguments();
        String tag = getTag();
        File outputDir;
        if ("DOCUMENT_SHARE".equals(tag) || "DOCUMENT_PRINT".equals(tag)) {
            outputDir = new File(activity.getExternalCacheDir(), "export");
        } else if (args.getString("SAVE_AS_PATH") != null) {
            outputDir = new File(args.getString("SAVE_AS_PATH"));
        } else {
            outputDir = new File(AppUtils.getDefaultExportFolder());
        }
        outputDir.mkdirs();

        // A PDF is named after its document unless a name is given; a converted file needs one
        String outputName = args.getString("SAVE_AS_NAME");
        String extension = args.getBoolean("SAVE_AS_DOC") ? ".doc" : args.getBoolean("SAVE_AS_EPUB") ? ".epub" : null;
        if (extension != null) {
            if (outputName == null) {
                DocumentInfo doc = new DocumentModel().getDocument(args.getLongArray("DOCUMENTS")[0]);
                outputName = doc != null ? doc.getName() : "Untitled";
            }
            if (!outputName.toLowerCase().endsWith(extension)) {
                outputName += extension;
            }
        }
        progressTask = new DocumentExportTask(activity, this, tag, args, PdfExporter.getInstance(activity),
                outputDir, outputName);
        progressTask.execute();
    }

    @Override
    public void onComplete(OperationStatus status, Bundle data) {
        Activity activity = getActivity();
        String[] files = data != null ? data.getStringArray("EXPORTED_FILES") : null;
        if (activity != null && files != null) {
            if (status == OperationStatus.DOC_EXPORT_SUCCEEDED || status == OperationStatus.EPUB_EXPORT_SUCCEEDED) {
                // The converted pages count against the free page quota (IoUtils.export)
                int used = PreferenceManager.getDefaultSharedPreferences(activity).getInt("DOC_EXPORT_PAGE_USAGE_KEY", 0);
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putInt("DOC_EXPORT_PAGE_USAGE_KEY", used + data.getInt("SAVE_AS_DOC_PAGE_LIMIT")).commit();
            }
            if ("DOCUMENT_SHARE".equals(getTag()) && status == OperationStatus.PDF_EXPORT_SUCCEEDED) {
                share(activity, files);
            } else if ("DOCUMENT_PRINT".equals(getTag()) && status == OperationStatus.PDF_EXPORT_SUCCEEDED) {
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                for (String file : files) {
                    if (file != null)
                        printManager.print(new File(file).getName(), new PdfPrintAdapter(new File(file)), null);
                }
            }
        }
        super.onComplete(status, data);
    }

    private static void share(Activity activity, String[] files) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String file : files) {
            if (file != null)
                uris.add(Uri.fromFile(new File(file)));
        }
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType("application/pdf");
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.title_share_document)));
    }

    /** Hands an exported PDF to the print system as it is. */
    static class PdfPrintAdapter extends PrintDocumentAdapter {
        private final File file;

        PdfPrintAdapter(File file) {
            this.file = file;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(file.getName())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    AppUtils.copyStream(in, new FileOutputStream(destination.getFileDescriptor()));
                } finally {
                    in.close();
                }
                callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
