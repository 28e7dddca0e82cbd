/*
 * Converts between the native layer's integer error codes 0 to 4 and this enum, and back. Any code
 * outside that range becomes SafetyLock, so getByCppError(7) gives SafetyLock, and
 * getIndex(SafetyLock) gives 4.
 */
package com.elrotor.sdk;

public enum SWDeviceError {
    Communication,
    CableConnect,
    LightSensor,
    Overload,
    SafetyLock;

    /**
     * For example, 2 maps to LightSensor, and getIndex(LightSensor) returns 2 again.
     */
    public static SWDeviceError getByCppError(int errCode){
        SWDeviceError err = SafetyLock;
        switch (errCode) {
            case 0:
                err = Communication;
                break;
            case 1:
                err = CableConnect;
                break;
            case 2:
                err = LightSensor;
                break;
            case 3:
                err = Overload;
                break;
            case 4:
                err = SafetyLock;
                break;
            default:
                err = SafetyLock;
                break;
        }
        return err;
    }

    public static int getIndex(SWDeviceError err){
        int index = 4;
        switch (err) {
            case Communication:
                index = 0;
                break;
            case CableConnect:
                index = 1;
                break;
            case LightSensor:
                index = 2;
                break;
            case Overload:
                index = 3;
                break;
            case SafetyLock:
                index = 4;
                break;
        }
        return index;
    }
}
