package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Accessor class for retrieving {@link SequenceCutter}s. It works with a singleton class for the actual parsing
 * of the Rebase files, and has delegate methods to retrieve the cutters from the database (wrapping
 * access to any SequenceCutter maps within this class).
 */
public final class SequenceCutterDB {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "Enzymes");
	static EnzymeRessourcesProvider enzymeRessourcesProvider;
	static SequenceCutterMapHolder sequenceCutterMapHolder;

	public static final String CUTTER_MAP_KEY = "cutterMapKey";
	public static final String CUTTER_CUSTOM_FILE = "link_emboss_e_custom";
	public static final String POPULARITY_MAP_KEY = "popularityMapKey";
	public static final String POPULARITY_CUSTOM_FILE = "enzymehits_custom.txt";
	public static final String SUPPLIERS_MAP_KEY = "supplierMapKey";
	public static final String SUPPLIERS_CUSTOM_FILE = "link_emboss_s_custom";
	public static final String EXTRA_INFO_MAP_KEY = "extrainfoMapKey";
	public static final String EXTRA_INFO_CUSTOM_KEY = "link_emboss_r_custom";
	public static final String STARACTIVITY_MAP_KEY = "staractivityMapKey";
	public static final String STARACTIVITY_CUSTOM_FILE = "enzymestaractivity_custom.txt";

	/**
	 * Lazily builds the single holder. It is synchronized so that concurrent first callers share
	 * one parse.
	 */
	private static synchronized SequenceCutterMapHolder getSequenceCutterMapHolder() {
		if (sequenceCutterMapHolder == null) {
			sequenceCutterMapHolder = new SequenceCutterMapHolder();
		}
		return sequenceCutterMapHolder;
	}

	/**
	 * Returns the SequenceCutter that has the specified Name. If no SequenceCutter with the wanted name
	 * is found, null is returned.
	 */
	public static SequenceCutter getSequenceCutter(String name) {
		// Lookup is by exact, case-sensitive name.
		return getSequenceCutterMapHolder().sequenceCutterMap.get(name);
	}
	
	/**
	 * Returns an array containing all of the SequenceCutters with name's matching the String
	 * objects in names.
	 * 
	 * @param names String array containg the names that are to be matched
	 * @return Array containing the SequenceCutters with matching names
	 */
	public static SequenceCutter[] getSequenceCutters(String[] names) {
		SequenceCutter[] sc = new SequenceCutter[names.length];
		boolean hasNull = false;
		for (int i = 0; i < sc.length; i++) {
			sc[i] = getSequenceCutter(names[i]);
			if (sc[i] == null) {
				hasNull = true;
			}
		}

		// Misses are removed, so the result can be shorter than names, and index i need not match
		// names[i].
		if (hasNull) {
			//there were some misses so no nulls in the returned array
			sc = (SequenceCutter[])ArrayTools.removeNulls(sc);
		}
		
		return sc;
	}
	
	/**
	 * Returns an array containing all of the SequenceCutters in the
	 * Enzymes database.
	 * 
	 * @return Array containing all of the SequenceCutters in the Enzymes database.
	 */
	public static SequenceCutter[] getAllSequenceCutters() {
		return getSequenceCutters(0);
	}
	
	/**
	 * Returns an array containing all of the SequenceCutters having Patterns with length or longer
	 * than minLength.
	 * 
	 * @return Array containing all of the SequenceCutters having Patterns with length or longer
	 * 	than minLength.
	 */
	public static SequenceCutter[] getSequenceCutters (int minLength) {
		Map<String, SequenceCutter> map = getSequenceCutterMapHolder().sequenceCutterMap;
		List<SequenceCutter> candidates = new ArrayList<SequenceCutter>();

		for (SequenceCutter sc : map.values()) {
			// A minLength of 0 or below returns every cutter, in map order.
			if (minLength <= sc.getPattern().length()) {
				candidates.add(sc);
			}
		}

		return (SequenceCutter[])candidates.toArray(new SequenceCutter[candidates.size()]);
	}
	
	/**
	 * Returns an array containing all of the SequenceCutters meeting the specified
	 * criteria. If no SequenceCutters meet minLength, then a clean (0 length) array is returned.
	 * 
	 * @param minLength returned cutters will have a Pattern with length >= minLength
	 * @param blunt returned cutters will be able to yield blunt ends
	 * @param three returned cutters will be able to yield 3' overhangs
	 * @param five returned cutters will be able to yield 5' overhangs
	 * @return Array containing the SequenceCutters meeting the minLength and end requirements.
	 */
	public static SequenceCutter[] getSequenceCutters (int minLength, boolean blunt, boolean three, boolean five) {
		Map<String, SequenceCutter> map = getSequenceCutterMapHolder().sequenceCutterMap;
		List<SequenceCutter> candidates = new ArrayList<SequenceCutter>();
		
		for (SequenceCutter sc : map.values()) {
			// A cutter qualifies by length and by any requested end type. With all three flags
			// false the result is empty.
			if ((minLength <= sc.getPattern().length()) && 
				((blunt && sc.canYieldBluntEnd()) || (three && sc.canYield3Overhang()) || (five && sc.canYield5Overhang()))) {
				candidates.add(sc);
			}
		}
		
		return (SequenceCutter[])candidates.toArray(new SequenceCutter[candidates.size()]);
	}
	
	/**
	 * Parses the enzyme definitions of the given resources into <i>map</i>, mapping
	 * <<i>enzymeName</i>> Strings to their corresponding <<i>SequenceCutter</i>> objects.
	 */
	private static void initSequenceCutterMap(Map<String, SequenceCutter> map, List<URL> urls) throws IOException {
		boolean has_sequence = false;
		int no_cuts = 0;
		int not_once = 0;

		for (final URL url : urls) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			try {
				StreamTokenizer tokens;
				int token;

				tokens = new StreamTokenizer(reader);
				// Numbers arrive as TT_NUMBER doubles. With EOL significant, every line ends with
				// TT_EOL, even after a '#' comment, and that token closes a record.
				tokens.parseNumbers();
				tokens.eolIsSignificant(true);
				tokens.commentChar('#');

				String sequenceName = null;
				String restrictionSite = null;
				List<Integer> forward_cuts= new ArrayList<Integer>(), reverse_cuts = new ArrayList<Integer>();
				int which_element = 0, cut_count = 0;

				token = tokens.nextToken();
				while (token != StreamTokenizer.TT_EOF) {
					switch (token) {
						case StreamTokenizer.TT_EOL:
							if (!has_sequence) break;	//was a blank line or comment
							// A line with at least one word ends a record here. The enzyme is
							// stored only when it declares 2 cuts and has exactly one nonzero cut
							// per strand; every other record is only counted for the log. A name
							// already present, for example from the bundled file, is replaced by a
							// later URL.
							if (cut_count == 0) {
								no_cuts++;
							} else if (cut_count == 2 && forward_cuts.size() == 1 && reverse_cuts.size() == 1) {
								map.put(sequenceName, makeSequenceCutter(sequenceName, restrictionSite, forward_cuts, reverse_cuts, cut_count));
							} else {
								not_once++;
							}
							reverse_cuts.clear();
							forward_cuts.clear();
							which_element = 0;
							break;

						case StreamTokenizer.TT_WORD:
							has_sequence = true;
							// The first word is the enzyme name and the second the recognition
							// site, stored in lower case. Later words only advance the index.
							if (which_element == 0) {
								sequenceName = tokens.sval;
							} else if  (which_element == 1) {
								restrictionSite = tokens.sval.toLowerCase();
							}
							which_element++;
							break;

						case StreamTokenizer.TT_NUMBER:
							int cut = (int)Math.round(tokens.nval);
							// Tokens from index 5 on are cut positions. Odd indices go to the
							// forward strand and even ones to the reverse, so numbers 1 and 5 at
							// indices 5 and 6 give forward cut 1 and reverse cut 5. A zero means
							// no cut and is dropped. A negative cut is shifted up by one, so -3 is
							// stored as -2.
							if (which_element >= 5) {
								// cuts alternate between the forward (odd) and reverse (even) strand
								if ((which_element % 2) == 0) {
									if (cut != 0) {
										reverse_cuts.add(Integer.valueOf(cut + (cut < 0 ? 1 : 0)));
									}
								} else {
									if (cut != 0) {
										forward_cuts.add(Integer.valueOf(cut + (cut < 0 ? 1 : 0)));
									}
								}
							} else if (which_element == 3) {
								// The number at index 3 is the count of cuts the record declares.
								cut_count = cut;
							}
							which_element++;
							break;

						default:
							//don't care
							break;
					}

					//read next token
					token = tokens.nextToken();
				}

				// The counters and map size are cumulative, so the totals logged after the second
				// URL include the first.
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Loaded %,d restriction enzymes", map.size()));
					if (0 < no_cuts) {
						LOGGER.info(String.format("Ignored %,d restriction enzymes with no defined cuts", no_cuts));
					}
					if (0 < not_once) {
						LOGGER.info(String.format("Ignored %,d other restriction enzymes not cutting once on each strand", not_once));
					}
				}
			} catch (Exception e) {
				// A parse error abandons only the rest of this URL. Enzymes already put stay in
				// the map, and the next URL is still read.
				LOGGER.error("Failed to parse custom SequenceCutterMap",e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
	}
	
	/**
	 * Returns a list of {@link SequenceCutter}s believed to be compatible with the supplied {@link SequenceCutter}.
	 * Compatible is defined as having an overhang of the same type and length whose symbols can match
	 * the overhang of the supplied {@link SequenceCutter}.
	 * 
	 * @param sc
	 * @return A List containing all SequenceCutters which would be compatible with <i>sc</i>.
	 */
	public static List<SequenceCutter> getCompatibleCutters(SequenceCutter sc) {
		final Map<SequenceCutter, List<SequenceCutter>> cutterMap = getSequenceCutterMapHolder().compatibleByCutterMap;
		List<SequenceCutter> list = cutterMap.get(sc);
		// Returns the stored list itself, not a copy. The empty list is immutable.
		if (list == null) return Collections.<SequenceCutter>emptyList();
		return list;
	}
	
	/**
	 * Returns a list of {@link SequenceCutter}s believed to be compatible with the supplied overhang pattern.
	 * Compatible is defined as having an overhang whose symbols can match the supplied pattern.
	 * 
	 * @param sc
	 * @return A List containing all SequenceCutters which would be compatible with <i>sc</i>.
	 */
	public static List<SequenceCutter> getCompatibleCutters(String sc) {
		final Map<String, List<SequenceCutter>> cutterMap = getSequenceCutterMapHolder().compatibleByPatternMap;
		// Keys are lower-case overhangs, so case is ignored, but the pattern must equal a stored
		// overhang exactly; ambiguous symbols are not expanded here.
		List<SequenceCutter> list = cutterMap.get(sc.toLowerCase());
		if (list == null) return Collections.<SequenceCutter>emptyList();
		return list;
	}
	
	/**
	 * Initializes the maps used to determine if two given SequenceCutters are
	 * compatible (i.e. any combination of the ambiguous symbols in the two overhangs
	 * matches).
	 */
	private static void initCompatibleEnds(Collection<SequenceCutter> cutters, Map<Integer, List<SequenceCutter>> overhangs,
			Map<SequenceCutter, List<SequenceCutter>> compatibleByCutterMap, Map<String, List<SequenceCutter>> compatibleByPatternMap) {
		final Alphabet a = AlphabetTools.getDnaAlphabet();
		// Iterate through all cutters which has a non NA overhang
		for (final SequenceCutter col : cutters) {
			final String overhang = col.getOverhang();
			// The "<NA>" overhang is skipped, so such cutters get no entries in either map.
			if (overhang.equals("<NA>")) continue;
			final byte[] overhangBytes = AlphabetTools.convertToBytes(overhang, a);
			final String lower = overhang.toLowerCase();
			// Only the first cutter seen with a given lower-case overhang fills the pattern map,
			// so later cutters sharing that overhang do not add the same entries again.
			final boolean isNewKey = !compatibleByPatternMap.containsKey(lower);

			// Get the overhang type
			final String overhangType = col.getOverhangType();
			// Iterate all cutters with same length overhangs
			final List<SequenceCutter> sameLength = overhangs.get(overhang.length());
			// No cutter has an overhang of this length, so there is nothing to compare with.
			if (sameLength == null) continue;
			final int sameLengthSize = sameLength.size();
			outer:
			for (int j = 0; j < sameLengthSize; j++) {
				final SequenceCutter row = sameLength.get(j);
				// Ignore cutters with the wrong overhang type (3', 5', blunt)
				if (!overhangType.equals(row.getOverhangType())) continue;
				// Two overhangs match when, at every position, one symbol includes the other in
				// the DNA alphabet, so an ambiguous symbol matches each base it covers. A cutter
				// whose overhang was set in calculateOverhangs is in this list itself, so it lists
				// itself as compatible.
				final byte[] otherOverhangBytes = AlphabetTools.convertToBytes(row.getOverhang(), a);
				// Go through each symbol in pattern
				for (int k = 0; k < overhangBytes.length; k++) {
					// Check if either symbol includes the other
					if (!(a.gte(overhangBytes[k], otherOverhangBytes[k]) ||
						a.gte(otherOverhangBytes[k], overhangBytes[k]))) {
						// Cutters are not compatible
						continue outer;
					}
				}
				// They are compatible
				List<SequenceCutter> list = compatibleByCutterMap.get(col);
				if (list == null) {
					list = new ArrayList<SequenceCutter>();
					compatibleByCutterMap.put(col, list);
				}
				list.add(row);
				if (isNewKey) {
					list = compatibleByPatternMap.get(lower);
					if (list == null) {
						list = new ArrayList<SequenceCutter>();
						compatibleByPatternMap.put(lower, list);
					}
					list.add(row);
				}
			}
		}
	}

	/**
	 * Calculates all overhangs and returns a map with length mapped to all cutters having
	 * an overhang of that length
	 */
	private static Map<Integer, List<SequenceCutter>> calculateOverhangs(Collection<SequenceCutter> c) {
		Map<Integer, List<SequenceCutter>> map = new LinkedHashMap<Integer, List<SequenceCutter>>();
		//Check all cutters which the definition is OK
		for (final SequenceCutter sc : c) {
			final String pattern = sc.getPattern();
			// A cutter gets an overhang only if every cut lies within 0 to the pattern length. The
			// | operators evaluate all four checks but give the same result as ||.
			if (! (
				sc.getMinMinusPosition() < 0 | sc.getMinPlusPosition() < 0
				| sc.getMaxMinusPosition() > pattern.length()
				| sc.getMaxPlusPosition() > pattern.length()
			)) {
				// Record the overhang of each cut
				for (int i = 0; i < sc.getCutsOnPlusStrand().length; i++) {
					// The overhang is the part of the pattern between the two strand cuts. With
					// pattern "gaattc", plus cut 1 and minus cut 5, it is substring(1, 5) =
					// "aatt", listed under length 4. Equal cuts give "" under key 0.
					final String overhang = pattern.substring(Math.min(sc.getCutsOnMinusStrand()[i], sc.getCutsOnPlusStrand()[i]),
						Math.max(sc.getCutsOnMinusStrand()[i], sc.getCutsOnPlusStrand()[i]));
					sc.setOverhang(overhang);
					List<SequenceCutter> list = map.get(overhang.length());
					if (list == null) {
						list = new ArrayList<SequenceCutter>();
						map.put(overhang.length(), list);
					}
					list.add(sc);
				}
			}
		}
		return map;
	}

	private static void initSupplierMap(Map<String, String> map, List<URL> urls) throws IOException {
		for (final URL url : urls) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
				String line = reader.readLine();
				while (line != null) {
					if (line.trim().equals("")) {
						//ignore blank lines
					} else if (line.startsWith("#")) {
						//ignore comments
					} else {
						// Each data line is a one-character code followed by the supplier name, so
						// "X  Some Supplier" maps "X" to "Some Supplier". A code repeated in a
						// later file replaces the earlier name.
						String code = line.trim();
						String supplier = code.substring(1).trim();
		
						//key is the first character
						map.put((code.substring(0, 1)).trim(), supplier);
					}
					line = reader.readLine();
				}
			} catch (Exception e) {
				LOGGER.error("Failed to parse custom SupplierMap", e);
			}
		}
	}

	private static void initExtraInfo(Map<String, SequenceCutter> sequenceCutterMap, 
		Map<String, String> supplierMap, List<URL> urls) throws IOException {
		// Records are runs of lines ended by "//": name, organism, isoschizomers, methylation,
		// source and supplier codes, in that order. The first line of each file is skipped.
		String line, sequenceName = "", organism = "", source = "", isOslates = "";
		List<String> suppliers = new ArrayList<String>();
		int methylation_3 = 0, methylated_base_3 = 0, methylated_base_5 = 0, methylation_5 = 0;

		for (final URL url : urls) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

				// ignore first line
				reader.readLine(); 
				// skip all comment lines
				line = reader.readLine();
				while (line != null && line.startsWith("#")) {
					line = reader.readLine();
				}
				
				while (line != null) {
					int which_element = 1;
					while (!line.startsWith("//")) {
						String entry = line.trim();
		
						// assume elements of record are always in the same order
						if (which_element == 1) {
							sequenceName = entry;
						} else if (which_element == 2) {
							organism = entry;
						} else if (which_element == 3) {
							isOslates = entry;
						} else if (which_element == 4) {
							if (StringTools.isNotEmpty(entry)) {
								String methylatedBase;
								// A methylation entry such as "2(5)" gives base 2 and value 5. A
								// leading "?" leaves the base at 0 but still reads the value. An
								// entry after the comma sets the 3' pair the same way.
								String [] sa = entry.split(",");
		
								// take the first base modified( ?, 5' or 3' )
								methylatedBase = sa[0];
								String [] smb = methylatedBase.split("\\(");
								smb[1] = smb[1].replace(')',' ');
								smb[1] = smb[1].trim();
								if (!smb[0].startsWith("?")) {
									methylated_base_5 = Integer.parseInt(smb[0]);
								}
								methylation_5 = Integer.parseInt(smb[1]);
		
								//if exists and may bind to another base modified (3'), take it
								if (sa.length > 1 ) {
									methylatedBase = sa[1];
									smb = methylatedBase.split("\\(");
									smb[1] = smb[1].replace(')',' ');
									smb[1] = smb[1].trim();
									if (!smb[0].startsWith("?")) {
										methylated_base_3 = Integer.parseInt(smb[0].trim());
									}
									methylation_3 = Integer.parseInt(smb[1]);
								}
							}
						} else if (which_element == 5) {
							source = entry;
						} else if (which_element == 6) {
							if (0 < entry.length()) {
								// process suppliers
								for (int k = 0; k < entry.length(); k++) {
									// Each character of the entry is one supplier code, looked up
									// in the supplier map.
									String code = String.valueOf(entry.charAt(k));
									String supplier = supplierMap.get(code);
									suppliers.add(supplier);
								}
							}
						}

						// next line
						line = reader.readLine();
		
						if (line == null) break;

						// Later lines are trimmed, so an indented "//" still ends the record.
						line = line.trim();
		
						which_element++;
					}
		
					// get the sequence cutter
					SequenceCutter sc = sequenceCutterMap.get(sequenceName);
					if (sc != null) {
						sc.setOrganism(organism);
						sc.setSource(source);
						sc.setIsos(isOslates);
						sc.setSuppliers(suppliers);
						suppliers.clear();
						sc.setMethylation_3(methylated_base_3, methylation_3);
						sc.setMethylation_5(methylated_base_5, methylation_5);
					}
					// Methylation values are reset so they do not carry into the next record.
					methylated_base_5 = methylated_base_3 = methylation_3 = methylation_5 = 0;

					line = reader.readLine();
					if (line == null) break;
				}
			} catch (Exception e) {
				LOGGER.error("Failed to parse custom ExtraInfoMap", e);
			}
		}
	}

	private static void initPopularity(Map<String, SequenceCutter> map, List<URL> urls) throws IOException {
		for (final URL url : urls) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
				String line = reader.readLine();
				List<NameAndPop> withPop = new ArrayList<NameAndPop>();
				while (line != null) {
					if (line.trim().equals("")) {
						//ignore blank lines
					} else {
						// Each line is a name and a count separated by whitespace. A line without
						// a numeric second field throws and discards the whole file, since ranks
						// are applied only after reading.
						String[] segments = line.split("\\s+");
						int pop = Integer.parseInt(segments[1]);
						withPop.add(new NameAndPop(segments[0], pop));
					}
					line = reader.readLine();
				}
				// Sorts by descending count. The sort is stable, so equal counts keep their file
				// order.
				Collections.sort(withPop);
				int rank = 0;
				for (final NameAndPop nameAndPop : withPop) {
					SequenceCutter sc = map.get(nameAndPop.name);
					if (sc != null) {
						// Ranks 0 to 9 get 5, 10 to 19 get 4, 20 to 49 get 3 and 50 to 99 get 2;
						// lower-ranked cutters keep their earlier popularity. Each URL ranks from
						// 0 again, so a custom file can overwrite values set by the bundled file.
						if (rank < 10) {
							sc.setPopularity(5);
						} else if (rank < 20) {
							sc.setPopularity(4);
						} else if (rank < 50) {
							sc.setPopularity(3);
						} else if (rank < 100) {
							sc.setPopularity(2);
						}
						//only those entered in the DB get ranks (otherwise
						//ranks are skipped...)
						rank++;
					}
				}
			} catch (Exception e) {
				LOGGER.error("Failed to parse custom PopularityMap", e);
			}
		}
	}

	private static void initStarActivity(Map<String, SequenceCutter> map, Map<String, String> supplierMap, List<URL> urls) throws IOException {
		for (final URL url : urls) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
				String line = reader.readLine();
				SequenceCutter sc = null;
				String enterLine = Platform.getLineSeparator();
		
				while (line != null) {
					// A "<1>" line names an enzyme and marks it as having star activity.
					if (line.indexOf("<1>") != -1) {
						String sequenceName = line.split("<1>")[1].trim();
						sc = map.get(sequenceName);
		
						if (sc != null) {
							sc.setStarActivity("Yes");
						}
					}
		
					// A "<5>" line starts the references, which continue over the following lines
					// until one containing "<>". The loop then re-examines that line instead of
					// reading past it.
					if (line.indexOf("<5>") != -1) {
						StringBuffer refBuffer = new StringBuffer();
						String refs = line.split("<5>")[1].trim();
						refBuffer.append(refs);
		
						line = reader.readLine();
						while (line != null && line.indexOf("<>") == -1) {
							// Each continuation line is followed by "; " and the platform line
							// separator; the first reference line is not.
							refBuffer.append(line +"; " + enterLine);
							line = reader.readLine();
						}
		
						if (sc != null) {
							sc.setStarActivityReferences(refBuffer.toString());
							// Clearing the cutter keeps a later "<5>" block without its own "<1>"
							// from being attached to this enzyme.
							sc = null;
						}
					} else {
						line = reader.readLine();
					}
				}
			} catch (Exception e) {
				LOGGER.error("Failed to parse custom SequenceCutterMap", e);
			}
		}
	}

	private static SequenceCutter makeSequenceCutter(String sequenceName, String restrictionSite,
		List<Integer> forward_cuts, List<Integer> reverse_cuts, int cut_count) {
		int [] forward = new int[forward_cuts.size()];
		int [] reverse = new int[reverse_cuts.size()];

		for (int i = 0; i < forward.length; i++) {
			forward[i] = forward_cuts.get(i).intValue();
		}
		for (int i = 0; i < reverse.length; i++) {
			reverse[i] = reverse_cuts.get(i).intValue();
		}

		final SequenceCutter dc = new SequenceCutter(sequenceName, restrictionSite, forward, reverse, cut_count);
		return dc;
	}

	private static final class SequenceCutterMapHolder {
		final Map<String, SequenceCutter> sequenceCutterMap = new LinkedHashMap<String, SequenceCutter>();
		final Map<SequenceCutter, List<SequenceCutter>> compatibleByCutterMap = new LinkedHashMap<SequenceCutter, List<SequenceCutter>>();
		final Map<String, List<SequenceCutter>> compatibleByPatternMap = new LinkedHashMap<String, List<SequenceCutter>>();

		/**
		 * Builds all tables once. The cutter map is loaded first because the other files only
		 * annotate names already in it. Suppliers come before extra info, which turns supplier
		 * codes into names. Overhangs and compatibility are computed last, from the full set.
		 */
		private SequenceCutterMapHolder() {
			// A provider assigned to the static field before the first lookup is used instead of
			// the file-based one. Later assignments have no effect, since the holder is built only
			// once.
			if (enzymeRessourcesProvider == null) {
				enzymeRessourcesProvider = new EnzymeRessourcesProviderImplementation();
			}
			try {
				initSequenceCutterMap(sequenceCutterMap, enzymeRessourcesProvider.getEnzymeResources().get(CUTTER_MAP_KEY));
			} catch (IOException e) {
				LOGGER.error("", e);
			}

			try {
				initPopularity(sequenceCutterMap, enzymeRessourcesProvider.getEnzymeResources().get(POPULARITY_MAP_KEY));
			} catch (IOException e) {
				LOGGER.error("", e);
			}
			
			final Map<String, String> supplierMap = new LinkedHashMap<String, String>();
			try {
				initSupplierMap(supplierMap, enzymeRessourcesProvider.getEnzymeResources().get(SUPPLIERS_MAP_KEY));
			} catch (IOException e) {
				LOGGER.error("", e);
			}

			try {
				initExtraInfo(sequenceCutterMap, supplierMap, enzymeRessourcesProvider.getEnzymeResources().get(EXTRA_INFO_MAP_KEY));
			} catch (IOException e) {
				LOGGER.error("", e);
			}
			
			try {
				initStarActivity(sequenceCutterMap, supplierMap, enzymeRessourcesProvider.getEnzymeResources().get(STARACTIVITY_MAP_KEY));
			} catch (IOException e) {
				LOGGER.error("", e);
			}
			
			final Collection<SequenceCutter> c = sequenceCutterMap.values();
			final Map<Integer, List<SequenceCutter>> map = calculateOverhangs(c);
			initCompatibleEnds(c, map, compatibleByCutterMap, compatibleByPatternMap);
		}
	}

	interface EnzymeRessourcesProvider {
		Map<String, List<URL>> getEnzymeResources();
	}

	private static final  class EnzymeRessourcesProviderImplementation implements EnzymeRessourcesProvider {

		private URL verifyFile(File file) {
			// Custom files are optional: a missing one is skipped silently, while a path that
			// exists but cannot be used is logged.
			if (!file.exists()) {
				return null;
			} else if (!file.isFile()) {
				LOGGER.error("'" + file.getPath() + "' is not a file");
				return null;
			} else if (!file.canRead()) {
				LOGGER.error("Custom file " + file.getName() + " exists, but is not readable");
				return null;
			}
			try {
				return file.toURI().toURL();
			} catch (MalformedURLException e) {
				LOGGER.error(file.getName() + " exists, but a valid URL could not be extracted '", e);
				return null;
			}
		}

		@Override
        public Map<String, List<URL>> getEnzymeResources(){
			final Map<String, List<URL>> resources = new HashMap<String, List<URL>>();
			final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			final String root = PersistenceFactory.getLocalSettingsManager().getSettingsPath();
			// Cutter map
			final List<URL> cutterMap = new ArrayList<URL>();
			// The bundled resource always comes first and the custom file from the settings folder
			// second. Custom entries are therefore read later and replace bundled ones with the
			// same key.
			cutterMap.add(classLoader.getResource("restriction/link_emboss_e"));
			final URL cutterCustomMap = verifyFile(new File(root + File.separator + "rebase" + File.separator + CUTTER_CUSTOM_FILE));
			if (cutterCustomMap != null) {
				cutterMap.add(cutterCustomMap);
			}
			resources.put(CUTTER_MAP_KEY, cutterMap);
			// Popularity map
			final List<URL> popularityMap = new ArrayList<URL>();
			popularityMap.add(classLoader.getResource("restriction/enzymehits.txt"));
			final URL popularityCustomMap = verifyFile(new File(root + File.separator + "rebase" + File.separator + POPULARITY_CUSTOM_FILE));
			if (popularityCustomMap != null) {
				popularityMap.add(popularityCustomMap);
			}
			resources.put(POPULARITY_MAP_KEY, popularityMap);
			// Suppliers map
			final List<URL> supplierMap = new ArrayList<URL>();
			supplierMap.add(classLoader.getResource("restriction/link_emboss_s"));
			final URL supplierCustomMap = verifyFile(new File(root + File.separator + "rebase" + File.separator + SUPPLIERS_CUSTOM_FILE));
			if (supplierCustomMap != null) {
				supplierMap.add(supplierCustomMap);
			}
			resources.put(SUPPLIERS_MAP_KEY, supplierMap);
			// Extra info map
			final List<URL> extraInfoMap = new ArrayList<URL>();
			extraInfoMap.add(classLoader.getResource("restriction/link_emboss_r"));
			final URL extraInfoCustomMap = verifyFile(new File(root + File.separator + "rebase" + File.separator + EXTRA_INFO_CUSTOM_KEY));
			if (extraInfoCustomMap != null) {
				extraInfoMap.add(extraInfoCustomMap);
			}
			resources.put(EXTRA_INFO_MAP_KEY, extraInfoMap);
			// Star activity map
			final List<URL> extraStarActivityMap = new ArrayList<URL>();
			extraStarActivityMap.add(classLoader.getResource("restriction/enzymestaractivity.txt"));
			final URL extraStarActivityCustomMap = verifyFile(new File(root + File.separator + "rebase" + File.separator + STARACTIVITY_CUSTOM_FILE));
			if (extraStarActivityCustomMap != null) {
				extraStarActivityMap.add(extraStarActivityCustomMap);
			}
			resources.put(STARACTIVITY_MAP_KEY, extraStarActivityMap);

			return resources;
		}
	}

	private static final class NameAndPop implements Comparable<NameAndPop> {

		public final String name;
		public final int pop;

		public NameAndPop(String name, int pop) {
			this.name = name;
			this.pop = pop;
		}

		@Override
        public int compareTo(NameAndPop other) {
			// A higher count sorts first.
			return other.pop - this.pop;
		}

	}

}
