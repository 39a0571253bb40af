/*
 * Sets up the host side that the tests share. host() points PrayerTimes at a local prayer-times
 * server, gives the device a GPS fix and registers the raw sounds, and awaitFetch() waits for the
 * month to reach the cache. AlarmTest, StartTest and TimesAndQiblaTest call these as well. start()
 * launches MainActivity, then shows each page in turn and walks its fragment's views, printing
 * text, checkbox states and a marker for images.
 */
package ralretro.com.rezatime;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import prayerservice.PrayerTimesService;

/**
 * The start command (mvn -q test -Dtest=Launcher -Dlatitude=.. -Dlongitude=..): does the host's part
 * that a phone would do, launches MainActivity and prints the text that its three screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Starts the prayer-times stand-in and points the app at it, gives the device a last known
     * location and registers each raw sound with the media player.
     */
    static PrayerTimesService host(double latitude, double longitude) throws Exception {
        PrayerTimesService service = new PrayerTimesService();
        System.setProperty("rezatime.server", service.url());
        Application app = RuntimeEnvironment.getApplication();
        // Gives the app the fine-location permission that GPS lookups need.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Only GPS gets a fix, and MainActivity asks GPS first, so it takes this one.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        for (String sound : new String[] {"fatiha_quran", "three_mix_quran", "qiyama_quran", "azan",
                "sabah_doa", "aman_doa", "toba_doa"}) {
            // 1000 ms long with no preparation delay, which AlarmTest relies on when it idles 2 s
            // for a track to end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ralretro.com.rezatime/raw/" + sound),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return service;
    }

    /** Runs the main looper until the month's fetch has landed in the cache, for at most 10 s. */
    static void awaitFetch() throws InterruptedException {
        // 200 polls of 50 ms give the 10 s; a filled day 1 fajr shows the month arrived. On
        // timeout it just returns, leaving the caller's assertions to fail.
        for (int i = 0; i < 200 && PrayerTimes.getExactPrayerTime(1, PrayerTimes.FAJR) == null; i++) {
            Thread.sleep(50);
            // Idling lets the request's result be delivered on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        // Defaults to 35.6892, 51.3890 when the properties are absent.
        PrayerTimesService service = host(Double.parseDouble(System.getProperty("latitude", "35.6892")),
                Double.parseDouble(System.getProperty("longitude", "51.3890")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitFetch();
        // Pausing and resuming makes the Times page reread the month that is now cached.
        controller.pause().resume();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        Class<?>[] screens = {TimesFragment.class, QiblaFragment.class, SettingsFragment.class};
        for (int page = 0; page < screens.length; page++) {
            pager.setCurrentItem(page);
            // Lets the pager attach the page's fragment before its views are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + pager.getAdapter().getPageTitle(page));
            for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
                // The manager also holds neighbouring pages, so only the fragment of the current
                // page's class is printed.
                if (fragment.getClass() == screens[page]) print(fragment.getView());
            }
        }
        service.stop();
    }

    private static void print(View view) {
        // CompoundButton is tested before TextView because it is one; views of other kinds, such
        // as the ad banner, print nothing.
        if (view instanceof CompoundButton) {
            System.out.println((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            System.out.println("[compass image]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
