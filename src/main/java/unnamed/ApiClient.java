/*
 * Wraps a remote JSON API behind one shared client. authenticate() obtains an application token,
 * either from default shared preferences or by posting a signed request on a new thread, and
 * request() posts form parameters for any command and unwraps the reply. The two share state
 * through fields: applicationToken is added to every non-auth request, an INVALID_APP_TOKEN reply
 * sets needsReauth so the next authenticate() ignores the stored token, and lastError,
 * lastErrorDetail and totalRows describe the latest call. contextRef, appKey and appSecret must be
 * set before authenticate(), and outcomes reach the caller through the optional ApiListener.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient implements Parcelable {

   /**
    * Sent as the outputFormat parameter of every request; request() parses the reply body as a
    * JSON object in all cases.
    */
   private final String format = "json";

   private final String preprodBaseUrl = "http://preprod-api.vendor.example";

   private final String prodBaseUrl = "https://api.vendor.example";

   /**
    * Authentication method
    */
   private final String authPath = "application/auth";

   /**
    * Version check method
    */
   private final String versionPath = "application/getVersion";

   /**
    * Singleton instance
    */
   private static ApiClient instance;


   /**
    * Held weakly so the client does not keep a Context alive; it must still hold a Context when
    * authenticate() runs, because authenticate() reads preferences through it.
    */
   public WeakReference<Context> contextRef = null;


   /**
    * Optional, and every callback is skipped while it is null. Callbacks run on whichever thread
    * triggered them, which is the background authentication thread for the signed path.
    */
   public ApiListener listener = null;

   /**
    * Authentication token
    */
   String applicationToken = null;

   /**
    * API endpoint to use depending on environment (default prod)
    */
   public String baseUrl = prodBaseUrl;

   /**
    * Application key
    */
   public String appKey = null;

   /**
    * Application secret
    */
   public String appSecret = null;

   /**
    * Last known error during a request
    */
   public String lastError = null;

   /**
    * Last known error details during a request
    */
   public String lastErrorDetail = null;

   /**
    * The total entries that response has.
    */
   public int totalRows = 0;

   /**
    * Indicates if it is authenticated.
    */
   boolean authenticated = false;

   /**
    * Indicates if it requires reauth.
    */
   private boolean needsReauth = false;

   /**
    * Singleton constructor
    */
   private ApiClient() {

   }

   /**
    * Parcelable Generator
    */
   public static final Parcelable.Creator<ApiClient> CREATOR = new Parcelable.Creator<ApiClient>() {
      @Override
      public ApiClient createFromParcel(Parcel in) {
         ApiClient mApiClient = new ApiClient(in);
         return mApiClient;
      }

      @Override
      public ApiClient[] newArray(int size) {
         return new ApiClient[size];
      }
   };

   /**
    * Reads the layout that writeToParcel writes, in the same order: a two-element boolean array,
    * then a six-element string array. listener, contextRef and totalRows are not carried, and the
    * result is a separate object from the one getInstance() returns.
    */
   public ApiClient(Parcel parcel) {
      boolean[] boolValues = new boolean[2];
      parcel.readBooleanArray(boolValues);
      needsReauth = boolValues[0];
      authenticated = boolValues[1];

      String[] strings = new String[6];
      parcel.readStringArray(strings);
      baseUrl = strings[0];
      appKey = strings[1];
      appSecret = strings[2];
      applicationToken = strings[3];
      lastError = strings[4];
      lastErrorDetail = strings[5];
   }

   /**
    * Created on the first call and returned on every later one; the Parcel constructor never
    * assigns it.
    */
   public static ApiClient getInstance() {
      if (instance == null) {
         instance = new ApiClient();
      }
      return instance;
   }

   public final void clearListener() {
      if (listener != null) {
         listener = null;
      }
   }

   /**
    * Authenticate against API with given app key/secret
    */
   public final void authenticate() {
      // Check if a network connection is available
      if (AppUtils.isNetworkAvailable(contextRef)) {
         Context ctx = contextRef.get();
         // The token is kept under a fixed key in the default shared preferences, so it survives
         // restarts until a new signed authentication overwrites it.
         final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
         //get application token in shared preferences and helper don't need reauth.
         if (settings.contains("com.jalrilia.api.helper.Constants.applicationToken") && !needsReauth) {
            // This path makes no network request and calls onAuthenticated() synchronously on the
            // caller's thread. The signed path is taken only when no token is stored or
            // needsReauth is set.
            applicationToken = settings.getString("com.jalrilia.api.helper.Constants.applicationToken", null);
            onAuthenticated();
         }
         else {
            // Generate a signed signature based on secret key and other parameters
            final String intNonce = String.valueOf(new SecureRandom().nextInt(100000));
            // The nonce is a random int in 0..99999 and the timestamp is epoch milliseconds.
            // appKey + timestamp + nonce is passed with appSecret to AppUtils.hmacSha1; for
            // example, key "k", time 1700 and nonce 42 give the string "k170042".
            final String intTimeStamp = String.valueOf(System.currentTimeMillis());
            final List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("appKey", appKey));
            params.add(new BasicNameValuePair("nonce", intNonce));
            params.add(new BasicNameValuePair("signature", AppUtils.hmacSha1(appKey + intTimeStamp + intNonce, appSecret)));
            params.add(new BasicNameValuePair("timestamp", intTimeStamp));

            //auth connection
            Thread authThread = new Thread() {
               @Override
               public void run() {
                  // request() adds no appToken for authPath, so this call carries the four signing
                  // parameters plus forceStandard and outputFormat.
                  Object result = request(authPath, params, null);

                  if (result != null) {
                     JSONObject jsonResultObject = (JSONObject) result;
                     try {
                        // A reply without applicationToken throws here, before onAuthenticated(),
                        // so the token is neither set nor stored.
                        applicationToken = jsonResultObject.getString("applicationToken");
                        onAuthenticated();
                        new StringBuilder("ApplicationToken: ").append(applicationToken);
                        // Runs after onReady() has already fired, so listener code executes before
                        // the token is persisted.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("com.jalrilia.api.helper.Constants.applicationToken", applicationToken);
                        editor.commit();
                     }
                     catch (JSONException e) {
                        e.printStackTrace();
                     }
                  }

                  // Authentication failed
                  if (!authenticated) {
                     // Checked once after the attempt rather than in each branch, so a null result
                     // and a missing token both end here.
                     if (listener != null) {
                        listener.onError(0, null);
                     }
                  }
               }
            };
            // authenticate() returns immediately on this path, and the outcome arrives only
            // through the listener.
            authThread.start();
         }
      }
      else {
         // Connectivity issue, notify the listener
         if (listener != null) {
            listener.onNoConnection();
         }
      }
   }

   /**
    * Callback method to execute on succesful authentication
    */
   final void onAuthenticated() {
      // Clearing needsReauth lets the next authenticate() reuse the stored token.
      authenticated = true;
      if (needsReauth) {
         needsReauth = false;
      }

      if (listener != null) {
         listener.onReady();
      }
   }

   /**
    * API Request and parsing method
    */
   public final Object request(String command, List<NameValuePair> params, HashMap<String, String> headers) {
      // Reinitialize error tracking from previous call if needed
      lastError = null;
      // Both are reset on every call, so they describe only the most recent request.
      lastErrorDetail = null;

      // Add required params
      if (params == null) {
         // A null list is replaced with a new one, but a caller's list is modified in place.
         // Reusing one list across calls would therefore accumulate these parameters again.
         params = new ArrayList<NameValuePair>(2);
      }
      if (!command.equals(authPath)) {
         // Every command except authPath needs the token that authenticate() set.
         params.add(new BasicNameValuePair("appToken", applicationToken));
      }

      params.add(new BasicNameValuePair("forceStandard", "1"));
      params.add(new BasicNameValuePair("outputFormat", format));

      // Send POST query to API and retrieve result as string
      InputStream is = AppUtils.postForm(baseUrl + "/" + command, params, headers);
      // A null stream sets HTTP_POST_ERROR and the method returns null.
      if (is != null) {
         // Convert result to string for parsing
         String jsonString = AppUtils.readStream(is);

         // Close the stream
         try {
            // A failure to close is recorded, but parsing still goes ahead on the string that was
            // already read.
            is.close();
         }
         catch (IOException e) {
            e.printStackTrace();

            lastError = "HTTP_POST_ERROR";
            lastErrorDetail += " IOException: " + e.getMessage();
         }

         try {
            // Wrap result in a JSON object for parsing
            JSONObject jsonObject = new JSONObject(jsonString);

            // The payload is nested under a key derived from the command; for example,
            // application/getVersion is looked up as applicationGetVersion. A missing key throws
            // JSONException and ends in JSON_INVALID.
            jsonObject = (JSONObject) jsonObject.get(toCamelCase(command));
            final String status = jsonObject.getString("status");

            // Parse status
            if (status.equals("OK")) {
               //set total rows
               if (jsonObject.has("totalRows")) {
                  // Reset to 0 when there is no count, so a successful reply never keeps an
                  // earlier call's value.
                  totalRows = jsonObject.getInt("totalRows");
               }
               else {
                  totalRows = 0;
               }

               // Returns the raw response value, which the caller casts; the authentication thread
               // casts it to JSONObject.
               return jsonObject.get("response");
            }
            else {
               // Log errors to error attribute
               new StringBuilder("status for ").append(command).append(" is ").append(status);

               // Any status other than OK is stored here and the method returns null; only the
               // three statuses below also notify the listener.
               lastError = status;
               if (jsonObject.has("message")) {
                  lastErrorDetail = jsonObject.getString("message");
               }

               // Notify the listener of unrecoverable errors
               if (status.equals("INVALID_APP_TOKEN")) {
                  // needsReauth forces the next authenticate() to sign a fresh request instead of
                  // reusing the stored token; the listener gets code 2.
                  authenticated = false;
                  needsReauth = true;
                  if (listener != null) {
                     listener.onError(2, null);
                  }

               }
               else if (status.equals("APP_BLOCKED")) {
                  // The client drops its authentication while needsReauth stays unchanged, and the
                  // listener gets code 1.
                  authenticated = false;
                  if (listener != null) {
                     listener.onError(1, null);
                  }
               }
               else if (status.equals("ACCESS_DENIED")) {
                  if (listener != null) {
                     // The client stays authenticated, and the command is passed as the source so
                     // the listener can tell which call was refused.
                     listener.onError(3, command);
                  }
               }
            }
         }
         catch (JSONException e) {
            e.printStackTrace();

            // This branch covers an unparsable body, a missing wrapper key and a missing status
            // field.
            lastError = "JSON_INVALID";
            lastErrorDetail += " JSONException " + e.getMessage();
         }
      }
      else {
         lastError = "HTTP_POST_ERROR";
         lastErrorDetail += " inputStream was " + is;
      }

      return null;
   }

   /**
    * Camel case converter used for retrieving response object
    */
   private static String toCamelCase(String s) {
      // Treats '/' as a separator: each character after a slash is upper-cased in place, then
      // every slash is removed, so application/auth becomes applicationAuth.
      final String ACTION_CHARS = "/";

      StringBuilder newCommand = new StringBuilder(s);
      boolean nextUpper = false;
      int length = s.length();

      for (int i = 0; i < length; i++) {
         char curChar = s.charAt(i);

         if (nextUpper == true) {
            nextUpper = false;
            curChar = Character.toUpperCase(curChar);
            // Writing at index i works because newCommand keeps the input's length until the final
            // replace.
            newCommand.setCharAt(i, curChar);
         }
         else if (ACTION_CHARS.indexOf(curChar) != -1) {
            nextUpper = true;
         }
      }

      return newCommand.toString().replace("/", "");
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The order must match the Parcel constructor: needsReauth, authenticated, then baseUrl,
      // appKey, appSecret, applicationToken, lastError and lastErrorDetail.
      boolean[] boolValues = new boolean[2];
      boolValues[0] = needsReauth;
      boolValues[1] = authenticated;
      dest.writeBooleanArray(boolValues);

      String[] strings = new String[6];
      strings[0] = baseUrl;
      strings[1] = appKey;
      strings[2] = appSecret;
      strings[3] = applicationToken;
      strings[4] = lastError;
      strings[5] = lastErrorDetail;
      dest.writeStringArray(strings);
   }
}
