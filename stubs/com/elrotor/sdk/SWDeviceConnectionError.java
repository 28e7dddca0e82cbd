// Stand-in for the Sunway treadmill SDK (com.elrotor.sdk): its connection errors.
package com.elrotor.sdk;

public enum SWDeviceConnectionError {
    NotSupportBLE4
}
