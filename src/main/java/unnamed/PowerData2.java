/*
 * Read-only view of crank power data with a validity flag.
 */
package unnamed;

public interface PowerData2 {
  int getCrankRevolutions();

  int getTimestamp();

  int getLastCrankEventTime();

  int getPower();

  boolean isValid();
}
