/*
 * Static string helpers: a blank check, a mail address format check built on that blank check,
 * stack-trace text for logs, and a weekday label handed to AppModel.
 */
package jp.co.dranorix.habapp.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.dranorix.habapp.main.AppModel;

/**
 * 文字列関連のユーティリティクラス
 */
public class StringUtils {

    /**
     * null、または前後の空白を除くと空の文字列ならtrue
     */
    public static boolean isEmptyTrm(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * メールアドレスとして正しくなければtrue (空、全角文字、@の前後が空、ドメインに"."が無い)
     */
    public static boolean isInvalidMailAddress(String s) {
        if (isEmptyTrm(s)) {
            return true;
        }
        return !s.matches("[!-?A-~]+@[-0-9A-Za-z_]+(\\.[-0-9A-Za-z_]+)+");
    }

    /**
     * 例外のスタックトレースを文字列にする(ログ出力用)
     */
    public static String convertStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Calendar.DAY_OF_WEEK (1=日曜 .. 7=土曜) を "(日)" .. "(土)" にする (AppModel.getWeekDay)
     */
    public static String getWeekDay(int day) {
        return AppModel.getWeekDay(day);
    }
}
