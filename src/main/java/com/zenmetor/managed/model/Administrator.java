package com.zenmetor.managed.model;

import jakarta.persistence.Entity;

import java.time.Instant;

/**
 * An administrator account and its lock after failed sign-ins.
 */
@Entity
public class Administrator extends BaseEntity {

    public String username;

    public int failedLoginAttempts;

    public Instant lockedUntil;

    protected Administrator() {
    }
}
