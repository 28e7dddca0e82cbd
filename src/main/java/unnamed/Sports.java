/*
 * Maps each sport to a key string and to two string resource ids, one for its cadence unit and one
 * for its speed unit, so unit labels can be chosen by sport type.
 */
package unnamed;

public final class Sports {

   public enum SportType {
      CYCLING("cycling", R.string.cadence_unit_cycling, R.string.speed_unit_cycling),
      ROWING("rowing", R.string.cadence_unit_rowing, R.string.speed_unit_rowing),
      RUNNING("running", R.string.cadence_unit_running, R.string.speed_unit_running);

      private String key;

      public int cadenceRes;
      public int speedRes;

      SportType(String key, int cadence, int speed) {
         this.key = key;
         this.cadenceRes = cadence;
         this.speedRes = speed;
      }
   }
}
