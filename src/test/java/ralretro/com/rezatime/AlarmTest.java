/*
 * Robolectric tests of the alarm path: setup stores three timed sounds through AdanAPI. Each test
 * fires the armed alarm, checks the intent that reaches BackgroundAudioService and runs that
 * service with it. It then reads the mute flag, the notifications and which alarm is armed next.
 * Every time is an offset from inAnHour, so the entries sit at +1 h, +2 h and +3 h from
 * construction, and the expected next alarms are inAnHour plus 3600000 or 7200000 ms.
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
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("com.ralretro.rezatime", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Fixed when JUnit builds the instance for each test, so schedule() and the assertions share
     * one base.
     */
    private final long inAnHour = System.currentTimeMillis() + 3600000;

    /** Schedules an azan in an hour, a supplication an hour later and an azan after it, as SettingsFragment does. */
    @Before
    public void schedule() throws Exception {
        // Only the host setup is wanted here, so its service is stopped at once; the sounds it
        // registers, each 1000 ms long, let the player prepare and finish them.
        Launcher.host(0, 0).stop();
        AdanAPI adan = new AdanAPI(app);
        String[] names = {"azan", "sabah_doa", "azan"};
        for (int i = 0; i < names.length; i++) {
            Calendar time = Calendar.getInstance();
            // For i = 2 this is inAnHour + 7200000, the second azan.
            time.setTimeInMillis(inAnHour + i * 3600000L);
            adan.addAdanTime(time, names[i]);
        }
        // Saving arms an alarm for the first entry, which fireAlarm then fires.
        adan.saveAdanTimes();
    }

    /** Delivers the armed alarm as Android does and returns the intent that AlarmReceiver started the service with. */
    private Intent fireAlarm(String sound) {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling delivers the broadcast, so AlarmReceiver runs and starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundAudioService.STARTFOREGROUND_ACTION, started.getAction());
        assertEquals(sound, started.getStringExtra("filename"));
        return started;
    }

    private ShadowService start(Intent intent) {
        // One start command with flags 0 and start id 1; the shadow lets tests read the foreground
        // notification and whether the service stopped itself.
        return shadowOf(Robolectric.buildService(BackgroundAudioService.class, intent).create().startCommand(0, 1).get());
    }

    /** The intent that a notification's button sends. */
    private Intent button(Notification notification) {
        // Tests start the service with this intent directly instead of sending the PendingIntent.
        return shadowOf(notification.actions[0].actionIntent).getSavedIntent();
    }

    @Test
    public void unmutedAlarmPlaysItsSoundInTheForegroundThenArmsTheNext() {
        new AdanAPI(app).mute(false);
        ServiceController<BackgroundAudioService> controller = Robolectric.buildService(BackgroundAudioService.class, fireAlarm("azan"));
        ShadowService service = shadowOf(controller.create().startCommand(0, 1).get());
        assertEquals("Mute", service.getLastForegroundNotification().actions[0].title.toString());
        MediaPlayer player = ReflectionHelpers.getStaticField(BackgroundAudioService.class, "player");
        assertTrue(player.isPlaying());
        // Calls on a released player throw, as on a phone.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertEquals(DataSource.toDataSource("android.resource://ralretro.com.rezatime/raw/azan"), shadowOf(player).getDataSource());
        // While the sound plays, no alarm is armed yet.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Each sound was registered as 1000 ms long, so 2 s lets the track end; only then is the
        // sabah_doa entry, one hour after the first, armed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(inAnHour + 3600000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // Stopped later, after the track has ended and released its player.
        controller.destroy();
    }

    @Test
    public void mutedAzanPostsAnUnmuteButtonThatCancelsAndOpensSettings() {
        // With no mute(false) call the service takes the muted path: no foreground notification, a
        // plain one with id 1000, and the next alarm armed at once.
        ShadowService service = start(fireAlarm("azan"));
        assertNull(service.getLastForegroundNotification());
        Notification posted = shadowOf(notifications).getNotification(1000);
        assertEquals("UnMute", posted.actions[0].title.toString());
        assertEquals(inAnHour + 3600000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Pressing UnMute clears the flag, cancels notification 1000 and the armed alarm, stops
        // the service and opens MainActivity on section 2, the Settings page.
        start(button(posted));
        assertFalse(settings.getBoolean("isMute", true));
        assertNull(shadowOf(notifications).getNotification(1000));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(BackgroundAudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("section", 0));
    }

    @Test
    public void muteAndStopArmTheNextAlarmAndStop() {
        new AdanAPI(app).mute(false);
        ShadowService playing = start(fireAlarm("azan"));
        // The Mute button on the playing notification sets the flag, stops the service and arms
        // the next entry.
        ShadowService muted = start(button(playing.getLastForegroundNotification()));
        assertTrue(settings.getBoolean("isMute", false));
        assertTrue(muted.isStoppedBySelf());
        assertEquals(inAnHour + 3600000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // That armed entry is sabah_doa; the stop action on it arms the third entry, two hours
        // after the first.
        start(fireAlarm("sabah_doa"));
        ShadowService stopped = start(new Intent(app, BackgroundAudioService.class).setAction(BackgroundAudioService.STOPFOREGROUND_ACTION));
        assertTrue(stopped.isStoppedBySelf());
        assertEquals(inAnHour + 7200000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void mainActionFlipsMute() {
        fireAlarm("azan");
        Intent main = new Intent(app, BackgroundAudioService.class).setAction(BackgroundAudioService.MAIN_ACTION);
        // MAIN_ACTION flips isMute on each start and opens MainActivity, leaving the armed alarm
        // at the next entry.
        start(main);
        assertFalse(settings.getBoolean("isMute", true));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        start(main);
        assertTrue(settings.getBoolean("isMute", false));
        assertEquals(inAnHour + 3600000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
