/*
 * Sends one message or tests the connection; both can fail with mail or authentication exceptions.
 */
package com.zenmetor.managed.api;

public interface MailSender {

    void sendMail(String recipients, String sender, String replyTo, String subject, String body)
            throws MailException, AuthFailureException;

    void testConnection() throws MailException, AuthFailureException;
}
