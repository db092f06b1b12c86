/*
 * Protocols for starting the admin portal; HTTPS is the only constant.
 */
package com.zenmetor.managed.admin;

public enum AdminProtocol {
    HTTPS
}
