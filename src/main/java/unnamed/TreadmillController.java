/*
 * Talks to a Bluetooth LE fitness machine through a custom service with one notify and one write
 * characteristic, exchanging frames held as hex text: 55, a command byte, a length byte, then the
 * payload. After the caller connects with gattCallback, service discovery checks the service and
 * both characteristics and starts a 250 ms init poll that subscribes and queries the machine until
 * type, units and range are known. A 50 ms parser poll decodes the notifications queued in
 * receiveBuffer, and its acknowledgements advance the stage machines driven by
 * startTrainingPolling or startBrePolling. setFtmStatus applies transition side effects, including
 * the one-second training timer.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public final class TreadmillController {
    /**
     * The constructor uses this when no listener is given, so the callbacks below can call
     * listener without a null check.
     */
    private static final BleScanSupport DEFAULT_LISTENER = new BleScanSupport.ScanResultCallback();
    public static boolean isDebug = false;
    private static boolean verbose = false;
    /**
     * Left null by the declaration until clearSessionValues sets it to 0; TrainingTickRunnable
     * adds one per RUNNING tick.
     */
    Integer elapsedSeconds;
    /**
     * Period of the training Timer. The tick math turns it into whole seconds with integer
     * division, so 1000 gives 1 and 2500 gives 2.
     */
    Integer pollIntervalMs = 1000;
    /**
     * new Handler() binds to the constructing thread's Looper. TrainingTimerTask posts each tick
     * here, so the session counters change on that thread rather than on the Timer thread.
     */
    Handler pollHandler = new Handler();
    /**
     * Paused bike ticks left before TrainingTickRunnable moves the status to STOPPED. setFtmStatus
     * refills it on each bike PAUSED to RUNNING change, and clearSessionValues also refills it.
     */
    Short pauseCountdown = 60;
    /**
     * Sum of the per-tick shares of the hourly figure that TrainingTickRunnable computes from
     * weight, power, speed and incline; clearSessionValues zeroes it.
     */
    Double accumulatedDistance = 0.0;
    BleScanSupport listener = null;
    private String logTag = "AcmeHwapi";
    private boolean supportedDevice = false;
    /**
     * onServicesDiscovered lower-cases each service UUID before comparing it with this value, so
     * it must stay lower-case; startScan also builds its filter from it.
     */
    private String fitnessServiceUuid = "72d70001-501f-46f7-95f9-23846ee1aba3";
    /**
     * discoverCharacteristics counts notify and write UUID matches here. Any total other than
     * expectedCharCount marks the device unsupported; resetState sets it back to 0.
     */
    private Integer matchedCharCount = 0;
    private Integer expectedCharCount = 2;
    private String notifyCharUuid = "72d70003-501f-46f7-95f9-23846ee1aba3";
    /**
     * The init poll sets this once it subscribes. While it is false the poll only retries
     * subscribing; afterwards the poll sends the data queries.
     */
    private boolean notificationEnabled = false;
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    private String writeCharUuid = "72d70002-501f-46f7-95f9-23846ee1aba3";
    private BluetoothGattCharacteristic writeCharacteristic = null;
    public Activity activity = null;
    private boolean connected = false;
    private Handler gattHandler = new Handler();
    public boolean sessionReady = true;
    public String lastMessage = "";
    private FtmError ftmError = FtmError.NO_ERROR;
    /**
     * Starts as ERROR. connect() runs resetTrainingData, which moves it to RECOVERY_OR_WARMUP
     * without side effects, because disconnect only fires on entering ERROR.
     */
    public FtmStatus ftmStatus = FtmStatus.ERROR;
    private BreInitStage breInitStage = BreInitStage.WAIT;
    private TreadmillInitStage treadmillInitStage = TreadmillInitStage.WAIT;
    private BluetoothManager bluetoothManager = null;
    public BluetoothAdapter bluetoothAdapter = null;
    public String deviceAddress = null;
    public BluetoothDevice bluetoothDevice = null;
    public BluetoothGatt bluetoothGatt = null;
    private BluetoothGattService fitnessService = null;
    private List<BluetoothGattService> gattServices = null;
    private List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * startScan and stopScan pass this to the LE scanner; each match goes to
     * listener.onDeviceFound.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        public final void onBatchScanResults(List<ScanResult> results) {
        }

        public final void onScanFailed(int errorCode) {
        }

        public final void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            result.getRssi();
            result.getScanRecord().getBytes();
            listener.onDeviceFound(device);
        }
    };
    /**
     * Every link event arrives here. This class never assigns bluetoothGatt, so the caller must
     * store the connection opened with this callback in that public field before these handlers
     * and the pollers can act on it.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (isDebug) {
                String tag = logTag;
                (new StringBuilder("BluetoothGattCallback onConnectionStateChange: status = ")).append(status).append(", newState = ").append(newState);
            }

            // connected is set first because every poller checks it before reposting. Service
            // discovery then drives the rest of setup through onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                listener.onConnected();
                bluetoothGatt.readRemoteRssi();
                if (bluetoothGatt != null) {
                    bluetoothGatt.discoverServices();
                }

                // Starts the RSSI loop, which reschedules itself every 15 s while connected.
                startRssiPolling(true);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // disconnect() closes the GATT, cancels the timer and schedules the full reset six
                // seconds later. connected is cleared at once so pending polls stop on their next
                // run.
                disconnect();
                connected = false;
            }

        }

        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Empties any list left from an earlier discovery before fetching the current one.
                if (gattServices != null && gattServices.size() > 0) {
                    gattServices.clear();
                }

                if (bluetoothGatt != null) {
                    gattServices = bluetoothGatt.getServices();
                }

                if (isDebug) {
                    (new StringBuilder("mBluetoothGattServices: ")).append(gattServices.toString());
                }

                for (BluetoothGattService gattService : gattServices) {
                    String uuid = gattService.getUuid().toString().toLowerCase(Locale.getDefault());
                    String typeDesc;
                    if (gattService.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY) {
                        typeDesc = "Primary";
                    } else {
                        typeDesc = "Secondary";
                    }

                    // Only the fitness service is inspected further. discoverCharacteristics may
                    // set supportedDevice back to false and disconnect if the notify and write
                    // characteristics do not both match.
                    if (uuid.equals(fitnessServiceUuid)) {
                        supportedDevice = true;
                        discoverCharacteristics(gattService);
                    }

                    if (isDebug) {
                        (new StringBuilder("service: ")).append(gattService.toString()).append(", uuid: ").append(uuid).append(", type: ").append(typeDesc);
                    }
                }

                // A device without the matching service is dropped.
                if (!supportedDevice) {
                    disconnect();
                }

                // Blocks the callback thread for 250 ms before the init poll starts.
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (isDebug) {
                    String tag = logTag;
                    (new StringBuilder("onServicesDiscovered, mSupportedAcmeDevice = ")).append(supportedDevice);
                }

                if (supportedDevice) {
                    if (isDebug) {
                        String tag = logTag;
                    }

                    // The init poll's first run is 250 ms away, so CONNECTING is already set by
                    // then. The poll's later move to WAIT is therefore the CONNECTING to WAIT
                    // transition, which clears session values.
                    startInitPolling(true);
                    setFtmStatus(FtmStatus.CONNECTING);
                }
            }

        }

        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from the subscribed characteristic enter the frame buffer here.
            onValueReceived(characteristic);
        }

        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful reads are queued; failed reads are dropped.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (isDebug) {
                    String tag = logTag;
                }

                onValueReceived(characteristic);
            }

        }

        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write outcomes are only logged here; sendHex does not wait for this callback before
            // its next write.
            String device = gatt.getDevice().getName();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (isDebug) {
                    String tag = logTag;
                }
            } else if (isDebug) {
                String tag = logTag;
            }

        }
    };
    /**
     * Each poller pairs a flag with its own Handler. The runnable reposts itself while the flag is
     * true and the link is up, so writing false stops the loop after its current run.
     */
    private boolean rssiPolling = false;
    private Handler rssiHandler = new Handler();
    private boolean initPolling = false;
    private Handler initHandler = new Handler();
    /**
     * sendStatusQuery clears this, and the 0a acknowledgement sets it when it moves the stages to
     * RESETed.
     */
    private boolean resetSent = false;
    /**
     * Counts init poll rounds without progress; once it exceeds 10, the machine is reported as not
     * responding. Enabling notifications resets it, so each phase gets 11 rounds of 250 ms.
     */
    private Integer initRetryCount = 0;
    private boolean isReceivedType = false;
    private boolean isReceivedUnitSystem = false;
    private boolean isReceivedBrandName = false;
    private boolean isReceivedMaxLevel = false;
    /**
     * Starts true and is reset to true. isFtmInitialized does not read it, so initialization does
     * not wait for the max incline reply.
     */
    private boolean isReceivedMaxIncline = true;
    private boolean isReceivedSpeedRange = false;
    /**
     * The init poll latches this to true when isFtmInitialized first holds; resetTrainingData
     * clears it.
     */
    private boolean fitnessMachineInitialized = false;
    private boolean userDataAcked = false;
    private boolean enableKeyAcked = false;
    /**
     * startTrainingPolling and startBrePolling both use this flag and also share commandHandler,
     * so writing false stops whichever loop is running.
     */
    private boolean trainingPolling = false;
    private Handler commandHandler = new Handler();
    private boolean parserPolling = false;
    private Handler parserHandler = new Handler();
    /**
     * Number of commands still allowed in the current init stage. Each stage setter sets it to 1,
     * and the pollers decrement it before sending, so a stage's command goes out once per stage
     * entry.
     */
    private Integer cmdCount = 0;
    /**
     * TrainingTickRunnable's formulas use this weight. clearSessionValues resets it to 70, and
     * this class changes it nowhere else.
     */
    Integer userWeight = 70;
    private Long startTimeMillis = 0L;
    private Long stopTimeMillis = 0L;
    private TimerTask pollTask;
    public Double currentSpeed = 0.0;
    public Double distance = 0.0;
    public Integer level = 1;
    public Integer incline = 1;
    public Integer heartRate = 0;
    public Integer rpm = 0;
    public Integer power = 0;
    /**
     * 9 marks an unknown type. The bb reply sets 0 or 1 for a bike and 2 for a treadmill, and
     * getFtmType returns 9 until a type has been received.
     */
    private byte ftmType = (byte) 9;
    /**
     * Set to 0 or 1 by the 0c reply. An unexpected value leaves isReceivedUnitSystem false, so the
     * init poll asks again.
     */
    private byte unitSystem = (byte) 0;
    private String ftmBrand = "";
    private Integer minLevel = 1;
    private Integer maxLevel = 24;
    private Integer minIncline = 0;
    private Integer maxIncline = 20;
    private Double maxSpeed = 20.0;
    private Double minSpeed = 0.0;
    /**
     * Received bytes as lower-case hex text, two characters per byte. The parser consumes complete
     * frames from the front. resetTrainingData replaces the buffer, which drops any partial frame.
     */
    private StringBuffer receiveBuffer = new StringBuffer();
    /**
     * Runs TrainingTimerTask every pollIntervalMs from the WAIT to PAUSED transition until
     * clearSessionValues or disconnect cancels it.
     */
    private Timer pollTimer;
    private Integer stepCounter = 0;
    private Integer pulseCounter = 0;

    /**
     * Keeps the activity that connect() uses to reach the Bluetooth system service.
     */
    public TreadmillController(Activity activity, BleScanSupport listener) {
        this.activity = activity;
        this.listener = listener;
        if (this.listener == null) {
            this.listener = DEFAULT_LISTENER;
        }

    }

    /**
     * Only fetches the manager and adapter and resets state; it opens no GATT link. It returns
     * false when either is unavailable, leaving earlier state untouched. On success it rewinds the
     * status to RECOVERY_OR_WARMUP with all machine data at defaults.
     */
    public final boolean connect() {
        if (bluetoothManager == null) {
            // The manager and adapter are cached, so later calls skip these lookups.
            bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (bluetoothAdapter == null) {
            return false;
        } else {
            resetState();
            resetTrainingData();
            return true;
        }
    }

    /**
     * Clears link flags and both characteristics. The two stage setters also set cmdCount to 1.
     */
    private void resetState() {
        connected = false;
        lastMessage = "";
        rssiPolling = false;
        supportedDevice = false;
        notificationEnabled = false;
        notifyCharacteristic = null;
        writeCharacteristic = null;
        matchedCharCount = 0;
        setBreInitStage(BreInitStage.WAIT);
        setTreadmillInitStage(TreadmillInitStage.WAIT);
    }

    /**
     * Requires connect() to have set bluetoothAdapter. Filtering on the fitness service UUID means
     * scanCallback only sees devices advertising it. Each call appends another copy of the filter
     * to scanFilters.
     */
    public final void startScan() {
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        ScanFilter filter = (new ScanFilter.Builder()).setServiceUuid(ParcelUuid.fromString(fitnessServiceUuid)).build();
        scanFilters.add(filter);
        bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, settingsBuilder.build(), scanCallback);
    }

    public final void stopScan() {
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    /**
     * bluetoothGatt is closed but not set to null. If the GATT callback has not already cleared
     * connected, pollers still running stop only when the delayed reset clears it.
     */
    public final void disconnect() {
        if (bluetoothGatt != null) {
            listener.onDisconnecting();
            bluetoothGatt.close();
        }

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        // Runs after six seconds: rewinds link and machine state, marks the session ready, then
        // tells the listener.
        gattHandler.postDelayed(new Runnable() {
            public final void run() {
                resetState();
                resetTrainingData();
                sessionReady = true;
                listener.onDisconnected();
                if (isDebug) {
                    String tag = logTag;
                }

            }
        }, 6000L);
    }

    /**
     * While enabled and connected, reads the RSSI every 15 s and reschedules itself; a false flag
     * or a dropped link ends the loop.
     */
    private void startRssiPolling(boolean enabled) {
        rssiPolling = enabled;
        if (connected && bluetoothGatt != null && rssiPolling) {
            rssiHandler.postDelayed(new Runnable() {
                public final void run() {
                    if (bluetoothGatt != null && bluetoothAdapter != null && connected) {
                        bluetoothGatt.readRemoteRssi();
                        startRssiPolling(rssiPolling);
                    } else {
                        rssiPolling = false;
                    }

                }
            }, 15000L);
        } else {
            rssiPolling = false;
        }

    }

    /**
     * Records the service and picks the notify and write characteristics by lower-cased UUID, with
     * each match incrementing matchedCharCount. If the total is not 2, the device is marked
     * unsupported and dropped.
     */
    private void discoverCharacteristics(BluetoothGattService gattService) {
        if (gattService != null) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            fitnessService = gattService;

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String charUuid = gattCharacteristic.getUuid().toString().toLowerCase(Locale.getDefault());
                if (charUuid.equals(notifyCharUuid)) {
                    matchedCharCount = matchedCharCount + 1;
                    notifyCharacteristic = gattCharacteristic;
                }

                if (charUuid.equals(writeCharUuid)) {
                    matchedCharCount = matchedCharCount + 1;
                    writeCharacteristic = gattCharacteristic;
                }
            }

            if (matchedCharCount != expectedCharCount) {
                supportedDevice = false;
                disconnect();
            }
        }

    }

    // Appends the received bytes as hex text to the frame buffer and starts parsing it
    private void onValueReceived(BluetoothGattCharacteristic characteristic) {
        // Ignored until the adapter and GATT exist.
        if (bluetoothAdapter != null && bluetoothGatt != null && characteristic != null) {
            byte[] rawValue = characteristic.getValue();
            if (isDebug) {
                String.format("HWAPI receives: rawValue: %s", bytesToHex(rawValue));
            }

            // A null or empty value is ignored and schedules no parse.
            if (rawValue != null && rawValue.length > 0) {
                String received = "";
                for (int i = 0; i < rawValue.length; ++i) {
                    // %02x prints a byte as its unsigned value, so 0x55 gives 55 and -64 gives c0,
                    // matching the parser's lower-case comparisons.
                    received = received + String.format("%02x", rawValue[i]);
                }

                receiveBuffer.append(received);
                if (isDebug && verbose) {
                    (new StringBuilder("mFTMbuffer = ")).append(receiveBuffer.toString());
                }

                // Each arrival schedules a parse 50 ms later. The parser stops itself when the
                // buffer runs short, and the next arrival restarts it here.
                startParserPolling(true);
            }
        }
    }

    /**
     * Expects an even number of hex digits, each pair becoming one byte; for example 550A0101
     * becomes 55 0a 01 01. The bytes are written only when the adapter, GATT and write
     * characteristic are present; otherwise the command is dropped without notice.
     */
    private void sendHex(String hexCmd) {
        String cleanCommand = hexCmd.toLowerCase(Locale.getDefault());
        int len = cleanCommand.length();
        byte[] value = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            // The high digit is shifted left four bits and the low digit is added. An odd length
            // would make charAt read past the end.
            value[i / 2] = (byte) ((Character.digit(cleanCommand.charAt(i), 16) << 4) + Character.digit(cleanCommand.charAt(i + 1), 16));
        }

        if (isDebug) {
            bytesToHex(value);
        }

        BluetoothGattCharacteristic gattCharacteristic = writeCharacteristic;
        if (bluetoothAdapter != null && bluetoothGatt != null && gattCharacteristic != null && value.length > 0) {
            gattCharacteristic.setValue(value);
            bluetoothGatt.writeCharacteristic(gattCharacteristic);
        }

    }

    /**
     * Space-separated hex dump for logs; for example {0x55, 0x0a} gives "55 0a " with a trailing
     * space.
     */
    private static String bytesToHex(byte[] byteList) {
        String bl = "";

        for (int j = 0; j < byteList.length; ++j) {
            bl = bl + String.format("%02x ", byteList[j]);
        }

        return bl;
    }

    /**
     * Upper-case two-digit hex, for example 24 gives 18. Values above 255 produce more digits and
     * so a longer frame; sendHex lower-cases the result anyway.
     */
    private static String toHexByte(Integer i) {
        return String.format("%02X", i);
    }

    /**
     * Two-phase setup loop that runs every 250 ms. First it subscribes to notifyCharacteristic.
     * Once notificationEnabled is set, it resends the queries for whatever isFtmInitialized still
     * lacks; when that holds, it reports the machine ready, sends one 550D0A frame and stops. More
     * than 10 rounds without progress in a phase raises MACHINE_NO_RESPONSE and disconnects.
     */
    private void startInitPolling(boolean enabled) {
        initPolling = enabled;
        if (connected && bluetoothGatt != null && initPolling) {
            initHandler.postDelayed(new Runnable() {
                public final void run() {
                    if (bluetoothGatt != null && bluetoothAdapter != null && connected) {
                        if (initRetryCount > 10) {
                            String tag = logTag;
                            setFtmError(FtmError.MACHINE_NO_RESPONSE);
                            disconnect();
                        } else {
                            if (isDebug && verbose) {
                                String tag = logTag;
                                (new StringBuilder("mEnabledCharRxNotification = ")).append(notificationEnabled);
                            }

                            if (!notificationEnabled) {
                                initRetryCount = initRetryCount + 1;
                                // A characteristic without the notify property never passes the
                                // check below, so the count climbs until the timeout.
                                int rxCharProps = notifyCharacteristic.getProperties();
                                if (isDebug) {
                                    String tag = logTag;
                                }

                                if ((rxCharProps & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                    if (isDebug) {
                                        String tag = logTag;
                                    }

                                    notificationEnabled = true;
                                    initRetryCount = 0;
                                    BluetoothGattCharacteristic characteristic = notifyCharacteristic;
                                    boolean enable = notificationEnabled;
                                    if (isDebug) {
                                        (new StringBuilder("Prop = ")).append(characteristic.getProperties()).append(" and Permission = ").append(characteristic.getPermissions());
                                    }

                                    bluetoothGatt.setCharacteristicNotification(characteristic, enable);
                                    // 0x2902 is the standard Client Characteristic Configuration
                                    // Descriptor. Writing the enable value to it is what makes the
                                    // remote side send notifications;
                                    // setCharacteristicNotification only enables local delivery.
                                    BluetoothGattDescriptor clientConfigurationDescriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    if (clientConfigurationDescriptor != null) {
                                        byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                                        clientConfigurationDescriptor.setValue(value);
                                        bluetoothGatt.writeDescriptor(clientConfigurationDescriptor);
                                    }
                                }
                            } else {
                                // Runs once. It moves the status to WAIT, which clears session
                                // values when coming from CONNECTING. For a treadmill it re-enters
                                // stage WAIT so cmdCount is 1 for the first training command.
                                if (!fitnessMachineInitialized && isFtmInitialized()) {
                                    if (isDebug) {
                                        String tag = logTag;
                                    }

                                    fitnessMachineInitialized = isFtmInitialized();
                                    setFtmStatus(FtmStatus.WAIT);
                                    if (isTreadmill()) {
                                        setTreadmillInitStage(TreadmillInitStage.WAIT);
                                    }

                                    listener.onMachineInitialized();
                                }

                                if (isDebug) {
                                    String tag = logTag;
                                    (new StringBuilder("mFitnessMachineInitialized = ")).append(fitnessMachineInitialized);
                                }

                                // Each query is a frame of 55, command, length 01 and one payload
                                // byte. The replies come back with the same command byte (bb, 0c,
                                // 25, 1f) and set the matching isReceived flag. The bike and
                                // treadmill queries are only sent once the type is known.
                                if (!fitnessMachineInitialized) {
                                    initRetryCount = initRetryCount + 1;
                                    if (!isReceivedType) {
                                        sendHex("55BB01FF");
                                    }

                                    if (!isReceivedUnitSystem) {
                                        sendHex("550C01FF");
                                    }

                                    if (isBike() && !isReceivedMaxLevel) {
                                        sendHex("552501FF");
                                    }

                                    if (isTreadmill() && !isReceivedSpeedRange) {
                                        sendHex("551F01FF");
                                    }
                                } else {
                                    // Reached in the same run in which initialization completes,
                                    // so exactly one 550D0A frame goes out before the loop ends.
                                    sendHex("550D0AFFFFFFFFFFFFFFFFFFFF");
                                    initPolling = false;
                                }
                            }

                            // Reposts with the current flag, so clearing initPolling above ends
                            // the loop.
                            startInitPolling(initPolling);
                        }
                    } else {
                        initPolling = false;
                    }

                }
            }, 250L);
        } else {
            initPolling = false;
        }

    }

    /**
     * Decodes one frame per 50 ms run. A frame is 55, a command byte, a length byte and that many
     * payload bytes; for example 55bb0102 gives command bb, length 1, payload 02. A buffer under 8
     * characters, or a frame whose payload has not fully arrived, stops the loop until
     * onValueReceived restarts it. Data not starting with 55 loses one byte per run until a frame
     * start lines up.
     */
    private void startParserPolling(boolean enabled) {
        parserPolling = enabled;
        if (connected && bluetoothGatt != null && parserPolling) {
            parserHandler.postDelayed(new Runnable() {
                public final void run() {
                    if (bluetoothGatt != null && bluetoothAdapter != null && receiveBuffer != null && connected) {
                        if (receiveBuffer.length() < 8) {
                            parserPolling = false;
                        } else {
                            if (isDebug && verbose) {
                                String tag = logTag;
                                (new StringBuilder("mParserFitnessMachineEnabled = ")).append(parserPolling);
                            }

                            if (receiveBuffer.substring(0, 2).equals("55")) {
                                // Commands and case labels are lower-case because onValueReceived
                                // writes %02x. The length comes from one byte, so it ranges from 0
                                // to 255.
                                String command = receiveBuffer.substring(2, 4);
                                int length = Integer.parseInt(receiveBuffer.substring(4, 6), 16);
                                // For example, length 10 needs 6 + 20 = 26 characters before the
                                // frame is decoded.
                                if (receiveBuffer.length() < 6 + length * 2) {
                                    // frame not complete yet, wait for more data
                                    parserPolling = false;
                                    return;
                                }

                                // The payload is cut from the hex text, so byte n of the payload
                                // sits at characters 2n and 2n+1.
                                String payload = receiveBuffer.substring(6, 6 + length * 2);
                                switch (command) {
                                    case "c0":
                                        // acknowledgement: sub-command followed by result code
                                        if (payload != null && length == 2) {
                                            // The payload holds the acknowledged command byte,
                                            // then a result. A result of c1 advances the stage
                                            // tied to that command; any other result raises
                                            // PROTOCOL_NO_RESPONSE, which moves the status to
                                            // ERROR and disconnects. Stages only advance while the
                                            // status is WAIT.
                                            String subCommand = payload.substring(0, 2);
                                            String ackCode = payload.substring(2, 4);
                                            switch (subCommand) {
                                                // 01 acknowledges the 5501 frame sent in stage
                                                // RESETed, and moves both stage machines to
                                                // SENDUSERDATAed.
                                                case "01":
                                                    if (ackCode.equals("c1")) {
                                                        if (isDebug) {
                                                            String tag = logTag;
                                                        }

                                                        userDataAcked = true;
                                                        if (ftmStatus == FtmStatus.WAIT) {
                                                            setBreInitStage(BreInitStage.SENDUSERDATAed);
                                                            setTreadmillInitStage(TreadmillInitStage.SENDUSERDATAed);
                                                        }
                                                    } else {
                                                        if (isDebug) {
                                                            String tag = logTag;
                                                        }

                                                        setFtmError(FtmError.PROTOCOL_NO_RESPONSE);
                                                    }
                                                    break;
                                                // 08 acknowledges the 55080101 frame sent in
                                                // treadmill stage SETTGINCLINEed; the treadmill
                                                // poller's next WAIT round then starts the session.
                                                case "08":
                                                    if (ackCode.equals("c1")) {
                                                        if (isDebug) {
                                                            String tag = logTag;
                                                        }

                                                        if (ftmStatus == FtmStatus.WAIT) {
                                                            setTreadmillInitStage(TreadmillInitStage.SENDENABLEKEYed);
                                                        }
                                                    } else {
                                                        if (isDebug) {
                                                            String tag = logTag;
                                                        }

                                                        setFtmError(FtmError.PROTOCOL_NO_RESPONSE);
                                                    }
                                                    break;
                                                // 0f acknowledges the 550F02 speed frame sent in
                                                // treadmill stage SETMODEed.
                                                case "0f":
                                                    if (ackCode.equals("c1")) {
                                                        if (isDebug) {
                                                            String tag = logTag;
                                                        }

                                                        if (ftmStatus == FtmStatus.WAIT) {
                                                            setTreadmillInitStage(TreadmillInitStage.SETTGSPEEDed);
                                                        }
                                                    } else {
                                                        if (isDebug) {
                                                            String tag = logTag;
                                                        }

                                                        setFtmError(FtmError.PROTOCOL_NO_RESPONSE);
                                                    }
                                                    break;
                                                // 11 acknowledges the 551101 frame from sendLevel or
                                                // setIncline, so both machines advance: the bike to
                                                // SETTGLEVELed and the treadmill to SETTGINCLINEed.
                                                case "11":
                                                    if (ackCode.equals("c1")) {
                                                        if (isDebug) {
                                                            String tag = logTag;
                                                        }

                                                        if (ftmStatus == FtmStatus.WAIT) {
                                                            setBreInitStage(BreInitStage.SETTGLEVELed);
                                                            setTreadmillInitStage(TreadmillInitStage.SETTGINCLINEed);
                                                        }
                                                    } else {
                                                        if (isDebug) {
                                                            String tag = logTag;
                                                        }

                                                        setFtmError(FtmError.PROTOCOL_NO_RESPONSE);
                                                    }
                                                    break;
                                                // 15 acknowledges 55150100, which follows the 5501
                                                // frame; enableKeyAcked records it.
                                                case "15":
                                                    if (ackCode.equals("c1")) {
                                                        if (isDebug) {
                                                            String tag = logTag;
                                                        }

                                                        enableKeyAcked = true;
                                                        if (ftmStatus == FtmStatus.WAIT) {
                                                            setBreInitStage(BreInitStage.SETMODEed);
                                                            setTreadmillInitStage(TreadmillInitStage.SETMODEed);
                                                        }
                                                    } else {
                                                        if (isDebug) {
                                                            String tag = logTag;
                                                        }

                                                        setFtmError(FtmError.PROTOCOL_NO_RESPONSE);
                                                    }
                                                    break;
                                                case "0a":
                                                    // 0a acknowledges the 550A01 frames, and its effect
                                                    // depends on state. In stage WAIT it moves both
                                                    // stages to RESETed; after STARTed it moves the
                                                    // status to PAUSED; from STOPPED, which
                                                    // stopTraining's frame leads to, it returns to WAIT
                                                    // with both stages rewound.
                                                    if (ackCode.equals("c1")) {
                                                        // Both stage machines are tested with || because the
                                                        // parser sets them together while only one is driven
                                                        // for a given machine type.
                                                        if (ftmStatus == FtmStatus.WAIT && (breInitStage == BreInitStage.WAIT || treadmillInitStage == TreadmillInitStage.WAIT)) {
                                                            if (isDebug) {
                                                                String tag = logTag;
                                                            }

                                                            resetSent = true;
                                                            setBreInitStage(BreInitStage.RESETed);
                                                            setTreadmillInitStage(TreadmillInitStage.RESETed);
                                                        }

                                                        if (ftmStatus == FtmStatus.WAIT && (breInitStage == BreInitStage.STARTed || treadmillInitStage == TreadmillInitStage.STARTed)) {
                                                            if (isDebug) {
                                                                String tag = logTag;
                                                            }

                                                            setFtmStatus(FtmStatus.PAUSED);
                                                        }

                                                        if (ftmStatus == FtmStatus.STOPPED) {
                                                            if (isDebug) {
                                                                String tag = logTag;
                                                            }

                                                            setFtmStatus(FtmStatus.WAIT);
                                                            setBreInitStage(BreInitStage.WAIT);
                                                            setTreadmillInitStage(TreadmillInitStage.WAIT);
                                                        }
                                                    } else {
                                                        if (isDebug) {
                                                            String tag = logTag;
                                                        }

                                                        setFtmError(FtmError.PROTOCOL_NO_RESPONSE);
                                                    }
                                                    break;
                                                // An acknowledgement for any other command also
                                                // counts as a protocol error.
                                                default:
                                                    if (isDebug) {
                                                        String tag = logTag;
                                                    }

                                                    setFtmError(FtmError.PROTOCOL_NO_RESPONSE);
                                                    break;
                                            }
                                        }
                                        break;
                                    case "05":
                                        // treadmill error code
                                        if (payload != null && length == 1 && isTreadmill()) {
                                            // Maps the one-byte code of a treadmill 05 frame to an
                                            // FtmError, with unknown codes becoming UNKNOWN_ERROR.
                                            // setFtmError already moves the status to ERROR and
                                            // disconnects before the call after this switch.
                                            switch (payload) {
                                                case "01":
                                                    setFtmError(FtmError.SPEED_ABNORMAL);
                                                    break;
                                                case "02":
                                                    setFtmError(FtmError.CONTROLLER_BROKEN);
                                                    break;
                                                case "03":
                                                    setFtmError(FtmError.SPEED_SUDDENLY_HIGH);
                                                    break;
                                                case "05":
                                                    setFtmError(FtmError.CONTROLLER_CURRENT_OVER);
                                                    break;
                                                case "06":
                                                    setFtmError(FtmError.INCLINE_ABNORMAL);
                                                    break;
                                                case "07":
                                                    setFtmError(FtmError.INCLINE_OUTOFRANGE);
                                                    break;
                                                case "11":
                                                    setFtmError(FtmError.CURRENT_HIGH);
                                                    break;
                                                case "12":
                                                    setFtmError(FtmError.VOLTAGE_HIGH);
                                                    break;
                                                case "13":
                                                    setFtmError(FtmError.TEMPERATURE_HIGH);
                                                    break;
                                                case "14":
                                                    setFtmError(FtmError.VOLTAGE_LOW);
                                                    break;
                                                case "15":
                                                    setFtmError(FtmError.TEMPERATURE_NO_SENSOR_SIGNAL);
                                                    break;
                                                case "16":
                                                    setFtmError(FtmError.COMMUNICATION_ERROR);
                                                    break;
                                                case "17":
                                                    setFtmError(FtmError.OVERFLOW);
                                                    break;
                                                default:
                                                    setFtmError(FtmError.UNKNOWN_ERROR);
                                                    break;
                                            }

                                            setFtmStatus(FtmStatus.ERROR);
                                        }
                                        break;
                                    case "09":
                                        // start / pause / stop reported by the machine
                                        if (payload != null && length == 1) {
                                            if (isDebug) {
                                                String tag = logTag;
                                            }

                                            // 01 on a treadmill schedules the start 3.6 s later;
                                            // 00 pauses only a running session; 02 sends 55080100,
                                            // stops and notifies the listener.
                                            if (payload.equals("01") && isTreadmill()) {
                                                (new Handler()).postDelayed(new Runnable() {
                                                    public final void run() {
                                                        Integer countdown = 3;
                                                    }
                                                }, 1000L);
                                                (new Handler()).postDelayed(new Runnable() {
                                                    public final void run() {
                                                        Integer countdown = 2;
                                                    }
                                                }, 2000L);
                                                (new Handler()).postDelayed(new Runnable() {
                                                    public final void run() {
                                                        Integer countdown = 1;
                                                    }
                                                }, 3000L);
                                                (new Handler()).postDelayed(new Runnable() {
                                                    // Runs 3.6 s after the 01 report on the Looper of
                                                    // the thread that ran the parser. It sends 550A0101
                                                    // and moves a treadmill to RUNNING.
                                                    public final void run() {
                                                        Integer countdown = 0;
                                                        sendHex("550A0101");
                                                        if (isBike()) {
                                                            setFtmStatus(FtmStatus.PAUSED);
                                                        }

                                                        if (isTreadmill()) {
                                                            setFtmStatus(FtmStatus.RUNNING);
                                                        }

                                                    }
                                                }, 3600L);
                                            } else if (payload.equals("00") && isTreadmill()) {
                                                // A pause report outside RUNNING is ignored.
                                                if (ftmStatus == FtmStatus.RUNNING) {
                                                    if (isDebug) {
                                                        String tag = logTag;
                                                    }

                                                    setFtmStatus(FtmStatus.PAUSED);
                                                    listener.onPaused();
                                                }
                                            } else if (payload.equals("02") && isTreadmill()) {
                                                if (isDebug) {
                                                    String tag = logTag;
                                                }

                                                sendHex("55080100");
                                                setFtmStatus(FtmStatus.STOPPED);
                                                listener.onStopped();
                                            }
                                        }
                                        break;
                                    case "0b":
                                        // safety key state
                                        if (payload != null && length == 1) {
                                            // 00 enters SAFETY, which clears session values and
                                            // cancels the training timer.
                                            if (payload.equals("00")) {
                                                setFtmStatus(FtmStatus.SAFETY);
                                            } else if (payload.equals("01")) {
                                                // Only SAFETY recovers. The move to
                                                // RECOVERY_OR_WARMUP makes setFtmStatus reset
                                                // machine data and restart the init poll.
                                                if (getFtmStatus() == FtmStatus.SAFETY) {
                                                    if (isDebug) {
                                                        String tag = logTag;
                                                    }

                                                    setFtmStatus(FtmStatus.RECOVERY_OR_WARMUP);
                                                }
                                            } else {
                                                // Any other value means SAFETY plus UNKNOWN_ERROR,
                                                // and the error then moves the status to ERROR and
                                                // disconnects.
                                                setFtmStatus(FtmStatus.SAFETY);
                                                setFtmError(FtmError.UNKNOWN_ERROR);
                                            }
                                        }
                                        break;
                                    case "0c":
                                        if (payload != null && length == 1) {
                                            // An unexpected value clears the flag again, so the
                                            // init poll keeps asking.
                                            isReceivedUnitSystem = true;
                                            if (payload.equals("00")) {
                                                unitSystem = (byte) 0;
                                            } else if (payload.equals("01")) {
                                                unitSystem = (byte) 1;
                                            } else {
                                                isReceivedUnitSystem = false;
                                            }
                                        }
                                        break;
                                    case "1d":
                                        // training data
                                        if (payload != null && (!isBike() || length == 7 || length == 9) && (!isTreadmill() || length == 10 || length == 12)) {
                                            // A bike accepts lengths 7 or 9 and a treadmill 10 or
                                            // 12. While the type is unknown both checks pass, but
                                            // neither branch below runs. Payload bytes 6 and 7
                                            // give speed as whole and hundredths, so 0a 32 gives
                                            // 10 + 50 / 100 = 10.5; bytes 8 and 9 go to incline
                                            // and heartRate. Treadmill readings reach the listener
                                            // through the tick's onDataUpdated.
                                            if (isTreadmill()) {
                                                currentSpeed = Integer.parseInt(payload.substring(12, 14), 16) + 1.0 * Integer.parseInt(payload.substring(14, 16), 16) / 100.0;
                                                incline = Integer.parseInt(payload.substring(16, 18), 16);
                                                heartRate = Integer.parseInt(payload.substring(18, 20), 16);
                                            }

                                            if (isBike()) {
                                                // Bike layout: bytes 0 and 1 are speed as whole and
                                                // hundredths, byte 2 is level, 3 heart rate, 4 RPM,
                                                // and 5 and 6 power.
                                                double speedWhole = Integer.parseInt(payload.substring(0, 2), 16);
                                                currentSpeed = Integer.parseInt(payload.substring(2, 4), 16) * 1.0 / 100.0 + speedWhole;
                                                level = Integer.parseInt(payload.substring(4, 6), 16);
                                                heartRate = Integer.parseInt(payload.substring(6, 8), 16);
                                                Integer rpmFtm = Integer.parseInt(payload.substring(8, 10), 16);
                                                // RPM drives the bike's state. PAUSED turns RUNNING
                                                // when the reported RPM is positive, and RUNNING
                                                // turns PAUSED when RPM falls from positive to 0.
                                                // rpm is only stored in the changed branch.
                                                if (rpm == rpmFtm) {
                                                    if (getFtmStatus() == FtmStatus.PAUSED && rpmFtm > 0) {
                                                        setFtmStatus(FtmStatus.RUNNING);
                                                    }
                                                } else {
                                                    if (getFtmStatus() == FtmStatus.PAUSED && rpm == 0 && rpmFtm > 0) {
                                                        setFtmStatus(FtmStatus.RUNNING);
                                                    }

                                                    if (getFtmStatus() == FtmStatus.RUNNING && rpm > 0 && rpmFtm == 0) {
                                                        setFtmStatus(FtmStatus.PAUSED);
                                                    }

                                                    rpm = rpmFtm;
                                                }

                                                // Power is big-endian over two bytes, so 01 2c gives
                                                // 256 + 44 = 300.
                                                power = Integer.parseInt(payload.substring(10, 12), 16) * 256 + Integer.parseInt(payload.substring(12, 14), 16);
                                                listener.onDataUpdated();
                                            }
                                        }
                                        break;
                                    case "1f":
                                        // treadmill speed range
                                        if (payload != null && length == 4 && isTreadmill()) {
                                            // Bytes 0 and 1 give maximum speed as whole and
                                            // hundredths, so 14 00 gives 20.0. Bytes 2 and 3 are
                                            // parsed but not stored, so minSpeed keeps its 0.0
                                            // default.
                                            Integer maxSpeedWhole = Integer.parseInt(payload.substring(0, 2), 16);
                                            Integer maxSpeedFraction = Integer.parseInt(payload.substring(2, 4), 16);
                                            Integer.parseInt(payload.substring(4, 6), 16);
                                            Integer.parseInt(payload.substring(6, 8), 16);
                                            maxSpeed = (double) maxSpeedWhole + maxSpeedFraction / 100.0;
                                            isReceivedSpeedRange = true;
                                        }
                                        break;
                                    case "25":
                                        // maximum incline (treadmill) or level (bike)
                                        if (payload != null && length == 1 && isReceivedType) {
                                            // Accepted only once the type is known, so the value
                                            // can be routed: a treadmill stores maxIncline and a
                                            // bike stores maxLevel. For a bike this completes the
                                            // set that isFtmInitialized needs.
                                            if (isDebug) {
                                                String tag = logTag;
                                            }

                                            isReceivedMaxIncline = false;
                                            isReceivedMaxLevel = false;
                                            if (isTreadmill()) {
                                                maxIncline = Integer.parseInt(payload, 16);
                                                isReceivedMaxIncline = true;
                                                if (isDebug) {
                                                    String tag = logTag;
                                                    (new StringBuilder("max incline mFTMmaxincline = ")).append(maxIncline);
                                                }
                                            } else if (isBike()) {
                                                maxLevel = Integer.parseInt(payload, 16);
                                                isReceivedMaxLevel = true;
                                                if (isDebug) {
                                                    String tag = logTag;
                                                    (new StringBuilder("max incline mFTMmaxlevel = ")).append(maxLevel);
                                                }
                                            }
                                        }
                                        break;
                                    case "b9":
                                        // The flag is set for any payload length; ftmBrand itself
                                        // is never filled in here.
                                        isReceivedBrandName = true;
                                        if (isDebug) {
                                            String tag = logTag;
                                            (new StringBuilder("parser isReceivedFTMbrandname = ")).append(isReceivedBrandName);
                                        }

                                        if (payload != null && length == 20 && isDebug) {
                                            String tag = logTag;
                                        }
                                        break;
                                    case "bb":
                                        // machine type
                                        if (payload != null && length == 1) {
                                            // 00 and 01 mean a bike, 02 a treadmill. Any other
                                            // value leaves the type unknown, so the init poll
                                            // keeps sending its bb query.
                                            isReceivedType = true;
                                            if (payload.equals("00")) {
                                                ftmType = (byte) 0;
                                            } else if (payload.equals("01")) {
                                                ftmType = (byte) 1;
                                            } else if (payload.equals("02")) {
                                                ftmType = (byte) 2;
                                            } else {
                                                isReceivedType = false;
                                            }
                                        }
                                        break;
                                    // Unknown commands are dropped along with their frame.
                                    default:
                                        break;
                                }

                                // Removes header and payload. A frame whose length did not fit its
                                // case is consumed as well.
                                receiveBuffer.delete(0, 6 + length * 2);
                            } else {
                                if (isDebug) {
                                    String tag = logTag;
                                }

                                // Not a frame start, so one byte is dropped and the next run tries
                                // again.
                                receiveBuffer.delete(0, 2);
                            }

                            startParserPolling(parserPolling);
                        }
                    } else {
                        parserPolling = false;
                    }

                }
            }, 50L);
        } else {
            parserPolling = false;
        }

    }

    /**
     * The c1 acknowledgement of this 550A0102 frame moves things on according to the status, as
     * the parser's 0a case shows.
     */
    private void sendStatusQuery() {
        resetSent = false;
        sendHex("550A0102");
    }

    private void sendLevel(Integer targetLevel) {
        if (isLevelInRange(targetLevel)) {
            // The value becomes one hex byte, for example level 12 gives 5511010C. The frame is
            // sent three times, at 0, 400 and 800 ms; an out-of-range level sends nothing.
            final String cmdHex = toHexByte(targetLevel);
            sendHex("551101" + cmdHex);
            (new Handler()).postDelayed(new Runnable() {
                public final void run() {
                    sendHex("551101" + cmdHex);
                }
            }, 400L);
            (new Handler()).postDelayed(new Runnable() {
                public final void run() {
                    sendHex("551101" + cmdHex);
                }
            }, 800L);
        } else {
            (new StringBuilder("Your target level is out of range. You give a level = ")).append(targetLevel);
        }

    }

    /**
     * Sends the 551101 frame once and moves the treadmill stage to SETTGINCLINEed with cmdCount 1.
     * While the status is WAIT, the treadmill poller therefore sends 55080101 next.
     */
    public final void setIncline(Integer targetIncline) {
        if (isInclineInRange(targetIncline)) {
            String cmdHex = toHexByte(targetIncline);
            sendHex("551101" + cmdHex);
            setTreadmillInitStage(TreadmillInitStage.SETTGINCLINEed);
        } else {
            (new StringBuilder("Your target incline is out of range. You give a incline = ")).append(targetIncline);
        }

    }

    /**
     * Restores machine data, flags and ranges to their defaults, so the init poll must query type,
     * units and ranges again. The status becomes RECOVERY_OR_WARMUP, and setFtmError(NO_ERROR)
     * only records the value without notifying anyone.
     */
    private void resetTrainingData() {
        fitnessMachineInitialized = false;
        initRetryCount = 0;
        isReceivedType = false;
        isReceivedUnitSystem = false;
        isReceivedBrandName = false;
        isReceivedMaxLevel = false;
        isReceivedMaxIncline = true;
        isReceivedSpeedRange = false;
        ftmType = (byte) 9;
        unitSystem = (byte) 0;
        ftmBrand = "";
        minLevel = 1;
        maxLevel = 24;
        minIncline = 0;
        maxIncline = 20;
        maxSpeed = 20.0;
        minSpeed = 0.0;
        receiveBuffer = new StringBuffer();
        setFtmStatus(FtmStatus.RECOVERY_OR_WARMUP);
        setFtmError(FtmError.NO_ERROR);
    }

    /**
     * Treadmill loop that runs every 250 ms. In WAIT it sends the current stage's command once,
     * limited by cmdCount; the acknowledgement then changes the stage and re-arms cmdCount. In
     * RUNNING and PAUSED it sends the 550D0A frame each round; in STOPPED, SAFETY and
     * RECOVERY_OR_WARMUP it sends that frame once more and stops.
     */
    public final void startTrainingPolling(boolean enabled) {
        trainingPolling = enabled;
        if (connected && bluetoothGatt != null && trainingPolling) {
            commandHandler.postDelayed(new Runnable() {
                public final void run() {
                    if (bluetoothGatt != null && bluetoothAdapter != null && connected) {
                        if (isDebug) {
                            String tag = logTag;
                            (new StringBuilder("mFTMStatus = ")).append(ftmStatus).append(", mTrainingInitStageTreadmill = ").append(treadmillInitStage).append(", mCmdCount = ").append(cmdCount);
                        }

                        switch (ftmStatus) {
                            // Stage order: sendStatusQuery in WAIT, the 5501 frame on RESETed,
                            // 55150100 on SENDUSERDATAed, the speed frame on SETMODEed, incline 0
                            // on SETTGSPEEDed, 55080101 on SETTGINCLINEed. On SENDENABLEKEYed the
                            // session starts paused.
                            case WAIT:
                                switch (treadmillInitStage) {
                                    case WAIT:
                                        if (cmdCount > 0) {
                                            cmdCount = cmdCount - 1;
                                            sendStatusQuery();
                                        }
                                        break;
                                    case RESETed:
                                        if (cmdCount > 0) {
                                            cmdCount = cmdCount - 1;
                                            userDataAcked = false;
                                            sendHex("5501061E013219A532");
                                        }
                                        break;
                                    case SENDUSERDATAed:
                                        if (cmdCount > 0) {
                                            cmdCount = cmdCount - 1;
                                            enableKeyAcked = false;
                                            sendHex("55150100");
                                        }
                                        break;
                                    case SETMODEed:
                                        if (cmdCount > 0) {
                                            cmdCount = cmdCount - 1;
                                            // The target is fixed at 0.1 and split into whole and
                                            // hundredths bytes, so 0.1 gives 0 and 10 and is sent
                                            // as 550F02000A. A fraction not ending in 0 is raised
                                            // by one, so a value of 0.29, which truncates to 28,
                                            // would be sent as 29.
                                            Double targetSpeed = 0.1;
                                            if (isDebug) {
                                                (new StringBuilder("check range: mFTMminspeed = ")).append(minSpeed).append(", mFTMmaxspeed = ").append(maxSpeed);
                                            }

                                            boolean isInRange = targetSpeed >= minSpeed && targetSpeed <= maxSpeed;
                                            if (isInRange) {
                                                Integer targetSpeedInt = targetSpeed.intValue();
                                                Integer targetSpeedFraction = (int) (targetSpeed * 100.0 - targetSpeedInt * 100);
                                                if (targetSpeedFraction % 10 != 0) {
                                                    targetSpeedFraction = targetSpeedFraction + 1;
                                                }

                                                sendHex("550F02" + toHexByte(targetSpeedInt) + toHexByte(targetSpeedFraction));
                                            } else {
                                                (new StringBuilder("Your target speed is out of range. You give a speed = ")).append(targetSpeed);
                                            }
                                        }
                                        break;
                                    case SETTGSPEEDed:
                                        if (cmdCount > 0) {
                                            cmdCount = cmdCount - 1;
                                            // setIncline sends the 551101 frame and moves the
                                            // stage to SETTGINCLINEed itself.
                                            setIncline(0);
                                        }
                                        break;
                                    case SETTGINCLINEed:
                                        if (cmdCount > 0) {
                                            cmdCount = cmdCount - 1;
                                            sendHex("55080101");
                                        }
                                        break;
                                    case SENDENABLEKEYed:
                                        if (isDebug) {
                                            String tag = logTag;
                                        }

                                        // No command is sent in this stage. STARTed is set and the
                                        // WAIT to PAUSED transition starts the training timer
                                        // before the listener hears of the start.
                                        setTreadmillInitStage(TreadmillInitStage.STARTed);
                                        setFtmStatus(FtmStatus.PAUSED);
                                        listener.onTrainingStarted();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case RUNNING:
                            case PAUSED:
                                sendHex("550D0AFFFFFFFFFFFFFFFFFFFF");
                                break;
                            // These states send one last 550D0A frame and end the loop.
                            case STOPPED:
                            case SAFETY:
                            case RECOVERY_OR_WARMUP:
                                sendHex("550D0AFFFFFFFFFFFFFFFFFFFF");
                                trainingPolling = false;
                                break;
                            // CONNECTING and ERROR keep the loop polling.
                            default:
                                sendHex("550D0AFFFFFFFFFFFFFFFFFFFF");
                                break;
                        }

                        startTrainingPolling(trainingPolling);
                    } else {
                        trainingPolling = false;
                    }

                }
            }, 250L);
        } else {
            trainingPolling = false;
        }

    }

    /**
     * Bike loop that runs every 500 ms. In WAIT it steps through sendStatusQuery, the 5501 frame,
     * 55150100 and sendLevel(1); once the level is acknowledged it sends 550A0101, pauses the
     * session and marks STARTed. A 550D0A frame goes out at the end of every round, including the
     * round in which STOPPED ends the loop.
     */
    public final void startBrePolling(boolean enabled) {
        trainingPolling = enabled;
        if (connected && bluetoothGatt != null && trainingPolling) {
            commandHandler.postDelayed(new Runnable() {
                public final void run() {
                    if (bluetoothGatt != null && bluetoothAdapter != null && connected) {
                        if (isDebug) {
                            String tag = logTag;
                            (new StringBuilder("mFTMStatus = ")).append(ftmStatus).append(", mTrainingInitStageBRE = ").append(breInitStage).append(", mCmdCount = ").append(cmdCount).append(", RPM = ").append(rpm);
                        }

                        switch (ftmStatus) {
                            case WAIT:
                                switch (breInitStage) {
                                    case WAIT:
                                        if (cmdCount > 0) {
                                            cmdCount = cmdCount - 1;
                                            sendStatusQuery();
                                        }
                                        break;
                                    case RESETed:
                                        if (cmdCount > 0) {
                                            cmdCount = cmdCount - 1;
                                            userDataAcked = false;
                                            sendHex("5501061E013219A532");
                                        }
                                        break;
                                    case SENDUSERDATAed:
                                        if (cmdCount > 0) {
                                            cmdCount = cmdCount - 1;
                                            enableKeyAcked = false;
                                            sendHex("55150100");
                                        }
                                        break;
                                    case SETMODEed:
                                        if (cmdCount > 0) {
                                            cmdCount = cmdCount - 1;
                                            // sendLevel sends its frame three times; the first 11
                                            // acknowledgement moves the stage to SETTGLEVELed.
                                            sendLevel(1);
                                        }
                                        break;
                                    case SETTGLEVELed:
                                        if (isDebug) {
                                            String tag = logTag;
                                        }

                                        // Entering SETTGLEVELed set cmdCount to 1, so this block
                                        // runs on the first pass, where a bike's move from WAIT to
                                        // PAUSED starts the training timer.
                                        if (cmdCount > 0) {
                                            cmdCount = cmdCount - 1;
                                            sendHex("550A0101");
                                            if (isBike()) {
                                                setFtmStatus(FtmStatus.PAUSED);
                                            }

                                            if (isTreadmill()) {
                                                setFtmStatus(FtmStatus.RUNNING);
                                            }
                                        }

                                        // STARTed takes the poller out of this stage, so the
                                        // listener hears of the start once.
                                        setBreInitStage(BreInitStage.STARTed);
                                        listener.onTrainingStarted();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // STOPPED ends the loop; other statuses keep the 550D0A frames going.
                            case STOPPED:
                                trainingPolling = false;
                                break;
                            default:
                                break;
                        }

                        sendHex("550D0AFFFFFFFFFFFFFFFFFFFF");
                        startBrePolling(trainingPolling);
                    } else {
                        trainingPolling = false;
                    }

                }
            }, 500L);
        } else {
            trainingPolling = false;
        }

    }

    /**
     * Sends sendStatusQuery's frame, then clears session values and the timer. The status itself
     * changes only through later replies, such as the 0a acknowledgement that returns STOPPED to
     * WAIT.
     */
    public final void stopTraining() {
        sendStatusQuery();
        clearSessionValues();
    }

    /**
     * Cancels the training timer and resets the per-session readings and counters; machine type
     * and ranges are kept.
     */
    private void clearSessionValues() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        userWeight = 70;
        elapsedSeconds = 0;
        startTimeMillis = 0L;
        stopTimeMillis = 0L;
        pauseCountdown = (short) 60;
        currentSpeed = 0.0;
        distance = 0.0;
        accumulatedDistance = 0.0;
        level = 1;
        incline = 1;
        heartRate = 0;
        rpm = 0;
        power = 0;
        stepCounter = 0;
        pulseCounter = 0;
    }

    public final boolean isTreadmill() {
        // Both type checks stay false until the bb reply has set a type.
        return isReceivedType && ftmType == 2;
    }

    public final boolean isBike() {
        return isReceivedType && (ftmType == 0 || ftmType == 1);
    }

    public final byte getFtmType() {
        // Returns 9 while the type is unknown; TrainingTickRunnable's default case then adds
        // nothing to accumulatedDistance.
        return isReceivedType ? ftmType : (byte) 9;
    }

    private boolean isLevelInRange(Integer targetLevel) {
        if (isDebug) {
            (new StringBuilder("check range: mFTMminlevel = ")).append(minLevel).append(", mFTMmaxlevel = ").append(maxLevel);
        }

        // The bounds are minLevel and the reported maxLevel, 1 to 24 before the machine answers.
        boolean isInRange = targetLevel >= minLevel && targetLevel <= maxLevel;
        return isInRange;
    }

    public final boolean isInclineInRange(Integer targetIncline) {
        if (isDebug) {
            (new StringBuilder("check range: mFTMminincline = ")).append(minIncline).append(", mFTMmaxincline = ").append(maxIncline);
        }

        // The bounds are minIncline 0 and the reported maxIncline, 20 until the machine answers.
        boolean isInRange = targetIncline >= minIncline && targetIncline <= maxIncline;
        return isInRange;
    }

    public final boolean trySetLevel(Integer targetLevel) {
        // Returns whether the level was in range; sendLevel checks the same bounds again before
        // sending.
        boolean isInRange = isLevelInRange(targetLevel);
        if (isInRange) {
            sendLevel(targetLevel);
        }

        return isInRange;
    }

    public final FtmStatus getFtmStatus() {
        // A null status is read as RECOVERY_OR_WARMUP and stored.
        if (ftmStatus == null) {
            ftmStatus = FtmStatus.RECOVERY_OR_WARMUP;
        }

        return ftmStatus;
    }

    /**
     * Side effects run only on a real change, and the listener is notified last. Entering SAFETY
     * clears session values; SAFETY to RECOVERY_OR_WARMUP restarts initialization; CONNECTING to
     * WAIT clears session values; WAIT to PAUSED starts the timer; PAUSED to RUNNING refills the
     * bike countdown; RUNNING to STOPPED records the stop time; entering ERROR disconnects.
     */
    public final void setFtmStatus(FtmStatus newFtmStatus) {
        FtmStatus oldFtmStatus = getFtmStatus();
        if (oldFtmStatus != newFtmStatus) {
            // Stored before the side effects so that nested calls see no change. For example,
            // resetTrainingData's own call for RECOVERY_OR_WARMUP, reached from the SAFETY branch
            // below, returns at once.
            ftmStatus = newFtmStatus;
            (new StringBuilder("Fitness Machine (FTM) status changed from ")).append(oldFtmStatus).append(", to ").append(newFtmStatus);
            if (newFtmStatus == FtmStatus.SAFETY) {
                clearSessionValues();
            }

            if (oldFtmStatus == FtmStatus.SAFETY && newFtmStatus == FtmStatus.RECOVERY_OR_WARMUP) {
                resetTrainingData();
                startInitPolling(true);
            }

            if (oldFtmStatus == FtmStatus.CONNECTING && newFtmStatus == FtmStatus.WAIT) {
                clearSessionValues();
            }

            if (oldFtmStatus == FtmStatus.WAIT && newFtmStatus == FtmStatus.PAUSED) {
                // The start time is kept across later pauses. Any previous timer is cancelled, so
                // only the new one ticks.
                if (startTimeMillis == 0L) {
                    startTimeMillis = System.currentTimeMillis();
                }

                if (pollTimer != null) {
                    pollTimer.cancel();
                }

                pollTimer = new Timer();
                pollTask = new TrainingTimerTask(this);
                // The first tick fires at once and then every pollIntervalMs, each handed to
                // pollHandler.
                pollTimer.schedule(pollTask, 0L, pollIntervalMs);
            }

            if (oldFtmStatus == FtmStatus.PAUSED && newFtmStatus == FtmStatus.RUNNING) {
                if (isBike()) {
                    pauseCountdown = 60;
                }

                listener.onRunning();
            }

            if (oldFtmStatus == FtmStatus.RUNNING) {
                FtmStatus pausedStatus = FtmStatus.PAUSED;
            }

            if (oldFtmStatus == FtmStatus.RUNNING && newFtmStatus == FtmStatus.STOPPED) {
                stopTimeMillis = System.currentTimeMillis();
            }

            // Only the move into ERROR disconnects; further errors while already in ERROR do not
            // disconnect again.
            if (oldFtmStatus != FtmStatus.ERROR && newFtmStatus == FtmStatus.ERROR) {
                disconnect();
            }

            listener.onStatusChanged(newFtmStatus);
        }

    }

    /**
     * Records the error. Any real error first moves the status to ERROR, which disconnects, and
     * then reaches listener.onError, even when the status was already ERROR. NO_ERROR only sets
     * the field and leaves the status as it is.
     */
    public final void setFtmError(FtmError newFtmError) {
        ftmError = newFtmError;
        if (isDebug) {
            (new StringBuilder("calling setFTMError: mFTMStatus = ")).append(ftmStatus).append(", mFTMError = ").append(ftmError);
        }

        if (ftmStatus != FtmStatus.ERROR && newFtmError != FtmError.NO_ERROR) {
            setFtmStatus(FtmStatus.ERROR);
        }

        if (newFtmError != FtmError.NO_ERROR) {
            (new StringBuilder("ERROR!! PLEASE CHECK ERROR CODE: ")).append(ftmError);
            listener.onError(newFtmError);
        }

    }

    private void setTreadmillInitStage(TreadmillInitStage treadmillInitStage) {
        // cmdCount is set to 1 on every call, even when the stage is unchanged, so the treadmill
        // poller sends that stage's command once more.
        cmdCount = 1;
        this.treadmillInitStage = treadmillInitStage;
        if (isDebug) {
            (new StringBuilder("setTrainingInitStageTreadmill to: ")).append(treadmillInitStage).append(", mCmdCount = ").append(cmdCount);
        }

    }

    private void setBreInitStage(BreInitStage breInitStage) {
        // As in the treadmill setter, cmdCount is re-armed to 1 on each call.
        cmdCount = 1;
        this.breInitStage = breInitStage;
        if (isDebug) {
            (new StringBuilder("setTrainingInitStageBRE to: ")).append(breInitStage).append(", mCmdCount = ").append(cmdCount);
        }

    }

    final Double getSpeedMph() {
        // Multiplies by the miles-per-kilometre factor, so 10.0 gives about 6.21;
        // TrainingTickRunnable's formulas use this value.
        return currentSpeed * 0.621371192;
    }

    private boolean isFtmInitialized() {
        if (isDebug && verbose) {
            (new StringBuilder("mFTMtype = ")).append(ftmType);
        }

        if (isDebug && verbose) {
            (new StringBuilder("mFTMunitsystem = ")).append(unitSystem);
        }

        if (isDebug && verbose) {
            (new StringBuilder("isReceivedFTMtype = ")).append(isReceivedType);
        }

        if (isDebug && verbose) {
            (new StringBuilder("isReceivedFTMunitsystem = ")).append(isReceivedUnitSystem);
        }

        if (isDebug && verbose) {
            (new StringBuilder("isReceivedFTMbrandname = ")).append(isReceivedBrandName);
        }

        if (isDebug && verbose) {
            (new StringBuilder("isReceivedFTMmaxincline = ")).append(isReceivedMaxIncline);
        }

        if (isDebug && verbose) {
            (new StringBuilder("isReceivedFTMmaxlevel = ")).append(isReceivedMaxLevel);
        }

        if (isDebug && verbose) {
            (new StringBuilder("isReceivedFTMspeedrange = ")).append(isReceivedSpeedRange);
        }

        // Type and unit system are needed in every case; a treadmill also needs its speed range
        // and a bike its max level. Max incline and brand are not checked.
        if (isTreadmill()) {
            return isReceivedType && isReceivedUnitSystem && isReceivedSpeedRange;
        } else if (isBike()) {
            return isReceivedType && isReceivedUnitSystem && isReceivedMaxLevel;
        } else {
            return isReceivedType && isReceivedUnitSystem;
        }
    }

    /**
     * Treadmill setup steps in the order startTrainingPolling walks them. Each is reached through
     * a parser acknowledgement or a poller step.
     */
    enum TreadmillInitStage {
        WAIT,
        RESETed,
        SENDUSERDATAed,
        SETMODEed,
        SETTGSPEEDed,
        SETTGINCLINEed,
        SENDENABLEKEYed,
        STARTed
    }

    /**
     * Bike setup steps walked by startBrePolling; the parser sets this field and the treadmill one
     * from the same acknowledgements.
     */
    enum BreInitStage {
        WAIT,
        RESETed,
        SENDUSERDATAed,
        SETMODEed,
        SETTGLEVELed,
        STARTed
    }

    /**
     * Session states; setFtmStatus attaches its side effects to the changes between them.
     */
    public enum FtmStatus {
        CONNECTING,
        WAIT,
        RUNNING,
        PAUSED,
        STOPPED,
        ERROR,
        SAFETY,
        RECOVERY_OR_WARMUP
    }

    /**
     * NO_ERROR means none. The hardware codes come from the parser's 05 frames; the others come
     * from init timeouts, rejected acknowledgements and unknown safety values.
     */
    public enum FtmError {
        NO_ERROR,
        MACHINE_NO_RESPONSE,
        UNKNOWN_ERROR,
        PROTOCOL_NO_RESPONSE,
        SPEED_ABNORMAL,
        CONTROLLER_BROKEN,
        SPEED_SUDDENLY_HIGH,
        CONTROLLER_CURRENT_OVER,
        INCLINE_ABNORMAL,
        INCLINE_OUTOFRANGE,
        CURRENT_HIGH,
        VOLTAGE_HIGH,
        TEMPERATURE_HIGH,
        VOLTAGE_LOW,
        TEMPERATURE_NO_SENSOR_SIGNAL,
        COMMUNICATION_ERROR,
        OVERFLOW
    }
}
