package com.elrotor.sdk;

public enum SWDeviceConnectionError {
    NotSupportBLE4
}
