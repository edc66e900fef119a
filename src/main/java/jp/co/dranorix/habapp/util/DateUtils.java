/*
 * Converts between Date and formatted strings with SimpleDateFormat in Locale.US, building a new
 * formatter on each call so none is shared between threads, and returning null for null input or
 * an unparsable string.
 */
package jp.co.dranorix.habapp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日付と文字列の変換
 */
public class DateUtils {

    /**
     * 日付を書式の文字列にする。dateがnullならnull
     */
    public static String dateToString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * 書式の文字列を日付にする。nullや書式違いならnull
     */
    public static Date stringToDate(String str, String pattern) {
        if (str == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }
}
