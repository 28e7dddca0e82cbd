/*
 * Unit tests pin the byte layouts of several device protocol families by encoding requests and
 * decoding hand-built frames, then comparing the results with expected bytes and fields. Each test
 * builds its input with the bytes and reader helpers and calls the static encoders or decoders
 * directly, so the tests share no state. The display test alone changes the JVM default time zone,
 * and it restores it in a finally block. Multi-byte integers in every expected frame are written
 * low byte first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.MetricCapability.Metric;

/**
 * Encode and decode rules of the device protocol packets, one test per packet family.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketsTest {

    /**
     * Turns int literals into a byte array so that unsigned values such as 0xFA can be written as
     * they appear on the wire.
     */
    private static byte[] bytes(int... values) {
        final byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps only the low 8 bits, so 0xFA is stored as -6 and 200 as -56; any
            // decoder that reports 200 must therefore read the byte as unsigned.
            out[i] = (byte) values[i];
        }
        return out;
    }

    /**
     * Wraps the literal bytes in a ByteReader, the input that the stream-style decoders and packet
     * constructors consume.
     */
    private static ByteReader reader(int... values) {
        return new ByteReader(bytes(values));
    }

    @Test
    public void trainerCommandsEncodeFixedPointLowByteFirst() {
        // 250 is 0x00FA, so the watt value is sent as 0xFA then 0x00 after the 0x42 op code.
        assertArrayEquals(bytes(0x42, 0xFA, 0x00), SetModeErgPacket.encode(250));
        assertArrayEquals(bytes(0x46, 0x00, 0x80), SetGradePacket.encode(0f));
        // The expected bytes fit 0x8000 plus grade times 32768, truncated: 0.1 gives 3276 =
        // 0x0CCC, so 0x8CCC, sent as 0xCC 0x8C. Zero grade maps to 0x8000.
        assertArrayEquals(bytes(0x46, 0xCC, 0x8C), SetGradePacket.encode(0.1f));
        assertArrayEquals(bytes(0x40, 0xFF, 0x2F), SetModeResPacket.encode(0.25f));
        // Each argument is scaled to a 16-bit integer: 1.5 becomes 0x0096 = 150, 0.004 becomes
        // 0x0028 = 40 and 0.5 becomes 0x01F4 = 500.
        assertArrayEquals(bytes(0x43, 0x96, 0x00, 0x28, 0x00, 0xF4, 0x01), SetModeSimPacket.encode(1.5f, 0.004f, 0.5f));
        // 0x51E0 is 20960, ten times the 2096 that was passed in.
        assertArrayEquals(bytes(0x48, 0xE0, 0x51), SetWheelCircumferencePacket.encode(2096f));
        // 0x07D0 is 2000, a thousand times the factor of 2.
        assertArrayEquals(bytes(0x5B, 0xD0, 0x07), SetBrakeStrengthFactorPacket.encode(2));
    }

    @Test
    public void trainerResponsesDecodeByOpCodeAndResponseCode() {
        // Success carries a step byte before the payload.
        final ReadModePacket mode = (ReadModePacket) TrainerPacket.decode(reader(0x01, 0x4A, 0x01, 0x00, 0x02));
        // Frame layout: a 0x01 response marker, the op code 0x4A, response code 0x01, a step byte
        // 0x00, then the mode byte 0x02, which decodes to ERG.
        assertTrue(mode.isType(Packet.PacketType.CPMCPWR_ReadModePacket));
        assertTrue(mode.responseCode.isSuccess());
        assertEquals(KickrCapability.Mode.ERG, mode.bikeTrainerMode);

        // A failure has no step byte; an unknown response code becomes UNSPECIFIED_ERROR.
        final ReadTemperaturePacket temp = (ReadTemperaturePacket) TrainerPacket.decode(reader(0x01, 0x08, 0x77, 0x1E));
        // Response code 0x77 is not a known code, yet the packet is still built, and the next byte
        // 0x1E = 30 is read straight away as the temperature.
        assertEquals(TrainerResponsePacket.ResponseCode2.UNSPECIFIED_ERROR, temp.responseCode);
        assertEquals(30, temp.temperature);

        // A response for op code 0x42 with code 0x02 yields null, as does a lone unknown byte
        // 0x33, so callers must check for null.
        assertNull(TrainerPacket.decode(reader(0x01, 0x42, 0x02)));
        assertNull(TrainerPacket.decode(reader(0x33)));

        // Mode frames without a response code are successes.
        final SetModeErgPacket erg = (SetModeErgPacket) TrainerPacket.decode(reader(0x42, 0xFA, 0x00));
        assertTrue(erg.responseCode.isSuccess());
        // The payload 0xFA 0x00 decodes back to 250, which confirms that encoding and decoding
        // agree on byte order.
        assertTrue(erg.toString().contains("ergWatts=250"));

        // 0x09C4 = 2500 becomes a time of 2.5, and the last two bytes 0x10 0x00 give an offset of
        // 16.
        final SpindownResultPacket spindown = (SpindownResultPacket) TrainerPacket.decode(reader(0x5A, 0xC4, 0x09, 0x3B, 0x7E, 0x10, 0x00));
        assertEquals(2.5f, spindown.time, 1e-6f);
        assertEquals(23.15f, spindown.temperature, 1e-3f);
        assertEquals(16, spindown.offset);
    }

    @Test
    public void activityControlRequestsEncodeOpCodeThenArguments() {
        // The seconds value 0x12345678 is written low byte first after op code 0x02, and five zero
        // bytes pad the request.
        assertArrayEquals(bytes(0x02, 0x78, 0x56, 0x34, 0x12, 0, 0, 0, 0, 0),
                SetDeviceTimePacket.encodeRequest(Timestamp2.fromSeconds(0x12345678L)));
        assertArrayEquals(bytes(0x2A, 0x78, 0x56, 0x34, 0x12),
                GetActivityPacket.encodeRequest(() -> Timestamp2.fromSeconds(0x12345678L)));
        assertArrayEquals(bytes(0x0C, DataMode.X_COUNTING.code), SetActivityTypePacket.encodeRequest(DataMode.X_COUNTING));
        assertArrayEquals(bytes(0x15, DataMode.RUNNING.code, 1), GetActivityCalibrationPacket.encodeRequest(DataMode.RUNNING));
        // After the op code and mode come the 0 argument and then the raw calibration bytes,
        // copied unchanged.
        assertArrayEquals(bytes(0x16, DataMode.RUNNING.code, 0, 7, 8),
                SetActivityCalibrationPacket.encodeRequest(DataMode.RUNNING, 0, bytes(7, 8)));
        assertArrayEquals(bytes(0x17, DataMode.RUNNING.code), ResetActivityCalibrationPacket.encodeRequest(DataMode.RUNNING));
        assertArrayEquals(bytes(0xFC), AbortOperationPacket.encodeRequest());
        assertArrayEquals(bytes(0x29), GetSummariesPacket.encodeRequest());
    }

    @Test
    public void activityControlResponsesReadPayloadOnlyOnSuccess() {
        // Activity-control responses begin with 0xFE, then the op code and response code. Here the
        // payload gives format 0, and 0x03 0x01 gives the count 0x0103.
        final GetSummariesPacket summaries = (GetSummariesPacket) TypedPacket.decode(reader(0xFE, 0x29, 0x01, 0x00, 0x03, 0x01));
        assertTrue(summaries.rspCode.isSuccess());
        assertEquals(0, summaries.format);
        assertEquals(0x103, summaries.summaryCount);

        final GetSummariesPacket busy = (GetSummariesPacket) TypedPacket.decode(reader(0xFE, 0x29, 0x05));
        assertEquals(ResponsePacket.ResponseCode.BusyPerformingOperation, busy.rspCode);
        // When the response code is not success, the payload is not read and the count keeps its
        // -1 default.
        assertEquals(-1, busy.summaryCount);

        final SetActivityTypePacket type = (SetActivityTypePacket) TypedPacket.decode(
                reader(0xFE, 0x0C, 0x01, DataMode.RUNNING.code, DataMode.X_COUNTING.code));
        assertEquals(DataMode.RUNNING, type.requestedType);
        assertEquals(DataMode.X_COUNTING, type.actualType);
        // An unknown mode byte 0x7F, an unknown response code 0x09 and a frame without the 0xFE
        // prefix all decode to null, not to a partly filled packet.
        assertNull(TypedPacket.decode(reader(0xFE, 0x0C, 0x01, 0x7F, 0x01)));
        assertNull(TypedPacket.decode(reader(0xFE, 0x0C, 0x09)));
        assertNull(TypedPacket.decode(reader(0x00)));

        // Stop returns the summary of the finished session: start, duration, skipped, type, heart rate, motion count.
        final StopActivityPacket stop = (StopActivityPacket) TypedPacket.decode(reader(0xFE, 0x20, 0x01, 0x00,
                0x10, 0x00, 0x00, 0x00, 0x3C, 0x00, 0x00, 0, 0, DataMode.RUNNING.code, 0x8C, 0x05, 0x00, 0x00));
        // The start field 0x10 0x00 0x00 0x00 is 16 seconds, exposed as 16000 milliseconds.
        assertEquals(16000L, stop.summary.getStartTime().millis);
        // A success frame that stops after the byte following the response code carries no
        // summary, and the field stays null.
        final StopActivityPacket stopNoSummary = (StopActivityPacket) TypedPacket.decode(reader(0xFE, 0x20, 0x01, 0x00));
        assertNull(stopNoSummary.summary);
    }

    @Test
    public void activityDownloadEventsCarryPartsAndEnd() {
        // Download events start with 0xFD. For part 0x65 the byte 0x07 is the sequence number, and
        // every remaining byte is part data.
        final ActivityPartPacket part = (ActivityPartPacket) TypedPacket.decode(reader(0xFD, 0x65, 0x07, 0xAA, 0xBB));
        assertEquals(7, part.sequenceNumber);
        assertArrayEquals(bytes(0xAA, 0xBB), part.data);
        // A part with nothing after the sequence number leaves data null, not an empty array.
        assertNull(((ActivityPartPacket) TypedPacket.decode(reader(0xFD, 0x65, 0x08))).data);

        // The start of 10 seconds becomes 10000 ms; the next two bytes are the close reason 2 and
        // the save state 1.
        final ActivityEndedPacket ended = (ActivityEndedPacket) TypedPacket.decode(reader(0xFD, 0x03, 0x0A, 0x00, 0x00, 0x00, 0x02, 0x01));
        assertEquals(10000L, ended.startTime.millis);
        assertEquals(2, ended.activityCloseReason.code);
        assertEquals(1, ended.activitySaveState.code);
        assertNull(TypedPacket.decode(reader(0xFD, 0x00)));
    }

    @Test
    public void motionAnalysisReadsOptionalFieldsInFlagOrder() {
        // 16-bit motion count, then a running record with ground contact and vertical oscillation.
        final MamPacket running = new MamPacket(reader(0x02, DataMode.RUNNING.code, 0x34, 0x12, 0x00, 0x04,
                0x86, 0xF4, 0x01, 0x50, 0x00));
        // With flags 0x02 the count is read as 16 bits (0x1234) and its maximum is 0xFFFF; the tap
        // counter is absent and stays -1.
        assertEquals(DataMode.RUNNING, running.activityType);
        assertEquals(0x1234, running.motionCount);
        assertEquals(0xFFFF, running.motionMaxValue);
        // The bytes 0x00 0x04 give the last motion event time 0x0400.
        assertEquals(0x400, running.lastMotionEventTime);
        assertEquals(-1, running.tapDetectEventCounter);
        final RunningInfo info = (RunningInfo) running.activityInfo;
        assertTrue(info.toString().contains("isRunning=true"));
        // 0xF4 0x01 = 500 ms of ground contact and 0x50 0x00 = 80 mm of vertical oscillation;
        // squared jerk is not present and stays -1.
        assertEquals(500, info.accumGroundContactTimeMs);
        assertEquals(80, info.accumVerticalOscillationMm);
        assertEquals(-1, info.accumSquaredJerkX);

        // Bit 0x04 narrows the count to 8 bits; skipped fields are still consumed.
        final MamPacket counting = new MamPacket(reader(0x0F, DataMode.X_COUNTING.code, 0x99, 0x09, 0x00, 0x02, 0x05,
                0x01, 0x00, 0x08));
        // With flags 0x0F the count is the single byte 9 and its maximum becomes 0xFF, while the
        // 0x99 byte read earlier does not appear in any asserted field.
        assertEquals(9, counting.motionCount);
        assertEquals(0xFF, counting.motionMaxValue);
        assertEquals(5, counting.tapDetectEventCounter);
        assertEquals(2048, ((XCountInfo) counting.activityInfo).accumMovingTime1024s);
        // A swimming record with flags 0x00 leaves activityInfo null.
        assertNull(new MamPacket(reader(0x00, DataMode.SWIMMING.code)).activityInfo);
    }

    @Test
    public void connectionHandshakeRepliesCarryResultAndConnectionId() {
        // The 0x01 prefix marks a reply: op code 0x02, result 0x01 (success) and connection op
        // code 3.
        final ConnectionInitPacket init = (ConnectionInitPacket) WccpPacket.decode(reader(0x01, 0x02, 0x01, 0x03));
        assertTrue(init.result.isSuccess());
        assertEquals(3, init.opCode);
        // Failure result 0x04 stops decoding, so opCode keeps -1.
        final ConnectionConfirmPacket refused = (ConnectionConfirmPacket) WccpPacket.decode(reader(0x01, 0x06, 0x04));
        assertFalse(refused.result.isSuccess());
        assertEquals(-1, refused.opCode);
        assertNull(WccpPacket.decode(reader(0x01, 0x07, 0x01, 0x00)));

        // A frame that starts with 0x06 and has no 0x01 prefix decodes to the second confirm type,
        // with connection id 3.
        final ConnectionConfirmPacket2 confirmed = (ConnectionConfirmPacket2) WccpPacket.decode(reader(0x06, 0x03, 0x03));
        assertEquals(3, confirmed.connectionId);
        assertEquals(ConnectionConfirmPacket2.ConnectionResult.APP_CONNECTED, confirmed.result);
        assertTrue(WccpPacket.decode(reader(0x09)) instanceof PingPacket);
        assertNull(WccpPacket.decode(reader(0x55)));

        assertArrayEquals(bytes(0x02, 0x01), ConnectionInitPacket.encodeRequest(ConnectionConfirmation.ConfirmationMode.ADMIN));
        // 300 is 0x012C and only its low byte 0x2C is sent.
        assertArrayEquals(bytes(0x06, 0x2C), ConnectionConfirmPacket.encodeRequest(300));
        assertArrayEquals(bytes(0x01, 0x09, 0x01), PingPacket.encodeRequest());
        assertArrayEquals(bytes(0x07), ShutdownPacket.encodeRequest());
        // The request has a 2-byte header; for this 22-character name only its first 17 characters
        // follow.
        final byte[] name = ConnectionAppNamePacket.encodeRequest(3, "Training app for bikes");
        assertEquals("Training app for ", new String(name, 2, name.length - 2));
        // An 18-character name is kept whole: 2 header bytes plus 18 name bytes makes 20.
        assertEquals(20, ConnectionAppNamePacket.encodeRequest(3, "Training app bikes").length);
    }

    @Test
    public void displayResponsesReadPayloadFromByteTwoOnSuccess() {
        // Display responses are the op code, a status byte (0x01 for success), then the payload
        // from byte 2, here a backlight of 80.
        final BacklightPacket backlight = (BacklightPacket) DcprPacket.parse(bytes(DcprOpCode.GET_BACKLIGHT.value, 0x01, 80));
        assertTrue(backlight.isSuccess());
        assertEquals(80, backlight.backlightPercent);
        // Status 0x09 is a failure, so the payload byte 1 is ignored and value stays 0.
        final ColorInvertedPacket inverted = (ColorInvertedPacket) DcprPacket.parse(bytes(DcprOpCode.SET_COLOR_INVERTED.value, 0x09, 1));
        assertFalse(inverted.isSuccess());
        assertEquals(0, inverted.value);
        // A count byte of 2 is followed by two versions; 200 comes back as 200, so each version
        // byte is read unsigned.
        assertArrayEquals(new int[] {5, 200},
                ((ConfigVersionsPacket) DcprPacket.parse(bytes(DcprOpCode.GET_CONFIG_VERSIONS.value, 0x01, 2, 5, 200))).versions);
        assertEquals(4, ((PageIndexPacket) DcprPacket.parse(bytes(DcprOpCode.GET_PAGE.value, 0x01, 4))).pageIndex);
        assertTrue(DcprPacket.parse(bytes(DcprOpCode.SET_AUTO_PAGE_SCROLL.value, 0x01)) instanceof AutoPageScrollPacket);
        assertNull(DcprPacket.parse(bytes(0x7E, 0x01)));

        // The 16-bit delay 0x1234 is sent low byte first after the op code.
        assertArrayEquals(bytes(DcprOpCode.SET_AUTO_PAGE_SCROLL.value, 0x34, 0x12), AutoPageScrollPacket.setDelay(0x1234));
        assertArrayEquals(bytes(DcprOpCode.SET_PAGE.value, 0x03, 0x00), PageIndexPacket.setPageRequest(3));

        // The date counts seconds from 2001-01-01 UTC; the device answers with the payload one byte later.
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));
        now.setTimeInMillis(1_700_000_000_000L);
        final byte[] request = DatePacket.encodeDate(now);
        assertEquals(DcprOpCode.SET_DATE.value, request[0]);
        // Bytes 6 to 9 hold 0x1C20 = 7200, which is the two-hour GMT+02:00 offset in seconds.
        assertArrayEquals(bytes(0x20, 0x1C, 0x00, 0x00), java.util.Arrays.copyOfRange(request, 6, 10));
        // The reply is one byte longer than the request because a status byte is inserted after
        // the op code.
        final byte[] response = new byte[request.length + 1];
        response[0] = DcprOpCode.GET_DATE.value;
        response[1] = 0x01;
        // The request payload without its op code is copied in from index 2, directly after the
        // status byte.
        System.arraycopy(request, 1, response, 2, request.length - 1);
        final DatePacket date = (DatePacket) DcprPacket.parse(response);
        // The decoded time equals the millisecond value that was encoded, so the date survives a
        // full round trip.
        assertTrue(date.toString(), date.toString().contains("time=1700000000000,"));

        // A summer offset already holds daylight saving: the local hour is not moved again.
        final TimeZone defaultZone = TimeZone.getDefault();
        // Changing the JVM-wide default zone affects every later Calendar.getInstance call, so the
        // finally block must put it back.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            final Calendar summer = Calendar.getInstance();
            // This instant lies inside Paris summer time, so the encoded offset already includes
            // the daylight saving hour.
            summer.setTimeInMillis(1_720_000_000_000L);
            final byte[] summerRequest = DatePacket.encodeDate(summer);
            System.arraycopy(summerRequest, 1, response, 2, summerRequest.length - 1);
            // The decoded Calendar is private, so it is read by reflection through the field name
            // "date".
            final Calendar decoded = org.robolectric.util.ReflectionHelpers.getField(DcprPacket.parse(response), "date");
            assertEquals(summer.get(Calendar.HOUR_OF_DAY), decoded.get(Calendar.HOUR_OF_DAY));
        } finally {
            TimeZone.setDefault(defaultZone);
        }
    }

    @Test
    public void firmwareControlDecodesStatusAndDeviceInfo() {
        // Command code, status 0x01, the eight bytes 0x11 to 0x18, then four more bytes; the
        // platform field reads 2.
        final ReadDeviceInfoPacket2 info = (ReadDeviceInfoPacket2) FcprPacket.decode(bytes(
                BootloaderCommand.CommandCode.READ_DEVICE_INFO.code, 0x01, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 1, 2, 3, 4));
        assertTrue(info.isSuccessful());
        assertEquals(2, info.wahooBluePlatform);
        // The init request is 0x01, then 0x012345 as three bytes low first, two more bytes, then
        // the eight bytes from the info packet.
        assertArrayEquals(bytes(0x01, 0x45, 0x23, 0x01, 0x00, 0x02, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18),
                InitDataTransferPacket.encodeInitTransfer(0x012345, (byte) 2, info));
        // Status 0x05 maps to OPCODE_NOT_SUPPORTED.
        final ReadDeviceInfoPacket2 failed = (ReadDeviceInfoPacket2) FcprPacket.decode(bytes(0x02, 0x05));
        assertEquals(FcprPacket.FcprStatus.OPCODE_NOT_SUPPORTED, failed.status);
        // With a failed info packet the request is only 6 bytes long, because the eight-byte block
        // is left out.
        assertEquals(6, InitDataTransferPacket.encodeInitTransfer(1, (byte) 0, failed).length);

        // After status 0x01 come the encryption flag 0x01 and the bootloader command version 3.
        final InitDataTransferPacket init = (InitDataTransferPacket) FcprPacket.decode(bytes(0x01, 0x01, 0x01, 0x03));
        assertTrue(init.supportsEncryption && init.supportsEncryptionKnown);
        assertEquals(3, init.bootloaderCommandVersion);
        // When those bytes are missing, the version is marked as unknown instead of being read.
        assertFalse(((InitDataTransferPacket) FcprPacket.decode(bytes(0x01, 0x01))).bootloaderCommandVersionKnown);
        assertTrue(((GotoDfuResponse) FcprPacket.decode(bytes(BootloaderCommand.CommandCode.GOTO_DFU_MODE.code, 0x01))).isSuccessful());
        assertNull(FcprPacket.decode(bytes(0x70, 0x01)));

        // Nordic DFU control point: op code, then status, then payload.
        assertTrue(((StartDfuPacket) DfuControlResponsePacket.parse(bytes(0x01, 0x01))).isSuccess());
        assertEquals(DfuControlResponsePacket.DfuStatus.CRC_ERROR,
                ((InitDfuParamsPacket) DfuControlResponsePacket.parse(bytes(0x02, 0x05))).status);
        // After op code 0x07 and status 0x01, the four bytes 0x00 0x10 0x00 0x00 are read low byte
        // first as 0x1000 = 4096.
        assertTrue(DfuControlResponsePacket.parse(bytes(0x07, 0x01, 0x00, 0x10, 0x00, 0x00)).toString().contains("=4096"));
        assertNull(DfuControlResponsePacket.parse(bytes(0x30, 0x01)));
    }

    @Test
    public void deviceInfoAndBatteryValuesAreCheckedOnDecode() {
        assertEquals(55, new BatteryLevelPacket(reader(55)).batteryLevelPercent);
        // 200 is outside the accepted range, so the level is reported as -1.
        assertEquals(-1, new BatteryLevelPacket(reader(200)).batteryLevelPercent);

        // The revision string "007.1.a" yields the name "7.1" and side A, taken from the suffix
        // after the last dot.
        final FirmwareRevisionPacket sideA = new FirmwareRevisionPacket(new ByteReader("007.1.a".getBytes()));
        assertEquals("7.1", sideA.name);
        assertEquals(FirmwareSide.A_SIDE, sideA.location);
        // A trailing space after the side letter is tolerated, and "0.5" keeps its single leading
        // zero.
        final FirmwareRevisionPacket sideB = new FirmwareRevisionPacket(new ByteReader("0.5.b ".getBytes()));
        assertEquals("0.5", sideB.name);
        assertEquals(FirmwareSide.B_SIDE, sideB.location);
        // A string without a side suffix gives UNKNOWN.
        assertEquals(FirmwareSide.UNKNOWN, new FirmwareRevisionPacket(new ByteReader("1.2".getBytes())).location);
    }

    @Test
    public void fitnessEquipmentMeasurementsFollowPresenceBits() throws PacketException {
        // Flag byte 0: more flags (0x01), stopped (0x10), elapsed time (0x40); flag byte 1: heart rate, speed.
        final GcMeasurementPacket gc = new GcMeasurementPacket(reader(0x51, 0x09, 0x3C, 0x00, 0x8C, 0xF6, 0x09));
        assertTrue(gc.stopped);
        assertFalse(gc.paused);
        // 0x51 sets bits 0x01, 0x10 and 0x40, and 0x09 in the second flag byte adds heart rate and
        // speed. The elapsed time 0x3C 0x00 is 60 s.
        assertEquals(60.0, ((Duration) gc.getMeasurement(Metric.ELAPSED_WORKOUT_TIME)).getSeconds(), 1e-9);
        assertEquals(140, gc.getMeasurement(Metric.HEARTRATE_BPM));
        // 0xF6 0x09 is 2550, read as hundredths, giving 25.5 km/h.
        assertEquals(25.5, ((Speed) gc.getMeasurement(Metric.SPEED)).getKilometersPerHour(), 1e-9);
        // A metric whose presence bit is clear is returned as null.
        assertNull(gc.getMeasurement(Metric.RESISTANCE));

        assertEquals(40, new GcUdcpeItemUploadPacket(reader(40), GcUdcpePacket.UploadOpCode.UPLOAD_ITEM_PROCESSING_PROGRESS).progress);
        try {
            // An unknown upload error code 0x63 makes the constructor throw PacketException
            // instead of building a packet.
            new GcUdcpeItemUploadPacket(reader(0x63), GcUdcpePacket.UploadOpCode.UPLOAD_ERROR);
            fail("unknown upload error code");
        } catch (PacketException expected) {
            // rejected
        }
    }
}
