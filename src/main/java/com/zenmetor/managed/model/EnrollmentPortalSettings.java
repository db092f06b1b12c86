/*
 * JPA entity holding the portal's enabled flag, which EnrollmentServer checks before it renders
 * the page.
 */
package com.zenmetor.managed.model;

import jakarta.persistence.Entity;

import java.time.Instant;

@Entity
public class EnrollmentPortalSettings extends BaseEntity {

    public boolean enabled;

    protected EnrollmentPortalSettings() {
    }

    public EnrollmentPortalSettings(String id, Instant created) {
        super(id, created);
    }
}
