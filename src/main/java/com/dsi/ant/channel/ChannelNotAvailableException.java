/*
 * Carries a channel-acquisition failure reason across Android process boundaries, writing the
 * reason's raw value and the message to a Parcel and rebuilding the exception from them through
 * CREATOR.
 */
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Exception to convey reason for channel acquisition failure
 */
public final class ChannelNotAvailableException extends Exception implements Parcelable {
    private static final long serialVersionUID = -2385032501709296766L;

    /**
     * Contains the reason for this exception
     */
    public final ChannelNotAvailableReason reasonCode;

    public ChannelNotAvailableException(ChannelNotAvailableReason reasonCode) {
        // The reason is folded into the message text, which is what gets parcelled, so a rebuilt
        // copy keeps this text.
        super("Could not acquire channel. Reason = " + reasonCode);
        this.reasonCode = reasonCode;
    }

    public ChannelNotAvailableException(ChannelNotAvailableReason reasonCode, String description) {
        super(description);
        this.reasonCode = reasonCode;
    }

    private ChannelNotAvailableException(Parcel in) {
        // Fields must be read in the order writeToParcel writes them, an int and then a string, or
        // the round trip breaks.
        this(ChannelNotAvailableReason.create(in.readInt()), in.readString());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reasonCode.getRawValue());
        // A parcelled stack trace or cause is not written, so only the reason and message survive.
        dest.writeString(getMessage());
    }

    public static final Parcelable.Creator<ChannelNotAvailableException> CREATOR
            = new Parcelable.Creator<ChannelNotAvailableException>() {
        @Override
        public final ChannelNotAvailableException createFromParcel(Parcel in) {
            return new ChannelNotAvailableException(in);
        }

        @Override
        public final ChannelNotAvailableException[] newArray(int size) {
            return new ChannelNotAvailableException[size];
        }
    };
}
