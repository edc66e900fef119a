/*
 * Shows a weather card for a saved city code: today's and tomorrow's date, weather text, high and
 * low temperatures with their differences, rain chance, icon and any alert labels. onCreateView
 * binds every view and wires both day panels to open WebWeatherActivity. selectedFragment then
 * fetches a JSON summary on a background AsyncTask and fills the card in onPostExecute. The fetch
 * time is stored in SharedPreferences under "GetWeatherDate"; together with the hasLoaded flag it
 * lets later calls skip the network for 60 minutes. The alert level in the response picks the
 * card's background, overlay image and text colors, and setMinimumDisp can shrink the card to
 * today's panel alone.
 */
package jp.co.dranorix.habapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.dranorix.habapp.R;
import jp.co.dranorix.habapp.main.AppModel;
import jp.co.dranorix.habapp.main.SpAppPref;
import jp.co.dranorix.habapp.main.SpAppURL;
import jp.co.dranorix.habapp.main.WebWeatherActivity;
import jp.co.dranorix.habapp.util.HttpManager;
import jp.co.dranorix.habapp.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TopWeatherFragment extends Fragment {
    private final String TAG = "TopWeather";
    /**
     * Each view field from here on is assigned in onCreateView, so every method that touches them
     * needs the view to have been created first.
     */
    @Nullable
    FrameLayout homeWeather;
    @Nullable
    TextView weatherPageTitle;
    @Nullable
    LinearLayout todayWeatherParent;
    @Nullable
    LinearLayout tomorrowWeatherParent;
    @Nullable
    LinearLayout warningLabelParent;
    @Nullable
    TextView todayDateText;
    @Nullable
    TextView todayWeatherText;
    @Nullable
    TextView todayWeatherMaxTempText;
    @Nullable
    TextView todayWeatherMaxC;
    @Nullable
    TextView todayWeatherMaxDiffText;
    @Nullable
    TextView todayWeatherMinTempText;
    @Nullable
    TextView todayWeatherMinC;
    @Nullable
    TextView todayWeatherMinDiffText;
    @Nullable
    TextView todayWeatherRain;
    @Nullable
    TextView tomorrowDateText;
    @Nullable
    TextView tomorrowWeatherText;
    @Nullable
    TextView tomorrowWeatherMaxTempText;
    @Nullable
    TextView tomorrowWeatherMaxC;
    @Nullable
    TextView tomorrowWeatherMaxDiffText;
    @Nullable
    TextView tomorrowWeatherMinTempText;
    @Nullable
    TextView tomorrowWeatherMinC;
    @Nullable
    TextView tomorrowWeatherMinDiffText;
    @Nullable
    TextView tomorrowWeatherRain;
    @Nullable
    TextView todayText;
    @Nullable
    TextView todayRain;
    @Nullable
    TextView tomorrowText;
    @Nullable
    TextView tomorrowRain;
    @Nullable
    ImageView todayWeatherIcon;
    @Nullable
    ImageView tomorrowWeatherIcon;
    @Nullable
    ImageView alarmBg;
    @Nullable
    ImageView spAlarmBg;
    @Nullable
    View homeWeatherBorder;
    /**
     * Set in onAttach and read only by the two panel click listeners, which run after attachment.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Stays false until a response arrives while an activity is attached. It gates both the reload
     * in onResume and the 60-minute freshness check in selectedFragment.
     */
    private Boolean hasLoaded = false;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched here, before onCreateView runs, so the listeners created there can log through
        // it.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; the fragment framework adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_top_weather, null);
        homeWeather = view.findViewById(R.id.homeWeather);
        weatherPageTitle = view.findViewById(R.id.home_content_title);
        todayWeatherParent = view.findViewById(R.id.todayWeatherParent);
        tomorrowWeatherParent = view.findViewById(R.id.tomorrowWeatherParent);
        warningLabelParent = view.findViewById(R.id.warningLabelParent);
        todayDateText = view.findViewById(R.id.todayDateText);
        todayWeatherText = view.findViewById(R.id.todayWeatherText);
        todayWeatherMaxTempText = view.findViewById(R.id.todayWeatherMaxTempText);
        todayWeatherMaxC = view.findViewById(R.id.todayWeatherMaxC);
        todayWeatherMaxDiffText = view.findViewById(R.id.todayWeatherMaxDiffText);
        todayWeatherMinTempText = view.findViewById(R.id.todayWeatherMinTempText);
        todayWeatherMinC = view.findViewById(R.id.todayWeatherMinC);
        todayWeatherMinDiffText = view.findViewById(R.id.todayWeatherMinDiffText);
        todayWeatherRain = view.findViewById(R.id.todayWeatherRain);
        tomorrowDateText = view.findViewById(R.id.tomorrowDateText);
        tomorrowWeatherText = view.findViewById(R.id.tomorrowWeatherText);
        tomorrowWeatherMaxTempText = view.findViewById(R.id.tomorrowWeatherMaxTempText);
        tomorrowWeatherMaxC = view.findViewById(R.id.tomorrowWeatherMaxC);
        tomorrowWeatherMaxDiffText = view.findViewById(R.id.tomorrowWeatherMaxDiffText);
        tomorrowWeatherMinTempText = view.findViewById(R.id.tomorrowWeatherMinTempText);
        tomorrowWeatherMinC = view.findViewById(R.id.tomorrowWeatherMinC);
        tomorrowWeatherMinDiffText = view.findViewById(R.id.tomorrowWeatherMinDiffText);
        tomorrowWeatherRain = view.findViewById(R.id.tomorrowWeatherRain);
        todayText = view.findViewById(R.id.todayText);
        todayRain = view.findViewById(R.id.todayRain);
        tomorrowText = view.findViewById(R.id.tomorrowText);
        tomorrowRain = view.findViewById(R.id.tomorrowRain);
        todayWeatherIcon = view.findViewById(R.id.todayWeatherIcon);
        tomorrowWeatherIcon = view.findViewById(R.id.tomorrowWeatherIcon);
        alarmBg = view.findViewById(R.id.alarmBgImage);
        spAlarmBg = view.findViewById(R.id.spAlarmBgImage);
        homeWeatherBorder = view.findViewById(R.id.homeWeatherBorder);
        // Tapping today's panel opens the detail page for the saved city and marks it as today's
        // view.
        todayWeatherParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebWeatherActivity.class);
                // The detail URL is the page constant followed by the saved "WEATHER" city code,
                // or WEATHER_POINT_DEFAULT when none is saved.
                intent.putExtra("url", SpAppURL.WEATHER_DETAIL_PAGE + SpAppPref.getPref(getActivity()).getString("WEATHER", AppModel.WEATHER_POINT_DEFAULT));
                // The flag is sent as the string "1", while the tomorrow listener sends "0", so
                // the receiver must read it as a string extra.
                intent.putExtra("isToday", "1");
                Bundle bundle = new Bundle();
                // Both panels log the same event name with an empty bundle, so the analytics event
                // does not record which day was tapped.
                mFirebaseAnalytics.logEvent("hab_top_weather", bundle);
                startActivity(intent);
            }
        });
        tomorrowWeatherParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebWeatherActivity.class);
                intent.putExtra("url", SpAppURL.WEATHER_DETAIL_PAGE + SpAppPref.getPref(getActivity()).getString("WEATHER", AppModel.WEATHER_POINT_DEFAULT));
                intent.putExtra("isToday", "0");
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("hab_top_weather", bundle);
                startActivity(intent);
            }
        });
        return view;
    }
    /**
     * Builds "month/day weekday". Calendar.MONTH is zero-based, so March 5 gives MONTH 2, which
     * becomes "3/5 " followed by the text StringUtils.getWeekDay returns for that day of the week.
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    private String getDateString(Calendar cal) {
        return String.format(Locale.US, "%d", cal.get(Calendar.MONTH) + 1) + "/" + String.format(Locale.US, "%d", cal.get(Calendar.DATE)) + " " + StringUtils.getWeekDay(cal.get(Calendar.DAY_OF_WEEK));
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Used for the alarm and special-alarm levels so that text stays readable on the darker alert
     * backgrounds. It needs an attached activity for ContextCompat and views that have already
     * been bound.
     */
    private void setTextColorWhite()
    {
        int colorWhite = ContextCompat.getColor(getActivity(), R.color.white);
        weatherPageTitle.setTextColor(colorWhite);
        todayDateText.setTextColor(colorWhite);
        todayWeatherText.setTextColor(colorWhite);
        todayWeatherMaxTempText.setTextColor(colorWhite);
        todayWeatherMaxC.setTextColor(colorWhite);
        todayWeatherMaxDiffText.setTextColor(colorWhite);
        todayWeatherMinTempText.setTextColor(colorWhite);
        todayWeatherMinC.setTextColor(colorWhite);
        todayWeatherMinDiffText.setTextColor(colorWhite);
        todayWeatherRain.setTextColor(colorWhite);
        tomorrowDateText.setTextColor(colorWhite);
        tomorrowWeatherText.setTextColor(colorWhite);
        tomorrowWeatherMaxTempText.setTextColor(colorWhite);
        tomorrowWeatherMaxC.setTextColor(colorWhite);
        tomorrowWeatherMaxDiffText.setTextColor(colorWhite);
        tomorrowWeatherMinTempText.setTextColor(colorWhite);
        tomorrowWeatherMinC.setTextColor(colorWhite);
        tomorrowWeatherMinDiffText.setTextColor(colorWhite);
        tomorrowWeatherRain.setTextColor(colorWhite);
        todayText.setTextColor(colorWhite);
        todayRain.setTextColor(colorWhite);
        tomorrowText.setTextColor(colorWhite);
        tomorrowRain.setTextColor(colorWhite);
    }

    /**
     * Restores the standard palette: a blue title, high-temperature and low-temperature colors for
     * each max and min group, and the regular text color for everything else.
     */
    private void setTextColorNormal()
    {
        int colorRnbTextBlue = ContextCompat.getColor(getActivity(), R.color.rnb_text_blue);
        int colorRnbText = ContextCompat.getColor(getActivity(), R.color.rnb_text_color);
        int colorRnbWeatherTextMaxTemp = ContextCompat.getColor(getActivity(), R.color.weather_text_maxtemp);
        int colorRnbWeatherTextMinTemp = ContextCompat.getColor(getActivity(), R.color.weather_text_mintemp);
        weatherPageTitle.setTextColor(colorRnbTextBlue);
        todayDateText.setTextColor(colorRnbText);
        todayWeatherText.setTextColor(colorRnbText);
        todayWeatherMaxTempText.setTextColor(colorRnbWeatherTextMaxTemp);
        todayWeatherMaxC.setTextColor(colorRnbWeatherTextMaxTemp);
        todayWeatherMaxDiffText.setTextColor(colorRnbWeatherTextMaxTemp);
        todayWeatherMinTempText.setTextColor(colorRnbWeatherTextMinTemp);
        todayWeatherMinC.setTextColor(colorRnbWeatherTextMinTemp);
        todayWeatherMinDiffText.setTextColor(colorRnbWeatherTextMinTemp);
        todayWeatherRain.setTextColor(colorRnbText);
        tomorrowDateText.setTextColor(colorRnbText);
        tomorrowWeatherText.setTextColor(colorRnbText);
        tomorrowWeatherMaxTempText.setTextColor(colorRnbWeatherTextMaxTemp);
        tomorrowWeatherMaxC.setTextColor(colorRnbWeatherTextMaxTemp);
        tomorrowWeatherMaxDiffText.setTextColor(colorRnbWeatherTextMaxTemp);
        tomorrowWeatherMinTempText.setTextColor(colorRnbWeatherTextMinTemp);
        tomorrowWeatherMinC.setTextColor(colorRnbWeatherTextMinTemp);
        tomorrowWeatherMinDiffText.setTextColor(colorRnbWeatherTextMinTemp);
        tomorrowWeatherRain.setTextColor(colorRnbText);
        todayText.setTextColor(colorRnbText);
        todayRain.setTextColor(colorRnbText);
        tomorrowText.setTextColor(colorRnbText);
        tomorrowRain.setTextColor(colorRnbText);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Before the first successful fetch, resuming does nothing. The first load comes only from
        // an outside call to selectedFragment; later resumes reload, subject to the 60-minute
        // check.
        if(!hasLoaded) { return; }
        selectedFragment();
    }
    /**
     * Refreshes the card. It returns early if the data is still fresh; otherwise it writes the
     * dates, clears the alert labels and starts the fetch, whose callback fills in everything
     * else.
     */
    public void selectedFragment(){
        FragmentActivity activity = getActivity();
        // With no activity there are no preferences to read, so nothing is refreshed.
        if(activity == null) { return; }
        final SharedPreferences sp = SpAppPref.getPref(activity);
        // The freshness check applies only after a successful load. The very first call always
        // fetches, even if a recent timestamp is stored from an earlier session.
        if(this.hasLoaded) {
            // skip reloading if the weather was fetched within the last 60 minutes
            Long get_date = sp.getLong("GetWeatherDate", 0);
            // A stored 0 means no fetch has been recorded, or the last body failed to parse.
            // Example: fetched at 10:15 and called at 11:00, the cutoff is 10:00, 10:15 is after
            // it, and the call returns; called at 11:20, the cutoff is 10:20 and the card reloads.
            if (get_date != 0) {
                Date latest_get_date = new Date(get_date);
                Date current_date = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(current_date);
                cal.add(Calendar.MINUTE, -60);
                if (latest_get_date.after(cal.getTime())) {
                    return;
                }
            }
        }

        // Dates come from the device clock, not the response, and are set before the task starts.
        // The accessibility text built later reads them back from these views.
        Calendar cal = Calendar.getInstance();
        todayDateText.setText(getDateString(cal));
        cal.add(Calendar.DATE, 1);
        tomorrowDateText.setText(getDateString(cal));

        // The old labels and label background are cleared right away. If the fetch then fails, the
        // card shows no alerts rather than stale ones.
        warningLabelParent.removeAllViews();
        warningLabelParent.setBackground(null);
        // When no "WEATHER" preference is saved, the city code falls back to WEATHER_POINT_DEFAULT,
        // as in both click listeners.
        final String weather = SpAppPref.getPref(getActivity()).getString("WEATHER", AppModel.WEATHER_POINT_DEFAULT);
        // Does the GET off the main thread and delivers the body to onPostExecute on the main
        // thread. The result is null when the request throws IOException.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpManager hm = new HttpManager();
                String res = null;
                try
                {
                    // The city code is appended to the query string as it is stored, with no
                    // encoding step here.
                    res = hm.doGet("https://ap.newsapp.example/api/interface/top/get_top_weather.php?citycode=" + weather);
                }
                catch (IOException e)
                {
                    // Only the log records the failure; the null result makes onPostExecute leave
                    // the card as it is.
                    Log.e("TopWeather", e.getMessage(), e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(String s) {
                // On a failed request nothing is written, so hasLoaded and the stored timestamp
                // keep their previous values.
                if (s == null) {return;}
                // If the fragment has been detached while the request ran, the views and resources
                // can no longer be used.
                if(TopWeatherFragment.this.getActivity() == null) { return; }
                // This is set before parsing, so a malformed body still counts as loaded for
                // onResume. Only the stored timestamp is rolled back in the catch block.
                TopWeatherFragment.this.hasLoaded = true;
                java.util.Date current_date = new java.util.Date();
                // The fetch time is saved before the body is parsed, and this is what starts the
                // 60-minute window checked at the top of selectedFragment.
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("GetWeatherDate", current_date.getTime());
                editor.apply();
                try {
                    JSONObject json = new JSONObject(s);
                    // Each missing field falls back to "--", so the card always shows placeholders
                    // rather than empty text. The title is the city name followed by a fixed
                    // suffix.
                    String city_name = json.optString("cityname", "--");
                    weatherPageTitle.setText(city_name + "の天気");
                    todayWeatherText.setText(json.optString("today", "--"));
                    todayWeatherMaxTempText.setText(json.optString("today_max_t", "--"));
                    // The day-to-day differences are wrapped in square brackets, for example
                    // "[+2]", or "[--]" when the field is absent.
                    todayWeatherMaxDiffText.setText("[" + json.optString("maxdiff", "--") + "]");
                    todayWeatherMinTempText.setText(json.optString("today_min_t", "--"));
                    todayWeatherMinDiffText.setText("[" + json.optString("mindiff", "--") + "]");
                    // The rain fallback includes the percent sign, matching the formatted rain
                    // values the view otherwise shows.
                    todayWeatherRain.setText(json.optString("today_pp", "--%"));
                    tomorrowWeatherText.setText(json.optString("tomorrow", "--"));
                    tomorrowWeatherMaxTempText.setText(json.optString("tomorrow_max_t", "--"));
                    tomorrowWeatherMaxDiffText.setText("[" + json.optString("tomorrow_maxdiff", "--") + "]");
                    tomorrowWeatherMinTempText.setText(json.optString("tomorrow_min_t", "--"));
                    tomorrowWeatherMinDiffText.setText("[" + json.optString("tomorrow_mindiff", "--") + "]");
                    tomorrowWeatherRain.setText(json.optString("tomorrow_pp", "--%"));

                    // The icon field holds a drawable resource name, which getIdentifier resolves
                    // within the app's own package. An absent field clears the image instead.
                    String todayIcon = json.optString("today_icon", null);
                    if(todayIcon!=null) {
                        int res_today = getResources().getIdentifier(todayIcon, "drawable", getActivity().getPackageName());
                        todayWeatherIcon.setImageResource(res_today);
                    } else { todayWeatherIcon.setImageDrawable(null); }
                    String tomorrowIcon = json.optString("tomorrow_icon", null);
                    if(tomorrowIcon!=null) {
                        int res_tomorrow = getResources().getIdentifier(tomorrowIcon, "drawable", getActivity().getPackageName());
                        tomorrowWeatherIcon.setImageResource(res_tomorrow);
                    } else { tomorrowWeatherIcon.setImageDrawable(null); }

                    // The spoken summary is built from the texts just set on the views, not from
                    // the JSON, so it includes the same "--" placeholders and the date set
                    // earlier.
                    String accTextTodayWeather = String.format("本日%sの天気は%s、最高気温は%s度、最低気温は%s度、降水確率は%sです。"
                            , todayDateText.getText().toString()
                            , todayWeatherText.getText().toString()
                            , todayWeatherMaxTempText.getText().toString()
                            , todayWeatherMinTempText.getText().toString()
                            , todayWeatherRain.getText().toString()
                    );
                    todayWeatherParent.setContentDescription(accTextTodayWeather);

                    String accTextTomorrowWeather = String.format("明日%sの天気は%s、最高気温は%s度、最低気温は%s度、降水確率は%sです。"
                            , tomorrowDateText.getText().toString()
                            , tomorrowWeatherText.getText().toString()
                            , tomorrowWeatherMaxTempText.getText().toString()
                            , tomorrowWeatherMinTempText.getText().toString()
                            , tomorrowWeatherRain.getText().toString()
                    );
                    tomorrowWeatherParent.setContentDescription(accTextTomorrowWeather);

                    // A missing alert field reads as empty, and the empty string means that level
                    // is not active.
                    String special_alarm = json.optString("special_alarm", "");
                    String alarm = json.optString("alarm", "");
                    String warning = json.optString("warning", "");
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    // Cleared again just before adding, because another task started by an earlier
                    // call may have filled the container since the first clearing.
                    warningLabelParent.removeAllViews();
                    // Each space-separated word becomes its own label. Labels are added by level
                    // in a fixed order: special alarms first, then alarms, then warnings, each
                    // using its own layout.
                    if (!"".equals(special_alarm)) {
                        String[] labels = special_alarm.split(" ");
                        for (String label : labels) {
                            TextView textView = (TextView)inflater.inflate(R.layout.weather_spalarm_text, warningLabelParent, false);
                            textView.setText(label);
                            warningLabelParent.addView(textView);
                        }
                    }
                    if (!"".equals(alarm)) {
                        String[] labels = alarm.split(" ");
                        for (String label : labels) {
                            TextView textView = (TextView)inflater.inflate(R.layout.weather_alarm_text, warningLabelParent, false);
                            textView.setText(label);
                            warningLabelParent.addView(textView);
                        }
                    }
                    if (!"".equals(warning)) {
                        String[] labels = warning.split(" ");
                        for (String label : labels) {
                            TextView textView = (TextView)inflater.inflate(R.layout.weather_warning_text, warningLabelParent, false);
                            textView.setText(label);
                            warningLabelParent.addView(textView);
                        }
                    }

                    // The highest active level decides the card's look: special alarm, then alarm,
                    // then warning, then none. Example: a response with both "alarm" and "warning"
                    // set gets the alarm background and overlay, with white text.
                    if (!"".equals(special_alarm)) {
                        homeWeather.setBackground(getResources().getDrawable(R.drawable.corner_radius_weather_spalarm));
                        alarmBg.setVisibility(View.GONE);
                        spAlarmBg.setVisibility(View.VISIBLE);
                        setTextColorWhite();
                        warningLabelParent.setBackground(getResources().getDrawable(R.drawable.corner_radius_warning_label));
                    } else if (!"".equals(alarm)) {
                        homeWeather.setBackground(getResources().getDrawable(R.drawable.corner_radius_weather_alarm));
                        alarmBg.setVisibility(View.VISIBLE);
                        spAlarmBg.setVisibility(View.GONE);
                        setTextColorWhite();
                        warningLabelParent.setBackground(getResources().getDrawable(R.drawable.corner_radius_warning_label));
                    } else if (!"".equals(warning)) {
                        homeWeather.setBackground(getResources().getDrawable(R.drawable.corner_radius_weather_warning));
                        alarmBg.setVisibility(View.GONE);
                        spAlarmBg.setVisibility(View.GONE);
                        setTextColorNormal();
                    } else {
                        homeWeather.setBackground(getResources().getDrawable(R.drawable.corner_radius_gray));
                        alarmBg.setVisibility(View.GONE);
                        spAlarmBg.setVisibility(View.GONE);
                        setTextColorNormal();
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON object leaves the card partly filled, since fields
                    // are set one by one before the failing point, or not at all when the parse
                    // itself fails.
                    Log.e("TopWeather", e.getMessage(), e);
                    // An unreadable body does not count as a fetch, so the next resume tries again.
                    sp.edit().remove("GetWeatherDate").apply();
                }
            }
        };
        // The thread pool lets several fetches run at once if selectedFragment is called
        // repeatedly. Each one then updates the shared views when it completes.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Compacts the card to today's panel: it hides tomorrow's panel and the divider, and shrinks
     * today's temperature texts to fixed sp sizes. It requires the views to be bound, and no
     * method here restores the full layout.
     */
    public void setMinimumDisp()  {
        tomorrowWeatherParent.setVisibility(View.GONE);
        homeWeatherBorder.setVisibility(View.GONE);
        todayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        todayWeatherMaxTempText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        todayWeatherMaxC.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        todayWeatherMaxDiffText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        todayWeatherMinTempText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        todayWeatherMinC.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        todayWeatherMinDiffText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
    }
}
