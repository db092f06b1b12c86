/*
 * Authenticator implementation with no fields or methods of its own.
 */
package com.zenmetor.managed.service;

public class NullAuthenticator implements Authenticator {
}
