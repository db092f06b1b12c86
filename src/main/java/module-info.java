/**
 * Declares the application module and the modules it reads: dependency injection, persistence with
 * migrations and a connection pool, mail, JSON, cryptography, logging and the JDK HTTP server.
 */
module com.zenmetor.managed.main {
	
	requires typesafe.config;
	requires jakarta.persistence;
	requires jakarta.cdi;
	requires jakarta.inject;
	requires weld.se.core;
	requires weld.environment.common;
	requires weld.core.impl;
	requires flyway.core;
	requires org.bouncycastle.pkix;
	requires org.bouncycastle.provider;
	requires org.slf4j;
	requires jul.to.slf4j;
	requires com.fasterxml.jackson.databind;
	requires com.zaxxer.hikari;
	requires java.sql;
	requires jakarta.mail;
	requires org.apache.commons.io;
	requires org.apache.commons.lang3;
	requires org.apache.commons.codec;
	requires org.apache.commons.text;
	requires jdk.httpserver;
}
