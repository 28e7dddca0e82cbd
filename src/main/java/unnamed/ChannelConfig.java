/*
 * Immutable radio settings for one sensor channel: network type, device type code, channel period
 * and channel type, with ready-made constants for shifting, Di2 and muscle oxygen sensors.
 */
package unnamed;

import com.dsi.ant.message.ChannelType;

public final class ChannelConfig
{

    public static final ChannelConfig SHIFTING = new ChannelConfig(NetworkType.ANT_PLUS,
            AntDeviceType.SHIFTING.code,
            8192, ChannelType.BIDIRECTIONAL_SLAVE);

    public static final ChannelConfig DI2 = new ChannelConfig(NetworkType.SHIMANO,
            Di2Kind.DI2.code,
            8198, ChannelType.BIDIRECTIONAL_SLAVE);

    public static final ChannelConfig MUSCLE_OXYGEN = new ChannelConfig(NetworkType.ANT_PLUS,
            AntDeviceType.MUSCLE_OXYGEN.code,
            8192, ChannelType.BIDIRECTIONAL_SLAVE);

    final int deviceType;
    final int radioFrequency;
    final int channelPeriod;
    final NetworkType protocol;
    final ChannelType channelType;

    public ChannelConfig(NetworkType protocol, int deviceType, int channelPeriod, ChannelType type)
    {
        this.protocol = protocol;
        // Every config gets the same radio frequency of 57, whatever the constructor arguments;
        // only the period differs among the constants, 8198 for DI2 and 8192 for the others.
        this.radioFrequency = 57;
        this.deviceType = deviceType;
        this.channelPeriod = channelPeriod;
        this.channelType = type;
    }
}
