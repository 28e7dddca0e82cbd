/*
 * Reads cycling measurements from a BLE notification characteristic and republishes them once a
 * second. onCharacteristicChanged turns each notification into elapsedSeconds, speed5 and cadence4
 * by taking the difference between cumulative revolution counts and event times and the previous
 * notification's values. publishData is driven by a one-second executor started in
 * onServicesDiscovered. It turns those fields into an idle flag, a running distance and a sample
 * passed to emitSample. The two paths share these fields across the notification thread and the
 * executor thread, and onUpdate cancels the schedule before handing over to the base class.
 */
package unnamed;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class BikeDevice2 extends PollingBleDevice
{
    // ------------------------------------------------------------------------
    protected final UUID serviceUuid = UUID.fromString("");
    /**
     * Used both to recognise incoming notifications in onCharacteristicChanged and as the write
     * characteristic selected in onServicesDiscovered and setFeatureValue.
     */
    protected final UUID notifyUuid =  UUID.fromString("");
    // ------------------------------------------------------------------------
    protected final byte headerByte1 = (byte)0x4c;
    protected final byte headerByte2 = (byte)0x45;
    protected final byte headerByte3 = (byte)0x56;
    // ------------------------------------------------------------------------

    private ScheduledExecutorService pollExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Current one-second schedule from pollExecutor, whose single thread runs publishData;
     * onUpdate cancels it.
     */
    private ScheduledFuture pollFuture;

    // ------------------------------------------------------------------------

    public BikeDevice2(Context context, String url)
    {
        super(context, url);
    }

    @Override
    public final void startDevice()
    {
        super.startDevice();
        // Distance is a running sum built in publishData, so it restarts from zero each time the
        // device is started.
        distance = 0;
    }

    @Override
    public final void onUpdate()
    {
        // Stop the one-second publishing before the base update runs. cancel(true) may interrupt a
        // publishData in progress, and clearing the field leaves room for a fresh schedule from a
        // later onServicesDiscovered.
        if (pollFuture != null)
        {
            pollFuture.cancel(true);
            pollFuture = null;
        }

        super.onUpdate();
    }

    // ------------------------------------------------------------------------
    private long lastPollTime = -1;
    private float speed5;
    private float distance;
    private int elapsedSeconds;
    private int stepCount;
    private int cadence4;

    /**
     * Called once a second by the executor, so each call stands for one second of riding. Nothing
     * here reads the link; it republishes whatever the last notification left in the fields.
     */
    public final void publishData()
    {
        long now = System.nanoTime()/1000000000;

        idle = false;

        // A nonzero elapsed time counts as activity and stores the current second in lastPollTime,
        // which holds -1 until then. With zero elapsed time the sample is marked idle once the
        // clock has reached that stored second, except on treadmill equipment.
        if (elapsedSeconds > 0)
        {
            lastPollTime = now;
        }
        else
        {
            if (now >= lastPollTime && equipmentType != Trainer.EquipmentType.TYPE_TREADMILL)
                idle = true;
        }

        // speed5 carries the 3.6 factor applied when it was decoded, so dividing by 3.6 gives the
        // advance for one second; at one call per second a speed5 of 18 adds 5. Zero and the -1
        // marker add nothing.
        if (speed5 > 0)
            distance += (speed5 / 3.6f);

        new StringBuilder("Data is d:").append(distance).append("").append(cadence4).append("").append(speed5).append("").append(elapsedSeconds).append(" | stale: ").append(idle);

        // Distance is truncated to an int and elapsed time narrowed to a short for the sample.
        super.emitSample((short) -1, (int) distance, -1, stepCount, cadence4, speed5, (short) elapsedSeconds);
    }

    // ------------------------------------------------------------------------

    @Override
    public final void onServicesDiscovered(List<BluetoothGattService> serviceList)
    {
        super.onServicesDiscovered(serviceList);

        gatt.selectService(serviceUuid);
        gatt.selectWriteCharacteristic(notifyUuid);

        // Publishing starts with no delay and repeats every second until onUpdate cancels it.
        pollFuture = pollExecutor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                publishData();
            }

        }, 0, 1, TimeUnit.SECONDS);
    }

    // ------------------------------------------------------------------------

    private int prevRevCount;
    /**
     * Previous cumulative readings, kept between notifications so each one yields a difference;
     * they start at zero, so the first notification is measured against zero.
     */
    private int prevRevTime;
    private int prevPedalCount;
    private int prevPedalTime;

    @Override
    public final void onCharacteristicChanged(UUID uuid, byte[] data)
    {
        super.onCharacteristicChanged(uuid, data);

        if (notifyUuid.equals(uuid))
        {
            if (data.length >= 4)
            {
                String value = "";
                String temp;

                for (int pos = 0; pos < data.length; pos++)
                {
                    temp = Integer.toHexString(data[pos]);
                    value += temp + " ";
                }

                // The flags word is read high byte first, while elapsed seconds in bytes 2 and 3
                // are read low byte first.
                int flags = ((0xff & data[0]) * 256) + (0xff & data[1]);
                elapsedSeconds = (0xff & data[3]) * 256 + (0xff & data[2]);

                int offset = 0;
                int temp1, temp2;

                // These flag bits only move the read position: the base is 4 with bit 0x0100 set
                // and 3 without it, and bit 0x0400 skips two more bytes.
                if ((flags & 0x0100) == 0x0100)
                {
                    offset = 4;
                }
                else
                {
                    offset = 3;
                }

                if ((flags & 0x0400) == 0x0400)
                {
                    offset += 2;
                }

                // Revolution block: a 4-byte count read low byte first from offset+1 to offset+4,
                // then a 2-byte time from offset+5 to offset+6. With offset 3 that is bytes 4 to 7
                // and 8 to 9, so at least 10 bytes are needed; a shorter message returns here and
                // also skips the cadence block.
                if ((flags & 0x1000) == 0x1000)
                {
                    if (data.length <= offset + 6) return;
                    offset += 4;
                    temp1 = (0xff & data[offset]) * 256 * 256 * 256
                            + (0xff & data[offset - 1]) * 256 * 256
                            + (0xff & data[offset - 2]) * 256
                            + (0xff & data[offset - 3]);

                    offset += 2;

                    temp2 = (0xff & data[offset]) * 256 + (0xff & data[offset - 1]);

                    int revolutions = temp1 - prevRevCount;
                    // A time difference of zero (no new event) or below zero (the 16-bit time has
                    // passed 65535 and started again) gives -1 instead of a speed.
                    int revTimeTicks = temp2 - prevRevTime;

                    if (revTimeTicks > 0)
                    {
                        // Example: 2 revolutions over 2048 ticks gives 2 * 2048 * c * 1000 / 2048
                        // * 3.6 = 7200 * c, where c is wheelCircumference.
                        speed5 = (float) (revolutions * 2048 * wheelCircumference * 1000.0F / revTimeTicks * 3.6);
                    }
                    else
                    {
                        speed5 = -1;
                    }

                    prevRevCount = temp1;
                    prevRevTime = temp2;
                }

                // When both flags are set, the cadence block follows the revolution block. It
                // holds a 2-byte count and a 2-byte time, each read low byte first, and the
                // message must reach offset+4.
                if ((flags & 0x2000) == 0x2000)
                {
                    if (data.length <= offset + 4) return;
                    offset += 2;

                    temp1 = (0xff & data[offset]) * 256 + (0xff & data[offset - 1]);

                    offset += 2;

                    temp2 = (0xff & data[offset]) * 256 + (0xff & data[offset - 1]);

                    int cadenceCount = temp1 - prevPedalCount;
                    int cadenceTicks = temp2 - prevPedalTime;

                    if (cadenceTicks > 0)
                    {
                        // Integer arithmetic: one pedal turn over 1024 ticks gives 1 * 60 * 1024 /
                        // 1024 = 60, and fractions are dropped.
                        cadence4 = cadenceCount * 60 * 1024 / cadenceTicks;
                    }
                    else
                    {
                        cadence4 = -1;
                    }

                    prevPedalCount = temp1;
                    prevPedalTime = temp2;
                }
            }
        }
    }

    // ------------------------------------------------------------------------

    @Override
    public final void setFeatureValue(Trainer.Feature type, float value)
    {
        super.setFeatureValue(type, value);

        // Only slope changes act here, and only when the new slope differs from previousSlope.
        if (type == Trainer.Feature.FEATURE_SLOPE)
        {
            int newLevel;

            if (slope != previousSlope)
            {
                // The estimate is held to 1..10: zero or below becomes 1 and anything above 10
                // becomes 10.
                int temp = estimateCadence(slope, 1, 10);
                if (temp > 0)
                    newLevel = temp;
                else
                    newLevel = 1;

                if (newLevel > 10)
                    newLevel = 10;

                gatt.selectWriteCharacteristic(notifyUuid);
                gatt.writeData(new byte[] {});
            }
        }
    }
}
