package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromhost.MessageFromHostType;

/** Stand-in for the ANT SDK's AntCommandFailedException: a command to a channel failed. */
public final class AntCommandFailedException extends Exception {
    private final MessageFromHostType attemptedMessageType;
    private final AntCommandFailureReason failureReason;
    private final ChannelResponseMessage responseMessage;

    public AntCommandFailedException(MessageFromHostType attemptedMessageType,
            AntCommandFailureReason failureReason, ChannelResponseMessage responseMessage) {
        super(attemptedMessageType + " failed: " + failureReason);
        this.attemptedMessageType = attemptedMessageType;
        this.failureReason = failureReason;
        this.responseMessage = responseMessage;
    }

    public MessageFromHostType getAttemptedMessageType() {
        return attemptedMessageType;
    }

    public AntCommandFailureReason getFailureReason() {
        return failureReason;
    }

    public ChannelResponseMessage getResponseMessage() {
        return responseMessage;
    }
}
