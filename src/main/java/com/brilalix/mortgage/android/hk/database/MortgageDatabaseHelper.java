package com.brilalix.mortgage.android.hk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MortgageDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Every helper instance opens this same database file, whatever table name it is given.
	 */
	public static String DATABASE_NAME = "bochkmortgage.sqlite";
	/**
	 * When this number is higher than the version stored in an existing file, SQLiteOpenHelper
	 * calls onUpgrade with the stored version and this one.
	 */
	public static int DATABASE_VERSION = 4;
	
	/**
	 * onCreate runs these in array order, and IF NOT EXISTS makes a statement do nothing when the
	 * table is already there.
	 */
	public static String[] CREATE_STATEMENTS = {
			
"CREATE TABLE IF NOT EXISTS MortgageRecord (id INTEGER PRIMARY KEY AUTOINCREMENT,strareacode TEXT,intareacode INTEGER,strareaE TEXT,strareaC TEXT,strareaS TEXT,strdistrictcode TEXT,intdistrictcode INTEGER,strdistrictE TEXT,strdistrictC TEXT,strdistrictS TEXT,strestatecode TEXT,intestatecode INTEGER,strestateE TEXT,strestateC TEXT,strestateS TEXT,strphasecode TEXT,strstreetcode TEXT,intstreetcode INTEGER,strstreetE TEXT,strstreetC TEXT,strstreetS TEXT,intshow INTEGER,intdeleted INTEGER,dtadd INTEGER,dtupdate INTEGER,intchooseBuilding INTEGER,strblockcode TEXT,intblockcode INTEGER,strblockE TEXT,strblockC TEXT,strblockS TEXT,fltwgs84latitude REAL,fltwgs84longitude REAL,strunitcode TEXT,intunitcode INTEGER,strfloor TEXT,intfloor INTEGER,strunit TEXT,ftgrossfloorarea INTEGER,ftsaleablefloorarea INTEGER,isManualInput INTEGER,strPropertyNameE TEXT,strPropertyNameS TEXT,strPropertyNameC TEXT,intPropertyVal INTEGER,intPropertyPrice INTEGER,forcedSaleValue INTEGER,ref TEXT,firstRef TEXT,lastRef TEXT,grossFloorArea INTEGER,ccDate TEXT,marketValue INTEGER,firstMarketValue INTEGER,lastMarketValue INTEGER,years INTEGER,saleAbleFloorArea INTEGER,UnitPushId TEXT,UnitPushIndicator INTEGER,isValAlertOn INTEGER,intValDate INTEGER,intFirstValDate INTEGER,intLastValDate INTEGER,intValHighPercent INTEGER,intValHighPrice INTEGER,intValLowPercent INTEGER,intValLowPrice INTEGER,strPropertPhotoPath TEXT,strPropertRemark TEXT,strAgentPhotoPath TEXT,strAgentCompany TEXT,intAgentCompany INTEGER,strAgentCompanyOther TEXT,strAgentName TEXT,strAgentPhone TEXT,strStaffPhotoPath TEXT,strStaffCompany TEXT,intStaffCompany INTEGER,strStaffCompanyOther TEXT,strStaffName TEXT,strStaffPhone TEXT,isEdited INTEGER,intEditDate INTEGER);"

	};

	/**
	 * Comes from the constructor and names the table that onUpgrade alters or drops. onCreate
	 * always builds MortgageRecord.
	 */
	String tableName;
	
	public MortgageDatabaseHelper(Context context, String tableName) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.tableName = tableName;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		for(int i = 0; i < CREATE_STATEMENTS.length; i++) {
			db.execSQL(CREATE_STATEMENTS[i]);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade, from whatever old version, adds whichever of the six columns the table
		// still lacks; columns already present are skipped.
		if (newVersion > oldVersion) {				
			addColumnIfMissing(db, "firstRef", "TEXT");
			addColumnIfMissing(db, "lastRef", "TEXT");
			addColumnIfMissing(db, "firstMarketValue", "INTEGER");
			addColumnIfMissing(db, "lastMarketValue", "INTEGER");	
			addColumnIfMissing(db, "intFirstValDate", "INTEGER");
			addColumnIfMissing(db, "intLastValDate", "INTEGER");			
		}
		else {
			// All rows in that table are lost before onCreate rebuilds the schema.
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
			this.onCreate(db);
		}
	}

	private void addColumnIfMissing(SQLiteDatabase db, String column, String type) {
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		try {
			int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
					return;
				}
			}
		} finally {
			// Runs on both the early return and an exception, so the cursor is always released.
			cursor.close();
		}
		db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column + " " + type);
	}
}
