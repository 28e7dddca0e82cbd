/*
 * Static mapping from BLE characteristic types to packet decoders and helper classes. decode wraps
 * the received bytes in a ByteReader and either builds a packet from it or hands the raw array to
 * a parser. Small private decoders handle the power control point, the environmental reading and
 * the DFU responses. registerHelpers and registerControlPointHelpers walk the types found on a
 * device and attach helpers through register, which keeps one helper per class so repeat discovery
 * adds nothing. registerHelpers also queues GATT reads for characteristics that are only read.
 */
package unnamed;

import android.content.Context;

import java.util.Set;

import unnamed.BleCharacteristic.CharacteristicType;

/**
 * Joins a BLE device's characteristics to its helpers: turns the bytes a characteristic sends into
 * the packet the helpers read, and gives the device the helper of each service it was found with.
 */
public final class CharacteristicDecoder {

    private CharacteristicDecoder() {
    }

    /**
     * The packet that the characteristic's bytes carry, or null for a characteristic that no
     * helper reads.
     */
    public static Packet decode(CharacteristicType type, byte[] data) {
        // One reader covers the whole array. Decoders given the reader start at the first byte;
        // those given data parse the array themselves.
        ByteReader reader = new ByteReader(data);
        switch (type) {
            case HEARTRATE_MEASUREMENT: return new HrmPacket(reader);
            case CYC_SPEED_CADENCE_MEASUREMENT: return new CscmPacket(reader);
            case CYC_POWER_METER_MEASUREMENT: return PowerPacket.decode(reader);
            case CYC_POWER_METER_FEATURE: return new FeatureFlagsPacket(reader);
            case CYC_POWER_METER_CONTROL_POINT: return decodePowerControlPointResponse(reader);
            case BATTERY_LEVEL: return new BatteryLevelPacket(reader);
            case BATTERY_POWER_STATE: return new PowerStatePacket(reader);
            case BATTERY_LEVEL_STATE: return new LevelStatePacket(reader);
            case GENERAL_DEVICE_NAME: return new DeviceNamePacket(reader);
            case DEVICE_MODEL_NUMBER: return new ModelNumberPacket(reader);
            case DEVICE_SYSTEM_ID: return new SystemIdPacket(reader);
            case DEVICE_FIRMWARE_REV: return new FirmwareRevisionPacket(reader);
            case DEVICE_SERIAL_NUMBER: return new SerialNumberPacket(reader);
            case DEVICE_HARDWARE_REV: return new HardwareRevisionPacket(reader);
            case DEVICE_SOFTWARE_REV: return new SoftwareRevisionPacket(reader);
            case DEVICE_MANUFACTURER_NAME: return new ManufacturerNamePacket(reader);
            case GYMCONN_FE_MEASUREMENT: return new GcMeasurementPacket(reader);
            case GYMCONN_FE_PROGRAM_NAME: return new GcProgramNamePacket(reader);
            case GYMCONN_FE_STATE: return new GcStatePacket(reader);
            case GYMCONN_FE_STATE_NAME: return new GcStateNamePacket(reader);
            // The type is a single unsigned byte, turned into an EquipmentType by fromCode before
            // the packet is built.
            case GYMCONN_FE_TYPE: return new GcTypePacket(EquipmentCapability.EquipmentType.fromCode(reader.readUint8()));
            case DISPLAY_WAHOO_ENVIRONMENTAL: return decodeEnvironment(reader);
            case GYMCONN_FE_USER_DATA_CONTROL_POINT: return UserDataControlPoint.decode(data);
            case FIRMWARE_CONTROL_POINT: return FcprPacket.decode(data);
            case FIRMWARE_DEBUG: return new FirmwareDebugPacket(reader);
            case WAHOO_CONNECTION_CONTROL_POINT: return WccpPacket.decode(reader);
            case DISPLAY_CONTROL_POINT:
                // data[0] is read directly, so data must hold at least one byte. A first byte
                // equal to DisplayStatePacket.OP_CODE selects the display state packet; any other
                // byte goes to DcprPacket.parse.
                return data[0] == DisplayStatePacket.OP_CODE ? new DisplayStatePacket(data) : DcprPacket.parse(data);
            case DATA_TRANSFER_CONTROL_POINT: return DataTransferControlPoint.decode(data);
            case TICKRX_CONTROL_POINT:
            // The current and legacy control points share one packet format.
            case TICKRX_CONTROL_POINT_LEGACY: return TypedPacket.decode(reader);
            case CYC_POWER_METER_WAHOO_CONTROL_POINT: return TrainerPacket.decode(reader);
            case TICKRX_MOTION_ANALYSIS: return new MotionPacket(reader);
            case MOTION_ANALYSIS_MEASUREMENT: return new MamPacket(reader);
            case NORDIC_DFU_CONTROL_POINT: return DfuControlResponsePacket.parse(data);
            case WAHOO_DFU_CONTROL_POINT: return decodeDfuResponse(data);
            // Types with no case here, such as GYMCONN_FE_SENSOR_MEASUREMENT_INPUT, yield null, so
            // callers must handle a null packet.
            default: return null;
        }
    }

    /**
     * A cycling power control point response: 0x20, the op code of the request it answers, the
     * result (0x01 success), then the request's reply values.
     */
    private static Packet decodePowerControlPointResponse(ByteReader reader) {
        // Any leading byte other than 0x20 returns null without reading further.
        if (reader.readUint8() != 0x20) {
            return null;
        }
        int opCode = reader.readUint8();
        // A result other than 0x01 still builds the packet, with success false, so the caller
        // learns of the failure.
        boolean success = reader.readUint8() == 0x01;
        // Example: bytes 20 05 01 give GetCrankLengthPacket(true, reader), with the reader just
        // past those three bytes and on the reply values. An op code other than 0x04, 0x05 or 0x0C
        // returns null.
        switch (opCode) {
            case 0x04: return new SetCrankLengthPacket(success);
            case 0x05: return new GetCrankLengthPacket(success, reader);
            case 0x0C: return new StartSensorOffsetPacket(success, reader);
            default: return null;
        }
    }

    /**
     * A display's environmental reading: flags (0x01 temperature, 0x02 pressure), then the
     * temperature in hundredths of a degree Celsius (signed) and the pressure in tenths of a pascal
     * (32 bits), each only when its flag is set. The code holds no layout for it; this one is ours.
     */
    private static Packet decodeEnvironment(ByteReader reader) {
        int flags = reader.readUint8();
        // An unset flag reads no bytes, so the next field moves up. Example: flags 03, int16 -250
        // and uint32 1013250 give -2.5 and 101325.0. Flags 02 followed by 1013250 give a null
        // temperature and the same pressure.
        Double temperature = (flags & 0x01) != 0 ? Double.valueOf(reader.readInt16() / 100.0) : null;
        Double pressure = (flags & 0x02) != 0 ? Double.valueOf(reader.readUint32() / 10.0) : null;
        // The reading is stamped with the time it was decoded; the data carries no time of its
        // own.
        return new EnvironmentPacket(temperature, pressure, Timestamp2.now());
    }

    /** A Wahoo DFU control point response, by the op code of the request it answers. */
    private static Packet decodeDfuResponse(byte[] data) {
        // The first byte is the op code; the five listed op codes each get their response class,
        // and any other DfuInfoOpCode value gives null.
        switch (DfuInfoPacket.DfuInfoOpCode.fromValue(data[0])) {
            case START_DFU: return new StartDfuResponse(data);
            case INIT_DFU_PARAMS: return new InitDfuParamsResponse(data);
            case RECEIVE_FIRMWARE_IMAGE: return new ReceiveFirmwareImageResponse(data);
            case VALIDATE_FIRMWARE: return new ValidateFirmwareResponse(data);
            case REPORT_RECEIVED_SIZE: return new ReportReceivedSizeResponse(data);
            default: return null;
        }
    }

    /**
     * Registers the helper of each discovered characteristic that has one, and queues a read of
     * the characteristics that are only read, never notified (battery level, device information).
     */
    public static void registerHelpers(DeviceBase device, BaseHelper.Host host, BtleGattStateMachine gatt,
        Set<CharacteristicType> types) {
        // Each type is handled on its own and register drops any helper class already present, so
        // a HeartrateHelper reached through both HEARTRATE_MEASUREMENT and GYMCONN_FE_MEASUREMENT
        // is registered only once.
        for (CharacteristicType type : types) {
            switch (type) {
                case HEARTRATE_MEASUREMENT:
                    register(device, new HeartrateHelper(host));
                    break;
                case CYC_SPEED_CADENCE_MEASUREMENT:
                    register(device, new CpmmDevice(host));
                    break;
                case CYC_POWER_METER_MEASUREMENT:
                    register(device, new CpmmHelper(host));
                    break;
                case BATTERY_LEVEL:
                    register(device, new BatteryHelper(host));
                    // Battery level is the only type here that gets both a helper and a queued
                    // read.
                    gatt.queueRead(type);
                    break;
                case GYMCONN_FE_MEASUREMENT:
                    // One fitness equipment measurement characteristic backs six helpers: its own,
                    // plus the heart rate, cadence, power, speed and grade helpers.
                    register(device, new FEMeasurementHelper(host));
                    register(device, new HeartrateHelper(host));
                    register(device, new GenericCadenceHelper(host));
                    register(device, new GenericPowerHelper(host));
                    register(device, new GenericSpeedHelper(host));
                    register(device, new GenericGradeHelper(host));
                    break;
                case DISPLAY_WAHOO_ENVIRONMENTAL:
                    register(device, new EnvironmentHelper(device.context, host));
                    register(device, new TemperatureHelper(host));
                    register(device, new BarometerHelper(host));
                    break;
                case TICKRX_MOTION_ANALYSIS:
                case MOTION_ANALYSIS_MEASUREMENT:
                    // Both motion characteristics register the same three helper classes, so a
                    // device with both still ends up with one of each.
                    register(device, new MamHelper(device.context, host));
                    register(device, new XMotionHelper(host));
                    register(device, new DeviceTapHelper(host));
                    break;
                case DEVICE_MODEL_NUMBER:
                case DEVICE_FIRMWARE_REV:
                case DEVICE_SERIAL_NUMBER:
                case DEVICE_HARDWARE_REV:
                case DEVICE_SOFTWARE_REV:
                case DEVICE_MANUFACTURER_NAME:
                    gatt.queueRead(type);
                    break;
                // Types not listed, such as BATTERY_POWER_STATE or the control points, get no
                // helper here; the control points are handled by registerControlPointHelpers.
                default:
                    break;
            }
        }
    }

    /**
     * Registers the helpers that write to a control point: the connection handshake, the equipment's
     * user data, the display,
     * the recorded activities and their calibration, the crank power meter, the trainer's spindown,
     * and the fitness equipment's program name, state, state name, type and sensor input.
     */
    public static void registerControlPointHelpers(DeviceBase device, ControlPointHelper.ControlPointHost host,
        Context context, Set<CharacteristicType> types) {
        for (CharacteristicType type : types) {
            switch (type) {
                case WAHOO_CONNECTION_CONTROL_POINT:
                    register(device, new WccpHelper(host, type));
                    break;
                case GYMCONN_FE_USER_DATA_CONTROL_POINT:
                    register(device, new UserDataControlPointHelper(host, type));
                    break;
                case DISPLAY_CONTROL_POINT:
                    // The display helper also needs the data transfer control point; a display
                    // control point on its own registers nothing.
                    if (types.contains(CharacteristicType.DATA_TRANSFER_CONTROL_POINT)) {
                        register(device, new RflktDisplayHelper(host, type, CharacteristicType.DATA_TRANSFER_CONTROL_POINT, context));
                    }
                    break;
                case TICKRX_CONTROL_POINT:
                    register(device, new CalibrationHelper(context, host, type));
                    // fall through: the legacy control point carries activity control and download too
                case TICKRX_CONTROL_POINT_LEGACY:
                    // When both control points are present, these helpers carry the type the loop
                    // visits first, because register keeps the first instance.
                    register(device, new ActivityControlHelper(host, type));
                    register(device, new ActivityDownloadHelper(host, type));
                    break;
                case CYC_POWER_METER_CONTROL_POINT:
                    register(device, new CrankPowerMeterSensorHelper(host, type));
                    break;
                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                    // WahooPowerTrainer is built from the host and the context only, not from the
                    // characteristic type.
                    register(device, new WahooPowerTrainer(host, context));
                    register(device, new SpinDownAdvancedHelper(host, type));
                    break;
                case GYMCONN_FE_PROGRAM_NAME:
                    register(device, new FEProgramNameHelper(host, type));
                    break;
                case GYMCONN_FE_STATE:
                    register(device, new FeStateHandler(host, type));
                    break;
                case GYMCONN_FE_STATE_NAME:
                    register(device, new FeStateNameHandler(host, type));
                    break;
                case GYMCONN_FE_TYPE:
                    register(device, new FeTypeHandler(host, type));
                    break;
                case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
                    register(device, new FESensorInputHelper(host, type));
                    break;
                default:
                    break;
            }
        }
    }

    /** Rediscovery after a reconnect finds the same helpers: each class is registered once. */
    private static void register(DeviceBase device, BaseHelper helper) {
        // Matching is by exact runtime class, so a subclass of a registered helper is still added.
        // The helper passed in is already built and is left unregistered when a match exists.
        if (device.getHelper(helper.getClass()) == null) {
            device.registerHelper(helper);
        }
    }
}
