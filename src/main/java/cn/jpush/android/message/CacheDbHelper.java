/*
 * Keeps a small SQLite key-value cache of in-app message data. saveValue writes or replaces one
 * row per key, and popValue reads the first matching row, deletes it and returns its fields joined
 * together. Both go through one lazily built helper opened at schema version 3. Table names,
 * columns, SQL and selection clauses all come from STRINGS, which the static block fills along
 * with COLUMNS and PROJECTION.
 */
package cn.jpush.android.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import cn.jpush.android.util.Logger;

public final class CacheDbHelper extends SQLiteOpenHelper {
  
    /**
     * Single shared helper, built on first call and reused, so it keeps the Context passed first.
     */
    private static CacheDbHelper instance;

	private CacheDbHelper(Context context) {
        // A database stored at a lower version than 3 triggers onUpgrade when opened.
        super(context, STRINGS[0], null, 3);
    }

    private static CacheDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDbHelper(context);
        }
        return instance;
    }

    public static String popValue(Context context, String args) {
        SQLiteDatabase database = getInstance(context).getWritableDatabase();
        Cursor cursor = null;
        String result = "";
        try {
            // Reads every row with no filter; matching happens in Java below rather than in SQL.
            cursor = database.query(STRINGS[7], PROJECTION, null, null, null, null, null);
            String key = "";
            String id = "";
            String gcmMsgID = "";
            try {
            	if((cursor != null) && (cursor.getCount() >= 0)){
            	   while (cursor.moveToNext()) {
            	     key = cursor.getString(cursor.getColumnIndex(STRINGS[5]));
            	     result = cursor.getString(cursor.getColumnIndex(STRINGS[6]));
                     id = cursor.getString(cursor.getColumnIndex(STRINGS[4]));
                     gcmMsgID = cursor.getString(cursor.getColumnIndex(STRINGS[3]));

            		  // A row matches when the argument ends with its key, and the loop stops
            		  // there, keeping its fields; otherwise they are cleared, so an unmatched
            		  // scan ends with all four empty.
            		  if(args.endsWith(key)){
                        break;
            		  }
		             key = "";
		             result = "";
		             id = "";
		             gcmMsgID = "";
                 }
            	}
            } catch (Exception e1) {
                // A read failure returns an empty string before the delete; the finally block
                // still closes the cursor.
                return "";
            }
            // Removes the rows for the matched key, so a stored value is popped only once.
            database.delete(STRINGS[7], STRINGS[8], new String[]{key});
            // Joins the message, value and gcm fields with no separator, e.g. "m1", "v" and "g"
            // give "m1vg".
            result = result + "" + id + "" + gcmMsgID;
        } catch (Exception e) {
            // EMERGENCY, don't break
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // If the delete throws, the catch leaves result holding only the message field.
        return result;
    }

    public static void saveValue(Context context, InAppMessage message, String key, String value) {
    	String msgID = message.messageId;
    	String gcmID = message.gcmId;
        SQLiteDatabase database = getInstance(context).getWritableDatabase();
        Cursor c = null;
        try {
        	// Looks up existing rows using the selection clause in STRINGS[8] with the key as its
        	// argument.
        	c = database.query(STRINGS[7], PROJECTION, STRINGS[8],new String[] { key }, null, null, null);
        	// ok, key exist already, update
        	if (c != null && c.getCount() > 0) {
        		c.moveToFirst();
        		ContentValues values = new ContentValues(); 
	        	values.put(STRINGS[6], msgID);
	        	values.put(STRINGS[4], value);
	        	values.put(STRINGS[3], gcmID);
	            // The key column is not rewritten because the selection already fixes it; every
	            // row with this key gets the new fields.
	            database.update(STRINGS[7], values, STRINGS[8],new String[] { key });
        	//no exist, insert
        	}else {
        		ContentValues values = new ContentValues(); 
            	values.put(STRINGS[6], msgID);
            	values.put(STRINGS[5], key);
            	values.put(STRINGS[4], value);
            	values.put(STRINGS[3], gcmID);
                database.insert(STRINGS[7], null, values);
        	}
        }catch(Exception e) {
        	// EMERGENCY, don't break
        }finally {
        	if (c != null) {
        		c.close();
        	}
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        Logger.log();
        // Runs the two creation statements in this order; onUpgrade reuses this method.
        db.execSQL(STRINGS[2]);
        db.execSQL(STRINGS[1]);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new StringBuilder(STRINGS[10]).append(oldVersion).append(STRINGS[12]).append(newVersion).toString();
        Logger.log();
        // Runs the two upgrade statements for any pair of version numbers, then onCreate rebuilds
        // the schema.
        db.execSQL(STRINGS[9]);
        db.execSQL(STRINGS[11]);

        onCreate(db);
        
    }

    /**
     * Thirteen entries, filled only by the static block.
     */
    private static final String[] STRINGS;
    /**
     * Six entries; entry 1 is the same string as STRINGS[6].
     */
    public static final String[] COLUMNS;

    /**
     * Four entries: entry 0 is decoded on its own, and entries 1 to 3 are STRINGS[6], STRINGS[5]
     * and STRINGS[4].
     */
    public static final String[] PROJECTION;

    static {
        // Decodes the XOR-masked string tables one entry at a time.
        String[] strings = new String[13];
        String[] allStrings = null;
        String[] columns = null;
        int index = 0;
        String text = "";
        int state = -1;
        decoding:
        while (true) {
            char[] chars = text.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean first = length == 1;
            // Each character is XORed with a mask picked by position modulo 5, cycling 25, 9, 38,
            // 25, 83; e.g. position 7 uses 38.
            while (first || pos < length) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 25;
                        break;
                    case 1:
                        mask = 9;
                        break;
                    case 2:
                        mask = 38;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                chars[pos] = (char) (mask ^ chars[pos]);
                pos++;
                first = false;
            }

            String decoded = new String(chars).intern();
            strings[index] = decoded;
            // Starting at -1, state fills entries 0 to 12 of the first table in order, then the
            // six-entry table, then the four-entry one.
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    // State s has just written slot s+1, so the next slot is s+2; e.g. state 10
                    // moves to slot 12.
                    index = state + 2;
                    text = "";
                    state = state + 1;
                    break;
                case 11:
                    allStrings = strings;
                    strings = new String[6];
                    index = 0;
                    text = "";
                    state = 12;
                    break;
                case 12:
                    // Slot 1 is copied rather than decoded, so decoding resumes at slot 2.
                    strings[1] = allStrings[6];
                    index = 2;
                    text = "";
                    state = 13;
                    break;
                case 13:
                case 14:
                case 15:
                    index = state - 10;
                    text = "";
                    state = state + 1;
                    break;
                case 16:
                    columns = strings;
                    strings = new String[4];
                    index = 0;
                    text = "";
                    state = 17;
                    break;
                // After slot 0 is decoded, the other three slots are copied and the loop exits,
                // leaving strings as the PROJECTION array.
                case 17:
                    strings[1] = allStrings[6];
                    strings[2] = allStrings[5];
                    strings[3] = allStrings[4];
                    break decoding;
                default:
                    index = 1;
                    text = "";
                    state = 0;
                    break;
            }
        }

        STRINGS = allStrings;
        COLUMNS = columns;
        PROJECTION = strings;
    }
}
