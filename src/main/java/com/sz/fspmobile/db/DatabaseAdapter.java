/*
 * Provides one SQLiteOpenHelper for the app database file "fsp_mobile.db", with the schema version
 * taken from AppConfig. getDatabase opens a writable connection on demand and reopens it after a
 * close, and dispose closes it. When the database is created, onCreate reads the SQL script from
 * the raw resource "db", splits it on semicolons and runs each non-empty statement, logging
 * failures and carrying on. onUpgrade reruns that same script on the existing database.
 */
package com.sz.fspmobile.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sz.fspmobile.Disposable;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.log.Logger;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class DatabaseAdapter extends SQLiteOpenHelper implements Disposable {

	private static DatabaseAdapter instance = null;
	private static final String defaultDbName = "fsp_mobile.db";
	private SQLiteDatabase db;

	private DatabaseAdapter(Context context, int dbVersion) {
		super(context, defaultDbName, null, dbVersion);
	}

	/**
	 * Created on first call and registered with the global application as a resource.
	 */
	public static DatabaseAdapter getSharedInstance() {

		if (instance == null) {
			FSPGlobalApplication context = FSPGlobalApplication.getGlobalApplicationContext();
			AppConfig appConfig = AppConfig.getSharedInstance();
			instance = new DatabaseAdapter(context, appConfig.getDatabaseVersion());
			context.addResource(instance);
		}

		return instance;
	}

	public SQLiteDatabase getDatabase() {

		try {

			// Reopens when the connection is missing or was closed, for example after dispose.
			if (instance.db == null || !instance.db.isOpen()) {
				instance.db = instance.getWritableDatabase();
			}
		} catch (SQLException excep) {

			Logger logger = Logger.getLogger();
			logger.write("FMSVC00009", instance.getClass().getSimpleName() + ".getDatabase()", excep);
		}

		// If opening threw, the error is logged and whatever the field holds is returned, which is
		// null when no connection was ever opened.
		return db;
	}

	public void dispose() {

		if (db != null) {
			db.close();
			db = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		FSPGlobalApplication context = FSPGlobalApplication.getGlobalApplicationContext();
		Logger logger = Logger.getLogger();
		String sqlStatement = null;
		InputStream is = null;

		try {
			is = FSPGlobalApplication.getGlobalApplicationContext().getResources().openRawResource(
					context.getResourceHelper().getRawId("db"));
			// The whole script is read as one string before any statement runs.
			sqlStatement = IOUtils.toString(is);

		} catch (Exception excep) {
			logger.write("FMSVC00009", this.getClass().getSimpleName() + ".onCreate()", excep);

		} finally {

            if(is != null) {
                IOUtils.closeQuietly(is);
            }
		}

		// Null when the resource could not be opened or read.
		if (sqlStatement != null) {

			// Splits on every ";", so the script must use semicolons only as statement
			// terminators.
			String[] statements = sqlStatement.split(";");

			for (int i = 0; i < statements.length; i += 1) {
				sqlStatement = statements[i].trim();

				// Skips blank pieces, so "CREATE TABLE a(x);\n" yields one statement, and the
				// trailing "\n" trims to "" and is ignored.
				if (!sqlStatement.equals("")) {
					try {
						db.execSQL(sqlStatement);
						logger.write("FMSVC00010", "sql (" + sqlStatement + ")");

					} catch (SQLException excep) {
						// A failing statement is logged and the remaining statements still run;
						// the create message below is logged either way.
						logger.write("FMSVC00009", this.getClass().getSimpleName() + ".onCreate()", excep);
					}
				}
			}

			logger.write("FMSVC00011", "create database");

		} else {
			logger.write("FMSVC00014", "create database(sql is empty.)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing is dropped first, so statements SQLite rejects on the existing schema, such as a
		// plain CREATE TABLE for a table that already exists, are logged and skipped.
		onCreate(db);
	}
}
