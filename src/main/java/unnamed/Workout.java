/*
 * A workout with an id, name, label, sport, notes, a list of main steps and a list of cooldown
 * steps, created from a WorkoutBuilder or restored from a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order. Each step list is flattened with writeList, so every
 * WorkoutStep is written through its own Parcelable code.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class Workout implements Parcelable {

   public int id;

   public String name;

   private String label;

   public String sport;

   public String notes;


   public List<WorkoutStep> steps;

   public List<WorkoutStep> cooldownSteps;

   /**
    * The two new lists are replaced at once by the builder's list references. The workout
    * therefore shares its lists with the builder, and its lists are null when the builder's are
    * unset.
    */
   public Workout(WorkoutBuilder builder) {
      steps = new ArrayList<WorkoutStep>();
      cooldownSteps = new ArrayList<WorkoutStep>();
      this.id = builder.id;
      this.name = builder.name;
      this.label = builder.label;
      this.sport = builder.sport;
      this.notes = builder.notes;
      this.steps = builder.steps;
      this.cooldownSteps = builder.cooldownSteps;
   }


   /**
    * Reads the fields in writeToParcel's order. readList fills freshly made lists and uses
    * WorkoutStep's class loader so that its CREATOR can be found.
    */
   public Workout(Parcel in) {
      this.id = in.readInt();
      this.name = in.readString();
      this.label = in.readString();
      this.sport = in.readString();
      this.notes = in.readString();
      this.steps = new ArrayList<WorkoutStep>();
      in.readList(this.steps, WorkoutStep.class.getClassLoader());
      this.cooldownSteps = new ArrayList<WorkoutStep>();
      in.readList(this.cooldownSteps, WorkoutStep.class.getClassLoader());
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.id);
      dest.writeString(this.name);
      dest.writeString(this.label);
      dest.writeString(this.sport);
      dest.writeString(this.notes);
      dest.writeList(this.steps);
      // The cooldown steps go last, so the reader must fill steps before cooldownSteps.
      dest.writeList(this.cooldownSteps);
   }

   public static final Parcelable.Creator<Workout> CREATOR = new Parcelable.Creator<Workout>() {
      @Override
      public Workout createFromParcel(Parcel in) {
         return new Workout(in);
      }

      @Override
      public Workout[] newArray(int size) {
         return new Workout[size];
      }
   };

   //Workout Class builder
   public static final class WorkoutBuilder {
      /**
       * Workout id
       */
      public int id;
      /**
       * Workout name
       */
      public String name;
      /**
       * Workout label
       */
      public String label;
      /**
       * Workout sport
       */
      public String sport;
      /**
       * Workout notes
       */
      public String notes;

      /**
       * Workout List of steps
       */
      public List<WorkoutStep> steps;

      /**
       * Workout List of cooldown steps
       */
      public List<WorkoutStep> cooldownSteps;
   }

}
