/*
 * Starts MainActivity as on a phone in the Tehran time zone against a local prayer-times server.
 * It then checks the stored place, the cached month and the shown fajr time, and that a later
 * failing fetch leaves the cache as it was. A second test checks that section 2 opens the Settings
 * page.
 */
package ralretro.com.rezatime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.TimeZone;

import prayerservice.PrayerTimesService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startStoresThePlaceFetchesItsMonthAndShowsTodaysTimes() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is global to the JVM, so it is restored in finally even when an
        // assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        try {
            startInTehran();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Tehran is at GMT+3:30 all year, so the month is asked for at 3.5 hours. */
    private void startInTehran() throws Exception {
        PrayerTimesService service = Launcher.host(35.6892, 51.3890);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Launcher.awaitFetch();
        controller.pause().resume();
        // Stopped once the month is cached; the later fetch goes to a different server.
        service.stop();

        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.ralretro.rezatime", Context.MODE_PRIVATE);
        // Raw long bits decode to the exact doubles, so the delta is 0.
        assertEquals(35.6892, Double.longBitsToDouble(settings.getLong("latitude1", 0)), 0);
        assertEquals(51.3890, Double.longBitsToDouble(settings.getLong("longitude1", 0)), 0);
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, so the stored month is one higher: March is stored as 3.
        assertEquals(now.get(Calendar.MONTH) + 1, settings.getInt("month", 0));
        // Matching the server's output for 3.5 shows that the request carried the zone's offset in
        // hours.
        assertEquals(PrayerTimesService.month(35.6892, 51.3890, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                3.5), settings.getString("result", ""));

        TextView fajr = controller.get().findViewById(R.id.fajr_time);
        assertEquals(PrayerTimes.getExactPrayerTime(now.get(Calendar.DATE), PrayerTimes.FAJR), fajr.getText().toString());
        // Times are H:mm, with one or two hour digits.
        assertTrue(fajr.getText().toString().matches("\\d{1,2}:\\d\\d"));

        // A later fetch answered with an error page keeps the cached month.
        String cached = settings.getString("result", "");
        // Port 0 picks a free loopback port.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] page = "<html>Service Unavailable</html>".getBytes();
            exchange.sendResponseHeaders(503, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        failing.start();
        System.setProperty("rezatime.server", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        // Runs the request inline during getPrayTimes; idling then delivers its result on the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PrayerTimes.getPrayTimes();
        shadowOf(Looper.getMainLooper()).idle();
        failing.stop(0);
        assertEquals(cached, settings.getString("result", ""));
    }

    @Test
    public void sectionTwoOpensSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("section", 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Section 2 selects the third page, and the enable switch being shown proves that Settings
        // is laid out.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(activity.findViewById(R.id.enable_switch).isShown());
    }
}
