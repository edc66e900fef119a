/*
 * Shows three news rows and a link to the full news page, filling the rows from a JSON array
 * fetched on a background thread. The host calls selectedFragment when this page is chosen. It
 * skips the fetch if this instance fetched successfully less than ten minutes ago, according to a
 * timestamp in shared preferences. onPostExecute writes titles, links and thumbnails into views
 * bound in onCreateView, so those views must exist before a fetch completes. setMinimumDisp hides
 * the third row.
 */
package jp.co.dranorix.habapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import jp.co.dranorix.habapp.R;
import jp.co.dranorix.habapp.main.SpAppPref;
import jp.co.dranorix.habapp.main.WebViewActivity;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.ImageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopNewsFragment extends Fragment {

    TextView homeNewsText1, homeNewsText2, homeNewsText3;
    ImageView homeNewsThumbnail1, homeNewsThumbnail2, homeNewsThumbnail3;
    /**
     * Each link stays empty until a fetch has parsed its row, and the row click handlers do
     * nothing while it is empty.
     */
    String newsLink1 = "", newsLink2 = "", newsLink3 = "";
    LinearLayout homeNews3;
    private final String TAG = "TopNews";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set only after a successful fetch, so a failed first attempt is retried on the next
     * selectedFragment call with no ten-minute wait.
     */
    private Boolean hasLoaded = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // FirebaseAnalyticsの準備
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceStates) {
        View view = inflater.inflate(R.layout.fragment_top_news, null);

        LinearLayout homeNews1 = view.findViewById(R.id.homeNews1);
        LinearLayout homeNews2 = view.findViewById(R.id.homeNews2);
        homeNews3 = view.findViewById(R.id.homeNews3);
        homeNews1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the row's link in whatever external app handles ACTION_VIEW. Row 1 is
                // shown here, and rows 2 and 3 work the same way with their own links.
                if (!"".equals(newsLink1)) {
                    Uri uri = Uri.parse(newsLink1);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
        homeNews2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"".equals(newsLink2)) {
                    Uri uri = Uri.parse(newsLink2);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
        homeNews3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"".equals(newsLink3)) {
                    Uri uri = Uri.parse(newsLink3);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });

        homeNewsThumbnail1 = view.findViewById(R.id.homeNewsThumbnail1);
        homeNewsThumbnail2 = view.findViewById(R.id.homeNewsThumbnail2);
        homeNewsThumbnail3 = view.findViewById(R.id.homeNewsThumbnail3);
        homeNewsText1 = view.findViewById(R.id.homeNewsText1);
        homeNewsText2 = view.findViewById(R.id.homeNewsText2);
        homeNewsText3 = view.findViewById(R.id.homeNewsText3);

        TextView homeNewsBottomLinkText = view.findViewById(R.id.homeNewsBottomLinkText);
        homeNewsBottomLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the hab_top_news analytics event, then opens the full news page in the
                // in-app WebViewActivity.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                mFirebaseAnalytics.logEvent("hab_top_news", new Bundle());
                intent.putExtra("url", "https://www.broadcaster.example/news/?appli=STATION");
                startActivity(intent);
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
    }

    /**
     * Same throttle as the slide page but with its own key, GetNewsDate. Example: a successful
     * fetch 3 minutes ago with hasLoaded true returns early, while at 11 minutes the fetch runs.
     */
    public void selectedFragment() {
        FragmentActivity fa = getActivity();
        if (fa == null) {
            return;
        }
        SharedPreferences sp = SpAppPref.getPref(fa);
        if (hasLoaded) {
            Long lastGetNewsMill = sp.getLong("GetNewsDate", 0L);
            if (lastGetNewsMill != 0L) {
                Date lastGetNewsDate = new Date(lastGetNewsMill);
                Date nowDate = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(nowDate);
                cal.add(Calendar.MINUTE, -10);
                if (lastGetNewsDate.after(cal.getTime())) {
                    return;
                }
            }
        }

        // The thread-pool executor lets this fetch run in parallel with other AsyncTasks rather
        // than waiting behind them on the default serial executor.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... args) {
                HttpManager httpManager = new HttpManager();
                // News
                String newsJson = null;
                try {
                    newsJson = httpManager.doGet("https://ap.broadcaster.example/api/uploads/news/station_news.json");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return newsJson;
            }

            @Override
            protected void onPostExecute(String newsJson) {
                // Returning before the timestamp is written means a failed fetch never starts the
                // ten-minute wait.
                if (newsJson == null) {
                    return;
                }

                // アクティビティ状態のチェック
                FragmentActivity fa = getActivity();
                if (fa == null) {
                    return;
                }
                // The timestamp and hasLoaded change here, on the main thread, only after the
                // response arrived and the fragment is still attached.
                hasLoaded = true;
                Date put = new Date();
                SharedPreferences.Editor ed = sp.edit();
                ed.putLong("GetNewsDate", put.getTime());
                ed.apply();

                try {
                    // Expects a JSON array of at least three objects with title, link_url and
                    // img_url. If the array has fewer, getJSONObject throws at the first missing
                    // index, the exception is logged, and rows after that point keep their earlier
                    // text and links.
                    JSONArray newsArray = new JSONArray(newsJson);
                    JSONObject news1 = newsArray.getJSONObject(0);
                    homeNewsText1.setText(news1.optString("title", ""));
                    newsLink1 = news1.optString("link_url", "");
                    String thumbnail1Imgurl = news1.optString("img_url", "");
                    // A thumbnail is requested only when img_url is non-empty, so a row without an
                    // image keeps whatever it showed before.
                    if (!"".equals(thumbnail1Imgurl)) {
                        ImageManager manager1 = new ImageManager(homeNewsThumbnail1);
                        manager1.execute(thumbnail1Imgurl);
                    }

                    JSONObject news2 = newsArray.getJSONObject(1);
                    homeNewsText2.setText(news2.optString("title", ""));
                    newsLink2 = news2.optString("link_url", "");

                    String thumbnail2Imgurl = news2.optString("img_url", "");
                    if (!"".equals(thumbnail2Imgurl)) {
                        ImageManager manager2 = new ImageManager(homeNewsThumbnail2);
                        manager2.execute(thumbnail2Imgurl);
                    }

                    JSONObject news3 = newsArray.getJSONObject(2);
                    homeNewsText3.setText(news3.optString("title", ""));
                    newsLink3 = news3.optString("link_url", "");

                    String thumbnail3Imgurl = news3.optString("img_url", "");
                    if (!"".equals(thumbnail3Imgurl)) {
                        ImageManager manager3 = new ImageManager(homeNewsThumbnail3);
                        manager3.execute(thumbnail3Imgurl);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Needs onCreateView to have run, because homeNews3 is only assigned there.
     */
    public void setMinimumDisp() {
        homeNews3.setVisibility(View.GONE);
    }
}
