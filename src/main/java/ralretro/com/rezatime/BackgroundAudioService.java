/*
 * Plays a prayer-time audio resource from a service and shows a notification whose button switches
 * between audible and silent. Each start intent carries an action string. The start action from
 * AdanAPI.playTrack plays the named raw resource, the mute and unmute actions come from the
 * notification button, and the stop action ends the service. Mute state is kept in shared
 * preferences under isMute through AdanAPI.mute. The paths that finish or silence playback call
 * startScheduledAlarms so the next alarm is queued.
 */
package ralretro.com.rezatime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

public class BackgroundAudioService extends Service {

    /**
     * Static, so the player is shared across service instances; onDestroy stops it, releases it
     * and sets it back to null.
     */
    private static MediaPlayer player;
    private static final String TAG = "RalreTroTAG";
    public static final String STARTFOREGROUND_ACTION = "com.truiton.foregroundservice.action.startforeground";
    public static final String STOPFOREGROUND_ACTION = "com.truiton.foregroundservice.action.stopforeground";
    public static final String MUTE_ACTION = "com.truiton.foregroundservice.action.mute";
    public static final String UNMUTE_ACTION = "com.truiton.foregroundservice.action.startinthemiddle";
    public static final String MAIN_ACTION = "com.truiton.foregroundservice.action.main";
    public static final int FOREGROUND_SERVICE=101;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AdanAPI adan = new AdanAPI(this);
        // A missing preference counts as muted.
        boolean isMute = getSharedPreferences("com.ralretro.rezatime",MODE_PRIVATE).getBoolean("isMute", true);
        // START_STICKY lets the system restart the service with a null intent, and this check
        // ignores that case.
        if (intent!=null) {
            if(intent.getAction()!=null) {
                if (intent.getAction().equals(MAIN_ACTION)) {
                    // The main action works as a toggle: when muted it plays the track audibly and
                    // then runs unMute, otherwise it runs mute.
                    if (isMute) {
                        startAction(intent, false);
                        unMute();
                    } else mute();

                } else if (intent.getAction().equals(STARTFOREGROUND_ACTION)) {
                    startAction(intent,isMute);

                } else if (intent.getAction().equals(STOPFOREGROUND_ACTION)) {
                    // Drops the notification, queues the next alarm, then stops the service.
                    stopForeground(true);
                    adan.startScheduledAlarms();
                    stopSelf();

                } else if (intent.getAction().equals(MUTE_ACTION)) {
                    mute();

                } else if (intent.getAction().equals(UNMUTE_ACTION)) {
                    unMute();
                }
            }
        }
        return START_STICKY;
    }

    public void startAction(Intent intent,boolean isMute){
        AdanAPI adan = new AdanAPI(this);
        String fileName = intent.getStringExtra("filename");
        Log.i(TAG, "Received Start Foreground Intent ");

        String button;
        int ic ;
        Intent mutePlayIntent = new Intent(this, BackgroundAudioService.class);
        // The button offers the opposite of the current state: a muted track shows UnMute, an
        // audible one shows Mute.
        if(isMute){
            button ="UnMute";
            ic=android.R.drawable.ic_media_play;
            mutePlayIntent.setAction(UNMUTE_ACTION);
        }
        else {
            button ="Mute";
            ic=android.R.drawable.stat_notify_call_mute;
            mutePlayIntent.setAction(MUTE_ACTION);
        }


        // The filename is copied so that the button's intent still names the same track.
        mutePlayIntent.putExtra("filename", fileName);
        // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent for this service, so the button
        // always carries the current action and filename.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,mutePlayIntent,PendingIntent.FLAG_CANCEL_CURRENT );

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                .setTicker("")
                .setContentText(fileName)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(!isMute)
                .addAction(ic,
                        button, pendingIntent).build();
        // Audible playback runs in the foreground with an ongoing notification; muted playback
        // never calls startForeground.
        if (!isMute) {
            startForeground(FOREGROUND_SERVICE, notification);
        }
        else{
            // A muted azan track is not played. The notification is posted under id 1000, which
            // unMute later cancels, and the next alarm is queued.
            if (fileName.equals("azan")){
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(1000,notification);
                adan.startScheduledAlarms();
                return;
            }
        }
        // fileName must match a resource name under res/raw, without an extension.
        String uriPath = "android.resource://" + getPackageName() + "/raw/"+fileName;
        Uri uri = Uri.parse(uriPath);

        player = MediaPlayer.create(this,uri);

        try{
            player.setLooping(false);
            player.setVolume(100,100);
            // Muted tracks other than azan still play at volume 0, so completion still fires and
            // queues the next alarm.
            if(!isMute)player.setVolume(100, 100);
            else player.setVolume(0, 0);
            player.start();
            // On completion the player is released, the notification is dropped and the next alarm
            // is queued.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onDestroy();
                    stopForeground(true);
                    adan.startScheduledAlarms();
                }
            });

        }catch(Exception e){
            Toast.makeText(this, "Error Playing File", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Saves the muted state, drops the notification, queues the next alarm and ends the service.
     */
    public void mute(){
        AdanAPI adan = new AdanAPI(this);
        adan.mute(true);
        stopForeground(true);
        adan.startScheduledAlarms();
        stopSelf();
    }

    /**
     * Saves the unmuted state, clears the muted notification with id 1000, cancels the pending
     * alarm and any playback, then opens MainActivity at section 2 in a new task.
     */
    public void unMute(){
        AdanAPI adan = new AdanAPI(this);
        adan.mute(false);
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1000);
        i.putExtra("section",2);
        stopForeground(true);
        adan.cancelAll();
        startActivity(i);
    }

    @Override
    public void onDestroy() {
        if(player!=null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }
}
