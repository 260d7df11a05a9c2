/*
 * Defines the settings of a trio variant analysis: two parent variant tracks, a switch for whole
 * human genome input, the child's gender, the names of the X, Y and mitochondrial chromosomes, and
 * a thread count. Every key is gathered into one KeyContainer in the constructor, and that
 * container backs key listing, resetting to defaults and key lookup. The checker from
 * createKeyChecker enables the gender and chromosome-name keys only while the whole-genome switch
 * is on. It also checks that both parent genomes match the first input track, which its messages
 * call the child, and match each other. When the switch is on and the input is known, it resolves
 * each chromosome name against the input genome and reports a name that resolves to nothing, to
 * several chromosomes, or to the same chromosome as another name.
 */
package com.zalvevio.api.genomics.base.algo.trioanalysis;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.MaxElementCountAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class TrioAnalysisParameters extends AlgoParametersInterpreter {
    /**
     * Sex choices for the child; getName returns the label given to each constant.
     */
    public enum GenderEnum implements Named {
        MALE("Male"),
        FEMALE("Female");
        private final String name;

        private GenderEnum(String n) {
            name = n;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Predicate that the private getChromosome applies to each chromosome, so one scan loop can
     * serve both the exact-name pass and the substring pass.
     */
    private interface ChromosomeMatcher {
        boolean matches(Chromosome c);
    }

    /**
     * The top group holds two child groups; the parent track keys go in parentsGroup and the
     * switch, gender and chromosome-name keys go in fullHumanGenomeGroup.
     */
    public final ParameterGroup topGroup = ParameterGroup.topLevel("trio-analysis-parameter-group", "Trio analysis parameters");
    
    
    public final ParameterGroup parentsGroup = ParameterGroup.childOf(topGroup, "Parents");
    public final ParameterGroup fullHumanGenomeGroup = ParameterGroup.childOf(topGroup, "Full human genome parameters");

    private final KeyContainer keys;

    /**
     * Accepts only variant tracks on the same genome, and at most one element, and must be set
     * before running because it defaults to null.
     */
    public final ClcObjectKey motherTrack = Keys.newTrackKey(
        new TypeTrackSpec("Mother track", FeatureTrackType.VARIATION), this, "motherTrack")
        .allowedTypes(VariantTrack.class)
        .allowAddWhen(SelectionAddConstraint.FEATURE_VARIATION_SUBTYPE)
        .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
        .allowAddWhen(new MaxElementCountAddConstraint(1))
        .withOptionKey("mother")
        .labelled("Mother")
        .describedAs("Choose the track containing the mother's variants")
        .defaultsToNull()
        .mandatory()
        .inGroup(parentsGroup)
        .done();

    /**
     * Built with the same rules as motherTrack; only the option key, label and description differ.
     */
    public final ClcObjectKey fatherTrack = Keys.newTrackKey(
        new TypeTrackSpec("Father track", FeatureTrackType.VARIATION), this, "fatherTrack")
        .allowedTypes(VariantTrack.class)
        .allowAddWhen(SelectionAddConstraint.FEATURE_VARIATION_SUBTYPE)
        .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
        .allowAddWhen(new MaxElementCountAddConstraint(1))
        .withOptionKey("father")
        .labelled("Father")
        .describedAs("Choose the track containing the father's variants")
        .defaultsToNull()
        .mandatory()
        .inGroup(parentsGroup)
        .done();

    /**
     * Controls both whether the four keys in fullHumanGenomeGroup are enabled and whether validate
     * runs its chromosome-name checks.
     */
    public final BooleanKey fullHumanGenome = Keys.newBooleanKey(this, "fullHumanGenome")
        .withOptionKey("is-full-human-genome")
        .labelled("Full human genome")
        .describedAs("Whether the child and parents tracks are defined over the entire human genome. "
            + "This requires extra information that allows the analysis to be clever "
            + "about variants on the X, Y and M chromosomes.")
        .defaultsTo(false)
        .inGroup(fullHumanGenomeGroup)
        .done();

    /**
     * Enabled only while fullHumanGenome is true; defaults to FEMALE.
     */
    public final EnumKey<GenderEnum> childGender = Keys.newEnumKey(this, "childGender", GenderEnum.class)
        .withOptionKey("child-gender")
        .labelled("Child gender")
        .describedAs("The gender of the child")
        .defaultsTo(GenderEnum.FEMALE)
        .inGroup(fullHumanGenomeGroup)
        .done();

    /**
     * An empty value makes getChromosome return null without reporting a problem, so every check
     * involving X is skipped.
     */
    public final StringKey chromosomeX = Keys.newStringKey(this, "chromosomeX")
        .withOptionKey("chromosome-x-name")
        .labelled("Chromosome X name")
        .describedAs("The name of the X chromosome in the samples (or, if no exact match "
            + "exists, the chromosome containing this text). Can be left empty if this "
            + "chromosome is not part of the input.")
        .defaultsTo("X")
        .inGroup(fullHumanGenomeGroup)
        .done();

    public final StringKey chromosomeY = Keys.newStringKey(this, "chromosomeY")
        .withOptionKey("chromosome-y-name")
        .labelled("Chromosome Y name")
        .describedAs("The name of the Y chromosome in the samples (or, if no exact match "
            + "exists, the chromosome containing this text) Can be left empty if this "
            + "chromosome is not part of the input.")
        .defaultsTo("Y")
        .inGroup(fullHumanGenomeGroup)
        .done();

    /**
     * Defaults to "MT"; when no chromosome is named exactly "mt", the substring pass looks for
     * names that contain "mt".
     */
    public final StringKey chromosomeM = Keys.newStringKey(this, "chromosomeM")
        .withOptionKey("chromosome-m-name")
        .labelled("Chromosome MT name")
        .describedAs("The name of the mitochondrial chromosome in the samples (or, if no "
            + "exact match exists, the chromosome containing this text) Can be left "
            + "empty if this chromosome is not part of the input.")
        .defaultsTo("MT")
        .inGroup(fullHumanGenomeGroup)
        .done();

    public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

    public TrioAnalysisParameters(AlgoParameters params) {
        super(params);
        // Field initializers have already run by this point, so every key passed in is non-null; a
        // key left out of this list would not be listed, reset or returned by the methods below.
        this.keys = new KeyContainer(motherTrack, fatherTrack, fullHumanGenome, childGender, chromosomeX, chromosomeY, chromosomeM, threadCount);
    }

    @Override
    public final Set<String> getKeys() {
        // Wraps the key names in a new HashSet, so a caller that changes the result does not
        // change the container.
        return new HashSet<String>(keys.getKeySet());
    }

    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public String getClassKey() {
        return "TrioAnalysisParameters";
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext appContext) {
        // The parent class's checker is built once for each checker made here, and every key and
        // check not handled here is passed on to it.
        return new CachingKeyChecker(super.getAlgoParameters()) {
            private final KeyChecker superKeyChecker = TrioAnalysisParameters.super.createKeyChecker(appContext);

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // The gender and the three chromosome names apply only to whole-genome input, so
                // their enabled state simply follows the switch's current value.
                if (CreateList.of(childGender, chromosomeX, chromosomeY, chromosomeM).contains(key)) {
                    return fullHumanGenome.get();
                } else {
                    return superKeyChecker.isEnabled(key, input, activity);
                }
            }

            @Override
            public void validate(Collection<? extends Key<?>> changes, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // The parent class's checks run first; the checks below only add further problems
                // to the same handler.
                superKeyChecker.validate(changes, input, handler, activity);
                Genome motherGenome = null;
                // With no mother track chosen, or an object that is not a Track, motherGenome
                // stays null and the parent-to-parent check below is skipped.
                ClcObject track = motherTrack.getClcObject(appContext);
                if (track != null && (track instanceof Track)) {
                    motherGenome = ((Track) track).getGenome();
                    // Compared only when the input selection is known; the genome of the first
                    // input track is checked against the mother's genome.
                    if (input.isInputKnown() && !((Track) input.getAllInput()[0]).getGenome().isCompatible(motherGenome)) {
                        handler.postInvalidParameter("differs in chromosome sets or lengths from the child. Please select a track with a compatible genome.", motherTrack);
                    }
                }
                Genome fatherGenome = null;
                track = fatherTrack.getClcObject(appContext);
                if (track != null && (track instanceof Track)) {
                    fatherGenome = ((Track) track).getGenome();
                    if (input.isInputKnown() && !((Track) input.getAllInput()[0]).getGenome().isCompatible(fatherGenome)) {
                        handler.postInvalidParameter("differs in chromosome sets or lengths from the child. Please select a track with a compatible genome.", fatherTrack);
                    }
                }
                // Reached only when both parents resolved to a track genome; a mismatch is
                // reported against both parent keys at once.
                if (fatherGenome != null && motherGenome != null && !fatherGenome.isCompatible(motherGenome)) {
                    handler.postInconsistentParameters("Mother and father tracks differ in chromosome sets or lengths. Please select compatible parent tracks.", motherTrack, fatherTrack);
                }

                // The chromosome names are resolved against the first input track's genome, so
                // nothing is checked until that input is known.
                if (fullHumanGenome.get() && input.isInputKnown()) {
                    Genome inputGenome = ((Track) input.getAllInput()[0]).getGenome();
                    ListTarget<String> problems = new ListTarget<String>();
                    Chromosome x = getChromosome(chromosomeX.get(), inputGenome.getChromosomes(), problems);
                    // Each getChromosome call adds at most one problem; posting it and returning
                    // skips the remaining name lookups and the sameness checks below.
                    for (final String problem : problems.getList()) {
                        handler.postInvalidParameter(problem, chromosomeX);
                        return;
                    }
                    problems = new ListTarget<String>();
                    Chromosome y = getChromosome(chromosomeY.get(), inputGenome.getChromosomes(), problems);
                    for (final String problem : problems.getList()) {
                        handler.postInvalidParameter(problem, chromosomeY);
                        return;
                    }
                    problems = new ListTarget<String>();
                    Chromosome m = getChromosome(chromosomeM.get(), inputGenome.getChromosomes(), problems);
                    for (final String problem : problems.getList()) {
                        handler.postInvalidParameter(problem, chromosomeM);
                        return;
                    }
                    // Compares object identity; for example, with Y set to "chrX", both names
                    // resolve to the same chrX object and the pair is reported. A null result from
                    // an empty name skips the check.
                    if (x != null && y != null && x == y) {
                        handler.postInconsistentParameters("The defined X and Y chromosomes are the same", chromosomeX, chromosomeY);
                    }
                    if (m != null && y != null && m == y) {
                        handler.postInconsistentParameters("The defined M and Y chromosomes are the same", chromosomeM, chromosomeY);
                    }
                    if (m != null && x != null && m == x) {
                        handler.postInconsistentParameters("The defined X and M chromosomes are the same", chromosomeX, chromosomeM);
                    }
                }
            }
        };
    }

    /**
     * Returns null with no problem for a null or empty name. Otherwise it tries a case-insensitive
     * exact match, then a case-insensitive substring match, and rejects either pass when it finds
     * more than one match. For example, with chromosomes chr1 to chr22, chrX, chrY and chrM, "X"
     * finds no exact name but is contained only in chrX, so chrX is returned. The default "MT"
     * matches neither way and produces a "No chromosome found" problem. "1" matches many names in
     * the substring pass and is reported as ambiguous.
     */
    static public Chromosome getChromosome(final String name, Collection<Chromosome> chromosomes, Target<String> problems) {

        if (name == null || name.length() == 0) {
            return null;
        }

        // Receives a later match from each pass; the helper clears it at the start of every scan,
        // so a stale value from the exact pass cannot leak into the substring pass.
        final AtomicReference<Chromosome> reference = new AtomicReference<Chromosome>();
        Chromosome c = getChromosome(new ChromosomeMatcher() {
            @Override
            public boolean matches(Chromosome c) {
                return name.equalsIgnoreCase(c.getName());
            }
        }, chromosomes, reference);
        // A first match together with a recorded later match means the name is ambiguous; the
        // message names the first match and the last later match found.
        if (c != null) {
            if (reference.get() != null) {
                problems.put(String.format("Found at least 2 chromosomes called '%s' (%s and %s)", name, c.getName(), reference.get().getName()));
                return null;
            }
            return c;
        }
        // Reached only when no name matched exactly.
        c = getChromosome(new ChromosomeMatcher() {
            @Override
            public boolean matches(Chromosome c) {
                // Both sides are lower-cased, so "x" matches "chrX"; any name that contains the
                // text counts, not only names ending in it.
                return c.getName().toLowerCase().contains(name.toLowerCase());
            }
        }, chromosomes, reference);
        if (c != null) {
            if (reference.get() != null) {
                problems.put(String.format("Found at least 2 chromosomes whose name contains '%s' (%s and %s)", name, c.getName(), reference.get().getName()));
                return null;
            }
            return c;
        }
        // Neither pass matched anything.
        problems.put(String.format("No chromosome found called or containing '%s'", name));
        return null;
    }

    // Returns the first matching chromosome; a later match, if any, is stored in foundCount.
    static private Chromosome getChromosome(ChromosomeMatcher m, Collection<Chromosome> chromosomes, AtomicReference<Chromosome> foundCount) {
        boolean found = false;
        // Cleared here because the public caller passes the same reference to both passes.
        foundCount.set(null);
        Chromosome c = null;
        for (Chromosome chromosome : chromosomes) {
            if (m.matches(chromosome)) {
                if (!found) {
                    found = true;
                    c = chromosome;
                } else {
                    // Each further match overwrites the last one, so after the loop this holds the
                    // final matching chromosome in iteration order, not the second.
                    foundCount.set(chromosome);
                }
            }
        }
        // Null when nothing matched, including when the collection is empty.
        return c;
    }
}
