/*
 * Pads an activity's content view by the system bar insets on API 35 and later, where content
 * otherwise draws edge to edge; earlier versions return at once and are left unchanged.
 */
package jp.co.dranorix.habapp.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * View関連のユーティリティクラス
 */
public class ViewUtils {

    /**
     * エッジtoエッジの対応。API 35以上ではコンテンツ領域をシステムバーの分だけ内側に寄せる。
     * setContentView の直後に呼ぶ。
     */
    public static void setEdgePaddingFor35(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // The listener sets the padding again each time the insets change, and it returns the
        // insets unchanged so they are still passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(content);
    }
}
