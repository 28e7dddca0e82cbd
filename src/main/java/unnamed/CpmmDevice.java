/*
 * Hands every packet to the inherited crank and wheel handling unchanged and does nothing on
 * auto-zero.
 */
package unnamed;

public class CpmmDevice extends CrankWheelRevsHelper {
   public CpmmDevice(BaseHelper.Host host) {
      super(host);
   }

   @Override
   public final void processPacket(Packet pkt) {
      super.processPacket(pkt);
   }

   @Override
   protected final void onAutoZeroDetected() {
   }
}
