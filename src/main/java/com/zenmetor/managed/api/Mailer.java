/*
 * Interface that declares no methods.
 */
package com.zenmetor.managed.api;

public interface Mailer {
}
