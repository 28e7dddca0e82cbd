package unnamed;

/**
 * Getters only; the timestamp is a long in milliseconds and the counts are ints.
 */
public interface CrankData {
  long getTimestampMillis();

  int getRevolutions();

  int getCrankTicks();

  int getCrankEvents();

  boolean hasWheelData();
}
