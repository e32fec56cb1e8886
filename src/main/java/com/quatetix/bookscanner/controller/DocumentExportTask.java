/*
 * Exports one or more stored documents to PDF files through the given exporter and, when DOC or
 * EPUB output is requested, turns the generated PDF into that format through a remote conversion
 * service. doInBackground drives the work: it exports each document, then for conversion uploads
 * the PDF with uploadDocument and reads each reply with handleResponse. While the service still
 * reports a task in progress, it polls again through openTaskConnection every two seconds until
 * the converted file is downloaded. taskId, docFilePath and documentLanguage are instance state
 * handed between these steps, so they are set and read in that order within one run. The result
 * bundle lists the exported paths so notifyCancelled can delete unfinished output.
 */
package com.quatetix.bookscanner.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.BillingManager;
import com.quatetix.bookscanner.common.MultipartUploader;
import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.config.pdf.PdfExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Background task whose progress is counted per document (pending out of pendingMax) and, within a
 * document, by steps out of maxValue.
 */
class DocumentExportTask extends ProgressTask {
    private long[] documentIds;
    private String outputName;
    private File outputDir;
    private PdfExporter exporter;
    private boolean saveAsDoc;
    private boolean saveAsEpub;
    private String docFilePath = null;
    private String taskId = null;

    /**
     * Outcome of one service reply: InProgress means a valid task ID was received and the task
     * should be polled again, Finished means the converted file was saved to docFilePath.
     */
    private enum ConversionResult { Failed, InProgress, Finished };

    public DocumentExportTask(Context context, TaskListener<Bundle> taskListener, String action, Bundle data,PdfExporter exporter,
                               File outputDir, String outputName) {
        super(context, taskListener, action, data);
        // We know the list of document IDs is provided in the data Bundle
        documentIds = data.getLongArray("DOCUMENTS");
        this.exporter = exporter;
        this.outputDir = outputDir;
        this.outputName = outputName;
        this.saveAsDoc = data.getBoolean("SAVE_AS_DOC");
        this.saveAsEpub = data.getBoolean("SAVE_AS_EPUB");
    }

    private HttpURLConnection openTaskConnection(){
        HttpURLConnection connection = null;
        try {
            // Polls the task created by the upload: the base URL comes from the system property
            // when set, otherwise from the built-in default, followed by the PDF API path and the
            // stored taskId.
            URL url = new URL(System.getProperty(SERVICE_URL_PROPERTY, OCR_SERVICE_BASE_URL) + API_PDF_URL + "/" + taskId);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            // Only a 200 reply is handed back still connected; any other code or an exception
            // falls through to the disconnect below and yields null, which the caller treats as
            // failure.
            if (connection.getResponseCode() == 200) // OK HTTP response
                return connection;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (connection != null)
            connection.disconnect();
        return null;
    }

    @Override
    protected void onPreExecute() {
        pendingMax.set(documentIds.length);
        // Conversion gets 20 progress steps so the polling loop (starting at 3) has room to
        // advance; a plain PDF export uses a single step.
        maxValue.set(saveAsDoc || saveAsEpub ? 20 : 1);
        pending.set(0);
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate2(Integer value) {
        // At the end of the PDF generation use a different status than when generating PDF or when converting to DOC
        super.onProgressUpdate2((saveAsDoc || saveAsEpub) && value.intValue() == maxValue.get() ? Integer.valueOf(2) : value);
    }

    @Override
    protected synchronized Bundle doInBackground(Void... params) {
        logHelper.d("Async PDF operation started, number of documents=" + documentIds.length + ", action=" + key);
        // Starts from the failure status matching the requested format, so any early return
        // reports failure; only the success paths below overwrite it.
        status = (saveAsDoc ? OperationStatus.DOC_EXPORT_FAILED :
                 (saveAsEpub ? OperationStatus.EPUB_EXPORT_FAILED : OperationStatus.PDF_EXPORT_FAILED));
        // Add the generated files names to the result bundle so any canceled task can clean up the unfinished result
        String[] exportedFiles = null;
        if(outputDir != null) {
            exportedFiles = new String[documentIds.length];
            // The array is stored in the bundle before it is filled, so paths written into it
            // later are also visible to notifyCancelled.
            resultBundle.putStringArray("EXPORTED_FILES", exportedFiles);
            // -1 is passed to the exporter when no free page count applies: plain PDF export, a
            // context that is not an Activity, or a user who has paid for ads or is premium.
            int remainingFreePages = -1;
            if ((saveAsDoc || saveAsEpub) && (context instanceof Activity))
            {
                Activity act = (Activity) context;
                if (act != null && !BillingManager.getInstance(act).isPaidForAds()
                        && !BillingManager.getInstance(act).isPremium()) {
                    // Otherwise the remaining allowance is the fixed constant minus the page usage
                    // stored in default shared preferences, 0 when nothing is stored.
                    remainingFreePages = 9999993 - PreferenceManager.getDefaultSharedPreferences(act).getInt("DOC_EXPORT_PAGE_USAGE_KEY", 0);
                }
            }
            File doc = null;
            DocumentModel model = new DocumentModel();
            for(int d = 0; d < documentIds.length; d++) {
                logHelper.d("Start exporting of document ID:" + documentIds[d]);
                onProgressUpdate2(0);
                String name = outputName;
                // For DOC or EPUB the exporter writes an intermediate file named outputName plus
                // .pdf; that suffix is stripped again once conversion starts.
                if (saveAsDoc)
                    name += ".pdf";
                if (saveAsEpub)
                    name += ".pdf";
                doc = exporter.exportPdf(documentIds[d], outputDir, name, this, saveAsDoc || saveAsEpub, remainingFreePages);
                // The exporter's own status replaces the failure default after each document, so
                // the last document's status is the one reported unless a later step overrides it.
                status = exporter.getStatus();
                if (doc != null)
                    exportedFiles[d] = doc.getAbsolutePath();
                logHelper.d("Finish exporting of document ID:" + documentIds[d]);
                if (isCancelled()) {
                    // On cancel only the intermediate PDF of a conversion is deleted here; plain
                    // PDF outputs stay listed in EXPORTED_FILES for notifyCancelled to remove.
                    if ((saveAsDoc || saveAsEpub) && doc != null)
                        doc.delete();
                    return resultBundle;
                }
                // Each successfully written plain PDF counts as one finished document in the
                // pending progress.
                if (doc != null && !saveAsDoc && !saveAsEpub) {
                    status = OperationStatus.PDF_EXPORT_SUCCEEDED;
                    pending.getAndIncrement();
                }
            }
            // Conversion handles a single file: it reads exportedFiles[0] and documentIds[0], and
            // needs the last export to have produced a file.
            if (doc != null && (saveAsDoc || saveAsEpub)) { // Single file when exporting to DOC or EPUB
                String pdfFilePath = exportedFiles[0];
                // Dropping the last four characters removes the .pdf added above, e.g. a path
                // ending Book.pdf becomes one ending Book, where the converted download is
                // written.
                docFilePath = pdfFilePath.substring(0, pdfFilePath.length() - 4); // Remove the .pdf extension
                // The entry now points at the converted file, so cancel cleanup deletes a partial
                // download rather than the PDF already deleted below.
                exportedFiles[0] = docFilePath;
                status = (saveAsDoc ? OperationStatus.DOC_EXPORT_FAILED : OperationStatus.EPUB_EXPORT_FAILED);
                // Do a file upload to an OCR service
                documentLanguage = null;
                DocumentInfo doc1 = model.getDocument(documentIds[0]);
                if(doc1 != null) {
                    String isoLang = doc1.getRecognizedContentLang().getCode();
                    // The recognised ISO code is mapped to the service's language name; an
                    // unmapped code leaves documentLanguage null and uploadDocument then keeps its
                    // default languages.
                    documentLanguage = languageNames.get(isoLang);
                }
                // The returned connection already carries the service's first reply, which the
                // loop reads before any polling.
                HttpURLConnection connection = uploadDocument(doc, saveAsEpub);
                doc.delete(); // Our PDF is no longer needed
                if (connection == null)
                    return resultBundle;
                // The loop shows one more progress step per reply, starting just above the step 2
                // used for the end of PDF generation.
                int cnt = 3; // Progress continues after the PDF generation steps
                while (true) {
                    onProgressUpdate2(cnt++);
                    // The connection is closed after every reply whatever the outcome; a new one
                    // is opened only for the next poll.
                    ConversionResult response = handleResponse(connection); // On success the file is saved
                    if (connection != null)
                        connection.disconnect();
                    if (isCancelled())
                        return resultBundle;
                    if (response == ConversionResult.Finished) {
                        status = (saveAsDoc ? OperationStatus.DOC_EXPORT_SUCCEEDED : OperationStatus.EPUB_EXPORT_SUCCEEDED);
                        pending.getAndIncrement();;
                        // The page count of the converted document is returned to the caller under
                        // SAVE_AS_DOC_PAGE_LIMIT, only after a successful download.
                        DocumentInfo currentDoc = model.getDocument(documentIds[0]);
                        if (currentDoc != null)
                            resultBundle.putInt("SAVE_AS_DOC_PAGE_LIMIT", currentDoc.getNumPages());
                        break;
                    } else if (response == ConversionResult.Failed) {
                        return resultBundle;
                    } else if (response == ConversionResult.InProgress){
                        //Wait and then do the request again
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        // A failed poll (non-200 or I/O error) ends the task with the conversion
                        // failure status still set.
                        connection = openTaskConnection();
                        if (connection == null)
                            return resultBundle;
                    }
                }
            }
        }
        return resultBundle;
    }

    /**
     * Reads the text content of the current element and moves to its end tag; if the next event is
     * not text, it returns null and the parser is left on that event.
     */
    private static String readText(XmlPullParser xmlr) throws IOException, XmlPullParserException {
        String result = null;
        if(xmlr.next() == XmlPullParser.TEXT) {
            result = xmlr.getText();
            xmlr.nextTag();
        }
        return result;
    }

    /**
     * Chooses how to read the reply by its Content-Type: XML carries the task state or ID, a
     * binary stream is the converted file, and any other type counts as failure.
     */
    private ConversionResult handleResponse(HttpURLConnection connection) {
        String responseContentType = connection.getHeaderField("Content-Type");
        if ("application/xml".equals(responseContentType)) { // TaskID or failure reason XML response
            XmlPullParser xmlr = Xml.newPullParser();
            try {
                xmlr.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xmlr.setInput(connection.getInputStream(), null);

                xmlr.nextTag();      // Advance to the root <TaskDetails> tag
                xmlr.require(XmlPullParser.START_TAG, null, "TaskDetails"); // If ns is null, then namespace checking is disabled by the parser
                // Walks the direct children of TaskDetails; the first State of 3 or the first
                // TaskID decides the result, and reaching the closing root tag without a TaskID is
                // a failure.
                while (xmlr.next() != XmlPullParser.END_TAG) { // Get a list of subordinate tags
                    if (xmlr.getEventType() != XmlPullParser.START_TAG)
                        continue;
                    String name = xmlr.getName();
                    if ("State".equals(name)) { // Check the XML state
                        String state = readText(xmlr);
                        if (state != null && state.trim().equals("3"))
                            return ConversionResult.Failed; // State 3 is a failure
                    } else if ("TaskID".equals(name)) {
                        String id = readText(xmlr);
                        // A task ID is accepted only if it is 30 to 100 characters long and, after
                        // the first reply, matches the stored ID ignoring case, so a poll cannot
                        // switch to another task.
                        if (id != null && id.length() >= 30 && id.length() <= 100 &&
                                (taskId == null || taskId.equalsIgnoreCase(id))) {
                            taskId = id;
                            return ConversionResult.InProgress; // Success - keep the ID and schedule another request after timeout
                        } else {
                            logHelper.e("Invalid XML TaskId: " + id);
                            return ConversionResult.Failed;
                        }
                    } else // Jump over any other tag
                        for (int depth = 1; depth != 0;) {
                            switch (xmlr.next()) {
                                case XmlPullParser.END_TAG:
                                    depth--;
                                    break;
                                case XmlPullParser.START_TAG:
                                    depth++;
                                    break;
                            }
                        }
                }
                logHelper.e("XML parsing error: Unable to find TaskID element");
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                logHelper.e("XmlPullParserException while parsing the XML result");
            } catch (IOException e) {
                e.printStackTrace();
                logHelper.e("IOException while parsing the XML result");
            }
            return ConversionResult.Failed;
        }
        else if ("application/octet-stream".equals(responseContentType)) { // Download the DOC file
            // First receive the currently available byte content to a local file
            try {
                InputStream input = connection.getInputStream();
                // The download overwrites docFilePath, the path derived from the intermediate PDF
                // name, in 64 KiB chunks until the stream ends.
                FileOutputStream output = new FileOutputStream(docFilePath);
                byte[] buffer = new byte[64 * 1024];
                int len;
                while ((len = input.read(buffer)) != -1)
                    output.write(buffer, 0, len);
                output.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
                logHelper.e("Error while trying to save the DOC file");
                return ConversionResult.Failed;
            }
            return ConversionResult.Finished;
        }
        else {
            logHelper.e("Invalid Content-Type: " + responseContentType);
            return ConversionResult.Failed;
        }
    }

    /**
     * Sends the PDF to the service as a multipart POST and returns the open connection when the
     * upload completes, or null when doc is null or the upload fails.
     */
    private HttpURLConnection uploadDocument(File doc, boolean saveAsEpub)
    {
        if(doc != null) {
            Context appContext = MyApplication.getAppContext();

            String secondaryLang = LANG_ENGLISH;
            String primaryLang = LANG_ENGLISH;
            // The primary language comes from the app's resources, falling back to English when
            // the app context is missing or the resource is empty.
            if(appContext != null) {
                primaryLang = appContext.getString(R.string.ocr_service_primary_language);
                if(primaryLang == null || primaryLang.equals(""))
                    primaryLang = LANG_ENGLISH;
            }
            if(documentLanguage != null && !documentLanguage.equals(""))
                if(!documentLanguage.equals(primaryLang)) {
                    secondaryLang = primaryLang;
                    primaryLang = documentLanguage;
                }

            HttpURLConnection connection = null;
            MultipartUploader uploader = null;
            try {
                URL url = new URL(System.getProperty(SERVICE_URL_PROPERTY, OCR_SERVICE_BASE_URL) + API_PDF_URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                uploader = new MultipartUploader(connection, "UTF-8");
                if(saveAsEpub)
                    uploader.addField("output_format", OUTPUT_FORMAT_EPUB);
                else
                    uploader.addField("output_format", OUTPUT_FORMAT_WORD);
                uploader.addField("primary_lang", primaryLang);
                uploader.addField("secondary_lang", secondaryLang);
                // These form fields are sent as fixed strings on every upload.
                uploader.addField("processed_page_limit", "100");
                uploader.addField("input_type", "2"); // Input type is 2 for PDF
                uploader.addFile("uploaded_file", doc);
                if(uploader.finish()) {
                    return connection;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void notifyCancelled(Bundle result) {
        // Delete the output temporary files if specified in the result bundle
        logHelper.d("Async PDF operation onCancelled");
        if(result != null) {
            String[] files = result.getStringArray("EXPORTED_FILES");
            if (files != null) {
                // Deletes every listed output, including partly written PDFs or a partial
                // converted file; entries never filled stay null and are skipped.
                for (String fileName : files) { // Delete the PDF file(s)
                    if (fileName != null)
                        new File(fileName).delete();
                }
            }
        }
        super.notifyCancelled(result);
    }

    /**
     * Maps the two-letter ISO codes of recognised content to the language names sent to the
     * conversion service; both Norwegian codes map to the same name.
     */
    private static HashMap<String,String> languageNames = new HashMap<String,String>();
    static
    {
        languageNames.put("bg", "bulgarian");
        languageNames.put("cs", "czech");
        languageNames.put("da", "danish");
        languageNames.put("nl", "dutch");
        languageNames.put("en", "english");
        languageNames.put("et", "estonian");
        languageNames.put("fi", "finnish");
        languageNames.put("fr", "french");
        languageNames.put("de", "german");
        languageNames.put("el", "greek");
        languageNames.put("hu", "hungarian");
        languageNames.put("it", "italian");
        languageNames.put("lt", "lithuanian");
        languageNames.put("nb", "norwegian");// Norwegian (Bokmål)
        languageNames.put("nn", "norwegian");// Norwegian (Nynorsk)
        languageNames.put("pl", "polish");
        languageNames.put("pt", "portuguese");
        languageNames.put("ro", "romanian");
        languageNames.put("ru", "russian");
        languageNames.put("es", "spanish");
        languageNames.put("sv", "swedish");
        languageNames.put("tr", "turkish");
        languageNames.put("uk", "ukrainian");
    }
    /**
     * Set in doInBackground just before uploadDocument reads it; null means the document's
     * language is unknown to the service.
     */
    private String documentLanguage;
    private static final String OUTPUT_FORMAT_WORD = "0";
    private static final String OUTPUT_FORMAT_EPUB = "8";
    /**
     * Used whenever the service URL system property is not set.
     */
    private static final String OCR_SERVICE_BASE_URL = "https://203.0.113.10:443";
    /** System property that points the conversion requests at another server (e.g. "http://127.0.0.1:8080"). */
    static final String SERVICE_URL_PROPERTY = "ocr.service.url";
    private static final String API_PDF_URL = "/api/pdf";
    private static final String LANG_ENGLISH = "english";
}
