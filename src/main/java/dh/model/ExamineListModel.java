/*
 * Wraps a SQLite database with one table keyed by document id. GetExamineList replaces the whole
 * content after each fetch, and getHandle_next_uid reads one document back. The database opens in
 * the constructor and stays open until close is called.
 */
package dh.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dh.invoice.entity.ExamineList;

import java.util.LinkedList;
import java.util.List;

/** The local table of the documents under approval, as the server last listed them. */
public class ExamineListModel {
	private static final String TABLE = "examine_list";
	private final SQLiteDatabase db;

	public ExamineListModel(Context context) {
		db = new SQLiteOpenHelper(context, "examine.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// All columns are text, matching the string fields of ExamineList.
				db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, title TEXT, money TEXT,"
						+ " status TEXT, handle_next_uid TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/** The stored document with this id: a list of one, or empty. */
	public LinkedList<ExamineList> getHandle_next_uid(String ids) {
		LinkedList<ExamineList> list = new LinkedList<ExamineList>();
		// id is the primary key, so at most one row matches.
		Cursor cursor = db.query(TABLE, null, "id = ?", new String[]{ids}, null, null, null);
		while (cursor.moveToNext()) {
			ExamineList item = new ExamineList();
			item.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
			item.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			item.money = cursor.getString(cursor.getColumnIndexOrThrow("money"));
			item.status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
			item.handle_next_uid = cursor.getString(cursor.getColumnIndexOrThrow("handle_next_uid"));
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/** Replaces the stored documents with these. */
	public void replaceAll(List<ExamineList> list) {
		// The delete and the inserts run in one transaction. If any step throws, endTransaction
		// without the success mark rolls back and the old rows remain. An empty list leaves the
		// table empty.
		db.beginTransaction();
		try {
			db.delete(TABLE, null, null);
			for (ExamineList item : list) {
				ContentValues values = new ContentValues();
				values.put("id", item.id);
				values.put("title", item.title);
				values.put("money", item.money);
				values.put("status", item.status);
				values.put("handle_next_uid", item.handle_next_uid);
				// A second item with an id already inserted makes insert return -1, and that item
				// is skipped without an exception.
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void close() {
		db.close();
	}
}
