/*
 * Opens one SQLite database shared across the process, holding four step-count tables and a
 * key/value utility table. getInstance hands out a single shared helper. The platform calls
 * onCreate on first open and onUpgrade when the stored version is below DB_VERSION. The upgrade
 * drops every table and rebuilds the empty schema, so all stored rows are lost on any version
 * bump.
 */
package jp.co.dranorix.habapp.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {
    static final String CREATE_TABLE_RAW_STEP_LOG             = "create table raw_step_log ( _id integer primary key autoincrement, timestamp  integer , stepcount  integer  );";
    /**
     * Daily rows store ymd as text and carry latestValue beside total, while the other logs store
     * an integer timestamp.
     */
    static final String CREATE_TABLE_DAILY_STEP_LOG           = "create table daily_step_log ( _id integer primary key autoincrement, ymd  text           , total integer       , latestValue integer  );";
    static final String CREATE_TABLE_SMART_STEP_LOG           = "create table smart_step_log ( _id integer primary key autoincrement, timestamp  integer , stepcount  integer  );";
    static final String CREATE_TABLE_MINUTE_STEP              = "create table minute_step_log ( _id integer primary key autoincrement, timestamp  integer , stepcount  integer  );";
    static final String CREATE_TABLE_UTILITY                  = "create table utility_table ( _id integer primary key autoincrement, key    text , value  integer  );";

    static final String DROP_TABLE_RAW_STEP_LOG               = "drop table if exists raw_step_log;";
    static final String DROP_TABLE_DAILY_STEP_LOG             = "drop table if exists daily_step_log;";
    static final String DROP_TABLE_SMART_STEP_LOG             = "drop table if exists smart_step_log;";
    static final String DROP_TABLE_MINUTE_STEP_LOG            = "drop table if exists minute_step_log;";
    static final String DROP_TABLE_UTILITY                    = "drop table if exists utility_table;";

    static final String DB = "system.db";              // db名
    /**
     * Raising this number makes the next open run onUpgrade, which wipes the data of all five
     * tables.
     */
    static final int DB_VERSION = 3;                   // DBバージョン

    private static MySQLiteOpenHelper sSingleton;

    /**
     * Synchronized so that two threads racing on first use still get the same helper. Only the
     * first caller's Context is passed to SQLiteOpenHelper, and contexts from later calls are
     * ignored.
     */
    public static synchronized MySQLiteOpenHelper getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new MySQLiteOpenHelper(context);
        }
        return sSingleton;
    }

    private MySQLiteOpenHelper(Context context) {
        // 第2引数はDB名、第3引数はnullで固定、第4引数はDBバージョン
        super(context, DB, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // DB構築処理
        db.execSQL(CREATE_TABLE_RAW_STEP_LOG);
        db.execSQL(CREATE_TABLE_DAILY_STEP_LOG);
        db.execSQL(CREATE_TABLE_SMART_STEP_LOG);
        db.execSQL(CREATE_TABLE_MINUTE_STEP);
        db.execSQL(CREATE_TABLE_UTILITY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // テーブルの削除
        db.execSQL(DROP_TABLE_RAW_STEP_LOG);
        db.execSQL(DROP_TABLE_DAILY_STEP_LOG);
        db.execSQL(DROP_TABLE_SMART_STEP_LOG);
        db.execSQL(DROP_TABLE_MINUTE_STEP_LOG);
        db.execSQL(DROP_TABLE_UTILITY);
        // onCreateを呼び出す
        onCreate(db);
    }

}
