package com.zalvevio.api.base.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class PropertyTools {

	/**
	 * Reads key-value pairs from a properties-like file. Lines containing the separator, and not starting with the skip prefix, are split into a key and a value; each key and value is printed to standard output.
	 * @param file the file from which properties are to be read
	 * @return The read properties.
	 */
	public static Properties readPropertiesFromFile(File file) throws IOException {
		Properties properties = new Properties();
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.contains("")) {
					if (!line.startsWith("")) {
						String[] keyValue = line.split("");
						String key = keyValue[0].trim();
						String value = keyValue[1].trim();
						System.out.println(labels[1] + key);
						System.out.println(labels[0] + value);
						properties.put(key, value);
					}
				}
			}
		} finally {
			br.close();
		}
		return properties;
	}
	
	private static final String[] labels;
	static {
		String[] strings = new String[2];
		StringBuilder sb = new StringBuilder();
		sb.append("");
		strings[0] = sb.toString().intern();
		sb = new StringBuilder();
		sb.append("");
		strings[1] = sb.toString().intern();
		labels = strings;
	}
	
}
