/*
 * Protocols for starting the enrollment portal; HTTPS is the only constant.
 */
package com.zenmetor.managed.enrollment.server;

public enum EnrollmentProtocol {
    HTTPS
}
