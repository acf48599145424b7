package icatch.video.h264;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The DVR list: table login, one row a DVR (id, dvr, user, password, ip, port, type), where type
 * is the string resource id of the stream type.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The table name is used in every statement and in onCreate, so renaming it also needs a
	 * change to the schema of existing databases.
	 */
	private static final String TABLE = "login";
	private static final String[] COLUMNS = {"dvr", "user", "password", "ip", "port"};
	private int m_maxID = 0;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, dvr TEXT, "
				+ "user TEXT, password TEXT, ip TEXT, port TEXT, type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * values must hold at least five entries, in the order dvr, user, password, ip, port.
	 */
	private static ContentValues row(String[] values, int type) {
		ContentValues row = new ContentValues();
		for (int i = 0; i < COLUMNS.length; i++) {
			row.put(COLUMNS[i], values[i]);
		}
		row.put("type", type);
		return row;
	}

	public void insert(String[] values, int type) {
		// SQLiteDatabase.insert answers the new row id, or -1 when the insert fails, so m_maxID
		// becomes -1 after a failed insert.
		m_maxID = (int) getWritableDatabase().insert(TABLE, null, row(values, type));
	}

	public void update(String id, String[] values, int type) {
		getWritableDatabase().update(TABLE, row(values, type), "id = ?", new String[]{id});
	}

	public void delete(String id) {
		getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
	}

	/**
	 * @return dvr, user, password, ip, port and the type as a decimal string, or null when no
	 *         row has this id
	 */
	public String[] queryDB(String id) {
		Cursor cursor = getReadableDatabase().query(TABLE, null, "id = ?", new String[]{id},
				null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			String[] values = new String[COLUMNS.length + 1];
			for (int i = 0; i < values.length; i++) {
				// Column 0 is id, so this reads columns 1 to 6: the five of COLUMNS, then type.
				values[i] = cursor.getString(i + 1);
			}
			return values;
		} finally {
			cursor.close();
		}
	}

	public int maxID() {
		return m_maxID;
	}

	public void setMaxID(int id) {
		m_maxID = id;
	}
}
