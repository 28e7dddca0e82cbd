/*
 * Toggles between HD and SD playback when the quality menu item is tapped. It flips
 * QualityMenu.hdEnabled, updates the item, asks the controller to switch quality, shows a toast
 * and stores the choice under preferred_video_quality, which QualityMenu reads back when it is
 * built.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

public final class HdMenuListener  implements MenuItem.OnMenuItemClickListener  {
  final QualityMenu menu;
  
   public HdMenuListener(QualityMenu menu)
  {
    this.menu = menu;
  }

  @Override
  public final boolean onMenuItemClick(MenuItem menuItem)
  {
    if (menu.hdEnabled) {
      menu.hdEnabled = false;
      
      menuItem.setIcon(AppResources3.DrawableIds.ic_menu_hd_off);
      menuItem.setTitle("HD is off");
      // The item is hidden after each toggle; HdStateRunnable or the menu's media-changed listener
      // makes it visible again.
      menuItem.setVisible(false);
      
      menu.qualityController.changeQuality(QualityMenu.VideoQuality.SD);
      Toast.makeText(menu.context, "Switching to SD quality", Toast.LENGTH_SHORT).show();
    } else {
      menu.hdEnabled = true;
      
      menuItem.setIcon(AppResources3.DrawableIds.ic_menu_hd_on);
      menuItem.setTitle("HD is on");
      menuItem.setVisible(false);
      
      menu.qualityController.changeQuality(QualityMenu.VideoQuality.HD);
      Toast.makeText(menu.context, "Switching to HD quality", Toast.LENGTH_SHORT).show();
    }
    
    SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(menu.context).edit();
    
    if(menu.hdEnabled) {
        preferencesEditor.putString("preferred_video_quality", "hd");
    } else {
        preferencesEditor.putString("preferred_video_quality", "sd");
    }
    
    // commit writes synchronously, storing "hd" or "sd" to match the new hdEnabled.
    preferencesEditor.commit();
    
    // Returning false leaves the click unconsumed, so Android still passes it on to the normal
    // menu handling.
    return false;
  }
}
