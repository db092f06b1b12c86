/*
 * Typed lookups of configuration values by key, plus a presence check.
 */
package com.zenmetor.managed.api;

public interface ConfigProperties {

	boolean hasPath(String key);

	String getString(String key);

	int getInt(String key);

	boolean getBoolean(String key);
}
