/*
 * Drives a bike console driver over a shadowed Bluetooth socket. The test feeds console frames
 * into the socket and reads back the frames the serial link sends, checking the handshake, the
 * start sequence and the decoding of a data reply. Each frame is a 0xF0 byte, a command, the
 * machine id, any values and a one-byte sum. Helpers poll with short sleeps, since the link runs
 * on its own thread.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class CoreSerialLinkTest {

    /** The bytes given, then their sum as the checksum byte. */
    private static byte[] frame(final int... values) {
        final byte[] frame = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
            // The sum wraps to one byte: 0xF0 + 0xA0 = 0x190 stores 0x90.
            frame[values.length] += (byte) values[i];
        }
        return frame;
    }

    private static byte[] read(final InputStream in, final int count) throws Exception {
        // Waits up to about 5 s for the bytes.
        for (int tries = 0; tries < 250 && in.available() < count; tries++) {
            Thread.sleep(20);
        }
        // If fewer bytes than asked have arrived, a shorter array comes back, so a missing frame
        // fails its comparison rather than hanging.
        final byte[] bytes = new byte[Math.min(count, in.available())];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) in.read();
        }
        return bytes;
    }

    /** Reads the next frame the link sends, passing over data polls, and checks it. */
    private static void assertSent(final InputStream in, final byte[] expected) throws Exception {
        final byte[] poll = frame(0xF0, 0xA2, 0x12, 0x34);
        byte[] head;
        // Every frame is at least five bytes, so the first five are read, and poll frames are
        // skipped unless a poll is the frame expected.
        while (Arrays.equals(head = read(in, 5), poll) && !Arrays.equals(expected, poll)) {
            // the link asks for data whenever nothing else is queued
        }
        // This reads zero bytes for a five-byte frame.
        final byte[] rest = read(in, expected.length - 5);
        final byte[] frame = Arrays.copyOf(head, head.length + rest.length);
        System.arraycopy(rest, 0, frame, head.length, rest.length);
        assertArrayEquals(expected, frame);
    }

    private static ShadowBluetoothSocket socketOf(final BluetoothSerialConnection link) throws Exception {
        // The socket is a private field, set only once the link's thread has connected, so it is
        // read by reflection and polled for up to about 2 s.
        final Field field = BluetoothSerialConnection.class.getDeclaredField("socket");
        field.setAccessible(true);
        for (int tries = 0; tries < 100 && field.get(link) == null; tries++) {
            Thread.sleep(20);
        }
        return shadowOf((BluetoothSocket) field.get(link));
    }

    @Test
    public void bikeConsoleIsConnectedStartedAndPolled() throws Exception {
        final BikeDriver bike = new BikeDriver("00:11:22:33:44:55");
        bike.onStart();
        final ShadowBluetoothSocket socket = socketOf(bike.commandSender);
        // The sink is what the link writes, and the feeder is what the link reads as the console's
        // reply.
        final InputStream sent = socket.getOutputStreamSink();
        final OutputStream console = socket.getInputStreamFeeder();

        // Before the console answers, the machine id bytes are zero.
        assertArrayEquals(frame(0xF0, 0xA0, 0, 0), read(sent, 5));
        // The console answers with its machine id, which every later frame carries.
        console.write(frame(0xF0, 0xB7, 0x12, 0x34, 0x04));
        assertArrayEquals(frame(0xF0, 0xA0, 0x12, 0x34), read(sent, 5));
        console.write(frame(0xF0, 0xB0, 0x12, 0x34));
        assertSent(sent, frame(0xF0, 0xA1, 0x12, 0x34));
        // Max load 15 starts the bike: reset, start, then resistance level 5, with data polls
        // whenever nothing is queued.
        console.write(frame(0xF0, 0xB1, 0x12, 0x34, 16));
        assertSent(sent, frame(0xF0, 0xA5, 0x12, 0x34, 0x04));
        assertSent(sent, frame(0xF0, 0xA5, 0x12, 0x34, 0x02));
        assertSent(sent, frame(0xF0, 0xA6, 0x12, 0x34, 7));
        assertSent(sent, frame(0xF0, 0xA2, 0x12, 0x34));

        // Every value goes +1 on the wire: distance 1|23, speed 2|5, calories 0|50, power 0|15,
        // cadence 0|85, heart rate 1|20, slope 0|0, time 0.
        console.write(frame(0xF0, 0xB2, 0x12, 0x34, 2, 24, 3, 6, 1, 51, 1, 16, 1, 86, 2, 21, 1, 1, 1));
        // The reply is decoded on the link's thread, so this waits up to about 2 s for it.
        for (int tries = 0; tries < 100 && bike.lastResponse == null; tries++) {
            Thread.sleep(20);
        }
        // Each pair loses its +1: 2, 24 becomes 1 and 23, read as 123, and 3, 6 becomes 2 and 5,
        // read as speed 20.5.
        assertEquals(123, bike.lastResponse.getDistance());
        assertEquals(50, bike.lastResponse.getCalories());
        assertEquals(85, bike.lastResponse.getCadence());
        assertEquals(120, bike.lastResponse.getHeartRate());
        assertEquals(20.5f, bike.lastResponse.getSpeed(), 1e-4f);

        // Stops the link's thread so it does not run past the test.
        bike.stopDevice();
    }
}
