/*
 * On create, takes the last known location (GPS first, then network), saves its latitude and
 * longitude as raw long bits in the "com.ralretro.rezatime" preferences, and hands them to
 * PrayerTimes, which starts the month's request. The pager is built whether or not a location was
 * found, so every page opens even with nothing stored or fetched.
 */
package ralretro.com.rezatime;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Stores the device's last known location, asks for this month's prayer times there, and pages
 * through the Times, Qibla and Settings screens, opening at the "section" extra.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set on every create, even with no location; PrayerTimes reads its cached month from
        // preferences through this context, as the lookups in TimesAndQiblaTest show.
        PrayerTimes.setContext(this);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The network fix is asked for only when GPS has none; with neither, nothing is stored and
        // no request is made.
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            // Stored as the long bit patterns that QiblaFragment reads back.
            getSharedPreferences("com.ralretro.rezatime", MODE_PRIVATE).edit()
                    .putLong("latitude1", Double.doubleToRawLongBits(location.getLatitude()))
                    .putLong("longitude1", Double.doubleToRawLongBits(location.getLongitude()))
                    .commit();
            PrayerTimes.setData(location.getLatitude(), location.getLongitude());
            // The result lands later: the tests poll the main looper until the month is cached.
            PrayerTimes.getPrayTimes();
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) return TimesFragment.newInstance();
                if (position == 1) return QiblaFragment.newInstance();
                return SettingsFragment.newInstance();
            }

            @Override
            public int getCount() {
                // Must match the three entries in the titles array below; a fourth page would
                // index past that array.
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                int[] titles = {R.string.title_times, R.string.title_qibla, R.string.title_settings};
                return getString(titles[position]);
            }
        });
        // Defaults to the Times page; the tests pass 1 for the Qibla page and 2 for Settings.
        pager.setCurrentItem(getIntent().getIntExtra("section", 0));
    }
}
