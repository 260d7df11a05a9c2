package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.clc.base.util.ZstdNativeLibrariesEnforcer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * This class contains the gene ontology database.<br>
 * The database is read from the file at PATH_TO_GENE_ONTOLOGY_FILE.<br>
 */

public class GeneOntologyDB {

	public static final String UNKNOWN_GO_TERM_NAME = "- No description available -";

	/**
	 * Set once during class initialization and never replaced. Outer keys are "P", "C" and "F";
	 * inner keys are GO ids without the "GO:" prefix, e.g. "0008150".
	 */
	private static Map<String, Map<String, Ontology>> geneOntologyMaps = null;

	/**
	 * 
	 * @return a map from namespace ("P", "C" or "F") to a map with GO id as key and the Ontology as value.
	 */
	public static synchronized Map<String, Map<String, Ontology>> getGeneOntologyMap() {
		return geneOntologyMaps;
	}

	/**
	 * Get a map of all GO terms mapped to their names.
	 *
	 * @return a map of all GO terms mapped to their names.
	 */
	public static Map<String, String> getNames() {
		// Namespaces are merged into one map. If an id occurs in more than one namespace, the name
		// put last wins.
		Map<String, String> allNames = new HashMap<>();
		for (Map<String, Ontology> map : GeneOntologyDB.getGeneOntologyMap().values()) {
			map.forEach((id, ontology) -> allNames.put(id, ontology.getName()));
		}

		return Collections.unmodifiableMap(allNames);
	}
	
	/**
	 * Search through all namespaces for each term in {@code input}. If the current term does not exist in any of the namespaces, it is simply included
	 * in the returned set. Returns a set containing all terms in {@code input} as well as their GO-ancestors.
	 * 
	 * @return a set containing the input terms as well as their ancestors in the GO-tree.
	 */
	public static Set<String> includeAncestors(Collection<String> input) {
		// Input terms must use the prefix-free id form used as map keys, and ancestors come back
		// in that form too. A term found in no namespace is still returned, just without
		// ancestors.
		Collection<Map<String, Ontology>> maps = GeneOntologyDB.getGeneOntologyMap().values();
		Set<String> output = new HashSet<>(input);

		for (String term : input) {
			for (Map<String, Ontology> map : maps) {
				if (map.containsKey(term)) {
					output.addAll(map.get(term).getAncestorsAsStringSet());
				}
			}
		}

		return output;
	}
	
	/**
	 * This class handles Gene Ontologies
	 *
	 */
	public static class Ontology {
		private final String name; // Human readable name of the GO term
		private final String goID; // GO id of the term
		private final String definition;
		private Set<Ontology> parents = new HashSet<>();
		private volatile Set<Ontology> cachedAncestors = null;

		private Ontology(String goID, String name, String definition) {
			assert name != null;
			assert !name.isEmpty();
			this.name = name;
			this.definition = definition;
			this.goID = goID;
		}

		/**
		 * Gets the GO ids of the transitive closure of parents
		 *
		 * @return GO ids of all ancestors
		 */
		private Set<String> getAncestorsAsStringSet() {
			return this.getAncestors().stream().map((o) -> o.goID).collect(Collectors.toSet());
		}

		/**
		 * Concurrent callers may each compute the set, but they produce the same contents, so the
		 * volatile write is harmless either way.
		 */
		private Set<Ontology> getAncestors() {
			if (cachedAncestors == null) {
				cachedAncestors = Collections.unmodifiableSet(calculateAncestors());
			}

			return cachedAncestors;
		}

		/**
		 * Each parent's own cache is filled on the way up, so the closure depends on the is_a
		 * links forming no cycle.
		 */
		private Set<Ontology> calculateAncestors() {
			Set<Ontology> ancestors = new HashSet<>(parents);
			parents.forEach((parent) -> ancestors.addAll(parent.getAncestors()));
			return ancestors;
		}

		/**
		 * Gets the human readable name for the ontology
		 *
		 * @return Human readable name
		 */
		public String getName() {
			return name;
		}

		/**
		 * The definition of this term.
		 *
		 * @return the definition
		 */
		public String getDefinition() {
			return definition;
		}
	}

	static final String PATH_TO_GENE_ONTOLOGY_FILE = "gene_ontology/go-basic-2016-11-20.obo.zst";
	private static final Pattern IS_A_PATTERN = Pattern.compile("is_a:\\s+GO:(\\d+).*");
	static {
		// A missing or unreadable file surfaces as an error from class initialization, and the
		// class stays unusable for the rest of the run.
		try {
			setGeneOntologyMaps(PATH_TO_GENE_ONTOLOGY_FILE);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void setGeneOntologyMaps(String pathToFile) throws IOException {
		final Map<String, Map<String, Ontology>> tempMap = new HashMap<>();
		final Map<String, List<String>> parents = new HashMap<>();
		final Map<String, Ontology> biologicalProcessGOmap = new HashMap<>();
		final Map<String, Ontology> molecularFunctionGOmap = new HashMap<>();
		final Map<String, Ontology> cellularComponentGOmap = new HashMap<>();
		// Lookup order is the installed data directory, then an api-clc-base data folder one or
		// two levels above the working directory.
		File goFile = new File(ProgramInfo.getDataDir(), pathToFile);
		if (!goFile.exists()) {
			goFile = new File("../api-clc-base/data/" + pathToFile);
		}
		if (!goFile.exists()) {
			goFile = new File("../../api-clc-base/data/" + pathToFile);
		}
		try (BufferedReader bf = new BufferedReader(new InputStreamReader(ZstdNativeLibrariesEnforcer.createInputStreamNoFinalizer(new FileInputStream(goFile))))) {
			String line;
			// skip the header up to the first [Term]
			for (line = null; line == null || !line.trim().equalsIgnoreCase("[Term]"); line = bf.readLine())
				;
			while (line != null) {
				if (line.trim().equalsIgnoreCase("[Term]")) {
					// The id, name and namespace lines must follow "[Term]" directly and in that
					// order. Prefixes are stripped, so "id: GO:0008150" gives the key "0008150".
					String id = bf.readLine().replace("id: GO:", "");
					String geneName = bf.readLine().replace("name: ", "");
					String nameSpace = bf.readLine();
					line = bf.readLine();
					while (line != null && !line.contains("[Term]")) {
						// A term is stored only if its stanza has a "def:" line. Its is_a links
						// are still recorded without one.
						if (line.startsWith("def:")) {
							String definition = line;
							Ontology ontology = new Ontology(id, geneName, definition.replace("def: ", ""));
							// Namespace lines such as "namespace: biological_process" are matched
							// by substring.
							if (nameSpace.contains("process")) {
								biologicalProcessGOmap.put(id, ontology);
							} else if (nameSpace.contains("component")) {
								cellularComponentGOmap.put(id, ontology);
							} else if (nameSpace.contains("function")) {
								molecularFunctionGOmap.put(id, ontology);
							}
						}

						// The parent id is captured without "GO:" so it matches the stored keys.
						Matcher m = IS_A_PATTERN.matcher(line);
						if (m.matches()) {
							String parent = m.group(1);
							if (!parents.containsKey(id)) {
								parents.put(id, new ArrayList<>());
							}
							parents.get(id).add(parent);
						}

						line = bf.readLine();
					}
				}
			}

			tempMap.put("P", Collections.unmodifiableMap(biologicalProcessGOmap));
			tempMap.put("C", Collections.unmodifiableMap(cellularComponentGOmap));
			tempMap.put("F", Collections.unmodifiableMap(molecularFunctionGOmap));
			// Links are attached only after every term is read, because a parent may appear later
			// in the file than its child.
			addParentInformation(tempMap, parents);
			geneOntologyMaps = Collections.unmodifiableMap(tempMap);
		}
	}

	private static void addParentInformation(Map<String, Map<String, Ontology>> tempMap, Map<String, List<String>> parents) {
		for (Map<String, Ontology> map : tempMap.values()) {
			for (Map.Entry<String, Ontology> entry : map.entrySet()) {
				String name = entry.getKey();
				Ontology ontology = entry.getValue();
				if (parents.containsKey(name)) {
					// Parents are expected to be assigned only once per term.
					assert (ontology.parents.isEmpty());
					for (String parent : parents.get(name)) {
						// Parents are looked up only in the child's own namespace.
						assert (map.containsKey(parent));
						Ontology parentOntology = map.get(parent);
						ontology.parents.add(parentOntology);
					}
				}

			}
		}
	}

}
