/*
 * Opens ngebrik.db at schema version 1, with a zantrioz table of ten text columns keyed by id.
 * Also offers mixChars, a static string transform that does not touch the database.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tbluser");
        sqLiteDatabase.execSQL("create table IF NOT EXISTS zantrioz (id text primary key, nama text,net text,email text, updatez text,warga text,pin text,grade text,poin text,aksi text)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tbluser");
        // Only tbluser is dropped here; zantrioz keeps its rows because the create statement uses
        // IF NOT EXISTS.
        onCreate(sqLiteDatabase);
    }

    public DatabaseHelper(Context context) {
        super(context, "ngebrik.db", null, 1);
    }

    // Adds to each character of text a character of key, walking the key from its end backwards.
    public static String mixChars(String text, String key)
    {
        if ((text != null) && (key != null)) {
            try
            {
                char[] keyChars = key.toCharArray();
                char[] textChars = text.toCharArray();
                int textLength = textChars.length;
                int keyLength = keyChars.length;
                char[] mixed = new char[textLength];
                for (int k = 0; k < textLength; k++)
                {
                    // The key index runs from keyLength-1 down to 0 and then, through Math.abs,
                    // back up: a 3-char key gives 2,1,0,1,2,3 for k = 0 to 5. Text up to 5 chars
                    // therefore works, while a sixth char or an empty key throws, and the catch
                    // turns that into null.
                    mixed[k] = (char)(textChars[k] + keyChars[Math.abs(keyLength - k - 1)]);
                }
                return new String(mixed);
            }
            catch (Exception exception) {
                exception.getMessage();
                return null;
            }
        }
        return null;
    }
}
