/*
 * Drives a BLE trainer over GATT. After service discovery it queues the heart rate descriptors and
 * reads a two-byte challenge, then AES-encrypts it and writes it back. On success it reads two
 * descriptors whose bytes set the level bounds (ratio, maxSpeed) and the target bounds
 * (targetSpeed, targetPower). Only when the second descriptor arrives does a one-second task on
 * its own scheduler start, turning the values stored by onCharacteristicChanged into samples and
 * distance. Level, speed and target changes go back as bytes to the slope, speed-write and target
 * characteristics, and each level written is clamped to ratio..maxSpeed.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.Trainer.Feature;

import static unnamed.Trainer.BrakeMode.BRAKE;
import static unnamed.Trainer.EquipmentType.TYPE_BIKE;
import static unnamed.Trainer.EquipmentType.TYPE_TREADMILL;
import static unnamed.Trainer.Feature.FEATURE_SLOPE;
import static unnamed.Trainer.Feature.FEATURE_SPEED;
import static unnamed.Trainer.Feature.FEATURE_TICKS;

public class BleTrainer extends PollingBleDevice {
    // Services
    public static final UUID controlService = UUID.fromString("638AF000-7BDE-3E25-FFC5-9DE9B2A0197A");
    public static final UUID heartRateService = UUID.fromString("0000180D-0000-1000-8000-00805F9B34FB");

    // Authorization
    public static final UUID challengeCharacteristic = UUID.fromString("638A1105-7BDE-3E25-FFC5-9DE9B2A0197A");
    public static final UUID challengeResponseCharacteristic = UUID.fromString("638A1104-7BDE-3E25-FFC5-9DE9B2A0197A");

    // TrainerControlService
    public static final UUID slopeCharacteristic = UUID.fromString("638A1001-7BDE-3E25-FFC5-9DE9B2A0197A");
    public static final UUID cadenceCharacteristic = UUID.fromString("638A1002-7BDE-3E25-FFC5-9DE9B2A0197A");
    public static final UUID powerCharacteristic = UUID.fromString("638A1003-7BDE-3E25-FFC5-9DE9B2A0197A");
    public static final UUID speedWriteCharacteristic = UUID.fromString("638A1004-7BDE-3E25-FFC5-9DE9B2A0197A");

    public static final UUID targetCharacteristic = UUID.fromString("638A100E-7BDE-3E25-FFC5-9DE9B2A0197A");

    public static final UUID speedCharacteristic = UUID.fromString("638A1005-7BDE-3E25-FFC5-9DE9B2A0197A");
    public static final UUID statusCharacteristic = UUID.fromString("638A1008-7BDE-3E25-FFC5-9DE9B2A0197A");
    public static final UUID levelAdjustCharacteristic = UUID.fromString("638A1010-7BDE-3E25-FFC5-9DE9B2A0197A");
    public static final UUID stateCharacteristic = UUID.fromString("638A1103-7BDE-3E25-FFC5-9DE9B2A0197A");

    // HeartRate
    public static final UUID heartRateMeasurement = UUID.fromString("00002A37-0000-1000-8000-00805F9B34FB");
    /**
     * Read, never written, on the slope and target characteristics, and its bytes are parsed as
     * bounds in onDescriptorRead.
     */
    public static final UUID clientConfigDescriptor = UUID.fromString("00002906-0000-1000-8000-00805F9B34FB");

    /**
     * A single thread runs the per-second sample task. updateTask holds its handle so resume, halt
     * and a repeated target descriptor read can cancel it.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture updateTask;

    // Measurements
    int measuredCadence, measuredHeartRate, measuredPower, measuredSpeed;

    /**
     * Whole metres since startDevice, while distanceFraction keeps the leftover part of a metre
     * between ticks.
     */
    int distance;
    private float distanceFraction = 0;
    private int startDistance = 0;
    int resistanceLevel;

    /**
     * Second of the last tick with power, taken from System.nanoTime, and -1 before any.
     */
    long lastPowerTime = -1;
    /**
     * Set by incrementLevel and decrementLevel so the next tick resends the level with
     * applySlope(true).
     */
    boolean adjusting = false;

    public BleTrainer(Context context, String address) {
        super(context, address);
    }

    /**
     * Empty, because measurements arrive as notifications handled in onCharacteristicChanged.
     */
    @Override
    public void readSensors() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void resume() {
        super.resume();
        // Stops the sample task, which is scheduled again only when the target descriptor is read
        // in onDescriptorRead.
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        super.onConnected(device);
    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> gattServices) {
        super.onServicesDiscovered(gattServices);
        // Queue the descriptors of every notifying or indicating heart rate characteristic
        if (gatt.mBluetoothGatt == null) {
            // With no underlying GATT handle the connection is dropped instead of queuing
            // descriptors.
            gatt.disconnect();
        } else if (gatt.mBluetoothGatt.getService(heartRateService) != null) {
            for (BluetoothGattCharacteristic characteristic : gatt.mBluetoothGatt.getService(heartRateService).getCharacteristics()) {
                // Characteristics that can neither notify nor indicate are skipped, and every
                // descriptor of the others is queued.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                        && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                    continue;
                }
                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    gatt.pendingDescriptors.add(descriptor);
                }
            }
        }
        gatt.enableNextNotification();
        // Starts the authorization chain: the read below is answered in onCharacteristicRead,
        // whose write is answered in onCharacteristicWritten.
        gatt.selectService(controlService);
        gatt.selectReadCharacteristic(challengeResponseCharacteristic);
        gatt.readCharacteristic();
    }

    @Override
    public void onCharacteristicRead(UUID characteristicUuid, byte[] value) {
        new StringBuilder("onDataRead ").append(characteristicUuid).append(" ").append(value.length);

        // Only a two-byte challenge read is answered, and any other read is ignored.
        if(characteristicUuid.equals(challengeResponseCharacteristic) && value.length == 2) {
            byte data1 = value[0];
            byte data2 = value[1];
            new StringBuilder("data is ").append(data1).append(" ").append(data2);

            // The two challenge bytes are swapped into a 16-byte block padded with 0xff
            byte plainChallengeData[] = new byte[16];
            // Example: challenge bytes 0x12 0x34 give a block starting 00 01 34 12 followed by
            // twelve 0xff bytes.
            plainChallengeData[0] = (byte)0x00;
            plainChallengeData[1] = (byte)0x01;
            plainChallengeData[2] = data2;
            plainChallengeData[3] = data1;
            plainChallengeData[4] = (byte)0xff;
            plainChallengeData[5] = (byte)0xff;
            plainChallengeData[6] = (byte)0xff;
            plainChallengeData[7] = (byte)0xff;
            plainChallengeData[8] = (byte)0xff;
            plainChallengeData[9] = (byte)0xff;
            plainChallengeData[10] = (byte)0xff;
            plainChallengeData[11] = (byte)0xff;
            plainChallengeData[12] = (byte)0xff;
            plainChallengeData[13] = (byte)0xff;
            plainChallengeData[14] = (byte)0xff;
            plainChallengeData[15] = (byte)0xff;

            String pdString = "";
            for (int i = 0; i < plainChallengeData.length; i++) {
                pdString += "[" + i + "]:" + Integer.toHexString(plainChallengeData[i]) + " ";
            }

            // If AesCipher.encrypt throws, the exception is only printed and no challenge is
            // written, so the chain that leads to the sample task stops here.
            byte[] encryptedChallengeData = null;
            try {
                encryptedChallengeData = AesCipher.encrypt(plainChallengeData);
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
            }

            if (encryptedChallengeData != null) {
                String ecString = "";
                for (int i = 0; i < encryptedChallengeData.length; i++) {
                    ecString += "[" + i + "]:" + Integer.toHexString(encryptedChallengeData[i]) + " ";
                }
                // The encrypted block goes to challengeCharacteristic, not to the characteristic
                // the challenge was read from.
                gatt.selectWriteCharacteristic(challengeCharacteristic);
                gatt.writeData(encryptedChallengeData);
            }
        }
    }

    @Override
    public void onCharacteristicWritten(UUID characteristicUuid, boolean success) {
        new StringBuilder("onDataWrite ").append(characteristicUuid).append(" success: ").append(success);

        // Only a successful challenge write unpauses the base device and moves on to the slope
        // descriptor read, so a failed write ends the chain.
        if(characteristicUuid.equals(challengeCharacteristic) && success) {
            super.unpause();
            gatt.readDescriptor(slopeCharacteristic, clientConfigDescriptor);
        }
    }

    @Override
    public void onDescriptorRead(UUID characteristicUuid, UUID descriptorUuid, byte[] value) {
        // Descriptor reads come in a fixed order: the slope descriptor first, whose handler
        // requests the target descriptor.
        if (characteristicUuid.equals(slopeCharacteristic) && descriptorUuid.equals(clientConfigDescriptor)) {
            // Bytes 0 and 1 are taken as signed bytes, so 200 becomes -56. They become the lower
            // and upper level bounds used by applySlope, onPowerChanged, the level adjust handler
            // and increment/decrementLevel.
            ratio = (value[0]);
            maxSpeed = (value[1]);
            gatt.readDescriptor(targetCharacteristic, clientConfigDescriptor);
        }
        else if (characteristicUuid.equals(targetCharacteristic) && descriptorUuid.equals(clientConfigDescriptor)) {
            // Two little-endian 16-bit values, so bytes 0x2C 0x01 give 300. onSlopeChanged uses
            // them as its lower and upper clamp.
            targetSpeed = (int) ((((value[0]) & 0xFF) )+ (((value[1]) & 0xFF) *256));
            targetPower = (int) ((((value[2]) & 0xFF) )+ (((value[3]) & 0xFF) *256));

            // Any earlier task is cancelled so that a second read of this descriptor does not
            // leave two tasks emitting.
            if (updateTask != null) {
                updateTask.cancel(true);
                updateTask = null;
            }
            // Report a sample once per second
            updateTask = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    int currentCadence = measuredCadence;
                    int currentHr = measuredHeartRate;
                    int currentSpeed = measuredSpeed;
                    // Power of 5 or less counts as zero for the sample, the auto-start check and
                    // the idle check.
                    int currentPower = measuredPower > 5 ? measuredPower : 0;
                    int currentResistanceLevel = resistanceLevel;

                    // Whole seconds from the monotonic clock, compared only with lastPowerTime.
                    long now = System.nanoTime() / 1000000000;

                    if (currentPower > 0) {
                        // The first powered tick triggers notifyAutoStart once, and startDevice
                        // clears sessionStarted so a later session can auto-start again.
                        if (!sessionStarted) {
                            notifyAutoStart();
                            sessionStarted = true;
                        }
                    }

                    idle = false;
                    new StringBuilder("speed is:").append(measuredSpeed);
                    // At one tick per second, km/h divided by 3.6 gives the metres covered. Whole
                    // metres go to distance and the fraction carries over to the next tick.
                    if (measuredSpeed > 0) {
                        // Example at 20 km/h: 5.56 is added, 5 m go to distance and 0.56 stays,
                        // then the next tick reaches 6.11, adds 6 m and keeps 0.11.
                        distanceFraction += measuredSpeed / 3.6f;
                        distance += (int) distanceFraction;
                        distanceFraction -= (int) distanceFraction;
                    }
                    new StringBuilder("new distance:").append(distance);
                    // idle was cleared at the start of the tick. A tick with power records its
                    // second, and a tick without power marks the trainer idle unless it is a
                    // treadmill.
                    if (currentPower > 0) {
                        lastPowerTime = now;
                    }
                    else if (now >= lastPowerTime) {
                        if (equipmentType != TYPE_TREADMILL) {
                            idle = true;
                        }
                    }
                    // Speed, heart rate, cadence and power are the values captured at the top of
                    // the tick, while distance already includes this tick.
                    emitSample((short) -1, distance, currentResistanceLevel, currentHr, currentCadence, currentSpeed, (short) currentPower);

                    // A level step since the last tick is sent now, forced even when the slope is
                    // unchanged.
                    if (adjusting) {
                        adjusting = false;
                        applySlope(true);
                    }
                }
            }, 0, 1, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onCharacteristicChanged(UUID characteristicUuid, byte[] value) {
        new StringBuilder("onDataChanged ").append(characteristicUuid.toString());
        // Each notification is matched by UUID. Payloads of the wrong length are ignored, except
        // for heart rate and state, which index the bytes without a check.
        if(characteristicUuid.equals(slopeCharacteristic)) {
            if (value.length == 1) {
                // Resistance level is one unsigned byte, 0 to 255.
                resistanceLevel = value[0] & 0xFF;
            }
        }
        else if (characteristicUuid.equals(targetCharacteristic)) {
            String valueStr = "";

            for (int i = 0; i < value.length; i++) {
                valueStr += "[" + i + "] " + (int) value[i] + " | " ;
            }
        }
        else if(characteristicUuid.equals(cadenceCharacteristic)) {
            if (value.length == 2) {
                // Little-endian tenths, truncated: 0x52 0x03 is 850, stored as 85.
                measuredCadence = (int) (((((value[0])) & 0xFF) + (((value[1]) & 0xFF)*256)) / 10);
            }
        }
        else if(characteristicUuid.equals(powerCharacteristic)) {
            if (value.length == 2) {
                int powerLo = ((value[0]) & 0xFF);
                int powerHi = ((value[1]) & 0xFF) *256;
                int power = powerLo + powerHi;
                new StringBuilder("powerLo: ").append(Integer.toHexString(powerLo)).append("(").append(powerLo)
                        .append(") - powerHi: ").append(Integer.toHexString(powerHi)).append("(").append(powerHi)
                        .append(") | total: ").append(power);
                // Little-endian 16-bit without scaling, so 0x2C 0x01 gives 300.
                measuredPower = powerLo + powerHi;
            }
        }
        else if (characteristicUuid.equals(speedWriteCharacteristic) || characteristicUuid.equals(speedCharacteristic)) {
            if(value.length == 2) {
                int speedLo = ((value[0]) & 0xFF);
                int speedHi = (((value[1] & 0xFF)) * 256);
                // The division is on ints, so tenths are dropped before the float: 0xFD 0x00 (253)
                // gives 25.0.
                float rawSpeed = (speedHi + speedLo) / 10;

                new StringBuilder("SpeedLo:").append(speedLo).append(" - SpeedHi:").append(speedHi).append(" - Speed:").append(rawSpeed);
                measuredSpeed = (int)rawSpeed;
            }
        }
        else if (characteristicUuid.equals(statusCharacteristic)) {
            // Only the length is checked, and a 4-byte status changes no state.
            if(value.length != 4) {
                return;
            }
        }
        else if (characteristicUuid.equals(levelAdjustCharacteristic)) {
            // A non-zero byte 0 carries a signed step. When byte 0 is zero, bytes 4 and 5 each
            // give a direction for steps of 3 and 1. level is an offset on top of slopeLevel, and
            // a step that would push slopeLevel + level past ratio or maxSpeed in its direction
            // snaps level to that bound instead.
            if (value.length == 6) {
                int newLevel = (value[0] & 0xFF);
                int slopeLevel = estimateCadence(slope, (int) ratio, (int)maxSpeed);
                int mode = 0;

                if (newLevel > 0) {
                    int diff;
                    // Values above 128 are negative steps, so 254 gives diff -1 and 250 gives -5.
                    if (newLevel > 128) {
                        diff = -(255 - newLevel);
                        float testLevel = slopeLevel + level + diff;
                        if (testLevel < ratio) {
                            level = ratio - slopeLevel;
                            new StringBuilder("newLevel < mMinLevel ").append(testLevel).append(" ").append(ratio)
                                    .append(" slopeLevel: ").append(slopeLevel).append(" offset:").append(level).append(" ")
                                    .append(diff);
                        }
                        else {
                            level += diff;
                            new StringBuilder("else -= newLevel < mMinLevel ").append(testLevel).append(" ").append(ratio)
                                    .append(" slopeLevel: ").append(slopeLevel).append(" offset:").append(level).append(" ")
                                    .append(diff);
                        }
                    }
                    else {
                        diff = newLevel;
                        float testLevel = slopeLevel + level + diff;
                        if (testLevel > maxSpeed) {
                            level = maxSpeed - slopeLevel;
                            new StringBuilder("newLevel > mMaxLevel ").append(testLevel).append(" ").append(ratio)
                                    .append(" slopeLevel: ").append(slopeLevel).append(" offset:").append(level).append(" ")
                                    .append(diff);
                        }
                        else {
                            // A positive step adds diff - 1, so byte 0 = 3 raises level by 2 while
                            // mode still reports 3.
                            level += diff-1;
                            new StringBuilder("else += newLevel < mMinLevel ").append(testLevel).append(" ").append(ratio)
                                    .append(" slopeLevel: ").append(slopeLevel).append(" offset:").append(level).append(" ")
                                    .append(diff);
                        }
                    }
                    mode = diff;
                }
                else {
                    // Byte 4 above 128 steps level down by 3, and any other non-zero value steps
                    // it up by 3.
                    newLevel = value[4] & 0xFF;
                    if (newLevel > 0) {
                        new StringBuilder("OFFSET BEFORE ").append(level);
                        if (newLevel > 128) {
                            mode = -3;
                            float testlevel = slopeLevel + level + mode;
                            if(testlevel < ratio) {
                                level = ratio - slopeLevel;
                            }
                            else {
                                level += mode;
                            }
                        }
                        else {
                            mode = 3;
                            float testlevel = slopeLevel + level + mode;
                            if(testlevel > maxSpeed) {
                                level = maxSpeed - slopeLevel;
                            }
                            else {
                                level += mode;
                            }
                        }
                        new StringBuilder("OFFSET AFTER ").append(level);
                    }
                    // Byte 5 steps by 1 the same way. When bytes 4 and 5 are both set, both steps
                    // apply and mode keeps byte 5's direction.
                    newLevel = value[5] & 0xFF;
                    if (newLevel > 0) {
                        new StringBuilder("OFFSET BEFORE ").append(level);
                        if (newLevel > 128) {
                            mode = -1;
                            float testlevel = slopeLevel + level + mode;
                            if(testlevel < ratio) {
                                level = ratio - slopeLevel;
                            }
                            else {
                                level += mode;
                            }
                        } else {
                            mode = 1;
                            float testlevel = slopeLevel + level + 1;
                            if(testlevel > maxSpeed) {
                                level = maxSpeed - slopeLevel;
                            }
                            else {
                                level += 1;
                            }
                        }
                        new StringBuilder("OFFSET AFTER ").append(level);
                    }
                }
                // Any step resends the level at once in BRAKE mode and reports mode as
                // FEATURE_TICKS, even when clamping left level unchanged.
                if (mode != 0) {
                    if (brakeMode == BRAKE) {
                        applySlope(true);
                    }
                    notifyFeature(FEATURE_TICKS, mode);
                }
            }
        }
        else if (characteristicUuid.equals(heartRateMeasurement)) {
            // Bit 0 of the flags selects an 8-bit or 16-bit heart rate value
            if ((value[0] & 0xFF) % 2 == 0) {
                measuredHeartRate = ((value[1]) & 0xFF);
            }
            else {
                measuredHeartRate = ((value[1]) & 0xFF)+ ((((value[2]) & 0xFF)*256));
            }
        }
        else if (characteristicUuid.equals(stateCharacteristic)) {
            int currentState = ((value[0] & 0xFF));
            // Byte 0 equal to zero sets ready, and any other value clears it.
            if (currentState == 0) {
                ready = true;
            } else {
                ready = false;
            }
        }
    }

    @Override
    public void setFeatureValue(Feature feature, float value) {
        super.setFeatureValue(feature, value);

        if (feature == FEATURE_SLOPE) {
            // Slope goes through applySlope, which skips the write when slope still equals
            // previousSlope.
            applySlope(false);
        }
        else if (feature == FEATURE_SPEED && equipmentType == TYPE_BIKE) {
            // Speed is written only for bikes, as little-endian tenths: 12.5 becomes 125 and is
            // sent as 125, 0, while 30 becomes 300 and is sent as 44, 1.
            gatt.selectWriteCharacteristic(speedWriteCharacteristic);
            float scaledVal = value * 10;
            float scaledLowVal = scaledVal % 256;
            float scaledHighVal = (scaledVal - scaledLowVal) / 256;
            gatt.writeData(new byte[]{(byte) scaledLowVal, (byte) scaledHighVal});
        }
    }

    private void applySlope(boolean force) {
        // The level sent is estimateCadence(slope, ratio, maxSpeed) plus level, clamped to
        // ratio..maxSpeed, so an estimate of 10 with level 3 and maxSpeed 12 sends 12. force lets
        // the tick and BRAKE-mode steps resend an unchanged slope.
        if (slope != previousSlope || force) {
            new StringBuilder("setSlope ").append(force).append(" offset is ").append(level);
            int estimated = estimateCadence(slope, (int) ratio, (int)maxSpeed);
            power = (estimated + level);

            if(power > maxSpeed)
                power = maxSpeed;
            if (power < ratio)
                power = ratio;

            // Cast to one byte, so the device receives the low 8 bits of the level.
            byte gradeLo = (byte) power;
            new StringBuilder("Sending slope ").append(slope).append(" as level ").append(power).append(" (level:").append(estimated)
                    .append(" offset:").append(level).append(") (").append(gradeLo).append(")");
            gatt.selectWriteCharacteristic(slopeCharacteristic);
            gatt.writeData(new byte[]{gradeLo});

            // Updated only after the write, so a repeated slope with force false sends nothing.
            previousSlope = slope;
        }
    }

    @Override
    public void onPowerChanged(float power) {
        // Sets the level directly without estimateCadence or level. The value is clamped to
        // ratio..maxSpeed, stored in power and written as one byte to the slope characteristic.
        float powercp = power;
        if (powercp > maxSpeed)
            powercp = (int) maxSpeed;
        if (powercp < ratio)
            powercp = (int) ratio;
        super.power = powercp;

        byte gradeLo = (byte) powercp;

        new StringBuilder("Sending slope ").append(slope).append(" as level ").append(powercp).append(" (").append(gradeLo)
                .append(")");
        gatt.selectWriteCharacteristic(slopeCharacteristic);
        gatt.writeData(new byte[]{gradeLo});
    }

    @Override
    public void onSlopeChanged(float slope) {
        // Clamped between targetSpeed and targetPower from the target descriptor, stored in
        // cadence and written little-endian to the target characteristic, so 300 is sent as 44, 1.
        float cp = slope;
        if (cp > targetPower)
            cp = targetPower;
        if (cp < targetSpeed)
            cp = targetSpeed;
        cadence = cp;

        byte powerLo = (byte) (cp % 256);
        byte powerHi = (byte) ((cp - (powerLo & 0xFF)) / 256);

        gatt.selectWriteCharacteristic(targetCharacteristic);
        gatt.writeData(new byte[] { powerLo, powerHi});
    }

    @Override
    public void incrementLevel() {
        // The base step runs only if target + level + 1 stays at or below maxSpeed. If that sum is
        // below ratio, level is also snapped to ratio - target and the base step runs again.
        // Either way, adjusting makes the next tick send the result.
        int target = estimateCadence(slope, (int) ratio, (int)maxSpeed);
        new StringBuilder("increase target=").append(target).append(" min=").append(ratio).append(" max=").append(maxSpeed)
                .append(" offset=").append(level);
        float test = target + level + 1;
        if(test <= maxSpeed) {
            super.incrementLevel();
        }

        if(test < ratio) {
            level = ratio - target;
            super.incrementLevel();
        }

        adjusting = true;
    }

    @Override
    public void decrementLevel() {
        // Mirror of incrementLevel. The base step runs only while target + level - 1 stays at or
        // above ratio, and above maxSpeed level snaps to maxSpeed - target before another base
        // step.
        int target = estimateCadence(slope, (int) ratio, (int)maxSpeed);
        new StringBuilder("decrease target=").append(target).append(" min=").append(ratio).append(" max=").append(maxSpeed)
                .append(" offset=").append(level);
        float test = target + level - 1;
        if(test >= ratio) {
            super.decrementLevel();
        }

        if(test > maxSpeed) {
            level = maxSpeed - target;
            super.decrementLevel();
        }
        adjusting = true;
    }

    @Override
    public void stopDevice() {
        super.stopDevice();
        // Keeps the distance reached, since startDevice later resets distance to zero.
        startDistance = distance;
        new StringBuilder("startTraining distance:").append(startDistance);
    }

    @Override
    public void startDevice() {
        super.startDevice();
        // Session state is reset so distance, auto-start and the level offset start fresh.
        // previousSlope is left as it was, so a slope of 0 is written only if previousSlope
        // differs.
        distance = 0;
        distanceFraction = 0;
        sessionStarted = false;
        level = 0.0f;
        slope = 0.0f;
    }

    @Override
    public void onReset() {
        super.onReset();
        // On a bike this writes a zero speed target (bytes 0, 0) through setFeatureValue, while
        // other types only pass the value to the base class.
        setFeatureValue(FEATURE_SPEED, 0.0f);
    }

    @Override
    public void halt() {
        super.halt();
        // Stops the sample task, which only a new target descriptor read schedules again.
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }
    }
}
