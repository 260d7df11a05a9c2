package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.gff3.Gff3Constants;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.base.algo.gis.imports.feature.gff3.Gff3Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds per-feature state. Every convertFeature call overwrites these fields, so an instance must
 * not be shared between concurrent conversions.
 */
abstract class Gff3Converter {

    private static final int DEFAULT_PHASE= 0;

    private static final String PHASE_START= "start";
    private static final String PHASE_END= "end";
    private static final String PHASE_STRAND= "strand";
    /**
     * Accepts "12", "1..12", "complement(13..20)" and similar. The strand group is set only when
     * "complement" is present, and the end group is optional.
     */
    private static final Pattern PHASE_PATTERN= Pattern.compile("(?<strand>complement)?\\(?(?<"+PHASE_START+">\\d+)(\\.\\.(?<"+PHASE_END+">\\d+))?\\)?");

    private Gff3PrePassInfo prepass;
    private boolean isLandmark;

    //Set at start. Should only hold information directly from the feature.
    private Feature feature;
    private Gff3ExportFeatureBuilder builder;
    private Chromosome chromosome;
    private Region featureRegion;
    private List<Interval> featureIntervals;
    private List<Frame> featureFrames;
    private List<String> targets;
    private List<String> gaps;
    private List<String> derivesFrom;
    private List<String> sources;
    private Region.Strand strand;

    private ProblemTarget problems;


    /**
     * This method is the public face of this class.
     * It is responsible for converting a feature into a list of GFF3 features. It encapsulates
     * the necessary subroutines needed for converting the features, and handles calling them
     * when needed.
     *
     * @param feature feature to convert
     * @param chr chromosome from which the feature is taken off
     * @param prepass prepass information gathered
     * @param problems place where problems during conversion are written to
     * @return newly created features
     */
    public final List<Gff3Feature> convertFeature(Feature feature, Chromosome chr, Gff3PrePassInfo prepass, ProblemTarget problems){
        this.feature = feature;
        this.problems = problems;
        this.chromosome = chr;
        // This reads the prepass parameter, not the field, which is assigned on the next line.
        this.isLandmark= prepass.getLandmarks().contains(chromosome, feature);
        // This must be set before setupFieldsFromFeature, because getId inside createGff3Builder
        // reads the generator from it.
        this.prepass = prepass;

        setupFieldsFromFeature(feature);
        extractAndMergeAttributes();

        final List<String> ids= getParentTags(feature);
        if(!ids.isEmpty()){
            // Parent IDs go only on the primary feature. For mRNAs, createExonFromMrna later
            // replaces the builder, so exons get the mRNA as parent instead.
            builder.withParentIds(ids);
        }

        return finishBuilder();
    }

    private void setupFieldsFromFeature(Feature feature) {
        // The strand passed here is the field's value before resolveStrand runs below. The written
        // strand comes from assignIntervalToBuilder, which uses the resolved value.
        builder = createGff3Builder(feature);
        featureRegion = handleWrappingRegions(feature.getRegion());
        featureIntervals = new ArrayList<>();
        // featureIntervals must be filled before getFrames, resolveStrand and the distribute
        // calls, since all of them read it.
        featureRegion.getIntervalIterator().forEachRemaining(x -> featureIntervals.add(x));
        featureFrames = new ArrayList<>();
        if (hasFrames()) {
            featureFrames.addAll(getFrames(featureIntervals));
        }
        strand = resolveStrand();
        targets = distributeAttributeAcrossIntervals("Target");
        gaps = distributeAttributeAcrossIntervals("Gap");
        derivesFrom = distributeAttributeAcrossIntervals("Derives_from");
        sources = distributeAttributeAcrossIntervals("source");
    }

    /**
     * Extract and merge attributes written as annotations of the feature and the builder
     */
    private void extractAndMergeAttributes(){
        // Matching is by lowercase key, so annotation keys are skipped case-insensitively.
        Set<String> skippedTags= getSkippedTagsOuter();

        if(isLandmark){
            // Is_circular is also in the skipped set, so an annotation with that key cannot
            // duplicate this attribute.
            builder.withAttribute("Is_circular", "true");
        }

        Iterator<ClcKeyValue> iter= feature.getAnnotationIterator();
        while(iter.hasNext()){
            ClcKeyValue next= iter.next();
            String key=(String)next.getKey();
            Object rawValue= next.getValue();

            if(rawValue==null || skippedTags.contains(key.toLowerCase())){
                continue;
            }

            String value= rawValue.toString();
            //db_xref is written as Dbxref
            if(key.equalsIgnoreCase("db_xref")){
                // Any casing of db_xref is written under the GFF3 attribute name Dbxref.
                key="Dbxref";
            }

            builder.withAttribute(key, value);
        }

    }

    /**
     * Combines the skipped tags used across all converters
     * @return lowercase tags that are not written as attributes
     */
    private Set<String> getSkippedTagsOuter(){
        Set<String> skippedTags= new HashSet<>();
        // Subclass tags are lowercased here so the lookup in extractAndMergeAttributes ignores
        // case.
        getSkippedTags().forEach(x -> skippedTags.add(x.toLowerCase()));
        skippedTags.add("frame".toLowerCase());
        skippedTags.add("Name".toLowerCase());
        skippedTags.add("Is_circular".toLowerCase());

        return skippedTags;
    }

    /**
     * Set the common fields in the builder for the feature
     * @param feature the feature, whos fields to retrieve
     */
    private Gff3ExportFeatureBuilder createGff3Builder(Feature feature){
        return
                Gff3ExportFeatureBuilder.create()
                .withSequenceId(chromosome.getName())
                .withScore(handleScore(feature))
                .withType(feature.getType())
                .withStrand(strand)
                .withName(feature.getName())
                .withId(getId(feature));
    }

    /**
     * Perform features specific constructions to the builder. E.g. having multiple intervals for CDS
     * features, and also create/lookup the exons for the mrnas.
     *
     * @return new list containing the newly generated ones
     */
    private List<Gff3Feature> finishBuilder(){
        // CDS is checked first, so a CDS is never treated as mRNA-like even if the type set
        // contained it.
        if(feature.getType().equalsIgnoreCase(FeatureTypes.CDS)){
            return handleCds();
        }else if( Gff3Constants.MRNA_LIKE_FEATURE_TYPES_LOWERCASE.contains(feature.getType().toLowerCase())){
            return handleMRNAs();
        }else{
            return handleNonCds();
        }
    }

    /**
     * Handle cds features specific to having multiple intervals, with each one having its own phase.
     *
     * @return newly generated list containing the created features
     */
    private List<Gff3Feature> handleCds(){
        List<Gff3Feature> features= new ArrayList<>();
        for(int i=0; i<featureIntervals.size(); i++){
            assignDistributedAttributes(i);

            final Frame frame;
            // featureFrames is either empty or has one entry per interval, so this fallback
            // applies only when the feature has no frame annotation. It logs once per interval.
            if(i>=featureFrames.size()){
                frame= new Frame(featureIntervals.get(i), DEFAULT_PHASE);
                logProblem(ProblemType.NO_FRAME_ON_CDS, "CDS feature ["+feature.getName()+"] has no frame-annotation. One has been generated with interval ["+frame.getMin()+","+frame.getMax()+"] with phase "+DEFAULT_PHASE+".");
            }else{
                frame= featureFrames.get(i);
            }
            //Both interval and phase need to be set since they share an index.
            assignIntervalToBuilder(featureIntervals.get(i));
            builder.withPhase(frame.getPhase());
            // Each row reuses the ID set when the builder was created, so the rows form one
            // multi-line CDS feature.
            features.add(builder.finish());
        }

        return features;
    }

    /**
     * Handles the conversion and creation of the mRNAs and their exons
     *
     * @return newly generated features
     */
    private List<Gff3Feature> handleMRNAs(){
        List<Gff3Feature> features= new ArrayList<>();
        addPhaseToNonCDS();
        assignIntervalToBuilder(getIntervalForMRNA());
        // The mRNA is a single row, so a source is written only when there is exactly one.
        // Per-interval sources are left to the exon rows.
        if(feature.getAnnotation("source").length==1){
            builder.withSource(sources.get(0));
        }else{
            builder.withSource(null);
        }
        Gff3Feature newFeature= builder.finish();
        features.add(newFeature);

        // The mRNA must be finished first, because its ID becomes the exons' parent.
        features.addAll(createExonFromMrna(newFeature));

        return features;
    }

    /**
     * Handle non-cds features that do not create special features from it, but maps directly
     * 1:1 in the conversion.
     *
     * @return newly generated list containing the newly generated feature
     */
    private List<Gff3Feature> handleNonCds(){
        List<Gff3Feature> features= new ArrayList<>();
        Gff3Feature newFeature= null;

        //Add all intervals if applicable.
        for(int i=0; i<featureIntervals.size(); i++){
            assignDistributedAttributes(i);

            assignIntervalToBuilder(featureIntervals.get(i));
            assignPhase(i);
            newFeature= builder.finish();
            features.add(newFeature);
        }


        return features;
    }

    /**
     * Handles the creation of the exons for an mRNA
     *
     * @param newFeature the mRNA feature that becomes the parent of the exons
     * @return newly created exons
     */
    private List<Gff3Feature> createExonFromMrna(Gff3Feature newFeature){
        List<Gff3Feature> features= new ArrayList<>();
        // One ID is generated outside the loop, so all exon rows share it and form a single
        // multi-line exon feature.
        String id= prepass.getGenerator().generateUniqueId(FeatureTypes.EXON);
        // This replaces the builder field, so attributes set on the mRNA do not carry over to the
        // exons.
        builder= Gff3ExportFeatureBuilder.create().withSequenceId(chromosome.getName())
                .withScore(null)
                .withSource(null)
                .withId(id)
                .withType(FeatureTypes.EXON)
                .withPhase(null)
                .withParentId(newFeature.getId());


        for(int i=0; i<featureIntervals.size(); i++){
            Interval interval= featureIntervals.get(i);

            assignDistributedAttributes(i);
            assignIntervalToBuilder(interval);
            assignPhase(i);

            features.add(builder.finish());

        }

        return features;
    }

    /**
     * Merge consecutive intervals that wrap from the end of the chromosome to its start
     * into one interval extending past the chromosome length.
     *
     * @param region the region of the feature
     * @return region with the wrapping intervals merged
     */
    private Region handleWrappingRegions(Region region){
        if(region.numIntervals()<2){
            return region;
        }

        List<Interval> intervals= new ArrayList<>();
        int length= chromosome.getLength();
        for(int i=1; i<region.numIntervals(); i++){
            Interval current= region.getIntervalAt(i-1);
            Interval next= region.getIntervalAt(i);

            if(isWrappingIntervals(current, next)){
                // Example with chromosome length 100: [90,100) then [0,10) merge into [90,110).
                // The i++ below skips the consumed second interval.
                if(current.getLastPos().getMax()==length && next.getFirstPos().getMin()==0){

                    Region.Strand strand= next.getStrand();
                    if(!current.getStrand().equals(next.getStrand())){
                        //Strands differ, so the merged interval has no defined strand
                        strand= Region.Strand.UNDEFINED;
                    }
                    Interval merged= Interval.createSimple(current.getFirstPos().getMin(), next.getLastPos().getMax()+length, strand);
                    intervals.add(merged);
                    i++;
                }else{
                    //wrapping interval without the end to the start. So not interval over origin
                    intervals.add(current);
                }
            }else{
                intervals.add(current);
            }
            // This adds the final interval when it was not consumed by a merge. After a merge of
            // the last pair, i has moved past it and this does not fire.
            if(i+1==region.numIntervals()){
                intervals.add(region.getIntervalAt(i));
            }
        }
        return new Region(intervals);
    }

    private boolean isWrappingIntervals(Interval prev, Interval curr){
        // True when the next interval lies before the end of the previous one, meaning the order
        // runs backwards as at the origin of a circular chromosome.
        return prev.getLastPos().getMax()>curr.getLastPos().getMin();
    }

    private boolean hasFrames(){
        return feature.getAnnotation("frame").length>0;
    }



    /**
     * Assign the phase of the frame at the given interval index to the builder.
     * If the numbers of frames and intervals differ, the phase defaults to 0.
     *
     */
    private void assignPhase(int intervalIndex){
        // Without frames the phase is cleared rather than defaulted.
        if(featureFrames.isEmpty()){
            builder.withPhase(null);
        }else if(featureFrames.size()!=featureIntervals.size()){
            logProblem(ProblemType.PHASE_INCONSISTENT, "Number of frames does not match number of intervals. Frame defaulted to "+DEFAULT_PHASE+" for feature "+feature.getName()+".");
            builder.withPhase(DEFAULT_PHASE);
        }else{
            builder.withPhase(featureFrames.get(intervalIndex).getPhase());
        }

    }

    /**
     * Just add phase to a builder from the first phase. This corresponds to
     * the first interval.
     */
    private void addPhaseToNonCDS(){
        if(hasFrames()){
            builder.withPhase(featureFrames.get(0).getPhase());
        }
    }

    /**
     * Resolve the feature region strand. If the region strand is undefined,
     * or any interval has a strand other than the region's, the strand
     * is undefined.
     *
     * @return assigned strand
     */
    private Region.Strand resolveStrand(){
        // The region's strand is compared against featureIntervals, which may include merged
        // wrapping intervals with an undefined strand.
        Region.Strand strand= feature.getRegion().getStrand();
        if(strand.equals(Region.Strand.UNDEFINED)){
            return strand;
        }

        for(Interval i : featureIntervals){
            if(!strand.equals(i.getStrand())){
                return Region.Strand.UNDEFINED;
            }
        }
        return strand;
    }

    /**
     * Distribute data. The data either must have just 1 instance, which will then
     * be broadcasted to all intervals. Or the number of instances match the number of
     * intervals. In any other cases, the annotation is dropped and this is written to the problem log.
     */
    private List<String> distributeAttributeAcrossIntervals(String annotation){
        int intervals= featureIntervals.size();
        List<String> results= new ArrayList<>();
        Object[] annotations= feature.getAnnotation(annotation);

        // Result lists are either empty or exactly one entry per interval.
        // assignDistributedAttributes depends on this.
        if(annotations.length==0){
            return Collections.emptyList();
        }
        if(annotations.length==1){
            // Example: one Target value with 3 intervals gives three copies of it. Two values with
            // 3 intervals are dropped and logged.
            return Arrays.asList(ArrayTools.createFilled(String.class, intervals, annotations[0].toString()));
        }else if(annotations.length!=intervals){
            logProblem(ProblemType.REMOVED_ANNOTATION, "Removed annotation ["+annotation+"] from feature ["+feature.getName()+"] due to ambiguity.");
            return Collections.emptyList();
        }else{
            for(int i=0; i<intervals; i++){
                results.add(i, annotations[i].toString());
            }
        }


        return results;
    }

    /**
     * Assign the distributed attribute values belonging to the interval at index {@code i}
     * to the builder.
     *
     */
    private void assignDistributedAttributes(int i){
        if(!targets.isEmpty() && i<targets.size()){
            builder.withTargets(CreateList.of(targets.get(i)));
        }

        if(!gaps.isEmpty() && i<gaps.size()){
            builder.withGaps(CreateList.of(gaps.get(i)));
        }

        if(!derivesFrom.isEmpty() && i<derivesFrom.size()){
            builder.withDerivesFroms(CreateList.of(derivesFrom.get(i)));
        }

        if(!sources.isEmpty() && i<sources.size()){
            builder.withSource(sources.get(i));
        }
    }

    /**
     * Get the frames and match them with the given intervals. This
     * operation ensures that the matching between interval happens
     * such that we have the safety of indexing between the two, given
     * the intervals is sorted.
     *
     * @param intervals intervals of the feature
     * @return frames that can be accessed with the same indexing as those of intervals
     */
    private List<Frame> getFrames(List<Interval> intervals){
        List<Frame> frames= new ArrayList<>();

        List<Frame> parsedFrames= parseFrame();
        for(Interval i : intervals){
            // Matching requires exact start and end. A matched frame is removed so it cannot pair
            // with a second identical interval.
            Optional<Frame> potentialFrame= parsedFrames.stream().filter(frame -> frame.getMin()==i.getFirstPos().getMin() && frame.getMax()==i.getLastPos().getMax()).findAny();
            if(potentialFrame.isPresent()){
                Frame frame= potentialFrame.get();
                parsedFrames.remove(frame);
                if(i.getStrand().equals(frame.getInterval().getStrand())){
                    frames.add(frame);
                }else{
                    // Positions are kept but the strand becomes undefined when frame and interval
                    // disagree.
                    frame.setInterval(i.getInterval(i.getFirstPos(), i.getLastPos(), Region.Strand.UNDEFINED));
                    frames.add(frame);
                }
            }else if (chromosome.isCircular()){
                Optional<Frame> potentialMergedFrame= detectMergedFrame(parsedFrames, i);
                if(potentialMergedFrame.isPresent()){
                    frames.add(potentialMergedFrame.get());
                }else{
                    // Every branch adds exactly one frame, so the result always has one frame per
                    // interval.
                    frames.add(new Frame(i, DEFAULT_PHASE));
                }
            }else{
                frames.add(new Frame(i, DEFAULT_PHASE));
            }
        }

        // Frames left over after matching are only logged. They are not written.
        if(!parsedFrames.isEmpty()){
            logProblem(ProblemType.PHASE_INCONSISTENT, "Feature ["+feature.getName()+"] had "+parsedFrames.size()+" unmatched frame(s).");
        }

        return frames;
    }


    /**
     * Look for two consecutive frames that together make up the given merged interval.
     * Matching frames are removed from {@code frames}.
     */
    private Optional<Frame> detectMergedFrame(List<Frame> frames, Interval interval){
        Frame frame=null;

        // The loop runs over a copy so removals from frames do not shift the indices being walked.
        List<Frame> copyOfFrames= new ArrayList<>(frames);
        int min= interval.getFirstPos().getMin();
        int max= interval.getLastPos().getMax();

        for (int i = 1; i < copyOfFrames.size(); i++) {
            Frame prev= copyOfFrames.get(i-1);
            Frame curr= copyOfFrames.get(i);
            // With chromosome length 100, frames "91..100" (min 90, max 100) and "1..10" (min 0,
            // max 10) match the merged [90,110), since 100+10=110. The loop does not stop on a
            // match, so every matching pair is removed and the last one decides the result.
            if(prev.getMin()==min && curr.getMax()+prev.getMax()==max && prev.getInterval().getStrand().equals(curr.getInterval().getStrand())){
                frames.remove(prev);
                frames.remove(curr);
                // Differing phases cannot both hold for the merged interval, so the default is
                // used.
                if(prev.getPhase().equals(curr.getPhase())){
                    frame=new Frame(interval, prev.getPhase());
                }else{
                    frame= new Frame(interval, DEFAULT_PHASE);
                }
            }
        }
        return Optional.ofNullable(frame);
    }

    /**
     * Parse the descriptor "frame".
     *
     * <b>Example:</b>
     * <pre>
     *     [1..12:0]
     * </pre>
     * will be read as:
     * <ul>
     *     <li>start = 1</li>
     *     <li>end = 12</li>
     *     <li>phase = 0</li>
     * </ul>
     *
     * @return list of <i>frame</i> data retrieved from the annotation.
     */
    private List<Frame> parseFrame(){
        Object[] annot= feature.getAnnotation("frame");
        List<Frame> frames= new ArrayList<>();

        if(annot.length==0){
            logProblem(ProblemType.PHASE_INCONSISTENT,"No annotation found with name 'frame'.");
            return frames;
        }

        // Only the first frame annotation is read. Entries are separated by a comma and at most
        // one space.
        String[] vals= firstElementOrNull(annot).split(",\\s?");
        for(String s: vals){

            //Assuming that the intervals come here are in the format [x..y]
            String[] pair= s.replace("[", "").replace("]","").split(":");
            if(pair.length!=2){
                logProblem(ProblemType.PHASE_INCONSISTENT,"Skipped parsing frame, due to ambiguity.");
            }else{
                Integer phase= extractPhase(pair[1].trim());
                Interval interval= parseFrameInterval(pair[0].trim());
                if(interval!=null){
                    Frame frame= new Frame(interval, phase);
                    frames.add(frame);
                }
            }
        }

        return frames;
    }

    /**
     * Extract and return the phase by the phase in the {@code input}. If it is not a number,
     * or its value is not between 0 and 2 (inclusive), zero is returned.
     *
     * @param input the given value after the colon in a frame tag
     * @return the exact value of the phase if valid. Else the default 0.
     *
     */
    private Integer extractPhase(String input){
        Integer phase;
        try{
            // Example: "3" parses but is out of range and becomes 0. "x" fails parsing and becomes
            // 0. Each case logs its own problem type.
            phase=Integer.valueOf(input);
        }catch (NumberFormatException e){
            phase= DEFAULT_PHASE;
            logProblem(ProblemType.PHASE_INCONSISTENT,"Unable to parse phase with value ["+input+"] to a number value. Phase defaulted to zero.");
        }


        if(phase<0 || phase>2){
            logProblem(ProblemType.PHASE_NOT_IN_INTERVAL, "Invalid value ["+phase+"] for phase. Value must be between 0 and 2 (inclusive). Phase defaulted to zero.");
            phase= DEFAULT_PHASE;
        }

        return phase;
    }

    /**
     * Extract the interval in the {@code input}.
     *
     * <b>Examples:</b>
     * <pre>
     *     complement(0..1)
     *     1..12
     *     0..1
     *     0
     * </pre>
     *
     * @param input the given value before the colon in a frame tag
     * @return built interval if applicable, else null
     */
    private Interval parseFrameInterval(String input){
        Matcher m= PHASE_PATTERN.matcher(input);
        if(m.matches()){
            String first= m.group(PHASE_START);
            String second= m.group(PHASE_END);

            int minWithOffset= Integer.parseInt(first);
            // Frame text is 1-based inclusive. "1..12" becomes min 0 and max 12, matching the
            // interval positions used elsewhere. A lone "5" becomes min 4 and max 5.
            int min= minWithOffset-1;
            int max= Null.isEmpty(second) ? minWithOffset : Integer.parseInt(second);

            String group= m.group(PHASE_STRAND);
            // Without "complement" the strand is always PLUS.
            Region.Strand strand= Null.isEmpty(group) ? Region.Strand.PLUS : Region.Strand.MINUS;

            Interval interval= Interval.createSimple(min, max, strand);
            return interval;
        }

        logProblem(ProblemType.PHASE_INCONSISTENT, "Invalid value ["+input+"] for frame interval. Frame interval skipped.");
        return null;
    }

    private static class Frame{
        Interval interval;
        Integer phase;

        Frame(Interval interval, Integer phase){
            this.interval=interval;
            this.phase=phase;
        }

        public final int getMin(){
            return interval.getFirstPos().getMin();
        }

        public final int getMax(){
            return interval.getLastPos().getMax();
        }

        public final Interval getInterval(){
            return interval;
        }

        public final void setInterval(Interval interval){
            this.interval= interval;
        }

        public final Integer getPhase(){
            return phase;
        }
    }


    /**
     * Extract the score of the {@code feature}. The feature must have exactly one
     * "score" annotation, whose value has to be a finite number.
     *
     * @param feature feature containing the desired attribute
     * @return the score, or null if none could be found or parsed
     */
    private Double handleScore(Feature feature){
        final Object[] scores=feature.getAnnotation("score");
        // Zero or several score annotations give no score, and nothing is logged.
        if(scores.length!=1){
            return null;
        }

        Double score= tryParseScore(scores[0].toString());

        return score;
    }

    /**
     * Try parse the given {@code value} of the score into a num. Else score defaults to returning
     * a {@code null} value. Null make the score {@code .} in the data section of the GFF3 file.
     *
     * @param value the still unparsed version of the score
     * @return a valid score or null if param {@code value} could not be parsed
     */
    private final Double tryParseScore(String value){
        if(value==null){
            return null;
        }
        try{
            Double score= Double.valueOf(value);

            // NaN and infinities are dropped without a log entry. Only unparseable text is logged.
            if(!Double.isFinite(score)){
                return null;
            }

            return score;
        }catch(NumberFormatException e){
            logProblem(ProblemType.SCORE_NOT_A_NUMBER, "Score with value ["+value+"] could not be parsed. Score defaulted to '.'");
        }
        return null;
    }

    private final String getId(Feature feat){
        String id=getIdAttribute(feat);

        // Features without their own ID get a generated one, unique per the prepass generator and
        // keyed by type.
        if(Null.isEmpty(id)){
            return prepass.getGenerator().generateUniqueId(feat.getType());
        }else{
            return id;
        }
    }


    private static final String firstElementOrNull(Object[] array){
        Object obj= Null.firstFromArray(array);
        if(obj!=null){
            return obj.toString();
        }else{
            return null;
        }
    }


    final void logProblem(ProblemType type, String problem){
        // Without a ProblemTarget, problems are silently discarded.
        if(problems==null){
            return;
        }
        problems.log(type, problem);
    }


    /**
     * Gets the interval for a mrna. If the chromosome is circular and the mrna
     * wraps around its origin, then the end position of the mrna's interval is increased
     * with the length of the chromosome
     *
     * @return interval covering the whole mrna
     */
    private Interval getIntervalForMRNA(){
        Interval interval;
        if(chromosome.isCircular()){
            // Example with length 100 and intervals [90,110),[20,30): the split is at index 1, so
            // max = 30+100 = 130, giving [90,130). No strand is given here, but the row's strand
            // comes from the strand field anyway.
            final int min= featureIntervals.get(0).getFirstPos().getMin();
            final int splitIdx= findCircularRegionSplitIndex();
            final int max;
            if(splitIdx==-1){
                max= findLargestEndPosition(featureIntervals);
            }else{
                List<Interval> intervalsAfterSplit= featureIntervals.subList(splitIdx, featureIntervals.size());
                max= (findLargestEndPosition(intervalsAfterSplit))+chromosome.getLength();
            }


            interval= Interval.createSimple(min, max);
        }else{

            interval=Interval.createSimple(
                    featureRegion.getFirstPos().getMin(),
                    featureRegion.getLastPos().getMax(),
                    featureRegion.getStrand());
        }

        return interval;
    }

    private static int findLargestEndPosition(List<Interval> intervals){
        // An empty list yields -1.
        int max= -1;
        for(int i=0; i<intervals.size(); i++){
            Interval current= intervals.get(i);
            max= Math.max(max, current.getLastPos().getMax());
        }
        return max;
    }

    /**
     * Find the index where the region has been split up at the origin
     * of replication. This requires that we are in a circular chromosome
     *
     * @return index where the split occured. Is <code>-1</code> if no split was found
     */
    private int findCircularRegionSplitIndex(){
        int splitIdx=-1;
        for( int i=0; i<featureIntervals.size()-1; i++){
            Interval current= featureIntervals.get(i);
            // An end past the chromosome length marks an interval already merged over the origin,
            // so the split follows it.
            if(current.getLastPos().getMax()> chromosome.getLength()){
                splitIdx= i+1;
                break;
            }
            Interval next= featureIntervals.get(i+1);
            if(isWrappingIntervals(current, next)){
                splitIdx= i+1;
                break;
            }
        }

        return splitIdx;
    }

    /**
     * Assign the {@code interval} to the builder. This will include
     * the start, end and strand including differentiate between a between interval
     * and a "real" interval. This assigns the properties to the builder. So the user
     * of {@code builder} has to call it when needed on its own in that case.
     *
     * @param interval the interval used to retrieve the start, end and strand data
     */
    private void assignIntervalToBuilder(Interval interval){
        final int max=interval.getLastPos().getMax();

        final int min;
        if(interval instanceof BetweenInterval){
            // A between interval marks an insertion point, so its start is written without the +1
            // shift.
            min= interval.getFirstPos().getMin();
            builder.withIsInsertion(true);
        }else{
            // Converts a 0-based start to the 1-based inclusive GFF3 start. For example, [0,10) is
            // written as 1..10.
            min= interval.getFirstPos().getMin()+1; //for inclusiveness
            builder.withIsInsertion(false);
        }

        // The strand written is always the resolved feature strand, never the interval's own
        // strand.
        builder
                .withStart(min)
                .withEnd(max)
                .withStrand(strand);
    }

    /**
     * Get the parentId or parentIds if any exists for the **Primary** feature.
     *
     * @param feature feature where to retrieve the {@code parentId}
     * @return List of parentIds. It may return an empty list if none was found
     */
    abstract List<String> getParentTags(Feature feature);

    abstract Set<String> getSkippedTags();

    abstract String getIdAttribute(Feature feature);

}
