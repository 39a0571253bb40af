/*
 * Fetches a month of prayer times for a location from a web service and reads single times back
 * from the cached response. All state is static. setContext binds the shared preferences, setData
 * records the coordinates, year, month and GMT offset, and getPrayTimes runs an AsyncTask whose
 * request is built from those fields, so both must be called first. A successful response is
 * stored under result together with its month, and getExactPrayerTime parses it on each call.
 */
package ralretro.com.rezatime;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrayerTimes {

    private static SharedPreferences userSettings;
    private static SharedPreferences.Editor settingsEditor;
    public static String TAG = "RalreTro";
    private static String data = "";


    static Calendar userDate;

    /**
     * Set by setData and read when the query string is built.
     */
    static double latitude,longitude,gmtOffset;
    static int month,year;

    private static String url_server="";
    private static String result;
    private static Context context;

    public static String
            FAJR = "fajr",
            SUNRISE = "sunrise",
            ZUHUR = "zuhr",
            ASR = "asr",
            MAGHRIB = "maghrib",
            SHEA = "shea",
            ISHA = "isha";

    public static void setContext(Context c){
        context = c;
        userSettings = context.getSharedPreferences("com.ralretro.rezatime",Context.MODE_PRIVATE);
        settingsEditor = userSettings.edit();
        // Restores the cached response and the month it covers.
        if(userSettings.contains("result")) result = userSettings.getString("result","");
        if(userSettings.contains("month")) month = userSettings.getInt("month",0);
    }

    public static void setData(double lat,double longt){
        userDate = Calendar.getInstance();
        latitude = lat;
        longitude = longt;
        year = userDate.get(Calendar.YEAR);
        // Calendar months start at 0, so January is sent as 1.
        month = userDate.get(Calendar.MONTH)+1;
        // Hours from GMT now, DST included: +3:30 is 12600000 ms, which gives 3.5.
        gmtOffset = (userDate.get(Calendar.ZONE_OFFSET) + userDate.get(Calendar.DST_OFFSET)) / 3600000.0;
    }

    /**
     * AsyncTask.execute must be called from the UI thread, and the query is built there in
     * onPreExecute.
     */
    public static void getPrayTimes(){
        GetPrayerTimes task = new GetPrayerTimes();
        task.execute();
    }

    // convert inputstream to String
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // readLine drops line breaks, so the lines are joined with nothing between them.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    /**
     * day is the key in the top-level JSON object and prayerID is the key inside it. A missing
     * cache, day or prayer leaves the result null.
     */
    public  static String getExactPrayerTime(int day,String prayerID){
        String time = null;
        Boolean isShea=false;
        // SHEA is not a key in the response; it is derived from the maghrib entry.
        if (prayerID.equals(SHEA)) {
            prayerID = MAGHRIB;
            isShea=true;
        }
        JSONObject objects = null;
        try {
            // The default "0" is not a JSON object, so an empty cache throws here and the
            // exception is caught.
            objects = new JSONObject(userSettings.getString("result","0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(objects!=null) {
            try {
                time = objects.getJSONObject(String.valueOf(day)).get(prayerID).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // SHEA is maghrib plus 15 minutes, carried into the hour, e.g. "18:50" gives "19:05".
        if (isShea&&time!=null){
            int hour = Integer.parseInt(time.split(":")[0]);
            int minute = Integer.parseInt(time.split(":")[1]);
            minute += 15;
            time = (hour + minute / 60) + ":" + (minute % 60 < 10 ? "0" : "") + minute % 60;
        }
        return time;
    }

    private static class GetPrayerTimes extends AsyncTask<Void,Void,Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The rezatime.server property points the app at another server, such as a stand-in.
            url_server = System.getProperty("rezatime.server", "http://api.xhanch.com/islamic-get-prayer-time.php");
            try {
                // Each value is URL-encoded, and gmtOffset is sent as a decimal such as 3.5.
                data = "?lng=" + URLEncoder.encode(String.valueOf(longitude), "UTF-8") +
                        "&lat=" + URLEncoder.encode(String.valueOf(latitude), "UTF-8") +
                        "&yy=" + URLEncoder.encode(String.valueOf(year), "UTF-8") +
                        "&mm=" + URLEncoder.encode(String.valueOf(month), "UTF-8") +
                        "&gmt=" + URLEncoder.encode(String.valueOf(gmtOffset), "UTF-8") +
                        "&m=json";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared first, so a failed request leaves result null and onPostExecute keeps the
            // previous cache.
            result = null;
            try{

                HttpClient httpclient = new DefaultHttpClient();
                // Request the prayer times for the month
                HttpResponse httpResponse = httpclient.execute(new HttpGet(url_server+data));

                InputStream inputStream = httpResponse.getEntity().getContent();

                // Only a 200 response is read. Any exception is swallowed and result stays null.
                if(inputStream != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    result = convertInputStreamToString(inputStream);
                }
                httpclient.getConnectionManager().shutdown();
            }catch (Exception e){
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if(result != null) {
                result.replace("}","\n}");
                // commit writes synchronously, so the cached month and response are stored by the
                // time this returns.
                settingsEditor.putString("result", result);
                settingsEditor.putInt("month",month);
                settingsEditor.commit();
            }

            super.onPostExecute(aVoid);
        }

    }

}
