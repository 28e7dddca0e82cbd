/*
 * Pairs each device brand with a numeric code and a lowercase slug string.
 */
package unnamed;

public final class Brands {

   public enum DeviceBrand {
      GEONAUTE(0, "geonaute"),
      STRAVA(1, "strava");

      public int code;

      private String slug;

      DeviceBrand(int code, String slug) {
         this.code = code;
         this.slug = slug;
      }
   }

}
