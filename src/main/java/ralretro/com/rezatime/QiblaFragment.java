/*
 * Turns a compass image so it points along the bearing from the user's stored location to fixed
 * Qibla coordinates. onCreateView reads the location, computes the bearing once and loads a banner
 * ad. onResume registers for orientation readings and onPause unregisters. Each reading rotates
 * the image with a short animation that starts from the angle where the previous one ended.
 */
package ralretro.com.rezatime;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Shows a compass pointing toward the Qibla.
 */
public class QiblaFragment extends Fragment implements SensorEventListener {
    private SensorManager mSensorManager;
    /**
     * The angle the image was last animated to, used as the starting angle of the next animation.
     */
    private float currentDegree = 0f;
    private ImageView compassImage;
    /**
     * qiblaLat and qiblaLongt are the target point in degrees; userlat and userlongt are loaded
     * from preferences in onCreateView.
     */
    private double qiblaLat=21,qiblaLongt=39,userlat,userlongt;
    private Location qiblaLocation,userLocation;
    private float bearing;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private SharedPreferences userSettings;

    public static QiblaFragment newInstance() {
        QiblaFragment fragment = new QiblaFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public QiblaFragment() {

    }

    /**
     * mSensorManager is set in onCreateView, which the fragment lifecycle runs before onResume.
     */
    @Override
    public void onResume() {
        // for the system's orientation sensor registered listeners
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
        // Hides any soft keyboard showing over this fragment's window.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onResume();
    }

    @Override
    public void onPause() {

        // to stop the listener and save battery
        mSensorManager.unregisterListener(this);

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qibla, container, false);

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        compassImage = (ImageView) rootView.findViewById(R.id.qiblaCompass);
        userSettings = getActivity().getApplicationContext().getSharedPreferences("com.ralretro.rezatime",Context.MODE_PRIVATE);

        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Coordinates are stored as the raw long bits of a double and decoded back here.
        userlat=Double.longBitsToDouble(userSettings.getLong("latitude1",0));
        userlongt=Double.longBitsToDouble(userSettings.getLong("longitude1",0));

        userLocation = new Location("user");
        qiblaLocation = new Location("qibla");

        userLocation.setLatitude(userlat);
        userLocation.setLongitude(userlongt);
        qiblaLocation.setLongitude(qiblaLongt);
        qiblaLocation.setLatitude(qiblaLat);

        // bearingTo gives degrees east of true north, from -180 to 180, and is computed once per
        // view.
        bearing = userLocation.bearingTo(qiblaLocation);

        return rootView;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] of the orientation sensor is the azimuth in degrees, rounded here to whole
        // degrees.
        float degree = Math.round(event.values[0]);
        // create a rotation animation (reverse turn degree degrees)
        RotateAnimation ra = new RotateAnimation(
                currentDegree,
                -degree+90+bearing+180,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);


        // how long the animation will take place
        ra.setDuration(100);

        // keep the final rotation after the animation ends
        ra.setFillAfter(true);

        // Start the animation
        compassImage.startAnimation(ra);
        // Same target angle as the animation above; for example, azimuth 30 and bearing 40 give
        // -30+90+40+180 = 280. It is stored so the next animation starts here instead of jumping.
        currentDegree = -degree+90+bearing+180;

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
