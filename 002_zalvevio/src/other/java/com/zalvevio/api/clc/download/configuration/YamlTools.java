/*
 * Helpers for loading YAML with SnakeYAML: a filter for .yaml files and parse methods that build
 * an object of a requested class. The two class-based parse methods pass every node through
 * rejectClassTag before constructing it. As a result, the only dotted class tag a document may use
 * is the one for the requested class.
 */
package com.zalvevio.api.clc.download.configuration;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;

public class YamlTools {

    public static final String YAML_SUFFIX = ".yaml";
    public static final FileFilter YAML_FILE_FILTER = new FileFilter() {
        @Override public boolean accept(File file) {
            // Case-insensitive, so 'Human.YAML' is accepted; only the name is checked.
            return file.getName().toLowerCase().endsWith(YAML_SUFFIX);
        }
    };

    public static <T> T parse(final InputStream stream, final Class<? extends T> configurationClass) {
        final Yaml yaml = new Yaml(new Constructor() {
            @Override protected Object constructObject(final Node node) {
                rejectClassTag(node, configurationClass);
                return super.constructObject(node);
            }
        });
        return yaml.loadAs(stream, configurationClass);
    }

    /**
     * Same as the method above, but classes are resolved through the given class loader.
     */
    public static <T> T parse(final InputStream stream, final Class<? extends T> configurationClass, final ClassLoader classloader) {
        CustomClassLoaderConstructor constructor = new CustomClassLoaderConstructor(classloader) {
            @Override protected Object constructObject(final Node node) {
                rejectClassTag(node, configurationClass);
                return super.constructObject(node);
            }
        };
        Yaml yaml = new Yaml(constructor);
        return yaml.loadAs(stream, configurationClass);
    }

    private static void rejectClassTag(final Node node, final Class<?> configurationClass) {
        final Tag tag = node.getTag();
        // A '!!com.example.Foo' tag expands to the yaml.org prefix followed by a dotted name and
        // is rejected unless it is the requested class; standard tags such as '!!str' have no dot
        // after the prefix and pass.
        if (tag.startsWith(Tag.PREFIX) && tag.getValue().indexOf('.', Tag.PREFIX.length()) >= 0
                && !tag.equals(new Tag(configurationClass))) {
            throw new YAMLException("Class tags are not supported: " + tag);
        }
    }

    /**
     * Parse the InputStream using Yaml according to the passed Constructor.
     *
     * @param stream The input stream to be parsed.
     * @param constructor Specific Constructor to parse the input according to.
     * @return Object instance defined by the associated constructor.
     */
    public static <T> T parse(final InputStream stream, final Constructor constructor) {
        // No class-tag check is applied here; what can be built is decided entirely by the given
        // constructor.
        final Yaml yaml = new Yaml(constructor);
        return yaml.load(stream);
    }
}
