/*
 * Interface with no methods; ConfiguredAuthenticator and NullAuthenticator implement it.
 */
package com.zenmetor.managed.service;

public interface Authenticator {
}
