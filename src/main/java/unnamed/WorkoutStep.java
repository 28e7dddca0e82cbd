/*
 * One step of a workout: an enabled flag, an order, a label, a duration, a repeat count and a list
 * of Protocol metrics. It is built through WorkoutStepBuilder, whose public fields build() copies,
 * or restored from a Parcel. writeToParcel and the Parcel constructor share one field order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class WorkoutStep implements Parcelable {

   /**
    * Step enabled
    */
   private boolean enabled;
   /**
    * Step order in the workout
    */
   public int order;
   /**
    * Step label
    */
   public String label;
   /**
    * Step duration
    */
   private int durationSec;
   /**
    * Step repeat count
    */
   private int repeatCount;

   /**
    * Step List of metrics
    */
   private List<Protocol> metrics = new ArrayList<Protocol>();

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      // Written as 1 or 0, and the Parcel constructor maps only 1 back to true.
      parcel.writeInt(this.enabled ? 1 : 0);
      parcel.writeInt(this.order);
      parcel.writeString(this.label);
      parcel.writeInt(this.durationSec);
      parcel.writeInt(this.repeatCount);
      parcel.writeList(this.metrics);
   }

   public static final Parcelable.Creator<WorkoutStep> CREATOR = new Parcelable.Creator<WorkoutStep>() {
      @Override
      public WorkoutStep createFromParcel(Parcel in) {
         return new WorkoutStep(in);
      }

      @Override
      public WorkoutStep[] newArray(int size) {
         return new WorkoutStep[size];
      }
   };

   public WorkoutStep(Parcel parcel) {
      this.enabled = parcel.readInt() == 1;
      this.order = parcel.readInt();
      this.label = parcel.readString();
      this.durationSec = parcel.readInt();
      this.repeatCount = parcel.readInt();
      this.metrics = new ArrayList<Protocol>();
      // Protocol's class loader lets readList resolve the class of each parceled metric.
      parcel.readList(this.metrics, Protocol.class.getClassLoader());
   }

   public WorkoutStep(WorkoutStepBuilder builder) {
      this.enabled = builder.enabled;
      this.order = builder.order;
      this.label = builder.label;
      this.durationSec = builder.durationSec;
      this.repeatCount = builder.repeatCount;
      // Keeps the builder's list reference, which may be null; getMetrics() handles that case.
      this.metrics = builder.metrics;
   }

   public final List<Protocol> getMetrics() {
      // A null list yields a new empty list that is not stored, so anything added to it never
      // reaches the step.
      return metrics != null ? metrics : new ArrayList<Protocol>();
   }

   public static final class WorkoutStepBuilder {

      public boolean enabled;

      public int order;

      public String label;

      public int durationSec;

      public int repeatCount;

      public List<Protocol> metrics;

      public WorkoutStep build() {
         return new WorkoutStep(this);
      }
   }
}
