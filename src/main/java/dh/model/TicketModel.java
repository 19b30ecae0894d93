/*
 * Stores bills given as string maps: toValues turns each map key into a column name, so every key
 * must be one of the table's columns. isExist lets a caller choose between add and update.
 */
package dh.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The local ticket table: one row a bill, a column for each key that a bill carries (the form's
 * fields and what the server adds: its id and where it keeps the image).
 */
public class TicketModel {
	private static final String TABLE = "ticket";
	private final SQLiteDatabase db;

	public TicketModel(Context context) {
		db = new SQLiteOpenHelper(context, "ticket.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, img_path TEXT, fapiaojinexiaoxie TEXT,"
						+ " fapiaotaitou TEXT, fapiaodaima TEXT, fapiaohaoma TEXT, kaipiaoriqi TEXT,"
						+ " kaipiaodanwei TEXT, jiaoyanma TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public boolean isExist(String id) {
		// Only the id column is read, because only the row count matters.
		Cursor cursor = db.query(TABLE, new String[]{"id"}, "id = ?", new String[]{id}, null, null, null);
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}

	public void add(HashMap<String, String> bill) {
		// A bill whose id is already stored is not inserted; insert returns -1 instead of
		// throwing.
		db.insert(TABLE, null, toValues(bill));
	}

	public void update(HashMap<String, String> bill, String where) {
		// where is used as given, with no arguments; null updates every row.
		db.update(TABLE, toValues(bill), where, null);
	}

	private static ContentValues toValues(HashMap<String, String> bill) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> entry : bill.entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}
		return values;
	}

	public void close() {
		db.close();
	}
}
