/*
 * Loads known-URL rules from a classpath package directory and turns each rule into a
 * KnownUrlBuilder. The directory is walked recursively, taking only ".kur" files. Each file is
 * scanned line by line for blocks that open with "rule {" and close with "}", whose "key: value"
 * lines go into an ordered map. The set of keys present picks the builder kind, and any keys
 * beyond that kind's own are passed on as its context. A line counter shared by the read helpers
 * puts positions into error messages.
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
 * Utility class for reading <code>KnownURL</code>s from <code>.kur</code> file
 * resources (see below) and generating them into {@link KnownUrlBuilder}s.
 * 
 */
//
// A rule lists "key: value" fields between "rule {" and "}". Fields other than
// the builder's own are passed on as context. A little sample of a .kur file:

//	rule {
//	    name: Custom rule for GenBank
//		description: Custom rule for GenBank
//		url: http://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?id=123456
//		link: Open in GenBank
//	}


class KnownUrlRuleReader {
  /**
   * Each key set below is a superset of this one, so the widest set must be tested first in
   * readRule.
   */
  private static final Set<String> basicKeys = new HashSet<String>(Arrays.asList("name", "description", "url", "link"));
  private static final Set<String> constantKeys = new HashSet<String>(Arrays.asList("name", "description", "url",
      "link", "example"));
  private static final Set<String> patternKeys = new HashSet<String>(Arrays.asList("name", "description", "query",
      "url", "link", "example"));

  /**
   * Directories pass so that loadFile can recurse into them; other files pass only with the ".kur"
   * suffix.
   */
  private static final FileFilter ruleFileFilter = new FileFilter() {
    @Override
    public boolean accept(File pathname) {
      return pathname.isDirectory() || pathname.getName().endsWith(".kur");
    }
  };

  /**
   * Loads and returns a list of {@link KnownUrlBuilder}s defined by the
   * rules contained in the specified package.
   * 
   * @param packageName
   *          the name of the package to load.
   */
  public static List<KnownUrlBuilder> loadRules(String packageName, Logger log) {
    List<KnownUrlBuilder> list = new ArrayList<KnownUrlBuilder>();
    loadResource(packageName, list, log);
    return list;
  }

  private static void loadResource(String packageName, List<KnownUrlBuilder> list, Logger log) {
    // File(URI) below accepts only file: URIs, so the package must resolve to a directory or file
    // on the file system.
    URL resource = Thread.currentThread().getContextClassLoader().getResource(packageName);
    if (resource == null) {
      log.warn("Could not access " + packageName);
      return;
    }
    try {
      loadFile(new File(resource.toURI()), list, log);
    } catch (URISyntaxException e) {
      log.warn("Could not access " + packageName, e);
    }
  }

  private static void loadFile(File file, List<KnownUrlBuilder> list, Logger log) {
    // Taking the size before the walk lets the log line count everything added beneath this file;
    // a directory holding files with 3 and 2 rules logs 3, then 2, then 5.
    int size = list.size();
    if (file.isDirectory()) {
      for (File child : file.listFiles(ruleFileFilter))
        loadFile(child, list, log);
    } else {
      KnownUrlRuleReader reader = null;
      try {
        reader = new KnownUrlRuleReader(new FileReader(file));
        // readRule returns null once no further "rule {" line exists, which ends the loop.
        for (KnownUrlBuilder rule = reader.readRule(); rule != null; rule = reader.readRule())
          list.add(rule);
      } catch (IOException e) {
        log.warn("Failed to read known URL rules from " + file.getAbsolutePath(), e);
      } finally {
        // Close failures are ignored so they cannot hide rules already added to the list.
        if (reader != null)
          try {
            reader.close();
          } catch (IOException e) {
          }
      }
    }
    log.info("Read " + (list.size() - size) + " URL builder rules from " + file.getAbsolutePath());
  }

  private final BufferedReader reader;
  /**
   * Counts lines consumed so far, so error messages name the line where reading stopped.
   */
  private int lineNumber;

  KnownUrlRuleReader(Reader reader) {
    this.reader = new BufferedReader(reader);
  }

  KnownUrlBuilder readRule() throws IOException {
    //
    // If no more, return nothing.
    //

    String line = readLine();
    // Lines are not trimmed, so "rule {" must begin in the first column; text between rules is
    // skipped.
    while (line != null) {
      if (line.startsWith("rule {"))
        break;
      line = readLine();
    }
    if (line == null)
      return null;

    //
    // Read all fields of the found rule.
    //

    Map<String, String> map = new LinkedHashMap<String, String>();
    // End of input inside a rule is an error rather than an empty result.
    line = readNonNullLine();
    // Only a "}" in the first column ends a rule; an indented "}" has no colon and parseField
    // skips it.
    while (!line.startsWith("}")) {
      parseField(line, map);
      line = readNonNullLine();
    }

    //
    // Match for PatternQueryUrlBuilder
    //

    if (map.keySet().containsAll(patternKeys)) {
      // The copy keeps the builder's own fields in the map while the extra fields become the
      // context.
      Map<String, String> contextFields = new LinkedHashMap<String, String>(map);
      contextFields.keySet().removeAll(patternKeys);
      return new KnownUrlsImpl.PatternQueryUrlBuilder(map.get("name"), map.get("description"),
          KnownUrlContext.fromMap(contextFields), Pattern.compile(map.get("query")), map.get("url"), map.get("link"),
          map.get("example"));
    }

    //
    // Match for VerbatimQueryUrlBuilder
    //

    if (map.keySet().containsAll(constantKeys)) {
      Map<String, String> contextFields = new LinkedHashMap<String, String>(map);
      contextFields.keySet().removeAll(constantKeys);
      return new KnownUrlsImpl.VerbatimQueryUrlBuilder(map.get("name"), map.get("description"),
          KnownUrlContext.fromMap(contextFields), map.get("url"), map.get("link"), map.get("example"));
    }

    //
    // Match for ConstantUrlBuilder
    //

    if (map.keySet().containsAll(basicKeys)) {
      Map<String, String> contextFields = new LinkedHashMap<String, String>(map);
      contextFields.keySet().removeAll(basicKeys);
      return new KnownUrlsImpl.ConstantUrlBuilder(map.get("name"), map.get("description"),
          KnownUrlContext.fromMap(contextFields), map.get("url"), map.get("link"));
    }

    //
    // No match. Build an error message and throw it.
    //

    Set<String> matchKeys = new LinkedHashSet<String>(basicKeys);
    matchKeys.removeAll(map.keySet());
    throw new IOException("Expected fields not present in rule at line " + lineNumber + ": " + matchKeys);
  }

  private String readLine() throws IOException {
    String result = reader.readLine();
    if (result != null)
      lineNumber++;
    return result;
  }

  private String readNonNullLine() throws IOException {
    String result = readLine();
    if (result == null)
      throw new IOException("Unexpected end of file at line " + lineNumber);
    return result;
  }

  private void parseField(String line, Map<String, String> map) {
    int index = line.indexOf(':');
    if (0 <= index) {
      String key = line.substring(0, index).trim();
      String value = line.substring(index + 1).trim();
      map.put(key, value);
    }
  }

  private void close() throws IOException {
    reader.close();
  }
}
