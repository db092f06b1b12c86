package com.zenmetor.managed;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

import java.util.Objects;

class CredentialAuthenticator extends Authenticator {
	final SmtpMailer settings;
	private PasswordAuthentication credentials;
	
	CredentialAuthenticator(SmtpMailer settings) {
		super();
		Objects.requireNonNull(settings);
		this.settings = settings;
		this.credentials = new PasswordAuthentication(settings.username, settings.password);
	}
	
	
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return credentials;
	}
}
