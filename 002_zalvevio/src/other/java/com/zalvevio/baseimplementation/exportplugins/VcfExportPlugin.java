/*
 * Exports a variant track to Variant Call Format, using a sequence track as the reference.
 * getParameters creates the VCF parameters and keeps them in a field. checkParametersAndInput
 * warns about variant tracks whose genome does not match the chosen reference. doExport resolves
 * the reference and the excluded chromosomes and hands the first variant track to VcfWriter.
 * Because doExport reads the stored parameters, getParameters must run first on the same instance
 * for a chosen reference to be used; otherwise the reference is taken from the exported objects.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.baseimplementation.formats.vcf.VcfWriter;
import com.zalvevio.baseimplementation.importplugins.VcfFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VcfExportPlugin extends ExportPlugin {

    public static final String PLUGIN_GROUP = "progene";
    /**
     * Set by getParameters and read by doExport. It is null until getParameters has been called.
     */
    private VcfExportAlgoParameters algoParameters;

    public double getVersion() {
        return 1.2;
    }

    @Override
    public String getClassKey() {
        return "vcf";
    }

    public String getName() {
        return "VCF";
    }

    @Override
    public void checkParametersAndInput(ClcObject[] objectsToExport, ExportAlgoParameters p, Target<String> warnings) {
        // Any other parameters type is rejected with IllegalStateException.
        if(!(p instanceof VcfExportAlgoParameters))
            throw new IllegalStateException(getName() + " export algo was provided with an invalid parameters object");

        VcfExportAlgoParameters parameters = (VcfExportAlgoParameters)p;

        // With no reference chosen in the parameters the check is skipped, since doExport then
        // takes the reference from the inputs.
        if(parameters == null || parameters.referenceTrack.getClcObject(getApplicationContext()) == null)
            return; // if the reference track is missing it will be resolved in doExport

        SymbolTrack reference = ((SymbolTrack) parameters.referenceTrack.getClcObject(getApplicationContext()));
        // Each variant track whose genome is not compatible with the reference adds one warning,
        // prefixed with the plugin name.
        for (ClcObject object : objectsToExport) {
            if(object instanceof VariantTrack) {
                VariantTrack t = (VariantTrack) object;
                if(!t.getGenome().isCompatible(reference.getGenome()))
                    warnings.put(String.format("%s: " + StringResources.TRACK_GENERIC_INCOMPATIBLE_GENOMES, getName()));
            }
        }
    }

    public boolean canExport(Class<?>[] objects) {
        if(Null.isEmpty(objects))
            return false;

        // Each class must be a variant or symbol track, so a reference track can be exported
        // alongside the variants.
        for (Class o : objects)
            if(!VariantTrack.class.isAssignableFrom(o) && !SymbolTrack.class.isAssignableFrom(o))
                return false;

        return true;
    }


    public ChannelDescription<VariantTrack> canExport() {
        return new ChannelDescription<VariantTrack>("Variants", "Variants", VariantTrack.class, "input-elements");
    }

    protected ClcFileFilter createFileFilter() {
        return new VcfFileFilter();
    }

    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        algoParameters = new VcfExportAlgoParameters(parameters, false);
        return algoParameters;
    }

    public boolean doExport(ClcObject[] objectsToExport, BufferedOutputStream destination, Map<String, Object> configurationAttributes, Activity activity) throws IOException, PersistenceException {
        // Resolve which track is the reference track:
        SymbolTrack referenceTrack = null;
        Set<Chromosome> excludeChromosomes = new HashSet<Chromosome>();
        // A reference chosen in the stored parameters takes precedence over any SymbolTrack among
        // the inputs.
        if(algoParameters != null && algoParameters.referenceTrack.getClcObject(getApplicationContext()) != null) {
            referenceTrack = ((SymbolTrack) algoParameters.referenceTrack.getClcObject(getApplicationContext()));
            // When diploid is enforced, each chromosome of the genome behind the chromosome
            // selection is excluded if its name is not selected. With chr1, chr2 and chrX and a
            // selection of chr1 and chr2, only chrX goes into the set.
            if(algoParameters.enforceDiploid.get()) {
                Track referenceGenomeTrack = (Track)algoParameters.chromosomeSelection.getChromosomeDerivationKey().getClcObject(getApplicationContext());
                List<String> selectedChromosomes = algoParameters.chromosomeSelection.getAll();
                // The double cast turns the genome's chromosome set into a Set of Chromosome for
                // the loop.
                for (Chromosome chr : (Set<Chromosome>) (Set) referenceGenomeTrack.getGenome().getChromosomes()) {
                    if(!selectedChromosomes.contains(chr.getName()))
                        excludeChromosomes.add(chr);
                }
            }

        } else {
            // Without a chosen reference, the first SymbolTrack in input order is used. If there
            // is none, the activity reports it and nothing is written.
            for (ClcObject o : objectsToExport) {
                if(o instanceof SymbolTrack) {
                    referenceTrack = (SymbolTrack) o;
                    break;
                }
            }

            if(referenceTrack == null) {
                activity.setCurrentActivity("Missing reference track");
                return false;
            }
        }

        // Paths are prefixed with a slash to form the track URIs passed to the writer.
        String referenceTrackUri = "/" + PersistenceUtil.getPath(referenceTrack.getObject());
        String variantTrackUri = null;
        VariantTrack variantTrack = null;
        // Only the first variant track in input order is exported, and any later ones are ignored.
        for (ClcObject object : objectsToExport) {
            if(object instanceof VariantTrack) {
                variantTrack = (VariantTrack) object;
                variantTrackUri = "/" + PersistenceUtil.getPath(object);
                break;
            }
        }

        // The destination is not closed here.
        VcfWriter.write(variantTrack, excludeChromosomes, referenceTrack, referenceTrackUri, variantTrackUri, destination, activity);
        return true;
    }

    public String getDescription() {
        return "Export variant tracks to Variant Call Format";
    }
}
