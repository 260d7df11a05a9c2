/*
 * Holds an in-memory NCBI taxonomy that the setter methods build up. It keeps nodes keyed by
 * taxonomy id, alias ids that redirect to a correct id, and name indexes. Each name index maps a
 * name to one id, or to a set once a second id shares that name. Every node lookup goes through
 * getOrCreateNode, which resolves an alias and creates a blank node for any unknown id, so even
 * reads can add nodes. A lineage climbs parent ids to the root and is then reversed. The three
 * taxonomy-string methods pick names from that lineage by NCBI rank.
 */
package com.zalvevio.base.taxonomy.ncbi;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.base.taxonomy.Taxonomy;
import com.zalvevio.api.clc.base.taxonomy.TaxonomyInfo;
import com.zalvevio.api.clc.base.taxonomy.ZoologicalTaxonomyLevel;
import com.zalvevio.api.clc.base.taxonomy.format.TaxonomyParseTool;
import com.zalvevio.api.clc.base.taxonomy.ncbi.NcbiTaxonomyDatabase;
import com.zalvevio.api.clc.base.taxonomy.ncbi.NcbiTaxonomyNode;
import com.zalvevio.api.clc.base.taxonomy.ncbi.NcbiTaxonomyRank;
import com.zalvevio.api.clc.base.taxonomy.packer.ZoologicalTaxonomyPacker;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class NcbiTaxonomyDatabaseImpl implements NcbiTaxonomyDatabase {
    /**
     * Keyed by the resolved id only. getOrCreateNode fills it lazily, including during read calls
     * such as get and getLineage.
     */
    private final Map<Integer, NcbiTaxonomyNodeImpl> nodeList;
    /**
     * Maps an alias id to the id its node is stored under. Only one hop is followed, so an alias
     * that points at another alias is not chased further.
     */
    private final Map<Integer, Integer> akaTaxId;

    /**
     * A scientific name sits in at most one of these two maps: the single map while one id uses
     * it, and the multivalue map once a second id joins.
     */
    private final Map<String, Integer> scientificNameMap;
    private final Map<String, Set<Integer>> scientificNameMultivalueMap;
    /**
     * The same single-or-set split for alternative names, filled by addOtherName.
     */
    private final Map<String, Integer> otherNamesMap;
    private final Map<String, Set<Integer>> otherNamesMultivalueMap;

    public NcbiTaxonomyDatabaseImpl() {
        nodeList = new HashMap<>();
        akaTaxId = new HashMap<>();

        scientificNameMap = new HashMap<>();
        scientificNameMultivalueMap = new HashMap<>();
        otherNamesMap = new HashMap<>();
        otherNamesMultivalueMap = new HashMap<>();
    }

    @Override
    public boolean has(int taxonomyId) {
        // An alias counts as present even if its target id has no node yet.
        return akaTaxId.containsKey(taxonomyId) || nodeList.containsKey(taxonomyId);
    }

    @Override
    public NcbiTaxonomyNode get(int taxonomyId) {
        // Never yields null. An unknown id gets a new empty node stored in the database, so
        // has(id) is true afterwards.
        return getOrCreateNode(taxonomyId);
    }

    @Override
    public List<NcbiTaxonomyNode> getByScientificName(String scientificName) {
        return asNodes(getIdByScientificName(scientificName));
    }

    @Override
    public List<NcbiTaxonomyNode> getByName(String name) {
        // Ids from the scientific-name index and ids from the other-name index are combined before
        // being turned into nodes.
        return asNodes(CreateList.asConcatenationOf(getIdByScientificName(name), getIdByOtherName(name)));
    }

    @Override
    public List<NcbiTaxonomyNode> getLineage(int taxonomyId) {
        List<NcbiTaxonomyNode> lineage = CreateList.of();

        NcbiTaxonomyNode node = getOrCreateNode(taxonomyId);
        lineage.add(node);

        // Precondition: following parent ids must reach a node whose isRoot is true, or this loop
        // does not stop. A missing parent is created as a blank node on the way.
        while (!node.isRoot()) {
            node = getOrCreateNode(node.getParentTaxonomyId());
            lineage.add(node);
        }

        // Reversed so the list runs from the root down to the requested node; e.g. collected as
        // species, genus, root, it becomes root, genus, species.
        Collections.reverse(lineage);

        return lineage;
    }

    @Override
    public Taxonomy getTaxonomyInfo(int taxonomyId) {
        // Guards against unknown ids: they return null here instead of getLineage creating nodes
        // for them.
        if (!has(taxonomyId)) {
            return null;
        }

        String taxKingdom = null;
        String taxPhylum = null;
        String taxClass = null;
        String taxOrder = null;
        String taxFamily = null;
        String taxGenus = null;
        String taxSpecies = null;

        List<NcbiTaxonomyNode> lineage = getLineage(taxonomyId);
        for (NcbiTaxonomyNode node : lineage) {
            String name = node.getScientificName();
            NcbiTaxonomyRank rank = NcbiTaxonomyRank.fromName(node.getRank());

            // Nodes with an empty name or a rank that fromName does not map are skipped. A later,
            // deeper node overwrites an earlier one of the same rank. Superkingdom and kingdom
            // share the kingdom slot.
            if (!Null.isEmpty(name) && rank != null) {
                switch (rank) {
                    case SUPERKINGDOM:
                    case KINGDOM:
                        taxKingdom = name;
                        break;
                    case PHYLUM:
                        taxPhylum = name;
                        break;
                    case CLASS:
                        taxClass = name;
                        break;
                    case ORDER:
                        taxOrder = name;
                        break;
                    case FAMILY:
                        taxFamily = name;
                        break;
                    case GENUS:
                        taxGenus = name;
                        break;
                    case SPECIES:
                        taxSpecies = name;
                        break;
                }
            }
        }

        // If no kingdom was found by rank, the first lineage entry, the root, is parsed as a
        // seven-step string to recover one.
        if (Null.isEmpty(taxKingdom) && !lineage.isEmpty()) {
            // Taxonomy may come in a SevenStep format - meaning that it does not have the NCBI rank info
            Map<ZoologicalTaxonomyLevel, String> pt = TaxonomyParseTool.parseSevenStepTaxonomy(getLineage(taxonomyId).get(0).getScientificName());

            if (pt.containsKey(ZoologicalTaxonomyLevel.KINGDOM)) {
                taxKingdom = pt.get(ZoologicalTaxonomyLevel.KINGDOM);
            }
        }

        // A result is produced only when a kingdom is known, from either the ranks or the
        // fallback; the other levels may stay null.
        return Null.isEmpty(taxKingdom) ? null : new TaxonomyInfo(taxKingdom, taxPhylum, taxClass, taxOrder, taxFamily, taxGenus, taxSpecies);
    }

    @Override
    public String getTaxonomyInQiimeFormat(int taxonomyId) {
        ZoologicalTaxonomyPacker packer = ZoologicalTaxonomyPacker.getInstance();

        // Each level starts as its short name plus a double underscore with nothing after it, so a
        // missing rank still takes its slot in the packed string.
        String taxKingdom = ZoologicalTaxonomyLevel.KINGDOM.getShortName() + "__";
        String taxPhylum = ZoologicalTaxonomyLevel.PHYLUM.getShortName() + "__";
        String taxClass = ZoologicalTaxonomyLevel.CLASS.getShortName() + "__";
        String taxOrder = ZoologicalTaxonomyLevel.ORDER.getShortName() + "__";
        String taxFamily = ZoologicalTaxonomyLevel.FAMILY.getShortName() + "__";
        String taxGenus = ZoologicalTaxonomyLevel.GENUS.getShortName() + "__";
        String taxSpecies = ZoologicalTaxonomyLevel.SPECIES.getShortName() + "__";

        // There is no has check here, so an unknown id is added as a blank node before its lineage
        // is read.
        for (NcbiTaxonomyNode node : getLineage(taxonomyId)) {
            String name = node.getScientificName();
            NcbiTaxonomyRank rank = NcbiTaxonomyRank.fromName(node.getRank());

            if (!Null.isEmpty(name) && rank != null) {
                switch (rank) {
                    case SUPERKINGDOM:
                    case KINGDOM:
                        // Superkingdom and kingdom both fill the kingdom slot, and a deeper node
                        // replaces an earlier one.
                        taxKingdom = ZoologicalTaxonomyLevel.KINGDOM.getShortName() + "__" + name;
                        break;
                    case PHYLUM:
                        taxPhylum = ZoologicalTaxonomyLevel.PHYLUM.getShortName() + "__" + name;
                        break;
                    case CLASS:
                        taxClass = ZoologicalTaxonomyLevel.CLASS.getShortName() + "__" + name;
                        break;
                    case ORDER:
                        taxOrder = ZoologicalTaxonomyLevel.ORDER.getShortName() + "__" + name;
                        break;
                    case FAMILY:
                        taxFamily = ZoologicalTaxonomyLevel.FAMILY.getShortName() + "__" + name;
                        break;
                    case GENUS:
                        taxGenus = ZoologicalTaxonomyLevel.GENUS.getShortName() + "__" + name;
                        break;
                    case SPECIES:
                        taxSpecies = ZoologicalTaxonomyLevel.SPECIES.getShortName() + "__" + name;
                        break;
                }
            }
        }

        // The seven prefixed levels are handed to the packer in kingdom-to-species order.
        return packer.packString(new String[]{taxKingdom, taxPhylum, taxClass, taxOrder, taxFamily, taxGenus, taxSpecies});
    }

    @Override
    public String getTaxonomyIn7StepFormat(int taxonomyId) {
        // Kingdom is not collected: the output holds phylum through species plus one extra field
        // for the deepest unlisted rank below the species.
        String taxPhylum = null;
        String taxClass = null;
        String taxOrder = null;
        String taxFamily = null;
        String taxGenus = null;
        String taxSpecies = null;
        String mostSpecificNoRank = null;
        boolean speciesFound = false;

        for (NcbiTaxonomyNode node : getLineage(taxonomyId)) {
            String name = node.getScientificName();
            NcbiTaxonomyRank rank = NcbiTaxonomyRank.fromName(node.getRank());

            if (!Null.isEmpty(name) && rank != null) {
                switch (rank) {
                    case PHYLUM:
                        taxPhylum = name;
                        break;
                    case CLASS:
                        taxClass = name;
                        break;
                    case ORDER:
                        taxOrder = name;
                        break;
                    case FAMILY:
                        taxFamily = name;
                        break;
                    case GENUS:
                        taxGenus = name;
                        break;
                    case SPECIES:
                        taxSpecies = name;
                        speciesFound = true;
                        break;
                    default:
                        // Only mapped ranks that appear after the species node fill the last
                        // field, and the deepest of them wins. Ranks before the species, such as
                        // kingdom, fall through here but are ignored.
                        if (speciesFound) {
                            mostSpecificNoRank = name;
                        }
                        break;
                }
            }
        }

        // Nulls become empty strings and names are trimmed, so the result always has seven fields
        // joined by "; ". E.g. only phylum P and species S gives "P; ; ; ; ; S; ".
        return CreateList.of(taxPhylum, taxClass, taxOrder, taxFamily, taxGenus, taxSpecies, mostSpecificNoRank)
                .stream()
                .map(s -> s == null ? "" : s.trim())
                .collect(Collectors.joining("; "));
    }

    /**
     * A later call overwrites the mapping. Only lookups are affected; no node is moved or created.
     */
    public void setAkaTaxonomyId(int akaTaxonomyId, int correctTaxonomyId) {
        this.akaTaxId.put(akaTaxonomyId, correctTaxonomyId);
    }

    /**
     * Creates the node if needed; given an alias id, this writes to the node the alias points to.
     */
    public void setParentTaxonomyId(int taxonomyId, int parentTaxonomyId) {
        getOrCreateNode(taxonomyId)
                .setParentTaxonomyId(parentTaxonomyId);
    }

    public void setRank(int taxonomyId, String rank) {
        getOrCreateNode(taxonomyId)
                .setRank(rank);
    }

    /**
     * The first non-empty name sticks; later names for the same id are neither stored nor indexed.
     */
    public void setScientificNameIfMissing(int taxonomyId, String scientificName) {
        NcbiTaxonomyNodeImpl node = getOrCreateNode(taxonomyId);
        if (!Null.isEmpty(node.getScientificName())) {
            return;
        }

        node.setScientificName(scientificName);

        // A name moves from the single map to the multivalue map when a second id uses it; e.g. id
        // 5 then id 9 named X leaves X -> {5, 9} and removes X from the single map.
        if (this.scientificNameMultivalueMap.containsKey(scientificName)) {
            this.scientificNameMultivalueMap.get(scientificName).add(taxonomyId);
        } else if (this.scientificNameMap.containsKey(scientificName)) {
            this.scientificNameMultivalueMap.put(
                    scientificName,
                    CreateSet.of(this.scientificNameMap.remove(scientificName), taxonomyId)
            );
        } else {
            this.scientificNameMap.put(scientificName, taxonomyId);
        }
    }

    /**
     * Unlike the scientific name, any number of other names can be added for one id.
     */
    public void addOtherName(int taxonomyId, String otherName) {
        if (this.otherNamesMultivalueMap.containsKey(otherName)) {
            this.otherNamesMultivalueMap.get(otherName).add(taxonomyId);
        } else if (this.otherNamesMap.containsKey(otherName)) {
            // equals compares the boxed Integer by value, so adding the same id twice leaves the
            // name in the single map.
            if (!this.otherNamesMap.get(otherName).equals(taxonomyId)) { // Ignore duplicates
                this.otherNamesMultivalueMap.put(
                        otherName,
                        CreateSet.of(this.otherNamesMap.remove(otherName), taxonomyId)
                );
            }
        } else {
            this.otherNamesMap.put(otherName, taxonomyId);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Other methods
    ///////////////////////////////////////////////////////////////////////////

    List<NcbiTaxonomyNode> asNodes(List<Integer> taxonomyId) {
        // Each id goes through get, so alias ids resolve and unknown ids create blank nodes.
        return IterableTools.getMappedAndNullFilteredList(taxonomyId, this::get);
    }

    List<Integer> getIdByScientificName(String scientificName) {
        // Several ids come back as a list built from the set, one id as a singleton, and an
        // unknown name as an empty list.
        if (this.scientificNameMultivalueMap.containsKey(scientificName)) {
            return CreateList.from(this.scientificNameMultivalueMap.get(scientificName));
        } else if (this.scientificNameMap.containsKey(scientificName)) {
            return Collections.singletonList(this.scientificNameMap.get(scientificName));
        } else {
            return Collections.emptyList();
        }
    }

    List<Integer> getIdByOtherName(String name) {
        if (this.otherNamesMultivalueMap.containsKey(name)) {
            return CreateList.from(this.otherNamesMultivalueMap.get(name));
        } else if (this.otherNamesMap.containsKey(name)) {
            return Collections.singletonList(this.otherNamesMap.get(name));
        } else {
            return Collections.emptyList();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Accessors
    ///////////////////////////////////////////////////////////////////////////

    // Get or lazy create node
    NcbiTaxonomyNodeImpl getOrCreateNode(int taxonomyId) {
        // Nodes are stored under the resolved id, so an alias and its target share one node
        // instance.
        if (akaTaxId.containsKey(taxonomyId)) {
            taxonomyId = akaTaxId.get(taxonomyId);
        }

        if (nodeList.containsKey(taxonomyId)) {
            return nodeList.get(taxonomyId);
        }

        // An unknown id gets a new node that is stored, so later calls return this same instance.
        NcbiTaxonomyNodeImpl node = new NcbiTaxonomyNodeImpl(taxonomyId);
        nodeList.put(taxonomyId, node);

        return node;
    }
}
