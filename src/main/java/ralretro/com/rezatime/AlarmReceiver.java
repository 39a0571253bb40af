/*
 * When the scheduled alarm fires, starts playback of the next queued track through
 * AdanAPI.playTrack.
 */
package ralretro.com.rezatime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AdanAPI adan = new AdanAPI(context);
        adan.playTrack();
    }
}
