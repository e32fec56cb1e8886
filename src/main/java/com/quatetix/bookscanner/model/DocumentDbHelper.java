package com.quatetix.bookscanner.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the documents database with the layout of DatabaseSchema. Version 1 is the first layout;
 * each group of DatabaseSchema.upgradeStatements takes it one version further.
 */
class DocumentDbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "documents.db";
	/**
	 * Each group added to upgradeStatements raises the version by one. For example, three groups
	 * give version 4.
	 */
	static final int DATABASE_VERSION = DatabaseSchema.upgradeStatements.length + 1;

	DocumentDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/** Runs on every open, before the tables are created or upgraded. */
	@Override
	public void onConfigure(SQLiteDatabase db) {
		for (String pragma : DatabaseSchema.pragmas) {
			db.execSQL(pragma);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database gets the latest layout at once, so these statements must give the same
		// tables as all upgrades together.
		for (String statement : DatabaseSchema.schemaStatements) {
			db.execSQL(statement);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int version = oldVersion; version < newVersion; version++) {
			// Group version - 1 takes the database from version to version + 1. Going from 2 to 4
			// runs groups 1 and 2. Empty strings are skipped.
			for (String statement : DatabaseSchema.upgradeStatements[version - 1]) {
				if (!statement.isEmpty()) {
					db.execSQL(statement);
				}
			}
		}
	}
}
