/*
 * JPA entity holding an isEnabled flag; the protected constructor serves JPA.
 */
package com.zenmetor.managed.model;

import jakarta.persistence.Entity;

import java.time.Instant;

@Entity
public class AdministratorSettings extends BaseEntity {

    public boolean isEnabled;

    protected AdministratorSettings() {
    }

    public AdministratorSettings(String id, Instant created) {
        super(id, created);
    }
}
