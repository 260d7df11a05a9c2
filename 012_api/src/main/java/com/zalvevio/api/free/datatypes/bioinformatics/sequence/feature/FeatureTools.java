/*
 * Static helpers for sequence features: ordering and mapping them, building tooltip and annotation
 * text, translating GenBank and SwissProt feature types and names into the internal type set, and
 * reshaping feature regions when a sequence range is removed, edited or bounded. GenBank import
 * goes through convertFromGbToClc, which rewrites the type first and then derives the name from
 * the rewritten type, using the featureMap table built once when the class loads. The region
 * helpers build replacement features with getFeatureWithRegion, whereas boundForSequence,
 * convertFromGbToClc and convertFromSpToClc change the feature they are given in place.
 * joinFeatures relies on sortAnnotations to keep annotations with the same key next to each other.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public final class FeatureTools {

    /**
     * Appended by getAnnotationText after a value cut to its maximum length, so a shortened value
     * is marked as such.
     */
    private static final char ELLIPSIS='\u2026';

    /**
     * Used only to warn when getGbToClcType finds no match for a GenBank type and keeps it
     * unchanged.
     */
    private static final Logger LOGGER=ClcLogger.getLogger(ClcLogger.Algo, FeatureTools.class);
    
    private FeatureTools(){ }
    
    /**
     * Empty marker class; its instances are compared by identity in getGbToClcName to pick the
     * annotation chain that supplies a feature name.
     */
    private static class LabelType {}
    
    /**
     * Source features are named from the chromosome annotation, or else from mol_type.
     */
    private static final LabelType SOURCE_LABEL = new LabelType();
    
    /**
     * Numbered features are named from their type plus the number annotation, falling back to the
     * gene chain.
     */
    private static final LabelType NUMBERED_LABEL = new LabelType();
    
    /**
     * Gene-like features are named from the first present of gene, locus_tag, product, protein_id
     * and transcript_id.
     */
    private static final LabelType GENE_LABEL = new LabelType();
    
    /**
     * Repeat-like features are named from the first present of transposon, rpt_family, note and
     * rpt_type.
     */
    private static final LabelType REPEAT_LABEL = new LabelType();
    
    /**
     * Region features are named from region_name, or else from note.
     */
    private static final LabelType REGION_LABEL = new LabelType();

    public static final Mapper<Feature, String> NAME_MAPPER= new Mapper<Feature, String>() {
        @Override
        public String getMappingOf(Feature source) {
            return source.getName();
        }
    };

    public static final Mapper<Feature, Region> REGION_MAPPER= new Mapper<Feature, Region>() {
        @Override
        public Region getMappingOf(Feature source) {
            return source.getRegion();
        }
    };

    public static final Mapper<Feature, String> TYPE_MAPPER= new Mapper<Feature, String>() {
        @Override
        public String getMappingOf(Feature source) {
            return source.getType();
        }
    };

    /**
     * Maps each feature to what its createObject returns, so a mapped iterator yields those
     * objects rather than the features it was given.
     */
    public static final Mapper<Feature, Feature> CLONING_MAPPER= new Mapper<Feature, Feature>() {
        @Override
        public Feature getMappingOf(Feature source) {
            return source.createObject();
        }
    };

    /**
     * Compares features by region start through Region.ASCENDING_START_COMPARATOR; a null on
     * either side is treated as equal to the other feature.
     */
    private static class FeatureComparator implements Comparator<Feature> {
        @Override
		public int compare(Feature o1, Feature o2) {
            if(o1 !=null && o2 != null) {
                Region r0 = o1.getRegion();
                Region r1 = o2.getRegion();
                return Region.ASCENDING_START_COMPARATOR.compare(r0, r1);
            }
            return 0;
        }
    }
    
    public static final Comparator<Feature> ASCENDING_REGION_START_COMPARATOR=new FeatureComparator();
    
    /**
     * Puts larger features first, with ties broken as described in compareFeatures.
     */
    public static final Comparator<Feature> SIZE_COMPARATOR = new Comparator<Feature>() {
        @Override
        public int compare(Feature o1, Feature o2) {   
        	return compareFeatures(o1,o2);
        }
    };
    
    /**
     * Sort keys, in order: span descending, interval count ascending, summed interval length
     * descending, type in reverse case-insensitive order, and finally start position modulo 17.
     * Example: f1 spanning 0..10 and f2 spanning 0..20 give l1=10 and l2=20, so the method returns
     * 10 and f2 sorts first.
     */
    private static int compareFeatures(Feature f1, Feature f2){
    	int s1 = f1.getRegion().getFirstPos().getMin();
    	int e1 = f1.getRegion().getLastPos().getMax();
    	int s2 = f2.getRegion().getFirstPos().getMin();
    	int e2 = f2.getRegion().getLastPos().getMax();

        // Span runs from the lowest possible start of the first position to the highest possible
        // end of the last, so fuzzy ends count at their widest.
        int l1 = e1-s1;
        int l2 = e2-s2;
        if(l2!=l1){
            return l2-l1;
        }

        // same length

        l1=0;
        // The second pass counts intervals and sums each interval's extent, so gaps between
        // intervals are left out of k1 and k2.
        int k1=0;
        for(Iterator<Interval> iter1 = f1.getRegion().getIntervalIterator();iter1.hasNext();){
            Interval interval = iter1.next();
            l1++;
            k1 += interval.getLastPos().getMax()-interval.getFirstPos().getMin();
        }
        l2=0;
        int k2=0;
        for(Iterator<Interval> iter2 = f2.getRegion().getIntervalIterator();iter2.hasNext();){
            Interval interval = iter2.next();
            l2++;
            k2 += interval.getLastPos().getMax()-interval.getFirstPos().getMin();
        }
        if(l2!=l1){
            // Fewer intervals sort first. Example: 0..10 as a single interval against 0..3 plus
            // 6..10 gives l1=1 and l2=2, returning -1, so the single interval comes first.
            return l1 - l2;
        }

        // same number of intervals and same length - consider sum of interval length

        if(k2!=k1){
            // With equal span and count, the feature covering more positions comes first. For 0..4
            // plus 6..10 (k=8) against 0..2 plus 8..10 (k=4), this returns 4-8=-4, so the first
            // one sorts first.
            return k2 - k1;
        }

        // same sum of interval length

        // third sort key: alphabet sort
        int diff = f2.getType().compareToIgnoreCase(f1.getType());
        // The arguments are swapped here, so a type of "B" sorts before "A"; starts whose
        // difference is a multiple of 17 still compare equal after the final key.
        if(diff!=0){
            return diff;
        }

        // finally based on the start position modulo 17
        return (s1%17)-(s2%17);
	}
    

    /**
     * Grows a feature list until it is closed under overlap. Each feature reaching outside
     * [startSeqPos, endSeqPos] pulls in every feature from source that overlaps its own span and
     * passes filter, and the new features are searched the same way in later rounds. The loop ends
     * in the first round that finds nothing new, and the list is then refilled from a set, so its
     * original order and any duplicates are lost.
     */
    public static void expandFeatureListToIncludeOverlaps(FeatureSource source, List<Feature> features, Filter<Feature> filter, int startSeqPos, int endSeqPos){

        // Copying into a set first lets the caller's list be cleared and refilled with the result.
        Set<Feature> featureSet = new HashSet<Feature>(features);
        features.clear();

        // select next-generation features only
        Set<Feature> newFeatureSet = featureSet;
        // In the first round newFeatureSet is featureSet itself, so every original feature is
        // examined; later rounds look only at features found in the round before.
        do{
            final Set<Feature> extraSet = new HashSet<Feature>();
            for(Feature feature : newFeatureSet){
                Region region = feature.getRegion();
                int start=region.getFirstPos().getMin();
                int end = region.getLastPos().getMax();
                // A feature lying entirely inside the window adds nothing outside the window, so
                // it is not searched from.
                if(start>=startSeqPos && end <=endSeqPos){
                    continue;
                }
                for(Iterator<Feature> j =  source.getFeatureIterator(start,end,end-start);j.hasNext();){
                    Feature subFeature = j.next();
                    if(filter.doesInclude(subFeature)){
                        extraSet.add(subFeature);
                    }
                }
            }
            // Only features not already collected go forward; an empty result here is the stop
            // condition.
            newFeatureSet = new HashSet<Feature>();
            for(Feature feature : extraSet){
                if(!featureSet.contains(feature)){
                    newFeatureSet.add(feature);
                }
            }
            if(newFeatureSet.size()==0){
                features.addAll(featureSet);
                return;
            }
            featureSet.addAll(newFeatureSet);
        } while(true);
    }

    /**
     * Has to stay below the LabelType constants. Static fields initialize in the order they
     * appear, and createFeatureMap reads those constants, so moving this line above them would
     * store nulls.
     */
    private static Map<String, LabelType> featureMap = createFeatureMap();

    /**
     * Builds a tooltip made of the type, then the name in parentheses when it differs from the
     * type ignoring case, then the merged annotations. Example: type "gene" with name "GENE" gives
     * just "gene". A null name is not equal, so it shows as " (null)".
     */
    public static String getTooltipText(Feature feat) {
        StringBuilder sb = new StringBuilder();
        final String nameString;
        if(feat.getType().equalsIgnoreCase(feat.getName())){
            nameString ="";
        } else{
            nameString =" ("+feat.getName()+")";
        }
        sb.append(feat.getType() + nameString);
        // Repeated keys are merged first, so each key is shown once with all its values.
        Iterator<ClcKeyValue> annotationIterator = mergeKeys(feat.getAnnotationIterator());

        if(annotationIterator.hasNext()) {
            sb.append(':').append(Platform.getLineSeparator());
            // Each merged value is capped at 1999 characters before the ellipsis is added, which
            // keeps a large annotation from filling the tooltip.
            sb.append(getAnnotationText(annotationIterator, 1999));
        }
        return sb.toString();
	}

    /**
     * Groups annotation values by their string key. The LinkedHashMap keeps keys in the order they
     * first appear, and values are joined with ", ". Example: note=a, gene=x, note=b becomes
     * note="a, b" followed by gene="x".
     */
    private static Iterator<ClcKeyValue> mergeKeys(Iterator<ClcKeyValue> annotationIterator) {
        Map<String, StringJoiner> mergedValues = new LinkedHashMap<>();
        while(annotationIterator.hasNext()) {
            ClcKeyValue next = annotationIterator.next();
            String key = Null.toString(next.getKey());
            String value = Null.toString(next.getValue());
            // The first value seen for a key creates its joiner, so later values for that key are
            // appended behind it.
            if (!mergedValues.containsKey(key))
                mergedValues.put(key, new StringJoiner(", "));
        
            mergedValues.get(key).add(value);
        }
        List<ClcKeyValue> collect =
                mergedValues.entrySet()
                        .stream()
                        .map(e -> new ClcKeyValue(e.getKey(), e.getValue().toString()))
                        .collect(Collectors.toList());

        return collect.iterator();
    }

    /**
     * Writes one line per annotation in the form /key=value, or just /key for pseudo. A value
     * longer than maxValueLength is cut to that length and the ellipsis is appended. Line breaks
     * are then resolved by key and re-inserted with a width of 80, and the result goes through
     * StringTools.formatWrapped.
     */
    public static String getAnnotationText(Iterator<ClcKeyValue> keyValueIterator, int maxValueLength) {
        StringBuilder sb=new StringBuilder();
        while(keyValueIterator.hasNext()){
            ClcKeyValue elm = keyValueIterator.next();
            String key = Null.toString(elm.getKey());
            String value = Null.toString(elm.getValue());
            // Example: with maxValueLength 3, "abcdef" becomes "abc…", one character longer than
            // the limit.
            if (value.length() > maxValueLength) {
                value = value.substring(0, maxValueLength) + ELLIPSIS;
            }
            // The check uses the string form of the key, ignoring case, while the printed text
            // uses elm.getKey() itself; a pseudo entry prints no value at all.
            if (key.equalsIgnoreCase("pseudo")) {
                sb.append(StringTools.formatWrapped("/" + elm.getKey(), 0, true));
            } else {
                String formattedValue = StringTools.insertLineBreaks(resolveLineBreaksForAnnotationValue(key, value), 80);
                sb.append(StringTools.formatWrapped("/" + elm.getKey() + "=" + formattedValue, 5, false));
            }
            sb.append(Platform.getLineSeparator());
        }
        return sb.toString();
    }
    
    
    /**
     * Passes Integer.MAX_VALUE, so no value can exceed the limit and nothing is truncated.
     */
    public static String getAnnotationText(Iterator<ClcKeyValue> annotationIterator) {
        return getAnnotationText(annotationIterator, Integer.MAX_VALUE);
    }
    
    /**
     * Looks the internal type up in the internal-to-GenBank map. If it is missing, returns the
     * type passed through StringTools.replaceSpacesWithAnUnderscore.
     */
    public static String getClcToGbType(Feature feature) throws IOException {
        String type = feature.getType();
        String newType = null;
        newType = FeatureTypeTools.getClcToGenbankMap().get(type);
        if (newType != null) {
            return newType;
        }
        type = StringTools.replaceSpacesWithAnUnderscore(type);
        return type;
    }

    /**
     * The type has to be set before the name. getGbToClcName picks its naming chain from
     * featureMap, whose keys are internal FeatureTypes values, so the converted type must already
     * be in place.
     */
    public static void convertFromGbToClc(Feature feature) throws IOException {
        feature.setType(getGbToClcType(feature));
        feature.setName(getGbToClcName(feature));
    }

    /**
     * Resolves a GenBank type in stages. The type map is tried as given and again with underscores
     * turned into spaces. Then come fixed rules for CDS, bonds, sites, misc_ types, Region, secstr
     * and a few others, then membership in ALL_FEATURE_TYPES. As a last resort the type is kept
     * unchanged and a warning is logged.
     */
    private static String getGbToClcType(Feature feature) throws IOException {
        String type = feature.getType();
        String newType = FeatureTypeTools.getGenBankToClcMap().get(type);
        if (newType != null) {
            return newType;
        }
        if (newType == null) {
            // Try with underscores replaced by spaces
            newType = FeatureTypeTools.getGenBankToClcMap().get(type.replace('_', ' '));
            if (newType != null) {
                return newType;
            }
        }
        // A CDS becomes an ORF only when cds_type, or else note, is exactly "ORF" after quote
        // removal. note is read only when cds_type is missing.
        if (type.equals("CDS")) {
            String name = (String) feature.getFirstAnnotation("cds_type");
            if (name == null) {
                name = (String) feature.getFirstAnnotation("note");
            }
            name = StringTools.removeQuotes(name);
            if(name != null && name.equals("ORF"))
                return FeatureTypes.ORF;
            return FeatureTypes.CDS;
        }

        // A misc_feature that carries bond_type is handled as a bond. Bond kinds are matched
        // ignoring case, and a missing or unknown kind gives OTHER_BOND.
        if (type.equals("Bond") || (type.equals("misc_feature") && feature.getFirstAnnotation("bond_type") != null)) {
            String s = (String) feature.getFirstAnnotation("bond_type");
            s = StringTools.removeQuotes(s);
            if (s == null) {
                return FeatureTypes.OTHER_BOND;
            }
            if (s.equalsIgnoreCase("disulfide")) {
                return FeatureTypes.DISULFIDE_BOND;
            }
            if (s.equalsIgnoreCase("thiolester")) {
                return FeatureTypes.THIOLESTER_BOND;
            }
            if (s.equalsIgnoreCase("xlink")) {
                return FeatureTypes.XLINK_BOND;
            }
            if (s.equalsIgnoreCase("thioether")) {
                return FeatureTypes.THIOETHER_BOND;
            }
            return FeatureTypes.OTHER_BOND;
        } else if (type.equals("Site") || (feature.getFirstAnnotation("site_type") != null)) {
            String s = (String) feature.getFirstAnnotation("site_type");
            if (null == s) {
                return FeatureTypes.SITE;
            }

            s = StringTools.removeQuotes(s);

            // Values are tested by prefix from the top down, and the first hit wins. "lipid
            // binding" is tested before "lipid", so "lipid binding site" gives LIPID_BINDING_SITE
            // rather than LIPID_MISC. Any value that matches no prefix gives SITE.
            if (s.toLowerCase().startsWith("active")) {
                return FeatureTypes.ACTIVE_SITE;
            } else if (s.toLowerCase().startsWith("adenylation")) {
                return FeatureTypes.ADENYLATION_SITE;
            } else if (s.toLowerCase().startsWith("binding")) {
                return FeatureTypes.BINDING_SITE;
            } else if (s.toLowerCase().startsWith("cleavage")) {
                return FeatureTypes.CLEAVAGE_SITE;
            } else if (s.toLowerCase().startsWith("formylation")) {
                return FeatureTypes.FORMYLATION_SITE;
            } else if (s.toLowerCase().startsWith("geranyl")) {
                return FeatureTypes.GERANYL_MODIFICATION;
            } else if (s.toLowerCase().startsWith("hydroxylation")) {
                return FeatureTypes.HYDROXYLATION_SITE;
            } else if (s.toLowerCase().startsWith("inhibit")) {
                return FeatureTypes.INHIBIT_SITE;
            } else if (s.toLowerCase().startsWith("lipid binding")) {
                return FeatureTypes.LIPID_BINDING_SITE;
            } else if (s.toLowerCase().startsWith("lipid")) {
                return FeatureTypes.LIPID_MISC;
            } else if (s.toLowerCase().startsWith("methylation")) {
                return FeatureTypes.METHYLATION_SITE;
            } else if (s.toLowerCase().startsWith("modified")) {
                return FeatureTypes.MODIFIED_SITE;
            } else if (s.toLowerCase().startsWith("modification")) {
                return FeatureTypes.MODIFICATION_MISC;
            } else if (s.toLowerCase().startsWith("glycosylation")) {
                return FeatureTypes.GLYCOSYLATION_SITE;
            } else if (s.toLowerCase().startsWith("myristoylation")) {
                return FeatureTypes.MYRISTOYLATION_SITE;
            } else if (s.toLowerCase().startsWith("mutagenized")) {
                return FeatureTypes.MUTAGENIZED_SITE;
            } else if (s.toLowerCase().startsWith("metal-binding")) {
                return FeatureTypes.METAL_BINDING_SITE;
            } else if (s.toLowerCase().startsWith("palmitate")) {
                return FeatureTypes.PALMITATE_MODIFICATION;
            } else if (s.toLowerCase().startsWith("phosphorylation")) {
                return FeatureTypes.PHOSPHORYLATION_SITE;
            } else if (s.toLowerCase().startsWith("acetylation")) {
                return FeatureTypes.ACETYLATION_SITE;
            } else if (s.toLowerCase().startsWith("amidation")) {
                return FeatureTypes.AMIDATION_SITE;
            } else if (s.toLowerCase().startsWith("methylation")) {
                return FeatureTypes.METHYLATION_SITE;
            } else if (s.toLowerCase().startsWith("hydroxylation")) {
                return FeatureTypes.HYDROXYLATION_SITE;
            } else if (s.toLowerCase().startsWith("sulfatation")) {
                return FeatureTypes.SULFATATION_SITE;
            } else if (s.toLowerCase().startsWith("oxidative-deamination")) {
                return FeatureTypes.OXIDATIVE_DEAMINATION_SITE;
            } else if (s.toLowerCase().startsWith("pyrrolidone-carboxylic-acid")) {
                return FeatureTypes.PYRROLIDONE_CARBOXYLIC_ACID_SITE;
            } else if (s.toLowerCase().startsWith("gamma-carboxyglutamic-acid")) {
                return FeatureTypes.GAMMA_CARBOXYGLUTAMIC_ACID_SITE;
            } else if (s.toLowerCase().startsWith("blocked")) {
                return FeatureTypes.BLOCKED_SITE;
            } else if (s.toLowerCase().startsWith("restriction")) {
                return FeatureTypes.RESTRICTION_SITE;
            } else if (s.toLowerCase().startsWith("lipid-binding")) {
                return FeatureTypes.LIPID_BINDING_SITE;
            } else if (s.toLowerCase().startsWith("np-binding")) {
                return FeatureTypes.NP_BINDING;
            } else if (s.toLowerCase().startsWith("dna-binding")) {
                return FeatureTypes.DNA_BINDING_SITE;
            } else if (s.toLowerCase().startsWith("signal-peptide")) {
                return FeatureTypes.SIGNAL_PEPTIDE;
            } else if (s.toLowerCase().startsWith("transit-peptide")) {
                return FeatureTypes.TRANSIT_PEPTIDE;
            } else if (s.toLowerCase().startsWith("transmembrane-region")) {
                return FeatureTypes.TRANSMEMBRANE;
            } else if (s.toLowerCase().startsWith("other")) {
                return FeatureTypes.OTHER_SITE;
            } else  {
                return FeatureTypes.SITE;
            }
        } else if (type.equalsIgnoreCase("misc_feature")) {
            String name = (String) feature.getFirstAnnotation("feature_type");
            if (name == null) {
                name = (String) feature.getFirstAnnotation("feature_name");
            }
            if (name != null) {
                name = StringTools.removeBackSlashNs(name);
                name = StringTools.removeQuotes(name).trim();
                if (name.length() > 0) {
                    return name;
                }
            }
            return FeatureTypes.MISC_FEATURE;
        } else if (type.equalsIgnoreCase("misc_difference")) {
            String name = (String) feature.getFirstAnnotation("difference_type");
            if (name == null) {
                name = (String) feature.getFirstAnnotation("difference_name");
            }
            if (name != null) {
                name = StringTools.removeQuotes(name);
                if (FeatureTypeTools.getClcToGenbankMap().containsKey(name)) {
                    return name;
                }
            }
            return FeatureTypes.MISC_DIFFERENCE;
        } else if (type.equalsIgnoreCase("misc_rna")) {
            return FeatureTypes.MISC_RNA;
        } else if (type.equalsIgnoreCase("misc_binding")) {
            // Same rule as misc_difference, using binding_type or binding_name.
            String name = (String) feature.getFirstAnnotation("binding_type");
            if (name == null) {
                name = (String) feature.getFirstAnnotation("binding_name");
            }
            if (name != null) {
                name = StringTools.removeQuotes(name);
                if (FeatureTypeTools.getClcToGenbankMap().containsKey(name)) {
                    return name;
                }
            }
            return FeatureTypes.MISC_BINDING;
        } else if (type.equalsIgnoreCase("Region")) {
            String name = (String) feature.getFirstAnnotation("region_type");
            if (name == null) {
                name = (String) feature.getFirstAnnotation("region_name");
            }
            if (name != null) {
                name = StringTools.removeQuotes(name);
                if (FeatureTypeTools.getClcToGenbankMap().containsKey(name)) {
                    return name;
                }
            }
            return FeatureTypes.REGION;
        } else if (type.equalsIgnoreCase("secstr")) {
            String name = (String) feature.getFirstAnnotation("sec_str_type");
            if (name == null) {
                name = (String) feature.getFirstAnnotation("sec_str_name");
            }
            if (name != null) {
                name = StringTools.removeQuotes(name);
                if (name.equalsIgnoreCase("helix")) {
                    return FeatureTypes.ALPHA_HELIX;
                } else if (name.equalsIgnoreCase("sheet")) {
                    return FeatureTypes.SHEET;
                }
            }
            return FeatureTypes.MISC_STRUCTURE;
        } else if (type.equalsIgnoreCase("het")) {
            return FeatureTypes.BOND_MISC;
        } else if (type.equalsIgnoreCase("proprotein")) {
            return FeatureTypes.MISC_FEATURE;
        } else if (type.equalsIgnoreCase("regulatory")) {
            return FeatureTypes.REGULATORY;
        } else if (FeatureTypes.ALL_FEATURE_TYPES.contains(type)) {
            return type;
        } else if (FeatureTypes.ALL_FEATURE_TYPES.contains(type.replaceAll("_", " "))) {
            return type.replaceAll("_", " ");

        } else {
            // Unknown types are passed through unchanged, so the warning is the only trace of the
            // failed match.
            LOGGER.warn("Could not match feature " + feature);
            return type;
        }
    }

    /**
     * Derives a display name. A non-blank label annotation wins and is returned untrimmed.
     * Otherwise the naming chain for the type is used; types missing from featureMap use the note.
     * If the chain finds nothing, the type itself is used.
     */
    private static String getGbToClcName(Feature feature) {
        String label = (String) feature.getFirstAnnotation("label");
        if (label != null && label.trim().length() > 0) {
            return label;
        }
        String type = feature.getType();
        LabelType labelType = featureMap.get(type);
        String s = null;
        if (labelType == SOURCE_LABEL) {
            s = getSourceLabel(feature);
        } else if (labelType == NUMBERED_LABEL) {
            s = getNumberedLabel(feature);
        } else if (labelType == GENE_LABEL) {
            s = getGeneLabel(feature);
        } else if (labelType == REPEAT_LABEL) {
            s = getRepeatLabel(feature);
        } else if (labelType == REGION_LABEL) {
            s = getRegionLabel(feature);
        } else {
            // A restriction site whose note is exactly "restriction site" takes its name from the
            // "Name" annotation and returns straight away, so a missing Name gives null instead of
            // the type.
            if (type.equals(FeatureTypes.RESTRICTION_SITE) && feature.getFirstAnnotation("note") != null && feature.getFirstAnnotation("note").equals("restriction site")) {
                // return name only
                return (String) feature.getFirstAnnotation("Name");
            }
            s = getNoteLabel(feature);
        }
        if (s == null) {
            return feature.getType();
        }
        return s;
    }

    /**
     * Example: chromosome 7 gives "chr 7"; chromosome takes precedence over mol_type.
     */
    private static String getSourceLabel(Feature feature) {
        String s = (String) feature.getFirstAnnotation("chromosome");
        if (s != null) {
            return "chr " + StringTools.removeQuotes(s);
        }
        s = (String) feature.getFirstAnnotation("mol_type");
        if (s != null) {
            return StringTools.removeQuotes(s);
        }
        return null;
    }

    /**
     * Example: a feature with number 3 is named with its type, a space and "3"; without a number,
     * the gene chain is tried.
     */
    private static String getNumberedLabel(Feature feature) {
        String s = (String) feature.getFirstAnnotation("number");
        if (s != null) {
            return feature.getType() + " " + StringTools.removeQuotes(s);
        }
        return getGeneLabel(feature);
    }

    /**
     * The annotations are tried in a fixed order, and the first one present wins even if its value
     * is empty.
     */
    private static String getGeneLabel(Feature feature) {
        String s = (String) feature.getFirstAnnotation("gene");
        if (s != null) {
            return StringTools.removeQuotes(s);
        }
        s = (String) feature.getFirstAnnotation("locus_tag");
        if (s != null) {
            return StringTools.removeQuotes(s);
        }
        s = (String) feature.getFirstAnnotation("product");
        if (s != null) {
            return StringTools.removeQuotes(s);
        }
        s = (String) feature.getFirstAnnotation("protein_id");
        if (s != null) {
            return StringTools.removeQuotes(s);
        }
        s = (String) feature.getFirstAnnotation("transcript_id");
        if (s != null) {
            return StringTools.removeQuotes(s);
        }
        return null;
    }

    /**
     * transposon and rpt_family come ahead of the free-text note; rpt_type is the last resort.
     */
    private static String getRepeatLabel(Feature feature) {
        String s = (String) feature.getFirstAnnotation("transposon");
        if (s != null) {
            return StringTools.removeQuotes(s);
        }
        s = (String) feature.getFirstAnnotation("rpt_family");
        if (s != null) {
            return StringTools.removeQuotes(s);
        }
        s = (String) feature.getFirstAnnotation("note");
        if (s != null) {
            return StringTools.removeQuotes(s);
        }
        s = (String) feature.getFirstAnnotation("rpt_type");
        if (s != null) {
            return StringTools.removeQuotes(s);
        }
        return null;
    }

    private static String getRegionLabel(Feature feature) {
        String s = (String) feature.getFirstAnnotation("region_name");
        if (s != null) {
            return StringTools.removeQuotes(s);
        }
        return getNoteLabel(feature);
    }

    private static String getNoteLabel(Feature feature) {
        String s = (String) feature.getFirstAnnotation("note");
        if (s != null) {
            return StringTools.removeQuotes(s);
        }
        return null;
    }

    /**
     * Lists only the types that need a special naming chain. Any type left out falls back to
     * getNoteLabel in getGbToClcName.
     */
    private static Map<String, LabelType> createFeatureMap() {
        Map<String, LabelType> featureMap = new HashMap<String, LabelType>();
        featureMap.put(FeatureTypes.SOURCE, SOURCE_LABEL);
        featureMap.put(FeatureTypes.INTRON, NUMBERED_LABEL);
        featureMap.put(FeatureTypes.EXON, NUMBERED_LABEL);
        featureMap.put(FeatureTypes.GENE, GENE_LABEL);
        featureMap.put(FeatureTypes.CDS, GENE_LABEL);
        featureMap.put(FeatureTypes.MRNA, GENE_LABEL);
        featureMap.put(FeatureTypes.TRNA, GENE_LABEL);
        featureMap.put(FeatureTypes.MISC_RNA, GENE_LABEL);
        featureMap.put(FeatureTypes.ORIT, REPEAT_LABEL);
        featureMap.put(FeatureTypes.REPEAT_REGION, REPEAT_LABEL);
        featureMap.put(FeatureTypes.REPEAT_UNIT, REPEAT_LABEL);
        featureMap.put(FeatureTypes.SATELLITE, REPEAT_LABEL);
        featureMap.put(FeatureTypes.REGION, REGION_LABEL);
        return featureMap;
    }

    /**
     * Returns the union of the feature types of every sequence in the alignment, with duplicates
     * removed.
     */
    public static Collection<String> getTypes(Alignment align) {
        final Set<String> res = new HashSet<String>();
        for (int i = 0; i < align.getSequenceCount(); i++) {
            final Collection<String> c = align.getSequence(i).getFeatureTypes();
            res.addAll(c);
        }
        return res;
    }

    public static Collection<String> getTypes(BasicSequence sequence) {
        return sequence.getFeatureTypes();
    }

    public static Collection<String> getTypes(SequenceList sequenceList) {
        return sequenceList.getStatistics().getFeatureTypes();
    }

    /**
     * Collects feature types over a mixed array. Sequences, sequence lists, alignments and
     * sequence clusters are read, and any other object is skipped.
     */
    public static Set<String> getTypes(ClcObject[] objects) {
        Set<String> types = new HashSet<String>();
         
        for (ClcObject obj : objects) {
            if(obj instanceof Sequence){
                types.addAll(((Sequence)obj).getFeatureTypes());
            }else if (obj instanceof SequenceList){
                SequenceList seqList = (SequenceList)obj;
                types.addAll(seqList.getStatistics().getFeatureTypes());
            } else if(obj instanceof Alignment) {
                types.addAll(getTypes((Alignment)obj));
            } else if (obj instanceof SequenceCluster) {
                // A cluster adds the types of its main sequence and of its consensus sequence,
                // each only when present.
                SequenceCluster cluster = (SequenceCluster) obj;
                if (cluster.getMainSequence() != null) {
                    types.addAll(cluster.getMainSequence().getFeatureTypes());
                }
                if (cluster.getConsensus() != null && cluster.getConsensus().getSequence() != null) {
                    types.addAll(cluster.getConsensus().getSequence().getFeatureTypes());
                }
            }
        }
        return types;
    }
    
    /**
     * Returns the distinct types found in the given features; an empty collection gives an empty
     * set.
     */
    public static Set<String> getTypes(Collection<Feature> features) {
        Set<String> result = new HashSet<>();
        for (Feature f : features) {
            result.add(f.getType());
        }
        return result;
    }
    
    /**
     * SwissProt counterpart of getClcToGbType: map lookup first, otherwise the type with spaces
     * replaced by underscores.
     */
    public static String getClcToSpType(Feature feature) throws IOException {
        String type = feature.getType();
        String newType = null;
        newType = FeatureTypeTools.getClcToSwissProtMap().get(type);
        if (newType != null) {
            return newType;
        }
        type = StringTools.replaceSpacesWithAnUnderscore(type);
        return type;
    }

    /**
     * Converts a SwissProt feature in place. A type found in the SwissProt map is replaced, and
     * the name is left as it was. Otherwise a keyword table matched ignoring case sets both type
     * and name. Many names come from the quote-stripped note, and fall back to the new type when
     * there is no note.
     */
    public static void convertFromSpToClc(Feature feature) throws IOException {
        String type = feature.getType();
        String newType = null;
        newType = FeatureTypeTools.getSwissProtToClcMap().get(type);
        String note = (String) feature.getFirstAnnotation("note");

        if (note != null) {
            note = StringTools.removeQuotes(note);
        }
        // Only this branch leaves the name untouched, so mapped features keep whatever name they
        // had on entry.
        if (newType != null) {
            feature.setType(newType);
        } else {
            if (type.equalsIgnoreCase("TRANSMEM")) {
                feature.setType(FeatureTypes.TRANSMEMBRANE);
                feature.setName("Transmembrane");
            } else if (type.equalsIgnoreCase("METAL")) {
                feature.setType(FeatureTypes.METAL_BINDING_SITE);
                feature.setName(note != null ? note : feature.getType());
            } else if (type.equalsIgnoreCase("conflict")) {
                feature.setType(FeatureTypes.CONFLICT);
                feature.setName("conflict");
            } else if (type.equalsIgnoreCase("TOPO_DOM")) {
                // Without a note the topology cannot be read, so the feature becomes UNSURE and is
                // named after that type.
                if (note == null) {
                    feature.setType(FeatureTypes.UNSURE);
                    feature.setName(feature.getType());
                } else {
                    // The note prefix decides between extracellular and cytoplasmic, and the note
                    // itself becomes the name.
                    if (note.toLowerCase().startsWith("extracellular")) {
                        feature.setType(FeatureTypes.EXTRACELLULAR_);
                    } else if (note.toLowerCase().startsWith("cytoplasmic")) {
                        feature.setType(FeatureTypes.CYTOPLASMIC);
                    } else {
                        feature.setType(FeatureTypes.UNSURE);
                    }
                    feature.setName(note);
                }
            } else if (type.equalsIgnoreCase("TURN")) {
                feature.setType(FeatureTypes.TURN);
                feature.setName("TURN");
            } else if (type.equalsIgnoreCase("CARBOHYD")) {
                feature.setType(FeatureTypes.GLYCOSYLATION_SITE);
                // Without a note, the name ends in a trailing space: "Glycosylation ".
                feature.setName("Glycosylation " + (note != null ? note : ""));
            } else if (type.equalsIgnoreCase("STRAND")) {
                feature.setType(FeatureTypes.BETA_STRAND);
                feature.setName("Strand");
            } else if (type.equalsIgnoreCase("DISULFID")) {
                feature.setType(FeatureTypes.DISULFIDE_BOND);
                feature.setName("Disulfid");
            } else if (type.equalsIgnoreCase("DOMAIN")) {
                feature.setType(FeatureTypes.DOMAIN);
                feature.setName(note != null ? note : feature.getType());
            } else if (type.equalsIgnoreCase("ACT_SITE")) {
                feature.setType(FeatureTypes.ACTIVE_SITE);
                feature.setName("Active site");
            } else if (type.equalsIgnoreCase("HELIX")) {
                feature.setType(FeatureTypes.ALPHA_HELIX);
                feature.setName("Helix");
            } else if (type.equalsIgnoreCase("repeat")) {
                feature.setType(FeatureTypes.REPEAT_REGION);
                feature.setName("Repeat");
            } else if (type.equalsIgnoreCase("VARIANT")) {
                feature.setType(FeatureTypes.VARIATION);
                feature.setName("Variant");
            } else if ((type.equalsIgnoreCase("VAR_SEQ"))) {
                feature.setType(FeatureTypes.VARIATION);
                feature.setName("Variant");
            } else if ((type.equalsIgnoreCase("CHAIN"))) {
                feature.setType(FeatureTypes.CHAIN);
                feature.setName(note != null ? note : feature.getType());
            } else if (type.equalsIgnoreCase("NP_BIND")) {
                feature.setType(FeatureTypes.NP_BINDING);
                // Example: a note of ATP gives the name "ATP binding".
                feature.setName(note != null ? note + " binding" : feature.getType());
            } else if (type.equalsIgnoreCase("MOD_RES")) {
                feature.setType(FeatureTypes.MODIFIED_SITE);
                feature.setName(note != null ? note : feature.getType());
            } else if (type.equalsIgnoreCase("REGION")) {
                feature.setType(FeatureTypes.REGION);
                feature.setName(note != null ? note : feature.getType());
            } else if (type.equalsIgnoreCase("BINDING")) {
                feature.setType(FeatureTypes.BINDING_SITE);
                feature.setName(note != null ? note : feature.getType());
            } else if (type.equalsIgnoreCase("SIGNAL")) {
                feature.setType(FeatureTypes.SIGNAL_PEPTIDE);
                feature.setName("Signal peptide");
            } else if (type.equalsIgnoreCase("COMPBIAS")) {
                feature.setType(FeatureTypes.COMPOSITIONAL_BIAS);
                feature.setName(note != null ? note : feature.getType());
            } else if (type.equalsIgnoreCase("VARSPLIC")) {
                feature.setType(FeatureTypes.ALTERNATIVE_SPLICING);
                feature.setName("Splicing variants");
            } else if (type.equalsIgnoreCase("MUTAGEN")) {
                feature.setType(FeatureTypes.MUTAGENIZED_SITE);
                feature.setName("Exp. mutation");
            } else if (type.equalsIgnoreCase("ZN_FING")) {
                feature.setType(FeatureTypes.ZINC_FINGER);
                feature.setName("Zinc finger");
            } else if (type.equalsIgnoreCase("SITE")) {
                feature.setType(FeatureTypes.OTHER_SITE);
                feature.setName("SITE");
            } else if (type.equalsIgnoreCase("SNP")) {
                feature.setType(FeatureTypes.SNP);
                feature.setName("SNP");
            } else if (type.equalsIgnoreCase("NON_TER")) {
                feature.setType(FeatureTypes.NOT_TERMINAL);
                feature.setName("Not terminal");
            } else if (type.equalsIgnoreCase("MOTIF")) {
                feature.setType(FeatureTypes.POLYA_SIGNAL);
                feature.setName(note != null ? note : feature.getType());
            } else if (type.equalsIgnoreCase("INIT_MET")) {
                feature.setType(FeatureTypes.INITIAL_METHIONINE);
                feature.setName("initiator methionine");
            } else if (type.equalsIgnoreCase("PROPEP")) {
                feature.setType(FeatureTypes.PROPEPTIDE);
                feature.setName("PROPEP");
            } else if (type.equalsIgnoreCase("DNA_BIND")) {
                feature.setType(FeatureTypes.DNA_BINDING_SITE);
                feature.setName(note != null ? note : feature.getType());
            } else if (type.equalsIgnoreCase("LIPID")) {
                feature.setType(FeatureTypes.LIPID_BINDING_SITE);
                feature.setName(note != null ? note : feature.getType());
            } else if (type.equalsIgnoreCase("COILED")) {
                feature.setType(FeatureTypes.COILED_COIL);
                feature.setName("coiled-coil");
            } else if (type.equalsIgnoreCase("PEPTIDE")) {
                feature.setType(FeatureTypes.PEPTIDE);
                feature.setName(note != null ? note : feature.getType());
            } else if (type.equalsIgnoreCase("TRANSIT")) {
                feature.setType(FeatureTypes.TRANSIT_PEPTIDE);
                feature.setName(note != null ? note + " transit" : feature.getType());
            } else if (type.equalsIgnoreCase("CA_BIND")) {
                feature.setType(FeatureTypes.CALCIUM_BINDING);
                feature.setName("calcium-binding");
            } else if (type.equalsIgnoreCase("NON_CONS")) {
                feature.setType(FeatureTypes.NON_CONSECUTIVE);
                feature.setName("Non-consecutive residues");
            } else if (type.equalsIgnoreCase("CROSSLNK")) {
                feature.setType(FeatureTypes.CROSS_LINK);
                feature.setName(note != null ? note : feature.getType());
            } else if (type.equalsIgnoreCase("UNSURE")) {
                feature.setType(FeatureTypes.UNSURE);
                feature.setName("Unsure");
            } else if (type.equalsIgnoreCase("SE_CYS")) {
                feature.setType(FeatureTypes.SELENO_CYSTEIN);
                feature.setName("Selenocysteine");
            } else {
                // Unknown SwissProt types keep their type. The name is read before the type is
                // set, which is harmless here because the type does not change.
                feature.setName(note != null ? note : feature.getType());
                feature.setType(type);
            }
        }




    }

    /**
     * Removes all feature types; the boolean result of the typed overload is dropped.
     */
    public static void removeFeaturesFromRegion(Sequence sequence, int start, int end){
        removeFeaturesFromRegion(sequence,start,end,null);
    }
    /**
     * Removes features from a region with the given start and end, optionally
     * filtered by type. Features that only partly overlap the region are split,
     * keeping the parts outside the region.
     *
     * @return true if any features were changed. False if no features were
     * found or the found features were not overlapping the region enough to
     * change.
     */
    public static boolean removeFeaturesFromRegion(Sequence sequence, int start, int end, String type){
        // Removals and additions are collected and applied after the loop, so the sequence is not
        // changed while its feature iterator is still open.
        final List<Feature> removeFeatures = new ArrayList<Feature>();
        final List<Feature> newFeatures = new ArrayList<Feature>();
        for(final Iterator<Feature> it = sequence.getFeatureIterator(start,end,0);it.hasNext();){
            Feature feature = it.next();
            if(type!=null && !feature.getType().equals(type)){
                continue;
            }
            Region region = feature.getRegion();
            // Features that only touch the removed range at an edge are skipped. Example: with
            // start=10 and end=20, features 5..10 and 20..30 are left alone.
            if(region.getFirstPos().getMin()>=end || start >= region.getLastPos().getMax()){
                continue;
            }
            List<Interval> intervalList = new ArrayList<Interval>();
            boolean changed = false;
            for(Iterator<Interval> j = region.getIntervalIterator();j.hasNext();){
                Interval interval = j.next();
                Position firstPos = interval.getFirstPos();
                Position lastPos = interval.getLastPos();
                int iStart = firstPos.getMin();
                int iEnd = lastPos.getMax();
                // An interval overlapping the range is replaced by the pieces left of start and
                // right of end. Example: 5..30 with range 10..20 becomes 5..10 and 20..30. An
                // interval 12..18 lies fully inside, adds nothing, and disappears.
                if(iStart < end && iEnd > start){
                    if(iStart < start){
                        // A fuzzy first position whose possible range reaches past start is
                        // narrowed to iStart..start, so the left piece cannot extend into the
                        // removed range.
                        if(firstPos.getMax()>start){
                            firstPos = firstPos.getPositionWithNewEnds(iStart,start);
                        }
                        intervalList.add(interval.getInterval(firstPos, SimplePosition.valueOf(start), interval.getStrand()));
                    }
                    if(iEnd > end){
                        // In the same way, a fuzzy last position that could begin before end is
                        // narrowed to end..iEnd.
                        if(lastPos.getMin()<end){
                            lastPos = lastPos.getPositionWithNewEnds(end,iEnd);
                        }
                        intervalList.add(interval.getInterval(SimplePosition.valueOf(end), lastPos, interval.getStrand()));
                    }
                    changed = true;
                } else{
                    intervalList.add(interval);
                }
            }
            // A changed feature is always removed. It is replaced by a copy with the remaining
            // intervals, or by nothing when every interval fell inside the range.
            if(changed){
                removeFeatures.add(feature);
                if(intervalList.size()>0){
                    newFeatures.add(feature.getFeatureWithRegion(new Region(intervalList)));
                }
            }
        }
        // newFeatures can only be non-empty if removeFeatures is, so the result is true exactly
        // when at least one feature was changed.
        if(!removeFeatures.isEmpty() || !newFeatures.isEmpty()){
            sequence.removeFeatures(removeFeatures);
            sequence.addFeatures(newFeatures);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Delegates to RegionTools.adjustToSequenceEdit. If the same region instance comes back, the
     * feature itself is returned. A null region means the feature does not survive the edit and
     * null is returned. Otherwise a copy with the adjusted region is returned.
     */
    public static Feature adjustToSequenceEdit(Feature feature,int start, int end, int newSymbolCount) {
        final Region region = feature.getRegion();
        final Region adjustedRegion = RegionTools.adjustToSequenceEdit(region, start, end, newSymbolCount);
        if(region==adjustedRegion){
            return feature;
        }
        if(adjustedRegion==null){
            return null;
        }else{
            return feature.getFeatureWithRegion(adjustedRegion);
        }
    }

    /**
     * Clamps the feature's region into 0..sequenceLength, in place, and only when the region
     * reaches outside that range. ExternalInterval entries are kept exactly as they are, and every
     * other interval has both positions moved into the bounds.
     */
    public static void boundForSequence(Feature feature,int sequenceLength ) {
        final Region r = feature.getRegion();
        if(r.getFirstPos().getMin() <0 || sequenceLength< r.getLastPos().getMax()){
            List<Interval> boundedIntervals= new ArrayList<Interval>();
            for(Iterator<Interval> it = r.getIntervalIterator(); it.hasNext(); ){
                Interval interval = it.next();
                if(interval instanceof ExternalInterval){
                    boundedIntervals.add(interval);
                } else{
                    final Position startBounded = interval.getFirstPos().getMovedPositionBounded(0, sequenceLength);
                    final Position endBounded = interval.getLastPos().getMovedPositionBounded(0, sequenceLength);
                    boundedIntervals.add(interval.getInterval(startBounded,endBounded, interval.getStrand()));
                }
            }
            feature.setRegion(new Region(boundedIntervals));
        }
    }

    /**
     * Keeps only features lying entirely within lower..upper, with both ends inclusive.
     */
    public static Iterator<Feature> getWithinBoundsFeatures(Iterator<Feature> featureIterator,final int lower, final int upper) {
        return IteratorTools.getFilteredIterator(featureIterator, new Filter<Feature>() {

            @Override
            public boolean doesInclude(Feature f) {
                return f.getRegion().getFirstPos().getMin() >= lower && f.getRegion().getLastPos().getMax() <= upper;
            }
        });
    }

    /**
     * A null types set lets every type through; the remaining checks are in hasInterestingBound.
     */
    public static Iterator<Feature> getInterestingFeatures(Iterator<Feature> featureIterator, final Set<String> types, final int start, final int end, final int minSize) {
        return IteratorTools.getFilteredIterator(featureIterator, new Filter<Feature>(){
            @Override
            public boolean doesInclude(Feature feature) {
                if(types!=null && !types.contains(feature.getType())){
                    return false;
                }
                return hasInterestingBound(feature.getRegion(), start, end, minSize);
            }
        });
    }

    /**
     * Same as the set version, but for a single type, where null again means any type.
     */
    public static Iterator<Feature> getInterestingFeatures(Iterator<Feature> featureIterator, final String type, final int start, final int end, final int minSize) {
        return IteratorTools.getFilteredIterator(featureIterator, new Filter<Feature>(){
            @Override
            public boolean doesInclude(Feature feature) {
                if(type!=null && !type.equals(feature.getType())){
                    return false;
                }
                return hasInterestingBound(feature.getRegion(), start, end, minSize);
            }
        });
    }

    /**
     * Removes features which do not provide any interesting information for the given range of interest. Features which
     * are entirely outside of the range will be removed, along with features whose start- or end-point are touching
     * one of the bounds and which are entirely outside of the range, and features that are shorter than the given minimum
     * length.
     * 
     * @param featureIterator features to trim
     * @param start start of the range of interest (inclusive)
     * @param end end of the range of interest (inclusive)
     * @param minSize minimum length of features
     */
    public static Iterator<Feature> getInterestingFeatures(Iterator<Feature> featureIterator, final int start, final int end, final int minSize) {
        return IteratorTools.getFilteredIterator(featureIterator, new Filter<Feature>(){
            @Override
            public boolean doesInclude(Feature feature) {
                return hasInterestingBound(feature.getRegion(), start, end, minSize);
            }
        });
    }

    /**
     * Rejects regions that end before start or begin after end, regions that merely touch start
     * from the left or end from the right, and regions shorter than minSize. Example: start=10,
     * end=20. 5..10 and 20..25 are rejected, and 8..15 passes with minSize 5 because its length of
     * 7 is at least 5.
     */
    public static boolean hasInterestingBound(Region region, int start, int end, int minSize) {
        int featureEnd = region.getLastPos().getMax();
        
        if (featureEnd < start)
            return false;
        
        int featureStart = region.getFirstPos().getMin();
        // A region ending exactly at start is kept only if it also begins there, as a point at
        // start does.
        if (featureEnd == start && featureStart < start)
            return false;
        
        if (end < featureStart)
            return false;
        
        if (end == featureStart && end < featureEnd)
            return false;
        
        // Length is last max minus first min, so with minSize 1 a point feature such as 10..10 is
        // rejected here.
        if (featureEnd - featureStart < minSize)
            return false;
        
        return true;
    }

    /**
     * The complement of getWithinBoundsFeatures: a feature passes if any part of it lies below
     * lower or above upper.
     */
    public static Iterator<Feature> getOutOfBoundsFeatures(Iterator<Feature> featureIterator, final int lower, final int upper) {
        return  IteratorTools.getFilteredIterator(featureIterator, new Filter<Feature>() {

            @Override
            public boolean doesInclude(Feature f) {
                return f.getRegion().getFirstPos().getMin() < lower || f.getRegion().getLastPos().getMax() > upper;
            }
        });
    }

    /**
     * Maps each feature to one whose intervals are clamped by RegionTools.getBounded. If every
     * interval comes back as the same instance, the original feature is returned. The interval
     * list is shared across calls and cleared at the start of each one.
     */
    public static Iterator<Feature> getBoundedFeatures(Iterator<Feature> featureIterator, final int lower, final int upper) {
        final List<Interval> boundedIntervals = new ArrayList<Interval>();
        return IteratorTools.getMappedIterator(featureIterator, new Mapper<Feature, Feature>() {
            @Override
            public Feature getMappingOf(Feature feature) {
                boundedIntervals.clear();
                Region region = feature.getRegion();
                boolean changed = false;
                for (Iterator<Interval> it = region.getIntervalIterator(); it.hasNext();) {
                    Interval interval = it.next();
                    Interval boundedInterval = RegionTools.getBounded(interval, lower, upper);
                    if (boundedInterval != interval) {
                        changed = true;
                    }
                    boundedIntervals.add(boundedInterval);
                }
                if (changed) {
                    return feature.getFeatureWithRegion(new Region(boundedIntervals));
                }
                return feature;
            }
        });
    }

    /**
     * Joins a list of features of the same type into one feature whose region
     * contains the intervals of all the features. The name is taken from the
     * first feature. The annotations of all features are kept, without
     * duplicates, grouped by key.
     *
     * @param features the list of features to join
     * @return the joined feature
     */
    public static Feature joinFeatures(List<Feature> features) { 
        // A single feature is returned as its createObject result, with no type check; an empty
        // list fails on get(0) below with an IndexOutOfBoundsException.
        if (features.size() == 1) {
            return features.get(0).createObject(); // single not joinable feature
        }

        Feature firstFeature = features.get(0);
        String type = firstFeature.getType();
        String name = firstFeature.getName();

        List<ClcKeyValue> annotations= new ArrayList<ClcKeyValue>();
        List<Interval> intervals= new ArrayList<Interval>();
        for(Feature feature : features){ 
            // Types are compared ignoring case against the first feature's type, and any mismatch
            // aborts the whole join.
            if(!type.equalsIgnoreCase(feature.getType())){
                throw new IllegalArgumentException("All features must have the same type.");
            }

            // Intervals are gathered in list order and are not sorted or merged.
            for (Iterator<Interval> iter = feature.getRegion().getIntervalIterator(); iter.hasNext(); ) {
                intervals.add(iter.next());
            }

            for(Iterator<ClcKeyValue> iter1 =feature.getAnnotationIterator();iter1.hasNext();){
                ClcKeyValue next = iter1.next();
                // Duplicates are found with ClcKeyValue.equals, by scanning the list, so identical
                // pairs from different features are added once.
                if(!annotations.contains(next)){
                    annotations.add(next);
                }
            }
        }
        Feature feature = new Feature(name, new Region(new ArrayList(intervals)), type);
        // Grouping before the annotations are added keeps all values of a key together on the
        // joined feature.
        sortAnnotations(annotations);
        for ( ClcKeyValue clcKeyValue : annotations) {
            feature.addAnnotation(clcKeyValue.getKey(), clcKeyValue.getValue());
        }
        return feature;
    }

    /**
     * Groups annotations with the same key next to each other, keeping the order
     * in which the keys first appear. Their values are not sorted.
     */
    public static void sortAnnotations(List<ClcKeyValue> annotations) {
        // In-place insertion by key. Each entry that has the same key somewhere earlier is moved
        // to sit right after the last such entry. Example: keys a,b,a,c,b become a,a,b,c,b and
        // then a,a,b,b,c.
        ClcKeyValue[] array = annotations.toArray(new ClcKeyValue[annotations.size()]);
        for(int i=1;i<array.length;i++){
            final ClcKeyValue clcKeyValue = array[i];
            int lastIndexOfKey = lastIndexOfKey(array,i,(String)clcKeyValue.getKey());
            if(lastIndexOfKey>=0){
                ClcKeyValue remove = annotations.remove(i);
                annotations.add(lastIndexOfKey+1,remove);
                // The array is rebuilt after each move because removing and re-inserting shifts
                // the positions the next lookup depends on.
                array = annotations.toArray(new ClcKeyValue[annotations.size()]);
            }
        }
    }

    /**
     * Searches backwards from toIndex-1 and returns the nearest earlier index with an equal key,
     * or -1 if there is none.
     */
    private static int lastIndexOfKey(ClcKeyValue[] array, int toIndex, String key) {
        for (int i=toIndex-1;i>=0;i--) {
            final ClcKeyValue clcKeyValue = array[i];
            if(clcKeyValue.getKey().equals(key)){
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Turns a note of the form "k:v" into a k/v pair, with both parts trimmed. Example: a note of
     * "color: red" becomes key color and value red. "a:b:c" gives a/b and drops c. "x:" splits
     * into one piece, so the note is returned unchanged.
     */
    public static ClcKeyValue clcKeyValueRemoveNoteAsKey(ClcKeyValue key) {
        String keyValue = key.getKey().toString().trim();
        if ("note".equals(keyValue)) {
            String valueString = key.getValue().toString();
            if (valueString.contains(":")) {
                String[] split = StringTools.removeQuotesOnlyIfPresentInBothEnds(valueString).split(":");
                if (split.length > 1) {
                    key = new ClcKeyValue(split[0].trim(), split[1].trim());
                }
            }
        }
        return key;
    }

    /**
     * Orders features by region start, end, number of intervals and region, and
     * then by type and name.
     */
    public static final Comparator<Feature> START_POS_COMPARATOR = new Comparator<Feature>() {

        @Override
        public int compare(Feature o1, Feature o2) {
            Region r1 =o1.getRegion();
            Region r2 =o2.getRegion();
            
            int c = r1.getFirstPos().getMin()-r2.getFirstPos().getMin();
            if (c!=0) {
                return c;
            }
            c = r1.getLastPos().getMax()-r2.getLastPos().getMax();
            if (c!=0) {
                return c;
            }
            c = r1.numIntervals()-r2.numIntervals();
            if (c!=0) {
                return c;
            }
            // The string form is compared only when the regions are unequal, so equal regions
            // always go on to the type and name keys.
            if (!r1.equals(r2) ) {
                c = r1.toString().compareTo(r2.toString());
                if (c!=0) {
                    return c;
                }
            }
            c = Null.compare(o1.getType(), o2.getType());
            if (c!=0) {
                return c;
            }
            c = Null.compare(o1.getName(), o2.getName());
            if (c!=0) {
                return c;
            }
            return 0;
        }
    };

    /**
     * Orders features by their region only: start, end, number of intervals and
     * finally the region's string form.
     */
    public static final Comparator<Feature> REGION_COMPARATOR = new Comparator<Feature>() {

        @Override
        public int compare(Feature o1, Feature o2) {
            Region r1 =o1.getRegion();
            Region r2 =o2.getRegion();

            int c = r1.getFirstPos().getMin()-r2.getFirstPos().getMin();
            if (c!=0) {
                return c;
            }
            c = r1.getLastPos().getMax()-r2.getLastPos().getMax();
            if (c!=0) {
                return c;
            }
            c = r1.numIntervals()-r2.numIntervals();
            if (c!=0) {
                return c;
            }
            // Regions that are equal, or that share a string form, compare as 0, whatever the type
            // or name.
            if (!r1.equals(r2) ) {
                c = r1.toString().compareTo(r2.toString());
                if (c!=0) {
                    return c;
                }
            }

            return 0;
        }
    };
    /**
     * Orders features by region start, end and number of intervals, without considering the strand.
     */
    public static final Comparator<Feature> STRAND_INSENSITVE_REGION_COMPARATOR = new Comparator<Feature>() {

        @Override
        public int compare(Feature o1, Feature o2) {
            Region r1 =o1.getRegion();
            Region r2 =o2.getRegion();

            // Only start, end and interval count are compared. Regions that differ in strand or in
            // their inner interval boundaries, but not in these three values, compare equal.
            int c = r1.getFirstPos().getMin()-r2.getFirstPos().getMin();
            if (c!=0) {
                return c;
            }
            c = r1.getLastPos().getMax()-r2.getLastPos().getMax();
            if (c!=0) {
                return c;
            }
            c = r1.numIntervals()-r2.numIntervals();
            if (c!=0) {
                return c;
            }

            return 0;
        }
    };
    
    
    /**
     * Keys whose values are treated as prose; resolveLineBreaksForAnnotationValue lowercases the
     * key before checking this set.
     */
    private static final Set<String> LINE_BREAK_SPLITS_WORDS_FOR_KEYS = CreateSet
            .with("note").and("product").and("organism")
            .and("function")
            .and("artificial_location").and("collected_by")
            .and("country").and("dev_stage").and("exception").and("host")
            .and("isolation_source").and("lab_host").and("phenotype").and("tissue_lib")
            .and("tissue_type").done();

    /**
     * For prose keys, a line break together with the whitespace around it becomes one space, so
     * words stay separate: "hello \n world" becomes "hello world". For other keys the break is
     * removed entirely: "ACGT\n  TTGA" becomes "ACGTTTGA".
     */
    public static String resolveLineBreaksForAnnotationValue(String key, String value) {
        if (LINE_BREAK_SPLITS_WORDS_FOR_KEYS.contains(key.toLowerCase())) {
            return value.replaceAll("\\s*(\\r\\n|\\r|\\n)\\s*"," ");
        } else {
            return value.replaceAll("\\s*(\\r|\\n)\\s*","");
        }
    }

    
}
