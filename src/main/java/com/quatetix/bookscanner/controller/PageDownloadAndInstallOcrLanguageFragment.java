/*
 * Downloads the Tesseract archive for the OCR language named in the launching intent, unpacks it
 * beside the download and shows progress. onCreate resolves the language code and name, and
 * onCreateView sets up the widgets. onActivityCreated starts DownloadOcrLanguageTask, whose
 * onPostExecute starts InstallOcrLanguageTask with the saved .tar.gz path, so installing always
 * follows a finished download. Both tasks share the view fields, the dismissing flag and
 * finishRunnable with the fragment. Cancelling finishes the host activity unless dismissing is
 * set, and a failure shows a message and finishes it four seconds later.
 */
package com.quatetix.bookscanner.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.common.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class PageDownloadAndInstallOcrLanguageFragment extends Fragment {
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView downloadedSizeText;
    private TextView percentageText;
    private View cancelButton;
    /**
     * Created in onCreate, so it posts to the main thread's looper; it carries the delayed
     * FinishActivityTask after a failure.
     */
    private Handler handler;
    private CommonPreferences.OCRLanguage ocrLanguage;
    /**
     * Entry of R.array.pref_ocr_lang_tess_codes at the language's index; it forms both the archive
     * file name and the download URLs.
     */
    private String languageCode;
    private String languageName;
    /**
     * Both tasks are kept so the cancel button and cancelTasks can cancel them; installTask stays
     * null until a download succeeds.
     */
    private DownloadOcrLanguageTask downloadTask;
    private InstallOcrLanguageTask installTask;
    /**
     * Holds -1 when no activity is attached and -2 when the intent lacks the extra; only values
     * above zero select a language.
     */
    private int ocrLanguageId;
    /**
     * When true, the tasks' onCancelled leave the activity open, because the caller of cancelTasks
     * is already closing it.
     */
    private boolean dismissing = false;
    /**
     * Set only when a task fails, so cancelTasks can disarm the delayed finish it posted.
     */
    private FinishActivityTask finishRunnable = null;
    /**
     * Written on the download thread when writing the file fails and read in onPostExecute to
     * choose the message; it also skips the fallback download.
     */
    private boolean outOfSpace = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreate has already run, so languageCode is set whenever ocrLanguageId is positive.
        downloadTask = new DownloadOcrLanguageTask();
        downloadTask.execute(languageCode);

        // A missing or non-positive language id closes the activity at once, unless a dismissal is
        // already under way.
        if (ocrLanguageId <= 0 && !dismissing) {
            Activity activity = getActivity();
            if (activity!=null) activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get language code and name
        ocrLanguageId = -1;
        Activity activity = getActivity();
        if (activity!=null) {
            // The default of -2 marks an intent without the extra.
            ocrLanguageId = activity.getIntent().getIntExtra("OCR_LANGUAGE_PERSISTENT", -2);
        }
        if (ocrLanguageId > 0) {
            ocrLanguage = CommonPreferences.OCRLanguage.fromValue(ocrLanguageId);
            // The enum's index selects the matching Tesseract code from the resource array.
            languageCode = activity.getResources().getStringArray(R.array.pref_ocr_lang_tess_codes)[ocrLanguage.getIndex()];
            // Display name comes from the enum constant's name with only the first letter upper
            // case, so a constant ABC becomes Abc.
            StringBuilder str = new StringBuilder(ocrLanguage.name().toLowerCase());
            if (str.length() > 0) str.setCharAt(0, Character.toUpperCase(str.charAt(0)));
            languageName = str.toString();
        }

        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_download_and_install_ocr_language, container, false);
        if (view == null) return null;

        progressBar = (ProgressBar) view.findViewById(R.id.downloadOcrLanguageProgressbar);
        progressBar.setVisibility(View.VISIBLE);
        // The bar works in percent, 0 to 100; the download task converts bytes to percent, while
        // the install task publishes percent directly.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        cancelButton = view.findViewById(R.id.cancelOcrButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(false) does not interrupt; each background loop sees isCancelled on its
                // next check and stops, and AsyncTask then calls onCancelled instead of
                // onPostExecute.
                if (downloadTask != null) downloadTask.cancel(false);
                if (installTask != null) installTask.cancel(false);
            }
        });

        statusText = (TextView) view.findViewById(R.id.download_ocr_language_status_line);
        // Stays empty when no activity is attached, since the strings come from its resources.
        String text = "";
        Activity activity = getActivity();
        if (activity!=null) {
            text = activity.getResources().getString(R.string.d_and_i_downloading) + " ";
            text += languageName + ' ';
            text += activity.getResources().getString(R.string.d_and_i_language);
        }
        statusText.setText(text);
        downloadedSizeText = (TextView) view.findViewById(R.id.downloaded_size);
        percentageText = (TextView) view.findViewById(R.id.downloaded_percentage);

        return view;
    }

    /**
     * Stores dismissing before cancelling so that onCancelled, which runs later, sees the new
     * value.
     */
    public void cancelTasks(boolean dismissing) {
        this.dismissing = dismissing;
        // Keeps a finish already posted after a failure from closing the activity.
        if (finishRunnable != null) finishRunnable.setFinishOnRun(false);
        if (downloadTask != null) downloadTask.cancel(false);
        if (installTask != null) installTask.cancel(false);
    }

    // Install task class

    private class InstallOcrLanguageTask extends AsyncTask<String, Long, Boolean> {

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel; the activity is closed here unless the
            // fragment is being dismissed.
            if (!dismissing) {
                Activity activity = getActivity();
                if (activity!=null) activity.finish();
            }
        }

        @Override
        protected void onPreExecute() {
            Activity activity = getActivity();
            if (activity!=null) {
                String text = activity.getResources().getString(R.string.d_and_i_installing) + " ";
                text += languageName + ' ';
                text += activity.getResources().getString(R.string.d_and_i_language);
                statusText.setText(text);
                downloadedSizeText.setText("");
                percentageText.setText(R.string.zero_percent);
            }
        }

        @Override
        protected void onProgressUpdate(Long... progresses) {
            // Values published here are already percentages.
            if (isCancelled()) return;
            long progress = progresses[0];
            progressBar.setProgress((int) progress);
            percentageText.setText(String.format("%d%%", (int) progress));
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            String binPath = paths[0];
            // Keeps the directory part with its trailing slash, so "/d/x.tar.gz" yields
            // "/d/tesseract-ocr".
            int idx = binPath.lastIndexOf('/');
            if (idx < 0) return false;
            String path = binPath.substring(0, idx + 1) + "tesseract-ocr";
            File file = new File(path);
            if (!file.exists()) file.mkdir();
            // Adding a string to a File uses its path, giving "/d/tesseract-ocr/tessdata".
            file = new File(file + "/tessdata");
            if (!file.exists()) file.mkdir();
            // Cuts at the last ".gz", so "/d/x.tar.gz" becomes "/d/x.tar", the file the gunzip
            // writes.
            idx = binPath.lastIndexOf(".gz");
            if (idx < 0) return false;
            String dataPath = binPath.substring(0, idx);
            File binFile = new File(binPath);

            // Unzip gz file
            long binSize = binFile.length();
            // Only the scale for unzip progress, assuming the output is about three times the
            // compressed size; it does not limit the output.
            long maxBinSize = 3 * binSize;
            FileInputStream fis = null;
            // Streams are opened in turn, and each failed open closes the ones opened before it
            // and returns false.
            try {
                fis = new FileInputStream(binPath);
            } catch (FileNotFoundException e) {
                return false;
            }
            GZIPInputStream gzis = null;
            try {
                gzis = new GZIPInputStream(fis);
            } catch (IOException e) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
                return false;
            }
            FileOutputStream tarfos = null;
            try {
                tarfos = new FileOutputStream(dataPath);
            } catch (FileNotFoundException e) {
                try {
                    gzis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return false;
            }
            boolean unzipSuccessful = true;
            byte[] buf = new byte[1024];
            int len = 0;
            int unzippedSize = 0;
            try {
                long now = System.nanoTime();
                // Ends at end of stream or on cancellation; cancelling leaves unzipSuccessful
                // true, and the cancel check below skips extraction.
                while ((len = gzis.read(buf)) > 0 && !isCancelled()) {
                    tarfos.write(buf, 0, len);
                    unzippedSize += len;
                    long nxt = System.nanoTime();
                    // Publishes at most every 100000000 ns, that is every 0.1 s, to limit UI
                    // updates.
                    if (nxt - now > 100000000) {
                        // Example: a 10 MB archive gives maxBinSize 30 MB; after 24 MB unpacked
                        // this publishes 24 * 50 / 30 = 40, never above 70.
                        publishProgress(Math.min(70L, unzippedSize * 50 / maxBinSize));
                        now = nxt;
                    }
                }
            } catch (IOException ex) {
                unzipSuccessful = false;
            }
            // Closed in reverse order of opening; a failed close is printed and does not change
            // the result.
            try {
                tarfos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                gzis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                fis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            File tarFile = new File(dataPath);
            long tarSize = tarFile.length();

            // Delete the zip file
            if (unzippedSize > 0 && tarSize >= unzippedSize) {
                Thread delThread = new Thread(new DeleteFileTask(binFile));
                delThread.start();
            }
            // A read error deletes the partial .tar and reports failure.
            if (!unzipSuccessful) {
                if (tarFile.exists()) {
                    Thread delThread = new Thread(new DeleteFileTask(tarFile));
                    delThread.start();
                }
                return false;
            }

            // Uncompress tar to path
            boolean success = true;
            if (!isCancelled()) {
                // Extraction progress starts where unzip progress stopped, clamped to 30..70: 40
                // stays 40, 10 becomes 30.
                int progressBase = Math.max(30, Math.min(70, unzippedSize * 50 / (int) maxBinSize));
                int idx_ = dataPath.lastIndexOf('/');
                // Directory of the .tar with trailing slash, the same directory the download was
                // saved in.
                String extractPath = dataPath.substring(0, idx_ + 1);
                File extractDir = new File(extractPath);
                success = false;
                try {
                    // Any exception from extraction leaves success false.
                    success = extractArchive(tarFile, extractDir, progressBase, (int) tarSize);
                } catch (IOException ignored) {
                } catch (ArchiveException ignored) {
                }
            }
            // Reached on success, failure and cancellation alike, so the .tar is always removed.
            Thread delThread = new Thread(new DeleteFileTask(tarFile));
            delThread.start();
            return success;
        }
        /**
         * Extracts the tar archive into the target directory, reporting progress from progressBase on.
         */
        private boolean extractArchive(File archive, File targetDirectory, int progressBase, int tarSize) throws IOException, ArchiveException {
            // Share of the bar left for extraction, for example 100 - 40 = 60.
            int finalStepsSize = 100 - progressBase;
            // Every entry written, files and directories, is recorded so a cancelled run can
            // delete them.
            List<File> directories = new LinkedList<>();
            InputStream is = new FileInputStream(archive);
            TarArchiveInputStream in = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", is);
            TarArchiveEntry entry;
            int readSize = 0;
            boolean unzipSuccessful = true;
            while ((entry = in.getNextEntry()) != null && !isCancelled()) {
                File f = new File(targetDirectory, entry.getName());
                // Any entry whose resolved path leaves the target directory, such as one named
                // with "../", ends extraction with false.
                if (!isInsideDirectory(f, targetDirectory)) {
                    in.close();
                    return false;
                }
                // Directory entries are created with their parents; failing to create one aborts
                // with false.
                if (entry.isDirectory()){
                    if (!f.exists()){
                        if (!f.mkdirs()){
                            if (in != null) in.close();
                            return false;
                        }
                    }
                }else{
                    // FileOutputStream needs the parent directory to exist; if not,
                    // FileNotFoundException reaches doInBackground, which treats it as failure.
                    OutputStream o = new FileOutputStream(f);
                    byte[] buf = new byte[1024];
                    int len = 0;
                    try {
                        long now = System.nanoTime();
                        // The tar stream's read returns only the current entry's bytes and -1 at
                        // its end, so each file gets just its own content.
                        while ((len = in.read(buf)) > 0 && !isCancelled()) {
                            o.write(buf, 0, len);
                            readSize += len;
                            long nxt = System.nanoTime();
                            if (nxt - now > 100000000) {
                                // Example: base 40, 60 steps left and half the tar read gives 40 +
                                // 30 = 70; the added part is capped at 70.
                                publishProgress(progressBase + Math.min(70L, (long) finalStepsSize * readSize / tarSize));
                                now = nxt;
                            }
                        }
                    } catch (IOException ex) {
                        // A read error marks the run failed but extraction moves on to the next
                        // entry.
                        unzipSuccessful = false;
                    }
                    o.close();
                }
                directories.add(f);
            }
            in.close();
            // A cancelled run deletes the written entries in the order they were extracted, on its
            // own thread.
            if (isCancelled()) new Thread(new DeleteFilesTask(directories)).start();
            else if (unzipSuccessful) publishProgress(100L);
            return unzipSuccessful;
        }

        /**
         * Canonical paths resolve ".." and symbolic links; the separator suffix makes "/a/bc" fail
         * against "/a/b" though it shares the prefix.
         */
        private boolean isInsideDirectory(File f, File dir) throws IOException {
            String base = dir.getCanonicalPath();
            String target = f.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failure hides the widgets, shows the error and posts a finish after 4000 ms; a
            // success hands RESULT_OK with INSTALLING_LANGUAGE_SUCCESSFUL true back to the caller.
            if (!result && !isCancelled()) {
                statusText.setText(R.string.error_installing_language);
                downloadedSizeText.setVisibility(View.INVISIBLE);
                percentageText.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                // Stored so cancelTasks can stop the delayed finish.
                finishRunnable = new PageDownloadAndInstallOcrLanguageFragment.FinishActivityTask();
                handler.postDelayed(finishRunnable, 4000);
            } else {
                if (!isCancelled()) {
                    Intent intent = new Intent();
                    intent.putExtra("INSTALLING_LANGUAGE_SUCCESSFUL", true);
                    Activity activity = getActivity();
                    if (activity!=null) {
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }
            }
        }
    }


    // Download task class

    private class DownloadOcrLanguageTask extends AsyncTask<String, Long, String> {

        /**
         * Content-Length of the response being saved; set on the background thread before the
         * first publish and read on the UI thread to scale progress.
         */
        private long totalBytes;

        @Override
        protected void onProgressUpdate(Long... progresses) {
            if (isCancelled()) return;
            long progress = progresses[0];
            // Progress is in bytes: 5 MB of 20 MB sets the bar to 25 and shows "5.00MB/20.00MB"
            // and "25%".
            progressBar.setProgress((int) (100 * progress / totalBytes));
            String size_text = String.format("%.2fMB/%.2fMB", (float) (progress / 1024.0 / 1024.0), (float) (totalBytes / 1024.0 / 1024.0));
            downloadedSizeText.setText(size_text);
            percentageText.setText(String.format("%d%%", (int) (100 * progress / totalBytes)));
        }

        @Override
        protected void onCancelled() {
            if (!dismissing) {
                Activity activity = getActivity();
                if (activity!=null) activity.finish();
            }
        }

        @Override
        protected void onPostExecute(String path) {
            // A null path means failure, and outOfSpace picks between the two messages; otherwise
            // the path goes to a new InstallOcrLanguageTask.
            if (path == null && !isCancelled()) {
                if (outOfSpace) statusText.setText(R.string.not_enough_space);
                else statusText.setText(R.string.server_not_responding);
                downloadedSizeText.setVisibility(View.INVISIBLE);
                percentageText.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                // Stored so cancelTasks can stop this delayed finish.
                finishRunnable = new PageDownloadAndInstallOcrLanguageFragment.FinishActivityTask();
                handler.postDelayed(finishRunnable, 4000);
            } else {
                if (!isCancelled()) {
                    installTask = new InstallOcrLanguageTask();
                    installTask.execute(path);
                }
            }
        }

        @Override
        protected String doInBackground(String... code) {
            try {
                // Any exception, including a Content-Length that does not parse, ends here with
                // null.
                File dir = FileUtils.getDataDirectory(MyApplication.getAppContext());
                // Code "abc" gives "<data dir>/tesseract-ocr-3.02.abc.tar.gz"; the install task
                // relies on the ".gz" ending and on this directory.
                String path = dir.getAbsolutePath() + "/tesseract-ocr-3.02." + code[0] + ".tar.gz";
                if (downloadFile(code[0], path)) return path;
            } catch (Exception ex) {
            }
            return null;
        }

        /**
         * Tries the direct archive URL first; if that fails for a reason other than lack of space,
         * it asks a query page for a link and downloads from that. Cancelling in the first attempt
         * returns true after scheduling the file's deletion.
         */
        boolean downloadFile(String code, String path) {
            boolean success = false;
            String reply;
            URL url = null;
            HttpURLConnection connection = null;
            InputStream is = null;
            FileOutputStream fos = null;
            long size;

            // Download from google code; the system property ocr.language.server (http://host:port)
            // points this and the link query below at another server
            String server = System.getProperty("ocr.language.server");
            // URL is the server, or the default host, plus
            // "/files/tesseract-ocr-3.02.<code>.tar.gz".
            String path_ = (server != null ? server : "https://tesseract-ocr.googlecode.com") + "/files/tesseract-ocr-3.02." + code + ".tar.gz";
            try {
                url = new URL(path_);
                success = true;
            } catch (MalformedURLException ignored) {
            }
            if (success) {
                try {
                    connection = (HttpURLConnection) url.openConnection();
                } catch (IOException ignored) {
                    success = false;
                }
                if (success) {
                    try {
                        is = connection.getInputStream();
                        // HttpURLConnection's getInputStream throws for error status codes, which
                        // the catch below turns into failure.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && is != null) {
                            size = Long.parseLong(connection.getHeaderField("Content-Length"));
                            totalBytes = size;
                            fos = new FileOutputStream(path);
                            byte[] buf = new byte[1024];
                            int len = 0;
                            long readbytes = 0;
                            long now = System.nanoTime();
                            while ((len = is.read(buf)) > 0 && !isCancelled() && !isCancelled()) {
                                try {
                                    fos.write(buf, 0, len);
                                } catch (IOException ex) {
                                    success = false;
                                    outOfSpace = true;
                                }
                                readbytes += len;
                                if (!isCancelled()) {
                                    long nxt = System.nanoTime();
                                    if (nxt - now > 100000000) {
                                        publishProgress(readbytes);
                                        now = nxt;
                                    }
                                }
                            }
                            // A final publish of the full size lets the bar reach 100 percent.
                            if (!isCancelled() && !outOfSpace) publishProgress(size);
                        } else {
                            success = false;
                        }
                    } catch (IOException ignored) {
                        success = false;
                    } finally {
                        if (is != null) {
                            // When cancelled, closing and disconnecting move to
                            // CloseConnectionTask on its own thread, so doInBackground returns
                            // without waiting on the close.
                            if (isCancelled()) {
                                CloseConnectionTask closeConnectionTask = new CloseConnectionTask(is, connection);
                                Thread thread = new Thread(closeConnectionTask);
                                thread.start();
                            } else {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                is = null;
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            fos = null;
                        }
                        // After cancellation the disconnect is left to CloseConnectionTask.
                        if (!isCancelled()) connection.disconnect();
                    }
                    if (isCancelled()) {
                        Thread thread = new Thread(new DeleteFileTask(new File(path)));
                        thread.start();
                        return true;
                    }
                }
            }
            // The partial file left by a failed write is removed.
            if (outOfSpace) {
                Thread thread = new Thread(new DeleteFileTask(new File(path)));
                thread.start();
            }

            if (!success && !outOfSpace) {
                // Get redirect link from get_ocr_language.php
                success = true;
                try {
                    // Query URL: the server, or the default host, plus
                    // "/tesslanguages/get_ocr_language.php?lang=<code>".
                    url = new URL((server != null ? server : "https://ocr-languages.example") + "/tesslanguages/get_ocr_language.php?lang="
                            + code);
                } catch (MalformedURLException ignored) {
                    success = false;
                }
                if (success) {
                    try {
                        connection = (HttpURLConnection) url.openConnection();
                    } catch (IOException ignored) {
                        success = false;
                    }
                    if (success) {
                        try {
                            is = connection.getInputStream();
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && is != null) {
                                ByteArrayOutputStream readbytes = new ByteArrayOutputStream(200);
                                byte[] buf = new byte[1024];
                                int len = 0;
                                // The whole reply body is collected in memory; it is expected to
                                // be a single link.
                                while ((len = is.read(buf)) > 0 && !isCancelled()) {
                                    readbytes.write(buf, 0, len);
                                }
                                // Decoded with the platform default charset.
                                reply = new String(readbytes.toByteArray());
                            } else {
                                success = false;
                                reply = null;
                            }
                        } catch (IOException ignored) {
                            success = false;
                            reply = null;
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                    is = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            connection.disconnect();
                        }
                        if (isCancelled()) return true;
                    } else {
                        reply = null;
                    }
                } else {
                    reply = null;
                }

                // Download using the link specified in reply, over the query's protocol (https unless a
                // server is set)
                if (success && reply != null && reply.length() != 0 && reply.startsWith(url.getProtocol() + "://")) {
                    try {
                        url = new URL(reply);
                        success = true;
                    } catch (MalformedURLException ignored) {
                        success = false;
                    }
                    if (success) {
                        try {
                            connection = (HttpURLConnection) url.openConnection();
                        } catch (IOException ignored) {
                            success = false;
                        }
                        if (success) {
                            try {
                                is = connection.getInputStream();
                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && is != null) {
                                    // Same saving loop as the first attempt, without the
                                    // out-of-space handling.
                                    size = Long.parseLong(connection.getHeaderField("Content-Length"));
                                    totalBytes = size;
                                    fos = new FileOutputStream(path);
                                    byte[] buf = new byte[1024];
                                    int len = 0;
                                    long readbytes = 0;
                                    long now = System.nanoTime();
                                    while ((len = is.read(buf)) > 0 && !isCancelled()) {
                                        fos.write(buf, 0, len);
                                        readbytes += len;
                                        long nxt = System.nanoTime();
                                        if (nxt - now > 100000000) {
                                            publishProgress(readbytes);
                                            now = nxt;
                                        }
                                    }
                                } else {
                                    success = false;
                                }
                            } catch (IOException ignored) {
                                success = false;
                            } finally {
                                if (is != null) {
                                    try {
                                        is.close();
                                        is = null;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                connection.disconnect();
                            }
                            // A cancelled transfer deletes the partial file.
                            if (isCancelled()) {
                                Thread thread = new Thread(new DeleteFileTask(new File(path)));
                                thread.start();
                            }
                        }
                    }
                } else return false;
            }
            return success;
        }
    }


    // Runnable classes

    private static class CloseConnectionTask implements Runnable {

        InputStream stream;
        HttpURLConnection connection;

        public CloseConnectionTask(InputStream is, HttpURLConnection con) {
            stream = is;
            connection = con;
        }

        @Override
        public void run() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Deletes one file if it exists, ignoring the result; used on its own thread for temporary
     * archives.
     */
    private static class DeleteFileTask implements Runnable {

        File file;

        public DeleteFileTask(File f) {
            file = f;
        }

        @Override
        public void run() {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Deletes each listed file that exists, in list order.
     */
    private static class DeleteFilesTask implements Runnable {

        List<File> files;

        public DeleteFilesTask(List<File> f) {
            files = f;
        }

        @Override
        public void run() {
            for (File file : files) {
                if (file.exists())
                    file.delete();
            }
        }
    }

    /**
     * Posted with a 4000 ms delay after a failure; cancelTasks clears finishOnRun so the post does
     * nothing.
     */
    private class FinishActivityTask implements Runnable {
        private boolean finishOnRun = true;

        public void setFinishOnRun(boolean finishOnRun) {
            this.finishOnRun = finishOnRun;
        }

        @Override
        public void run() {
            if (finishOnRun) {
                // The fragment may be detached by the time this runs, so a null activity is
                // skipped.
                Activity activity = getActivity();
                if (activity!=null) activity.finish();
            }
        }
    }

}
