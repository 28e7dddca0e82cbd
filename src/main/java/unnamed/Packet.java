/*
 * Common base for decoded device packets. Each subclass passes its PacketType to a constructor,
 * which records the kind and the receive time in two forms, a Timestamp2 and the raw milliseconds.
 * The one-argument constructor stamps the packet with the current clock. The two-argument form
 * takes a time the caller chooses. isType compares the kind by identity.
 */
package unnamed;

/**
 * Base of every device protocol packet: what kind of packet it is and when it was received.
 */
public abstract class Packet
{
	/**
	 * The kind of a packet. The constants carry no wire codes; the prefix names the protocol
	 * (CPMCPWR_ trainer responses, TXCPR_ activity control responses, and so on).
	 */
	public enum PacketType
	{
		AppearencePacket, BatteryLevelPacket, BatteryPercentPacket, BatteryStatePacket,
		CPMCPF_Packet, CrankSpeedPacket, DWE_Packet, DeviceNamePacket,
		FD_Packet, FirmwareRevisionPacket, GCMeasurementPacket, GCProgramNamePacket,
		GCStateNamePacket, GCStatePacket, GCTypePacket, GearSelectionPacket,
		HRM_Packet, HardwareRevisionPacket, LevelStatePacket, MAM_Packet,
		ManufacturerNamePacket, ModelNumberPacket, MuscleOxygenPacket, PeriphPrefConnParamPacket,
		/**
		 * CPMM_Packet is the kind used by both PowerPacket and PowerReport, so isType cannot tell
		 * a report from a plain measurement.
		 */
		PowerStatePacket, RSCM_Packet, CSCM_Packet, CPMM_Packet, SensorLocationPacket, SerialNumberPacket,
		SoftwareRevisionPacket, SystemIdPacket, TXMAC_Packet, WeightScaleControlPointPacket,
		CPMCPSR_GetCrankLengthPacket, CPMCPSR_SetCrankLengthPacket, CPMCPSR_StartSensorOffsetPacket,
		CPMCPW_SetGradePacket, CPMCPW_SetRollingResistancePacket, CPMCPW_SpindownResultPacket,
		CPMCPWR_AssignDeviceInfoPacket, CPMCPWR_EnableAntRadioPacket, CPMCPWR_FactoryCalibratePacket,
		CPMCPWR_InitSpindownBrakeOnPacket, CPMCPWR_InitSpindownPacket, CPMCPWR_ReadAccelerometerPacket,
		CPMCPWR_ReadCalibrationPacket, CPMCPWR_ReadDeviceCapabilitiesPacket, CPMCPWR_ReadDeviceInfoPacket,
		CPMCPWR_ReadModePacket, CPMCPWR_ReadTemperaturePacket, CPMCPWR_SetBrakeStrengthFactorPacket,
		CPMCPWR_SetGradePacket, CPMCPWR_SetModeErgPacket, CPMCPWR_SetModeFtpPacket,
		CPMCPWR_SetModeResPacket, CPMCPWR_SetModeSimPacket, CPMCPWR_SetModeStdPacket,
		CPMCPWR_SetRollingResistancePacket, CPMCPWR_SetSlopePacket, CPMCPWR_SetTempSlopePacket,
		CPMCPWR_SetWheelCircumferencePacket, CPMCPWR_SetWindResistancePacket, CPMCPWR_SetWindSpeedPacket,
		CPMCPWR_TestOpPacket,
		DCP_DisplayStatePacket,
		DCPR_AutoPageScrollPacket, DCPR_BacklightPacket, DCPR_ColorInvertedPacket,
		DCPR_ConfigVersionsPacket, DCPR_DateDisplayOptionsPacket, DCPR_DatePacket,
		DCPR_NotificationDisplayPacket, DCPR_PageIndexPacket, DCPR_PlaySoundPacket,
		DCPR_SleepOnDisconnectPacket,
		DFU_DataPacket, DFU_SizePacket,
		DFU4CP_ActivateAndResetPacket, DFU4CP_ExitDfuPacket, DFU4CP_ReceiptNotificationPacket,
		/**
		 * InitDfuParamsPacketWait is a constant of its own, separate from InitDfuParamsPacket, so
		 * a check for one never matches the other.
		 */
		DFU4CPR_InitDfuParamsPacket, DFU4CPR_InitDfuParamsPacketWait, DFU4CPR_RecieveFirmwareImagePacket,
		DFU4CPR_ReportReceivedSizePacket, DFU4CPR_StartDfuPacket, DFU4CPR_ValidateFirmwarePacket,
		DFUCP_ActivateAndResetPacket, DFUCP_ExitDfuPacket, DFUCP_ReceiptNotificationPacket,
		DFUCP_RequestProductIdPacket,
		DFUCPR_InitDfuParamsPacket, DFUCPR_RecieveFirmwareImagePacket, DFUCPR_ReportReceivedSizePacket,
		DFUCPR_StartDfuPacket, DFUCPR_ValidateFirmwarePacket,
		DTCP_DeleteConfigPacket, DTCP_ElementUpdatePacket, DTCP_PacketResponsePacket,
		DTCPR_ConfigHashPacket, DTCPR_DataPacket, DTCPR_EndTransferPacket,
		DTCPR_InitDataTransferPacket,
		FCP_DataPacket, FCP_GoToDfuModePacket, FCP_PacketResponsePacket,
		FCP_RebootPacket,
		FCPR_BootloadVersionPacket, FCPR_DisableDebugPacket, FCPR_DisableJtagPacket,
		FCPR_EnableDebugPacket, FCPR_EnableJtagPacket, FCPR_EndTransferPacket, FCPR_GoToDfuModePacket,
		FCPR_InitDataTansferPacket, FCPR_ReadDeviceInfoPacket, FCPR_SelfTestCommandPacket,
		GCUDCPE_ItemUploadPacket, GCUDCPE_UploadIssuesPacket, GCUDCPE_UserInfoInEffectPacket,
		GCUDCPR_ItemUploadPacket, GCUDCPR_RequestSupportedWorkoutPacket, GCUDCPR_UploadIssuesPacket,
		GCUDCPR_UserDataInputPacket,
		TXCPE_ActivityEndedPacket, TXCPE_ActivityPartPacket, TXCPE_ActivityStartedPacket,
		TXCPE_DumpPartPacket, TXCPE_SummariesPartPacket,
		TXCPR_AbortOperationPacket, TXCPR_EraseActivitiesPacket, TXCPR_GetActivityCalibrationPacket,
		TXCPR_GetActivityPacket, TXCPR_GetActivityTypePacket, TXCPR_GetAppConfigPacket,
		TXCPR_GetCurrentSummaryPacket, TXCPR_GetDeviceTimePacket, TXCPR_GetDumpPacket,
		TXCPR_GetSummariesPacket, TXCPR_ResetActivityCalibrationPacket, TXCPR_ResetAppConfigPacket,
		TXCPR_SetActivityCalibrationPacket, TXCPR_SetActivityTypePacket, TXCPR_SetAppConfigPacket,
		TXCPR_SetDeviceTimePacket, TXCPR_StopActivityPacket, TXCPR_VibratePacket,
		WCCP_ConnectionConfirmPacket, WCCP_PingPacket, WCCP_ShutdownPacket,
		WCCPR_ConnectionAppNamePacket, WCCPR_ConnectionAppUuidPacket, WCCPR_ConnectionConfirmPacket,
		WCCPR_ConnectionDeviceNamePacket, WCCPR_ConnectionInitPacket;
	}

	/**
	 * Set once by the constructor, so a packet's kind cannot change after construction.
	 */
	public final PacketType type;

	/**
	 * Always derived from timestampMillis in the constructor, so both time fields describe the
	 * same instant.
	 */
	public final Timestamp2 timestamp;

	/**
	 * The same moment as {@link #timestamp}, in milliseconds since the epoch.
	 */
	public final long timestampMillis;

	/**
	 * Stamps the packet with the current time.
	 */
	protected Packet(PacketType type)
	{
		// Reads the clock once and delegates, so the packet still gets a single consistent time.
		this(type, Timestamp2.currentMillis());
	}

	/**
	 * Keeps the moment given rather than the moment of construction; PowerPacket uses this form
	 * for readings assembled from another radio's pages.
	 */
	protected Packet(PacketType type, long timestampMillis)
	{
		this.type = type;
		this.timestampMillis = timestampMillis;
		this.timestamp = Timestamp2.fromMillis(timestampMillis);
	}

	public boolean isType(PacketType type)
	{
		// Identity comparison is exact for enum constants; a null argument gives false for any
		// packet that has a kind.
		return this.type == type;
	}
}
