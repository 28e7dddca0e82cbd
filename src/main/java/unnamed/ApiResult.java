/*
 * Holds the outcome of an API call (status, code strings, reason and an optional JSON payload),
 * created through ApiResultBuilder or restored from a Parcel. setStatusDetails fills status, code,
 * source and detail in one chained call, and build() copies the builder's fields into a new
 * result. Only code, text and reason, sent as a five-slot string array, plus status and httpCode
 * travel through a parcel. payload, context, detail, source and the display strings are not
 * parceled.
 */
package unnamed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Generic result wrapper for API command calls
 */

public class ApiResult implements Parcelable {

   /**
    * Parcelable Generator
    */
   public static final Parcelable.Creator<ApiResult> CREATOR = new Parcelable.Creator<ApiResult>() {
      @Override
      public ApiResult createFromParcel(Parcel in) {
         ApiResult apiResult = new ApiResult(in);
         return apiResult;
      }

      @Override
      public ApiResult[] newArray(int size) {
         return new ApiResult[size];
      }
   };
   /**
    * TAG
    */
   private static final String TAG = ApiResult.class.getSimpleName();
   /**
    * Current context
    */
   private Context context = null;

   public String code = null;

   public String source = null;

   public int httpCode;

   public String text = null;

   public int status = 0;

   public String reason = null;

   private JSONObject payload = null;

   private ResultCallback successCallback = null;

   private ResultCallback errorCallback = null;

   public String detail;

   public String title;

   public String message;
   public String subtitle;

   /**
    * The array has five slots, but only the first three are read back into fields; the two ints
    * follow in writeToParcel's order.
    */
   public ApiResult(Parcel parcel) {
      String[] strings = new String[5];
      parcel.readStringArray(strings);
      code = strings[0];
      text = strings[1];
      reason = strings[2];
      status = parcel.readInt();
      httpCode = parcel.readInt();
   }

   /**
    * Fields are not copied name for name: text takes the builder's source, source takes the
    * builder's title, and the builder's code comes from the title argument of setStatusDetails.
    */
   public ApiResult(ApiResultBuilder builder) {
      this.context = builder.context;
      this.code = builder.code;
      this.payload = builder.payload;
      this.text = builder.source;
      this.detail = builder.detail;
      this.reason = builder.reason;
      this.status = builder.status;
      this.source = builder.title;
      this.httpCode = builder.httpCode;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // This order must stay in step with the Parcel constructor: the string array first, then
      // status, then httpCode.
      String[] strings = new String[5];
      strings[0] = code;
      strings[1] = text;
      strings[2] = reason;
      dest.writeStringArray(strings);

      dest.writeInt(status);
      dest.writeInt(httpCode);
   }

   final class ResultCallback {
   }

   //Api result Class builder
   public static final class ApiResultBuilder {

      /**
       * Current context
       */
      public Context context = null;

      int status = 0;

      public String reason = null;

      String code = null;

      public JSONObject payload = null;

      String source = null;

      public String title = null;

      int httpCode = 0;

      String detail;

      /**
       * Update state with given status code and other parameters
       *
       * @param status New status code
       * @param title  New code string
       * @param source New source string
       * @param detail New detail string
       */
      public final ApiResultBuilder setStatusDetails(int status, String title, String source, String detail) {
         // Returns this so the call can chain into build().
         this.status = status;
         this.code = title;
         this.source = source;
         this.detail = detail;

         return this;
      }

      /**
       * Builds an ApiResult from this builder
       */
      public ApiResult build() {
         return new ApiResult(this);
      }
   }
}
