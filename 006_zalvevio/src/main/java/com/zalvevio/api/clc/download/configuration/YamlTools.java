/*
 * Provides a case-insensitive .yaml file filter and helpers that load one YAML document from a
 * stream with SnakeYAML, building a new Yaml instance on each call.
 */
package com.zalvevio.api.clc.download.configuration;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;

public class YamlTools {

	public static final String YAML_SUFFIX = ".yaml";

	public static final FileFilter YAML_FILE_FILTER = new FileFilter(){
	
	    @Override
	    public boolean accept(File pathname) {
	        // Only the name is lower-cased, so data.YAML is accepted; directories with such names
	        // pass as well.
	        return pathname.getName().toLowerCase().endsWith(YAML_SUFFIX);
	    }
	};
	
	public static <T> T parse(InputStream input, Class<? extends T> type) {
		return new Yaml().loadAs(input, type);
	}
	
	public static <T> T parse(InputStream input, Class<? extends T> type, ClassLoader classLoader) {
		CustomClassLoaderConstructor cl = new CustomClassLoaderConstructor(classLoader, new LoaderOptions());
		return new Yaml(cl).loadAs(input, type);
	}
	
	public static <T> T parse(InputStream input, Constructor constructor) {
		// load returns an untyped object, so a mismatch with T shows up as a ClassCastException at
		// the caller.
		return new Yaml(constructor).load(input);
	}
}
