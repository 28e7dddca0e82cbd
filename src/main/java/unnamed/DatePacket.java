package unnamed;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * DCP date packet
 */
public final class DatePacket extends DcprPacket
{

    ///////////////////////
    // Private Variables //
    ///////////////////////

    private final Calendar date;

    /////////////////
    // Constructor //
    /////////////////

    public DatePacket(byte[] buffer,
                      Status rspCode)
    {
        // The payload starts at index 3, after op code and status; byte 2 is not read.
        super(PacketType.DCPR_DatePacket,
              rspCode);

        // Response buffer can only have a date if status is success !!!
        if (isSuccess())
        {
            // Get payload buffer
            int valueIndex = 3;


            // Device seconds are turned into milliseconds here, before the epoch shift below.
            long seconds = ByteUtils2.bytesToLong(buffer[valueIndex++],
                                                  buffer[valueIndex++],
                                                  buffer[valueIndex++],
                                                  buffer[valueIndex++]) * 1000L;

            // The offset arrives in seconds. Once in milliseconds, any offset within a day, at
            // most 86,400,000, still fits the int cast below.
            long timeZoneOffset  = ByteUtils2.bytesToLong(buffer[valueIndex++],
                                                          buffer[valueIndex++],
                                                          buffer[valueIndex++],
                                                          buffer[valueIndex++]) * 1000L;

            // The offset already includes any daylight saving, so the zone applies none; it keeps
            // the default zone's ID.
            TimeZone timeZone = new SimpleTimeZone((int)timeZoneOffset, TimeZone.getDefault().getID());

            Calendar calendar = Calendar.getInstance(timeZone);
            // Device time counts from 2001-01-01 00:00:00 UTC
            calendar.setTimeInMillis(seconds + 978307200000L);

            date = calendar;
        }
        else
        {
            // Otherwise date is not available!!!
            date = null;
        }
    }


    @Override
    public final String toString()
    {
        return "DCPR_DatePacket [date="
               + date
               + ", getRspCode()="
               + rspCode
               + "]";
    }


    /**
     * API used to create buffer for set day/date/year ( SET_DATE ) request
     */
    public static byte[] encodeDate(final Calendar date)
    {
        // Seconds since 2001-01-01 00:00:00 UTC
        long timeInMillis = (date.getTimeInMillis() - 978307200000L) / 1000L;

        // getOffset includes daylight saving in force at that instant and is sent in seconds.
        long timeZoneOffset = date.getTimeZone().getOffset(date.getTimeInMillis()) / 1000L;


        // Layout: op code, a 0 byte, then seconds and offset as 4 bytes each, least significant
        // first. Only the low 32 bits of each are sent.
        return new byte[] {
                            DcprOpCode.SET_DATE.value,
                            0,
                            (byte)(timeInMillis),
                            (byte)(timeInMillis >> 8),
                            (byte)(timeInMillis >> 16),
                            (byte)(timeInMillis >> 24),

                            (byte)(timeZoneOffset),
                            (byte)(timeZoneOffset >> 8),
                            (byte)(timeZoneOffset >> 16),
                            (byte)(timeZoneOffset >> 24),
                          };
    }
}
