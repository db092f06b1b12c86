package com.zenmetor.managed.util;

public final class OrganizationLogos {

    // A blank placeholder until the organization sets its own logo.
    private static final String DEFAULT_LOGO =
            "data:image/svg+xml;utf8,<svg xmlns='http://www.w3.org/2000/svg' width='64' height='64'/>";

    public static String getDefaultOrganizationLogoDataUri() {
        return DEFAULT_LOGO;
    }

    private OrganizationLogos() {
    }
}
