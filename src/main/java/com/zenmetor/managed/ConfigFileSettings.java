package com.zenmetor.managed;

import com.zenmetor.managed.api.ConfigProperties;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.nio.file.Path;
import java.util.List;

/**
 * Reads values from a Typesafe Config .conf file
 */
public class ConfigFileSettings implements ConfigProperties {
	
	private final Config config;
	
	public ConfigFileSettings(Path filepath) {
		// Only this file is parsed, with no reference or system-property fallback; its
		// substitutions are resolved within the file, then from the environment.
		this.config = ConfigFactory.parseFile(filepath.toFile()).resolve();
	}
	
	/* (non-Javadoc)
	 * @see com.zenmetor.managed.api.ConfigProperties#hasPath(java.lang.String)
	 */
	@Override
	public boolean hasPath(String key) {
		return config.hasPath(key);
	}

	/* (non-Javadoc)
	 * @see com.zenmetor.managed.api.ConfigProperties#getString(java.lang.String)
	 */
	@Override
	public String getString(String key) {
		// Throws ConfigException when the key is absent or its value can't be read as this type;
		// check hasPath first for optional keys.
		return config.getString(key);
	}

	/* (non-Javadoc)
	 * @see com.zenmetor.managed.api.ConfigProperties#getInt(java.lang.String)
	 */
	@Override
	public int getInt(String key) {
		return config.getInt(key);
	}

	/* (non-Javadoc)
	 * @see com.zenmetor.managed.api.ConfigProperties#getBoolean(java.lang.String)
	 */
	@Override
	public boolean getBoolean(String key) {
		return config.getBoolean(key);
	}

    public List<String> getStringList(String key) {
        return config.getStringList(key);
	}
}
