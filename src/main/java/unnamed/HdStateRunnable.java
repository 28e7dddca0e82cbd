package unnamed;

/**
 * Runner for setting state of HD indication.
 */
final class HdStateRunnable implements Runnable {
  final QualityMenu menu;
  /**
   * Constructor.
   * 
   * @param myMenu quality menu holder
   */
  HdStateRunnable(final QualityMenu myMenu) {
    this.menu = myMenu;
  }
  
  @Override
  public void run() {
    // Only the off state changes the icon and title. The on state keeps whatever the item already
    // shows.
    menu.menuItem.setVisible(true);
    if (!menu.hdEnabled) {
      menu.menuItem.setIcon(AppResources3.DrawableIds.ic_menu_hd_off);
      menu.menuItem.setTitle("HD is off");
    }
  }
}
