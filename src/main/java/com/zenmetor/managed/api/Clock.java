/*
 * Supplies the current instant and the default time zone.
 */
package com.zenmetor.managed.api;

import java.time.Instant;
import java.util.TimeZone;

public interface Clock {

    Instant now();

    TimeZone defaultTimeZone();
}
