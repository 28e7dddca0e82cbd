/*
 * Static helpers with no shared state. They check the build environment, connectivity, API level
 * and screen size, sign text with HMAC-SHA1 as hex, and send a url-encoded POST. postForm and
 * readStream work as a pair: postForm returns the body stream, or null on any failure, and the
 * caller hands a non-null stream to readStream to get the text. The other helpers compare dotted
 * versions, format durations, decimals and dates, work out an age, and decode an encoded polyline
 * into LatLng points.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;

/**
 * Static helpers shared by the app: environment and network checks, signing, HTTP form posts and
 * display formatting.
 */
public final class AppUtils {

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private AppUtils() {
    }

    /**
     * True when the app runs against the preprod environment (AppConfig.environment not PROD).
     */
    public static boolean isPreprod(Context context) {
        return AppConfig.getInstance().environment != AppConfig.Environment2.PROD;
    }

    public static boolean isNetworkAvailable(WeakReference<Context> contextRef) {
        // The referent must still be alive, because hasConnectivity dereferences the context
        // straight away.
        return hasConnectivity(contextRef.get());
    }

    public static boolean hasConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and that counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isTablet(Context context) {
        // The size constants are ordered, so both large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * HMAC-SHA1 of data with key, as lower-case hex.
     */
    public static String hmacSha1(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // String.valueOf turns a null key into the text "null" rather than throwing.
            mac.init(new SecretKeySpec(String.valueOf(key).getBytes("UTF-8"), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
                // The x conversion treats a byte as unsigned, so each byte gives exactly two
                // digits: -1 gives "ff", and the 20-byte SHA-1 gives 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, such as a missing algorithm, yields null, so callers must check before
            // using the signature.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * POSTs params url-encoded with the given extra headers. Returns the response body stream, or
     * null when the request fails or the server answers with an error status.
     */
    public static InputStream postForm(String url, List<NameValuePair> params, HashMap<String, String> headers) {
        try {
            StringBuilder body = new StringBuilder();
            for (NameValuePair pair : params) {
                // An ampersand goes only between pairs, so [(a,1),(b,"x y")] gives "a=1&b=x+y";
                // URLEncoder turns the space into a plus sign.
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
            }
            HttpURLConnection connection = HttpConnections.openHttpConnection(new URL(url));
            connection.setRequestMethod("POST");
            // Connecting may take up to 15 seconds, and each read may wait up to 30 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            // Closing the output ends the request body; getResponseCode then sends the request and
            // waits for the status.
            out.close();
            // Any 4xx or 5xx status gives null, as an IOException does, so callers cannot tell a
            // refusal from a network error.
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            // The caller owns this stream and must close it; readStream does not.
            return connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readStream(InputStream is) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            // Reads chunks of up to 4096 bytes until read returns -1 at end of stream.
            for (int n; (n = is.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoding happens only after all bytes are collected, so a multi-byte character split
            // across two chunks still decodes correctly.
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compares dotted numeric versions: negative when a is older than b, 0 when equal, positive
     * when newer. Missing parts count as 0, so "2.1" equals "2.1.0".
     */
    public static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            // A part that is not a number throws NumberFormatException. For "1.10" against "1.9",
            // the first parts are equal and 10 > 9 gives 1.
            int numberA = i < partsA.length ? Integer.parseInt(partsA[i].trim()) : 0;
            int numberB = i < partsB.length ? Integer.parseInt(partsB[i].trim()) : 0;
            if (numberA != numberB) {
                return numberA < numberB ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Seconds as m:ss, or h:mm:ss from one hour, with the given separator.
     */
    public static String formatDuration(long seconds, String separator) {
        long hours = seconds / 3600;
        if (hours > 0) {
            // For 3725 seconds and ":", hours is 1, minutes are (3725/60)%60 = 2 and seconds are
            // 5, giving "1:02:05".
            return hours + separator + String.format("%02d", (seconds / 60) % 60) + separator + String.format("%02d", seconds % 60);
        }
        return formatMinutesSeconds(seconds, separator);
    }

    public static String formatMinutesSeconds(long seconds, String separator) {
        // Minutes are not padded or wrapped: 125 gives "2:05", and 3725 passed here directly gives
        // "62:05".
        return (seconds / 60) + separator + String.format("%02d", seconds % 60);
    }

    /**
     * One decimal, for example 12.5.
     */
    public static String formatDecimal(double value) {
        // The decimal separator follows the default locale.
        return new DecimalFormat("0.0").format(value);
    }

    /**
     * A millisecond timestamp as the device's date and time.
     */
    public static String formatDateTime(Context context, long timestamp) {
        return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Now, in milliseconds.
     */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device's current offset from UTC, in minutes.
     */
    public static int getTimezoneOffset() {
        // The offset includes daylight saving in force now; a zone of UTC+5:30 gives 330.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /**
     * Age in whole years today of someone born on that date (month 1 to 12).
     */
    public static int getAge(int year, int month, int day) {
        java.util.Calendar today = java.util.Calendar.getInstance();
        int age = today.get(java.util.Calendar.YEAR) - year;
        // Calendar months run from 0, so one is added to match the 1-to-12 month argument.
        int thisMonth = today.get(java.util.Calendar.MONTH) + 1;
        // A birthday still to come this year takes one off the raw year difference, whether it
        // falls in a later month or later this month.
        if (thisMonth < month || (thisMonth == month && today.get(java.util.Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }

    /**
     * Decodes an encoded polyline (5 decimals, zig-zag coded deltas in 5-bit chunks).
     */
    public static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // Each point is two varint numbers, latitude then longitude, each a change from the
        // previous point.
        while (index < encoded.length()) {
            int[] deltas = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0;
                int result = 0;
                int chunk;
                do {
                    // Each character minus 63 gives a 6-bit chunk; input that ends mid-number
                    // makes charAt throw.
                    chunk = encoded.charAt(index++) - 63;
                    // The low 5 bits are appended above the bits already read, least significant
                    // group first.
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // Zig-zag decoding: an odd result is negative. The character "@" gives chunk 1,
                // result 1, and ~0 = -1, which is -0.00001 degrees.
                deltas[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += deltas[0];
            lng += deltas[1];
            // Running totals are in units of 1e-5 degrees, so "??" decodes to the point (0, 0).
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
