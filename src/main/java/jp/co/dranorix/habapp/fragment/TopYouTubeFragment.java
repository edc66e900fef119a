/*
 * Shows one video from a remotely fetched play list at the top of the home screen. YouTube entries
 * play in an embedded YouTube player, and other entries load their URL into a WebView.
 * selectedFragment fetches the list on a background thread, saves the fetch time in shared
 * preferences and shows the first entry; it skips the fetch while one is running or while the
 * saved time is under ten minutes old. The next button steps movieIndex through the list and wraps
 * around. Both players put their full-screen view into mFrameLayout, which must be non-null when
 * either enters full screen; stopMovie blanks the WebView and pauses the YouTube player.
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
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import jp.co.dranorix.habapp.R;
import jp.co.dranorix.habapp.main.SpAppPref;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.LandscapeFrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopYouTubeFragment extends Fragment {

    YouTubePlayerView homeYouTubeView;
    TextView homeYouTubeTitle;
    WebView mJstreamWebView;
    ImageView homeYouTubeNext;
    ImageView homeYouTubeDesc;
    TextView homeContentTitle;

    private final String TAG = "TopYouTube";
    /**
     * Top-level service_type from the response, defaulting to 1: a value of 1 sends the first
     * entry to the YouTube player, 2 sends it to the WebView.
     */
    int mServiceType;

    /**
     * The play_list array from the last response that parsed; it is replaced on each such fetch.
     */
    private JSONArray mYouTubeList;
    /**
     * Index of the entry on screen, or -1 after the last entry so that the next click's increment
     * lands on 0.
     */
    private int movieIndex;

    SharedPreferences mSp;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Cleared whenever a new YouTube video is cued, so each video logs only its first play.
     */
    private Boolean hasLogged = false;

    /**
     * isRequesting blocks a second fetch while one runs, hasLoaded records that a list has parsed,
     * and hasMovieLoaded records that a YouTube video has been cued.
     */
    private boolean isLive;
    private boolean isRequesting;
    private boolean hasLoaded;
    private boolean hasMovieLoaded;

    /**
     * Holds a YouTube video ID for the YouTube player, or the page URL loaded into the WebView for
     * service_type 2 entries.
     */
    private String mYouTubeID = "";
    /**
     * Tells stopMovie whether the WebView is the current player and must be blanked.
     */
    private boolean isYouTube = true;

    public LandscapeFrameLayout mFrameLayout;
    /**
     * The full-screen view now inside mFrameLayout, kept so the exit callbacks can remove that
     * same view.
     */
    private View mVideoView;

    /**
     * Set by stopMovie after it blanks the WebView, so that a cached selectedFragment call reloads
     * the page.
     */
    private Boolean hasStopJStream = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Taken in onAttach so the analytics instance exists before any player state change is
        // logged.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A new view starts with no list, so the next selectedFragment fetches again whatever time
        // is saved.
        isRequesting = false;
        hasLoaded = false;
        hasMovieLoaded = false;

        View view = inflater.inflate(R.layout.fragment_top_youtube, null);

        mSp = SpAppPref.getPref(getActivity());

        homeContentTitle = (TextView) view.findViewById(R.id.home_content_title);
        homeYouTubeTitle = (TextView) view.findViewById(R.id.homeYouTubeTitle);
        homeYouTubeView = (YouTubePlayerView) view.findViewById(R.id.youtube_player_view);
        AbstractYouTubePlayerListener playerListener = new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {

            }

            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                // 動画ごとに最初の再生開始時のみロギング
                if (!hasLogged && state == PlayerConstants.PlayerState.PLAYING) {
                    Bundle bundle = new Bundle();
                    bundle.putString("YouTubeID", mYouTubeID);
                    mFirebaseAnalytics.logEvent("hab_youtube_play", bundle);
                    hasLogged = true;
                }
            }
        };

        // Enables player controls and the full-screen button, and sets the origin that the
        // embedded player is given.
        IFramePlayerOptions options = new IFramePlayerOptions.Builder()
                .controls(1)
                .fullscreen(1)
                .origin("https://www.broadcaster.example/")
                .build();
        homeYouTubeView.initialize(playerListener, options);
        // Registers the player view as a lifecycle observer so it follows this fragment's
        // lifecycle events.
        getLifecycle().addObserver(homeYouTubeView);

        homeYouTubeView.addFullscreenListener(new FullscreenListener() {
            @Override
            public void onEnterFullscreen(@NonNull View view, @NonNull Function0<Unit> function0) {
                // The library passes the full-screen player view, which is shown inside
                // mFrameLayout; the exit callback takes it out again.
                mFrameLayout.setVisibility(View.VISIBLE);
                mVideoView = view;
                mFrameLayout.addView(mVideoView);
            }

            @Override
            public void onExitFullscreen() {
                // 復元
                mFrameLayout.removeView(mVideoView);
                mFrameLayout.setVisibility(View.GONE);
                mVideoView = null;
                // Makes the inline YouTube player view visible again once the full-screen view is
                // gone.
                if (homeYouTubeView != null) {
                    homeYouTubeView.setVisibility(View.VISIBLE);
                }
            }
        });

        homeYouTubeDesc = (ImageView) view.findViewById(R.id.homeYouTubeDesc);
        homeYouTubeNext = (ImageView) view.findViewById(R.id.homeYouTubeNext);

        mJstreamWebView = (WebView) view.findViewById(R.id.homeJstreamWebView);
        WebSettings settings = mJstreamWebView.getSettings();
        // JavaScriptを有効化
        settings.setJavaScriptEnabled(true);
        // フォームデータの保存
        settings.setSaveFormData(false);
        // ズーム機能を有効化
        settings.setSupportZoom(true);
        // テキストエンコーディングを設定
        settings.setDefaultTextEncodingName("utf-8");

        mJstreamWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL containing .m3u8 is stopped here and handed to another app through
                // ACTION_VIEW. Any other URL loads in this same WebView, and returning true keeps
                // the WebView from handling it itself.
                if (url.contains(".m3u8")) {
                    mJstreamWebView.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                mJstreamWebView.loadUrl(url);
                return true;
            }
        });

        mJstreamWebView.setWebChromeClient(new WebChromeClient() {@Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            mFrameLayout.setVisibility(View.VISIBLE);
            mVideoView = view;
            mFrameLayout.addView(mVideoView);
        }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // 復元
                mFrameLayout.removeView(mVideoView);
                mFrameLayout.setVisibility(View.GONE);
                mVideoView = null;
                if (mJstreamWebView != null) {
                    mJstreamWebView.setVisibility(View.VISIBLE);
                }
            }
        });

        homeYouTubeNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The increment comes first, so the index points at the entry to show; after a
                // wrap it goes from -1 to 0.
                movieIndex++;
                try {
                    // JSONArray.get throws JSONException for an index outside the list, and the
                    // catch below then hides the next button.
                    JSONObject movie = (JSONObject) mYouTubeList.get(movieIndex);
                    mYouTubeID = movie.optString("youtube_id", "");
                    homeYouTubeTitle.setText(movie.optString("title", ""));
                    // Each entry's own service_type picks the player here, while the first entry
                    // uses the top-level mServiceType.
                    if (movie.optInt("service_type", 0) == 1) {
                        if (homeYouTubeView != null && !"".equals(mYouTubeID)) {
                            // The callback waits until the player is initialised, and the view
                            // changes and the cue happen only then; hasMovieLoaded is set at once.
                            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                @Override
                                public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                                    hasLogged = false;
                                    mJstreamWebView.setVisibility(View.GONE);
                                    mJstreamWebView.stopLoading();
                                    homeYouTubeView.setVisibility(View.VISIBLE);
                                    // cueVideo loads the video at 0 seconds without starting
                                    // playback.
                                    youTubePlayer.cueVideo(mYouTubeID, 0);
                                }
                            });
                            hasMovieLoaded = true;
                            isYouTube = true;
                        }
                    } else if (movie.optInt("service_type", 0) == 2) {
                        if (mJstreamWebView != null && !"".equals(mYouTubeID)) {
                            homeYouTubeView.setVisibility(View.GONE);
                            mJstreamWebView.setVisibility(View.VISIBLE);
                            mJstreamWebView.loadUrl(mYouTubeID);
                            if (homeYouTubeView != null) {
                                // Pauses the YouTube player so it does not keep playing behind the
                                // WebView.
                                homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                                    @Override
                                    public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                                        youTubePlayer.pause();
                                    }
                                });
                            }
                            ViewGroup.LayoutParams params = mJstreamWebView.getLayoutParams();
                            // Gives a 16:9 height from the fragment's width with integer division:
                            // a width of 1080 gives 1080 / 16 = 67, then 67 * 9 = 603.
                            params.height = getView().getWidth() / 16 * 9;
                            mJstreamWebView.setLayoutParams(params);
                            isYouTube = false;
                        }
                    }
                    // Wraps after the last entry: with 3 entries, showing index 2 makes 3 - 1 <= 2
                    // true, so the index becomes -1 and the next click shows index 0.
                    if (mYouTubeList.length()-1 <= movieIndex) {
                        movieIndex = -1;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    homeYouTubeNext.setVisibility(View.GONE);
                }
            }
        });
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fetches and shows the play list. It returns early when a request is in flight, when the
     * fragment has no activity, or when a list already loaded is still fresh.
     */
    public void selectedFragment() {
        if (isRequesting) {
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final SharedPreferences sp = SpAppPref.getPref(activity);
        // The saved time is checked only after a list has loaded here. If it was fetched 5 minutes
        // ago, the threshold of now minus 10 minutes is earlier, so nothing is fetched; at 11
        // minutes the list is fetched again.
        if (hasLoaded) {
            Long latestDate = sp.getLong("GetYouTubeDate", 0L);
            if (latestDate != null && latestDate != 0) {
                Date latest = new Date(latestDate);
                Date now = new Date();

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                // 10分前
                calendar.add(Calendar.MINUTE, -10);

                if (latest.after(calendar.getTime())) {
                    // Within the cache window, a WebView page blanked by stopMovie is reloaded
                    // from mYouTubeID instead of fetching again.
                    if (hasStopJStream) {
                        hasStopJStream = false;
                        mJstreamWebView.loadUrl(mYouTubeID);
                        mJstreamWebView.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                // Once the cache has expired, both flags are cleared so the refreshed first entry
                // is cued or loaded again.
                hasMovieLoaded = false;
                hasStopJStream = false;
            }
        }

        // Set before the task starts, so repeat calls return at the top until onPostExecute runs.
        isRequesting = true;
        // Runs on the thread pool executor rather than AsyncTask's default serial executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager httpManager = new HttpManager();
                // Stays null when the request throws an IOException, and onPostExecute then
                // changes nothing.
                String response = null;
                try {
                    response = httpManager.doGet(
                            "https://ap.broadcaster.example/api/interface/youtube/get_youtube_list.php");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                // Cleared before any early return, so a failed request can be retried on the next
                // selection.
                isRequesting = false;
                if (response == null) {
                    return;
                }
                // A null activity means the fragment is detached, so no views are touched.
                if (getActivity() == null) {
                    return;
                }

                try {
                    JSONObject json = new JSONObject(response);
                    // getJSONArray throws if play_list is missing, and the catch hides the next
                    // button.
                    mYouTubeList = json.getJSONArray("play_list");
                    movieIndex = 0;
                    isLive = json.optInt("is_live", 0) == 1;
                    mServiceType = json.optInt("service_type", 1);
                    hasLoaded = true;
                    // The time is stored only once play_list has parsed, so a bad response is
                    // fetched again on the next selection.
                    Date latest = new Date();
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putLong("GetYouTubeDate", latest.getTime());
                    editor.apply();
                    // An empty play_list throws here after the fetch time is already saved, and
                    // the catch hides the next button.
                    JSONObject movie = (JSONObject) mYouTubeList.get(0);
                    mYouTubeID = movie.optString("youtube_id", "");
                    homeYouTubeTitle.setText(movie.optString("title", ""));
                    // The YouTube branch is skipped when hasMovieLoaded is still set, so an
                    // already cued video is not cued again.
                    if (homeYouTubeView != null && !"".equals(mYouTubeID) && !hasMovieLoaded && mServiceType == 1) {
                        homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                            @Override
                            public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                                hasLogged = false;
                                mJstreamWebView.setVisibility(View.GONE);
                                homeYouTubeView.setVisibility(View.VISIBLE);
                                youTubePlayer.cueVideo(mYouTubeID, 0);
                            }
                        });
                        hasMovieLoaded = true;
                        isYouTube = true;
                    } else if (mJstreamWebView != null && !"".equals(mYouTubeID) && mServiceType == 2) {
                        // Turns on hardware acceleration for the activity's window before the
                        // WebView loads the entry's page.
                        getActivity().getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        );
                        homeYouTubeView.setVisibility(View.GONE);
                        mJstreamWebView.setVisibility(View.VISIBLE);
                        mJstreamWebView.loadUrl(mYouTubeID);
                        ViewGroup.LayoutParams params = mJstreamWebView.getLayoutParams();
                        params.height = getView().getWidth() / 16 * 9;
                        mJstreamWebView.setLayoutParams(params);
                        isYouTube = false;
                    }
                    // A live list shows the live label and hides the next button. Otherwise the
                    // next button shows only when the list has more than one entry.
                    if (isLive) {
                        homeContentTitle.setText("●LIVE");
                        // An opaque ARGB colour literal, where the other branch uses a colour
                        // resource.
                        homeContentTitle.setTextColor(0xfffe0201);
                        homeYouTubeNext.setVisibility(View.GONE);
                    } else {
                        homeContentTitle.setText("おすすめ動画");
                        homeContentTitle.setTextColor(getResources().getColor(R.color.rnb_text_blue));
                        if (mYouTubeList.length() > 1) {
                            homeYouTubeNext.setVisibility(View.VISIBLE);
                        } else {
                            homeYouTubeNext.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    homeYouTubeNext.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setMinimumDisp() {

    }

    public void setMaximumDsp() {
        // Only shows the description image; setMinimumDisp above changes nothing.
        homeYouTubeDesc.setVisibility(View.VISIBLE);
    }
    /**
     * Stops whichever player is active. A WebView entry is stopped by loading about:blank and
     * hidden, and hasStopJStream lets selectedFragment reload it later; the YouTube player is
     * paused once ready, whatever the entry type.
     */
    public void stopMovie() {
        if (mJstreamWebView != null && !"".equals(mYouTubeID) && !isYouTube) {
            mJstreamWebView.loadUrl("about:blank");
            mJstreamWebView.setVisibility(View.GONE);
            hasStopJStream = true;
        }
        if (homeYouTubeView != null) {
            homeYouTubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                @Override
                public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                    youTubePlayer.pause();
                }
            });
        }
    }
}
