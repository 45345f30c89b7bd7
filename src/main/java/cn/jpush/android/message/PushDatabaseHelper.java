/*
 * Stores two kinds of records in one SQLite database reached through a single lazily created
 * helper: notification rows holding an app key and a notification id, and cache rows holding a
 * JSON string. Each static method fetches the shared helper, opens the writable database and runs
 * one insert, query or delete, catching every exception so callers get null or false instead of a
 * throw. Table names, column names, SQL statements and the delete clause all come from the strings
 * table filled by the static block, so the index used in a call decides which table and columns it
 * touches.
 */
package cn.jpush.android.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.android.util.Logger;

public final class PushDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Shared helper, created by the first getInstance call and reused by every later call whatever
	 * Context those calls pass.
	 */
	private static PushDatabaseHelper instance;
	/**
	 * Fourteen texts used by index below: slots 0 and 11 name the notification and cache tables,
	 * slot 1 starts every delete clause, slots 6 and 7 are the creation statements and slot 13 is
	 * the database file name.
	 */
	private static final String[] strings;

	static {
		// Fills the table once at class load: each source text is XORed character by character
		// with one of five key values chosen by position modulo 5, interned, and stored in the
		// next slot, while state walks the slots from 0 to 13.
		String[] result = new String[14];
		int index = 0;
		String text = "";
		int state = -1;
		l1: while (true) {
			char[] chars = text.toCharArray();
			int len = chars.length;
			int pos = 0;
			int flag;
			if (len == 1) {
				flag = 0;
			} else {
				flag = 1;
			}
			while (true) {
				if (flag == 0) {
					int k = pos;
					char[] chars1 = chars;
					while (true) {
						char ch = chars1[pos];
						int xorKey;
						// The key repeats every five characters; for example, position 7 gives 7 %
						// 5 = 2, which selects 28.
						switch (k % 5) {
						case 0:
							xorKey = 70;
							break;
						case 1:
							xorKey = 29;
							break;
						case 2:
							xorKey = 28;
							break;
						case 3:
							xorKey = 93;
							break;
						default:
							xorKey = 1;
							break;
						}
						chars1[pos] = (char) (xorKey ^ ch);
						pos = k + 1;
						if (len != 0) {
							break;
						}
						chars1 = chars;
						k = pos;
						pos = len;
					}
					flag = 1;
					continue;
				}
				if (len <= pos) {
					String str = new String(chars).intern();
					switch (state) {
					case 0:
						result[index] = str;
						index = 2;
						text = "";
						state = 1;
						continue l1;
					case 1:
						result[index] = str;
						index = 3;
						text = "";
						state = 2;
						continue l1;
					case 2:
						result[index] = str;
						index = 4;
						text = "";
						state = 3;
						continue l1;
					case 3:
						result[index] = str;
						index = 5;
						text = "";
						state = 4;
						continue l1;
					case 4:
						result[index] = str;
						index = 6;
						text = "";
						state = 5;
						continue l1;
					case 5:
						result[index] = str;
						index = 7;
						text = "";
						state = 6;
						continue l1;
					case 6:
						result[index] = str;
						index = 8;
						text = "";
						state = 7;
						continue l1;
					case 7:
						result[index] = str;
						index = 9;
						text = "";
						state = 8;
						continue l1;
					case 8:
						result[index] = str;
						index = 10;
						text = "";
						state = 9;
						continue l1;
					case 9:
						result[index] = str;
						index = 11;
						text = "";
						state = 10;
						continue l1;
					case 10:
						result[index] = str;
						index = 12;
						text = "";
						state = 11;
						continue l1;
					case 11:
						result[index] = str;
						index = 13;
						text = "";
						state = 12;
						continue l1;
					case 12:
						result[index] = str;
						// The array is assigned to strings only after slot 13 is filled, and the
						// outer loop ends here.
						strings = result;
						break l1;
					default:
						result[index] = str;
						index = 1;
						text = "";
						state = 0;
						continue l1;
					}
				}
				flag = 0;
			}
		}
	}

	private PushDatabaseHelper(final Context context) {
		// SQLiteOpenHelper compares version 3 with the version stored in the file, and on first
		// open it runs onCreate for a new file or onUpgrade for an older one.
		super(context, PushDatabaseHelper.strings[13], null, 3);
	}

	/**
	 * Returns the notification rows ordered by column 8, or null when opening or querying fails;
	 * the cursor is not closed here, so the caller must close it.
	 */
	public static Cursor queryNotifications(final Context context) {
		Cursor ret = null;
		try {
			ret = PushDatabaseHelper.getInstance(context).getWritableDatabase()
					.query(PushDatabaseHelper.strings[0], new String[] { PushDatabaseHelper.strings[8], PushDatabaseHelper.strings[10], PushDatabaseHelper.strings[9] }, null, null, null, null,
							PushDatabaseHelper.strings[8]);
		} catch (Exception ex) {
			Logger.logException();
		}
		return ret;
	}

	public static boolean deleteNotification(final Context context, final int pId) {
		boolean ret = true;
		try {
			// The where clause is slot 1 followed directly by the id, so pId 42 appends "42"; the
			// result is true only when at least one row was removed, so a missing id or an
			// exception gives false.
			final int deleteRet = PushDatabaseHelper.getInstance(context).getWritableDatabase()
					.delete(PushDatabaseHelper.strings[0], new StringBuilder(PushDatabaseHelper.strings[1]).append(pId).toString(), null);
			if (deleteRet <= 0) {
				ret = false;
			}
		} catch (Exception e) {
			Logger.logException();
			ret = false;
		}
		return ret;
	}

	public static boolean saveCache(final Context context, final String pJsonString) {
		boolean ret = false;
		try {
			final SQLiteDatabase db = PushDatabaseHelper.getInstance(context).getWritableDatabase();
			final ContentValues contentValues = new ContentValues();
			contentValues.put(PushDatabaseHelper.strings[12], pJsonString);
			// SQLiteDatabase.insert returns -1 on failure and the new row id otherwise, with
			// column 8 passed as the null-column hack; only a positive id counts as saved.
			final long insertedId = db.insert(PushDatabaseHelper.strings[11], PushDatabaseHelper.strings[8], contentValues);
			if (insertedId > 0) {
				ret = true;
			}
		} catch (Exception ex) {
			Logger.logException();
		}
		return ret;
	}

	public static boolean saveNotification(final Context context, final String pAppKey, final String pNotificationId) {
		boolean ret = false;
		try {
			// Same insert pattern as saveCache, but into the notification table, with the app key
			// in column 9 and the notification id in column 10.
			final SQLiteDatabase db = PushDatabaseHelper.getInstance(context).getWritableDatabase();
			final ContentValues contentValues = new ContentValues();
			contentValues.put(PushDatabaseHelper.strings[9], pAppKey);
			contentValues.put(PushDatabaseHelper.strings[10], pNotificationId);
			final long insertedId = db.insert(PushDatabaseHelper.strings[0], PushDatabaseHelper.strings[8], contentValues);
			if (insertedId > 0) {
				ret = true;
			}
		} catch (Exception ex) {
			Logger.logException();
		}
		return ret;
	}

	public static Cursor queryCache(final Context context) {
		Cursor ret = null;
		try {
			// Reads columns 8 and 12 of the cache table ordered by column 8, returning null on
			// failure; the caller owns and closes the cursor.
			ret = PushDatabaseHelper.getInstance(context).getWritableDatabase()
					.query(PushDatabaseHelper.strings[11], new String[] { PushDatabaseHelper.strings[8], PushDatabaseHelper.strings[12] }, null, null, null, null, PushDatabaseHelper.strings[8]);
		} catch (Exception ex) {
			Logger.logException();
		}
		return ret;
	}

	public static boolean deleteCache(final Context context, final int pId) {
		boolean ret = true;
		try {
			// Uses the same slot-1 clause prefix as deleteNotification, so the id column it names
			// is matched in both tables.
			final int deleteRet = PushDatabaseHelper.getInstance(context).getWritableDatabase()
					.delete(PushDatabaseHelper.strings[11], new StringBuilder(PushDatabaseHelper.strings[1]).append(pId).toString(), null);
			if (deleteRet <= 0) {
				ret = false;
			}
		} catch (Exception e) {
			Logger.logException();
			ret = false;
		}
		return ret;
	}

	private static PushDatabaseHelper getInstance(final Context context) {
		// Only the first caller's Context reaches the constructor, and it stays referenced by the
		// static field for as long as the class is loaded.
		if (PushDatabaseHelper.instance == null) {
			PushDatabaseHelper.instance = new PushDatabaseHelper(context);
		}
		return PushDatabaseHelper.instance;
	}

	@Override
	public final void onCreate(final SQLiteDatabase pDatabase) {
		Logger.info();
		// The two creation statements run in this order, and onUpgrade runs them again through
		// this method.
		pDatabase.execSQL(PushDatabaseHelper.strings[6]);
		pDatabase.execSQL(PushDatabaseHelper.strings[7]);
	}

	@Override
	public final void onUpgrade(final SQLiteDatabase pDatabase, final int pOldVersion, final int pNewVersion) {
		new StringBuilder(PushDatabaseHelper.strings[2]).append(pOldVersion).append(PushDatabaseHelper.strings[3]).append(pNewVersion).toString();
		Logger.debug();
		// Statements 5 and 4 run before onCreate, so after any version change the schema is
		// rebuilt by the same two creation statements.
		pDatabase.execSQL(PushDatabaseHelper.strings[5]);
		pDatabase.execSQL(PushDatabaseHelper.strings[4]);
		this.onCreate(pDatabase);
	}
}
