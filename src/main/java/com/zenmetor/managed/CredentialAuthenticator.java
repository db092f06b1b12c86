/*
 * Hands an SmtpMailer's username and password to Jakarta Mail, which calls
 * getPasswordAuthentication when a session must log in.
 */
package com.zenmetor.managed;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

import java.util.Objects;

class CredentialAuthenticator extends Authenticator {
	final SmtpMailer mailer;
	private PasswordAuthentication credentials;
	
	CredentialAuthenticator(SmtpMailer mailer) {
		super();
		Objects.requireNonNull(mailer);
		this.mailer = mailer;
		// Credentials are read from the mailer once, so later reassignments of its fields are not
		// seen.
		this.credentials = new PasswordAuthentication(mailer.username, mailer.password);
	}
	
	
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return credentials;
	}
}
