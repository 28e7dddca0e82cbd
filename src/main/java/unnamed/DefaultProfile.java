/*
 * Builds a version 1 profile and adds two SDK visibility transitions with a compat transition
 * between them.
 */
package unnamed;

public final class DefaultProfile extends BaseProfile {
   public DefaultProfile() {
      this.setVersion(1);
      this.addSdkTransition(new SdkVisibilityTransition(2)).addCompatTransition(new TransitionCompat()).addSdkTransition(new SdkVisibilityTransition(1));
   }
}
