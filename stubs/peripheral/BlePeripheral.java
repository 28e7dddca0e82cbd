/*
 * STAND-IN for a Bluetooth fitness peripheral (a device, so it is not rebuilt). It lets the app's
 * Bluetooth code run under Robolectric: it advertises to the app's LE scans
 * (ShadowBluetoothLeScanner), answers classic discovery with ACTION_FOUND, and answers connectGatt,
 * service discovery, reads, writes and notification set-up through ShadowBluetoothGatt. It carries
 * the services the app looks for (heart rate, cycling power, speed and cadence, running speed,
 * the trainer's control service, the firmware service's control point, the fitness machine's
 * service, the serial consoles' services) and computes every notification from its simulated
 * rider state.
 */
package peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class BlePeripheral {
    public static final UUID HEART_RATE = uuid16(0x180D);
    public static final UUID CYCLING_POWER = uuid16(0x1818);
    public static final UUID SPEED_CADENCE = uuid16(0x1816);
    public static final UUID RUNNING_SPEED = uuid16(0x1814);
    public static final UUID BATTERY = uuid16(0x180F), DEVICE_INFO = uuid16(0x180A);
    /** The trainer's control service: challenge, level, target power, speed, and their notifications. */
    public static final UUID TRAINER_CONTROL = trainer(0xF000);
    /** The vendor service: motion analysis, activity control, display and data transfer (ControlPointDevice). */
    public static final UUID VENDOR = uuid16(0xEE02);
    /**
     * The fitness machine's service: measurements, workout state, type and program
     * (FitnessEquipment), and the user data control point (ControlPointDevice).
     */
    public static final UUID FITNESS_EQUIPMENT = uuid16(0xEE07);
    /** Environmental sensing: a display's temperature and air pressure, on its characteristic 0xE00B. */
    public static final UUID ENVIRONMENT = uuid16(0x181A);
    static final UUID ENVIRONMENTAL = uuid16(0xE00B);
    /** The serial consoles' services: the machine service and the UART service (SerialMachine). */
    public static final UUID MACHINE = SerialMachine.SERVICE, UART = SerialMachine.UART;
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The firmware service: its control point, answered by the bootloader in ControlPointDevice. */
    public static final UUID FIRMWARE = uuid16(0xEE01);
    static final UUID CCCD = uuid16(0x2902), VALID_RANGE = uuid16(0x2906);
    static final UUID HR_MEASUREMENT = uuid16(0x2A37), CP_MEASUREMENT = uuid16(0x2A63), CP_FEATURE = uuid16(0x2A65), CP_CONTROL_POINT = uuid16(0x2A66),
            CSC_MEASUREMENT = uuid16(0x2A5B), CSC_FEATURE = uuid16(0x2A5C), RSC_MEASUREMENT = uuid16(0x2A53), CHALLENGE = trainer(0x1104),
            CHALLENGE_REPLY = trainer(0x1105), LEVEL = trainer(0x1001), CADENCE = trainer(0x1002), POWER = trainer(0x1003),
            SPEED_WRITE = trainer(0x1004), SPEED = trainer(0x1005), TARGET = trainer(0x100E);
    static final double WHEEL_M = 2.096;

    public final BluetoothDevice device;
    private final Context context;
    private final String name;
    private final List<UUID> services;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Link> links = new ArrayList<>();
    private boolean on;

    /** Simulated rider and trainer state; the app's writes change level, targetPower and speed. */
    public volatile int heartRate = 120, power = 150, cadence = 85, level = 1, targetPower = 0, rssi = -60;
    public volatile double speedKmh = 30;
    /** Battery charge in percent, and the device information strings: maker, model, firmware, serial, hardware. */
    public volatile int battery = 87;
    /** The cycling power feature bits: wheel and crank revolutions; bit 12 allows setting the crank length. */
    public volatile int powerFeatures = 0x0C;
    public volatile String manufacturer = "Stand-in", model = "HRM-1", firmware = "1.2.3", serial = "SN-0001", hardware = "A";
    private double wheelRevs, crankRevs, metres;
    private int wheelTime, crankTime, challenge;
    /** The device side of the vendor characteristics. */
    public final ControlPointDevice controlPoints = new ControlPointDevice();
    /** The device side of the fitness machine's characteristics. */
    public final FitnessEquipment equipment = new FitnessEquipment();
    /** The console behind the serial services. */
    public final SerialMachine machine = new SerialMachine();
    /** The air around the display: degrees Celsius and pascals. */
    public volatile double temperatureC = 21.5, pressurePa = 101325;

    public BlePeripheral(Context context, String address, String name, int type, UUID... services) {
        this.context = context;
        this.name = name;
        this.services = Arrays.asList(services);
        device = adapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(type);
        shadow.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Starts advertising and the one-second clock that moves the rider and sends notifications. */
    public void powerOn() {
        if (!on) {
            on = true;
            handler.post(this::tick);
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC && services.contains(UART)) {
                serveSerialPort();
            }
        }
    }

    /**
     * A classic machine with a UART console answers on its serial port: the RFCOMM socket that the
     * app connects to (Robolectric hands the same one out for every device).
     */
    private void serveSerialPort() {
        try {
            ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
            new Thread(() -> machine.serve(this, socket.getOutputStreamSink(), socket.getInputStreamFeeder()), "console " + name).start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops advertising and drops every link, as a device that is switched off. */
    public void powerOff() {
        on = false;
        handler.removeCallbacksAndMessages(null);
        dropLinks();
    }

    /** The device leaves radio range: every open link is lost, advertising goes on. */
    public void dropLinks() {
        // The links drop at once here, whereas a real link to a device that vanishes is only
        // declared lost after its supervision timeout.
        for (Link link : new ArrayList<>(links)) {
            ShadowBluetoothGatt shadow = Shadow.extract(link.gatt);
            shadow.notifyDisconnection(device.getAddress());
        }
        links.clear();
    }

    private void tick() {
        if (!on) return;
        int watts = targetPower > 0 ? targetPower : power, trainerWatts = controlPoints.trainerPower(speedKmh);
        power = trainerWatts >= 0 ? trainerWatts : watts;
        controlPoints.spindown(speedKmh);
        wheelRevs += speedKmh / 3.6 / WHEEL_M;
        double crankRate = cadence / 60.0, crankBefore = crankRevs;
        crankRevs += crankRate;
        metres += speedKmh / 3.6;
        // The wheel event time here is this tick's own time, moving a full 1024 units every tick,
        // whereas a real speed sensor stamps the time of its last whole wheel revolution, as the
        // crank time below does.
        wheelTime = (wheelTime + 1024) & 0xFFFF;
        // A crank event carries the time of the last whole revolution, as a real meter's does.
        if ((int) crankRevs > (int) crankBefore) {
            crankTime = (wheelTime - (int) Math.round(crankRevs % 1 / crankRate * 1024)) & 0xFFFF;
        }
        controlPoints.tick();
        equipment.tick(this);
        advertise();
        for (Link link : new ArrayList<>(links)) link.notifyEnabled();
        handler.postDelayed(this::tick, 1000);
    }

    private void advertise() {
        BluetoothAdapter adapter = adapter();
        if (!adapter.isEnabled()) return;
        // Every device answers LE scans here, a classic-only one included, while a classic-only
        // device on the air sends no LE advertisement at all.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            boolean match = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters() == null ? new ArrayList<ScanFilter>() : scan.scanFilters())
                match |= filter.matches(result);
            // Each matching active scan gets this result every second as
            // CALLBACK_TYPE_ALL_MATCHES, whatever callback type its ScanSettings asked for, so a
            // first-match scan hears the device again and again, unlike on Android.
            if (match && scan.scanCallback() != null)
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        if (adapter.isDiscovering() && device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            found.putExtra(BluetoothDevice.EXTRA_NAME, name);
            found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
            context.sendBroadcast(found);
        }
    }

    /** Flags, complete local name, and the advertised 16-bit (and 128-bit) service UUIDs. */
    byte[] advertisement() {
        // The payload has no 31-byte cap as a legacy advertisement has, and each service UUID gets
        // its own AD structure rather than one shared list; ScanRecord.parseFromBytes gathers them
        // all into its service UUIDs either way.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        byte[] n = name.getBytes();
        out.write(n.length + 1); out.write(0x09); out.write(n, 0, n.length);
        for (UUID uuid : services) {
            if (isBase(uuid)) {
                int code = (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
                out.write(3); out.write(0x03); out.write(code); out.write(code >> 8);
            } else {
                out.write(17); out.write(0x07);
                long lsb = uuid.getLeastSignificantBits(), msb = uuid.getMostSignificantBits();
                for (int i = 0; i < 8; i++) out.write((int) (lsb >>> (8 * i)));
                for (int i = 0; i < 8; i++) out.write((int) (msb >>> (8 * i)));
            }
        }
        return out.toByteArray();
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        if (!on) return; // switched off: the connection never completes
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        for (UUID uuid : services) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            if (uuid.equals(HEART_RATE)) {
                link.add(service, HR_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            } else if (uuid.equals(CYCLING_POWER)) {
                link.add(service, CP_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
                link.add(service, CP_FEATURE, BluetoothGattCharacteristic.PROPERTY_READ, null)
                        .setValue(new byte[]{(byte) powerFeatures, (byte) (powerFeatures >> 8), 0, 0});
                link.add(service, CP_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
                link.add(service, ControlPointDevice.TRAINER, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            } else if (uuid.equals(SPEED_CADENCE)) {
                link.add(service, CSC_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
                link.add(service, CSC_FEATURE, BluetoothGattCharacteristic.PROPERTY_READ, null).setValue(new byte[]{0x03, 0});
            } else if (uuid.equals(BATTERY)) {
                // The battery level, the device information strings and the power features are
                // copied into their characteristics once per connection, so later changes to those
                // fields show only on links opened afterwards, whereas a real device reads out its
                // current values.
                link.add(service, uuid16(0x2A19), BluetoothGattCharacteristic.PROPERTY_READ, null).setValue(new byte[]{(byte) battery});
            } else if (uuid.equals(DEVICE_INFO)) {
                link.add(service, uuid16(0x2A29), BluetoothGattCharacteristic.PROPERTY_READ, null).setValue(manufacturer.getBytes());
                link.add(service, uuid16(0x2A24), BluetoothGattCharacteristic.PROPERTY_READ, null).setValue(model.getBytes());
                link.add(service, uuid16(0x2A26), BluetoothGattCharacteristic.PROPERTY_READ, null).setValue(firmware.getBytes());
                link.add(service, uuid16(0x2A25), BluetoothGattCharacteristic.PROPERTY_READ, null).setValue(serial.getBytes());
                link.add(service, uuid16(0x2A27), BluetoothGattCharacteristic.PROPERTY_READ, null).setValue(hardware.getBytes());
            } else if (uuid.equals(VENDOR)) {
                for (UUID c : ControlPointDevice.CHARACTERISTICS)
                    link.add(service, c, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            } else if (uuid.equals(FIRMWARE)) {
                link.add(service, ControlPointDevice.FIRMWARE_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            } else if (uuid.equals(FITNESS_EQUIPMENT)) {
                for (UUID c : FitnessEquipment.CHARACTERISTICS)
                    link.add(service, c, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null).setValue(equipment.valueOf(c));
                link.add(service, ControlPointDevice.USER_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            } else if (uuid.equals(ENVIRONMENT)) {
                link.add(service, ENVIRONMENTAL, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            } else if (uuid.equals(MACHINE) || uuid.equals(UART)) {
                link.add(service, uuid.equals(MACHINE) ? SerialMachine.WRITE : SerialMachine.UART_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
                link.add(service, SerialMachine.answeredOn(uuid.equals(MACHINE) ? SerialMachine.WRITE : SerialMachine.UART_WRITE),
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            } else if (uuid.equals(RUNNING_SPEED)) {
                link.add(service, RSC_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            } else if (uuid.equals(TRAINER_CONTROL)) {
                challenge = (challenge + 0x3A71) & 0xFFFF;
                link.add(service, CHALLENGE, BluetoothGattCharacteristic.PROPERTY_READ, null)
                        .setValue(new byte[]{(byte) challenge, (byte) (challenge >> 8)});
                link.add(service, CHALLENGE_REPLY, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
                link.add(service, LEVEL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        new byte[]{1, 20});
                link.add(service, TARGET, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        new byte[]{0, 0, (byte) 0xDC, 0x05});
                link.add(service, SPEED_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
                link.add(service, CADENCE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
                link.add(service, POWER, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
                link.add(service, SPEED, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            }
            shadow.addDiscoverableService(service);
        }
        // The shadow gatt gets the rssi of this moment; later changes to the field reach the
        // advertisements, not this link.
        shadow.setRssi(rssi);
        shadow.setGattCallback(link);
        links.add(link);
        handler.post(gatt::connect); // the link comes up a moment after the request, as over the air
    }

    /** The value a characteristic notifies now, computed from the simulated state. */
    byte[] valueOf(UUID uuid) {
        int wheel = (int) wheelRevs, crank = (int) crankRevs;
        if (uuid.equals(HR_MEASUREMENT)) return new byte[]{0, (byte) heartRate};
        if (uuid.equals(CSC_MEASUREMENT))
            return new byte[]{3, (byte) wheel, (byte) (wheel >> 8), (byte) (wheel >> 16), (byte) (wheel >> 24),
                    (byte) wheelTime, (byte) (wheelTime >> 8), (byte) crank, (byte) (crank >> 8), (byte) crankTime, (byte) (crankTime >> 8)};
        if (uuid.equals(CP_MEASUREMENT)) {
            int time2048 = (wheelTime * 2) & 0xFFFF;
            return new byte[]{0x30, 0, (byte) power, (byte) (power >> 8), (byte) wheel, (byte) (wheel >> 8), (byte) (wheel >> 16),
                    (byte) (wheel >> 24), (byte) time2048, (byte) (time2048 >> 8), (byte) crank, (byte) (crank >> 8),
                    (byte) crankTime, (byte) (crankTime >> 8)};
        }
        if (uuid.equals(RSC_MEASUREMENT)) { // speed in 1/256 m/s, cadence, total distance in 1/10 m
            int speed = (int) Math.round(speedKmh / 3.6 * 256), tenths = (int) (metres * 10);
            return new byte[]{2, (byte) speed, (byte) (speed >> 8), (byte) cadence,
                    (byte) tenths, (byte) (tenths >> 8), (byte) (tenths >> 16), (byte) (tenths >> 24)};
        }
        if (uuid.equals(LEVEL)) return new byte[]{(byte) level};
        if (uuid.equals(TARGET)) return new byte[]{(byte) targetPower, (byte) (targetPower >> 8)};
        if (uuid.equals(CADENCE)) return le16(cadence * 10);
        if (uuid.equals(POWER)) return le16(power);
        if (uuid.equals(SPEED)) return le16((int) Math.round(speedKmh * 10));
        if (uuid.equals(ENVIRONMENTAL)) { // flags (both values), temperature in 1/100 degree, pressure in 1/10 Pa
            int centi = (int) Math.round(temperatureC * 100);
            long deci = Math.round(pressurePa * 10);
            return new byte[]{3, (byte) centi, (byte) (centi >> 8), (byte) deci, (byte) (deci >> 8), (byte) (deci >> 16), (byte) (deci >> 24)};
        }
        byte[] equipmentValue = equipment.valueOf(uuid);
        return equipmentValue != null ? equipmentValue : controlPoints.valueOf(uuid);
    }

    /**
     * The trainer's control (level, target power, speed) is refused until its challenge is
     * answered. The answer is the challenge under the trainer's AES key, which is nowhere here, so
     * no reply is taken and challengeAnswered stays false.
     */
    private boolean challengeAnswered;

    boolean refuses(UUID uuid) {
        return !challengeAnswered && (uuid.equals(LEVEL) || uuid.equals(TARGET) || uuid.equals(SPEED_WRITE));
    }

    /** A write from the app changes the simulated trainer. */
    void onWrite(UUID uuid, byte[] value) {
        if (value == null || refuses(uuid)) return;
        if (uuid.equals(LEVEL) && value.length == 1) {
            level = value[0] & 0xFF;
            targetPower = 0;
            power = 100 + 10 * level;
        } else if (uuid.equals(TARGET) && value.length == 2) {
            targetPower = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
        } else if (uuid.equals(SPEED_WRITE) && value.length == 2) {
            speedKmh = ((value[0] & 0xFF) | (value[1] & 0xFF) << 8) / 10.0;
        }
    }

    double metres() {
        return metres;
    }

    private static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    static UUID uuid16(int code) {
        return new UUID(0x0000000000001000L | ((long) code << 32), 0x800000805F9B34FBL);
    }

    static UUID trainer(int code) {
        return UUID.fromString(String.format("638A%04X-7BDE-3E25-FFC5-9DE9B2A0197A", code));
    }

    static boolean isBase(UUID uuid) {
        return uuid.getLeastSignificantBits() == 0x800000805F9B34FBL
                && (uuid.getMostSignificantBits() & 0xFFFF0000FFFFFFFFL) == 0x1000L;
    }

    /** One GATT link: its services, and the app's callback, which it hands every answer on to. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final List<BluetoothGattCharacteristic> notifying = new ArrayList<>();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties, byte[] validRange) {
            int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ
                        | BluetoothGattDescriptor.PERMISSION_WRITE));
                ((ShadowBluetoothGatt) Shadow.extract(gatt)).allowCharacteristicNotification(c);
                notifying.add(c);
            }
            if (validRange != null) {
                BluetoothGattDescriptor range = new BluetoothGattDescriptor(VALID_RANGE, BluetoothGattDescriptor.PERMISSION_READ);
                range.setValue(validRange);
                c.addDescriptor(range);
            }
            service.addCharacteristic(c);
            return c;
        }

        /**
         * The notified value travels in a copy of the characteristic, as over the air, so that a
         * command the app writes to the same characteristic meanwhile can't replace it.
         */
        private BluetoothGattCharacteristic sent(BluetoothGattCharacteristic c, byte[] value) {
            BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions());
            copy.setValue(value);
            return copy;
        }

        /** Sends each characteristic whose client configuration the app has switched on. */
        void notifyEnabled() {
            for (BluetoothGattCharacteristic c : notifying) {
                byte[] cccd = c.getDescriptor(CCCD).getValue();
                byte[] value = valueOf(c.getUuid());
                if (cccd != null && cccd.length > 0 && cccd[0] != 0 && value != null) {
                    app.onCharacteristicChanged(gatt, sent(c, value), value);
                }
            }
        }

        // Each answer reaches the app a moment later, as over the air, never inside the app's call.
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) links.remove(this);
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            handler.post(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onWrite(c.getUuid(), c.getValue());
            byte[][] replies = c.getValue() == null ? new byte[0][] : controlPoints.answer(c.getUuid(), c.getValue());
            // A console answers on its other characteristic.
            UUID console = SerialMachine.answeredOn(c.getUuid());
            BluetoothGattCharacteristic to = console == null ? c : c.getService().getCharacteristic(console);
            if (console != null && c.getValue() != null) replies = machine.answer(BlePeripheral.this, c.getUuid(), c.getValue());
            int answer = refuses(c.getUuid()) ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : status;
            handler.post(() -> app.onCharacteristicWrite(g, c, answer));
            BluetoothGattDescriptor cccd = to.getDescriptor(CCCD);
            for (byte[] reply : replies) {
                if (cccd != null && cccd.getValue() != null && cccd.getValue().length > 0 && cccd.getValue()[0] != 0)
                    handler.post(() -> app.onCharacteristicChanged(g, sent(to, reply), reply));
            }
        }

        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            handler.post(() -> app.onDescriptorRead(g, d, status, value));
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            handler.post(() -> app.onReadRemoteRssi(g, value, status));
        }

        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> app.onMtuChanged(g, mtu, status));
        }
    }
}
