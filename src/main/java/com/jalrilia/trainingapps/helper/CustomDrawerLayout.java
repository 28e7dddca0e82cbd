/*
 * Extends DrawerLayout with short aliases the screens call and a lookup of a drawer by gravity. It
 * also has a flag that stops the layout from intercepting touches, so the content beneath keeps
 * receiving them. The static helpers ask the drawer view's parent, which must be a DrawerLayout,
 * whether the drawer is open or visible.
 */
package com.jalrilia.trainingapps.helper;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

/**
 * The app's DrawerLayout: short names for the calls the screens make, and a switch that lets
 * touches on the main content pass through while a drawer is shown.
 */
public class CustomDrawerLayout extends DrawerLayout {

    /**
     * False by default, which keeps DrawerLayout's usual intercepting.
     */
    private boolean contentTouchEvent;

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentTouchEvent(boolean contentTouchEvent) {
        this.contentTouchEvent = contentTouchEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the flag is set, touches are never intercepted, so the children get every event
        // and the drawer's own edge drag and scrim tap never start through interception.
        return !contentTouchEvent && super.onInterceptTouchEvent(ev);
    }

    /** Lock mode of the drawer view. */
    public int a(View drawerView) {
        return getDrawerLockMode(drawerView);
    }

    /** The drawer view with the given gravity, or null. */
    public View a(int gravity) {
        // Resolves START/END against the layout direction and keeps only the horizontal bits. For
        // example, START in a right-to-left layout becomes RIGHT.
        int absolute = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children of a DrawerLayout carry DrawerLayout.LayoutParams. The content view has no
            // gravity, so passing 0 returns the first child without one.
            int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
            if ((Gravity.getAbsoluteGravity(childGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == absolute) {
                return child;
            }
        }
        return null;
    }

    public static String b(int gravity) {
        // Gravity.LEFT is 3 and RIGHT is 5, so the bit tests are checked in order. START
        // (0x800003) gives "LEFT", while TOP (0x30) falls through and gives "30".
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) return "LEFT";
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) return "RIGHT";
        return Integer.toHexString(gravity);
    }

    public void e(View drawerView) {
        openDrawer(drawerView);
    }

    public void f(View drawerView) {
        closeDrawer(drawerView);
    }

    public static boolean g(View drawerView) {
        // The view's parent must be a DrawerLayout, or the cast throws ClassCastException.
        return ((DrawerLayout) drawerView.getParent()).isDrawerOpen(drawerView);
    }

    public static boolean h(View drawerView) {
        // Unlike g, which needs the drawer fully open, this is true while any part of the drawer
        // is on screen, including mid-slide.
        return ((DrawerLayout) drawerView.getParent()).isDrawerVisible(drawerView);
    }

    public static boolean isDrawerShown(View drawerView) {
        return g(drawerView);
    }

    public void showDrawer(View drawerView) {
        openDrawer(drawerView);
    }

    public void hideDrawer(View drawerView) {
        closeDrawer(drawerView);
    }
}
