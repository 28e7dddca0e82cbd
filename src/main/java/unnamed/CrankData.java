package unnamed;

/**
 * Getters only; the wheel revolutions are a long and the other values are ints.
 */
public interface CrankData {
  long getWheelRevolutions();

  int getLastCrankEventTime();

  int getLastWheelEventTime();

  int getWheelTimeBase();

  boolean hasWheelData();
}
