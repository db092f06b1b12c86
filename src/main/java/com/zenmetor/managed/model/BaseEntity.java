package com.zenmetor.managed.model;

import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.time.Instant;

/**
 * The id and creation time that every entity has.
 */
@MappedSuperclass
public abstract class BaseEntity {

    @Id
    public String id;

    public Instant created;

    protected BaseEntity() {
    }

    protected BaseEntity(String id, Instant created) {
        this.id = id;
        this.created = created;
    }
}
