/*
 * Lets the user choose, for three prayers, whether a Quran recitation, the azan and a doaa should
 * play, and set a delay in minutes for each doaa, then turns those choices into alarms.
 * onCreateView binds the views, restores their state from the shared preferences, wires the mute
 * and enable switches and the delay watcher, and schedules at once when enabled. scheduleTimes
 * walks from today's day of the month to 31, builds three times per prayer from PrayerTimes, hands
 * the ticked ones to AdanAPI and saves them at the end. Every callback writes through the one
 * shared editor, and scheduling reads checkbox state straight from rootView, so the view must
 * already be inflated.
 */
package ralretro.com.rezatime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

/**
 * Registered as the click listener for all nine checkboxes and the three delay fields, so onClick
 * handles every one of them the same way.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    Location userLocation;

    /**
     * Kept after onCreateView so scheduleTimes and onClick can look up the checkboxes and the
     * enable switch again; both need the view to have been created first.
     */
    private View rootView;

    //Fajr
    private CheckBox fajrQuraan;
    private CheckBox fajrAzan;
    private CheckBox fajrDoaa;
    /**
     * Holds whole minutes. It takes part in onClick as well as in the shared text watcher.
     */
    private EditText fajrDelay;

    //Zuhur
    private CheckBox zuhurQuraan;
    private CheckBox zuhurAzan;
    private CheckBox zuhurDoaa;
    private EditText zuhurDelay;

    //Maghrib
    private CheckBox maghribQuraan;
    private CheckBox maghribAzan;
    private CheckBox maghribDoaa;
    private EditText maghribDelay;

    SharedPreferences userSettings;

    /**
     * One editor is shared by the switch listeners, the text watcher and saveSettings; apply
     * writes asynchronously and commit synchronously, and either one flushes everything staged on
     * the editor so far.
     */
    SharedPreferences.Editor settingsEditor;

    /**
     * Builds the fragment with an empty argument bundle; no arguments are read back in the shown
     * code.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        fajrQuraan = (CheckBox) rootView.findViewById(R.id.fajr_quraan);
        fajrAzan = (CheckBox) rootView.findViewById(R.id.fajr_azan);
        fajrDoaa = (CheckBox) rootView.findViewById(R.id.fajr_doa);

        fajrDelay = (EditText) rootView.findViewById(R.id.fajr_delay);
        fajrDelay.setOnClickListener(this);

        fajrQuraan.setOnClickListener(this);
        fajrAzan.setOnClickListener(this);
        fajrDoaa.setOnClickListener(this);

        zuhurQuraan = (CheckBox) rootView.findViewById(R.id.zuhur_quraan);
        zuhurAzan = (CheckBox) rootView.findViewById(R.id.zuhur_azan);
        zuhurDoaa = (CheckBox) rootView.findViewById(R.id.zuhur_doa);
        zuhurDelay = (EditText) rootView.findViewById(R.id.zuhur_delay);
        zuhurDelay.setOnClickListener(this);

        zuhurQuraan.setOnClickListener(this);
        zuhurAzan.setOnClickListener(this);
        zuhurDoaa.setOnClickListener(this);

        maghribQuraan = (CheckBox) rootView.findViewById(R.id.maghrib_quraan);
        maghribAzan = (CheckBox) rootView.findViewById(R.id.maghrib_azan);
        maghribDoaa = (CheckBox) rootView.findViewById(R.id.maghrib_doa);
        maghribDelay = (EditText) rootView.findViewById(R.id.maghrib_delay);

        maghribDelay.setOnClickListener(this);
        maghribAzan.setOnClickListener(this);
        maghribDoaa.setOnClickListener(this);
        maghribQuraan.setOnClickListener(this);

        // All settings live in the "com.ralretro.rezatime" preferences file; one shared editor is
        // reused for every write below.
        userSettings = getActivity().getSharedPreferences("com.ralretro.rezatime", Context.MODE_PRIVATE);
        settingsEditor = userSettings.edit();

        // Runs before any listener is attached below, so setting the checkboxes and delay texts
        // here neither fires the text watcher nor schedules alarms. It must also come before
        // scheduleTimes, which reads the checkbox states from the view.
        restoreSettings();

        final Switch muteSwitch = (Switch) rootView.findViewById(R.id.mute_switch);
        // Defaults to false, and the unmuted case writes false back so the key is always present
        // afterwards. The switch is set before its listener is attached, so restoring it writes
        // nothing.
        boolean isMute = userSettings.getBoolean("isMute", false);

        if (!isMute) {
            settingsEditor.putBoolean("isMute", false);
            settingsEditor.apply();
        } else {
            muteSwitch.setChecked(true);
        }

        // Only mirrors the switch into isMute; nothing is rescheduled here.
        muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    settingsEditor.putBoolean("isMute", true);
                    settingsEditor.apply();
                } else {
                    settingsEditor.putBoolean("isMute", false);
                    settingsEditor.apply();
                }
            }
        });

        final Switch enableSwitch = (Switch) rootView.findViewById(R.id.enable_switch);
        // Enabled by default, so with no stored value alarms are scheduled as soon as this view is
        // created.
        boolean isEnabled = userSettings.getBoolean("isEnabled", true);
        if (isEnabled) {
            enableSwitch.setChecked(true);
            scheduleTimes();
        } else {
            enableSwitch.setChecked(false);
        }

        // Turning off cancels through stopAdanService before storing false; turning on stores true
        // first and then reschedules.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    stopAdanService();
                    settingsEditor.putBoolean("isEnabled", false);
                    settingsEditor.apply();
                } else {
                    settingsEditor.putBoolean("isEnabled", true);
                    settingsEditor.apply();
                    scheduleTimes();
                }
            }
        });

        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

        // One watcher serves all three delay fields and re-reads all three on any edit, so a
        // change in one also re-stores the others. An empty field leaves its stored delay as it
        // was; for example, clearing the fajr field keeps the last saved fajr value while the
        // other two are stored again.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String fajrText = fajrDelay.getText().toString();
                String zuhurText = zuhurDelay.getText().toString();
                String maghribText = maghribDelay.getText().toString();

                if (fajrText.length() > 0) {
                    settingsEditor.putInt("fajrDelay", Integer.valueOf(fajrText));
                }

                if (zuhurText.length() > 0) {
                    settingsEditor.putInt("zuhurDelay", Integer.valueOf(zuhurText));
                }

                if (maghribText.length() > 0) {
                    settingsEditor.putInt("maghribDelay", Integer.valueOf(maghribText));
                }

                // Committed synchronously before scheduleTimes reads the delays back from
                // userSettings.
                settingsEditor.commit();
                scheduleTimes();
            }
        };

        fajrDelay.addTextChangedListener(watcher);
        zuhurDelay.addTextChangedListener(watcher);
        maghribDelay.addTextChangedListener(watcher);

        return rootView;
    }

    /**
     * For each remaining day this builds, per prayer, an azan time, a recitation time that ends
     * just before it and a doaa time after it, then queues the ones whose checkbox is ticked. A
     * prayer is skipped for any day on which PrayerTimes returns null.
     */
    public void scheduleTimes() {
        AdanAPI adan = new AdanAPI(getActivity());
        // The loop always runs up to 31 whatever the month's length; for a day past the month's
        // end, the lenient Calendar set below rolls into the next month.
        int day = Calendar.getInstance().get(Calendar.DATE);
        //schedule times from today to the end of the month
        for (int i=day; i<=31; i++) {
            String exactTime;

            exactTime = PrayerTimes.getExactPrayerTime(i, PrayerTimes.FAJR);

            if (exactTime != null) {
                Calendar quranTimer = Calendar.getInstance();
                Calendar azanTimer = Calendar.getInstance();
                Calendar doaaTimer = Calendar.getInstance();

                // Time strings are split on ':' into a 24-hour hour and a minute, so "04:37" gives
                // 04:37:00 on day i.
                azanTimer.set(Calendar.HOUR_OF_DAY, Integer.parseInt(exactTime.split(":")[0]));
                azanTimer.set(Calendar.MINUTE, Integer.parseInt(exactTime.split(":")[1]));
                azanTimer.set(Calendar.SECOND, 0);
                azanTimer.set(Calendar.DATE, i);

                //read the recitation's duration
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.fatiha_quran);
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());


                String songLength = metaRetriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);

                long adhkarTime = 60000; //1 minute if the duration can't be read

                // Any failure while releasing, closing or parsing leaves adhkarTime at its
                // default. Release and close run before the parse, so if either throws, the
                // measured duration is not used.
                try
                {
                    metaRetriever.release();
                    afd.close();
                    adhkarTime = Long.parseLong(songLength);
                }
                catch (Exception ex)
                {

                }

                // Only the part past whole minutes is kept. A 95000 ms recitation gives 35000 +
                // 1000 = 36000, so the recitation alarm is set 36 s before the azan, and the 60000
                // default gives 0 + 1000 = 1000.
                adhkarTime = (adhkarTime % 60000) + 1000; //sub-minute part plus a margin

                quranTimer.setTimeInMillis(azanTimer.getTimeInMillis() - adhkarTime);

                //get delay
                int delayTime = userSettings.getInt("fajrDelay", 0);
                // 4400 * 60 = 264000 ms, i.e. 4 min 24 s after the azan, plus the stored delay in
                // minutes.
                doaaTimer.setTimeInMillis(azanTimer.getTimeInMillis() + 4400 * 60 + delayTime * 60000L);

                // Checkbox state is read live from the view, not from the saved preferences.
                CheckBox checkBoxQuraan = (CheckBox) rootView.findViewById(R.id.fajr_quraan);
                CheckBox checkBoxAzan = (CheckBox) rootView.findViewById(R.id.fajr_azan);
                CheckBox checkBoxDoaa = (CheckBox) rootView.findViewById(R.id.fajr_doa);

                if (checkBoxQuraan.isChecked()) {
                    // The name passed equals the raw resource whose duration was measured above.
                    adan.addAdanTime(quranTimer, "fatiha_quran");
                }

                if (checkBoxAzan.isChecked()) {
                    adan.addAdanTime(azanTimer, "azan");
                }

                if (checkBoxDoaa.isChecked()) {
                    adan.addAdanTime(doaaTimer, "sabah_doa");
                }
            }

            exactTime = PrayerTimes.getExactPrayerTime(i, PrayerTimes.ZUHUR);

            if (exactTime != null) {
                Calendar quranTimer = Calendar.getInstance();
                Calendar azanTimer = Calendar.getInstance();
                Calendar doaaTimer = Calendar.getInstance();

                azanTimer.set(Calendar.HOUR_OF_DAY, Integer.parseInt(exactTime.split(":")[0]));
                azanTimer.set(Calendar.MINUTE, Integer.parseInt(exactTime.split(":")[1]));
                azanTimer.set(Calendar.SECOND, 0);
                azanTimer.set(Calendar.DATE, i);

                //read the recitation's duration
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.three_mix_quran);
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());

                String songLength = metaRetriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);

                long adhkarTime = 0;

                try
                {
                    metaRetriever.release();
                    afd.close();
                    adhkarTime = Long.parseLong(songLength);
                }
                catch (Exception ex)
                {

                }

                // Zuhur uses a 5000 ms margin and starts from 0, not 60000. An unreadable duration
                // gives 5000 ms before the azan, and 95000 gives 35000 + 5000 = 40000.
                adhkarTime = (adhkarTime % 60000) + 5000; //sub-minute part plus a margin

                quranTimer.setTimeInMillis(azanTimer.getTimeInMillis() - adhkarTime);

                //get delay
                int delayTime = userSettings.getInt("zuhurDelay", 0);
                doaaTimer.setTimeInMillis(azanTimer.getTimeInMillis() + 4400 * 60 + delayTime * 60000L);

                CheckBox checkBoxQuraan = (CheckBox) rootView.findViewById(R.id.zuhur_quraan);
                CheckBox checkBoxAzan = (CheckBox) rootView.findViewById(R.id.zuhur_azan);
                CheckBox checkBoxDoaa = (CheckBox) rootView.findViewById(R.id.zuhur_doa);

                if (checkBoxQuraan.isChecked()) {
                    adan.addAdanTime(quranTimer, "three_mix_quran");
                }

                if (checkBoxAzan.isChecked()) {
                    adan.addAdanTime(azanTimer, "azan");
                }

                if (checkBoxDoaa.isChecked()) {
                    adan.addAdanTime(doaaTimer, "aman_doa");
                }
            }

            // This third block takes the SHEA entry but stores and reads everything under the
            // maghrib keys and checkboxes.
            exactTime = PrayerTimes.getExactPrayerTime(i, PrayerTimes.SHEA);

            if (exactTime != null) {
                Calendar quranTimer = Calendar.getInstance();
                Calendar azanTimer = Calendar.getInstance();
                Calendar doaaTimer = Calendar.getInstance();

                azanTimer.set(Calendar.HOUR_OF_DAY, Integer.parseInt(exactTime.split(":")[0]));
                azanTimer.set(Calendar.MINUTE, Integer.parseInt(exactTime.split(":")[1]));
                azanTimer.set(Calendar.SECOND, 0);
                azanTimer.set(Calendar.DATE, i);

                //read the recitation's duration
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.qiyama_quran);
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());

                String songLength = metaRetriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);

                long adhkarTime = 0;

                try
                {
                    metaRetriever.release();
                    afd.close();
                    adhkarTime = Long.parseLong(songLength);
                }
                catch (Exception ex)
                {

                }

                // With the default of 0, an unreadable duration gives 1000 ms before the azan.
                adhkarTime = (adhkarTime % 60000) + 1000; //sub-minute part plus a margin

                quranTimer.setTimeInMillis(azanTimer.getTimeInMillis() - adhkarTime);

                //get delay
                int delayTime = userSettings.getInt("maghribDelay", 0);
                doaaTimer.setTimeInMillis(azanTimer.getTimeInMillis() + 4400 * 60 + delayTime * 60000L);

                CheckBox checkBoxQuraan = (CheckBox) rootView.findViewById(R.id.maghrib_quraan);
                CheckBox checkBoxAzan = (CheckBox) rootView.findViewById(R.id.maghrib_azan);
                CheckBox checkBoxDoaa = (CheckBox) rootView.findViewById(R.id.maghrib_doa);

                if (checkBoxQuraan.isChecked()) {
                    adan.addAdanTime(quranTimer, "qiyama_quran");
                }

                if (checkBoxAzan.isChecked()) {
                    adan.addAdanTime(azanTimer, "azan");
                }

                if (checkBoxDoaa.isChecked()) {
                    adan.addAdanTime(doaaTimer, "toba_doa");
                }
            }
        }

        // Called once, after every remaining day has been queued.
        adan.saveAdanTimes();
    }

    /**
     * Calls cancelAll on a fresh AdanAPI; the enable switch calls it when turned off.
     */
    public void stopAdanService() {
        AdanAPI adan = new AdanAPI(getActivity());
        adan.cancelAll();
    }

    /**
     * Stores the nine checkbox states only; the delays are stored by the text watcher. commit
     * writes synchronously before onClick goes on.
     */
    private void saveSettings() {
        settingsEditor.putBoolean("fajrQuraan", fajrQuraan.isChecked());
        settingsEditor.putBoolean("fajrAzan", fajrAzan.isChecked());
        settingsEditor.putBoolean("fajrDoaa", fajrDoaa.isChecked());

        settingsEditor.putBoolean("zuhurQuraan", zuhurQuraan.isChecked());
        settingsEditor.putBoolean("zuhurAzan", zuhurAzan.isChecked());
        settingsEditor.putBoolean("zuhurDoaa", zuhurDoaa.isChecked());

        settingsEditor.putBoolean("maghribQuraan", maghribQuraan.isChecked());
        settingsEditor.putBoolean("maghribAzan", maghribAzan.isChecked());
        settingsEditor.putBoolean("maghribDoaa", maghribDoaa.isChecked());

        settingsEditor.commit();
    }

    /**
     * Missing keys fall back to ticked checkboxes and a delay of 0, so a first run shows
     * everything ticked with "0" in each field.
     */
    private void restoreSettings() {
        fajrQuraan.setChecked(userSettings.getBoolean("fajrQuraan", true));
        fajrAzan.setChecked(userSettings.getBoolean("fajrAzan", true));
        fajrDoaa.setChecked(userSettings.getBoolean("fajrDoaa", true));
        fajrDelay.setText(userSettings.getInt("fajrDelay", 0) + "");

        zuhurQuraan.setChecked(userSettings.getBoolean("zuhurQuraan", true));
        zuhurDoaa.setChecked(userSettings.getBoolean("zuhurDoaa", true));
        zuhurAzan.setChecked(userSettings.getBoolean("zuhurAzan", true));
        zuhurDelay.setText(userSettings.getInt("zuhurDelay", 0) + "");

        maghribAzan.setChecked(userSettings.getBoolean("maghribAzan", true));
        maghribDoaa.setChecked(userSettings.getBoolean("maghribDoaa", true));
        maghribQuraan.setChecked(userSettings.getBoolean("maghribQuraan", true));
        maghribDelay.setText(userSettings.getInt("maghribDelay", 0) + "");
    }

    @Override
    public void onClick(View view) {
        // Fires for any of the twelve registered views, so every tick or tap saves all checkbox
        // states and reschedules.
        saveSettings();

        Switch enableSwitch = (Switch) rootView.findViewById(R.id.enable_switch);
        if (enableSwitch != null) {
            // If the switch was off, setChecked fires its listener, which stores isEnabled as true
            // and schedules too; scheduleTimes then runs again here.
            enableSwitch.setChecked(true);
            scheduleTimes();
        }
    }
}
