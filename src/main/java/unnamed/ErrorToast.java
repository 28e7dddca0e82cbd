package unnamed;

import android.widget.Toast;

// Tells the user that Bluetooth Smart discovery could not start.
final class ErrorToast implements Runnable {
  final BleScanner scanner;

  ErrorToast(BleScanner scanner) {
    this.scanner = scanner;
  }

  @Override
  public final void run() {
    // BleScanner posts this through runOnUiThread; it shows the message on the scanner's activity.
    Toast toast = Toast.makeText(scanner.activityRef.get(), "Error: could not discover Bluetooth Smart devices", Toast.LENGTH_SHORT);
    toast.show();
  }
}
