// Stand-in for the Kinetic SDK (com.obsavel.sdk): its API-key exception.
package com.obsavel.sdk.exceptions;

/**
 * Thrown when the API key is missing or the server has rejected it.
 */
public class APIKeyException extends RuntimeException {
    public APIKeyException(String message) {
        super(message);
    }
}
