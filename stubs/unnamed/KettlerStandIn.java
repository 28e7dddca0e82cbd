package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a Kettler machine on the far end of the serial Bluetooth link. It reads the app's
 * frames (STX, escaped parameter, action, length and data, ETX, CRC-16), drops those whose CRC
 * does not match, and answers. The shared secret of the handshake is not known here, so it
 * refuses every authentication (action ERROR) and ignores every other request, as the machine
 * does before a handshake has succeeded.
 */
public final class KettlerStandIn implements Runnable {
    public final AtomicInteger authenticationRequests = new AtomicInteger();
    private final InputStream fromApp;
    private final OutputStream toApp;

    public KettlerStandIn(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        new Thread(this, "KettlerStandIn").start();
    }

    public void run() {
        try {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int crcBytes = -1;
            int b;
            while ((b = fromApp.read()) >= 0) {
                // The two CRC bytes follow ETX unescaped, so they are taken whatever their value.
                if (crcBytes >= 0) {
                    frame.write(b);
                    if (++crcBytes == 2) {
                        answer(frame.toByteArray());
                        crcBytes = -1;
                    }
                } else if (b == KettlerProtocol.STX.code) {
                    frame.reset();
                    frame.write(b);
                } else if (b == KettlerProtocol.ETX.code) {
                    crcBytes = 0;
                } else {
                    frame.write(b);
                }
            }
        } catch (IOException e) {
            new StringBuilder("link closed ").append(e.getMessage());
        }
    }

    /**
     * @param frame the escaped body from the byte after STX, then the two CRC bytes
     */
    private void answer(byte[] frame) throws IOException {
        byte[] body = KettlerProtocol.unescape(Arrays.copyOfRange(frame, 1, frame.length - 2));
        int crc = ((frame[frame.length - 2] & 0xff) << 8) | (frame[frame.length - 1] & 0xff);
        if (body.length < 5 || Crc16.crc16(body) != crc) {
            return;
        }
        if (body[0] == 0 && body[1] == 1) {
            authenticationRequests.incrementAndGet();
            byte[] reply = {body[0], body[1], 5, 0, 0};
            byte[] crcReply = KettlerProtocol.toTwoBytes(Crc16.crc16(reply));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(KettlerProtocol.STX.code);
            out.write(KettlerProtocol.escape(reply));
            out.write(KettlerProtocol.ETX.code);
            out.write(crcReply);
            toApp.write(out.toByteArray());
            toApp.flush();
        }
    }
}
