/*
 * Persists scanned documents and their pages in SQLite, and keeps each page's image files on disk
 * in folders grouped by ID/1000 under raw_images and proc_images, plus deleted_ counterparts used
 * while a delete is pending. The database helper and the application context are static and set by
 * attachDatabase, so every instance shares them, and most methods dereference dbHelper directly,
 * which makes that call a precondition. Most public methods record their outcome in the instance's
 * status field, which callers read through getStatus right after the call. Writes run in
 * transactions, and helpers such as updateDocTime, resetCropData, addDocument and
 * getNewProcImageId are also called between another method's beginTransaction and endTransaction.
 * Deleting pages first moves their image files aside, then purges or restores them depending on
 * whether the transaction was marked successful.
 */
package com.quatetix.bookscanner.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.common.util.LineSegment;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.model.DocumentMatch;
import com.quatetix.bookscanner.controller.MyApplication;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageOrientation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds little state of its own: each instance carries a logger, a cancellation signal and the
 * status of its last operation, while the database helper and context are static, so separate
 * instances read and write the same database and files.
 */
public class DocumentModel {
    /**
     * Used by the static methods, which have no instance logger.
     */
    private final static LogHelper staticLogger = new LogHelper();
    private final LogHelper logger = new LogHelper(this);
    /**
     * Shared by all instances; created by attachDatabase or lazily by getDocumentCount, and set
     * back to null by releaseDatabase, after which any method calling
     * dbHelper.getWritableDatabase() throws NullPointerException until the helper is recreated.
     */
    private static DocumentDbHelper dbHelper = null;

    /**
     * Signal handed to the current query; createCancellationSignal replaces it and
     * releaseCancellationSignal clears it. Because there is one field per instance, a query method
     * that calls another query method, as getPage calls getDocument, has the field cleared by the
     * inner call before the outer one finishes.
     */
    private CancellationSignal cancellationSignal = null;
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Outcome of the most recent operation on this instance; starts UNDEFINED and is overwritten
     * by each method that reports status, including nested helper calls, so it has to be read
     * right after the call of interest.
     */
    private OperationStatus status = OperationStatus.UNDEFINED;

    /**
     * Context used to locate image folders on disk; assigned only in attachDatabase, so all the
     * file helpers depend on that call having run.
     */
    private static Context appContext;

    /**
     * Sort keys for document lists; each value is a result-column alias selected by both
     * getDocumentList and searchDocuments, and getVal() is pasted straight into their ORDER BY, so
     * a new value needs an alias present in both SELECT lists.
     */
    public enum DocListSortBy {
        NAME("doc_name"),
        TIME("doc_last_modification_time"),
        PAGES("doc_num_pages"),
        ACCESS_TIME("doc_last_access_time");
        private final String val;

        private DocListSortBy(String val) {
            this.val = val;
        }
        public String getVal() {
            return val;
        }
    }

    /**
     * Sort direction; getVal() is appended verbatim after the sort column in ORDER BY.
     */
    public enum SortOrder {
        ASC("ASC"),
        DESC("DESC");
        private final String val;
        private SortOrder(String val) {
            this.val = val;
        }
        public String getVal() {
            return val;
        }
    }


    public DocumentModel() {
        logger.d("Created");
    }


    /**
     * Returns image file for a raw image ID
     */
    private File getRawImageFile(long rawImageId) throws IOException {
        // Raw images live in raw_images/<id/1000>/<id>, so non-negative IDs are grouped a thousand
        // per folder; ID 12345 maps to raw_images/12/12345. An IOException is raised when the
        // folder returned by AppUtils.getDir does not exist.
        long tempId = rawImageId/1000;

        File imageDir = AppUtils.getDir(appContext, "raw_images", String.valueOf(tempId));
        if (!imageDir.exists()) {
            throw new IOException("Can not create raw images dir");
        }

        return new File(imageDir, String.valueOf(rawImageId));
    }


    /**
     * Gets number of pages that use this raw image
     * @param rawImageId raw image ID
     * @return number of pages that use this raw image
     */
    private int getRawImageNumPages(long rawImageId) {
        // Counts page rows whose raw_image_id matches; pages added through insertPage's copy
        // branch reuse the source's raw_image_id, so a count above 1 means the file is shared.
        // Returns -1 when the cursor yields no row, the query fails or it is cancelled, with
        // status set by the catch clauses.
        logger.d("getRawImageNumPages called, rawImageId=" + rawImageId);

        int rc = -1;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            createCancellationSignal();

            String q = "SELECT count(*) raw_image_num_pages"
                       + " FROM pages"
                       + " WHERE raw_image_id = ?;";

            String[] args = new String[] { String.valueOf(rawImageId) };

            c = db.rawQuery(q, args, cancellationSignal);
            if (c != null) {
                if (c.moveToFirst()) {
                    rc = c.getInt(0);
                }
            }
        } catch (SQLiteException e) {
            logger.e("Exception reading page count", e);
            status = OperationStatus.ERROR_DATABASE;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            if (c != null) {
                c.close();
            }
        }

        return rc;
    }


    /**
     * Updates last modification time of document
     * @param docId  document ID
     */
    private void updateDocTime(long docId) {
        // Stamps the document with SQLite's current Unix time in seconds. Errors only set status
        // and nothing is returned, so callers running it inside their own transaction carry on
        // regardless.
        logger.d("updateDocTime called, docId=" + docId);

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE documents"
                       + " SET last_modification_time = strftime('%s', 'now')"
                       + " WHERE id = ?;";

            String[] args = new String[] { String.valueOf(docId) };

            db.execSQL(q, args);

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            logger.e("SQL Exception updating document time", e);
            status = OperationStatus.ERROR_DATABASE;
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Updates last modification time of document that holds a particular page
     * @param pageId  page ID
     */
    private void updateDocTimeByPage(long pageId) {
        // Copies the page's own last_modification_time onto the document that owns it, so document
        // and page end up with the same stamp.
        logger.d("updateDocTimeByPage called, pageId=" + pageId);

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            // Both subqueries look up the same page, which is why the page ID is bound twice in
            // args.
            String q = "UPDATE documents"
                       + " SET last_modification_time = (SELECT last_modification_time FROM pages WHERE id = ?)"
                       + " WHERE id = (SELECT doc_id FROM pages WHERE id = ?);";

            String[] args = new String[] { String.valueOf(pageId), String.valueOf(pageId) };

            db.execSQL(q, args);

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            logger.e("SQL Exception updating document time", e);
            status = OperationStatus.ERROR_DATABASE;
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Performs application-specific tasks when the database is attached to the model
     */
    public static void attachDatabase(Context context) {
        // Rebinds the model to a context: any previous helper is closed, the context is kept for
        // file paths, and a new helper is created and opened.
        staticLogger.d("attachDb called");

        // Closes and nulls the old helper, so the check below creates a fresh helper on each call.
        releaseDatabase();

        appContext = context;

        // The getWritableDatabase call after this block opens the database now rather than on the
        // first query.
        if (dbHelper == null) {
            dbHelper = new DocumentDbHelper(context);
        }

        // force database open

        dbHelper.getWritableDatabase();
    }

    /**
     * Creates the document named CAMERA and records its ID in config.camera_roll_doc_id within one
     * transaction; returns the new ID, or -1 if either step fails. getCameraRollDocument calls it
     * when the configured ID matches no document.
     */
    private long addCameraRollDocument() {
        logger.d("addCameraRollDocument called");

        long docID = -1;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String name = "CAMERA";
            DocumentInfo doc = new DocumentInfo();
            doc.setName(name);

            // addDocument runs its own begin/end pair inside this transaction; a negative ID
            // returns early without setTransactionSuccessful, so the finally block ends the
            // transaction unmarked.
            docID = addDocument(doc);
            if (docID < 0) {
                status = OperationStatus.ERROR_DATABASE;
                return docID;
            }

            // The UPDATE has no WHERE clause, so the ID is written to every row of config; the
            // rest of this class reads config as a single row.
            String q = "UPDATE config"
                       + " SET camera_roll_doc_id=?;";

            String[] args = new String[] { String.valueOf(docID) };

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;

        } catch (SQLiteException e) {
            logger.e("Exception adding camera roll document", e);
            status = OperationStatus.ERROR_DATABASE;
            docID = -1;
        } finally {
            db.endTransaction();
        }

        return docID;
    }


    /**
     * Gives each query a fresh CancellationSignal on API 16 and above; on older platforms the
     * field stays null and queries run without one. synchronized pairs it with
     * releaseCancellationSignal on the same instance lock.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private synchronized void createCancellationSignal() {
        logger.d("createCancellationSignal called");
        cancellationSignal = null;
        if (AppUtils.isJellyBeanOrHigher()) {
            cancellationSignal = new CancellationSignal();
        }
        cancelled.set(false);
    }

    /**
     * Returns the last_modification_time of the most recently modified document, camera roll
     * excluded, or 0 when there are no documents or the query fails. It uses a throwaway instance,
     * so no status reaches the caller.
     */
    public static long getMostRecentDocTime() {
        DocumentModel m = new DocumentModel();
        // Null filter, minRank 0 and limit 1 give at most one row, the newest by time.
        Cursor c = m.getDocumentList(null, DocListSortBy.TIME, SortOrder.DESC, 0, 1);
        long lastDocTime = 0;
        if (c!=null) {
            if (c.moveToPosition(0)) {
                lastDocTime = c.getInt(c.getColumnIndex("doc_last_modification_time"));
            }
            c.close();
        }
        return lastDocTime;
    }

    /**
     * Drops the reference so a finished query's signal is not reused; nothing is cancelled here.
     */
    private synchronized void releaseCancellationSignal() {
        logger.d("releaseCancellationSignal called");
        cancellationSignal = null;
    }

    /**
     * Performs application-specific tasks when the database is released by the model
     */
    public static void releaseDatabase() {
        // Closes the shared helper, which affects every instance; later calls need attachDatabase,
        // or getDocumentCount, to recreate it.
        staticLogger.d("releaseDb called");

        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }


    /**
     * Deletes the cropped image file for particular ID if there are no pages using it
     * @param croppedImageId  ID of the cropped image file
     */
    private boolean deleteCroppedImageFile(long croppedImageId) {
        // Removes the cropped file only when no page row references the ID any more, so it is
        // called after the page row has been pointed at its new cropped image. Negative IDs mean
        // the page had none.
        if (croppedImageId<0) return false;

        int numPages = getCroppedImageNumPages(croppedImageId);
        // A failed count of -1 also skips the deletion, since only exactly 0 passes.
        if (numPages!=0) return false;

        try {
            File croppedImageFile = getCroppedImageFile(croppedImageId);
            if (croppedImageFile != null) {
                if (croppedImageFile.delete()) {
                    // After a successful delete the whole proc_images root is passed to
                    // AppUtils.cleanDirectory.
                    AppUtils.cleanDirectory(AppUtils.getDir(appContext, "proc_images", null));
                } else {
                    logger.e("Could not delete cropped images ID " + croppedImageId);
                }
            }

        } catch (IOException e) {
            logger.e("Error deleting cropped image", e);
        }

        return false;
    }


    /**
     * Deletes the processed image file for particular ID if there are no pages using it
     * @param procImageId  ID of the processed image file
     */
    private boolean deleteProcessedImageFile(long procImageId) {
        // Same rule as deleteCroppedImageFile for processed images: the file goes only when the
        // count for this ID is exactly 0, which is why deleteProcessedImage clears the page's
        // proc_image_id before calling this. Failures only log.
        if (procImageId<0) return false;

        int numPages = getProcImageNumPages(procImageId);
        if (numPages!=0) return false;

        try {
            File procImageFile = getProcImageFile(procImageId);
            if (procImageFile != null) {
                if (procImageFile.delete()) {
                    AppUtils.cleanDirectory(AppUtils.getDir(appContext, "proc_images", null));
                } else {
                    logger.e("Could not delete processed images ID " + procImageId);
                }
            }

        } catch (IOException e) {
            logger.e("Error deleting processed image", e);
        }

        return false;
    }


    /**
     * Returns cropped image file for a particular page ID
     */
    private File getCroppedImageFileForPage(long pageId) throws IOException {
        // Reads the page row to find its cropped image; getPage overwrites status as a side
        // effect, and a missing page becomes an IOException.
        PageProperties p = getPage(pageId);
        if (p == null) {
            throw new IOException("Error reading page " + pageId);
        }

        int imageVersion = p.getImageVersion();
        // image_version 2 marks a page whose current image is the cropped one; any other version
        // yields null and callers fall back to the processed or raw image.
        if (imageVersion == 2) {
            return getCroppedImageFile(p.getCroppedImageId());
        } else {
            return null;
        }
    }


    /**
     * Returns cropped image file for a cropped image ID
     */
    private File getCroppedImageFile(long croppedImageId) throws IOException {
        // Cropped images share the proc_images tree and its ID/1000 grouping with processed
        // images, and take their IDs from the same proc_image_id_seq counter through
        // getNewProcImageId.
        long tempId = croppedImageId/1000;

        File imageDir = AppUtils.getDir(appContext, "proc_images", String.valueOf(tempId));
        if (!imageDir.exists()) {
            throw new IOException("Can not create cropped images dir");
        }

        File file = null;
        // The folder check runs before this test, so a negative ID such as -1 still needs
        // proc_images/0 to exist (-1/1000 truncates to 0) before null is returned.
        if (croppedImageId>=0) {
            file = new File(imageDir, String.valueOf(croppedImageId));
        }

        return file;
    }


    /**
     * Gets number of pages that use this cropped image
     * @param croppedImageId cropped image ID
     * @return number of pages that use this cropped image
     */
    private int getCroppedImageNumPages(long croppedImageId) {
        // Counts pages whose cropped_image_id matches, or -1 on failure; deleteCroppedImageFile
        // acts only on 0.
        logger.d("getCroppedImageNumPages called, croppedImageId=" + croppedImageId);

        int rc = -1;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            createCancellationSignal();

            String q = "SELECT count(*) cropped_image_num_pages"
                       + " FROM pages"
                       + " WHERE cropped_image_id = ?;";

            String[] args = new String[] { String.valueOf(croppedImageId) };

            c = db.rawQuery(q, args, cancellationSignal);
            if (c != null) {
                if (c.moveToFirst()) {
                    rc = c.getInt(0);
                }
            }
        } catch (SQLiteException e) {
            logger.e("Exception reading page count", e);
            status = OperationStatus.ERROR_DATABASE;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            if (c != null) {
                c.close();
            }
        }

        return rc;
    }


    /**
     * Returns deleted processed image file for a processed image ID
     */
    private File getDeletedProcImageFile(long procImageId) throws IOException {
        // Parked processed images live under deleted_proc_images with the same ID/1000 grouping;
        // every caller here passes the page ID, so the parked file is named after the page rather
        // than after the processed image.
        long tempId = procImageId/1000;

        File imageDir = AppUtils.getDir(appContext, "deleted_proc_images", String.valueOf(tempId));
        if (!imageDir.exists()) {
            throw new IOException("Can not create deleted processed images dir");
        }

        return new File(imageDir, String.valueOf(procImageId));
    }


    /**
     * Returns deleted raw image file for a raw image ID
     */
    private File getDeletedRawImageFile(long rawImageId) throws IOException {
        // Same layout for raw images; keying the parked copy by page ID lets undeletePageImages
        // and purgePageImages find it from the page ID alone.
        long tempId = rawImageId/1000;

        File imageDir = AppUtils.getDir(appContext, "deleted_raw_images", String.valueOf(tempId));
        if (!imageDir.exists()) {
            throw new IOException("Can not create deleted raw images dir");
        }

        return new File(imageDir, String.valueOf(rawImageId));
    }


    /**
     * Returns processed image file for a particular page ID
     */
    private File getProcImageFileForPage(long pageId) throws IOException {
        // Reads the page row to decide whether a processed image applies; a missing page becomes
        // an IOException.
        PageProperties p = getPage(pageId);
        if (p == null) {
            throw new IOException("Error reading page " + pageId);
        }

        int imageVersion = p.getImageVersion();
        // Version 1 selects the processed file; other versions return null and getProcessedImage
        // falls back to the raw image.
        if (imageVersion == 1) {
            return getProcImageFile(p.getProcImageId());
        } else {
            return null;
        }
    }


    /**
     * Returns processed image file for a processed image ID
     */
    private File getProcImageFile(long procImageId) throws IOException {
        // Processed image path is proc_images/<id/1000>/<id>, so ID 2500 gives proc_images/2/2500;
        // a negative ID, stored for pages without a processed image, returns null once the folder
        // check has passed.
        long tempId = procImageId/1000;

        File imageDir = AppUtils.getDir(appContext, "proc_images", String.valueOf(tempId));
        if (!imageDir.exists()) {
            throw new IOException("Can not create processed images dir");
        }

        File file = null;
        if (procImageId>=0) {
            file = new File(imageDir, String.valueOf(procImageId));
        }

        return file;
    }


    /**
     * Gets number of pages that use this processed image
     * @param procImageId proc image ID
     * @return number of pages that use this proc image
     */
    private int getProcImageNumPages(long procImageId) {
        // Counts pages sharing this processed image ID; copies made through insertPage's copy
        // branch reuse proc_image_id, and deletePageImages and deleteProcessedImageFile consult
        // this count before touching the file. Returns -1 on failure.
        logger.d("getProcImageNumPages called, procImageId=" + procImageId);

        int rc = -1;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            createCancellationSignal();

            String q = "SELECT count(*) proc_image_num_pages"
                       + " FROM pages"
                       + " WHERE proc_image_id = ?;";

            String[] args = new String[] { String.valueOf(procImageId) };

            c = db.rawQuery(q, args, cancellationSignal);
            if (c != null) {
                if (c.moveToFirst()) {
                    rc = c.getInt(0);
                }
            }
        } catch (SQLiteException e) {
            logger.e("Exception reading page count", e);
            status = OperationStatus.ERROR_DATABASE;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            if (c != null) {
                c.close();
            }
        }

        return rc;
    }


    /**
     * Returns image file for a particular page ID
     */
    private File getRawImageFileForPage(long pageId) throws IOException {
        // The path comes from the page's raw_image_id, which insertPage sets to the page's own ID
        // for new images and copies from the source page for duplicated pages.
        PageProperties p = getPage(pageId);
        if (p == null) {
            throw new IOException("Error reading page " + pageId);
        }

        return getRawImageFile(p.getRawImageId());
    }

    /**
     * Counts all document rows, camera roll included, on a readable database without a
     * cancellation signal. Unlike the other methods it can build the helper itself from the given
     * context, or from the application context when that is null, and returns 0 with
     * ERROR_DATABASE if no helper can be made.
     */
    public int getDocumentCount(Context c){
        if(dbHelper==null){
            if(c==null){
                c=MyApplication.getAppContext();
            }
            if(c!=null){
                dbHelper=new DocumentDbHelper(c);
            }
        }

        int rc = 0;
        if(dbHelper==null){
            status = OperationStatus.ERROR_DATABASE;
            return rc;
        }

        SafeDatabase db=new SafeDatabase(dbHelper.getReadableDatabase());
        Cursor c1=null;
        try{
            String query="SELECT COUNT(*) FROM documents";
            c1=db.rawQuery(query,null,null);
            // On an empty cursor rc stays 0.
            if(c1!=null && c1.getCount()>0){
                c1.moveToFirst();
                rc=c1.getInt(0);
                c1.close();
            }

        }catch (SQLiteException e){
            logger.e("Exception getting document count", e);
            status = OperationStatus.ERROR_DATABASE;

        }catch (RuntimeException e) {
            handleRuntimeException(e);
        }

        return rc;
    }

    /**
     * Gets properties of a particular document
     * @param docId  ID of the document
     * @return document properties
     */
    public DocumentInfo getDocument(long docId) {
        // Loads one document row into DocumentInfo; returns null with
        // ERROR_GETTING_DOCUMENT_BY_DOC_ID when no row has this ID.
        logger.d("getDocument called, docId=" + docId);

        DocumentInfo doc = null;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            createCancellationSignal();

            // Columns get a doc_ prefix and the cursor goes to the DocumentInfo constructor.
            // doc_num_pages is counted live from pages, and doc_title_page_id uses the stored
            // title page when it is 0 or more, else the page at index 1, else -1; a document with
            // title_page_id -1 whose index-1 page has ID 40 reports 40.
            String q = "SELECT id _id, "
                       + "name doc_name, "
                       + "last_modification_time doc_last_modification_time, "
                       + "page_size doc_page_size, "
                       + "page_width doc_page_width, "
                       + "page_height doc_page_height, "
                       + "page_orientation doc_page_orientation, "
                       + "page_left_margin doc_page_left_margin, "
                       + "page_right_margin doc_page_right_margin, "
                       + "page_top_margin doc_page_top_margin, "
                       + "page_bottom_margin doc_page_bottom_margin, "
                       + "image_quality doc_image_quality, "
                       + "image_density doc_image_density, "
                       + "(SELECT count(*) from pages where doc_id=documents.id) doc_num_pages, "
                       + "last_access_time doc_last_access_time, "
                       + "favorite_rank doc_favorite_rank, "
                       + "CASE WHEN title_page_id >= 0 THEN title_page_id "
                       + "ELSE coalesce( (SELECT id FROM pages WHERE doc_id=documents.id AND idx_within_doc=1), -1 ) END doc_title_page_id, "
                       + "accessed_flag doc_accessed_flag, "
                       + "recognized_content_lang doc_recognized_content_lang , "
                       + "recognized_content_second_lang doc_recognized_content_second_lang "
                       + " FROM documents"
                       + " WHERE id = ?;";

            String[] args = new String[] { String.valueOf(docId) };

            c = db.rawQuery(q, args, cancellationSignal);
            if ((c != null) && (c.moveToFirst())) {
                doc = new DocumentInfo(c);
                status = OperationStatus.OPERATION_SUCCEEDED;
            } else {
                status = OperationStatus.ERROR_GETTING_DOCUMENT_BY_DOC_ID;
            }
        } catch (SQLiteException e) {
            logger.e("Exception reading document properties", e);
            status = OperationStatus.ERROR_DATABASE;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            if (c != null) {
                c.close();
            }
        }

        return doc;
    }


    /**
     * Gets number of pages of a particular document
     * @param docId  ID of the document
     * @return number of pages
     */
    public int getNumPages(long docId) {
        // Counts page rows for the document; a document with no pages and an unknown ID both give
        // 0, while -1 means the query itself failed. insertPage and moveAllPages use this count to
        // place new pages after the existing 1-based indexes.
        logger.d("getNumPages called, docId=" + docId);

        int rc = -1;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            createCancellationSignal();

            String q = "SELECT count(*) num_pages"
                       + " FROM pages"
                       + " WHERE doc_id = ?;";

            String[] args = new String[] { String.valueOf(docId) };

            c = db.rawQuery(q, args, cancellationSignal);
            if ((c != null) && (c.moveToFirst())) {
                rc = c.getInt(0);
                status = OperationStatus.OPERATION_SUCCEEDED;
            } else {
                status = OperationStatus.ERROR_GETTING_NUMBER_OF_PAGES;
            }
        } catch (SQLiteException e) {
            logger.e("Exception reading page count", e);
            status = OperationStatus.ERROR_DATABASE;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            if (c != null) {
                c.close();
            }
        }
        return rc;
    }


    /**
     * Gets properties of a particular page
     * @param pageId  ID of the page
     * @return page properties if page exists, null otherwise
     */
    public PageProperties getPage(long pageId) {
        // Loads a page row together with its owning document, which PageProperties receives
        // alongside the cursor; returns null if either is missing.
        logger.d("getPage called, pageId=" + pageId);

        PageProperties p = null;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            createCancellationSignal();

            // Aliases carry a page_ prefix except creation_time, which keeps its own name; the
            // same column list is repeated in getPageList and getPageByIndex, so a column added
            // here belongs in all three.
            String q = "SELECT id _id, "
                       + "doc_id page_doc_id, "
                       + "raw_image_id page_raw_image_id, "
                       + "idx_within_doc page_idx_within_doc, "
                       + "last_modification_time page_last_modification_time, "
                       + "size page_size, "
                       + "width page_width, "
                       + "height page_height, "
                       + "orientation page_orientation, "
                       + "left_margin page_left_margin, "
                       + "right_margin page_right_margin, "
                       + "top_margin page_top_margin, "
                       + "bottom_margin page_bottom_margin, "
                       + "image_quality page_image_quality, "
                       + "image_density page_image_density, "
                       + "proc_image_orientation page_proc_image_orientation, "
                       + "proc_image_id page_proc_image_id, "
                       + "image_version page_image_version, "
                       + "has_orientation_data page_has_orientation_data , "
                       + "orientation_data_x page_orientation_data_x , "
                       + "orientation_data_y page_orientation_data_y , "
                       + "orientation_data_z page_orientation_data_z , "
                       + "has_location_data page_has_location_data , "
                       + "location_data_long page_location_data_long , "
                       + "location_data_lat page_location_data_lat , "
                       + "location_data_alt page_location_data_alt , "
                       + "location_data_accuracy page_location_data_accuracy , "
                       + "creation_time , "
                       + "original_image_name page_original_image_name , "
                       + "location_data_address page_location_data_address , "
                       + "recognized_content page_recognized_content , "
                       + "recognized_content_second page_recognized_content_second , "
                       + "recognized_content_lang page_recognized_content_lang , "
                       + "recognized_content_second_lang page_recognized_content_second_lang , "
                       + "has_recognized_content page_has_recognized_content , "
                       + "cropped_image_id page_cropped_image_id , "
                       + "has_crop_data page_has_crop_data , "
                       + "crop_data_ratio page_crop_data_ratio , "
                       + "title_text page_title_text , "
                       + "crop_book_data_ratio page_crop_book_data_ratio , "
                       + "crop_mode page_crop_mode , "
                       + "book_mode_type page_book_mode_type , "
                       + "has_crop_book_data page_has_crop_book_data "
                       + " FROM pages"
                       + " WHERE id = ?;";

            String[] args = new String[] { String.valueOf(pageId) };

            c = db.rawQuery(q, args, cancellationSignal);
            if ((c != null) && (c.moveToFirst())) {
                long docId = c.getLong(c.getColumnIndex("page_doc_id"));

                // The nested getDocument call sets status and clears the shared cancellation
                // signal; a missing document is raised as IOException so the catch below reports
                // ERROR_IO.
                DocumentInfo d = getDocument(docId);
                if (d == null) {
                    throw new IOException("Error reading document " + docId);
                }

                p = new PageProperties(d, c);
                status = OperationStatus.OPERATION_SUCCEEDED;
            } else {
                status = OperationStatus.ERROR_GETTING_PAGE_BY_PAGE_ID;
            }
        } catch (IOException e) {
            logger.e("Exception reading page", e);
            status = OperationStatus.ERROR_IO;
        } catch (SQLiteException e) {
            logger.e("Exception reading page", e);
            status = OperationStatus.ERROR_DATABASE;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            if (c != null) {
                c.close();
            }
        }

        return p;
    }


    /**
     * Gets cursor with list of pages in a particular document
     * @param docId  ID of the document
     * @return cursor with page list, null on failure
     */
    public Cursor getPageList(long docId) {
        // Returns an open cursor over the document's pages in index order, with the same columns
        // as getPage; the caller owns it and must close it. Null is returned when the query fails.
        logger.d("getPageList called, docId=" + docId);

        Cursor c = null;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            createCancellationSignal();

            String q = "SELECT id _id, "
                       + "doc_id page_doc_id, "
                       + "raw_image_id page_raw_image_id, "
                       + "idx_within_doc page_idx_within_doc, "
                       + "last_modification_time page_last_modification_time, "
                       + "size page_size, "
                       + "width page_width, "
                       + "height page_height, "
                       + "orientation page_orientation, "
                       + "left_margin page_left_margin, "
                       + "right_margin page_right_margin, "
                       + "top_margin page_top_margin, "
                       + "bottom_margin page_bottom_margin, "
                       + "image_quality page_image_quality, "
                       + "image_density page_image_density, "
                       + "proc_image_orientation page_proc_image_orientation, "
                       + "proc_image_id page_proc_image_id, "
                       + "image_version page_image_version, "
                       + "has_orientation_data page_has_orientation_data , "
                       + "orientation_data_x page_orientation_data_x , "
                       + "orientation_data_y page_orientation_data_y , "
                       + "orientation_data_z page_orientation_data_z , "
                       + "has_location_data page_has_location_data , "
                       + "location_data_long page_location_data_long , "
                       + "location_data_lat page_location_data_lat , "
                       + "location_data_alt page_location_data_alt , "
                       + "location_data_accuracy page_location_data_accuracy , "
                       + "creation_time , "
                       + "original_image_name page_original_image_name , "
                       + "location_data_address page_location_data_address , "
                       + "recognized_content page_recognized_content , "
                       + "recognized_content_second page_recognized_content_second , "
                       + "recognized_content_lang page_recognized_content_lang , "
                       + "recognized_content_second_lang page_recognized_content_second_lang , "
                       + "has_recognized_content page_has_recognized_content , "
                       + "cropped_image_id page_cropped_image_id , "
                       + "has_crop_data page_has_crop_data , "
                       + "crop_data_ratio page_crop_data_ratio , "
                       + "title_text page_title_text , "
                       + "crop_book_data_ratio page_crop_book_data_ratio , "
                       + "crop_mode page_crop_mode , "
                       + "book_mode_type page_book_mode_type , "
                       + "has_crop_book_data page_has_crop_book_data "
                       + " FROM pages"
                       + " WHERE doc_id = ?"
                       + " ORDER BY idx_within_doc ASC;";

            String[] args = new String[] { String.valueOf(docId) };

            c = db.rawQuery(q, args, cancellationSignal);
            // An empty result still counts as success; the cursor is simply empty.
            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception reading page list", e);
            status = OperationStatus.ERROR_DATABASE;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } finally {
            releaseCancellationSignal();
        }

        return c;
    }


    /**
     * Gets processed image of a particular page
     * @param pageId  ID of the page
     * @return processed image, null on failure
     */
    public Image getProcessedImage(long pageId) {
        // Returns the processed image when the page's image_version is 1, otherwise the raw image
        // from getRawImage; status ends as OPERATION_SUCCEEDED whenever an image is returned, even
        // if the first attempt set an error.
        logger.d("getProcessedImage called, pageId=" + pageId);

        Image img = null;

        try {
            File f = getProcImageFileForPage(pageId);
            if (f != null) {
                img = new Image(f);
            }
        } catch (Image.ImageException e) {
            logger.e("Image Exception getting processed image", e);
            status = OperationStatus.ERROR_BAD_IMAGE;
        } catch (IOException e) {
            logger.e("IO Exception getting processed image", e);
            status = OperationStatus.ERROR_IO;
        }

        // A missing processed file, a version other than 1, or a read error all lead to the raw
        // image.
        if (img == null) {
            img = getRawImage(pageId);
        } else {
            PageProperties p = getPage(pageId);
            if (p != null) {
                // A stored orientation other than UNDEFINED replaces the Image's orientation.
                if (p.getProcImageOrientation() != ImageOrientation.UNDEFINED) {
                    img.setOrientation(p.getProcImageOrientation());
                }
            }
        }

        if (img != null) {
            status = OperationStatus.OPERATION_SUCCEEDED;
        }
        return img;
    }

    /**
     * Parses the JSON in crop_data_points into a QuadInfo. A negative page ID returns null with
     * status left at ERROR_RUNTIME; a missing row, a quad without points or malformed JSON return
     * null with ERROR_DATABASE.
     */
    public QuadInfo getCropQuad(long pageId) {
        QuadInfo quadInfo = null;

        Cursor c = null;
        // Default status, kept only when pageId is negative and nothing else runs.
        status = OperationStatus.ERROR_RUNTIME;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            if (pageId >= 0) {
                String q = "SELECT crop_data_points"
                           + " FROM pages"
                           + " WHERE id = ?;";
                String[] args = new String[]{String.valueOf(pageId)};
                c = db.rawQuery(q, args, null);
                if ((c != null) && c.moveToFirst()) {
                    String json = c.getString(0);
                    Gson gson = new Gson();
                    quadInfo = gson.fromJson(json, QuadInfo.class);

                    if (quadInfo != null) {
                        // A QuadInfo without points is treated as corrupt; throwing
                        // SQLiteException sends it through the same handling as a missing row,
                        // which also resets quadInfo to null.
                        if (quadInfo.getPoints() == null) {
                            throw new SQLiteException("Corrupted quadInfo - no points");
                        }
                    }
                    status = OperationStatus.OPERATION_SUCCEEDED;
                } else {
                    throw new SQLiteException("Could not get page to get quad");
                }
            }
        } catch (SQLiteException e) {
            logger.e("SQL Exception while getting quad", e);
            status = OperationStatus.ERROR_DATABASE;
            quadInfo = null;
        } catch (JsonSyntaxException e) {
            logger.e("JSON exception while getting quad", e);
            status = OperationStatus.ERROR_DATABASE;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return quadInfo;
    }


    /**
     * Gets raw image of a particular page
     * @param pageId  ID of the page
     * @return raw image, null on failure
     */
    public Image getRawImage(long pageId) {
        // Reads the page's raw file and lets the page properties adjust it through applyTo;
        // returns null on any read, format or IO failure. A missing page surfaces as IOException
        // from getRawImageFileForPage.
        logger.d("getRawImage called, pageId=" + pageId);

        try {
            File f = getRawImageFileForPage(pageId);
            Image img = new Image(f);

            PageProperties p = getPage(pageId);
            if (p != null) {
                p.applyTo(img);
            }

            return img;
        } catch (Image.ImageException e) {
            logger.e("Image Exception getting raw image", e);
            status = OperationStatus.ERROR_BAD_IMAGE;
        } catch (IOException e) {
            logger.e("IO Exception getting raw image", e);
            status = OperationStatus.ERROR_IO;
        }
        catch (ArrayIndexOutOfBoundsException e){
            logger.e("Image Exception getting raw image", e);
            status = OperationStatus.ERROR_BAD_IMAGE;
        }

        return null;
    }


    /**
     * Resets crop information for a particular page
     * @param pageId  ID of the page
     * @return success/failure
     */
    public boolean resetCropData(long pageId) {
        // Clears the page's crop quad and edges to empty strings and sets has_crop_data to 0;
        // setUsedImageVersion calls this between its own begin and end.
        logger.d("resetCropData called, pageId=" + pageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET crop_data_points"
                       + "= "
                       + "'' , crop_data_edges= "
                       + "'' , has_crop_data = "
                       + "0"
                       + " WHERE id = ?;";

            String[] args = new String[]{String.valueOf(pageId)};

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception resetting crop data", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }


    /**
     * Gets properties of a particular document based on page ID
     * @param pageId  ID of the page
     * @return document properties
     */
    public DocumentInfo getDocumentByPage(long pageId) {
        // Same columns and derived values as getDocument, but the document is found through the
        // page's doc_id; null with ERROR_GETTING_DOCUMENT_BY_PAGE_ID when the page does not exist.
        logger.d("getDocumentByPage called, getDocumentByPage=" + pageId);

        DocumentInfo doc = null;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            createCancellationSignal();

            String q = "SELECT id _id, "
                       + "name doc_name, "
                       + "last_modification_time doc_last_modification_time, "
                       + "page_size doc_page_size, "
                       + "page_width doc_page_width, "
                       + "page_height doc_page_height, "
                       + "page_orientation doc_page_orientation, "
                       + "page_left_margin doc_page_left_margin, "
                       + "page_right_margin doc_page_right_margin, "
                       + "page_top_margin doc_page_top_margin, "
                       + "page_bottom_margin doc_page_bottom_margin, "
                       + "image_quality doc_image_quality, "
                       + "image_density doc_image_density, "
                       + "(SELECT count(*) from pages where doc_id=documents.id) doc_num_pages, "
                       + "last_access_time doc_last_access_time, "
                       + "favorite_rank doc_favorite_rank, "
                       + "CASE WHEN title_page_id >= 0 THEN title_page_id "
                       + "ELSE coalesce( (SELECT id FROM pages WHERE doc_id=documents.id AND idx_within_doc=1), -1 ) END doc_title_page_id, "
                       + "accessed_flag doc_accessed_flag, "
                       + "recognized_content_lang doc_recognized_content_lang , "
                       + "recognized_content_second_lang doc_recognized_content_second_lang "
                       + " FROM documents"
                       + " WHERE id IN ( SELECT doc_id FROM pages WHERE id = ? );";

            String[] args = new String[] { String.valueOf(pageId) };

            c = db.rawQuery(q, args, cancellationSignal);
            if ((c != null) && (c.moveToFirst())) {
                doc = new DocumentInfo(c);
                status = OperationStatus.OPERATION_SUCCEEDED;
            } else {
                status = OperationStatus.ERROR_GETTING_DOCUMENT_BY_PAGE_ID;
            }
        } catch (SQLiteException e) {
            logger.e("Exception reading document properties by page ID", e);
            status = OperationStatus.ERROR_DATABASE;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            if (c != null) {
                c.close();
            }
        }

        return doc;
    }

    /**
     * Parses crop_data_edges JSON into a list of LineSegment. A negative page ID returns an empty
     * list with status ERROR_RUNTIME, and a missing page returns an empty list with
     * ERROR_DATABASE.
     */
    public List<LineSegment> getCropEdges(long pageId) {

        List<LineSegment> lineSegmentList = new ArrayList<>();
        status = OperationStatus.ERROR_RUNTIME;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            if (pageId >= 0) {
                String q = "SELECT crop_data_edges"
                           + " FROM pages"
                           + " WHERE id = ?;";
                String[] args = new String[]{String.valueOf(pageId)};
                c = db.rawQuery(q, args, null);
                if ((c != null) && c.moveToFirst()) {
                    String json = c.getString(0);
                    Gson gson = new Gson();
                    // A TypeToken carries the generic element type, which Gson cannot learn from a
                    // plain class literal because of type erasure.
                    Type listType = new TypeToken<Collection<LineSegment>>() {
                    }.getType();
                    lineSegmentList = gson.fromJson(json, listType);
                    status = OperationStatus.OPERATION_SUCCEEDED;
                } else {
                    throw new SQLiteException("Could not get page to get edge infos");
                }
            }
        } catch (SQLiteException e) {
            logger.e("SQL Exception while getting edge infos", e);
            status = OperationStatus.ERROR_DATABASE;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lineSegmentList;
    }


    /**
     * Gets cropped image of a particular page
     * @param pageId  ID of the page
     * @return cropped image, null on failure
     */
    public Image getCroppedImage(long pageId) {
        // Picks the page's best stored image: the cropped file when image_version is 2, otherwise
        // getProcessedImage, which in turn falls back to the raw image, so a page with version 0
        // ends up with its raw image.
        logger.d("getCroppedImage called, pageId=" + pageId);

        Image img = null;

        try {
            File f = getCroppedImageFileForPage(pageId);
            if (f != null) {
                img = new Image(f);
            }
        } catch (Image.ImageException e) {
            logger.e("Image Exception getting cropped image", e);
            status = OperationStatus.ERROR_BAD_IMAGE;
        } catch (IOException e) {
            logger.e("IO Exception getting cropped image", e);
            status = OperationStatus.ERROR_IO;
        }

        if (img == null) {
            img = getProcessedImage(pageId);
        } else {
            PageProperties p = getPage(pageId);
            if (p != null) {
                // Cropped images get the same proc_image_orientation override as processed images.
                if (p.getProcImageOrientation() != ImageOrientation.UNDEFINED) {
                    img.setOrientation(p.getProcImageOrientation());
                }
            }
        }

        if (img != null) {
            status = OperationStatus.OPERATION_SUCCEEDED;
        }
        return img;
    }


    /**
     * Gets model status
     * @return model status
     */
    public OperationStatus getStatus() {
        // Reflects only the latest call on this instance; nested helper calls can overwrite it
        // before the outer method sets its final value.
        return status;
    }


    /**
     * Sets a particular page as the title page for a particular document
     * @param docId       document ID
     * @param pageId  page ID
     * @return success/failure
     */
    public boolean setDocumentTitlePage(long docId, long pageId) {
        // Stores the title page ID; the document queries prefer it over the first page whenever it
        // is 0 or more, and -1 restores the first-page default.
        logger.d("setDocumentTitlePage called, docId=" + docId + ", titlePageId=" + pageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE documents"
                       + " SET title_page_id=?"
                       + " WHERE id = ?;";

            String[] args = new String[] { String.valueOf(pageId), String.valueOf(docId) };

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception setting document title page", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }


    /**
     * Searches documents
     *
     * @param filter    will return documents whose name contains this string + content of their pages
     * @param sortBy    sorting column
     * @param sortOrder sorting order
     * @param minRank minimum favorite rank of the returned documents
     * @param limit   maximum number of documents matched by name
     * @return cursor holding search results
     */
    public Cursor searchDocuments(String filter, DocListSortBy sortBy, SortOrder sortOrder,int minRank ,int limit) {
        // Builds search suggestions in a MatrixCursor with Android's search-suggestion column
        // names. Documents whose name matches come first, then documents whose page content
        // matches, each kind with its own icon.
        MatrixCursor mc = new MatrixCursor(new String[]{"_id", "suggest_text_1",
                "suggest_text_2", "suggest_icon_1", "suggest_intent_data",
                "suggest_intent_query", "doc_last_modification_time"});
        // A null or empty filter returns the empty suggestion cursor without opening the database.
        if(filter==null||filter.isEmpty()) return mc;
        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;
        Cursor c1 = null;

        try {
            createCancellationSignal();

            String havingClause = "";
            long[] thisIdList=null;

            String q = "SELECT id _id, "
                    + "last_modification_time doc_last_modification_time, " +
                    "(SELECT count(*) from pages where doc_id=documents.id) doc_num_pages, " +
                    "last_access_time doc_last_access_time, " +
                    "name doc_name"
                    + " FROM documents";

            // The filter is wrapped in % wildcards and bound as a LIKE argument, so it matches
            // anywhere in the name.
            String[] args = new String[]{"%" + filter + "%"};
            if (filter != null && filter.length() > 0) {
                havingClause += "name LIKE ? ";
            } else {
                args = null;
            }

            // minRank is concatenated as a literal; 0 or below means no rank filter.
            if(minRank>0){
                if (havingClause.length() > 0) havingClause+=" AND ";
                havingClause+="favorite_rank >= "+String.valueOf(minRank);
            }

            if (havingClause.length() > 0) havingClause+=" AND ";
            // The camera roll document is excluded from every search; this clause is always added,
            // so the WHERE below is never empty.
            havingClause+="id != (SELECT camera_roll_doc_id FROM config) ";

            if (havingClause.length() > 0) {
                q+=" WHERE ";
                q+=havingClause;
            }

            // The limit applies only to name matches; the content matches gathered later have no
            // limit.
            q += " ORDER BY " + sortBy.getVal() + " " + sortOrder.getVal();
            q += " LIMIT " + String.valueOf(limit);
            q += " COLLATE NOCASE;";


            // First pass: name matches, sorted and limited as requested.
            c = db.rawQuery(q, args, cancellationSignal); //Do document name matched search first
            int j=0;
            if(c!=null) {
                j = c.getCount();
                c.moveToFirst();
                thisIdList = new long[j];
                for (int i = 0; i < j; i++) {
                    c.moveToPosition(i);
                    // IDs of name matches are kept so the content search can exclude them and no
                    // document appears twice. suggest_text_2 and suggest_intent_query stay null
                    // for these rows.
                    thisIdList[i] = c.getInt(c.getColumnIndex("_id"));
                    mc.addRow(new Object[]{c.getInt(c.getColumnIndex("_id")),
                            c.getString(c.getColumnIndex("doc_name")), null,
                            R.drawable.doi_pages_doc,
                            c.getInt(c.getColumnIndex("_id")), null,
                            c.getInt(c.getColumnIndex("doc_last_modification_time"))});
                }
                c.close();
            }

            // Second pass: pages whose content matches, grouped per document, skipping documents
            // already matched by name.
            HashMap<Long,DocumentMatch> documentMatchHashMap=getMatchingDocuments(filter,thisIdList,mc);
            j=0;
            int[] matchedDocIds=null;
            //convert to array
            if(documentMatchHashMap!=null){
                // Collects the matched document IDs, narrowed to int for the IN list below.
                matchedDocIds=new int[documentMatchHashMap.size()];
                Iterator<DocumentMatch> i = documentMatchHashMap.values().iterator();
                while(i.hasNext()){
                    DocumentMatch nextDocMatch = i.next();
                    matchedDocIds[j++] = (int) nextDocMatch.getDocId();
                }
            }

            // Builds a literal IN list such as 3 , 8 , 12; the IDs come from the database, not
            // from the filter text.
            StringBuilder thisWhereIdClause = new StringBuilder();
            thisWhereIdClause.append(" WHERE id IN (");
            if(matchedDocIds!=null){
                int i=0;
                int maxLen = matchedDocIds.length;
                for (int id : matchedDocIds) {
                    thisWhereIdClause.append(String.valueOf(id));
                    if (i < maxLen - 1) thisWhereIdClause.append(" , ");
                    i++;
                }
            }
            // Re-reads the content-matched documents for their names, page counts and times; this
            // query has no ORDER BY, so sortBy and sortOrder do not apply to these rows.
            q = "SELECT id _id, "
                    + "name suggest_text_1, "
                    + "id suggest_intent_data, "
                    + "last_modification_time doc_last_modification_time, "
                    + "(SELECT count(*) from pages where doc_id=documents.id) doc_num_pages, "
                    + "name doc_name"
                    + " FROM documents ";
            q+=thisWhereIdClause.append(" ); ").toString();

            c1 = db.rawQuery(q, null, cancellationSignal); //Selecting Documents from search

            if(c1!=null) {
                j = c1.getCount();
                c1.moveToFirst();
                for (int i = 0; i < j; i++) {
                    c1.moveToPosition(i);
                    int docId=c1.getInt(c1.getColumnIndex("_id"));
                    String startTag="[";
                    DocumentMatch thisDoc=documentMatchHashMap.get((long)docId);
                    // suggest_text_2 starts with [matched pages/total pages], so a document with 7
                    // pages of which 2 matched shows [2/7].
                    startTag+=(String.valueOf(thisDoc.getMatchedPageCount()));
                    startTag+="/";
                    startTag+=String.valueOf(c1.getInt(c1.getColumnIndex("doc_num_pages")))+"] ";
                    String s=thisDoc.getMatchText();
                    // The snippet starts at the word holding the first case-insensitive hit and
                    // runs up to 99 characters: for match text the quick brown fox and filter
                    // brown, starI is 10, the space before it is at 9, and the snippet is brown
                    // fox. If the filter is absent, lastIndexOf returns -1 and the snippet starts
                    // at 0.
                    int starI=(s.toUpperCase().indexOf(filter.toUpperCase()));
                    int lastSpace=s.lastIndexOf(" ",starI-1);
                    s=s.substring(lastSpace+1,Math.min(lastSpace+100,s.length()));
                    // Content matches carry the filter as suggest_intent_query and use the OCR
                    // icon; name matches carry neither.
                    mc.addRow(new Object[]{docId,
                            c1.getString(c1.getColumnIndex("doc_name")), startTag+s,
                            R.drawable.dab_ocr_icon,
                            docId, filter,
                            c1.getInt(c1.getColumnIndex("doc_last_modification_time"))
                    });
                }
                c1.close();
            }
            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception reading document list", e);
            status = OperationStatus.ERROR_DATABASE;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } finally {
            releaseCancellationSignal();
        }

        return mc;
    }


    /**
     * Gets cursor with list of documents
     * @param filter        will return documents whose name contains this string
     * @param sortBy        sorting column
     * @param sortOrder     sorting order
     * @param minRank minimum favorite rank of the returned documents
     * @param limit   maximum number of documents
     * @return cursor with document list
     */
    public Cursor getDocumentList(String filter, DocListSortBy sortBy, SortOrder sortOrder,int minRank, int limit) {
        // Returns an open cursor of documents with the same derived columns as getDocument,
        // filtered by name substring and minimum favorite rank, camera roll excluded, sorted and
        // limited; the caller must close it. Null on failure.
        logger.d("getDocumentList called");

        Cursor c = null;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            createCancellationSignal();

            String q = "SELECT id _id, "
                       + "name doc_name, "
                       + "last_modification_time doc_last_modification_time, "
                       + "page_size doc_page_size, "
                       + "page_width doc_page_width, "
                       + "page_height doc_page_height, "
                       + "page_orientation doc_page_orientation, "
                       + "page_left_margin doc_page_left_margin, "
                       + "page_right_margin doc_page_right_margin, "
                       + "page_top_margin doc_page_top_margin, "
                       + "page_bottom_margin doc_page_bottom_margin, "
                       + "image_quality doc_image_quality, "
                       + "image_density doc_image_density, "
                       + "(SELECT count(*) from pages where doc_id=documents.id) doc_num_pages, "
                       + "last_access_time doc_last_access_time, "
                       + "favorite_rank doc_favorite_rank, "
                       + "CASE WHEN title_page_id >= 0 THEN title_page_id "
                       + "ELSE coalesce( (SELECT id FROM pages WHERE doc_id=documents.id AND idx_within_doc=1), -1 ) END doc_title_page_id, "
                       + "accessed_flag doc_accessed_flag, "
                       + "recognized_content_lang doc_recognized_content_lang , "
                       + "recognized_content_second_lang doc_recognized_content_second_lang "
                       + " FROM documents";

            String havingClause = "";
            // args is dropped when there is no filter because the query then has no placeholder to
            // bind.
            String[] args = new String[]{"%" + filter + "%"};
            if (filter != null && filter.length() > 0) {
                havingClause += "doc_name LIKE ? ";
            } else {
                args = null;
            }

            // The rank threshold is inlined as a number; 0 or below disables it.
            if(minRank>0){
                if (havingClause.length() > 0) havingClause+=" AND ";
                havingClause+="favorite_rank >= "+String.valueOf(minRank);
            }

            if (havingClause.length() > 0) havingClause+=" AND ";
            // The camera roll document, found through config, is excluded on every call, so the
            // WHERE clause is never empty.
            havingClause+="id != (SELECT camera_roll_doc_id FROM config) ";

            if (havingClause.length() > 0) {
                q+=" WHERE ";
                q+=havingClause;
            }

            // sortBy and sortOrder supply fixed enum strings to ORDER BY; limit is inlined as a
            // number.
            q += " ORDER BY " + sortBy.getVal() + " " + sortOrder.getVal();
            q += " LIMIT " + String.valueOf(limit);
            q += ";";

            c = db.rawQuery(q, args, cancellationSignal);
            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception reading document list", e);
            status = OperationStatus.ERROR_DATABASE;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } finally {
            releaseCancellationSignal();
        }

        return c;
    }


    /**
     * Sets favorite rank for a particular document
     * @param docId        document ID
     * @param favoriteRank document favorite rank
     * @return success/failure
     */
    public boolean setDocumentFavoriteRank(long docId, int favoriteRank) {
        // Stores the rank that getDocumentList and searchDocuments compare against minRank.
        logger.d("setDocumentFavoriteRank called, docId=" + docId + ", favoriteRank=" + favoriteRank);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE documents"
                       + " SET favorite_rank=?"
                       + " WHERE id = ?;";

            String[] args = new String[] { String.valueOf(favoriteRank), String.valueOf(docId) };

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception setting document favorite", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Sets the image version to be used and resets the crop data of the page
     *
     * @param pageId   page ID
     * @param imageVersion image version
     * @return success/failure
     */
    public boolean setUsedImageVersion(long pageId, int imageVersion) {
        // Switches which stored image a page shows (1 processed, 2 cropped, other values raw, as
        // read by the ...ForPage helpers), stamps page and document with the current time, and
        // clears crop data, all in one transaction.
        logger.d("setUsedImageVersion called, pageId=" + pageId + " ; imageVersion = " + imageVersion);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        Cursor c = null;

        long docId = -1;

        try {
            db.beginTransaction();

            // get doc id
            String q = "SELECT doc_id"
                       + " FROM pages"
                       + " WHERE id = ?;";

            String[] args = new String[]{String.valueOf(pageId)};

            // The doc_id is needed for updateDocTime; a missing page aborts with SQLiteException
            // before anything is written.
            c = db.rawQuery(q, args, null);

            if ((c != null) && c.moveToFirst()) {
                docId = c.getLong(0);
            } else {
                throw new SQLiteException("Could not get page to update");
            }

            q = "UPDATE pages"
                + " SET image_version = ?, last_modification_time = strftime('%s', 'now')"
                + " WHERE id=?;";

            args = new String[]{String.valueOf(imageVersion), String.valueOf(pageId)};

            db.execSQL(q, args);

            // update document time
            updateDocTime(docId);

            // resetCropData runs inside this transaction and sets status itself; the assignment
            // below comes after it and sets the final status.
            resetCropData(pageId);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("SQL Exception setting used image version", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
            if (c != null) {
                c.close();
            }
        }

        return success;
    }

    /**
     * Generates new processed image ID (inside transaction)
     *
     * @return new proc image ID
     */
    private long getNewProcImageId() {
        // Allocates the next ID from config.proc_image_id_seq by incrementing and reading it back
        // in one transaction, so a stored 41 becomes 42 and 42 is returned. Returns -1 if the read
        // fails; status is not touched.
        long procId = -1;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            db.beginTransaction();

            // No WHERE clause: config is used as a single-row table.
            String q = "UPDATE config"
                       + " SET proc_image_id_seq = proc_image_id_seq + 1;";

            db.execSQL(q, null);

            q = "SELECT proc_image_id_seq"
                + " FROM config;";

            c = db.rawQuery(q, null, null);
            if ((c != null) && c.moveToFirst()) {
                procId = c.getLong(0);
            } else {
                throw new SQLiteException("Could not get new proc image ID");
            }

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            logger.e("SQL Exception while getting new processed image ID", e);
        } finally {
            db.endTransaction();
            if (c != null) {
                c.close();
            }
        }

        return procId;
    }


    /**
     * Deletes a particular processed image
     *
     * @param pageId  page ID
     * @return success/failure
     */
    public boolean deleteProcessedImage(long pageId) {
        // Drops the page's processed image: the row is reset to proc_image_id -1, image_version 0
        // and UNDEFINED orientation, so the page falls back to its raw image, and the old file is
        // removed if no other page refers to it.
        logger.d("deleteProcessedImage called, pageId=" + pageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        Cursor c = null;

        long procImageId = -1;
        long docId = -1;

        try {
            db.beginTransaction();

            // get doc id and proc image id
            String q = "SELECT doc_id, proc_image_id"
                       + " FROM pages"
                       + " WHERE id = ?;";

            String[] args = new String[]{String.valueOf(pageId)};

            c = db.rawQuery(q, args, null);

            if ((c != null) && c.moveToFirst()) {
                docId = c.getLong(0);
                procImageId = c.getLong(1);
            } else {
                throw new SQLiteException("Could not get page to delete");
            }

            q = "UPDATE pages"
                + " SET proc_image_id = -1, image_version = 0, proc_image_orientation = ?, last_modification_time = strftime('%s', 'now')"
                + " WHERE id=?;";

            args = new String[]{String.valueOf(ImageOrientation.UNDEFINED.getValue()), String.valueOf(pageId)};

            db.execSQL(q, args);

            // update document time
            updateDocTime(docId);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;

            // Runs after the row update so the reference count no longer includes this page; it
            // happens before endTransaction, and failures only log.
            deleteProcessedImageFile(procImageId);

        } catch (SQLiteException e) {
            logger.e("SQL Exception deleting processed image", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
            if (c != null) {
                c.close();
            }
        }

        return success;
    }

    /**
     * Finds pages whose location address, recognized content, second recognized content or title
     * text contains the filter, excluding the given document IDs, and groups them by document.
     * Each DocumentMatch keeps every matching page ID and a match text chosen from the newest
     * matching page. Returns an empty map when nothing matches or the query fails.
     */
    public HashMap<Long,DocumentMatch> getMatchingDocuments(String filter, long[] thisIdList,MatrixCursor mc){
        HashMap<Long,DocumentMatch> retHashMap=new HashMap<>();
        String havingClause="WHERE ";
        boolean hasIdClause=false;
        if(thisIdList!=null){
            int maxLen=thisIdList.length;
            // Builds doc_id NOT IN (a , b , c) from the name matches; a null or empty list adds no
            // exclusion.
            if(maxLen>0) havingClause+=" doc_id NOT IN (";
            int i=0;
            for(long l: thisIdList){
                havingClause+=String.valueOf(l);
                if(i<maxLen-1) havingClause+=" , ";
                i++;
            }
            if(maxLen>0) {
                havingClause+=" ) ";
                hasIdClause=true;
            }
        }
        String[] args=new String[]{};
        Cursor c=null;
        SafeDatabase db=new SafeDatabase(dbHelper.getWritableDatabase());
        // With a filter, the four LIKE conditions are ANDed after the exclusion; SQLite's LIKE
        // ignores ASCII case, in line with the toUpperCase checks below.
        if (!TextUtils.isEmpty(filter)) {
            if (hasIdClause) havingClause+= " AND ";
            havingClause+=" ( ";
            havingClause+= "location_data_address LIKE ? OR ";
            havingClause+= "recognized_content LIKE ? OR ";
            havingClause+= "recognized_content_second LIKE ? OR ";
            havingClause+= "title_text LIKE ?) ";
            args=new String[]{"%" + filter + "%","%" + filter + "%","%" + filter + "%","%" + filter + "%"};
        }
        String q="SELECT id _id, doc_id"+
                 " page_doc_id, last_modification_time"+
                 " page_last_modification_time, recognized_content"+
                 " page_recognized_content ,recognized_content_second"+
                 " page_recognized_content_second ,location_data_address"+
                 " page_location_data_address, title_text"+
                 " page_title_text FROM pages "+
                 havingClause;

        // Newest pages first, so the page that creates a document's entry, and supplies its match
        // text, is that document's most recently modified match.
        q+=" ORDER BY last_modification_time DESC ;";
        try {
            createCancellationSignal();

            c = db.rawQuery(q, args, cancellationSignal); //Do document search second

            if ((c != null) && c.moveToFirst()) {
                do {
                    long docId = c.getLong(c.getColumnIndex("page_doc_id"));
                    long pageId = c.getLong(c.getColumnIndex("_id")); //Getting page id
                    String locationAdd=c.getString(c.getColumnIndex("page_location_data_address"));
                    String recognized=c.getString(c.getColumnIndex("page_recognized_content"));
                    c.getString(c.getColumnIndex("page_recognized_content_second"));
                    String pageTitle=c.getString(c.getColumnIndex("page_title_text"));
                    // Only the first page seen for a document sets the match text; later pages of
                    // that document just add their IDs.
                    DocumentMatch thisDoc=retHashMap.get(docId);
                    if(thisDoc==null){
                        thisDoc=new DocumentMatch();
                        thisDoc.setDocId(docId);
                        if(!TextUtils.isEmpty(filter)) {
                            // Match text precedence: location address if it contains the filter,
                            // else recognized content if it does, else the title if it does, else
                            // empty. A page that matched only through recognized_content_second
                            // gets the title or empty text.
                            if (pageTitle == null || !pageTitle.toUpperCase().contains(filter.toUpperCase()))
                                pageTitle = "";
                            if (locationAdd == null || !locationAdd.toUpperCase().contains(filter.toUpperCase())) {
                                if (recognized != null && recognized.toUpperCase().contains(filter.toUpperCase()))
                                    locationAdd = recognized;
                                else locationAdd = pageTitle;
                            }
                        }else locationAdd="";
                        thisDoc.setMatchText(locationAdd);
                        retHashMap.put(docId,thisDoc);
                    }
                    // Every matching page of the document is recorded, including the one that set
                    // the match text.
                    thisDoc.addPageId(pageId);
                }while(c.moveToNext());
            }
            status = OperationStatus.OPERATION_SUCCEEDED;
        }catch(SQLiteException e) {
            logger.e("Exception querying pages for text", e);
            status = OperationStatus.ERROR_DATABASE;
        }catch(RuntimeException e){
            handleRuntimeException(e);
        }finally{
            if (c != null) {
                c.close();
            }
            releaseCancellationSignal();
        }
        return retHashMap;
    }

    /**
     * Ensures existence of appropriate image directory
     *
     * @param context context
     * @param dirName name of ancestor storage directory
     * @param id      unique image ID
     * @return directory of requested storage type
     */
    private static File ensureImageDir(Context context, String dirName, long id) {
        // Creates, when needed, the base folder under AppUtils.getStorageDir and then the ID/1000
        // subfolder, so ID 3999 with page_regions gives page_regions/3; returns null when a folder
        // cannot be made or the path is not a directory.
        String baseDirNamePath = AppUtils.getStorageDir(context).getAbsolutePath();

        File tmpBaseDir = new File(baseDirNamePath, dirName);
        if (!tmpBaseDir.exists() && !tmpBaseDir.mkdir()) {
            return null;
        }
        if (!tmpBaseDir.isDirectory()) {
            return null;
        }
        File tmpDir = new File(tmpBaseDir, String.valueOf(id / 1000));
        if (!tmpDir.exists() && !tmpDir.mkdir()) {
            return null;
        }
        if (!tmpDir.isDirectory()) {
            return null;
        }

        return tmpDir;
    }

    /**
     * Parses crop_book_data_points JSON into a PageOutline with the same conventions as
     * getCropQuad: null for a negative ID (status ERROR_RUNTIME), and null with ERROR_DATABASE for
     * a missing row, an outline without corners or malformed JSON.
     */
    public PageOutline getCropBookQuad(long pageId) {
        PageOutline quadInfo = null;

        Cursor c = null;
        status = OperationStatus.ERROR_RUNTIME;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            if (pageId >= 0) {
                String q = "SELECT crop_book_data_points"
                           + " FROM pages"
                           + " WHERE id = ?;";
                String[] args = new String[]{String.valueOf(pageId)};
                c = db.rawQuery(q, args, null);
                if ((c != null) && c.moveToFirst()) {
                    String json = c.getString(0);
                    Gson gson = new Gson();
                    quadInfo = gson.fromJson(json, PageOutline.class);

                    if (quadInfo != null) {
                        if (quadInfo.getCorners() == null) {
                            throw new SQLiteException("Corrupted bookQuadInfo - no points");
                        }
                    }
                    status = OperationStatus.OPERATION_SUCCEEDED;
                } else {
                    throw new SQLiteException("Could not get page to get quad");
                }
            }
        } catch (SQLiteException e) {
            logger.e("SQL Exception while getting book quad", e);
            status = OperationStatus.ERROR_DATABASE;
            quadInfo = null;
        } catch (JsonSyntaxException e) {
            logger.e("JSON exception while getting book quad", e);
            status = OperationStatus.ERROR_DATABASE;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return quadInfo;
    }

    /**
     * Sets last modification time of document
     * @param docId  document ID
     * @return success/failure
     */
    public boolean setDocTime(long docId, long time) {
        // Writes a caller-supplied modification time instead of the current one, which also moves
        // the document under DocListSortBy.TIME and changes what getMostRecentDocTime returns.
        logger.d("setDocTime called, docId=" + docId + ", time=" + time);
        boolean success = true;
        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        try {
            db.beginTransaction();
            String q = "UPDATE documents"
                       + " SET last_modification_time = ?"
                       + " WHERE id = ?;";
            String[] args = new String[] { String.valueOf(time), String.valueOf(docId) };
            db.execSQL(q, args);
            db.setTransactionSuccessful();
            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("SQL Exception setting document time", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Sets last access time of document
     * @param docId  document ID
     * @param time   access time in seconds
     * @return success/failure
     */
    public boolean setDocAccessTime(long docId, long time) {
        // Writes last_access_time with a single statement and no explicit transaction; only
        // SQLiteException is caught.
        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        try {
            db.execSQL("UPDATE documents SET last_access_time = ? WHERE id = ?;",
                    new String[] { String.valueOf(time), String.valueOf(docId) });
            status = OperationStatus.OPERATION_SUCCEEDED;
            return true;
        } catch (SQLiteException e) {
            logger.e("SQL Exception setting document access time", e);
            status = OperationStatus.ERROR_DATABASE;
            return false;
        }
    }

    /**
     * Returns the path for an ID inside a created folder; the file itself may not exist yet, and
     * null comes back when the folders cannot be made or something other than a regular file sits
     * at that path.
     */
    private static File getImageFile(Context context, String dirName, long id) {
        File baseDir = ensureImageDir(context, dirName, id);
        if (baseDir == null) {
            return null;
        }
        File result = new File(baseDir, String.valueOf(id));
        if (result.exists() && !result.isFile()) {
            return null;
        }
        return result;
    }

    /**
     * Undeletes images of the given pages
     * @param pageIds    page IDs
     */
    private void undeletePageImages(long[] pageIds) {
        // Moves files that deletePageImages parked under the deleted_ folders, keyed by page ID,
        // back to the page's raw and processed image paths. deletePage and deleteDocument call it
        // after a transaction that was not marked successful, so the page rows are still there to
        // rebuild the paths from.
        logger.d("undeletePageImages: " + pageIds.length + " images");

        for (long pageId : pageIds) {
            try {
                // move raw image back
                File rawImageFile = getRawImageFileForPage(pageId);
                File deletedRawImageFile = getDeletedRawImageFile(pageId);
                if (deletedRawImageFile.exists()) {
                    if (!deletedRawImageFile.renameTo(rawImageFile)) {
                        logger.e("undeletePageImages: Could not undelete raw image for page " + pageId);
                    }
                }

                // move processed image back
                File procImageFile = getProcImageFileForPage(pageId);
                File deletedProcImageFile = getDeletedProcImageFile(pageId);
                if (deletedProcImageFile.exists()) {
                    if (!deletedProcImageFile.renameTo(procImageFile)) {
                        logger.e("undeletePageImages: Could not undelete processed image for page " + pageId);
                    }
                }
            } catch (IOException e) {
                logger.e("IO Exception undeleting images for page " + pageId, e);
                status = OperationStatus.ERROR_IO;
            }
        }

        // Both deleted_ roots are passed to AppUtils.cleanDirectory once all pages are handled;
        // failures only log.
        try {
            AppUtils.cleanDirectory(AppUtils.getDir(appContext, "deleted_raw_images", null));
        } catch (IOException e) {
            logger.e("Error cleaning deleted raw images directory", e);
        }

        try {
            AppUtils.cleanDirectory(AppUtils.getDir(appContext, "deleted_proc_images", null));
        } catch (IOException e) {
            logger.e("Error cleaning deleted processed images directory", e);
        }
    }


    /**
     * Moves a particular page to a particular document
     * @param pageId  page ID
     * @param toDocId       document ID
     * @param idx           index in document where page is inserted
     * @return success/failure
     */
    public boolean movePageToDocument(long pageId, long toDocId, int idx) {
        // Moves a page within its document, through movePageWithinDocument, or to another
        // document, renumbering both sides and repairing the source title page, in one transaction
        // that commits only when success is set. idx is 1-based; 0 or below means the end.
        logger.d("movePage called, pageId=" + pageId + ", docId=" + toDocId + ", to idx " + idx);

        boolean success = false;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            // Page and source document are read before any change; a missing one becomes
            // IOException and nothing is written.
            PageProperties p = getPage(pageId);
            if (p == null) {
                throw new IOException("Error reading page " + pageId);
            }

            int fromIdx = p.getIdxWithinDoc();
            DocumentInfo d = getDocumentByPage(pageId);
            if (d == null) {
                throw new IOException("Error reading document by page " + pageId);
            }

            long fromDocId = d.getId();
            // doc_num_pages is the live count at this point and serves as the upper bound of the
            // renumbering ranges.
            int numPages = d.getNumPages();

            // Within the same document a non-positive idx means the last slot, numPages, since the
            // page already occupies one of them.
            if (fromDocId == toDocId) {
                // move page within same document

                if (idx <= 0) idx = numPages;

                success = movePageWithinDocument(fromDocId, fromIdx, idx);
            } else {

                // renumber pages to fill gap in source document
                String q = "UPDATE pages"
                           + " SET idx_within_doc = idx_within_doc - 1"
                           + " WHERE doc_id = ? AND idx_within_doc BETWEEN ? AND ?;";

                // Closes the gap in the source: with 4 pages and the page leaving index 2, pages 3
                // and 4 become 2 and 3. The moving page sits at fromIdx, outside this range, so it
                // keeps its index until the final UPDATE.
                String[] args = new String[]{String.valueOf(fromDocId), String.valueOf(fromIdx + 1), String.valueOf(numPages)};

                db.execSQL(q, args);

                // Read before the move so the title check below compares against the source
                // document's own title page.
                long titlePageId = d.getTitlePageId();

                updateDocTime(fromDocId);

                // get destination document number of pages
                d = getDocument(toDocId);
                if (d == null) {
                    throw new IOException("Error reading document " + toDocId);
                }

                // Destination count taken before the page arrives, so numPages + 1 is the next
                // free slot.
                numPages = d.getNumPages();

                // if destination index is invalid put it at end
                if (idx <= 0) {
                    idx = numPages + 1;
                } else {  // move a space in destination doc
                    q = "UPDATE pages"
                        + " SET idx_within_doc = idx_within_doc + 1"
                        + " WHERE doc_id = ? AND idx_within_doc BETWEEN ? AND ?;";

                    // Opens a slot at idx by shifting idx..numPages up one; inserting at 2 into 3
                    // pages moves pages 2 and 3 to 3 and 4.
                    args = new String[]{String.valueOf(toDocId), String.valueOf(idx), String.valueOf(numPages)};

                    db.execSQL(q, args);
                }

                // put page in new doc at correct index
                q = "UPDATE pages"
                    + " SET doc_id = ?, idx_within_doc = ?"
                    + " WHERE id = ?;";

                args = new String[]{String.valueOf(toDocId), String.valueOf(idx), String.valueOf(pageId)};

                db.execSQL(q, args);

                updateDocTime(toDocId);

                // if this page is title page of source doc, we need to change the title page
                if (pageId == titlePageId) {
                    // The title falls back to the source's new first page, or -1 if the source is
                    // now empty.
                    q = "UPDATE documents"
                        + " SET title_page_id = coalesce( (SELECT id FROM pages WHERE doc_id=documents.id AND idx_within_doc=1), -1 )"
                        + " WHERE id = ?;";

                    args = new String[]{String.valueOf(fromDocId)};

                    db.execSQL(q, args);
                }
                success = true;
            }

            // The same-document branch commits only when movePageWithinDocument reported success.
            if (success) {
                db.setTransactionSuccessful();

                status = OperationStatus.OPERATION_SUCCEEDED;
            }

        } catch (IOException e) {
            logger.e("IO Exception copying page", e);
            status = OperationStatus.ERROR_IO;
        } catch (SQLiteException e) {
            logger.e("SQL Exception moving page", e);
            status = OperationStatus.ERROR_DATABASE;
        } finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Gets properties of camera roll document
     *
     * @return document properties
     */
    public DocumentInfo getCameraRollDocument() {
        // Returns the camera roll document named in config, creating it through
        // addCameraRollDocument when config's ID matches no document row.
        logger.d("getCameraRollDocument called");

        DocumentInfo doc = null;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            createCancellationSignal();

            String q = "SELECT id _id, "
                       + "name doc_name, "
                       + "last_modification_time doc_last_modification_time, "
                       + "page_size doc_page_size, "
                       + "page_width doc_page_width, "
                       + "page_height doc_page_height, "
                       + "page_orientation doc_page_orientation, "
                       + "page_left_margin doc_page_left_margin, "
                       + "page_right_margin doc_page_right_margin, "
                       + "page_top_margin doc_page_top_margin, "
                       + "page_bottom_margin doc_page_bottom_margin, "
                       + "image_quality doc_image_quality, "
                       + "image_density doc_image_density, "
                       + "(SELECT count(*) from pages where doc_id=documents.id) doc_num_pages, "
                       + "last_access_time doc_last_access_time, "
                       + "favorite_rank doc_favorite_rank, "
                       + "CASE WHEN title_page_id >= 0 THEN title_page_id "
                       + "ELSE coalesce( (SELECT id FROM pages WHERE doc_id=documents.id AND idx_within_doc=1), -1 ) END doc_title_page_id, "
                       + "accessed_flag doc_accessed_flag, "
                       + "recognized_content_lang doc_recognized_content_lang , "
                       + "recognized_content_second_lang doc_recognized_content_second_lang "
                       + " FROM documents"
                       + " WHERE id = (SELECT camera_roll_doc_id"
                       + " FROM config);";

            c = db.rawQuery(q, null, cancellationSignal);

            // if doc ID does not exist in config table or doc was deleted, create it
            if (c != null) {
                if (c.moveToFirst()) {
                    doc = new DocumentInfo(c);
                    status = OperationStatus.OPERATION_SUCCEEDED;
                } else {
                    // The empty cursor is closed before c is reassigned to the second query.
                    c.close();

                    // create camera roll document
                    q = "SELECT id _id, "
                        + "name doc_name, "
                        + "last_modification_time doc_last_modification_time, "
                        + "page_size doc_page_size, "
                        + "page_width doc_page_width, "
                        + "page_height doc_page_height, "
                        + "page_orientation doc_page_orientation, "
                        + "page_left_margin doc_page_left_margin, "
                        + "page_right_margin doc_page_right_margin, "
                        + "page_top_margin doc_page_top_margin, "
                        + "page_bottom_margin doc_page_bottom_margin, "
                        + "image_quality doc_image_quality, "
                        + "image_density doc_image_density, "
                        + "(SELECT count(*) from pages where doc_id=documents.id) doc_num_pages, "
                        + "last_access_time doc_last_access_time, "
                        + "favorite_rank doc_favorite_rank, "
                        + "CASE WHEN title_page_id >= 0 THEN title_page_id "
                        + "ELSE coalesce( (SELECT id FROM pages WHERE doc_id=documents.id AND idx_within_doc=1), -1 ) END doc_title_page_id, "
                        + "accessed_flag doc_accessed_flag, "
                        + "recognized_content_lang doc_recognized_content_lang , "
                        + "recognized_content_second_lang doc_recognized_content_second_lang "
                        + " FROM documents"
                        + " WHERE id = ?;";

                    // If addCameraRollDocument fails it returns -1, the lookup finds no row and
                    // status becomes ERROR_GETTING_DOCUMENT_BY_DOC_ID.
                    String[] args = new String[] { String.valueOf(addCameraRollDocument()) };

                    c = db.rawQuery(q, args, cancellationSignal);
                    if ((c != null) && (c.moveToFirst())) {
                        doc = new DocumentInfo(c);
                        status = OperationStatus.OPERATION_SUCCEEDED;
                    } else {
                        status = OperationStatus.ERROR_GETTING_DOCUMENT_BY_DOC_ID;
                    }
                }
            } else {
                status = OperationStatus.ERROR_GETTING_DOCUMENT_BY_DOC_ID;
            }
        } catch (SQLiteException e) {
            logger.e("Exception reading document properties", e);
            status = OperationStatus.ERROR_DATABASE;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            if (c != null) {
                c.close();
            }
        }

        return doc;
    }

    /**
     * Adds a document
     * @param d  document properties
     * @return document ID
     */
    public long addDocument(DocumentInfo d) {
        // Inserts a document from DocumentInfo and returns its row ID, or -1 on database failure.
        // title_page_id is stored as given; insertPage sets it when the document's first page
        // arrives.
        logger.d("addDocument called");

        long docId = -1;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "INSERT INTO documents"
                       + " (name"
                       + ", page_size"
                       + ", page_width"
                       + ", page_height"
                       + ", page_orientation"
                       + ", page_left_margin"
                       + ", page_right_margin"
                       + ", page_top_margin"
                       + ", page_bottom_margin"
                       + ", image_quality"
                       + ", image_density"
                       + ", favorite_rank"
                       + ", title_page_id"
                       + ",recognized_content_lang"
                       + ", recognized_content_second_lang"
                       + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            String docName = d.getName();

            // default doc name is "Scan" ; will be renamed later with doc ID
            if (docName.equals("")) {
                docName = "Scan";
            }

            String[] args = new String[]{docName.trim(),
                                         String.valueOf(d.getPageSize().getValue()),
                                         String.valueOf(d.getPageWidth()),
                                         String.valueOf(d.getPageHeight()),
                                         String.valueOf(d.getPageOrientation().getCode()),
                                         String.valueOf(d.getLeftMargin()),
                                         String.valueOf(d.getRightMargin()),
                                         String.valueOf(d.getTopMargin()),
                                         String.valueOf(d.getBottomMargin()),
                                         String.valueOf(d.getImageQuality().getValue()),
                                         String.valueOf(d.getImageDensity().getValue()),
                                         String.valueOf(d.getFavoriteRank()),
                                         String.valueOf(d.getTitlePageId()),
                                         String.valueOf(d.getRecognizedContentLang().getValue()),
                                         String.valueOf(d.getRecognizedContentSecondLang().getValue())};

            // executeInsert yields the new row ID, used right away to build the default name.
            docId = db.executeInsert(q, args);

            // default name is "Scan" ; will be renamed with doc ID
            if (d.getName().equals("")) {
                // Names left empty become Scan followed by the ID, so document 17 is named Scan17;
                // the bare Scan written by the insert is replaced within the same transaction.
                q = "UPDATE documents"
                    + " SET name=?"
                    + " WHERE id = ?;";

                args = new String[]{"Scan" + String.valueOf(docId), String.valueOf(docId)};

                db.execSQL(q, args);
            }

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception adding document", e);
            status = OperationStatus.ERROR_DATABASE;
            docId = -1;
        } finally {
            db.endTransaction();
        }

        return docId;
    }


    /**
     * Moves all document pages to a specific document.  If the destination document does not exist, it is created.
     *
     * @param fromDocId - document to move pages from; if it exists it will be left with no pages in it
     * @param toDocId   - document to move pages to
     * @return ID of the document that contains the pages from the original document
     */
    @SuppressLint("DefaultLocale")
    public long moveAllPages(long fromDocId, long toDocId) {
        logger.d("moveAllPages called, fromDocId=" + fromDocId + ", toDocId=" + toDocId);

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        long retValue = fromDocId;
        // value returned when the database fails
        long failValue = -1;

        try {
            db.beginTransaction();

            // Status starts as an error and becomes success only when the transaction is marked
            // successful.
            status = OperationStatus.ERROR_DATABASE;

            if (toDocId < 0) {
                toDocId = addDocument(new DocumentInfo());
            }

            // Equal IDs skip all updates; retValue stays fromDocId, so when that ID is 0 or more
            // the empty transaction commits and the ID is returned.
            if (toDocId != fromDocId) {
                // get last index in destination doc
                int numPages = getNumPages(toDocId);
                // A negative count means the destination could not be read; retValue -1 leaves the
                // transaction unmarked.
                if (numPages<0) retValue=-1;
                else {
                    // renumber all pages in source document to be after the destination doc pages
                    String q = "UPDATE pages "
                               + "SET doc_id = ?, "
                               + "idx_within_doc = ( idx_within_doc + ? ) "
                               + "WHERE doc_id = ?;";

                    // Offsets each moved page by the destination's count: with 3 destination
                    // pages, source pages 1 and 2 become 4 and 5.
                    String[] args = new String[]{String.valueOf(toDocId), String.valueOf(numPages), String.valueOf(fromDocId)};

                    db.execSQL(q, args);

                    // The source has no pages left, so its stored title page is cleared to -1.
                    q = "UPDATE documents"
                        + " SET title_page_id = -1"
                        + " WHERE id = ?;";

                    args = new String[]{String.valueOf(fromDocId)};

                    db.execSQL(q, args);

                    updateDocTime(fromDocId);

                    updateDocTime(toDocId);

                    retValue = toDocId;
                }
            }

            if (retValue >= 0) {
                failValue = retValue;
                db.setTransactionSuccessful();
                status = OperationStatus.OPERATION_SUCCEEDED;
            }

        } catch (SQLiteException e) {
            logger.e("SQL Exception moving page", e);
            status = OperationStatus.ERROR_DATABASE;
            // failValue is -1 unless the exception came after retValue was accepted, in which case
            // that ID is returned.
            retValue = failValue;
        } finally {
            db.endTransaction();
        }
        return retValue;
    }


    /**
     * Deletes a particular page
     * @param pageId  page ID
     * @return success/failure
     */
    public boolean deletePage(long pageId) {
        // Deletes one page in a transaction: its image files are first parked in the deleted_
        // folders, the row is removed, later pages shift down one index and the title page is
        // repaired. After endTransaction the parked files are purged on success or moved back on
        // failure.
        logger.d("deletePage called, pageId=" + pageId);

        boolean success = false;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        Cursor c = null;
        long[] pageIds = null;

        try {
            db.beginTransaction();

            // Reads the page's document, its index and that document's stored title page in one
            // query.
            String q = "SELECT doc_id, idx_within_doc"
                       + ", (SELECT title_page_id FROM documents WHERE id=pages.doc_id) doc_title_page_id, "
                       + "recognized_content_second"
                       + " FROM pages"
                       + " WHERE id = ?;";

            String[] args = new String[]{String.valueOf(pageId)};

            c = db.rawQuery(q, args, null);

            long titlePageId, docId;
            int pageIdx, numPages;

            if ((c != null) && c.moveToFirst()) {
                docId = c.getLong(0);
                pageIdx = c.getInt(1);
                titlePageId = c.getLong(2);
                // pageIdx now names the first page after the deleted one, where the renumbering
                // range starts.
                pageIdx++;
                // Counted before the DELETE, so it still includes this page.
                numPages = getNumPages(docId);
            } else {
                throw new SQLiteException("Could not get page to delete");
            }

            pageIds = new long[1];
            pageIds[0] = pageId;

            // must succeed or transaction will be rolled back
            deletePageImages(pageIds);

            c.getString(3);

            try {
                // OCR result files for the body and the title of this page are deleted directly
                // with any exception swallowed; unlike the images they are not moved aside, so a
                // failed transaction does not restore them.
                OcrResults ocrResults = new OcrResults();
                ocrResults.setPageID(pageId);
                ocrResults.setIsTitle(false);
                String chunkFilePath = ocrResults.getFilePath();
                if (chunkFilePath != null && chunkFilePath.length() > 0)
                    new File(chunkFilePath).delete();
                ocrResults.setIsTitle(true);
                chunkFilePath = ocrResults.getFilePath();
                if (chunkFilePath != null && chunkFilePath.length() > 0)
                    new File(chunkFilePath).delete();
            } catch (Exception e) {
            }

            //Also, delete crop_rect file
            Context appContext = MyApplication.getAppContext();
            // A local appContext from MyApplication shadows the static field here; the crop_rect
            // and crop_book_pts files in the page's proc_images folder are removed, with every
            // Throwable ignored.
            if (appContext != null) {
                try {
                    File imageDir = AppUtils.getDir(appContext, "proc_images", String.valueOf(pageId / 1000));
                    if (imageDir != null) {
                        File f = new File(imageDir.getAbsolutePath(), pageId + ".crop_rect");
                        f.delete();
                        f = new File(imageDir.getAbsolutePath(), pageId + ".crop_book_pts");
                        f.delete();
                    }
                } catch (Throwable t) {
                }
            }

            q = "DELETE FROM pages"
                + " WHERE id = ?;";

            db.execSQL(q, args);

            // Renumbers only when the deleted page was not the last: with 5 pages and index 2
            // deleted, pageIdx is 3 and pages 3..5 become 2..4; deleting index 5 gives pageIdx 6
            // and skips this.
            if (pageIdx <= numPages) {

                // renumber pages
                q = "UPDATE pages"
                    + " SET idx_within_doc = idx_within_doc - 1"
                    + " WHERE doc_id = ? AND idx_within_doc BETWEEN ? AND ?;";

                args = new String[]{String.valueOf(docId), String.valueOf(pageIdx), String.valueOf(numPages)};

                db.execSQL(q, args);
            }

            // if we deleted title page, set title page ID to first page
            if (pageId == titlePageId) {
                // The title falls back to the page now at index 1, or -1 if the document became
                // empty.
                q = "UPDATE documents"
                    + " SET title_page_id = coalesce( (SELECT id FROM pages WHERE doc_id=documents.id AND idx_within_doc=1), -1 )"
                    + " WHERE id = ?;";

                args = new String[]{String.valueOf(docId)};

                db.execSQL(q, args);
            }

            updateDocTime(docId);

            db.setTransactionSuccessful();

            success = true;

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("SQL Exception deleting page", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } catch (IOException e) {
            logger.e("Exception deleting page", e);
            status = OperationStatus.ERROR_IO;
            success = false;
        } finally {
            db.endTransaction();

            // Runs after endTransaction so the files follow the committed or rolled-back state of
            // the rows.
            if (pageIds != null) {
                if (success) {
                    purgePageImages(pageIds);
                } else {
                    undeletePageImages(pageIds);
                }
            }

            if (c != null) {
                c.close();
            }
        }

        return success;
    }


    /**
     * Sets properties of a particular document
     *
     * @param docId  document ID
     * @param prop property values
     * @return success/failure
     */
    public boolean setDocumentProperties(long docId, DocumentInfo prop) {
        // Overwrites the document's name and page and image settings in one UPDATE and stamps the
        // current time; favorite rank and title page are not touched.
        logger.d("setDocumentProperties called, docId=" + docId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE documents"
                       + " SET name=?, "
                       + "page_size=?, "
                       + "page_width=?, "
                       + "page_height=?, "
                       + "page_orientation=?, "
                       + "page_left_margin=?, "
                       + "page_right_margin=?, "
                       + "page_top_margin=?, "
                       + "page_bottom_margin=?, "
                       + "image_quality=?, "
                       + "image_density=?, "
                       + "recognized_content_lang=?, "
                       + "recognized_content_second_lang=?, "
                       + "last_modification_time = strftime('%s', 'now')"
                       + " WHERE id = ?;";

            // The name is trimmed before storing; unlike addDocument there is no Scan default for
            // an empty name.
            String[] args = new String[]{prop.getName().trim(),
                                         String.valueOf(prop.getPageSize().getValue()),
                                         String.valueOf(prop.getPageWidth()),
                                         String.valueOf(prop.getPageHeight()),
                                         String.valueOf(prop.getPageOrientation().getCode()),
                                         String.valueOf(prop.getLeftMargin()),
                                         String.valueOf(prop.getRightMargin()),
                                         String.valueOf(prop.getTopMargin()),
                                         String.valueOf(prop.getBottomMargin()),
                                         String.valueOf(prop.getImageQuality().getValue()),
                                         String.valueOf(prop.getImageDensity().getValue()),
                                         String.valueOf(prop.getRecognizedContentLang().getValue()),
                                         String.valueOf(prop.getRecognizedContentSecondLang().getValue()),
                                         String.valueOf(docId)};

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception changing document properties", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Renames the document with the trimmed name and stamps the current modification time.
     */
    public boolean setDocumentName(long docId, String docName) {
        logger.d("setDocumentName called, docId=" + docId + ", documentName=" + docName);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE documents"
                       + " SET name=?, "
                       + "last_modification_time = strftime('%s', 'now')"
                       + " WHERE id = ?;";

            String[] args = new String[]{docName.trim(),
                                         String.valueOf(docId)};

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception changing document properties", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }


    /**
     * Deletes a particular document
     *
     * @param docId  document ID
     * @return success/failure
     */
    public boolean deleteDocument(long docId) {
        // Deletes a document and all its pages in one transaction, with the same
        // park-then-purge-or-restore handling of image files as deletePage.
        logger.d("deleteDocument called, docId=" + docId);

        boolean success = false;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        long[] pageIds = null;
        Cursor c = null;
        try {
            db.beginTransaction();

            String q = "SELECT id, recognized_content_second"
                       + " FROM pages"
                       + " WHERE doc_id = ?;";

            String[] args = new String[]{String.valueOf(docId)};

            c = db.rawQuery(q, args, null);

            // Sized from the cursor count, one slot per page ID.
            pageIds = new long[c.getCount()];

            c.moveToFirst();
            // A local context from MyApplication shadows the static appContext for the file
            // deletions below.
            Context appContext = MyApplication.getAppContext();
            int i = 0;
            while (!c.isAfterLast()) {
                long pageId = c.getLong(0);
                pageIds[i++] = pageId;

                c.getString(1);

                // OCR result files for each page are deleted directly with errors ignored; they
                // are not restored if the transaction fails.
                try {
                    OcrResults ocrResults = new OcrResults();
                    ocrResults.setPageID(pageId);
                    ocrResults.setIsTitle(false);
                    String chunkFilePath = ocrResults.getFilePath();
                    if (chunkFilePath != null && chunkFilePath.length() > 0)
                        new File(chunkFilePath).delete();
                    ocrResults.setIsTitle(true);
                    chunkFilePath = ocrResults.getFilePath();
                    if (chunkFilePath != null && chunkFilePath.length() > 0)
                        new File(chunkFilePath).delete();
                } catch (Exception e) {
                }

                //Also, delete crop_rect file
                if (appContext != null) {
                    try {
                        File imageDir = AppUtils.getDir(appContext, "proc_images", String.valueOf(pageId / 1000));
                        if (imageDir != null) {
                            File f = new File(imageDir.getAbsolutePath(), pageId + ".crop_rect");
                            f.delete();
                            f = new File(imageDir.getAbsolutePath(), pageId + ".crop_book_pts");
                            f.delete();
                        }
                    } catch (Throwable t) {
                    }
                }

                c.moveToNext();
            }

            // must succeed or transaction will be rolled back
            deletePageImages(pageIds);

            // args still holds the document ID and is reused for both DELETE statements.
            q = "DELETE FROM pages"
                + " WHERE doc_id = ?;";

            db.execSQL(q, args);

            q = "DELETE FROM documents"
                + " WHERE id = ?;";

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            success = true;

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception deleting document", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } catch (IOException e) {
            logger.e("Exception deleting document", e);
            status = OperationStatus.ERROR_IO;
            success = false;
        } finally {
            db.endTransaction();

            if (pageIds != null) {
                if (success) {
                    purgePageImages(pageIds);
                } else {
                    undeletePageImages(pageIds);
                }
            }

            if (c != null) {
                c.close();
            }
        }

        return success;
    }


    /**
     * Page region file path for writing: creates page_regions/<id/1000> as needed and may return a
     * file that does not exist yet, or null.
     */
    public static File getPageRegionFile(Context c, long pageId) {
        return (getImageFile(c, "page_regions", pageId));
    }


    /**
     * Purges images of the given pages, deleting them forever
     * @param pageIds    page IDs
     */
    private void purgePageImages(long[] pageIds) {
        // Permanently deletes the files that deletePageImages parked for these pages once their
        // rows were committed as deleted; failures only log and set status.
        logger.d("purgePageImages: " + pageIds.length + " images");

        for (long pageId : pageIds) {
            try {
                // delete old raw image
                File deletedRawImageFile = getDeletedRawImageFile(pageId);

                if (deletedRawImageFile.exists()) {
                    if (!deletedRawImageFile.delete()) {
                        logger.e("Could not purge deleted raw image for page " + pageId);
                    }
                }

                // delete old processed image
                File deletedProcImageFile = getDeletedProcImageFile(pageId);

                if (deletedProcImageFile.exists()) {
                    if (!deletedProcImageFile.delete()) {
                        logger.e("Could not purge deleted processed image for page " + pageId);
                    }
                }
            } catch (IOException e) {
                logger.e("IO Exception purging deleted images for page " + pageId, e);
                status = OperationStatus.ERROR_IO;
            }
        }

        try {
            AppUtils.cleanDirectory(AppUtils.getDir(appContext, "deleted_raw_images", null));
        } catch (IOException e) {
            logger.e("Error cleaning deleted raw images directory", e);
        }

        try {
            AppUtils.cleanDirectory(AppUtils.getDir(appContext, "deleted_proc_images", null));
        } catch (IOException e) {
            logger.e("Error cleaning deleted processed images directory", e);
        }
    }


    /**
     * Sets crop ratio information for a particular page
     * @param pageId  ID of the page
     * @param ratio information for page
     * @return success/failure
     */
    public boolean setCropRatio(long pageId, float ratio) {
        // Stores the crop ratio alone; quad, edges and has_crop_data stay as they are.
        logger.d("setCropRatio called, pageId=" + pageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET crop_data_ratio=?"
                       + " WHERE id = ?;";

            String[] args = new String[] { String.valueOf(ratio), String.valueOf(pageId) };

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception setting page crop ratio", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }


    /**
     * Sets title text information for a particular page
     * @param pageId  ID of the page
     * @param titleText information for page
     * @return success/failure
     */
    public boolean setTitleText(long pageId, String titleText) {
        // Stores the title text that getMatchingDocuments searches.
        logger.d("setTitleText called, pageId=" + pageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET title_text=?"
                       + " WHERE id = ?;";

            // String.valueOf turns a null title into the four-letter text null.
            String[] args = new String[] { String.valueOf(titleText), String.valueOf(pageId) };

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception setting title text", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Gets properties of a particular page in a particular document
     * @param docId  ID of the document
     * @param idxWithinDoc       index of page in document
     * @return page properties if page exists, null otherwise
     */
    public PageProperties getPageByIndex(long docId, int idxWithinDoc) {
        // Looks a page up by its 1-based position in a document rather than its ID; returns null
        // with ERROR_GETTING_PAGE_BY_PAGE_ID when no page sits at that index.
        logger.d("getPage called, docId=" + docId + ", idxWithinDoc=" + idxWithinDoc);

        PageProperties p = null;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            createCancellationSignal();

            String q = "SELECT id _id, "
                       + "doc_id page_doc_id, "
                       + "raw_image_id page_raw_image_id, "
                       + "idx_within_doc page_idx_within_doc, "
                       + "last_modification_time page_last_modification_time, "
                       + "size page_size, "
                       + "width page_width, "
                       + "height page_height, "
                       + "orientation page_orientation, "
                       + "left_margin page_left_margin, "
                       + "right_margin page_right_margin, "
                       + "top_margin page_top_margin, "
                       + "bottom_margin page_bottom_margin, "
                       + "image_quality page_image_quality, "
                       + "image_density page_image_density, "
                       + "proc_image_orientation page_proc_image_orientation, "
                       + "proc_image_id page_proc_image_id, "
                       + "image_version page_image_version, "
                       + "has_orientation_data page_has_orientation_data , "
                       + "orientation_data_x page_orientation_data_x , "
                       + "orientation_data_y page_orientation_data_y , "
                       + "orientation_data_z page_orientation_data_z , "
                       + "has_location_data page_has_location_data , "
                       + "location_data_long page_location_data_long , "
                       + "location_data_lat page_location_data_lat , "
                       + "location_data_alt page_location_data_alt , "
                       + "location_data_accuracy page_location_data_accuracy , "
                       + "creation_time , "
                       + "original_image_name page_original_image_name , "
                       + "location_data_address page_location_data_address , "
                       + "recognized_content page_recognized_content , "
                       + "recognized_content_second page_recognized_content_second , "
                       + "recognized_content_lang page_recognized_content_lang , "
                       + "recognized_content_second_lang page_recognized_content_second_lang , "
                       + "has_recognized_content page_has_recognized_content , "
                       + "cropped_image_id page_cropped_image_id , "
                       + "has_crop_data page_has_crop_data , "
                       + "crop_data_ratio page_crop_data_ratio , "
                       + "title_text page_title_text , "
                       + "crop_book_data_ratio page_crop_book_data_ratio , "
                       + "crop_mode page_crop_mode , "
                       + "book_mode_type page_book_mode_type , "
                       + "has_crop_book_data page_has_crop_book_data "
                       + " FROM pages"
                       + " WHERE doc_id = ? AND idx_within_doc=?;";

            String[] args = new String[] { String.valueOf(docId), String.valueOf(idxWithinDoc) };

            c = db.rawQuery(q, args, cancellationSignal);
            if ((c != null) && (c.moveToFirst())) {
                // The owning document is loaded so PageProperties gets it with the row; a missing
                // one is reported as ERROR_IO.
                DocumentInfo d = getDocument(docId);
                if (d == null) {
                    throw new IOException("Error reading document " + docId);
                }

                p = new PageProperties(d, c);
                status = OperationStatus.OPERATION_SUCCEEDED;
            } else {
                status = OperationStatus.ERROR_GETTING_PAGE_BY_PAGE_ID;
            }
        } catch (IOException e) {
            logger.e("Exception reading page", e);
            status = OperationStatus.ERROR_IO;
        } catch (SQLiteException e) {
            logger.e("Exception reading page", e);
            status = OperationStatus.ERROR_DATABASE;
        } catch (RuntimeException e) {
            handleRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            if (c != null) {
                c.close();
            }
        }

        return p;
    }


    /**
     * Sets crop data type information for a particular page
     * @param pageId  ID of the page
     * @param cropDataType information for page
     * @return success/failure
     */
    public boolean setCropDataType(long pageId, int cropDataType) {
        // Writes has_crop_data directly; within this class 0 is written by resetCropData and 2
        // when a cropped image is stored.
        logger.d("setCropDataType called, pageId=" + pageId + ", cropDataType=" + cropDataType);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET has_crop_data=?"
                       + " WHERE id = ?;";

            String[] args = new String[] { String.valueOf(cropDataType), String.valueOf(pageId) };

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception setting page crop data type", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Writes the crop mode and book mode type codes together in one UPDATE.
     */
    public boolean setPageCropModeAndBookModeType(long pageId, int pageCropMode, int bookModeType) {
        logger.d("setPageCropModeAndBookModeType called, pageId=" + pageId + ", pageCropMode=" +
                 pageCropMode + ", bookModeType=" + bookModeType);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET crop_mode = ?, " +
                       "book_mode_type = ? WHERE " +
                       "id = ?;";

            String[] args = new String[] { String.valueOf(pageCropMode),
                                           String.valueOf(bookModeType),
                                           String.valueOf(pageId) };

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception changing document properties", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }


    /**
     * Adds a page to a particular document
     * @param docId  document ID
     * @param rawImageFilePath  image file for this page
     * @param deleteOrig      true to delete original, false to keep
     * @param prop   page properties
     * @return page ID
     */
    public long addPage(long docId, String rawImageFilePath, boolean deleteOrig, PageProperties prop) {
        logger.d("addPage called, docId=" + docId + ", rawImageFilePath=" + rawImageFilePath);
        // Imports an image file as the document's new last page; the file is moved when deleteOrig
        // is true, otherwise copied.
        return insertPage(docId, rawImageFilePath, deleteOrig, null, prop);
    }

    /**
     * Adds a page with image data from custom camera to a particular document
     *
     * @param docId               document ID
     * @param rawImageData        image data for this page
     * @param p                   page properties
     * @param rotationMatrixAngles rotation matrix angles or null
     * @param deleteOrig          stored in the page properties as -1 (true) or 0 (false)
     * @return page ID
     */
    public long addPageFromCustomCamera(long docId, byte[] rawImageData, PageProperties p,
                                                      float[] rotationMatrixAngles, boolean deleteOrig) {
        // Stores camera bytes as the document's new last page.
        logger.d("addPageFromCustomCamera with image data called, docId=" + docId);

        // Angles are remapped: element 1 becomes X, element 2 becomes Y and element 0 becomes Z.
        if (rotationMatrixAngles != null) {
            logger.d("Gyro orientation (" + rotationMatrixAngles[1] + ", " + rotationMatrixAngles[2] + ", " + rotationMatrixAngles[0] + ")");
            p.setHasOrientationData(true);
            p.setOrientationDataX(rotationMatrixAngles[1]);
            p.setOrientationDataY(rotationMatrixAngles[2]);
            p.setOrientationDataZ(rotationMatrixAngles[0]);
        }
        // Stores -1 in has_location_data; insertPage reads EXIF location only when this is 0.
        p.setHasLocationData(-1);
        // deleteOrig does not affect file handling here; it is kept in the page properties as
        // capture flag -1 or 0.
        p.setCaptureFlag(deleteOrig?-1:0);
        // Bytes with a null path select insertPage's second branch, where deleteOrig has no
        // effect.
        return insertPage(docId, null, false, rawImageData, p);
    }

    /**
     * Inserts a page row at the end of a document and stores its image in one of three ways: from
     * a file path, from raw bytes, or by reusing the raw and processed image IDs already in p, as
     * copyPageToDocument does. Returns the new page ID or -1; any failure leaves the transaction
     * unmarked so the row is rolled back.
     */
    private long insertPage(long docId, String rawImageFilePath, boolean deleteOrig, byte[] rawImageData, PageProperties p) {
        long pageId = -1;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q;
            String[] args;

            // A negative docId creates a new document from p.getDocument() inside this
            // transaction.
            if (docId < 0) {
                docId = addDocument(p.getDocument());
            }

            // The current count fixes the new page's 1-based index at numPages + 1.
            int numPages = getNumPages(docId);
            // Returning from inside the try still runs the finally block, ending the transaction
            // without marking it successful.
            if (numPages < 0) {
                return -1;
            }

            // File branch: reads EXIF location when p has none recorded, optionally looks up an
            // address, inserts the row, then moves or copies the file into raw_images.
            if ((rawImageFilePath != null) && (!rawImageFilePath.equals(""))) {
                File imageFile = new File(rawImageFilePath);

                // EXIF is consulted only for value 0; on a hit the flag becomes 1 and latitude,
                // longitude and altitude are copied into p.
                if (p.getHasLocationData() == 0) {
                    ExifInterface exif = new ExifInterface(rawImageFilePath);

                    float[] latlong = new float[2];
                    boolean hasLocationData = exif.getLatLong(latlong);
                    if (hasLocationData) {
                        p.setLocationLatitude((double)latlong[0]);
                        p.setLocationLongitude((double)latlong[1]);

                        double alt = exif.getAltitude(0);
                        p.setLocationAltitude(alt);

                        p.setHasLocationData(1);

                        // query geocoder to get address of the location
                        if (Geocoder.isPresent() && AppUtils.isNetworkAvailable(appContext)) {
                            // The address lookup runs only when a Geocoder backend exists and the
                            // network is available; otherwise the address stays as p had it.
                            String thisStreetNameAddress= AppUtils.getAddressFromLocation(appContext, latlong[0], latlong[1]);
                            p.setLocationAddress(thisStreetNameAddress);
                        }
                    }
                }

                // insert row into page table
                q = "INSERT INTO pages ("
                    + "doc_id, "
                    + "idx_within_doc, "
                    + "size, "
                    + "width, "
                    + "height, "
                    + "orientation, "
                    + "left_margin, "
                    + "right_margin, "
                    + "top_margin, "
                    + "bottom_margin, "
                    + "image_quality, "
                    + "image_density, "
                    + "proc_image_orientation,  "
                    + "has_orientation_data, "
                    + "orientation_data_x, "
                    + "orientation_data_y, "
                    + "orientation_data_z, "
                    + "has_location_data, "
                    + "location_data_long, "
                    + "location_data_lat, "
                    + "location_data_alt, "
                    + "original_image_name, "
                    + "location_data_address, "
                    + "recognized_content, "
                    + "recognized_content_second, "
                    + "recognized_content_lang, "
                    + "recognized_content_second_lang, "
                    + "has_recognized_content, "
                    + "cropped_image_id, "
                    + "has_crop_data, "
                    + "crop_data_ratio, "
                    + "title_text, "
                    + "crop_book_data_ratio, "
                    + "crop_mode, "
                    + "book_mode_type, "
                    + "has_crop_book_data)"
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?, ?, ?);";

                // Values are bound in column order; original_image_name is the source file's name
                // in this branch, while the other two branches take it from p.
                args = new String[]{String.valueOf(docId),
                                    String.valueOf(numPages+1),
                                    String.valueOf(p.getSize().getValue()),
                                    String.valueOf(p.getWidth()),
                                    String.valueOf(p.getHeight()),
                                    String.valueOf(p.getOrientation().getCode()),
                                    String.valueOf(p.getLeftMargin()),
                                    String.valueOf(p.getRightMargin()),
                                    String.valueOf(p.getTopMargin()),
                                    String.valueOf(p.getBottomMargin()),
                                    String.valueOf(p.getImageQuality().getValue()),
                                    String.valueOf(p.getImageDensity().getValue()),
                                    String.valueOf(p.getProcImageOrientation().getValue()),
                                    (!p.hasOrientationData() ? "0" : "1"),
                                    String.valueOf(p.getOrientationDataX()),
                                    String.valueOf(p.getOrientationDataY()),
                                    String.valueOf(p.getOrientationDataZ()),
                                    String.valueOf(p.getHasLocationData()),
                                    String.valueOf(p.getLocationLongitude()),
                                    String.valueOf(p.getLocationLatitude()),
                                    String.valueOf(p.getLocationAltitude()),
                                    String.valueOf(imageFile.getName()),
                                    String.valueOf(p.getLocationAddress()),
                                    String.valueOf(p.getRecognizedContent()),
                                    String.valueOf(p.getRecognizedContentSecond()),
                                    String.valueOf(p.getRecognizedContentLang().getValue()),
                                    String.valueOf(p.getRecognizedContentSecondLang().getValue()),
                                    String.valueOf(p.getHasRecognizedContent()),
                                    String.valueOf(p.getCroppedImageId()),
                                    String.valueOf(p.getHasCropData()),
                                    String.valueOf(p.getCropDataRatio()),
                                    String.valueOf(p.getTitleText()),
                                    String.valueOf(p.getCropBookDataRatio()),
                                    String.valueOf(p.getCropMode().getValue()),
                                    String.valueOf(p.getBookModeType().getCode()),
                                    String.valueOf(p.getHasCropBookData())
                };
                // raw_image_id is not part of this INSERT; it is set next to the new page ID,
                // which also names the raw image file.
                pageId = db.executeInsert(q, args);

                // set the page ID as the raw image ID
                q = "UPDATE pages"
                    + " SET raw_image_id=?"
                    + " WHERE id=?;";

                args = new String[]{String.valueOf(pageId), String.valueOf(pageId)};

                // After this UPDATE getRawImageFileForPage resolves to
                // raw_images/<pageId/1000>/<pageId>; if the Image check below throws, the catch
                // clauses return -1 and the uncommitted row is rolled back.
                db.execSQL(q, args);

                // verify the image format before storing the file
                new Image(imageFile);

                File rawImageFile = getRawImageFileForPage(pageId);

                // deleteOrig chooses between moving and copying the source file.
                if (deleteOrig) {
                    AppUtils.moveFile(imageFile, rawImageFile);
                } else {
                    AppUtils.copyFile(imageFile, rawImageFile);
                }
            } else if (rawImageData != null) {
                // insert row into page table
                q = "INSERT INTO pages ("
                    + "doc_id, "
                    + "idx_within_doc, "
                    + "size, "
                    + "width, "
                    + "height, "
                    + "orientation, "
                    + "left_margin, "
                    + "right_margin, "
                    + "top_margin, "
                    + "bottom_margin, "
                    + "image_quality, "
                    + "image_density, "
                    + "proc_image_orientation,  "
                    + "has_orientation_data, "
                    + "orientation_data_x, "
                    + "orientation_data_y, "
                    + "orientation_data_z, "
                    + "has_location_data, "
                    + "location_data_long, "
                    + "location_data_lat, "
                    + "location_data_alt, "
                    + "original_image_name, "
                    + "location_data_address, "
                    + "recognized_content, "
                    + "recognized_content_second, "
                    + "recognized_content_lang, "
                    + "recognized_content_second_lang, "
                    + "has_recognized_content, "
                    + "cropped_image_id, "
                    + "has_crop_data, "
                    + "crop_data_ratio, "
                    + "title_text, "
                    + "crop_book_data_ratio, "
                    + "crop_mode, "
                    + "book_mode_type, "
                    + "has_crop_book_data)"
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?, ?, ?);";

                args = new String[]{String.valueOf(docId),
                                    String.valueOf(numPages+1),
                                    String.valueOf(p.getSize().getValue()),
                                    String.valueOf(p.getWidth()),
                                    String.valueOf(p.getHeight()),
                                    String.valueOf(p.getOrientation().getCode()),
                                    String.valueOf(p.getLeftMargin()),
                                    String.valueOf(p.getRightMargin()),
                                    String.valueOf(p.getTopMargin()),
                                    String.valueOf(p.getBottomMargin()),
                                    String.valueOf(p.getImageQuality().getValue()),
                                    String.valueOf(p.getImageDensity().getValue()),
                                    String.valueOf(p.getProcImageOrientation().getValue()),
                                    (!p.hasOrientationData() ? "0" : "1"),
                                    String.valueOf(p.getOrientationDataX()),
                                    String.valueOf(p.getOrientationDataY()),
                                    String.valueOf(p.getOrientationDataZ()),
                                    String.valueOf(p.getHasLocationData()),
                                    String.valueOf(p.getLocationLongitude()),
                                    String.valueOf(p.getLocationLatitude()),
                                    String.valueOf(p.getLocationAltitude()),
                                    String.valueOf(p.getOriginalImageName()),
                                    String.valueOf(p.getLocationAddress()),
                                    String.valueOf(p.getRecognizedContent()),
                                    String.valueOf(p.getRecognizedContentSecond()),
                                    String.valueOf(p.getRecognizedContentLang().getValue()),
                                    String.valueOf(p.getRecognizedContentSecondLang().getValue()),
                                    String.valueOf(p.getHasRecognizedContent()),
                                    String.valueOf(p.getCroppedImageId()),
                                    String.valueOf(p.getHasCropData()),
                                    String.valueOf(p.getCropDataRatio()),
                                    String.valueOf(p.getTitleText()),
                                    String.valueOf(p.getCropBookDataRatio()),
                                    String.valueOf(p.getCropMode().getValue()),
                                    String.valueOf(p.getBookModeType().getCode()),
                                    String.valueOf(p.getHasCropBookData())
                };
                // Bytes branch: same columns as the file branch, but original_image_name comes
                // from p and the bytes are written once raw_image_id is set.
                pageId = db.executeInsert(q, args);

                // set the page ID as the raw image ID
                q = "UPDATE pages"
                    + " SET raw_image_id=?"
                    + " WHERE id=?;";

                args = new String[]{String.valueOf(pageId), String.valueOf(pageId)};

                db.execSQL(q, args);

                // The file is written only after raw_image_id points at this page, because
                // getRawImageFileForPage derives the path from that column.
                AppUtils.writeBytes(rawImageData, getRawImageFileForPage(pageId));

            } else {
                // insert row into page table
                q = "INSERT INTO pages ("
                    + "doc_id, "
                    + "raw_image_id, "
                    + "idx_within_doc, "
                    + "size, "
                    + "width, "
                    + "height, "
                    + "orientation, "
                    + "left_margin, "
                    + "right_margin, "
                    + "top_margin, "
                    + "bottom_margin, "
                    + "image_quality, "
                    + "image_density, "
                    + "proc_image_orientation, "
                    + "proc_image_id, "
                    + "image_version, "
                    + "has_orientation_data, "
                    + "orientation_data_x, "
                    + "orientation_data_y, "
                    + "orientation_data_z, "
                    + "has_location_data, "
                    + "location_data_long, "
                    + "location_data_lat, "
                    + "location_data_alt, "
                    + "original_image_name, "
                    + "location_data_address,"
                    + "recognized_content, "
                    + "recognized_content_second, "
                    + "recognized_content_lang, "
                    + "recognized_content_second_lang, "
                    + "has_recognized_content,"
                    + "cropped_image_id, "
                    + "has_crop_data, "
                    + "crop_data_ratio, "
                    + "title_text,"
                    + "crop_book_data_ratio, "
                    + "crop_mode, "
                    + "book_mode_type, "
                    + "has_crop_book_data)"
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?, ?, ?, ?, ? ,?, ?, "
                    + "?, ?, ?, ?, ?, ?, ?, ?, ?);";

                // Copy branch: raw_image_id, proc_image_id and image_version come from p, so the
                // new page shares the source's files instead of duplicating them;
                // getRawImageNumPages and getProcImageNumPages count these shared references
                // before a file is removed.
                args = new String[]{String.valueOf(docId),
                                    String.valueOf(p.getRawImageId()),
                                    String.valueOf(numPages+1),
                                    String.valueOf(p.getSize().getValue()),
                                    String.valueOf(p.getWidth()),
                                    String.valueOf(p.getHeight()),
                                    String.valueOf(p.getOrientation().getCode()),
                                    String.valueOf(p.getLeftMargin()),
                                    String.valueOf(p.getRightMargin()),
                                    String.valueOf(p.getTopMargin()),
                                    String.valueOf(p.getBottomMargin()),
                                    String.valueOf(p.getImageQuality().getValue()),
                                    String.valueOf(p.getImageDensity().getValue()),
                                    String.valueOf(p.getProcImageOrientation().getValue()),
                                    String.valueOf(p.getProcImageId()),
                                    String.valueOf(p.getImageVersion()),
                                    (!p.hasOrientationData() ? "0" : "1"),
                                    String.valueOf(p.getOrientationDataX()),
                                    String.valueOf(p.getOrientationDataY()),
                                    String.valueOf(p.getOrientationDataZ()),
                                    String.valueOf(p.getHasLocationData()),
                                    String.valueOf(p.getLocationLongitude()),
                                    String.valueOf(p.getLocationLatitude()),
                                    String.valueOf(p.getLocationAltitude()),
                                    String.valueOf(p.getOriginalImageName()),
                                    String.valueOf(p.getLocationAddress()),
                                    String.valueOf(p.getRecognizedContent()),
                                    String.valueOf(p.getRecognizedContentSecond()),
                                    String.valueOf(p.getRecognizedContentLang().getValue()),
                                    String.valueOf(p.getRecognizedContentSecondLang().getValue()),
                                    String.valueOf(p.getHasRecognizedContent()),
                                    String.valueOf(p.getCroppedImageId()),
                                    String.valueOf(p.getHasCropData()),
                                    String.valueOf(p.getCropDataRatio()),
                                    String.valueOf(p.getTitleText()),
                                    String.valueOf(p.getCropBookDataRatio()),
                                    String.valueOf(p.getCropMode().getValue()),
                                    String.valueOf(p.getBookModeType().getCode()),
                                    String.valueOf(p.getHasCropBookData())
                };
                pageId = db.executeInsert(q, args);
            }

            // if this is the first page of the document, make it title page
            if (numPages == 0) {
                // The first page of an empty document becomes its title page.
                q = "UPDATE documents"
                    + " SET title_page_id=?"
                    + " WHERE id=?;";

                args = new String[]{String.valueOf(pageId), String.valueOf(docId)};

                db.execSQL(q, args);
            }

            // A crop source page ID of 0 or more copies that page's crop quad and edges onto the
            // new page.
            if (p.getCropSourcePageId() > -1) {
                copyCropData(p.getCropSourcePageId(), pageId);
            }

            // The document's modification time is taken from the new page row.
            updateDocTimeByPage(pageId);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;

        } catch (Image.InvalidImageTypeException e) {
            logger.e("Invalid Image Type Exception while adding page", e);
            status = OperationStatus.ERROR_BAD_IMAGE_TYPE;
            pageId = -1;
        } catch (Image.ImageException e) {
            logger.e("Image Exception while adding page", e);
            status = OperationStatus.ERROR_BAD_IMAGE;
            pageId = -1;
        } catch (IOException e) {
            logger.e("IO Exception while adding page", e);
            status = OperationStatus.ERROR_IO;
            pageId = -1;
        } catch (SQLiteException e) {
            logger.e("SQL Exception while adding page", e);
            status = OperationStatus.ERROR_DATABASE;
            pageId = -1;
        } finally {
            db.endTransaction();
        }

        return pageId;
    }


    /**
     * Moves a particular page to another index within the document
     * @param docId  document ID
     * @param fromIdx       current index
     * @param toIdx         index where page should be moved to
     * @return success/failure
     */
    public boolean movePageWithinDocument(long docId, int fromIdx, int toIdx) {
        // Moves the page at fromIdx to toIdx and shifts the pages in between by one. The page is
        // parked at index 0 first so the range update cannot touch it, since real indexes start at
        // 1. From 2 to 5: 2 goes to 0, 3..5 become 2..4, then 0 goes to 5. From 5 to 2: 5 goes to
        // 0, 2..4 become 3..5, then 0 goes to 2.
        logger.d("movePage called, docId=" + docId + ", from idx " + fromIdx + ", to idx " + toIdx);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            // temporarily move page to idx 0
            String q = "UPDATE pages"
                       + " SET idx_within_doc = ?"
                       + " WHERE doc_id = ? AND idx_within_doc = ?;";

            String[] args = new String[]{String.valueOf(0), String.valueOf(docId), String.valueOf(fromIdx)};

            db.execSQL(q, args);

            // renumber source document
            if (fromIdx < toIdx) {
                // Moving later: pages after the old slot up to the target shift down one.
                q = "UPDATE pages"
                    + " SET idx_within_doc = idx_within_doc - 1"
                    + " WHERE doc_id = ? AND idx_within_doc BETWEEN ? AND ?;";

                args = new String[]{String.valueOf(docId), String.valueOf(fromIdx + 1), String.valueOf(toIdx)};

                db.execSQL(q, args);
            } else if (fromIdx > toIdx) {
                // Moving earlier: pages from the target up to just before the old slot shift up
                // one.
                q = "UPDATE pages"
                    + " SET idx_within_doc = idx_within_doc + 1"
                    + " WHERE doc_id = ? AND idx_within_doc BETWEEN ? AND ?;";

                args = new String[]{String.valueOf(docId), String.valueOf(toIdx), String.valueOf(fromIdx - 1)};

                db.execSQL(q, args);
            }

            // move page to its destination index
            q = "UPDATE pages"
                + " SET idx_within_doc = ?"
                + " WHERE doc_id = ? AND idx_within_doc = ?;";

            // With fromIdx equal to toIdx neither branch ran, so the page is put straight back
            // from 0.
            args = new String[]{String.valueOf(toIdx), String.valueOf(docId), String.valueOf(0)};

            db.execSQL(q, args);

            updateDocTime(docId);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("SQL Exception moving page", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }


    /**
     * Copies a particular page to a particular document at a particular place
     * @param pageId  page ID
     * @param toDocId       document ID; if toDocId is negative then a new document is created.
     * @param idx           index in document - if idx is illegal page is added to last page of doc
     * @return id of new page or -1 on failure
     */
    public long copyPage(long pageId, long toDocId, int idx) {
        logger.d("copyPage called, pageId=" + pageId + ", docId=" + toDocId + ", to idx " + idx);

        long newPageId = -1;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            if (toDocId < 0) {
                toDocId = addDocument(new DocumentInfo());
            }

            // The destination is read before insertion, so the page count it carries excludes the
            // copy.
            DocumentInfo d = getDocument(toDocId);
            if (d == null) {
                throw new IOException("Error reading document " + toDocId);
            }

            PageProperties p = getPage(pageId);
            if (p == null) {
                throw new IOException("Error reading page " + pageId);
            }

            newPageId = copyPageToDocument(p, d, idx);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (IOException e) {
            logger.e("IO Exception copying page", e);
            status = OperationStatus.ERROR_IO;
            newPageId = -1;
        } catch (SQLiteException e) {
            logger.e("SQL Exception copying page", e);
            status = OperationStatus.ERROR_DATABASE;
            newPageId = -1;
        } finally {
            db.endTransaction();
        }

        return newPageId;
    }


    /**
     * Appends the copy, then, if idx is within 1..numPages, moves it from numPages + 1 to idx.
     * With 3 pages and idx 2 the copy is inserted at 4 and moved to 2, and old pages 2 and 3
     * become 3 and 4; idx 0 or 5 leaves it at 4.
     */
    private long copyPageToDocument(PageProperties p, DocumentInfo d, int idx) throws IOException {
        // the new page is added as last in its document

        long newPageId = insertPage(d.getId(), null, false, null, p);
        if (newPageId < 0) {
            throw new IOException("Error adding page " + newPageId);
        }

        // if insertion index not given, add to end
        int numPages = d.getNumPages();
        // numPages comes from the DocumentInfo read before the insert, so it excludes the new
        // page.
        if ((idx <= 0) || (idx > numPages)) {
            return newPageId;
        }

        long docId = d.getId();

        // the newly added page is last in its document, and the new destination is before the last
        // so move last page to new destination idx
        if (!movePageWithinDocument(docId, numPages + 1, idx)) {
            throw new IOException("Error moving page " + newPageId);
        }

        return newPageId;
    }

    /**
     * Sets orientation of processed image of a particular page
     * @param pageId            page ID
     * @param procImageOrientation processed image orientation
     * @return success/failure
     */
    public boolean setProcessedImageOrientation(long pageId, ImageOrientation procImageOrientation) {
        // Stores the orientation that getProcessedImage and getCroppedImage apply, and stamps page
        // and document with the current time.
        logger.d("setProcessedImageOrientation called, pageId=" + pageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET proc_image_orientation=?, last_modification_time = strftime('%s', 'now')"
                       + " WHERE id = ?;";

            String[] args = new String[] { String.valueOf(procImageOrientation.getValue()), String.valueOf(pageId) };

            db.execSQL(q, args);

            // The document time is copied from the page's just-updated stamp.
            updateDocTimeByPage(pageId);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception setting processed image orientation", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }


    /**
     * Read-only counterpart of ensureImageDir: returns the existing ID/1000 folder or null,
     * creating nothing.
     */
    private static File findImageDir(Context context, String dirName, long id) {
        String baseDirNamePath = AppUtils.getStorageDir(context).getAbsolutePath();

        File tmpBaseDir = new File(baseDirNamePath, dirName);
        if (!tmpBaseDir.exists()) return null;
        if (!tmpBaseDir.isDirectory()) return null;
        File tmpDir = new File(tmpBaseDir, String.valueOf(id / 1000));
        if (!tmpDir.exists()) return null;
        if (!tmpDir.isDirectory()) return null;

        return tmpDir;
    }


    /**
     * Returns the file only when it already exists as a regular file; otherwise null.
     */
    private static File findImageFile(Context context, String dirName, long id) {
        File baseDir = findImageDir(context, dirName, id);
        if (baseDir == null) {
            return null;
        }
        File result = new File(baseDir, String.valueOf(id));
        if (result.exists() && result.isFile()) {
            return result;
        }
        return null;
    }


    /**
     * Finds an existing page region file without creating folders, or null; deletePageImages uses
     * it to remove the file.
     */
    public static File findPageRegionFile(Context c, long pageId) {
        return (findImageFile(c, "page_regions", pageId));
    }


    /**
     * Deletes images of the given pages
     * @param pageIds    page IDs
     */
    private void deletePageImages(long[] pageIds) throws IOException {
        // Parks each page's image files in the deleted_ folders so the caller can purge or restore
        // them once its transaction ends. A file moves only when the count of pages using it is 1
        // or less, so images shared with copied pages stay in place. A rename failure throws
        // IOException, which the callers treat as a failed delete.
        logger.d("deletePageImages: " + pageIds.length + " images");

        for (long pageId : pageIds) {

            // get page details to access raw image and processed image IDs
            PageProperties p = getPage(pageId);
            // An unreadable page stops the loop with IOException; the callers then run
            // undeletePageImages over all the IDs, which restores whatever had already been
            // parked.
            if (p == null) {
                throw new IOException("Error reading page " + pageId);
            }

            // check how many pages refer to this raw image
            int numPages = getRawImageNumPages(p.getRawImageId());

            // if only one page with this ID (current one) then safe to delete old image
            if (numPages <= 1) {
                File rawImageFile = getRawImageFile(p.getRawImageId());
                // The raw file is parked under the page ID, not the raw image ID, which is how
                // undeletePageImages and purgePageImages find it.
                File deletedRawImageFile = getDeletedRawImageFile(pageId);
                // A missing raw file is only logged, so a page whose file is already gone can
                // still be deleted.
                if (rawImageFile.exists()){
                    if (!rawImageFile.renameTo(deletedRawImageFile)) {
                        throw new IOException("Coud not delete raw image file for page " + pageId);
                    }
                }
                else{
                    logger.e("deletePageImages, image dos not exist" + rawImageFile.getAbsolutePath());
                }
            }

            // only pages with a processed image
            if (p.getProcImageId() >= 0) {
                // check how many pages refer to this processed image
                numPages = getProcImageNumPages(p.getProcImageId());

                // if only one page with this processed ID (current one) then safe to delete old image
                if (numPages <= 1) {
                    // get file for old processed image
                    File procImageFile = getProcImageFile(p.getProcImageId());
                    // The processed file is parked under the page ID as well.
                    File deletedProcImageFile = getDeletedProcImageFile(pageId);
                    if (procImageFile.exists()){
                        if (!procImageFile.renameTo(deletedProcImageFile)) {
                            throw new IOException("Coud not delete processed image file for page " + pageId);
                        }
                    }
                    else{
                        logger.e("deletePageImages, image dos not exist" + procImageFile.getAbsolutePath());
                    }

                }
            }
            // Page region files are deleted outright rather than parked.
            File pageRegionsFile = DocumentModel.findPageRegionFile(appContext, pageId);
            if (pageRegionsFile != null) {
                boolean result = pageRegionsFile.delete();
                logger.d("Regions info for page " + pageId + " is" + (result ? "" : " NOT(!!!)") + " deleted");
            }
        }

        // Each image root is then passed to AppUtils.cleanDirectory; errors only log.
        try {
            AppUtils.cleanDirectory(AppUtils.getDir(appContext, "raw_images", null));
        } catch (IOException e) {
            logger.e("Error cleaning raw images directory", e);
        }

        try {
            AppUtils.cleanDirectory(AppUtils.getDir(appContext, "proc_images", null));
        } catch (IOException e) {
            logger.e("Error cleaning processed images directory", e);
        }
    }


    /**
     * Maps a runtime exception to status: android.os.OperationCanceledException, raised when a
     * query's cancellation signal fires, becomes OPERATION_CANCELLED, anything else ERROR_RUNTIME.
     * The class is looked up by name because it exists only from API 16; where it is missing every
     * exception counts as a runtime error.
     */
    private void handleRuntimeException(RuntimeException e) {
        boolean cancelled = false;
        try {
            Class<?> someClass = Class.forName("android.os.OperationCanceledException");
            if (someClass.isInstance(e)) {
                logger.d("Operation cancelled");
                cancelled = true;
                status = OperationStatus.OPERATION_CANCELLED;
            }
        } catch (ClassNotFoundException ex) { }

        if (!cancelled) {
            logger.e("Runtime exception:", e);
            status = OperationStatus.ERROR_RUNTIME;
        }
    }

    /**
     * Sets recognized content information for a particular page
     * @param pageId  ID of the page
     * @param recognizedContent information for page
     * @param languageCodes language packs used for processing
     * @return success/failure
     */
    public boolean setPageRecognizedContent(long pageId,
                                            String recognizedContent,
                                            CommonPreferences.OCRLanguage languageCodes) {
        // Writes the first recognized text and its language; has_recognized_content and the second
        // text are left unchanged.
        logger.d("setPageRecognizedContent called, pageId=" + pageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET recognized_content=? , "
                       + "recognized_content_lang=?"
                       + " WHERE id = ?;";

            String[] args = new String[] { String.valueOf(recognizedContent),
                                           String.valueOf(languageCodes.getValue()),
                                           String.valueOf(pageId)};

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception setting page recognized content", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Sets both recognized contents of a particular page and marks it as recognized
     * @param pageId  ID of the page
     * @param recognizedLineContent information for page
     * @param recognizedContentSecond information for page
     * @return success/failure
     */
    public boolean setPageRecognizedContentPair(long pageId,
                                                String recognizedLineContent, String recognizedContentSecond) {
        // Writes both recognized texts and sets has_recognized_content to 1; the language columns
        // are left unchanged.
        logger.d("setPageRecognizedContent called, pageId=" + pageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET recognized_content=? , "
                       + "recognized_content_second=? " + ","
                       + "has_recognized_content=1"
                       + " WHERE id = ?;";

            String[] args = new String[] { String.valueOf(recognizedLineContent),
                                           String.valueOf(recognizedContentSecond),
                                           String.valueOf(pageId)};

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception setting page recognized content", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }


    /**
     * Sets the cropped image of a particular page from an image file
     * @param pageId               ID of the page
     * @param croppedImageFilePath cropped image file
     * @param deleteOrig           true to move the file, false to copy it
     * @return success/failure
     */
    public boolean addCroppedImage(long pageId, String croppedImageFilePath, boolean deleteOrig) {
        logger.d("croppedImageFilePath called, pageId=" + pageId + ", croppedImageFilePath=" + croppedImageFilePath + ", copyFileFlag" + deleteOrig);
        // Null bytes send setCroppedImage down its file branch.
        return setCroppedImage(pageId, croppedImageFilePath, deleteOrig, (byte[]) null);
    }


    /**
     * Replaces the page's cropped image: allocates a new ID, points the row at it with
     * image_version 2, has_crop_data 2 and has_recognized_content -1, stores the image, then
     * removes the previous cropped file if nothing references it. Returns true only when status
     * ends as OPERATION_SUCCEEDED.
     */
    private boolean setCroppedImage(long pageId, String croppedImageFilePath, boolean deleteOrig, byte[] croppedImageData) {
        // Default kept on the paths that do nothing: a negative page ID, a failed ID allocation,
        // or neither path nor bytes all return false with ERROR_RUNTIME.
        status = OperationStatus.ERROR_RUNTIME;
        boolean success = false;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            db.beginTransaction();

            String q;
            String[] args;

            // get page details to access current cropped image ID
            if (pageId >= 0) {
                q = "SELECT doc_id, cropped_image_id"
                    + " FROM pages"
                    + " WHERE id = ?;";

                args = new String[]{String.valueOf(pageId)};

                c = db.rawQuery(q, args, null);

                // The current cropped ID is kept so the old file can be removed after the row
                // points elsewhere.
                long croppedImageId = -1;
                long docId = 0;

                if ((c != null) && c.moveToFirst()) {
                    docId = c.getLong(0);
                    croppedImageId = c.getLong(1);
                } else {
                    throw new SQLiteException("Could not get page to add cropped image");
                }

                // The new ID comes from the shared config sequence; getNewProcImageId runs its own
                // begin/end pair between this method's begin and end.
                long newCroppedImageId = getNewProcImageId();

                if (newCroppedImageId >= 0) {

                    if ((croppedImageFilePath != null) && (!croppedImageFilePath.equals(""))) {

                        // set new cropped image, image version, and reset recognized content
                        q = "UPDATE pages"
                            + " SET cropped_image_id = ?, image_version = 2, has_recognized_content = -1, last_modification_time = strftime('%s', 'now'),"
                            + "has_crop_data = 2"
                            + " WHERE id=?;";

                        args = new String[]{String.valueOf(newCroppedImageId), String.valueOf(pageId)};

                        db.execSQL(q, args);

                        // The image is validated after the row update; a bad file throws and the
                        // transaction is rolled back.
                        File croppedImageFile = new File(croppedImageFilePath);

                        // verify the image format before storing the file
                        new Image(croppedImageFile);

                        // The UPDATE above has to come first: getCroppedImageFileForPage re-reads
                        // the row and returns a path only once image_version is 2, using the new
                        // cropped_image_id.
                        File newCroppedFile = getCroppedImageFileForPage(pageId);

                        if (deleteOrig) {
                            AppUtils.moveFile(croppedImageFile, newCroppedFile);
                        } else {
                            AppUtils.copyFile(croppedImageFile, newCroppedFile);
                        }
                        success = true;
                    }else if (croppedImageData!=null){
                        // set new cropped image, image version, and reset recognized content
                        q = "UPDATE pages"
                            + " SET cropped_image_id = ?, image_version = 2, has_recognized_content = -1, last_modification_time = strftime('%s', 'now'),"
                            + "has_crop_data = 2"
                            + " WHERE id=?;";

                        args = new String[]{String.valueOf(pageId), String.valueOf(pageId)};

                        db.execSQL(q, args);

                        // The bytes are decoded as an Image before being written, so invalid data
                        // aborts before any file is created.
                        new Image(croppedImageData);

                        AppUtils.writeBytes(croppedImageData,getCroppedImageFileForPage(pageId));
                        success = true;
                    }

                    if (success) {
                        updateDocTime(docId);

                        db.setTransactionSuccessful();

                        // The old file is removed before endTransaction but after the transaction
                        // is marked successful; its count no longer includes this page.
                        status = OperationStatus.OPERATION_SUCCEEDED;

                        // delete old cropped image if not used by any other page
                        deleteCroppedImageFile(croppedImageId);
                    }
                }
            }
        } catch (Image.InvalidImageTypeException e) {
            logger.e("Invalid Image Type Exception while adding cropped image", e);
            status = OperationStatus.ERROR_BAD_IMAGE_TYPE;
            success = false;
        } catch (Image.ImageException e) {
            logger.e("Image Exception while adding cropped image", e);
            status = OperationStatus.ERROR_BAD_IMAGE;
            success = false;
        } catch (IOException e) {
            logger.e("IO Exception while adding cropped image", e);
            status = OperationStatus.ERROR_IO;
            success = false;
        } catch (SQLiteException e) {
            logger.e("SQL Exception while adding cropped image", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
            if (c != null) {
                c.close();
            }
        }

        return (status == OperationStatus.OPERATION_SUCCEEDED);
    }

    /**
     * Sets edge information for a particular page
     * @param pageId  ID of the page
     * @param edges information for page
     * @return success/failure
     */
    public boolean setCropEdges(long pageId, List<LineSegment> edges) {
        // Serializes the edge list with Gson into crop_data_edges, the column getCropEdges parses.
        logger.d("setCropEdges called, pageId=" + pageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET crop_data_edges=?"
                       + " WHERE id = ?;";

            String[] args = new String[] {String.valueOf(new Gson().toJson(edges)), String.valueOf(pageId) };

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception setting page crop edges", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        }
        catch (OutOfMemoryError error){
            status=OperationStatus.ERROR_DATABASE;
            success=false;
        }
        catch(RuntimeException e){
            status=OperationStatus.ERROR_DATABASE;
            success=false;
        }
         finally {
            db.endTransaction();
        }

        return success;
    }


    /**
     * Sets crop quad information for a particular page
     * @param pageId  ID of the page
     * @param quad information for page
     * @return success/failure
     */
    public boolean setCropQuad(long pageId, QuadInfo quad) {
        // Stores the quad as Gson JSON in crop_data_points, the column getCropQuad parses.
        logger.d("setCropQuad called, pageId=" + pageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET crop_data_points=?"
                       + " WHERE id = ?;";

            String[] args = new String[] {String.valueOf(new Gson().toJson(quad)), String.valueOf(pageId) };

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception setting page crop Quad", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Sets book crop quad information for a particular page
     * @param pageId  ID of the page
     * @param pageOutline information for page
     * @return success/failure
     */
    public boolean setBookCropQuad(long pageId, PageOutline pageOutline) {
        // Stores the outline as Gson JSON in crop_book_data_points, read back by getCropBookQuad.
        logger.d("setBookCropQuad called, pageId=" + pageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET crop_book_data_points=?"
                       + " WHERE id = ?;";

            String[] args = new String[]{String.valueOf(new Gson().toJson(pageOutline)), String.valueOf(pageId)};

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception setting page crop Book Quad", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Sets book crop ratio information for a particular page
     * @param pageId  ID of the page
     * @param ratio information for page
     * @return success/failure
     */
    public boolean setCropBookRatio(long pageId, float ratio) {
        // Stores the book crop ratio alone; the outline and crop mode are written by other
        // methods.
        logger.d("setCropBookRatio called, pageId=" + pageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET crop_book_data_ratio=?"
                       + " WHERE id = ?;";

            String[] args = new String[]{String.valueOf(ratio), String.valueOf(pageId)};

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception setting page crop book ratio", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Copies the crop data information from one page to another
     * @param fromPageId  source page ID
     * @param toPageId destination page ID
     * @return success/failure
     */
    public boolean copyCropData(long fromPageId, long toPageId) {
        // Copies crop quad and edges from one page to another through subqueries, so the JSON
        // never leaves SQLite; insertPage calls it when a crop source page is set. Other crop
        // columns are not copied.
        logger.d("copyCropData called, fromPageId=" + fromPageId);

        boolean success = true;

        SafeDatabase db = new SafeDatabase(dbHelper.getWritableDatabase());

        try {
            db.beginTransaction();

            String q = "UPDATE pages"
                       + " SET crop_data_points= (SELECT crop_data_points"
                       + " FROM pages"
                       + " WHERE id = ?)"
                       + ", crop_data_edges= (SELECT crop_data_edges"
                       + " FROM pages"
                       + " WHERE id = ?)"
                       + " WHERE id = ?;";

            // The source ID is bound twice, once per subquery, then the target ID; a source page
            // that does not exist makes both subqueries return NULL.
            String[] args = new String[] { String.valueOf(fromPageId), String.valueOf(fromPageId), String.valueOf(toPageId) };

            db.execSQL(q, args);

            db.setTransactionSuccessful();

            status = OperationStatus.OPERATION_SUCCEEDED;
        } catch (SQLiteException e) {
            logger.e("Exception copying crop data", e);
            status = OperationStatus.ERROR_DATABASE;
            success = false;
        } finally {
            db.endTransaction();
        }

        return success;
    }
}
