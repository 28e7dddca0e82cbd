/*
 * Builds a muscle oxygen commands page from a command and a timestamp. The public constructor
 * wraps them in a CommandData, which derives the local time offset from the default time zone.
 * encode then lays that data out as the eight payload bytes passed to the superclass, and a copy
 * of the data is kept for toString.
 */
package unnamed;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Commands page wrapper for Muscle Oxygen.
 */
public final class MuscleOxygenCommandsPage extends MuscleOxygenPage {
  
    /**
     * Ids written into byte 1 of the page; encode refuses UNKNOWN.
     */
    public enum CommandId {
        SET_TIME(0x00),
        START_SESSION(0x01),
        STOP_SESSION(0x02),
        LAP(0x03),
        UNKNOWN(0xFFFF);

        private static final CommandId[] values = values();
        
        final int id;

        CommandId(int id) {
            this.id = id;
        }
    }
    
    public static final class CommandData {
        final CommandId commandId;
        final Timestamp2 timestamp;
        /**
         * Offset from UTC in minutes at the timestamp's instant; encode writes it in 15-minute
         * units.
         */
        final Integer localTimeOffsetMinutes;
        
        private CommandData(CommandId commandId, Timestamp2 timestamp) {
            this(
                    commandId,
                    timestamp,
                    (int) TimeUnit.SECONDS.toMinutes(TimeZone.getDefault().getOffset(timestamp.millis) / 1000)
            );
        }

        private CommandData(CommandId commandId, Timestamp2 timestamp, int localTimeOffsetMinutes) {
            if (commandId == null) {
                throw new IllegalArgumentException("Null commandId");
            }
            
            if (timestamp == null) {
                throw new IllegalArgumentException("Null timestamp");
            }
            
            this.commandId = commandId;
            this.timestamp = timestamp;
            this.localTimeOffsetMinutes = localTimeOffsetMinutes;
        }
        
        /**
         * Copies field by field; the Timestamp2 reference is shared, not cloned.
         */
        public CommandData(CommandData other) {
            this.commandId = other.commandId;
            this.localTimeOffsetMinutes = other.localTimeOffsetMinutes;
            this.timestamp = other.timestamp;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CommandData data = (CommandData) o;

            if (commandId != data.commandId) return false;
            if (localTimeOffsetMinutes != null ? !localTimeOffsetMinutes.equals(data.localTimeOffsetMinutes) : data.localTimeOffsetMinutes != null) return false;
            return timestamp.equals(data.timestamp);

        }

        @Override
        public int hashCode() {
            int result = commandId.hashCode();
            result = 31 * result + (localTimeOffsetMinutes != null ? localTimeOffsetMinutes.hashCode() : 0);
            result = 31 * result + timestamp.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Data{" +
                   "mCommandId=" + commandId +
                   ", mLocalTimeOffsetMins=" + localTimeOffsetMinutes +
                   ", mCurrentTimestamp=" + timestamp +
                   '}';
        }
        
    }
    
    private static final Logger logger = new Logger("ANTPlusMuscleOxygenCommandsPage");
    
    protected static final MuscleOxygenPageType commandsPageType = MuscleOxygenPageType.COMMANDS;

    private final CommandData data;
    
    /**
     * Writes byte 0 as the page code, byte 1 as the command id, byte 2 as the reserved 0xFF and
     * byte 3 as the offset, then four bytes of time, giving the eight bytes AntDataPayload
     * demands.
     */
    private static byte[] encode(CommandData data) {
        if (data.commandId == CommandId.UNKNOWN) {
            throw new IllegalArgumentException("Data with unknown command");
        }
        
        ByteWriter writer = new ByteWriter();
        
        writer.writeUint8(commandsPageType.code);
        writer.writeUint8(data.commandId.id);
        writer.writeUint8(0xFF); //RESERVED
        // Writes the offset in 15-minute steps as a signed byte: 330 minutes gives 22 and -300
        // gives -20, and integer division drops any remainder.
        writer.writeByte(data.localTimeOffsetMinutes / 15);
        // seconds since the ANT+ epoch, 1989-12-31T00:00:00Z
        writer.writeUint32((data.timestamp.millis - 631065600000L) / 1000);

        return writer.toByteArray();
    }
    
    public MuscleOxygenCommandsPage(CommandId commandId, Timestamp2 timestamp) {
        this(new CommandData(commandId, timestamp));
    }
    
    private MuscleOxygenCommandsPage(CommandData data) {
        // encode is static because it runs before this object exists; an unknown command throws
        // here, before any field is set.
        super(MuscleOxygenCommandsPage.encode(data));
        this.data = new CommandData(data);
    }

    @Override
    public String toString() {
        return "ANTPlusMuscleOxygenCommandsPage{" +
               "mData=" + data +
               '}';
    }

    @Override
    public MuscleOxygenPageType getPageType() {
        return MuscleOxygenPageType.COMMANDS;
    }
    
}
