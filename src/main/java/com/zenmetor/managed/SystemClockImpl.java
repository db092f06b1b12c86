/*
 * Exposes the JVM's current instant, its default time zone and every time zone it knows, behind
 * the Clock interface.
 */
package com.zenmetor.managed;

import com.zenmetor.managed.api.Clock;

import java.time.Instant;
import java.util.Arrays;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

final class SystemClockImpl implements Clock {

    @Override
    public Instant now() {
        return Instant.now();
    }

    @Override
    public TimeZone defaultTimeZone() {
        return TimeZone.getDefault();
    }

    public Set<TimeZone> availableTimeZones() {
        // Builds a new set on each call by resolving every available zone ID.
        return Arrays.stream(TimeZone.getAvailableIDs()).map(TimeZone::getTimeZone).collect(Collectors.toSet());
    }

}
