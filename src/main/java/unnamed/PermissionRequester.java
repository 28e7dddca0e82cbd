package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A dynamic permission requester.
 *
 */
public final class PermissionRequester {

   /**
    * Activity to request permissions for.
    */
   private Activity mActivity;

   /**
    * Perms we want, but don't have.
    */
   private List<String> mPerms = new ArrayList<>();

   /**
    * {@link PermissionRequester} constructor.
    *
    * @param activity {@link Activity} instance to request permissions for.
    */
   public PermissionRequester(Activity activity) {
      mActivity = activity;
   }

   /**
    * Adds a permission to our list of permission we need.
    *
    * @param permission {@link String}
    */
   public final void addPermission(String permission) {
      if (mPerms == null) {
         mPerms = new ArrayList<>();
      }
      // Only ungranted, not-yet-queued permissions are kept, so pendingCount counts distinct
      // missing permissions.
      if (!isGranted(permission) && !mPerms.contains(permission)) {
         mPerms.add(permission);
      }
   }

   /** Requests all perms from the user in mPerms. */
   public final void requestPending() {
      // The array is sized exactly, so toArray fills it in place. Request code is always 0.
      String[] permsStrs = new String[mPerms.size()];
      ActivityCompat.requestPermissions(mActivity, mPerms.toArray(permsStrs), 0);
      // The queue is emptied whatever the user answers; re-add a permission to ask again.
      if (mPerms != null) {
         mPerms.clear();
      }
   }

   /**
    * Checks if the user already granted the permission.
    *
    * @param permission {@link String}
    * @return boolean
    */
   public final boolean isGranted(String permission) {
      return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
   }

   /**
    * Returns how many permissions we need.
    *
    * @return int
    */
   public final int pendingCount() {
      return mPerms != null ? mPerms.size() : 0;
   }

}
