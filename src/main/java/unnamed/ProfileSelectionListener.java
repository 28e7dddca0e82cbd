/*
 * Callback that receives the id of the profile the user picked.
 */
package unnamed;

public interface ProfileSelectionListener
{
  public abstract void onProfileSelected(long profileId);
}
