package unnamed;

import android.util.SparseArray;

/**
 * DCP date display options packet
 */
public final class DateDisplayOptionsPacket extends DcprPacket
{

    //////////////
    // Constant //
    //////////////
    @SuppressWarnings("boxing")
    private final static Logger log = new Logger("DCPR_DateDisplayOptionsPacket"); // $codepro.audit.disable fieldCommentRequired

    //////////////////////
    // Public Variables //
    //////////////////////

    public final DateFormat dateFormat;
    public final TimeFormat timeFormat;
    public final DayOfWeek startDayOfWeek;
    public final WatchfaceStyle watchfaceStyle;


    /////////////////
    // Constructor //
    /////////////////

    public DateDisplayOptionsPacket(byte[] buffer,
                                    Status rspCode)
    {
        super(PacketType.DCPR_DateDisplayOptionsPacket,
              rspCode);

        // Response buffer can only have value if status is success !!!
        if (isSuccess())
        {
            // Get payload buffer
            int dateDisplayOptionsDateFormatValue = -1;
            int dateDisplayOptionsTimeFormatValue = -1;
            int dateDisplayOptionsStartDayOfWeekValue = -1;
            int dateDisplayOptionsWatchfaceStyleFormatValue = -1;

            // A buffer shorter than 6 bytes stops at the first missing byte. That field and every
            // later one keep -1, which no enum maps, while earlier fields are still parsed.
            try
            {
                // get date format int value
                dateDisplayOptionsDateFormatValue = buffer[2] & 0xff;
                // get time format int value
                dateDisplayOptionsTimeFormatValue = buffer[3] & 0xff;
                // get Start day of week int value
                dateDisplayOptionsStartDayOfWeekValue = buffer[4] & 0xff;
                // get watchface style int value
                dateDisplayOptionsWatchfaceStyleFormatValue = buffer[5] & 0xff;
            }
            catch (final ArrayIndexOutOfBoundsException aeOutOfBound)
            {
                // The exception is only logged, so construction still succeeds with whatever
                // fields were read.
                log.error(aeOutOfBound.getMessage());
            }

            // Convert int data to enum
            dateFormat = DateFormat.fromValue(dateDisplayOptionsDateFormatValue);
            // fromValue returns null for any value not listed, so each of these fields can be null
            // even when the status is success.
            timeFormat = TimeFormat.fromValue(dateDisplayOptionsTimeFormatValue);
            startDayOfWeek = DayOfWeek.fromValue(dateDisplayOptionsStartDayOfWeekValue);
            watchfaceStyle = WatchfaceStyle.fromValue(dateDisplayOptionsWatchfaceStyleFormatValue);

        }
        else
        {
            // Otherwise date display options is not available!!!
            dateFormat = null;
            timeFormat = null;
            startDayOfWeek = null;
            watchfaceStyle = null;
        }
    }


    @Override
    @SuppressWarnings("boxing")
    public final String toString()
    {
        return "DCPR_DateDisplayOptionsPacket [dateFormat="
               + dateFormat
               + ", startDayOfWeek="
               + startDayOfWeek
               + ", timeFormat="
               + timeFormat
               + ", watchfaceStyle="
               + watchfaceStyle
               + ", getRspCode()="
               + rspCode
               + "]";
    }

    /**
     * All available date formats
     */
    public enum DateFormat
    {
        /**
         * dd-mm-yyyy
         */
        DD_MM_YYYY(2),

        /**
         * dd-mm-yyyy
         */
        DD_MM_YYYY_2(3),

        /**
         * mm-dd-yyyy
         */
        MM_DD_YYYY(1),

        /**
         * yyyy-mm-dd
         */
        YYYY_MM_DD(0),

        /**
         * Constants are in name order, not value order. The wire value is the constructor
         * argument, so reordering constants changes nothing on the wire.
         */
        ;

        /**
         * Maps each wire value back to its constant and is filled once by the static block below.
         */
        private final static SparseArray<DateFormat> lookup = new SparseArray<>();

        static
        {
            // An enum's static block runs after all its constants are built, so values() is
            // complete here.
            for (final DateFormat s : DateFormat.values())
                lookup.put(s.value, s);
        }

        /**
         * Stored as a byte but used as an int key. All values here are small and positive, so they
         * match the unsigned ints read from the buffer.
         */
        private final byte value;


        DateFormat(final int value)
        {
            this.value = (byte)value;
        }


        /**
         * returns the date format for the given value.
         *
         * @return the date format, or null if none matches.
         */
        public static DateFormat fromValue(final int value)
        {
            // Returns null for unknown values, including the -1 left by a short buffer.
            return lookup.get(value);
        }
    }


    /**
     * All available time formats
     */
    public enum TimeFormat
    {
        /**
         * HH:MM am/pm 12 hour clock
         */
        TWELVE_HOUR(0),

        /**
         *  HH:MM 24 hour clock
         */
        TWENTY_FOUR_HOUR(1),

        ;

        private final static SparseArray<TimeFormat> lookup = new SparseArray<>();

        static
        {
            for (final TimeFormat s : TimeFormat.values())
                lookup.put(s.value, s);
        }

        private final byte value;


        TimeFormat(final int value)
        {
            this.value = (byte)value;
        }


        /**
         * returns the time format for the given value.
         *
         * @return the time format, or null if none matches.
         */
        public static TimeFormat fromValue(final int value)
        {
            return lookup.get(value);
        }
    }


    /**
     * All possible day of week
     */
    public enum DayOfWeek
    {
        /**
         * Wire values run from 0 for SUNDAY to 6 for SATURDAY. java.util.Calendar numbers SUNDAY
         * as 1, so the two numberings cannot be mixed.
         */
        FRIDAY(5),
        MONDAY(1),
        SATURDAY(6),
        SUNDAY(0),
        THURSDAY(4),
        TUESDAY(2),
        WEDNESDAY(3),

        ;

        private final static SparseArray<DayOfWeek> lookup = new SparseArray<>();

        static
        {
            for (final DayOfWeek s : DayOfWeek.values())
                lookup.put(s.value, s);
        }

        private final byte value;


        DayOfWeek(final int value)
        {
            this.value = (byte)value;
        }


        /**
         * returns the day of week for the given value.
         *
         * @return the day of week, or null if none matches.
         */
        public static DayOfWeek fromValue(final int value)
        {
            return lookup.get(value);
        }
    }

    /**
     * All possible watchface style
     */
    public enum WatchfaceStyle
    {
        /**
         * DIGITAL is 0, ANALOG 1 and TRADITIONAL 2 on the wire.
         */
        ANALOG(1),
        DIGITAL(0),
        TRADITIONAL(2),

        ;

        private final static SparseArray<WatchfaceStyle> lookup = new SparseArray<>();

        static{
            for (final WatchfaceStyle s : WatchfaceStyle.values())
                lookup.put(s.value, s);
        }

        private final byte value;


        WatchfaceStyle(final int value)
        {
            this.value = (byte)value;
        }



        /**
         * returns the Watchface Style for the given value.
         *
         * @return the Watchface Style, or null if none matches.
         */
        public static WatchfaceStyle fromValue(final int value)
        {
            return lookup.get(value);
        }
    }

}
