package unnamed;

/**
 * Callbacks for session lifecycle, equipment scanning and connection, errors, and trainer feature
 * changes.
 */
public abstract interface SensorListener
{
  public abstract void onStarted();

  public abstract void onResumed();

  public abstract void onPaused();

  public abstract void onStopped();

  public abstract void onReset();

  public abstract void onCleared();

  public abstract void onScanStarted();

  public abstract void onScanFinished();

  public abstract void onEquipmentFound(Equipment equipment);

  public abstract void onEquipmentUpdated(Equipment equipment);

  public abstract void onEquipmentConnected(Equipment equipment);

  public abstract void onEquipmentDisconnected(Equipment equipment);

  public abstract void onEquipmentRemoved(Equipment equipment);

  public abstract void onConnected();

  public abstract void onUpdated();

  public abstract void onError(String title, String message);

  /**
   * Carries the feature that changed and its new value.
   */
  public abstract void onFeatureChanged(Trainer.Feature feature, float value);
}
