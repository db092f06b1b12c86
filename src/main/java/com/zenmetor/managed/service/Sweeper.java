/*
 * Keeps the ConfigProperties given to its constructor in a final field.
 */
package com.zenmetor.managed.service;

import com.zenmetor.managed.api.ConfigProperties;

public class Sweeper {

    private final ConfigProperties config;

    public Sweeper(ConfigProperties config) {
        this.config = config;
    }
}
