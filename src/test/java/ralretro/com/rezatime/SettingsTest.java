/*
 * Robolectric tests of the Settings page, opened by starting MainActivity with section 2.
 * cacheMonth() writes a made-up month into the "result" preference before opening. schedule()
 * reads back the "prayer_times" file that scheduling writes and pairs each name with its time, so
 * tests can check what was queued after switches, checkboxes and delay fields change.
 */
package ralretro.com.rezatime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("com.ralretro.rezatime", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Caches a month in which day d has fajr 4:d, zuhr 12:d and maghrib 23:d, so SHEA is 23:d+15. */
    private void cacheMonth() {
        // For day 5 this writes "5":{"fajr":"4:05","zuhr":"12:05","maghrib":"23:05"}; on day 31
        // SHEA is 23:46, so no time crosses midnight.
        StringBuilder month = new StringBuilder("{");
        for (int d = 1; d <= Calendar.getInstance().getActualMaximum(Calendar.DATE); d++) {
            String mm = (d < 10 ? "0" : "") + d;
            month.append(d > 1 ? "," : "").append("\"").append(d).append("\":{\"fajr\":\"4:").append(mm)
                    .append("\",\"zuhr\":\"12:").append(mm).append("\",\"maghrib\":\"23:").append(mm).append("\"}");
        }
        // commit writes at once, so the page reads this month when it opens.
        settings.edit().putString("result", month.append("}").toString()).commit();
    }

    private MainActivity openSettings() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("section", 2);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The stored schedule as times and names, the head's time being the one the alarm is set at. */
    private List<Object[]> schedule() throws Exception {
        // Names sit on alternate lines, each followed by the next entry's time; the first entry
        // has no time line, so its time comes from the armed alarm. For example "azan", t,
        // "sabah_doa" gives (alarm, azan) and (t, sabah_doa).
        BufferedReader reader = new BufferedReader(new InputStreamReader(app.openFileInput("prayer_times")));
        List<Object[]> entries = new ArrayList<>();
        long time = alarms.peekNextScheduledAlarm().triggerAtTime;
        for (String name; (name = reader.readLine()) != null; ) {
            entries.add(new Object[] {time, name});
            String next = reader.readLine();
            // A name with no time after it ends the schedule.
            if (next == null) break;
            time = Long.parseLong(next);
        }
        return entries;
    }

    @Test
    public void settingsScreenStoresChoicesAndReschedules() throws Exception {
        cacheMonth();
        MainActivity activity = openSettings();
        int[] boxes = {R.id.fajr_quraan, R.id.fajr_azan, R.id.fajr_doa, R.id.zuhur_quraan, R.id.zuhur_azan,
                R.id.zuhur_doa, R.id.maghrib_quraan, R.id.maghrib_azan, R.id.maghrib_doa};
        // All nine boxes start checked, and the fajr delay shows 0 when nothing was stored.
        for (int box : boxes) assertTrue(((CheckBox) activity.findViewById(box)).isChecked());
        EditText fajrDelay = activity.findViewById(R.id.fajr_delay);
        assertEquals("0", fajrDelay.getText().toString());

        Switch enable = activity.findViewById(R.id.enable_switch);
        // Turning the switch off clears the alarms and stores isEnabled false.
        enable.setChecked(false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(settings.getBoolean("isEnabled", true));

        // Clicking fajr_quraan turns scheduling back on: the switch is checked again, fajrQuraan
        // alone turns false, one alarm is armed and no fatiha_quran entry is queued.
        activity.findViewById(R.id.fajr_quraan).performClick();
        assertTrue(enable.isChecked());
        assertTrue(settings.getBoolean("isEnabled", false));
        assertFalse(settings.getBoolean("fajrQuraan", true));
        assertTrue(settings.getBoolean("maghribDoaa", false));
        assertEquals(1, alarms.getScheduledAlarms().size());
        for (Object[] entry : schedule()) assertFalse("fatiha_quran".equals(entry[1]));

        fajrDelay.setText("3");
        ((EditText) activity.findViewById(R.id.zuhur_delay)).setText("7");
        // Clearing the field leaves the stored 3 in place, so empty text is not saved.
        fajrDelay.setText("");
        assertEquals(3, settings.getInt("fajrDelay", 0));
        assertEquals(7, settings.getInt("zuhurDelay", 0));
        // Each supplication follows its azan by 4400 * 60 ms plus the delay in minutes.
        List<Object[]> entries = schedule();
        // Checks each sabah_doa and aman_doa entry against the one before it: 264000 + 180000 =
        // 444000 ms and 264000 + 420000 = 684000 ms.
        for (int i = 1; i < entries.size(); i++) {
            long after = (Long) entries.get(i)[0] - (Long) entries.get(i - 1)[0];
            if (entries.get(i)[1].equals("sabah_doa")) assertEquals(264000 + 3 * 60000, after);
            if (entries.get(i)[1].equals("aman_doa")) assertEquals(264000 + 7 * 60000, after);
        }

        ((Switch) activity.findViewById(R.id.mute_switch)).setChecked(true);
        assertTrue(settings.getBoolean("isMute", false));
    }

    @Test
    public void schedulingQueuesEachDaysOwnTimesFromNowOnInOrder() throws Exception {
        cacheMonth();
        openSettings();
        Calendar now = Calendar.getInstance();
        List<Object[]> entries = schedule();
        assertFalse(entries.isEmpty());
        // Starting from now makes every queued time at least now and no earlier than the one
        // before it.
        long previous = now.getTimeInMillis();
        for (Object[] entry : entries) {
            long time = (Long) entry[0];
            assertTrue(time >= previous);
            previous = time;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(time);
            // Nothing is queued past the current month.
            assertEquals(now.get(Calendar.MONTH), at.get(Calendar.MONTH));
            if (entry[1].equals("azan")) {
                // Day 12 gives azans at 4:12, 12:12 and 23:27, the last being maghrib 23:12 plus
                // 15.
                assertEquals(at.get(Calendar.DATE) + (at.get(Calendar.HOUR_OF_DAY) == 23 ? 15 : 0), at.get(Calendar.MINUTE));
            }
        }
        // With times to queue, opening the page leaves a toast made of the enabled and isEnabled
        // strings.
        assertEquals(app.getString(R.string.enabled) + app.getString(R.string.isEnabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyScheduleEndsInANotificationThatOpensTheApp() {
        openSettings();
        // With no cached month nothing is armed; one notification says no times are left, and its
        // tap intent opens MainActivity.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.app_name), shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals(app.getString(R.string.no_times_left), shadowOf(posted.get(0)).getContentText().toString());
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // No toast is shown, unlike in the scheduled case.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
