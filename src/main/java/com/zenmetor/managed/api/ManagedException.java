/*
 * Unchecked exception built from a message, with an optional cause.
 */
package com.zenmetor.managed.api;

public class ManagedException extends RuntimeException {

    public ManagedException(String message) {
        super(message);
    }

    public ManagedException(String message, Throwable cause) {
        super(message, cause);
    }
}
