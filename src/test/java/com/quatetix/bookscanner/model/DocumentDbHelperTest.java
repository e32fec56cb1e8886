package com.quatetix.bookscanner.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.quatetix.bookscanner.controller.MyApplication;

import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentDbHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String query(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "\n");
                }
            }
            return sb.toString();
        }
    }

    /** Columns (name, type, default) of each table, and the index names. */
    private static String layout(SQLiteDatabase db) {
        TreeSet<String> items = new TreeSet<>();
        for (String table : new String[] {"documents", "pages", "config"}) {
            try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (c.moveToNext()) {
                    items.add(table + "." + c.getString(1) + " " + c.getString(2) + " " + c.getString(4));
                }
            }
        }
        for (String index : query(db, "SELECT name FROM sqlite_master WHERE type='index' AND name NOT LIKE 'sqlite_%'").split("\n")) {
            items.add("index " + index);
        }
        return String.join("\n", items);
    }

    @Test
    public void freshDatabaseIsConfiguredAndAFirstVersionIsUpgradedToTheSameLayout() {
        DocumentDbHelper helper = new DocumentDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals("1\n", query(db, "PRAGMA foreign_keys"));
        assertEquals("1\n", query(db, "PRAGMA auto_vacuum"));
        assertEquals("-1|0\n", query(db, "SELECT camera_roll_doc_id, proc_image_id_seq FROM config"));
        String fresh = layout(db);
        helper.close();
        context.deleteDatabase("documents.db");

        // the first layout, as the upgrade steps take it: no column that a step adds
        db = context.openOrCreateDatabase("documents.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE documents (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, name TEXT NOT NULL CHECK(name IS NOT ''),"
                + " creation_time INTEGER DEFAULT (strftime('%s', 'now')), last_modification_time INTEGER DEFAULT (strftime('%s', 'now')),"
                + " page_size INTEGER, page_width REAL, page_height REAL, page_orientation INTEGER, page_left_margin REAL,"
                + " page_right_margin REAL, page_top_margin REAL, page_bottom_margin REAL, image_quality INTEGER, image_density INTEGER);");
        db.execSQL("CREATE TABLE pages (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, doc_id INTEGER REFERENCES documents(id),"
                + " idx_within_doc INTEGER, creation_time INTEGER DEFAULT (strftime('%s', 'now')),"
                + " last_modification_time INTEGER DEFAULT (strftime('%s', 'now')), size INTEGER, width REAL, height REAL,"
                + " orientation INTEGER, left_margin REAL, right_margin REAL, top_margin REAL, bottom_margin REAL,"
                + " image_quality INTEGER, image_density INTEGER);");
        db.execSQL("INSERT INTO documents (name) VALUES ('Notes');");
        db.execSQL("INSERT INTO pages (doc_id, idx_within_doc, width) VALUES (1, 1, 210);");
        db.setVersion(1);
        db.close();

        helper = new DocumentDbHelper(context);
        db = helper.getWritableDatabase();
        assertEquals(DocumentDbHelper.DATABASE_VERSION, db.getVersion());
        assertEquals(fresh, layout(db));
        assertEquals("-1|0\n", query(db, "SELECT camera_roll_doc_id, proc_image_id_seq FROM config"));
        // the page keeps each value in its own column
        assertEquals("1|1|210\n", query(db, "SELECT raw_image_id, idx_within_doc, width FROM pages"));
        helper.close();
    }

    @Test
    public void aDatabaseThatCannotBeOpenedFailsTheStartInsteadOfHangingIt() {
        DocumentModel.releaseDatabase();
        context.deleteDatabase("documents.db");
        context.getDatabasePath("documents.db").mkdirs();
        FutureTask<Void> start = new FutureTask<>(((MyApplication) context)::onCreate, null);
        Thread thread = new Thread(start);
        thread.setDaemon(true);
        thread.start();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> start.get(60, TimeUnit.SECONDS));
        assertTrue(failure.getCause() instanceof SQLiteException);
    }
}
