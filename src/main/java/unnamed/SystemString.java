/*
 * Names the system strings with integer codes and resolves a name to its constant. fromName
 * compares constant names after lowercasing with Locale.US and trimming, so a match ignores case
 * and surrounding spaces, and any name without a match falls back to UNKNOWN.
 */
package unnamed;

import java.util.Locale;

enum SystemString {
    systemStringStartupCopyright (0x01),
    systemStringStartupRights (0x02),
    systemStringInitialURL (0x03),
    systemStringSearchInform (0x04),
    systemStringFactoryResetAsk(0x05),
    systemStringAlertConnectionFoundInform(0x06),
    systemStringAlertConnectionLostInform(0x07),
    systemStringSyncInform(0x08),
    systemStringSoftwareUpdateInform(0x09),
    systemStringAlertBatteryLowInform(0x0A),
    systemStringAlertAutoPowerDownTap(0x0B),
    /**
     * Codes do not follow declaration order: this one is 0x2D while its neighbours are 0x0B and
     * 0x0C, so ordinal() does not give the code.
     */
    systemStringAlertAutoPowerDownInform(0x2D),
    systemStringCalendarDayOfWeekFullSun(0x0C),
    systemStringCalendarDayOfWeekFullMon(0x0D),
    systemStringCalendarDayOfWeekFullTue(0x0E),
    systemStringCalendarDayOfWeekFullWed(0x0F),
    systemStringCalendarDayOfWeekFullThu(0x10),
    systemStringCalendarDayOfWeekFullFri(0x11),
    systemStringCalendarDayOfWeekFullSat(0x12),
    systemStringCalendarDayOfWeekAbbrSun(0x13),
    systemStringCalendarDayOfWeekAbbrMon(0x14),
    systemStringCalendarDayOfWeekAbbrTue(0x15),
    systemStringCalendarDayOfWeekAbbrWed(0x16),
    systemStringCalendarDayOfWeekAbbrThu(0x17),
    systemStringCalendarDayOfWeekAbbrFri(0x18),
    systemStringCalendarDayOfWeekAbbrSat(0x19),
    systemStringCalendarMonthAbbrJan(0x1A),
    systemStringCalendarMonthAbbrFeb(0x1B),
    systemStringCalendarMonthAbbrMar(0x1C),
    systemStringCalendarMonthAbbrApr(0x1D),
    systemStringCalendarMonthAbbrMay(0x1E),
    systemStringCalendarMonthAbbrJun(0x1F),
    systemStringCalendarMonthAbbrJul(0x20),
    systemStringCalendarMonthAbbrAug(0x21),
    systemStringCalendarMonthAbbrSep(0x22),
    systemStringCalendarMonthAbbrOct(0x23),
    systemStringCalendarMonthAbbrNov(0x24),
    systemStringCalendarMonthAbbrDec(0x25),
    systemStringTotalWeeklyVariableName(0x26),
    systemStringTotalWeeklyVariableValue(0x27),
    systemStringTotalWeeklyVariableUnits(0x28),
    systemStringLanguageLocale(0x29),
    systemStringLanguageName(0x2A),
    systemStringDeviceSerialNumber(0x2B),
    systemStringSoftwareVersion(0x2C),
    systemStringSystemTime(0x2E),
    systemStringSystemDate(0x2F),
    systemStringSoftwareUpdateSuccessfulInform(0x30),
    systemStringSoftwareUpdateFailedInform(0x31),
    systemStringAlertCloseInstruct(0x32),
    systemStringInitialInform(0x33),
    systemStringGoal(0x34),
    systemStringWeekAverge(0x35),
    systemStringMeasurementSteps(0x36),
    systemStringMeasurementMeters(0x37),
    systemStringMeasurementMeterAbbrU(0x38),
    systemStringMeasurementMeterAbbrL(0x39),
    systemStringMeasurementKilometers(0x3A),
    systemStringMeasurementKilometerAbbrU(0x3B),
    systemStringMeasurementKilometerAbbrL(0x3C),
    systemStringMeasurementFeet(0x3D),
    systemStringMeasurementFeetAbbr(0x3E),
    systemStringMeasurementMile(0x3F),
    systemStringMeasurementMileAbbr(0x40),
    systemStringMeasurementCalories(0x41),
    systemStringMeasurementSleep(0x42),
    systemStringMeasurementTotal(0x43),
    systemStringMeasurementLap(0x44),
    systemStringActivitySavingInform(0x45),
    systemStringInstructTap(0x46),
    systemStringContinueAsk(0x47),
    systemStringMeasurementHours(0x48),
    /**
     * The last two named codes jump to 0xF1 and 0xF2; code is an int here, so they stay positive
     * instead of turning negative the way the Display enums' byte codes do.
     */
    systemStringMobileDeviceName(0xF1),
    systemStringApplicationName(0xF2),
    /**
     * No other constant here uses code 0; fromName returns this constant for any unmatched name.
     */
    UNKNOWN (0),
    ;

    /**
     * Kept once because values() builds a new array on each call.
     */
    public static final SystemString[] ALL = values();

    /**
     * Matches on the constant's name, not its code: " SYSTEMSTRINGGOAL " becomes
     * "systemstringgoal" and returns systemStringGoal, code 0x34. A null name throws
     * NullPointerException from toLowerCase.
     */
    public static SystemString fromName(final String name) {
        for (final SystemString e : ALL) {
            if (e.toString().toLowerCase(Locale.US).trim()
                    .equals(name.toLowerCase(Locale.US).trim())) {
                return e;
            }
        }
        // An input of "unknown" also lands on UNKNOWN, so a caller cannot tell it apart from a
        // miss.
        return UNKNOWN;
    }

    final int code;

    SystemString(int code) {
        this.code = code;
    }
}
