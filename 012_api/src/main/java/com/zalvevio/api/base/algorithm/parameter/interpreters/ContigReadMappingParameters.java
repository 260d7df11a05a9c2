/*
 * Wraps a full ReadMappingParameters instance built over the same AlgoParameters and exposes a
 * contig-oriented subset of its keys. The contig, masking mode and masking track keys are built
 * from the wrapped keys with contig-specific labels and groups. The scoring and output keys are
 * shared by reference, and updateContigs is defined here. The keys container holds all of them and
 * backs getKeys, getKeyObjects and setToDefault. Validation, key enabling and history filtering
 * delegate to the wrapped parameters, except that the masking track is enabled only when the
 * masking mode is not NO_MASKING.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContigReadMappingParameters extends AlgoParametersInterpreter {

    private final ParameterGroup topContigsGroup = ParameterGroup
        .topLevel("topContigsGroup", "Contigs");
    private final ParameterGroup contigsGroup = ParameterGroup
        .childOf(topContigsGroup, "Contigs used as Reference");
    private final ParameterGroup contigsMaskingGroup = ParameterGroup.childOf(topContigsGroup,
        "Contig masking");
    private final ParameterGroup updateGroup = ParameterGroup
        .childOf(topContigsGroup, "Contig update");
    public final ClcObjectKey contigs;
    public final EnumKey<ReadMappingParameters.MaskingMode> maskingMode;
    public final ClcObjectKey maskingTrack;
    /**
     * Built by a field initializer, so it exists before the constructor body runs. The other keys
     * depend on readMappingParameters and must wait for the constructor.
     */
    public final BooleanKey updateContigs = Keys.newBooleanKey(this, "updateContigs")
        .withOptionKey("update-contigs").defaultsTo(Boolean.FALSE)
        .labelled("Update contigs")
        .describedAs("The contigs will be adjusted by the mapped reads.").optional()
        .inGroup(updateGroup).done();
    public final IntegerKey matchScore;
    public final IntegerKey mismatchCost;
    public final EnumKey<ReadMappingParameters.IndelMode> indelMode;
    public final IntegerKey insertionOpenCost;
    public final IntegerKey insertionExtendCost;
    public final IntegerKey deletionOpenCost;
    public final IntegerKey deletionExtendCost;
    public final IntegerKey insertionCost;
    public final IntegerKey deletionCost;
    public final DoubleKey lengthFraction;
    public final DoubleKey similarityFraction;
    public final BooleanKey autoDetectPairedDistances;
    public final BooleanKey globalAlignment;
    public final EnumKey<ReadMappingParameters.RepeatMode> nonSpecificMatchHandling;
    public final EnumKey<ReadMappingParameters.ExecutionMode> executionMode;
    public final IntegerKey minSeedLength;
    public final EnumKey<ReadMappingParameters.OutputMode> outputMode;
    public final BooleanKey createReport;
    public final BooleanKey collectUnmapped;
    /**
     * Getting, resetting and history recording all go through this container, so a key of
     * readMappingParameters that is not listed here is not exposed by this interpreter.
     */
    private final KeyContainer keys;
    private final ReadMappingParameters readMappingParameters;

    public ContigReadMappingParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        // Created first, because every key assigned below is either built from or copied from its
        // keys.
        this.readMappingParameters = new ReadMappingParameters(algoParameters);
        // Built from the wrapped references key, giving it a contig-specific label, description,
        // accepted-type text, group and the option key "contigs".
        this.contigs = Keys.newClcObjectKey(readMappingParameters.references)
            .labelled("Contigs")
            .describedAs("Contig sequences or genome track")
            .allowedTypesDescription("single genome track or contig sequences")
            .inGroup(contigsGroup).withOptionKey("contigs")
            .done();
        this.maskingMode = Keys.newEnumKey(readMappingParameters.maskingMode)
            .inGroup(contigsMaskingGroup).done();
        this.maskingTrack = Keys.newClcObjectKey(readMappingParameters.maskingTrack)
            .describedAs("Annotation track used for masking parts of the contigs")
            .inGroup(contigsMaskingGroup).done();
        // Shared by reference rather than rebuilt, so each of these fields is the very key object
        // that readMappingParameters uses.
        this.matchScore = readMappingParameters.matchScore;
        this.mismatchCost = readMappingParameters.mismatchCost;
        this.indelMode = readMappingParameters.indelMode;
        this.insertionOpenCost = readMappingParameters.insertionOpenCost;
        this.insertionExtendCost = readMappingParameters.insertionExtendCost;
        this.deletionOpenCost = readMappingParameters.deletionOpenCost;
        this.deletionExtendCost = readMappingParameters.deletionExtendCost;
        this.insertionCost = readMappingParameters.insertionCost;
        this.deletionCost = readMappingParameters.deletionCost;
        this.lengthFraction = readMappingParameters.lengthFraction;
        this.similarityFraction = readMappingParameters.similarityFraction;
        this.autoDetectPairedDistances = readMappingParameters.autoDetectPairedDistances;
        this.globalAlignment = readMappingParameters.globalAlignment;
        this.nonSpecificMatchHandling = readMappingParameters.nonSpecificMatchHandling;
        this.executionMode = readMappingParameters.executionMode;
        this.minSeedLength = readMappingParameters.minSeedLength;
        this.outputMode = readMappingParameters.outputMode;
        this.createReport = readMappingParameters.createReport;
        this.collectUnmapped = readMappingParameters.collectUnmapped;
        // Holds every public key field of this class, twenty-three in all. This includes both the
        // single insertion and deletion costs and the open and extend costs.
        this.keys = new KeyContainer(contigs, maskingMode, maskingTrack, updateContigs, matchScore,
            mismatchCost, indelMode, insertionCost, deletionCost, insertionOpenCost,
            insertionExtendCost, deletionOpenCost, deletionExtendCost, lengthFraction,
            similarityFraction, globalAlignment, autoDetectPairedDistances,
            nonSpecificMatchHandling, executionMode, minSeedLength, outputMode, createReport,
            collectUnmapped);
    }

    @Override
    public List<Key<?>> getKeyObjects() {
        return this.keys.getKeys();
    }

    @Override
    public void setToDefault() {
        this.keys.setToDefault();
    }

    @Override
    public Set<String> getKeys() {
        return this.keys.getKeySet();
    }

    @Override
    public String getClassKey() {
        // A fixed literal with a "V4" suffix, not derived from the class name.
        return "com.zalvevio.api.base.algorithm.parameter.interpreters.ContigReadMappingParametersV4";
    }

    /**
     * Records each exposed key's short description and user string, skipping keys that
     * readMappingParameters reports as ignored for these inputs. It then adds the contig
     * references and, when masking is on, the masking track as referred objects.
     */
    public void enrichHistoryEntry(HistoryEntry entry, List<ClcObject> inputObjects,
        ApplicationContext c) {
        // Ignored keys are matched by their getUniqueKey string, not by object identity, so a key
        // here is skipped whenever its unique key equals that of an ignored key.
        Set<String> ignored = new HashSet<>();
        for (Key<?> k : readMappingParameters.getIgnoredHistoryKeys(inputObjects)) {
            ignored.add(k.getUniqueKey());
        }
        for (Key<?> k : getKeyObjects()) {
            if (ignored.contains(k.getUniqueKey())) {
                continue;
            }
            entry.addParameterEntry(k.getShortDescription(), k.getUserString());
        }

        // Copied into a new list so removeAll does not change the collection returned by
        // getClcObjects. Example: contigs A and B with inputs B and C leave only A, so an object
        // that is also an input is not referred to twice.
        List<ClcObject> nonDuplicatedReferences = new ArrayList<>(contigs.getClcObjects(c));
        Set<ClcObject> inputObjectSet = new HashSet<>(inputObjects);
        nonDuplicatedReferences.removeAll(inputObjectSet);
        entry
            .addReferredObjects(nonDuplicatedReferences.toArray(new ClcObject[nonDuplicatedReferences.size()]));
        // With NO_MASKING the masking track is left out, matching the key checker, which disables
        // the track key in that mode.
        if (maskingMode.get() != ReadMappingParameters.MaskingMode.NO_MASKING) {
            entry.addReferredObject(maskingTrack.getClcObject(c));
        }
    }

    @Override
    public void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext c,
        Activity t) throws InterruptedException {
        // Validation is entirely the wrapped instance's, so keys defined only in this class, such
        // as updateContigs, get no checks here.
        readMappingParameters.validateInner(validatorHandler, c, t);
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // An anonymous checker layered on the wrapped one. Only the masking track's enabled state
        // is decided here; every other key falls through to the wrapped checker.
        return new CachingKeyChecker(
            this.getAlgoParameters()) {
            // Created once per checker from the wrapped parameters, using the same application
            // context.
            final KeyChecker kc = ContigReadMappingParameters.this.readMappingParameters.createKeyChecker(
                applicationContext);

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection all, Activity activity) throws
                InterruptedException {

                // An identity check against this class's masking track key.
                if (key == ContigReadMappingParameters.this.maskingTrack) {
                    return maskingMode.get() != ReadMappingParameters.MaskingMode.NO_MASKING;
                }
                return kc.isEnabled(key, all, activity);
            }

            @Override
            public void validate(Collection<? extends Key<?>> modifiedKeys, AlgoInputSelection in,
                ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // Ignores modifiedKeys and the input selection, and runs this interpreter's whole
                // validation with the given handler and context.
                ContigReadMappingParameters.this.validate(handler, applicationContext, activity);
            }
        };

    }

}
