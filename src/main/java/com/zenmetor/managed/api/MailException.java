/*
 * Checked exception that wraps the cause of a mail failure.
 */
package com.zenmetor.managed.api;

public class MailException extends Exception {

    public MailException(Throwable cause) {
        super(cause);
    }
}
