/*
 * Binds to a separate service over Messenger IPC, asks it for a Bluetooth address and hands the
 * resulting device to the subclass through sendCommand. onServiceConnected sends two requests, and
 * their replies reach the inner handler through replyMessenger. A valid address reply sets device
 * and triggers the command, and timeoutTask can resend that command while device is set.
 * stopDiscovery tears everything down only once, using context as the marker for an active
 * binding.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

abstract class TimexChecker {

    static final Logger log = new Logger("TimexChecker");
    /**
     * Every outgoing message sets replyTo to this messenger, so the service's answers come back to
     * the handler below.
     */
    private final Messenger replyMessenger = new Messenger(new TimexHandler("Timex")); //listens to replies from service
    /**
     * Resends only when an address reply has already set device; stopDiscovery nulls device and
     * stops this task.
     */
    final ScheduledMainLooperTask timeoutTask = ScheduledMainLooperTask.create("TimexChecker", new Runnable() {
        @Override
        public void run() {
            if (device != null) {
                sendCommand("RUNx50 abcd", device);
            }
        }
    });
    BluetoothDevice device;
    /**
     * Set on connect and cleared on disconnect. stopDiscovery sends its message only while this is
     * non-null.
     */
    private  Messenger serviceMessenger = null; //send to service here
    Context context;



    final ServiceConnection connection = new ServiceConnection() {
        @Override

        public void onServiceConnected(ComponentName name, IBinder service) {
            log.debug("onServiceConnected");
            serviceMessenger = new Messenger(service);
            Message msg;
            // Both sends share one try, so a RemoteException on the first one skips the second.
            try {
                msg = Message.obtain(null, 111);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);

                msg = Message.obtain(null, 113);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                log.error("onServiceConnected RemoteException", e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.error("onServiceDisconnected");
            serviceMessenger = null;
        }
    };




    final void stopDiscovery() {
        // A null context means the binding has already been torn down, which keeps unbindService
        // from running twice.
        if (context != null) {
            if (serviceMessenger != null) {
                Message msg;
                try {
                    msg = Message.obtain(null, 112);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);

                } catch (RemoteException e) {
                    log.error("stopDiscovery RemoteException", e.getMessage());
                    e.printStackTrace();
                }
            }
            log.debug("stopDiscovery OK");
            context.unbindService(connection);
            // Clearing context marks the teardown as done, so a later call to stopDiscovery only
            // logs.
            context = null;
            device = null;
            timeoutTask.stop();
        } else {
            log.debug("stopDiscovery already stopped");
        }
    }


    final class TimexHandler extends MainLooperWorker {

        public TimexHandler(String name) {
            super(name);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 112:
                    log.debug("handleMessage IDE_BTS_MSG_UNREGISTER_CLIENT");
                    // If this arrives after stopDiscovery has already run, the null-context guard
                    // reduces the call to a log line.
                    stopDiscovery();
                    break;
                case 113:
                    log.debug("handleMessage IDE_BTS_MSG_GET_ADDRESS");
                    try {
                        String mac = msg.getData().getString("com.idevicesllc.bluetooth.smart.IDE_BTS_Service.bluetooth_mac_address");
                        // An address that fails the format check is ignored and leaves device
                        // unchanged. Exceptions in this block are logged, not rethrown.
                        if (BluetoothAdapter.checkBluetoothAddress(mac)) {
                            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
                            sendCommand("RUNx50 abcd", device);
                        }
                    } catch (Exception e) {
                        log.error("handleMessage Exception", e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    protected abstract void sendCommand(String cmd, BluetoothDevice device);
}
