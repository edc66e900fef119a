package jp.co.dranorix.habapp.util;

import org.json.JSONObject;

/**
 * org.json関連のユーティリティクラス
 */
public class JSONUtils {

    /**
     * 指定したキーの文字列を取得する。(キーが無い場合や、値がnullの場合はnullを返す)
     *
     * @param json 問い合わせ先のJSONオブジェクト
     * @param key  問い合わせキー
     * @return キーが存在し、値がnull以外の場合はその文字列。キーが無い場合や、値がnullの場合はnull
     */
    public static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for a JSON null. Without this check, optString
        // would turn a JSON null into the text "null".
        if (json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    /**
     * 指定したキーの文字列を取得する。(キーが無い場合や、値がnullの場合はデフォルト値を返す)
     *
     * @param json       問い合わせ先のJSONオブジェクト
     * @param key        問い合わせキー
     * @param defaultStr 指定したキーの文字列が無い場合のデフォルト値[null可]
     * @return キーが存在し、値がnull以外の場合はその文字列。キーが無い場合や、値がnullの場合はデフォルト値
     */
    public static String optString(JSONObject json, String key, String defaultStr) {
        // The same check makes a JSON null give defaultStr instead of the text "null".
        if (json.isNull(key)) {
            return defaultStr;
        }
        return json.optString(key, defaultStr);
    }
}
