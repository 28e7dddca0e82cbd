/*
 * Drives a treadmill over a BLE write/notify pair using Command frames. onServicesDiscovered sends
 * a connect request, and onCharacteristicChanged dispatches each reply by its code byte. On an id
 * mismatch it takes the device's id; once the ids agree it queues a batch of setup frames, and the
 * loading-status reply starts a one-second data poll. Each data reply is read as a
 * start/status/rest triple that decides whether to send start, publish speed, time, calories and
 * running distance, or send stop and reset. The device ids, command tables, polling flag and
 * futures are shared between the callback thread and the two executor threads.
 */
package unnamed;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TreadmillDevice extends PollingBleDevice
{
    // ------------------------------------------------------------------------

    public static final UUID SERVICE_UUID =
            UUID.fromString("");
    private static final UUID WRITE_UUID =
            UUID.fromString("");
    private static final UUID NOTIFY_UUID =
            UUID.fromString("");

    // ------------------------------------------------------------------------

    protected boolean connected;

    private final byte header = (byte) 0xf0;
    private final byte sourceId = 0x02;
    private final byte targetId = 0x02;
    /**
     * Device id sent in every frame; it starts at 0x02 0x02 and is replaced by the id a connect
     * reply carries.
     */
    byte deviceIdHigh;
    byte deviceIdLow;

    private boolean initialized;

    /**
     * Request frames keyed by type; setFeatureValue replaces the SEND_SET_RESISTANCE entry at run
     * time.
     */
    HashMap<Command.CommandType, Command> sendCommands = new HashMap<>();
    /**
     * Reply kinds recognised by onCharacteristicChanged, matched on responseCode.
     */
    private HashMap<Command.CommandType, Command> responseCommands = new HashMap<>();
    private HashMap<Command.CommandType, Command> errorCommands = new HashMap<>();

    // ------------------------------------------------------------------------

    private ScheduledExecutorService pollExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Runs the connect retry, separately from the poll thread.
     */
    private ScheduledExecutorService connectExecutor = Executors.newScheduledThreadPool(1);

    /**
     * The pending connect retry; each connect reply replaces it.
     */
    private ScheduledFuture connectTimeout;
    private float distance;
    private long lastTime = -1;
    private ScheduledFuture pollFuture;

    /**
     * Set when the data poll starts and cleared on resume and disconnect; the connect retry reads
     * it on its executor thread to decide whether to give up.
     */
    boolean polling;

    // ------------------------------------------------------------------------

    protected final int minLevel = 1;
    protected final int minSlope = -10;
    protected final int maxSlope = 10;

    protected final int defaultLevel = 5;

    protected float slope2 = 0;

    /**
     * Overwritten from the max-load reply.
     */
    protected int maxLoad = 5;

    // ------------------------------------------------------------------------

    private final byte nullCode = 0x00;
    private final byte connectCode = 0x01;
    private final byte resetCode = 0x02;
    private final byte stopCode = 0x03;

    @SuppressWarnings("unused")
    private final byte resultNullCode = 0x00;
    private final byte resultOkCode = 0x01;
    private final byte resultFailCode = 0x02;
    private final byte resultStopCode = 0x03;

    private final byte loadingCode = 0x01;
    private final byte sportCode = 0x02;

    // ------------------------------------------------------------------------

    public TreadmillDevice(Context context, String url)
    {
        super(context, url);

        // buildCommand drops a single zero parameter, so this builds a five-byte frame.
        sendCommands.put(Command.CommandType.NULL, new Command(Command.CommandType.NULL, nullCode, nullCode));
        sendCommands.put(Command.CommandType.SEND_CONNECT, new Command(Command.CommandType.SEND_CONNECT, (byte)0xA0, (byte)0x00));
        sendCommands.put(Command.CommandType.SEND_RESET, new Command(Command.CommandType.SEND_RESET, (byte)0xA5, (byte)0x04));
        sendCommands.put(Command.CommandType.SEND_GET_MAX_LOAD, new Command(Command.CommandType.SEND_GET_MAX_LOAD, (byte)0xA1 , (byte)0x00));
        // An empty parameter array also yields a five-byte frame with no parameter bytes.
        sendCommands.put(Command.CommandType.SEND_SPORT_MODE, new Command(Command.CommandType.SEND_SPORT_MODE, (byte)0xA3 , new byte[] {}));
        sendCommands.put(Command.CommandType.SEND_IROUTE_INFO, new Command(Command.CommandType.SEND_IROUTE_INFO, (byte)0xAC , new byte[] {}));
        // Eleven parameters give a sixteen-byte frame; SEND_SET_RESISTANCE uses the same code
        // 0xA4.
        sendCommands.put(Command.CommandType.SEND_SPORT_SET_DATA, new Command(Command.CommandType.SEND_SPORT_SET_DATA, (byte)0xA4 , new byte[] {0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01 }));
        // Loading status and stop share code 0xAF and differ only in the parameter, 0x02 or 0x03.
        sendCommands.put(Command.CommandType.SEND_LOADING_STATUS, new Command(Command.CommandType.SEND_LOADING_STATUS, (byte)0xAF, (byte)0x02));
        sendCommands.put(Command.CommandType.SEND_STOP, new Command(Command.CommandType.SEND_STOP, (byte)0xAF, (byte)0x03));
        sendCommands.put(Command.CommandType.SEND_GET_DATA, new Command(Command.CommandType.SEND_GET_DATA, (byte)0xA2, (byte)0x00));
        sendCommands.put(Command.CommandType.SEND_START, new Command(Command.CommandType.SEND_START, (byte)0xA5, (byte)0x02));
        sendCommands.put(Command.CommandType.SEND_SET_RESISTANCE, new Command(Command.CommandType.SEND_SET_RESISTANCE, (byte)0xA4 , new byte[] {0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01}));

        // Each reply code here is its request code plus 0x10; for example, connect 0xA0 is
        // answered with 0xB0.
        responseCommands.put(Command.CommandType.RESPONSE_CONNECT, new Command(Command.CommandType.RESPONSE_CONNECT, (byte)0xB0));
        responseCommands.put(Command.CommandType.RESPONSE_RESET, new Command(Command.CommandType.RESPONSE_RESET, (byte)0xB5));
        responseCommands.put(Command.CommandType.RESPONSE_GET_MAX_LOAD, new Command(Command.CommandType.RESPONSE_GET_MAX_LOAD, (byte)0xB1));
        responseCommands.put(Command.CommandType.RESPONSE_LOADING_STATUS, new Command(Command.CommandType.RESPONSE_LOADING_STATUS, (byte)0xBF));
        responseCommands.put(Command.CommandType.RESPONSE_GET_DATA, new Command(Command.CommandType.RESPONSE_GET_DATA, (byte)0xB2));
        responseCommands.put(Command.CommandType.RESPONSE_SPORT_MODE, new Command(Command.CommandType.RESPONSE_SPORT_MODE, (byte)0xB3));
        responseCommands.put(Command.CommandType.RESPONSE_SPORT_SET_DATA, new Command(Command.CommandType.RESPONSE_SPORT_SET_DATA, (byte)0xB4));

        deviceIdHigh = 0x02;
        deviceIdLow = 0x02;

        equipmentType = Trainer.EquipmentType.TYPE_TREADMILL;

        featureEnabled.put(Trainer.Feature.FEATURE_SLOPE, true);
        featureEnabled.put(Trainer.Feature.FEATURE_SPEED, true);

        started = true;
    }

    @Override
    public final void onServicesDiscovered(List<BluetoothGattService> serviceList)
    {
        // Reads come from NOTIFY_UUID and writes go to WRITE_UUID; the connect frame starts the
        // handshake that continues in onCharacteristicChanged.
        gatt.selectService(SERVICE_UUID);
        gatt.selectReadCharacteristic(NOTIFY_UUID);
        gatt.selectWriteCharacteristic(WRITE_UUID);

        gatt.writeData(
                sendCommands.get(Command.CommandType.SEND_CONNECT)
                        .buildCommand(deviceIdHigh, deviceIdLow)
        );
    }

    @Override
    public final void resume()
    {
        // The frame sent here is the SEND_STOP entry (code 0xAF, parameter 0x03).
        Command resetCommand = sendCommands.get(Command.CommandType.SEND_STOP);

        if (resetCommand != null)
        {
            gatt.writeData(resetCommand.buildCommand(deviceIdHigh, deviceIdLow));
        }

        // Stopping the poll and clearing polling let the next loading-status reply start a fresh
        // poll, and let connect retries run again.
        if (pollFuture != null)
            pollFuture.cancel(true);
        pollFuture = null;

        polling = false;

        // new Handler() binds to the calling thread's Looper, so resume must be called on a thread
        // that has one; the base resume runs 500 ms later on that thread, not at once.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                TreadmillDevice.super.resume();
            }
        }, 500);
    }

    private boolean stopped2;

    // ------------------------------------------------------------------------
    // Data-received handler.
    // ------------------------------------------------------------------------

    @Override
    public final void onCharacteristicChanged(UUID uuid, byte[] data)
    {
        // ----------------------------------------------------------------

        new StringBuilder("DataChanged ").append(Integer.toHexString(data[1]));

        // data[1] carries the reply code and is compared with each known responseCode, so a reply
        // with an unlisted code is ignored. The codes in the table are distinct, so at most one
        // case runs.
        for (    Command command : responseCommands.values())
        {
            if (command.responseCode != data[1]) continue;

            switch (command.type)
            {
                case RESPONSE_CONNECT:
                    // Matching ids complete the handshake. On a mismatch the code takes the ids
                    // the device reported and resends connect, so the next reply matches: with
                    // defaults 02 02 and a reply carrying 05 07, the retry goes out as F0 A0 05 07
                    // 9C.
                    if (deviceIdHigh == data[2] && deviceIdLow == data[3])
                    {
                        super.unpause();

                        connected = true;
                        paused = true;
                        initialized = true;

                        // Now issue our initial batch of commands.
                        List<byte[]> commands = new ArrayList<>();
                        // Ten frames are queued in order: three resets, max load, sport mode,
                        // three route-info frames, sport set data and loading status. The
                        // loading-status reply is what starts polling below.
                        commands.add(sendCommands.get(Command.CommandType.SEND_RESET).buildCommand(deviceIdHigh, deviceIdLow));
                        commands.add(sendCommands.get(Command.CommandType.SEND_RESET).buildCommand(deviceIdHigh, deviceIdLow));
                        commands.add(sendCommands.get(Command.CommandType.SEND_RESET).buildCommand(deviceIdHigh, deviceIdLow));

                        commands.add(sendCommands.get(Command.CommandType.SEND_GET_MAX_LOAD).buildCommand(deviceIdHigh, deviceIdLow));
                        commands.add(sendCommands.get(Command.CommandType.SEND_SPORT_MODE).buildCommand(deviceIdHigh, deviceIdLow));

                        commands.add(sendCommands.get(Command.CommandType.SEND_IROUTE_INFO).buildCommand(deviceIdHigh, deviceIdLow));
                        commands.add(sendCommands.get(Command.CommandType.SEND_IROUTE_INFO).buildCommand(deviceIdHigh, deviceIdLow));
                        commands.add(sendCommands.get(Command.CommandType.SEND_IROUTE_INFO  ).buildCommand(deviceIdHigh, deviceIdLow));

                        commands.add(sendCommands.get(Command.CommandType.SEND_SPORT_SET_DATA ).buildCommand(deviceIdHigh, deviceIdLow));
                        commands.add(sendCommands.get(Command.CommandType.SEND_LOADING_STATUS ).buildCommand(deviceIdHigh, deviceIdLow));

                        gatt.queueWrites(commands);
                    }
                    else
                    {
                        deviceIdHigh = data[2];
                        deviceIdLow = data[3];

                        gatt.writeData(
                                sendCommands.get(Command.CommandType.SEND_CONNECT)
                                        .buildCommand( deviceIdHigh, deviceIdLow ));
                    }

                    // Re-send the connect command after 5 seconds unless polling has started by then.
                    if (connectTimeout != null)
                    {
                        connectTimeout.cancel(true);
                        connectTimeout = null;
                    }

                    // Runs on connectExecutor. Only one retry is pending at a time, because any
                    // earlier one was cancelled just above, and every connect reply re-arms it
                    // until polling is true.
                    connectTimeout = connectExecutor.schedule(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (polling)
                                return;

                            gatt.writeData(
                                    sendCommands.get(Command.CommandType.SEND_CONNECT)
                                            .buildCommand(deviceIdHigh, deviceIdLow)
                            );
                        }

                    }, 5, TimeUnit.SECONDS);

                    break;

                case RESPONSE_GET_MAX_LOAD:
                    // Reply bytes are read with 1 subtracted, as are the data fields below; a
                    // data[4] of 0x10 gives 15.
                    maxLoad = (byte)(data[4]-1);
                    break;

                case RESPONSE_LOADING_STATUS:
                    // Only the first loading-status reply starts the poll; later ones return from
                    // the whole handler until resume or disconnect clears pollFuture.
                    if (pollFuture != null)
                        return;

                    // startDevice sends reset and resistance frames and clears ready, so the next
                    // idle status reply sends start.
                    startDevice();

                    polling = true;

                    pollFuture = pollExecutor.scheduleAtFixedRate(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Each second, a data request is written only while gatt is non-null
                            // and connectionLost is true.
                            if (gatt != null)
                            {
                                if (connectionLost)
                                {
                                    gatt.writeData(
                                            sendCommands.get(Command.CommandType.SEND_GET_DATA)
                                                    .buildCommand( deviceIdHigh, deviceIdLow ));
                                }
                            }
                        }

                    }, 0, 1, TimeUnit.SECONDS);

                    break;

                case RESPONSE_GET_DATA:
                    System.nanoTime();

                    // Bytes 15 to 17, each less 1, form the start/stop, status and rest triple
                    // that selects one of three branches; any other combination changes nothing.
                    // The reply must be at least 18 bytes long.
                    byte startStop = (byte)(data[15] -1);
                    byte status = (byte)(data[16] -1);
                    byte atRest = (byte)(data[17] -1);

                    new StringBuilder("StartStop: ")
                            .append(startStop)
                            .append(" | status: ")
                            .append(status)
                            .append(" | atRest: ")
                            .append(atRest);

                    // Idle and ready: ask the machine to start, and mark ready so that a later
                    // positive speed counts as the start trigger.
                    if (startStop == 0x02 && status == 0x01 && atRest == 0x01)
                    {
                        gatt.writeData(
                                sendCommands.get(Command.CommandType.SEND_START)
                                        .buildCommand(deviceIdHigh, deviceIdLow)
                        );

                        ready = true;
                    }
                    else if (startStop == 0x02 && status == 0x03 && atRest == 0x02)
                    {
                        // 0xff & keeps the values in 0..255, so a raw 0 byte becomes 255 after the
                        // subtraction.
                        float speed = 0xff & (data[12] -1);
                        float subSpeed = 0xff & (data[13] -1);

                        // Two base-100 digits: raw bytes 0x02 and 0x1F give 1 * 100 + 30 = 130;
                        // calories are read the same way.
                        int time2 = (0xff & (data[8] -1)) * 100 + (0xff & (data[9] -1));
                        int calories = (0xff & (data[10] -1)) * 100 + (0xff & (data[11] -1));

                        // Example: speed bytes 0x02 and 0x06 give 1 and 5, so 1 * 10 + 5 / 10 =
                        // 10.5.
                        float speed2 = (speed * 10) + (subSpeed / 10);

                        // The poll runs once a second, so each reply adds speed2 / 3.6 to the
                        // running total; 10.5 adds about 2.92.
                        distance += (speed2 / 3.6) ;

                        // a positive speed after readiness has been indicated is taken as the automatic start trigger.
                        if (speed2 > 0 && !sessionStarted && ready)
                        {
                            // Calling super directly skips this class's notifyAutoStart override,
                            // so the next line zeroes distance instead.
                            super.notifyAutoStart();
                            distance = 0;
                            sessionStarted = true;
                        }

                        super.updateFromSpeed(
                                (short) time2,
                                distance,
                                -1,
                                calories,
                                speed2);
                    }
                    else if (startStop == 0x01 && atRest == 0x01)
                    {
                        // Stopped and at rest: end the session, then queue stop followed by reset.
                        ready = false;
                        sessionStarted = false;
                        super.notifyAutoStop();
                        stopped2 = true;
                        List<byte[]> commands = new ArrayList<>();

                        commands.add(
                                sendCommands
                                        .get(Command.CommandType.SEND_STOP)
                                        .buildCommand(deviceIdHigh, deviceIdLow)
                        );

                        commands.add(
                                sendCommands
                                        .get(Command.CommandType.SEND_RESET)
                                        .buildCommand(deviceIdHigh, deviceIdLow)
                        );

                        gatt.queueWrites(commands);
                    }

                    break;

                case RESPONSE_SPECIAL:
                    if (data[4] == errorCommands.get(Command.CommandType.ERROR_ID).responseCode)
                    {
                        deviceIdHigh = data[2];
                        deviceIdLow = data[3];

                        gatt.writeData(
                                sendCommands
                                        .get(Command.CommandType.SEND_CONNECT)
                                        .buildCommand(deviceIdHigh, deviceIdLow)
                        );
                    }

                    break;
            }
        }
    }

    @Override
    public final void startDevice()
    {
        // The base start runs first, then a reset frame and a resistance frame with code 0xA6 and
        // parameter 0x06, built here rather than taken from sendCommands.
        super.startDevice();
        gatt.writeData(
                sendCommands
                        .get(Command.CommandType.SEND_RESET)
                        .buildCommand(deviceIdHigh, deviceIdLow)
        );

        Command send = new Command(
                Command.CommandType.SEND_SET_RESISTANCE,
                (byte)0xA6,
                (byte)0x06);

        gatt.writeData(send.buildCommand(deviceIdHigh, deviceIdLow));
        ready = false;
    }

    /**
     * Zeroes the running distance and marks ready whenever an auto start goes through this
     * override.
     */
    @Override
    public final void notifyAutoStart()
    {
        super.notifyAutoStart();
        distance = 0;
        ready = true;
    }

    @Override
    public final void onDisconnected()
    {
        // Cancelling and clearing pollFuture lets the loading-status reply start polling again
        // after a reconnect.
        if (pollFuture != null)
            pollFuture.cancel(true);
        pollFuture = null;

        polling = false;
        super.onDisconnected();
    }

    @Override
    public final void setFeatureValue(Trainer.Feature type, float value)
    {
        // The table entry is rebuilt on every call, with the new value in the tenth parameter.
        sendCommands.remove(Command.CommandType.SEND_SET_RESISTANCE);

        // can't have slope < 0
        if (value < 0)
            value = 0;

        // The float is narrowed to a byte after adding 1: a value of 3.7 gives (byte) 4.7 = 4, a
        // negative value gives 1, and values from 255 upward wrap past 0xFF.
        byte[] params = { 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x02, 0x02, (byte) (1 + value), 0x01 };

        sendCommands.put(
                Command.CommandType.SEND_SET_RESISTANCE,
                new Command(
                    Command.CommandType.SEND_SET_RESISTANCE,
                    (byte)0xA4,
                    params));

        // The base class receives the clamped value, not the original.
        super.setFeatureValue(type, value);
    }

    // ------------------------------------------------------------------------

}
