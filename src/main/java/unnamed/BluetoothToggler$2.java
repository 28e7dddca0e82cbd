/*
 * Runnable that calls toggle on the given toggler and drops its boolean result.
 */
package unnamed;

public final class BluetoothToggler$2 implements Runnable {
    final BluetoothToggler toggler;

    public BluetoothToggler$2(BluetoothToggler toggler) {
        this.toggler = toggler;
    }

    @Override
    public void run() {
        toggler.toggle();
    }
}
