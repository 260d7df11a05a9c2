/*
 * Loads residue and nucleotide templates from XML resources on the class path and answers
 * questions about them: which atoms a template expects, which bonds link them and which
 * protonation variants exist. The residue and nucleotide maps are each filled once, on the first
 * call to their synchronized getter. That fill is a streaming parse which tracks the open Residue
 * and Protonation elements so that each Atom and Bond child lands in the right list. Nucleotide
 * lookups through get combine the shared RNA or DNA backbone template with the base-specific one
 * and cache the result per type. AtomInfo and BondInfo turn the stored numeric codes into the
 * enums of the atom and bond datatypes.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 *
 * This class is used to store info on a specific residue type. The definitions
 * are read from a simple XML format, with the following structure:
 *
 * ResidueDefinitions containing Residue elements (with name and description
 * attributes), which contain Atom, Bond and Protonation elements. Protonation
 * elements may themselves contain Atom and Bond elements.
 */
public class ResidueInfo {

  /**
   * Cache of merged backbone-plus-base templates, keyed by the name passed to get and filled
   * lazily by create; dna below plays the same role for DNA.
   */
  private static Map<String, ResidueInfo> rna = new HashMap<String, ResidueInfo>();
  private static Map<String, ResidueInfo> dna = new HashMap<String, ResidueInfo>();
  // Legal residue names
  private static Map<String, ResidueInfo> residueInfos;
  /**
   * Null until the matching getter first loads it; the getters are synchronized so the null check
   * and the load happen together, once.
   */
  private static Map<String, ResidueInfo> nucleotideInfos;
  /// Instance fields and methods
  private String name;
  /**
   * Holds atoms and bonds declared directly under a Residue element; those declared inside a
   * Protonation go to that ProtonationInfo instead.
   */
  private List<AtomInfo> atomInfos = new ArrayList<AtomInfo>();
  private List<BondInfo> bondInfos = new ArrayList<BondInfo>();
  private List<ProtonationInfo> protonationInfos = new ArrayList<ProtonationInfo>();
  private String description = "";

  public List<AtomInfo> getAtomInfos() {
    return atomInfos;
  }

  /**
   * Linear scan with an exact, untrimmed name match that returns the first hit, or null when no
   * template atom has that name.
   */
  public AtomInfo getAtomInfo(String pdbAtomName) {
    for (AtomInfo ai : atomInfos) {
      if (ai.pdbName.equals(pdbAtomName)) {
        return ai;
      }
    }
    return null;
  }

  /**
   * Gets the names of those atoms that are included in the template, but which are not present in the residue.
   */
  public Set<String> getAtomsNotInResidue(List<Atom> list) {
    // Both sides are trimmed so padded PDB names compare equal. Example: template N, CA, C, O
    // against residue atoms N, CA gives {C, O}; an empty atom list gives every template name.
    Set<String> templateNames = new HashSet<String>(atomInfos.size());
    Set<String> residueNames = new HashSet<String>(list.size());
    for (Atom a : list) {
      residueNames.add(a.getDisplayString().trim());
    }
    for (AtomInfo ai : atomInfos) {
      templateNames.add(ai.pdbName.trim());
    }
    templateNames.removeAll(residueNames);
    return templateNames;
  }

  /**
   * Checks the names of the atoms against the internally stored template.
   *
   * @param list The list of atoms to match
   * @return A set of the names of those atoms that are present in the residue, but which are not present in the template.
   */
  public Set<String> getAtomsNotInTemplate(List<Atom> list) {
    // Set difference in the other direction, residue names minus template names. Example: residue
    // atoms N, CA, CB, OXT and a hydrogen against template N, CA, C, O give {CB}, because OXT and
    // hydrogens are dropped before comparing.
    Set<String> templateNames = new HashSet<String>(atomInfos.size());
    Set<String> residueNames = new HashSet<String>(list.size());
    for (Atom a : list) {
      // Hydrogens and OXT are not compared against the template
      if (a.isH()) {
        continue;
      }
      String name = a.getDisplayString().trim();
      if (name.equals("OXT")) {
        continue;
      }
      residueNames.add(name);
    }
    for (AtomInfo ai : atomInfos) {
      templateNames.add(ai.pdbName.trim());
    }
    residueNames.removeAll(templateNames);
    return residueNames;
  }

  public List<BondInfo> getBondInfos() {
    return bondInfos;
  }

  public List<ProtonationInfo> getProtonationInfos() {
    return protonationInfos;
  }

  public static synchronized Map<String, ResidueInfo> getResidueInfos() {
    // Loads only on the first call; later calls return the same map instance.
    if (residueInfos == null) {
      residueInfos = new HashMap<String, ResidueInfo>();
      loadFromXML("/Data/residues.xml", residueInfos);
    }
    return residueInfos;
  }

  public static synchronized Map<String, ResidueInfo> getNucleotideInfos() {
    if (nucleotideInfos == null) {
      nucleotideInfos = new HashMap<String, ResidueInfo>();
      loadFromXML("/Data/nucleotides.xml", nucleotideInfos);
    }
    return nucleotideInfos;
  }

  /**
   * Reads the ResidueInfos defined in the given resource into the given map, keyed by residue name.
   *
   * @param resName the resource to read
   * @param rs the map to fill
   */
  private static void loadFromXML(String resName, Map<String, ResidueInfo> rs) {

    // Load the residue definitions
    InputStream stream = ResidueInfo.class.getResourceAsStream(resName);
    // External entities are switched off so the parser does not pull in outside content referenced
    // by the resource.
    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    // These hold the innermost open Residue and Protonation; they are cleared on the matching end
    // tags, and their state decides where each Atom and Bond is stored.
    ResidueInfo current = null;
    ProtonationInfo currentProtonation = null;
    try {
      XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(stream, "UTF-8");



      while (reader.hasNext()) {
        int eventType = reader.next();
        eventType = reader.getEventType();

        switch (eventType) {
          case XMLEvent.START_ELEMENT:
            String element = reader.getLocalName();
            // The root element carries no data; continue moves straight on to the next event of
            // the while loop.
            if (element.equals("ResidueDefinitions")) {
              continue;
            } else if (element.equals("Protonation")) {
              String name = "", pdbAlias = "", description = "";
              for (int i = 0; i < reader.getAttributeCount(); i++) {
                String localName = reader.getAttributeLocalName(i);
                String value = reader.getAttributeValue(i);
                if (localName.equals("name")) {
                  name = value;
                } else if (localName.equals("pdbAlias")) {
                  pdbAlias = value;
                } else if (localName.equals("description")) {
                  description = value;
                }
              }
              currentProtonation = new ProtonationInfo(name, pdbAlias, description);
              // A Protonation must sit inside a Residue, since it is appended to the residue that
              // is currently open.
              current.protonationInfos.add(currentProtonation);
            } else if (element.equals("Residue")) {
              current = new ResidueInfo();
              for (int i = 0; i < reader.getAttributeCount(); i++) {
                String localName = reader.getAttributeLocalName(i);
                String value = reader.getAttributeValue(i);
                if (localName.equals("name")) {
                  current.name = value;
                } else if (localName.equals("description")) {
                  current.description = value;
                }
              }
              // Registered at its start tag, so its children fill the same object afterwards; a
              // later Residue with the same name replaces the earlier one in the map.
              rs.put(current.name, current);

            } else if (element.equals("Atom")) {
              String pdbName = "";
              // Missing attributes keep these defaults; a hyb left at -1 later makes
              // getHybridizationType throw, and an aromaticity outside 0 to 2 makes getAromaticity
              // throw.
              int hybridization = -1;
              int hydrogens = 0;
              double charge = 0;
              int aromaticity = 0;
              String el = "";
              for (int i = 0; i < reader.getAttributeCount(); i++) {
                String localName = reader.getAttributeLocalName(i);
                String value = reader.getAttributeValue(i);
                if (localName.equals("pdbName")) {
                  pdbName = value;
                } else if (localName.equals("hyb")) {
                  hybridization = Integer.parseInt(value);
                } else if (localName.equals("charge")) {
                  charge = Double.parseDouble(value);
                } else if (localName.equals("hydrogens")) {
                  hydrogens = Integer.parseInt(value);
                } else if (localName.equals("aromaticity")) {
                  aromaticity = Integer.parseInt(value);
                } else if (localName.equals("element")) {
                  el = value;
                }
              }
              AtomInfo ai = new AtomInfo(pdbName, hybridization, charge, hydrogens, aromaticity, el);
              // While a Protonation is open the atom belongs to that variant, not to the residue's
              // own atom list.
              if (currentProtonation != null) {
                currentProtonation.getAtomInfo().add(ai);
              } else {
                current.atomInfos.add(ai);
              }
            } else if (element.equals("Bond")) {
              String from = "", to = "";
              // Without an order attribute the bond keeps -1, which getAsBondType rejects.
              int order = -1;
              for (int i = 0; i < reader.getAttributeCount(); i++) {
                String localName = reader.getAttributeLocalName(i);
                String value = reader.getAttributeValue(i);
                if (localName.equals("from")) {
                  from = value;
                } else if (localName.equals("to")) {
                  to = value;
                } else if (localName.equals("order")) {
                  order = Integer.parseInt(value);
                }
              }
              BondInfo bi = new BondInfo(from, to, order);
              if (currentProtonation != null) {
                currentProtonation.getBondInfo().add(bi);
              } else {
                current.bondInfos.add(bi);
              }
            } else {
              // Any element name outside the five handled above aborts the whole load.
              throw new AssertionError("Found unexpected element:" + element);
            }

            break;
          case XMLEvent.END_ELEMENT:
            element = reader.getLocalName();
            if (element.equals("Residue")) {
              current = null;
            } else if (element.equals("Protonation")) {
              currentProtonation = null;
            }
            break;
        }
      }
    } catch (XMLStreamException e) {
      // Parse failures surface as an unchecked AssertionError, so callers of the getters get no
      // checked exception to handle.
      throw new AssertionError("Unable to read ResidueInfo XMLStream: " + e.toString());
    } finally {
      try {
        if (stream != null) {
          stream.close();
        }
      } catch (IOException e) {
      }
    }
  }

  /**
   * Looks up the base-specific entry and the shared backbone entry named "RNA" or "DNA" in the
   * nucleotide map, merges them and caches the result under name in rna or dna.
   */
  private static void create(String name, boolean rnaType) {
    ResidueInfo info = ResidueInfo.getNucleotideInfos().get(name);
    ResidueInfo base = ResidueInfo.getNucleotideInfos().get(rnaType ? "RNA" : "DNA");
    assert base != null;
    if (rnaType) {
      rna.put(name, base.mergeWith(info));
    } else {
      dna.put(name, base.mergeWith(info));
    }
  }

  /**
   * Builds a new template holding this template's atoms, bonds and protonations followed by those
   * of info, appending into fresh lists so neither input's lists change. The name becomes this
   * name, a plus sign and info's name, so RNA and A give "RNA+A".
   */
  private ResidueInfo mergeWith(ResidueInfo info) {
    ResidueInfo ri = new ResidueInfo();
    ri.name = this.name;
    if (info == null) {
      return ri;
    }
    ri.atomInfos = new ArrayList<AtomInfo>();
    ri.atomInfos.addAll(this.atomInfos);
    ri.atomInfos.addAll(info.atomInfos);
    ri.bondInfos = new ArrayList<BondInfo>();
    ri.bondInfos.addAll(this.bondInfos);
    ri.bondInfos.addAll(info.bondInfos);
    ri.protonationInfos = new ArrayList<ProtonationInfo>();
    ri.protonationInfos.addAll(this.protonationInfos);
    ri.protonationInfos.addAll(info.protonationInfos);
    ri.name = this.name + "+" + info.name;
    return ri;
  }

  /**
   * Returns the cached merged template, building it on the first request. Example: if the
   * nucleotide map has entries "RNA" and "A", get("A", true) merges them and returns a template
   * named "RNA+A".
   */
  public static ResidueInfo get(String name, boolean rnaType) {
    if (rnaType) {
      if (!rna.containsKey(name)) {
        create(name, rnaType);
      }
      return rna.get(name);
    } else {
      if (!dna.containsKey(name)) {
        create(name, rnaType);
      }
      return dna.get(name);
    }
  }

  @Override
  public String toString() {
    return "ResidueInfo: " + name + " " + atomInfos + " " + bondInfos;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Internal class for storing template info on a single atom in a residue.
   */
  public static class AtomInfo {

    String pdbName;
    int hybridization;
    double charge;
    int hydrogens;
    int aromaticity;
    String element;

    public AtomInfo(String pdbName, int hybridization, double charge, int hydrogens, int aromaticity, String element) {
      this.pdbName = pdbName;
      this.hybridization = hybridization;
      this.charge = charge;
      this.hydrogens = hydrogens;
      this.aromaticity = aromaticity;
      this.element = element;
    }

    @Override
    public String toString() {
      return "AtomInfo: " + pdbName + " Hyb:" + hybridization + " Charge:" + charge + " Aromaticity: " + aromaticity + " H:" + hydrogens + " El:" + element;
    }

    public String getElement() {
      return element;
    }

    public String getPdbName() {
      return pdbName;
    }

    public int getHybridization() {
      return hybridization;
    }

    /**
     * Gets the aromaticity of the atom. For copying into the Atom datatype.
     */
    public BasicAtomType.Aromaticity getAromaticity() {
      // The XML stores aromaticity as 0 for undefined, 1 for aromatic and 2 for non-aromatic; any
      // other code throws.
      switch (aromaticity) {
        case 0:
          return BasicAtomType.Aromaticity.UNDEFINED;
        case 1:
          return BasicAtomType.Aromaticity.AROMATIC;
        case 2:
          return BasicAtomType.Aromaticity.NON_AROMATIC;
        default:
          throw new AssertionError("Unknown aromaticity type");
      }
    }

    /**
     * Gets the hybridization type in the same form as expected in the Atom datatype.
     */
    public BasicAtomType.HybridizationType getHybridizationType() {
      // Codes 1 to 3 map to SP1 to SP3; the loader's default of -1 and any other code throw.
      switch (hybridization) {
        case 1:
          return BasicAtomType.HybridizationType.SP1;
        case 2:
          return BasicAtomType.HybridizationType.SP2;
        case 3:
          return BasicAtomType.HybridizationType.SP3;
      }
      throw new AssertionError("Unknown hybridization type");
    }

    public double getCharge() {
      return charge;
    }

    /**
     * Gets the expected number of hydrogens attached
     */
    public int getHydrogens() {
      return hydrogens;
    }
  }

  /**
   * Internal class for storing info on bonds between atoms in a residue.
   */
  public static class BondInfo {

    private String from;
    private String to;
    private int order;

    public BondInfo(String from, String to, int order) {
      this.from = from;
      this.to = to;
      this.order = order;
    }

    @Override
    public String toString() {
      return "BondInfo: from: " + from + " to: " + to + " order:" + order;
    }

    public String getFromAtom() {
      return from;
    }

    public String getToAtom() {
      return to;
    }

    /**
     * Order codes 1, 2 and 5 map to single, double and delocalized; other codes, including the -1
     * default, throw.
     */
    public Bond.BondType getAsBondType() {
      switch (order) {
        case 1:
          return Bond.BondType.SINGLE;
        case 2:
          return Bond.BondType.DOUBLE;
        case 5:
          return Bond.BondType.DELOCALIZED;
      }
      throw new AssertionError("Unexpected bond type in ResidueInfo: " + order);
    }
  }
}
