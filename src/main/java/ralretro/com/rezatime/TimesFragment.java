/*
 * Shows today's date and the times PrayerTimes gives for the current day of the month, refreshing
 * them whenever the fragment resumes. onCreateView formats the date header once and calls
 * setTimes, while onResume calls setTimes again and hides the soft keyboard.
 */
package ralretro.com.rezatime;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimesFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Kept so setTimes can find the time views; setTimes needs onCreateView to have run first.
     */
    View rootView;

    public static TimesFragment newInstance() {
        TimesFragment fragment = new TimesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public TimesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_times, container, false);

        // The pattern gives the full weekday name, two-digit day, full month name and four-digit
        // year in the default locale. The header is only set here, not in onResume.
        SimpleDateFormat format = new SimpleDateFormat("EEEE dd MMMM yyyy");

        TextView today = (TextView) rootView.findViewById(R.id.today);
        today.setText(format.format(new Date()));

        //Times
        int day = Calendar.getInstance().get(Calendar.DATE);
        setTimes(day);

        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

        return rootView;
    }

    public void setTimes(int day) {
        // Only the fajr entry is checked for null; when it is present, the other four are shown as
        // returned. The ghurub view gets the MAGHRIB entry and the maghrib view the SHEA entry.
        String exactTime = PrayerTimes.getExactPrayerTime(day, PrayerTimes.FAJR);

        if (exactTime != null) {
            TextView fajr = (TextView) rootView.findViewById(R.id.fajr_time);
            fajr.setText(exactTime);

            TextView zuhur = (TextView) rootView.findViewById(R.id.zuhur_time);
            exactTime = PrayerTimes.getExactPrayerTime(day, PrayerTimes.ZUHUR);
            zuhur.setText(exactTime);

            TextView sunrise = (TextView) rootView.findViewById(R.id.sunrise_time);
            exactTime = PrayerTimes.getExactPrayerTime(day, PrayerTimes.SUNRISE);
            sunrise.setText(exactTime);

            TextView ghurub = (TextView) rootView.findViewById(R.id.ghurub_time);
            exactTime = PrayerTimes.getExactPrayerTime(day, PrayerTimes.MAGHRIB);
            ghurub.setText(exactTime);

            TextView maghrib = (TextView) rootView.findViewById(R.id.maghrib_time);
            exactTime = PrayerTimes.getExactPrayerTime(day, PrayerTimes.SHEA);
            maghrib.setText(exactTime);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the day so the times follow the calendar when the fragment comes back on a
        // later day.
        int day = Calendar.getInstance().get(Calendar.DATE);
        setTimes(day);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard still open on this view's window.
        imm.hideSoftInputFromWindow(getView().getWindowToken(),0);
    }
}
