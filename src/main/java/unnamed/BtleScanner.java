/*
 * Wraps Android Bluetooth LE scanning behind one abstract start/stop pair and picks one of three
 * implementations at runtime from the platform SDK level. Each implementation registers a single
 * callback object and drops advertisements that lack the data needed to classify a sensor. It
 * derives the device kind and optional manufacturer data through BtleScanRecordParser and forwards
 * the remaining results to the ScanHost it was built with. The host supplies the Context used to
 * reach system services on every start and stop. Results only arrive between a successful
 * startDiscovery and the matching stopDiscovery, which unregisters the same callback.
 */
package unnamed;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

public abstract class BtleScanner {

    // ============================================================================================

    public interface ScanHost {
        Context getContext();
        /**
         * Receives only advertisements that passed every check in the scanner callbacks; advData
         * is null when the raw record bytes were unavailable, and is otherwise whatever
         * parseManufacturerData returned for the detected kind.
         */
        void onScanResult2(String name, BluetoothDevice result, int rssi, AntSensors.BleDeviceKind deviceKind, BtleAdvData advData);
    }

    // ============================================================================================

    final ScanHost scanHost;

    /**
     * Private, so only the nested per-SDK scanners below can extend this class; instances are
     * obtained through create().
     */
    private BtleScanner(ScanHost scanHost) {
        this.scanHost = scanHost;
    }

    /**
     * Returns SUCCESS once the platform scan is registered, or a result code saying why scanning
     * did not begin; no implementation checks whether a scan is already running.
     */
    public abstract ResultHolder.Result startDiscovery();

    /**
     * Unregisters the callback object that startDiscovery registered, which is how the platform
     * identifies the scan to stop.
     */
    public abstract void stopDiscovery();

    /**
     * Looked up afresh from the host's Context on each call instead of being cached; the asserts
     * state that the BLUETOOTH_SERVICE manager and its adapter are expected to exist, and callers
     * use the result without another null check.
     */
    protected final BluetoothAdapter getBluetoothAdapter() {
        Context wContext = scanHost.getContext();
        BluetoothManager bluetoothManager = (BluetoothManager) wContext.getSystemService(Context.BLUETOOTH_SERVICE);
        assert bluetoothManager != null;
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        assert bluetoothAdapter != null;
        return bluetoothAdapter;
    }

    // ============================================================================================

    public static BtleScanner create(ScanHost hook) {
        // Picks the newest scanning API the running platform offers: SDK 23 and above gets the
        // scanner with location checks, 21 to 22 gets the ScanCallback scanner without them, and
        // anything older gets the legacy LeScanCallback one. For example, SDK 22 fails the first
        // test and passes the second, giving Sdk21Scanner.
        BtleScanner v;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            v = new Sdk23Scanner(hook);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v = new Sdk21Scanner(hook);
        }
        else {
            v = new Sdk18Scanner(hook);
        }
        return v;
    }

    /**
     * Scanner for SDK 23 and later, where BLE scan results depend on location permission and an
     * enabled location provider, so startDiscovery checks both before scanning.
     */
    static final class Sdk23Scanner extends BtleScanner {

        private static final Logger LOG = new Logger("BTLEStackScanner.Sdk23");
        /**
         * Created once per scanner and reused, because stopScan must receive the same instance
         * that was passed to startScan.
         */
        private final ScanCallback scanCallback;

        Sdk23Scanner(ScanHost scanHost) {
            super(scanHost);

            // Constructing on an older SDK fails at once with AssertionError, which, unlike an
            // assert statement, is raised even when assertions are disabled.
            if (Build.VERSION.SDK_INT < 23) {
                throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
            }

            // A ScanResult reaches the host only if it has a scan record, service UUIDs, a name, a
            // device and a recognised kind; any missing piece ends processing with a log line.
            this.scanCallback = new ScanCallback() {

                @Override
                public final void onScanFailed(int errorCode) {
                    // Only logs the readable error text; nothing is reported to the host and the
                    // scan is not retried here.
                    String errorStr = BtleStrings.toggleErrorText(errorCode);
                    LOG.error("onScanFailed", errorStr);
                }

                @Override
                public final void onScanResult(int callbackType, ScanResult result) {
                    if (Build.VERSION.SDK_INT < 23) {
                        throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
                    }

                    if (result == null) {
                        LOG.error("onScanResult result null");
                        return;
                    }

                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord == null) {
                        LOG.error("onScanResult scanRecord null", result);
                        return;
                    }

                    // Advertisements without a service UUID list cannot be classified and are
                    // dropped; unlike the other missing fields, this case is logged only at
                    // verbose level.
                    List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                    if (serviceUuids == null) {
                        LOG.verbose("onScanResult ServiceUuids null", result);
                        return;
                    }

                    String name = scanRecord.getDeviceName();
                    if (name == null) {
                        LOG.error("onScanResult Name null", result);
                        return;
                    }

                    BluetoothDevice deviceResult = result.getDevice();
                    if (deviceResult == null) {
                        LOG.error("onScanResult Device null", result);
                        return;
                    }

                    // A null kind means the UUIDs match no known sensor type, and the result is
                    // dropped without logging.
                    AntSensors.BleDeviceKind kind = BtleScanRecordParser.detectFromUuids(serviceUuids);
                    if (kind == null) {
                        return;
                    }

                    int rssi = result.getRssi();

                    BtleAdvData advData = null;
                    // getBytes gives the whole raw advertisement; when present it is parsed for
                    // kind-specific manufacturer data, otherwise advData stays null and the result
                    // is still forwarded.
                    byte[] scanRecordBytes = scanRecord.getBytes();
                    if (scanRecordBytes != null) {
                        // parse the advertisement record manually
                        advData = BtleScanRecordParser.parseManufacturerData(kind, scanRecordBytes);
                    }

                    // No filters or callback type are set in startDiscovery, so the platform
                    // default ALL_MATCHES is the expected value; any other type is logged and not
                    // forwarded.
                    switch (callbackType) {
                        case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                            LOG.debug("onScanResult ALL_MATCHES", name, rssi);
                            scanHost.onScanResult2(name, deviceResult, rssi, kind, advData);
                            break;
                        default:
                            LOG.error("onScanResult unexpected callbackType", callbackType);
                            break;
                    }
                }
            };
        }

        @Override
        public final ResultHolder.Result startDiscovery() {
            LOG.debug("startDiscovery");

            if (Build.VERSION.SDK_INT < 23) {
                throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
            }

            Context wContext = scanHost.getContext();

            // check for a location permission
            {
                // Either fine or coarse location permission is enough; with neither,
                // INSUFFICIENT_PERMISSIONS is returned before any scan is attempted.
                boolean hasPermission = PermissionUtils.hasPermission(wContext, permission.ACCESS_FINE_LOCATION)
                        || PermissionUtils.hasPermission(wContext, permission.ACCESS_COARSE_LOCATION);

                if (!hasPermission) {
                    LOG.error("startDiscovery insufficient permissions");

                    return ResultHolder.Result.INSUFFICIENT_PERMISSIONS;
                }
            }

            // check if location services are enabled
            {
                // Scanning proceeds if at least one of the GPS and network providers is enabled;
                // for example, GPS off with network on still passes, and only both off returns
                // LOCATION_SERVICES_DISABLED.
                LocationManager mLocationManager = (LocationManager) wContext.getSystemService(android.content.Context.LOCATION_SERVICE);
                assert mLocationManager != null;
                boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean netEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (!gpsEnabled && !netEnabled) {
                    LOG.error("startDiscovery location services disabled");

                    return ResultHolder.Result.LOCATION_SERVICES_DISABLED;
                }
            }

            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            // BALANCED is the platform's middle setting between scan latency and power use.
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            ScanSettings scanSettings = settingsBuilder.build();

            // An empty filter list lets every advertiser through, so all classification happens in
            // the callback.
            List<ScanFilter> scanFilters = new ArrayList<>(); // we have no filters

            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            // getBluetoothLeScanner returns null when Bluetooth is off, which is reported as
            // FAILED instead of throwing.
            BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null) {
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
                return ResultHolder.Result.SUCCESS;
            }
            else {
                LOG.error("startDiscovery getBluetoothLeScanner() returned null");
                return ResultHolder.Result.FAILED;
            }
        }

        @Override
        public final void stopDiscovery() {
            LOG.debug("stopDiscovery");

            if (Build.VERSION.SDK_INT < 23) {
                throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
            }

            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null) {
                // Exceptions from stopScan are caught and logged, so stopping does not pass a
                // failure to the caller.
                try {
                    leScanner.stopScan(scanCallback);
                }
                catch (Exception ex) {
                    LOG.error("stopDiscovery Exception", ex);
                }
            }
            else {
                LOG.error("stopDiscovery getBluetoothLeScanner() returned null");
            }
        }
    }

    /**
     * Scanner for SDK 21 and 22, with the same callback filtering and scan setup as the SDK 23
     * scanner. It starts without any location permission or location-service check, and its
     * stopScan call is not wrapped in a try/catch.
     */
    static final class Sdk21Scanner extends BtleScanner {

        private static final Logger LOG = new Logger("BTLEStackScanner.Sdk21");

        // -----------------------------------------------------------------------------------------

        private final ScanCallback scanCallback;

        private Sdk21Scanner(ScanHost scanHost) {
            super(scanHost);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
            }

            // Applies the same chain of checks and forwarding as the SDK 23 callback, so both SDK
            // paths deliver identical results to the host.
            this.scanCallback = new ScanCallback() {

                @Override
                public final void onScanFailed(int errorCode) {
                    String errorStr = BtleStrings.toggleErrorText(errorCode);
                    LOG.error("onScanFailed", errorStr);
                }

                @Override
                public final void onScanResult(int callbackType, ScanResult result) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
                    }

                    if (result == null) {
                        LOG.error("onScanResult result null");
                        return;
                    }

                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord == null) {
                        LOG.error("onScanResult scanRecord null", result);
                        return;
                    }

                    List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                    if (serviceUuids == null) {
                        LOG.verbose("onScanResult ServiceUuids null", result);
                        return;
                    }

                    String name = scanRecord.getDeviceName();
                    if (name == null) {
                        LOG.error("onScanResult Name null", result);
                        return;
                    }

                    BluetoothDevice deviceResult = result.getDevice();
                    if (deviceResult == null) {
                        LOG.error("onScanResult Device null", result);
                        return;
                    }

                    AntSensors.BleDeviceKind kind = BtleScanRecordParser.detectFromUuids(serviceUuids);
                    if (kind == null) {
                        return;
                    }

                    int rssi = result.getRssi();
                    // Raw bytes may be null; then advData stays null and the result is still
                    // forwarded.
                    byte[] scanRecordBytes = scanRecord.getBytes();

                    BtleAdvData advData = null;
                    if (scanRecordBytes != null) {
                        // parse the advertisement record manually
                        advData = BtleScanRecordParser.parseManufacturerData(kind, scanRecordBytes);
                    }

                    switch (callbackType) {
                        case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                            LOG.debug("onScanResult ALL_MATCHES", name, rssi);
                            scanHost.onScanResult2(name, deviceResult, rssi, kind, advData);
                            break;
                        default:
                            LOG.error("onScanResult unexpected callbackType", callbackType);
                            break;
                    }
                }
            };
        }

        @Override
        public final ResultHolder.Result startDiscovery() {
            LOG.debug("startDiscovery");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
            }

            // Scans in balanced mode with an empty filter list, which leaves all filtering to the
            // callback.
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            ScanSettings scanSettings = settingsBuilder.build();

            List<ScanFilter> scanFilters = new ArrayList<>(); // we have no filters

            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
            // A null scanner, as happens when Bluetooth is off, produces FAILED.
            if (leScanner != null) {
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
                return ResultHolder.Result.SUCCESS;
            }
            else {
                LOG.error("startDiscovery getBluetoothLeScanner() returned null");
                return ResultHolder.Result.FAILED;
            }
        }

        @Override
        public final void stopDiscovery() {
            LOG.debug("stopDiscovery");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
            }

            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null) {
                // Must receive the same callback instance that was registered by startScan.
                leScanner.stopScan(scanCallback);
            }
            else {
                LOG.error("stopDiscovery getBluetoothLeScanner() returned null");
            }
        }
    }

    /**
     * Fallback for platforms below SDK 21, using the adapter-level startLeScan/stopLeScan API; the
     * warning suppression covers those deprecated calls.
     */
    @SuppressWarnings("deprecation")
    static final class Sdk18Scanner extends BtleScanner {

        private static final Logger LOG = new Logger("BTLEStackScanner.Sdk18");

        // -----------------------------------------------------------------------------------------

        private final BluetoothAdapter.LeScanCallback leScanCallback;

        private Sdk18Scanner(ScanHost scanHost) {
            super(scanHost);

            // The legacy callback delivers the device, RSSI and raw record directly, so the kind
            // is detected from the raw bytes instead of parsed service UUIDs, and manufacturer
            // data is parsed for every recognised result.
            this.leScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public final void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // These asserts check only when assertions are enabled; they state that the
                    // platform supplies both the device and the record.
                    assert device != null;
                    assert scanRecord != null;

                    AntSensors.BleDeviceKind kind = BtleScanRecordParser.detectFromScanRecord(scanRecord);
                    if (kind == null) {
                        return;
                    }

                    BtleAdvData advData;
                    advData = BtleScanRecordParser.parseManufacturerData(kind, scanRecord);
                    // The name comes from the device object, not from the advertisement; results
                    // without one are logged and not forwarded.
                    String name = device.getName();

                    if (name != null) {
                        scanHost.onScanResult2(name, device, rssi, kind, advData);
                    }
                    else {
                        LOG.error("onLeScan no name");
                    }
                }
            };
        }

        @Override
        public final ResultHolder.Result startDiscovery() {
            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            // The boolean from startLeScan maps directly to SUCCESS or FAILED; this path has no
            // permission or location checks.
            if (bluetoothAdapter.startLeScan(leScanCallback)) {
                LOG.debug("startDiscovery startLeScan OK");
                return ResultHolder.Result.SUCCESS;
            }
            else {
                LOG.error("startDiscovery startLeScan FAILED");
                return ResultHolder.Result.FAILED;
            }
        }

        @Override
        public final void stopDiscovery() {
            LOG.debug("stopDiscovery");

            // The adapter lookup and stopLeScan are both inside the try, so an exception from
            // either is logged with its stack trace and not rethrown.
            try {
                BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
            catch (Exception ex) {
                LOG.error("stopDiscovery", ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
}
