/*
 * Turns plain-text rule files into KnownUrlBuilder objects. read resolves a resource name through
 * the context class loader, and loadFile walks it recursively, keeping subdirectories and names
 * ending in .kur through kurFilter. For each file, a fresh instance calls readRule until it
 * returns null. Each instance owns one BufferedReader and a running lineNumber that appears only
 * in error messages. A rule is a line starting with "rule {", then "key: value" lines, then a line
 * starting with "}".
 */
package com.zalvevio.base.url;

import com.zalvevio.api.clc.url.KnownUrlBuilder;
import com.zalvevio.api.clc.url.KnownUrlContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Reads knownurl rules from a resource file or directory.
 */
class KnownUrlRuleReader {

    /**
     * Never returns null. A missing or unreadable resource only logs a warning, and the caller
     * gets an empty or partial list.
     */
    public static List<KnownUrlBuilder> read(String resourceName, Logger logger) {
        List<KnownUrlBuilder> builders = new ArrayList<KnownUrlBuilder>();
        loadResource(resourceName, builders, logger);
        return builders;
    }

    private static void loadResource(String resourceName, List<KnownUrlBuilder> builders, Logger logger) {
        URL resource = Thread.currentThread().getContextClassLoader().getResource(resourceName);
        if (resource == null) {
            logger.warn("Could not access " + resourceName);
            return;
        }
        try {
            // File(URI) accepts only file: URIs, so the resource must resolve to a plain file or
            // directory on disk. A URI syntax failure is logged and skipped.
            loadFile(new File(resource.toURI()), builders, logger);
        } catch (URISyntaxException e) {
            logger.warn("Could not access " + resourceName, e);
        }
    }

    private static void loadFile(File file, List<KnownUrlBuilder> builders, Logger logger) {
        // The size taken before loading is subtracted in the log line below. For a directory, the
        // logged number covers every nested file, so nested rules are counted again at each
        // directory level.
        int count = builders.size();
        if (file.isDirectory()) {
            for (File child : file.listFiles(kurFilter)) {
                loadFile(child, builders, logger);
            }
        } else {
            KnownUrlRuleReader reader = null;
            try {
                reader = new KnownUrlRuleReader(new FileReader(file));
                for (KnownUrlBuilder rule = reader.readRule(); rule != null; rule = reader.readRule()) {
                    builders.add(rule);
                }
            } catch (IOException ex) {
                // If a file fails partway, the rules read before the failure stay in the list, and
                // loading goes on with the next sibling.
                logger.warn("Failed to read known URL rules from " + file.getAbsolutePath(), ex);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
        logger.info("Read " + (builders.size() - count) + " URL builder rules from " + file.getAbsolutePath());
    }

    KnownUrlRuleReader(Reader in) {
        reader = new BufferedReader(in);
    }

    /**
     * Lines before a header are skipped, and the header must start at column zero because
     * startsWith is used without trimming. Field sets are checked from largest to smallest because
     * queryFields contains exampleFields, which contains basicFields. For example, name,
     * description, url, link, example and species: x give a VerbatimQueryUrlBuilder whose context
     * is {species=x}. Returns null only when input ends before another header.
     */
    KnownUrlBuilder readRule() throws IOException {
        String line = readLine();
        while (line != null && !line.startsWith("rule {")) {
            line = readLine();
        }
        if (line == null) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // Field lines run until one starts with "}". If input ends inside a rule, readNonNullLine
        // throws.
        for (line = readNonNullLine(); !line.startsWith("}"); line = readNonNullLine()) {
            parseField(line, fields);
        }
        if (fields.keySet().containsAll(queryFields)) {
            Map<String, String> context = new LinkedHashMap<String, String>(fields);
            context.keySet().removeAll(queryFields);
            return new KnownUrlsImpl.PatternQueryUrlBuilder(fields.get("name"),
                fields.get("description"),
                KnownUrlContext.fromMap(context),
                Pattern.compile(fields.get("query")),
                fields.get("url"),
                fields.get("link"),
                fields.get("example"));
        } else if (fields.keySet().containsAll(exampleFields)) {
            Map<String, String> context = new LinkedHashMap<String, String>(fields);
            context.keySet().removeAll(exampleFields);
            return new KnownUrlsImpl.VerbatimQueryUrlBuilder(
                fields.get("name"),
                fields.get("description"),
                KnownUrlContext.fromMap(context),
                fields.get("url"),
                fields.get("link"),
                fields.get("example"));
        } else if (fields.keySet().containsAll(basicFields)) {
            Map<String, String> context = new LinkedHashMap<String, String>(fields);
            context.keySet().removeAll(basicFields);
            return new KnownUrlsImpl.ConstantUrlBuilder(fields.get("name"),
                fields.get("description"),
                KnownUrlContext.fromMap(context),
                fields.get("url"),
                fields.get("link"));
        }
        // Reaching here means at least one of the four basic fields is absent. lineNumber then
        // points at the rule's closing line.
        Set<String> missingKeys = new LinkedHashSet<String>(basicFields);
        missingKeys.removeAll(fields.keySet());
        throw new IOException("Expected fields not present in rule at line " + lineNumber + ": " + missingKeys);
    }

    private String readLine() throws IOException {
        String line = reader.readLine();
        if (line != null) {
            // Only lines actually read are counted, so messages give the 1-based number of the
            // last line consumed.
            lineNumber++;
        }
        return line;
    }

    private String readNonNullLine() throws IOException {
        String line = readLine();
        if (line == null) {
            throw new IOException("Unexpected end of file at line " + lineNumber);
        }
        return line;
    }

    private void parseField(String line, Map<String, String> fields) {
        int pos = line.indexOf(':');
        if (0 <= pos) {
            fields.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
        }
    }

    private void close() throws IOException {
        reader.close();
    }

    /**
     * Each set extends the one before it, and readRule relies on this nesting to pick the builder
     * kind.
     */
    private static final Set<String> basicFields = new HashSet<String>(Arrays.asList(new String[]{"name", "description", "url", "link"}));
    private static final Set<String> exampleFields = new HashSet<String>(Arrays.asList(new String[]{"name", "description", "url", "link", "example"}));
    private static final Set<String> queryFields = new HashSet<String>(Arrays.asList(new String[]{"name", "description", "query", "url", "link", "example"}));

    private static final FileFilter kurFilter = new FileFilter() {

        public boolean accept(File pathname) {
            return pathname.isDirectory() || pathname.getName().endsWith(".kur");
        }
    };

    private final BufferedReader reader;
    private int lineNumber;
}
