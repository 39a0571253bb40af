/*
 * Schedules prayer-time audio through one private file whose lines alternate between epoch
 * milliseconds and audio resource names. Callers queue pairs with addAdanTime, then saveAdanTimes
 * writes the pairs that are still in the future and schedules the first. Each startScheduledAlarms
 * call removes one time line and sets the alarm. Each playTrack call, run by AlarmReceiver when
 * the alarm fires, removes the name line that follows and starts BackgroundAudioService, which
 * calls startScheduledAlarms again when playback ends or is stopped. The two readers must
 * therefore alternate, or times and names fall out of step.
 */
package ralretro.com.rezatime;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Facilitate uses of prayer times
 */

public class AdanAPI {

    private final Context context;
    /**
     * times and fileNames are parallel lists: index i of one belongs with index i of the other,
     * and addAdanTime keeps them the same length.
     */
    private ArrayList<Calendar> times = new ArrayList<>();
    private ArrayList<String> fileNames = new ArrayList<>();
    private PendingIntent pendingIntent;

    /**
     * Initializes an AdanAPI object.
     * @param ctx application's context
     */
    public AdanAPI(Context ctx){
        context = ctx;
        Intent alarmIntent = new Intent(ctx, AlarmReceiver.class);
        // Request code 0 and an AlarmReceiver intent with no extras give every instance an equal
        // PendingIntent, so cancelAll on a fresh instance cancels an alarm that another instance
        // set.
        pendingIntent = PendingIntent.getBroadcast(ctx, 0, alarmIntent, 0);
    }

    /**
     * Adds the given time and fileName to the ArrayLists.
     * @param time the object indicates a time
     * @param fileName the name of the file
     */
    public void addAdanTime(Calendar time, String fileName){
        times.add(time);
        fileNames.add(fileName);
    }

    /**
     * Stores passed times somewhere in the phone for future use.
     * */
    public void saveAdanTimes(){

        try {
            String fileName = "prayer_times";
            // MODE_PRIVATE replaces any earlier list instead of appending to it.
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            // Each entry is written as two lines, millis then name. Entries earlier than the
            // current time, read at the moment each is checked, are dropped, so the file holds
            // only upcoming alarms in the order they were added.
            for (int i = 0; i < times.size(); i++){
                long mills = times.get(i).getTimeInMillis();
                if (mills >= Calendar.getInstance().getTimeInMillis()) {
                    String entry = mills + "\n" + fileNames.get(i) + "\n";
                    fos.write(entry.getBytes());
                }
            }
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even if writing failed, and removes the first stored time straight away.
        startScheduledAlarms();
    }

    /**
     * Schedules the next alarm according to stored times.
     * */
    public void startScheduledAlarms() {
        // If the file cannot be opened, mills stays 0 and the alarm below is still set with that
        // value.
        long mills = 0;
        InputStream inStream = null;
        String fileName = "prayer_times";

        try {
            inStream = context.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (inStream != null) {
            InputStreamReader inputReader = new InputStreamReader(inStream);
            BufferedReader buffReader = new BufferedReader(inputReader);
            String temp;
            try {
                temp = buffReader.readLine();
                // An empty file means the queue is used up: the user is notified and no alarm is
                // set.
                if (temp == null) {
                    buffReader.close();
                    lastNotification();
                    return;
                }
                // The first line is taken as the alarm time. Everything after it, starting with
                // that alarm's audio name, is written back, so playTrack finds the name first.
                mills = Long.parseLong(temp);
                String rest = "";
                // Lines are joined again with a newline, so the rewritten file keeps the same
                // two-line layout without the removed time.
                while ((temp = buffReader.readLine()) != null) {
                    rest += temp + "\n";
                }
                buffReader.close();

                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(rest.getBytes());
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set replaces any earlier alarm for the same PendingIntent, so only one prayer alarm is
        // pending at a time.
        manager.set(AlarmManager.RTC_WAKEUP, mills, pendingIntent);

        Calendar output = Calendar.getInstance();
        output.setTimeInMillis(mills);
        String toBeDisplayed = context.getResources().getString(R.string.enabled)+context.getString(R.string.isEnabled);
        Toast.makeText(context, toBeDisplayed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called when no stored prayer times remain.
     */
    public void lastNotification(){
        // Tapping the notification opens MainActivity. Id 1001 keeps it apart from the service's
        // notification ids, and auto-cancel removes it on tap.
        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.no_times_left))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1001, notification);
    }

    /**
     * Cancels all possible Adan notifications.
     */
    public void cancelAll(){
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
        // Also stops any track already playing, because cancelling the alarm only affects future
        // ones.
        stopTrack();
    }

    /**
     * Finds and plays the file from storage using background service.
     * */
    public void playTrack(){
        Intent svc = new Intent(context, BackgroundAudioService.class);
        svc.setAction(BackgroundAudioService.STARTFOREGROUND_ACTION);

        String fileName = "prayer_times";
        InputStream inStream = null;
        try {
            inStream = context.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (inStream != null) {
            InputStreamReader inputReader = new InputStreamReader(inStream);
            BufferedReader buffReader = new BufferedReader(inputReader);
            String temp,toBePlayed;
            try {
                // This is the name line that startScheduledAlarms left at the head of the file; it
                // becomes the service's filename extra.
                toBePlayed = buffReader.readLine();
                String rest = "";
                while ((temp = buffReader.readLine()) != null) {
                    rest += temp + "\n";
                }
                buffReader.close();

                // The file is rewritten before the service starts, so the next
                // startScheduledAlarms sees the following time line.
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(rest.getBytes());
                fos.close();
                svc.putExtra("filename", toBePlayed);
                context.startService(svc);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stops whatever being played in background service.
     */
    public void stopTrack() {

        Intent svc = new Intent(context, BackgroundAudioService.class);
        svc.setAction(BackgroundAudioService.STOPFOREGROUND_ACTION);
        // stopService ends the service, whose onDestroy stops and releases the player.
        context.stopService(svc);
    }

    /**
     * Mutes or unmutes the audio
     * @param isMuted true mutes it, and false un-mutes it
     */
    public void mute(boolean isMuted){
        // Stored under isMute in the same preferences that BackgroundAudioService reads, where a
        // missing value counts as muted.
        SharedPreferences sp = context.getSharedPreferences("com.ralretro.rezatime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isMute", isMuted);
        editor.apply();
    }
}
