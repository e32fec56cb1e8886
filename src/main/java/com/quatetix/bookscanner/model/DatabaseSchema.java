package com.quatetix.bookscanner.model;

import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.image.ImageOrientation;

/**
 * Every member is static, so the class only holds constants. The strings that concatenate
 * ImageOrientation.UNDEFINED.getValue() and CommonPreferences.OCRLanguage.UNDEFINED.getValue() are
 * built once, during static initialization, from whatever those methods return at that moment. For
 * example, if UNDEFINED returned 5, the text would read UPDATE pages SET proc_image_orientation=5;
 * so changing that enum value changes the SQL a later upgrade runs. Rows that an earlier upgrade
 * already wrote keep the old number.
 */
public class DatabaseSchema
{
	/**
	 * Static, so one LogHelper is created when the class loads and is shared by every use of this
	 * class.
	 */
	private static final LogHelper	log				= new LogHelper();

	/**
	 * SQLite leaves foreign_keys off by default and applies it per connection, so it has to be
	 * issued on each connection that should enforce pages.doc_id REFERENCES documents(id). With it
	 * on, inserting a page whose non-null doc_id matches no document fails, and so does deleting a
	 * document that still has pages. auto_vacuum = FULL makes SQLite return freed pages to the
	 * file system at each commit, which shrinks the file after deletes. On a database that already
	 * has tables, switching from NONE only takes effect after a VACUUM.
	 */
	public static final String[]	pragmas			= {
														"PRAGMA foreign_keys = ON;",
														// Try to keep db file size in check:
														"PRAGMA auto_vacuum = FULL;",
													};

	/**
	 * Builds the current layout in this order: documents and its indexes, then pages, whose doc_id
	 * needs documents to exist, then the pages indexes, then config and its single seed row with
	 * camera_roll_doc_id -1 and proc_image_id_seq 0. The time columns default to strftime('%s',
	 * 'now'), whole seconds since the Unix epoch in UTC, so a row inserted without them gets its
	 * insert time. name is NOT NULL, and its CHECK also rejects an empty name. Many pages columns
	 * default to -1 or 0 rather than NULL; the ALTER statements in upgradeStatements give the same
	 * defaults and UPDATE the existing rows to match.
	 */
	public static final String[]	schemaStatements	= {
			"CREATE TABLE documents ( " //

					+ "id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
					+ "name TEXT NOT NULL CHECK(name IS NOT ''), "
					+ "creation_time INTEGER DEFAULT (strftime('%s', 'now')), "
					+ "last_modification_time INTEGER DEFAULT (strftime('%s', 'now')), "
					+ "page_size INTEGER, "
					+ "page_width REAL, " + "page_height REAL, " //
					+ "page_orientation INTEGER, " //
					+ "page_left_margin REAL, "//
					+ "page_right_margin REAL, " //
					+ "page_top_margin REAL, " //
					+ "page_bottom_margin REAL, " //

					+ "image_quality INTEGER, " //
					+ "image_density INTEGER,"
					+ "last_access_time INTEGER DEFAULT (strftime('%s', 'now')), "
					+ "favorite_rank INTEGER,"
					+ "title_page_id INTEGER," 
					+ "accessed_flag INTEGER DEFAULT (0), " 
					+ "recognized_content_lang INTEGER, " // Of 1st OCR'd content language
					+ "recognized_content_second_lang INTEGER" // Of 2nd OCR'd content language
					+ " );",

			"CREATE INDEX doc_name ON documents(name);", // Covers '=', IN(), <, >
			"CREATE INDEX doc_last_modification_time ON documents(last_modification_time);", // Covers '=', IN(), <, >
			"CREATE INDEX doc_last_access_time ON documents(last_access_time);", // Covers '=', IN(), <, >
			"CREATE INDEX doc_favorite_rank ON documents(favorite_rank);", // Covers '=', IN(), <, >
			
			////////////////////////////////////////////////////////////////////////////////////////////////////
			// Each Page refers to a Document
			////////////////////////////////////////////////////////////////////////////////////////////////////
			"CREATE TABLE pages ( " //
					+ "id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " //
					+ "doc_id INTEGER REFERENCES documents(id), " //
					+ "raw_image_id INTEGER, "
					+ "idx_within_doc INTEGER, " // Rank within the document
					+ "creation_time INTEGER DEFAULT (strftime('%s', 'now')), "
					+ "last_modification_time INTEGER DEFAULT (strftime('%s', 'now')), "
					+ "size INTEGER, "
					+ "width REAL, " //
					+ "height REAL, " //
					+ "orientation INTEGER, " //
					+ "left_margin REAL, " //
					+ "right_margin REAL, " //
					+ "top_margin REAL, " //
					+ "bottom_margin REAL, " //
					+ "image_quality INTEGER, "
					+ "image_density INTEGER, "
					+ "proc_image_orientation INTEGER, "
					+ "proc_image_id INTEGER DEFAULT (-1), " // ID of the processed image
					+ "image_version INTEGER DEFAULT (0), "  // Version of the image
					+ "crop_matrix TEXT DEFAULT (''),"
					+ "has_orientation_data BOOLEAN DEFAULT (0), "
					+ "orientation_data_x REAL DEFAULT (0), "
					+ "orientation_data_y REAL DEFAULT (0), "
					+ "orientation_data_z REAL DEFAULT (0), "
					+ "has_location_data INTEGER DEFAULT (0), "
					+ "location_data_long REAL DEFAULT (0), "
					+ "location_data_lat REAL DEFAULT (0), "
					+ "location_data_alt REAL DEFAULT (0), "
					+ "location_data_accuracy REAL DEFAULT (0), "
					+ "original_image_name TEXT DEFAULT (''), "
					+ "location_data_address TEXT DEFAULT (''), "
					+ "recognized_content TEXT DEFAULT (''), " // OCR'd content for the first selected language
					+ "recognized_content_lang INTEGER, "      // OCR'd content language for the first selected language
					+ "recognized_content_second TEXT DEFAULT (''), " // OCR'd content for the second selected language
					+ "recognized_content_second_lang INTEGER, "// OCR'd content language for the second selected language
					+ "has_recognized_content INTEGER DEFAULT(-1), " // Flag to indicate there is/might be OCR'd content 
					+ "cropped_image_id INTEGER DEFAULT (-1), " // ID of the Cropped image
					+ "has_crop_data INTEGER DEFAULT (0), "  // Flag to indicate there is crop data
					+ "crop_data_edges TEXT DEFAULT (''), "
					+ "crop_data_points TEXT DEFAULT (''),"
					+ "crop_data_ratio REAL DEFAULT (0), "
					+ "title_text TEXT DEFAULT (''), "
					+ "crop_book_data_points TEXT DEFAULT (''), " //Book crop data points
					+ "crop_book_data_ratio REAL DEFAULT (0), " //Book crop data ratio
					+ "crop_mode INTEGER DEFAULT (0), "  //Book crop mode
					+ "book_mode_type INTEGER DEFAULT (0), " //Book mode type
					+ "has_crop_book_data INTEGER DEFAULT (0)" //Flag to indicate whether crop book data exists for the image
					+ ");",

			"CREATE INDEX page_doc_id ON pages(doc_id);", // Covers '=', IN(), <, >
			"CREATE INDEX page_doc_idx_within_doc ON pages(doc_id, idx_within_doc);", // Covers '=', IN(), <, >
			"CREATE INDEX page_raw_image_id ON pages(raw_image_id);", // Covers '=', IN(), <, >
			
			////////////////////////////////////////////////////////////////////////////////////////////////////
			// Config options
			////////////////////////////////////////////////////////////////////////////////////////////////////
			"CREATE TABLE config ( " //
					+ "id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " //
					+ "camera_roll_doc_id INTEGER, "
					+"proc_image_id_seq INTEGER"
					+ ");",
			"INSERT INTO config (camera_roll_doc_id, proc_image_id_seq) VALUES (-1, 0);"

	};

	/**
	 * Each inner array groups the statements for one schema change, and each group is labelled by
	 * the comment above it. The groups marked Nothing to do hold only an empty string. The sixth
	 * group rebuilds both tables. Its INSERT INTO documents_new SELECT *, last_modification_time,
	 * 0, -1 copies by position, so it only works when the old documents has exactly the 14 columns
	 * that open documents_new; this gives last_access_time the old modification time,
	 * favorite_rank 0 and title_page_id -1. pages is dropped before documents, so the implicit
	 * delete on documents meets no referring rows. The indexes are then recreated because DROP
	 * TABLE removes them.
	 */
	public static final String[][]	upgradeStatements	= {
			// Nothing to do
			{
					""

			},

			// Nothing to do
			{
					""
			},

			// Add raw_image_id
			{ 
				"ALTER TABLE pages ADD COLUMN raw_image_id INTEGER;",
				"CREATE INDEX page_raw_image_id ON pages(raw_image_id);",
				"UPDATE pages SET raw_image_id=id;"
			},
			
			// Add proc_image_orientation
			{
				"ALTER TABLE pages ADD COLUMN proc_image_orientation INTEGER;",
				"UPDATE pages SET proc_image_orientation=" + ImageOrientation.UNDEFINED.getValue() + ";"
			},				
			// Nothing to do
			{ 
				""
			}, 
			// Add last_access_time, favorite_rank and title_page_id
			{ 
				"DROP TABLE IF EXISTS documents_new;",
				
				"CREATE TABLE documents_new ( " //
                    + "id INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
                    + "name TEXT NOT NULL CHECK(name IS NOT ''), "
                    + "creation_time INTEGER DEFAULT (strftime('%s', 'now')), "
                    + "last_modification_time INTEGER DEFAULT (strftime('%s', 'now')), "
                    + "page_size INTEGER, "
                    + "page_width REAL, "
                    + "page_height REAL, " //
                    + "page_orientation INTEGER, " //
                    + "page_left_margin REAL, "//
                    + "page_right_margin REAL, " //
                    + "page_top_margin REAL, " //
                    + "page_bottom_margin REAL, " //

                    + "image_quality INTEGER, " //
                    + "image_density INTEGER,"
                    + "last_access_time INTEGER DEFAULT (strftime('%s', 'now')), "
                    + "favorite_rank INTEGER," 
                    + "title_page_id INTEGER"
                    + ");",	
                
                	"CREATE TABLE pages_new ( " //
                			+ "id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " //
                			+ "doc_id INTEGER REFERENCES documents_new(id), " //
                			+ "raw_image_id INTEGER, "
                			+ "idx_within_doc INTEGER, " // Rank within the document
                			+ "creation_time INTEGER DEFAULT (strftime('%s', 'now')), "
                			+ "last_modification_time INTEGER DEFAULT (strftime('%s', 'now')), "
                			+ "size INTEGER, "
                			+ "width REAL, " //
                			+ "height REAL, " //
                			+ "orientation INTEGER, " //
                			+ "left_margin REAL, " //
                			+ "right_margin REAL, " //
                			+ "top_margin REAL, " //
                			+ "bottom_margin REAL, " //
                			+ "image_quality INTEGER, "
                			+ "image_density INTEGER, "
                			+ "proc_image_orientation INTEGER"
                			+ ");",

                	// Transfer data from old tables
                	"INSERT INTO documents_new SELECT *, last_modification_time, 0, -1 FROM documents;",
                	"INSERT INTO pages_new (id, doc_id, raw_image_id, idx_within_doc, creation_time, last_modification_time, size, width, height, orientation, left_margin, right_margin, top_margin, bottom_margin, image_quality, image_density, proc_image_orientation) "
                			+ "SELECT id, doc_id, raw_image_id, idx_within_doc, creation_time, last_modification_time, size, width, height, orientation, left_margin, right_margin, top_margin, bottom_margin, image_quality, image_density, proc_image_orientation FROM pages;",
                	
                	"DROP TABLE pages;",
                	"DROP TABLE documents;",
                	
                	"ALTER TABLE documents_new RENAME TO documents;",
                	"ALTER TABLE pages_new RENAME TO pages;",
    			
                	"CREATE INDEX doc_name ON documents(name);", // Covers '=', IN(), <, >
                	"CREATE INDEX doc_last_modification_time ON documents(last_modification_time);", // Covers '=', IN(), <, >
                	"CREATE INDEX doc_last_access_time ON documents(last_access_time);", // Covers '=', IN(), <, >
                	"CREATE INDEX doc_favorite_rank ON documents(favorite_rank);", // Covers '=', IN(), <, >
                	
                	"CREATE INDEX page_doc_id ON pages(doc_id);", // Covers '=', IN(), <, >
            			"CREATE INDEX page_doc_idx_within_doc ON pages(doc_id, idx_within_doc);", // Covers '=', IN(), <, >
        				"CREATE INDEX page_raw_image_id ON pages(raw_image_id);", // Covers '=', IN(), <, >        				
			}, 			
			// Set title_page_id
			{
				"UPDATE documents SET title_page_id=coalesce( (SELECT id FROM pages WHERE doc_id=documents.id AND idx_within_doc=1), -1 );"
			},
			// Add config table
			{
				"CREATE TABLE config ( " //
					+ "id INTEGER PRIMARY KEY ASC AUTOINCREMENT, " //
					+ "camera_roll_doc_id INTEGER);",
				"INSERT INTO config (camera_roll_doc_id) VALUES (-1);"
			},
			// Add accessed_flag
			{
				"ALTER TABLE documents ADD COLUMN accessed_flag INTEGER DEFAULT (0);",
				"UPDATE documents SET accessed_flag=1;"
			},
			// Add proc_image_id
			{
				"ALTER TABLE pages ADD COLUMN proc_image_id INTEGER DEFAULT (-1);",
				"UPDATE pages SET proc_image_id=-1;"
			},
			// Add proc_image_id_seq
			{
				"ALTER TABLE config ADD COLUMN proc_image_id_seq INTEGER;",
				"UPDATE config SET proc_image_id_seq=0;"
			},
			// Add image_version
			{
				"ALTER TABLE pages ADD COLUMN image_version INTEGER DEFAULT (0);",
				"UPDATE pages SET image_version=0;",
			},
			// Add crop_matrix
			{
				"ALTER TABLE pages ADD COLUMN crop_matrix TEXT DEFAULT ('');",
				"UPDATE pages SET crop_matrix='';"
			},
			// Add orientation and location data
			{
				"ALTER TABLE pages ADD COLUMN has_orientation_data BOOLEAN DEFAULT (0);",
				"UPDATE pages SET has_orientation_data=0;",
				"ALTER TABLE pages ADD COLUMN orientation_data_x REAL DEFAULT (0);",
				"UPDATE pages SET orientation_data_x=0;",
				"ALTER TABLE pages ADD COLUMN orientation_data_y REAL DEFAULT (0);",
				"UPDATE pages SET orientation_data_y=0;",
				"ALTER TABLE pages ADD COLUMN orientation_data_z REAL DEFAULT (0);",
				"UPDATE pages SET orientation_data_z=0;",
				"ALTER TABLE pages ADD COLUMN has_location_data INTEGER DEFAULT (0);",
				"UPDATE pages SET has_location_data=0;",
				"ALTER TABLE pages ADD COLUMN location_data_long REAL DEFAULT (0);",
				"UPDATE pages SET location_data_long=0;",
				"ALTER TABLE pages ADD COLUMN location_data_lat REAL DEFAULT (0);",
				"UPDATE pages SET location_data_lat=0;",
				"ALTER TABLE pages ADD COLUMN location_data_alt REAL DEFAULT (0);",
				"UPDATE pages SET location_data_alt=0;",
				"ALTER TABLE pages ADD COLUMN location_data_accuracy REAL DEFAULT (0);",
				"UPDATE pages SET location_data_accuracy=0;",
				"ALTER TABLE pages ADD COLUMN original_image_name TEXT DEFAULT ('') ;",
				"UPDATE pages SET original_image_name='' ;",
			},
		// Add recognized text fields
			{
				"ALTER TABLE pages ADD COLUMN location_data_address TEXT DEFAULT ('');",
				"UPDATE pages SET location_data_address='';",
				"ALTER TABLE pages ADD COLUMN recognized_content TEXT DEFAULT ('');",
				"UPDATE pages SET recognized_content='';",
				"ALTER TABLE pages ADD COLUMN recognized_content_second TEXT DEFAULT ('');",
				"UPDATE pages SET recognized_content_second='';",
				"ALTER TABLE pages ADD COLUMN recognized_content_lang INTEGER;",
				"UPDATE pages SET recognized_content_lang=" + CommonPreferences.OCRLanguage.UNDEFINED.getValue() +  ";",
				"ALTER TABLE pages ADD COLUMN has_recognized_content INTEGER DEFAULT(-1);",
				"UPDATE pages SET has_recognized_content=-1;",
				"ALTER TABLE pages ADD COLUMN recognized_content_second_lang INTEGER;",
				"UPDATE pages SET recognized_content_second_lang=" + CommonPreferences.OCRLanguage.UNDEFINED.getValue() + ";",
				
				"ALTER TABLE documents ADD COLUMN recognized_content_lang INTEGER;",
				"UPDATE documents SET recognized_content_lang=" + CommonPreferences.OCRLanguage.UNDEFINED.getValue() +  ";",
				"ALTER TABLE documents ADD COLUMN recognized_content_second_lang INTEGER;",
				"UPDATE documents SET recognized_content_second_lang=" + CommonPreferences.OCRLanguage.UNDEFINED.getValue() + ";"												
			},	
			// Add crop data
			{
				"ALTER TABLE pages ADD COLUMN cropped_image_id INTEGER DEFAULT (-1);",
				"UPDATE pages SET cropped_image_id=-1;",
				"ALTER TABLE pages ADD COLUMN has_crop_data INTEGER DEFAULT (0);",
				"UPDATE pages SET has_crop_data=0;",	
				"ALTER TABLE pages ADD COLUMN crop_data_edges TEXT DEFAULT ('');",
				"UPDATE pages SET crop_data_edges ='';",
				"ALTER TABLE pages ADD COLUMN crop_data_points TEXT DEFAULT ('');",
				"UPDATE pages SET crop_data_points ='';",
				"ALTER TABLE pages ADD COLUMN crop_data_ratio REAL DEFAULT (0);",
				"UPDATE pages SET crop_data_ratio=0;"							
			},			
			
			// Reset crop data
			{ 
				"UPDATE pages SET has_crop_data=0;",
				"UPDATE pages SET crop_data_edges ='';",
				"UPDATE pages SET crop_data_points ='';",
				"UPDATE pages SET crop_data_ratio=0;",
				"UPDATE pages SET crop_matrix='';"
			}, 
			// Add title_text field
			{
				
				"ALTER TABLE pages ADD COLUMN title_text TEXT DEFAULT ('');",
				"UPDATE pages SET title_text ='';"
			},
			// Add book data
			{
				
				"ALTER TABLE pages ADD COLUMN crop_book_data_points TEXT DEFAULT ('');",
				"UPDATE pages SET crop_book_data_points ='';",	
				"ALTER TABLE pages ADD COLUMN crop_book_data_ratio REAL DEFAULT (0);",
				"UPDATE pages SET crop_book_data_ratio =0;",	
				"ALTER TABLE pages ADD COLUMN crop_mode INTEGER DEFAULT (0);", 	
				"UPDATE pages SET crop_mode=0;",	
				"ALTER TABLE pages ADD COLUMN book_mode_type INTEGER DEFAULT (0);", 	
				"UPDATE pages SET book_mode_type=0;",	
				"ALTER TABLE pages ADD COLUMN has_crop_book_data INTEGER DEFAULT (0);",	
				"UPDATE pages SET has_crop_book_data=0;"				
			}
			
			
	};
};
