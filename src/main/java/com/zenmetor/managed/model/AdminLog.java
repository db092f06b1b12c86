/*
 * JPA entity for one audit log entry: which actor wrote it and its message, with the id and time
 * from BaseEntity.
 */
package com.zenmetor.managed.model;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.Instant;

/**
 * An entry of the audit log.
 */
@Entity
public class AdminLog extends BaseEntity {

    public enum Actor {
        SYSTEM
    }

    /**
     * Stored by constant name, so reordering Actor's constants leaves stored rows readable.
     */
    @Enumerated(EnumType.STRING)
    public Actor actor;

    public String message;

    protected AdminLog() {
    }

    public AdminLog(String id, Instant created, Actor actor, String message) {
        super(id, created);
        this.actor = actor;
        this.message = message;
    }
}
