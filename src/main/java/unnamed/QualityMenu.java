/*
 * Holds the HD/SD state for the quality menu item and the controller it switches. The constructor
 * registers a listener that shows the item whenever the media changes, and restores the choice
 * that HdMenuListener saved.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public final class QualityMenu 
{
   /**
    * Each constant carries a private numeric value: 0 for SD and 1 for HD.
    */
   public static enum VideoQuality {
    SD(0), HD(1);
    private int value;
    VideoQuality(int value) {
      this.value = value;
    }
  }
   
  boolean hdEnabled;
  Context context;
  public MenuItem menuItem;
  VideoPlayer2 qualityController;
  boolean qualityChanged;

  public QualityMenu(Context context, VideoPlayer2 controller)
  {
    this.context = null;
    this.menuItem = null;
    qualityChanged = false;
    qualityController = null;
    hdEnabled = true;
    // onMediaChanged dereferences menuItem, so menuItem must be assigned before the controller
    // reports a media change.
    listener = new PlayerListener() {
      
      @Override
      public void onReady() {
      }
      
      @Override
      public void onProximity() {
      }
      
      @Override
      public void onPlaybackFinished() {
      }
      
      @Override
      public void onMediaChanged() {
        menuItem.setVisible(true);
      }
      
      @Override
      public void onBufferingChanged(boolean buffering) {
      }
    };
    
    this.context = context;
    qualityController = controller;
    qualityController.addListener(this.listener);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

    // Only a stored "sd" turns HD off; a missing key or any other value leaves HD on, which is the
    // default.
    if(preferences.contains("preferred_video_quality") && preferences.getString("preferred_video_quality", "hd").equals("sd"))
      hdEnabled = false;
  }
  
  PlayerListener listener;
}
