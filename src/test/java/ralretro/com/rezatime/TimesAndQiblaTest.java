/*
 * Robolectric tests of reading the cached month and of the Times and Qibla pages. They cover a
 * lookup on hand-written JSON, the Times page filling from the cache on resume, and the Qibla
 * compass turning as orientation events arrive. Each test starts from empty preferences, so only
 * what it writes is cached.
 */
package ralretro.com.rezatime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimesAndQiblaTest {

    private final SharedPreferences settings = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.ralretro.rezatime", Context.MODE_PRIVATE);

    @Test
    public void lookupAddsFifteenMinutesForSheaAndAnswersNullWhenAbsent() {
        PrayerTimes.setContext(RuntimeEnvironment.getApplication());
        // With no "result" stored, the lookup answers null.
        assertNull(PrayerTimes.getExactPrayerTime(5, PrayerTimes.FAJR));

        settings.edit().putString("result", "{\"5\":{\"fajr\":\"4:07\",\"maghrib\":\"18:50\"},\"6\":{\"maghrib\":\"18:20\"}}").commit();
        assertEquals("4:07", PrayerTimes.getExactPrayerTime(5, PrayerTimes.FAJR));
        // SHEA is maghrib plus 15 minutes: day 5 gives 18:50 + 15 = 19:05, and day 6 gives 18:35.
        assertEquals("19:05", PrayerTimes.getExactPrayerTime(5, PrayerTimes.SHEA));
        assertEquals("18:35", PrayerTimes.getExactPrayerTime(6, PrayerTimes.SHEA));
        assertNull(PrayerTimes.getExactPrayerTime(7, PrayerTimes.FAJR));
        // Day 7 is missing and day 6 has no fajr, so both answer null.
        assertNull(PrayerTimes.getExactPrayerTime(6, PrayerTimes.FAJR));
    }

    @Test
    public void timesScreenShowsTodaysCachedTimesOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(new SimpleDateFormat("EEEE dd MMMM yyyy").format(new Date()),
                ((TextView) activity.findViewById(R.id.today)).getText().toString());
        // No location was set, so nothing is fetched and the field stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.fajr_time)).getText().toString());

        settings.edit().putString("result", "{\"" + Calendar.getInstance().get(Calendar.DATE) + "\":{\"fajr\":\"4:07\","
                + "\"sunrise\":\"5:40\",\"zuhr\":\"11:55\",\"asr\":\"15:10\",\"maghrib\":\"18:50\",\"isha\":\"20:05\"}}").commit();
        // The page reads the cache again on resume.
        controller.pause().resume();
        int[] fields = {R.id.fajr_time, R.id.sunrise_time, R.id.zuhur_time, R.id.ghurub_time, R.id.maghrib_time};
        // ghurub_time shows maghrib as given and maghrib_time shows it plus 15; asr and isha are
        // not read here.
        String[] expected = {"4:07", "5:40", "11:55", "18:50", "19:05"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(expected[i], ((TextView) activity.findViewById(fields[i])).getText().toString());
        }
    }

    @Test
    public void qiblaCompassTurnsByEachHeadingFromTheStoredPlace() throws Exception {
        // The host's GPS fix is what MainActivity saves as latitude1 and longitude1 for the Qibla
        // page.
        Launcher.host(35.6892, 51.3890).stop();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An orientation sensor is added so that the Qibla page has one to listen to.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("section", 1);
        // Section 1 opens the Qibla page.
        ImageView compass = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.qiblaCompass);

        Location user = new Location("user");
        user.setLatitude(35.6892);
        user.setLongitude(51.3890);
        Location qibla = new Location("qibla");
        qibla.setLatitude(21);
        qibla.setLongitude(39);
        // The expected bearing is computed the same way, from the stored place to the point 21,
        // 39.
        float bearing = user.bearingTo(qibla);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {10.2f, 0, 0}).build());
        // Heading 10.2 counts as 10, so the target angle is -heading + 90 + bearing + 180, which
        // is 260 + bearing.
        assertEquals(-10 + 90 + bearing + 180, (float) ReflectionHelpers.getField(compass.getAnimation(), "mToDegrees"), 0.001);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {30f, 0, 0}).build());
        Animation second = compass.getAnimation();
        // Each rotation starts where the last one ended: from 260 + bearing to 240 + bearing.
        assertEquals(-10 + 90 + bearing + 180, (float) ReflectionHelpers.getField(second, "mFromDegrees"), 0.001);
        assertEquals(-30 + 90 + bearing + 180, (float) ReflectionHelpers.getField(second, "mToDegrees"), 0.001);
    }
}
