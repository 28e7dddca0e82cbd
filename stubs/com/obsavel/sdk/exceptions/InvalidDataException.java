// Stand-in for the Kinetic SDK (com.obsavel.sdk): its invalid-data exception.
package com.obsavel.sdk.exceptions;

/**
 * Thrown for packets or values that do not fit the data format.
 */
public class InvalidDataException extends Exception {
    public InvalidDataException(String message) {
        super(message);
    }
}
