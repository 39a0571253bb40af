// Stand-in for the prayer-times web service that PrayerTimes.GetPrayerTimes asks for a month, which
// this machine cannot reach. It answers GET ?lng=&lat=&yy=&mm=&gmt=&m=json on 127.0.0.1 with one
// JSON object keyed by each day of that month ("1" ...), each day holding fajr, sunrise, zuhr, asr,
// maghrib and isha as H:mm at the given offset in hours (3.5 is +3:30), computed by the adhan package.
package prayerservice;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PrayerTimesService {

    private static final String[] KEYS = {"fajr", "sunrise", "zuhr", "asr", "maghrib", "isha"};

    private final HttpServer server;

    /** Starts the service on a free loopback port. */
    public PrayerTimesService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address that PrayerTimes reads from the rezatime.server property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/islamic-get-prayer-time.php";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            body = month(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")),
                    Integer.parseInt(query.get("yy")), Integer.parseInt(query.get("mm")),
                    Double.parseDouble(query.get("gmt")));
        } catch (RuntimeException e) {
            status = 400;
            body = "bad request";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static String month(double lat, double lng, int year, int month, double gmt) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("H:mm").withZone(ZoneOffset.ofTotalSeconds((int) Math.round(gmt * 3600)));
        Coordinates place = new Coordinates(lat, lng);
        StringBuilder json = new StringBuilder("{");
        for (int day = 1; day <= YearMonth.of(year, month).lengthOfMonth(); day++) {
            PrayerTimes times = new PrayerTimes(place, new DateComponents(year, month, day),
                    CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters());
            Date[] values = {times.fajr, times.sunrise, times.dhuhr, times.asr, times.maghrib, times.isha};
            json.append(day > 1 ? ",\"" : "\"").append(day).append("\":{");
            for (int i = 0; i < KEYS.length; i++) {
                json.append(i > 0 ? ",\"" : "\"").append(KEYS[i]).append("\":\"")
                        .append(format.format(values[i].toInstant())).append('"');
            }
            json.append('}');
        }
        return json.append('}').toString();
    }
}
