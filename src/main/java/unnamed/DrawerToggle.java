/*
 * Keeps the action bar's home button in step with the drawer. On every open, close or indicator
 * toggle it calls syncState, which reads the drawer's current state and sets both the icon and the
 * accessibility text. Both icons are resolved once in the constructor. The no-argument
 * onDrawerOpened and onDrawerClosed run after each sync, and subclasses can override them.
 */
package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.jalrilia.trainingapps.helper.CustomDrawerLayout;

/**
 * Ties the action bar's home button to the drawer: the drawer image while the indicator is on,
 * the theme's up arrow otherwise; the open/close descriptions follow the drawer.
 */
public class DrawerToggle implements DrawerLayout.DrawerListener {
    public final Activity activity;
    public final CustomDrawerLayout drawerLayout;
    /**
     * Starts enabled, so the first syncState shows the drawer image.
     */
    public boolean drawerIndicatorEnabled = true;
    public boolean hasCustomUpIndicator;
    public Drawable homeAsUpIndicator;
    public Drawable drawerImage;
    public final int drawerImageResource;
    private final int openDrawerContentDescRes;
    private final int closeDrawerContentDescRes;

    public DrawerToggle(Activity activity, CustomDrawerLayout drawerLayout, int drawerImageRes,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImageResource = drawerImageRes;
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
        // The theme's up arrow is read once, here, so a later change of theme does not reach it.
        this.homeAsUpIndicator = getThemeUpIndicator();
        this.drawerImage = DrawableHelper.getDrawable(activity, drawerImageRes);
    }

    public Drawable getThemeUpIndicator() {
        TypedArray a = activity.obtainStyledAttributes(new int[] {android.R.attr.homeAsUpIndicator});
        Drawable result = a.getDrawable(0);
        // A TypedArray has to be recycled after use. The drawable is read out before that.
        a.recycle();
        return result;
    }

    private boolean isOpen() {
        View drawer = drawerLayout.a(Gravity.START);
        // This counts as open only when a drawer view is found and isDrawerOpen reports it open. A
        // missing view reads as closed.
        return drawer != null && drawerLayout.isDrawerOpen(drawer);
    }

    public void syncState() {
        ActionBar actionBar = activity.getActionBar();
        // With no action bar there is nothing to update, so the call does nothing.
        if (actionBar == null) return;
        if (drawerIndicatorEnabled) {
            actionBar.setHomeAsUpIndicator(drawerImage);
            // The description names the action the button will take: while the drawer is open it
            // describes closing.
            actionBar.setHomeActionContentDescription(isOpen() ? closeDrawerContentDescRes : openDrawerContentDescRes);
        } else {
            actionBar.setHomeAsUpIndicator(homeAsUpIndicator);
            // A resource id of 0 sets no custom description for the up arrow.
            actionBar.setHomeActionContentDescription(0);
        }
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        // The action bar is synced only when the value actually changes, so repeating the same
        // value costs nothing.
        if (enable != drawerIndicatorEnabled) {
            drawerIndicatorEnabled = enable;
            syncState();
        }
    }

    public void onDrawerOpened() {
    }

    public void onDrawerClosed() {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The sync runs before the hook, so an override already sees the updated action bar.
        syncState();
        onDrawerOpened();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
        onDrawerClosed();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
