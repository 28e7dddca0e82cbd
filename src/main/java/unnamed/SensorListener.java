package unnamed;

/**
 * Callbacks for the equipment of the training session: the primary equipment and the additional
 * sensors connecting, failing, pausing and starting, new data, and trainer feature changes.
 * TrainingSession2 calls them from its ConnectionListener.
 */
public abstract interface SensorListener
{
  public abstract void onPrimaryConnected();

  public abstract void onPrimaryFailed();

  public abstract void onPrimaryDisconnected();

  public abstract void onPrimaryPaused();

  public abstract void onPrimaryStarted();

  public abstract void onPrimaryResumed();

  public abstract void onPrimaryStopped();

  public abstract void onAdditionalConnected(Equipment equipment);

  public abstract void onAdditionalDisconnected(Equipment equipment);

  public abstract void onAdditionalPaused(Equipment equipment);

  public abstract void onAdditionalStarted(Equipment equipment);

  public abstract void onAdditionalResumed(Equipment equipment);

  public abstract void onDataUpdated();

  public abstract void onStatusChanged();

  /**
   * The trainer reports that its adapter (ANT stick) is not there.
   */
  public abstract void onConnectionReady();

  /**
   * A dependency the trainer needs is missing: its name and where to get it.
   */
  public abstract void onTextReceived(String title, String message);

  /**
   * Carries the feature that changed and its new value.
   */
  public abstract void onFeatureValue(Trainer.Feature feature, float value);
}
