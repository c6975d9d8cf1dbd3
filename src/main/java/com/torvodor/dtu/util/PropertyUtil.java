/*
 * Loads a properties file from the class path into a new HashMap of its string keys and values.
 */
package com.torvodor.dtu.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class PropertyUtil {

	/**
	 * 从类路径读取属性文件，返回键值表
	 */
	public static HashMap<String, String> getConfigFromClassPath(String path) throws IOException {
		InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream(path);
		// getResourceAsStream returns null for a missing resource, reported here as
		// FileNotFoundException with the path.
		if (in == null) {
			throw new FileNotFoundException(path);
		}
		Properties properties = new Properties();
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		HashMap<String, String> map = new HashMap<String, String>();
		for (String key : properties.stringPropertyNames()) {
			map.put(key, properties.getProperty(key));
		}
		return map;
	}
}
