package com.raldabex;

import java.util.Properties;

// Properties with case-insensitive keys: keys are stored and looked up in lower case, values keep their case
public class PropertiesLowerCase extends Properties
{
	private static final long serialVersionUID = 1L;

	public synchronized Object put(Object key, Object value)
	{
		return super.put(((String)key).toLowerCase(), value);
	}

	public String getProperty(String key)
	{
		return super.getProperty(key.toLowerCase());
	}

	public String getProperty(String key, String defaultValue)
	{
		return super.getProperty(key.toLowerCase(), defaultValue);
	}
}
