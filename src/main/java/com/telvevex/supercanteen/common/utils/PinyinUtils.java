/*
 * Returns the Pinyin of one character. Latin letters come back uppercased; other characters are
 * read from the PINYIN_CACHE table in the app's SQLite database or, on a miss, computed with
 * pinyin4j and written back. CREATE_TABLE is the schema those queries rely on, and WORDS is
 * UNIQUE, so each character has at most one cached row.
 */
package com.telvevex.supercanteen.common.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.telvevex.supercanteen.application.SuperCanteenApplication;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 解析单个字符对应的拼音，并将解析结果缓存至数据库
 *
 */
public class PinyinUtils {
    public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS 'PINYIN_CACHE' ("
            + "'_id' INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "'WORDS' VARCHAR NOT NULL UNIQUE,"
            + "'PINYIN' VARCHAR NOT NULL);";

    /**
     * This output format is shared by all calls. It gives tone marks such as "zhōng" instead of
     * tone numbers; pinyin4j needs ü as a Unicode character when tone marks are used, or it throws
     * BadHanyuPinyinOutputFormatCombination.
     */
    private static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    static {
        format.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
        format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
    }

    private static String queryPinyinFromDB(char word) {
        String pinyin = null;
        SQLiteDatabase db = SuperCanteenApplication.getApplication().getDaoMaster().getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM PINYIN_CACHE WHERE WORDS = ?", new String[]{String.valueOf(word)});
        if (cursor != null) {
            try {
                // If no row matches, pinyin stays null.
                if (cursor.moveToFirst()) {
                    pinyin = cursor.getString(cursor.getColumnIndex("PINYIN"));
                }
            } finally {
                cursor.close();
            }
        }
        return pinyin;
    }

    /**
     * @param word   A word in Chinese.
     * @param pinyin It's Pinyin of the {@code word}.
     * @return {@code true} if the Pinyin was updated or inserted.
     */
    private static boolean updatePinyin2DB(char word, String pinyin) {
        boolean success = true;
        SQLiteDatabase db = SuperCanteenApplication.getApplication().getDaoMaster().getDatabase();
        ContentValues values = new ContentValues(1);
        values.put("PINYIN", pinyin);
        // Updates first, then inserts if no row changed, which makes an upsert keyed on WORDS.
        // insert reports failure as -1, and that makes the method return false.
        if (db.update("PINYIN_CACHE", values, "WORDS = ?", new String[]{String.valueOf(word)}) <= 0) {
            values.put("WORDS", String.valueOf(word));
            if (db.insert("PINYIN_CACHE", null, values) <= 0) {
                success = false;
            }
        }
        return success;
    }

    public static String resolvePinyin(char word) {
        String pinyin = null;
        // Only ASCII letters take this path; digits, punctuation and other scripts go to the
        // cache.
        if ((word >= 'a' && word <= 'z') || (word >= 'A' && word <= 'Z')) {
            pinyin = String.valueOf(word).toUpperCase();
        } else {
            pinyin = queryPinyinFromDB(word);
            if (TextUtils.isEmpty(pinyin)) {
                try {
                    // Non-Chinese characters give null here, so nothing is cached; they are looked
                    // up again on each call and end as null.
                    String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word, format);
                    if (pinyinArray != null && pinyinArray.length > 0) {
                        // A character with several readings keeps only the first one pinyin4j
                        // lists.
                        pinyin = pinyinArray[0];
                        updatePinyin2DB(word, pinyin);
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            }
        }
        return pinyin;
    }
}
