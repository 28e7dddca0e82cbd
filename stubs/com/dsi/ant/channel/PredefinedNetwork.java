package com.dsi.ant.channel;

/** Stand-in for the ANT SDK's PredefinedNetwork: the networks the radio service knows. */
public enum PredefinedNetwork {
    ANT_PLUS
}
