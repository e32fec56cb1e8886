package com.quatetix.bookscanner.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.CancellationSignal;

/**
 * The database calls DocumentModel makes, with string arguments that may be null (no
 * arguments). Transactions nest: an inner transaction that is not marked successful rolls back
 * the outermost one.
 */
class SafeDatabase {
	private final SQLiteDatabase db;

	SafeDatabase(SQLiteDatabase db) {
		this.db = db;
	}

	Cursor rawQuery(String sql, String[] args, CancellationSignal cancellationSignal) {
		return db.rawQuery(sql, args, cancellationSignal);
	}

	void execSQL(String sql, String[] args) {
		// The two-argument execSQL is never handed null: a null array means no arguments and takes
		// the plain form.
		if (args == null) {
			db.execSQL(sql);
		} else {
			db.execSQL(sql, args);
		}
	}

	/** @return row ID of the inserted row */
	long executeInsert(String sql, String[] args) {
		SQLiteStatement statement = db.compileStatement(sql);
		// Closed in finally so the compiled statement is released even when binding or the insert
		// throws.
		try {
			statement.bindAllArgsAsStrings(args);
			return statement.executeInsert();
		} finally {
			statement.close();
		}
	}

	void beginTransaction() {
		db.beginTransaction();
	}

	void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	void endTransaction() {
		db.endTransaction();
	}
}
