package com.dsi.ant.channel;

/** Stand-in for the ANT SDK's UnsupportedFeatureException: the adapter lacks a feature. */
public final class UnsupportedFeatureException extends Exception {
    public UnsupportedFeatureException(String message) {
        super(message);
    }
}
