/*
 * Hosts a JavaScript-enabled WebView that shows a remote slide page and decides where each link
 * tapped in it opens. The slide page itself stays in the WebView. In-app links to the two listed
 * domains open in WebViewActivity, and every other URL goes to an external app through an
 * ACTION_VIEW intent. The host calls selectedFragment when this page is chosen, and it reloads the
 * page at most once per ten minutes, using a timestamp kept in shared preferences. The WebView
 * follows the fragment's resume, pause and destroy calls, and onCreateView must run before any
 * load request.
 */
package jp.co.dranorix.habapp.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.dranorix.habapp.R;
import jp.co.dranorix.habapp.main.RnbJavascriptInterface;
import jp.co.dranorix.habapp.main.SpAppPref;
import jp.co.dranorix.habapp.main.WebViewActivity;

public class TopIchioshiFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroy. The lifecycle methods null-check it, but
     * selectedFragment uses it directly, so it must only be called while the view exists.
     */
    private WebView homeWebView;
    private final String TAG = "TopIchioshi";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Starts false for each new instance, so the first selectedFragment call after creation always
     * loads, whatever timestamp is stored.
     */
    private Boolean hasLoaded = false;
    private boolean isAuto = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // FirebaseAnalyticsの準備
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceStates) {
        View view = inflater.inflate(R.layout.fragment_top_ichioshi, null);

        homeWebView = view.findViewById(R.id.homeIchioshiWebview);

        // Scripts must run both for the slide page and for the bridge object added below, and DOM
        // storage lets the page keep web storage data.
        homeWebView.getSettings().setJavaScriptEnabled(true);
        homeWebView.getSettings().setBuiltInZoomControls(true);
        homeWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        homeWebView.getSettings().setDomStorageEnabled(true);
        homeWebView.getSettings().setDisplayZoomControls(false);

        RnbJavascriptInterface rji = new RnbJavascriptInterface(getActivity());
        // Page scripts reach the interface object through the global name habapp.
        homeWebView.addJavascriptInterface(rji, "habapp");

        homeWebView.setWebViewClient(new WebViewClient(){

            // Both shouldOverrideUrlLoading overloads send the URL through the same routing, so
            // behaviour does not depend on which one the WebView calls.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return commonShouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return commonShouldOverrideUrlLoading(request.getUrl().toString());
            }

        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding resume and pause lets the WebView suspend and restart its own work along with
        // the fragment.
        if (homeWebView != null) {
            homeWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (homeWebView != null) {
            homeWebView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears the WebView down once, and setting the field to null makes later onResume and
        // onPause calls skip it.
        if (homeWebView != null) {
            homeWebView.removeAllViews();
            homeWebView.clearHistory();
            homeWebView.destroy();
            homeWebView = null;
        }
    }

    /**
     * Returning false lets the WebView load the URL itself, and this happens only for URLs that
     * begin with the slide page address. Every other branch returns true after handing the URL to
     * an activity.
     */
    private boolean commonShouldOverrideUrlLoading(String url) {
        if (url.startsWith("https://ap.broadcaster.example/api/ichioshi_slide.php")) {
            return false;
        } else if (url.startsWith("in-app://web/")) {
            String realUrl = url.substring(13);
            if (realUrl.startsWith("http:") || realUrl.startsWith("https:")) {
                Uri uri = Uri.parse(realUrl);
                String host = uri.getHost();
                if (host != null
                        &&
                        (isHostInDomain(host, "broadcaster.example") || isHostInDomain(host, "pitentry.jp")) ||
                        url.startsWith("https://ap.broadcaster.example/api/")) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", realUrl);
                    startActivity(intent);
                    return true;
                }

                // Any other http or https host is handed to whichever external app handles
                // ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivitySafely(intent);
                return true;
            }
            // When the embedded target is not http or https, the whole original URL, with its
            // in-app prefix still on it, is passed to ACTION_VIEW.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
            return true;
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivitySafely(intent);
        return true;
    }

    /**
     * Case-insensitive match on a whole label: "News.PitEntry.jp" matches "pitentry.jp", but
     * "xpitentry.jp" does not, because a dot is required before the domain.
     */
    private static boolean isHostInDomain(String host, String domain) {
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(domain) || h.endsWith("." + domain);
    }

    /**
     * When no installed app can handle the intent, it logs the error and returns false instead of
     * throwing. The callers in this class ignore the result.
     */
    boolean startActivitySafely(Intent intent) {
        boolean started;
        try {
            startActivity(intent);
            started = true;
        } catch (ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
            started = false;
        }
        return started;
    }

    /**
     * Sets isAuto and then runs the same throttled load as selectedFragment.
     */
    public void selectedFragmentAuto() {
        isAuto = true;
        selectedFragment();
    }

    /**
     * Returns early if the fragment is detached. Once this instance has loaded, it also skips the
     * load while the stored time is under ten minutes old.
     */
    public void selectedFragment() {
        FragmentActivity fa = getActivity();
        if (fa == null) {
            return;
        }
        SharedPreferences sp = SpAppPref.getPref(fa);
        if (hasLoaded) {
            Long lastGetIchioshiMill = sp.getLong("GetIchioshiDate", 0L);
            if (lastGetIchioshiMill != 0L) {
                Date lastGetIchioshiDate = new Date(lastGetIchioshiMill);
                Date nowDate = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(nowDate);
                // Example: if the last load was 4 minutes ago, the cutoff is 10 minutes ago, the
                // stored time is after it, and nothing loads. At 12 minutes the reload goes ahead.
                cal.add(Calendar.MINUTE, -10);
                if (lastGetIchioshiDate.after(cal.getTime())) {
                    return;
                }
            }
        }

        homeWebView.loadUrl("https://ap.broadcaster.example/api/ichioshi_slide.php");
        // The timestamp is saved as soon as loading starts, not when it finishes, so the ten
        // minutes count from the request.
        hasLoaded = true;
        Date put = new Date();
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong("GetIchioshiDate", put.getTime());
        ed.apply();
    }

    public void setMinimumDisp() {
    }
}
