/*
 * Wraps the SQLite database from MySQLiteOpenHelper for the step counter. addStepLog writes one
 * sensor event into all three tables in a single transaction. The read methods sum increments over
 * a time span, list daily totals between two days, and fetch utility values such as the last
 * counter reading that the step service compares against. Every public method is synchronized on
 * the instance, so calls through one EnpDb never interleave.
 */
package jp.co.dranorix.habapp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * 歩数ログのDB操作 (テーブルは MySQLiteOpenHelper)。
 * smart_step_log: センサーイベントごとの増分歩数 (timestamp はミリ秒)
 * daily_step_log: 日ごとの合計 (ymd は "yyyy-MM-dd"、latestValue はその日最後のカウンター値)
 * utility_table: キーと数値 (LATEST_STEP / LATEST_TIME など)
 */
public class EnpDb {
    public static final String KEY_LATEST_STEP = "LATEST_STEP";   // 最後に受けたカウンター値
    public static final String KEY_LATEST_TIME = "LATEST_TIME";   // その時刻(ミリ秒)

    private final MySQLiteOpenHelper mHelper;

    public EnpDb(Context context) {
        mHelper = MySQLiteOpenHelper.getInstance(context);
    }

    /**
     * 指定日(月は1-12)までの歩数ログを削除する
     */
    public synchronized void deleteSmartStepLog(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        // The cutoff is midnight at the start of the following day in the default time zone, so
        // the whole given day is deleted; day 31 of month 3 rolls over to day 1 of month 4.
        cal.add(Calendar.DATE, 1);
        mHelper.getWritableDatabase().delete("smart_step_log", "timestamp < ?",
                new String[]{String.valueOf(cal.getTimeInMillis())});
    }

    public synchronized void writeUtilityTable(String key, long value) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            putUtility(db, key, value);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * キーが無ければdefaultValue
     */
    public synchronized long readUtilityTable(String key, long defaultValue) {
        try (Cursor c = mHelper.getReadableDatabase().rawQuery(
                "select value from utility_table where key = ? order by _id desc limit 1", new String[]{key})) {
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
            return defaultValue;
        }
    }

    /**
     * 期間内(両端の秒を含む、月は1-12)の歩数の合計
     */
    public synchronized long sumTotalStepSpan(int year1, int month1, int day1, int hour1, int minute1, int second1,
                                              int year2, int month2, int day2, int hour2, int minute2, int second2) {
        Calendar from = Calendar.getInstance();
        from.clear();
        from.set(year1, month1 - 1, day1, hour1, minute1, second1);
        Calendar to = Calendar.getInstance();
        to.clear();
        to.set(year2, month2 - 1, day2, hour2, minute2, second2);
        // clear leaves the start's milliseconds at 0, and 999 here makes the end second inclusive,
        // so 10:00:00 to 10:00:59 covers a full minute of timestamps.
        to.set(Calendar.MILLISECOND, 999);
        return DatabaseUtils.longForQuery(mHelper.getReadableDatabase(),
                "select ifnull(sum(stepcount), 0) from smart_step_log where timestamp >= ? and timestamp <= ?",
                new String[]{String.valueOf(from.getTimeInMillis()), String.valueOf(to.getTimeInMillis())});
    }

    /**
     * センサーイベント1件分を記録する: イベントの増分、その日の合計、最後のカウンター値と時刻
     */
    public synchronized void addStepLog(long time, String ymd, long steps, long counterValue) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // One transaction keeps the increment, the daily total and LATEST_STEP together; if any
        // part throws, none is committed, and the next event is measured against the previous
        // counter value again.
        db.beginTransaction();
        try {
            ContentValues log = new ContentValues();
            log.put("timestamp", time);
            log.put("stepcount", steps);
            db.insert("smart_step_log", null, log);

            ContentValues daily = new ContentValues();
            daily.put("latestValue", counterValue);
            try (Cursor c = db.rawQuery("select total from daily_step_log where ymd = ?", new String[]{ymd})) {
                if (c.moveToFirst()) {
                    // The stored total is read and added to, so a day total of 500 with an
                    // increment of 40 becomes 540; latestValue is overwritten with the current
                    // reading.
                    daily.put("total", c.getLong(0) + steps);
                    db.update("daily_step_log", daily, "ymd = ?", new String[]{ymd});
                } else {
                    daily.put("ymd", ymd);
                    daily.put("total", steps);
                    db.insert("daily_step_log", null, daily);
                }
            }

            putUtility(db, KEY_LATEST_STEP, counterValue);
            putUtility(db, KEY_LATEST_TIME, time);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * fromYmdより後、toYmdより前の日ごとの合計 (ymd → total、日付順)。fromYmdがnullなら最初から
     */
    public synchronized LinkedHashMap<String, Long> readDailySteps(String fromYmd, String toYmd) {
        LinkedHashMap<String, Long> result = new LinkedHashMap<>();
        try (Cursor c = mHelper.getReadableDatabase().rawQuery(
                "select ymd, total from daily_step_log where ymd > ? and ymd < ? order by ymd",
                new String[]{fromYmd == null ? "" : fromYmd, toYmd})) {
            while (c.moveToNext()) {
                result.put(c.getString(0), c.getLong(1));
            }
        }
        return result;
    }

    private void putUtility(SQLiteDatabase db, String key, long value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // Any row with the key is updated, and a new one is inserted only when none matched, so
        // repeated calls do not add rows.
        if (db.update("utility_table", values, "key = ?", new String[]{key}) == 0) {
            values.put("key", key);
            db.insert("utility_table", null, values);
        }
    }
}
