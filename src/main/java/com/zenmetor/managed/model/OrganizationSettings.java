/*
 * JPA entity holding the organization's logo, name and apiKey; EnrollmentServer renders the logo
 * and the name.
 */
package com.zenmetor.managed.model;

import jakarta.persistence.Entity;

import java.time.Instant;

@Entity
public class OrganizationSettings extends BaseEntity {

    /** The logo as a data URI. */
    public String logo;

    public String name;

    public String apiKey;

    protected OrganizationSettings() {
    }

    public OrganizationSettings(String id, Instant created) {
        super(id, created);
    }
}
