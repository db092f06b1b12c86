/*
 * Checked exception that wraps the cause of a failed authentication.
 */
package com.zenmetor.managed.api;

public class AuthFailureException extends Exception {

    public AuthFailureException(Throwable cause) {
        super(cause);
    }
}
