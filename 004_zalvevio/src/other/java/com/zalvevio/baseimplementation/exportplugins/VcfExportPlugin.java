/*
 * Exports a variant track to VCF using a reference sequence track, passing the options from
 * VcfExportAlgoParameters on to VcfWriter. getParameters creates and keeps the parameter object
 * that checkParametersAndInput and doExport read later, so it must be called before them. The
 * reference comes from the parameters when one is set, otherwise from the first SymbolTrack in the
 * selection. The first VariantTrack in the selection is the one written. Log and warning messages
 * collected by the writer build up in the plugin's fields and are handed out as copies.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VcfExportPlugin extends ExportPlugin implements WarningAble {
    public static final String PLUGIN_GROUP = "progene";
    /**
     * Set by getParameters and read by the later calls. It stays null until getParameters has run.
     */
    private VcfExportAlgoParameters algoParameters;
    /**
     * Filled by VcfWriter during doExport and never cleared here, so messages from earlier exports
     * by the same instance remain.
     */
    private List<String> logMessages = new ArrayList<>();
    private Set<String> warningMessages = new HashSet<>(); // using a set to avoid duplicated warnings

    /** {@inheritDoc} */
    @Override
    public double getVersion() {
        return 1.3;
    }

    /** {@inheritDoc} */
    @Override
    public String getClassKey() {
        return "vcf";
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "VCF";
    }

    /** {@inheritDoc} */
    @Override
    public void checkParametersAndInput(ClcObject[] exportElements, ExportAlgoParameters parameters,
            Target<String> pTarget) {
    	// Any other parameter type is treated as a programming error and raised as an exception,
    	// not added as a message on pTarget.
    	if(!(parameters instanceof VcfExportAlgoParameters)){
            throw new IllegalStateException(getName() + " export algo was provided with an invalid parameters object");
    	}
        else {
        	VcfExportAlgoParameters parms = (VcfExportAlgoParameters) parameters;
            // Genome checks run only when a reference track is configured. Each variant track
            // whose genome is not compatible with the reference adds one message to pTarget,
            // prefixed with the plugin name.
            if(parms != null && parms.referenceTrack.getClcObject(getApplicationContext()) != null){
                SymbolTrack referenceTrack = (SymbolTrack) algoParameters.referenceTrack.getClcObject(
                		getApplicationContext()
                );
                for (ClcObject clcObject : exportElements) {
                    if(clcObject instanceof VariantTrack){
                        VariantTrack vcTrack = (VariantTrack) clcObject;
                        if(!vcTrack.getGenome().isCompatible(referenceTrack.getGenome())){
                            pTarget.put(
                                    String.format(
                                            "%s: " + StringResources.TRACK_GENERIC_INCOMPATIBLE_GENOMES,
                                            getName()
                                    )
                            );
                        }
                    }
                }
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    public boolean canExport(Class<?>[] outputClasses) {
        // Every class must be a VariantTrack or a SymbolTrack. For example, {VariantTrack,
        // SymbolTrack} is accepted, while a single class of any other type rejects the whole set.
        // A null or empty array is refused.
        if (Null.isEmpty(outputClasses)) {
            return false;
        }
        for (Class<?> type : outputClasses) {
            if(VariantTrack.class.isAssignableFrom(type)){
            	continue;
            }
            if(SymbolTrack.class.isAssignableFrom(type)){
            	continue;
            }
        	return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public ChannelDescription<VariantTrack> canExport() {
        // Only the variant channel is declared. A reference can still arrive through the
        // parameters or as a SymbolTrack in the selection.
        return new ChannelDescription<>(
                "Variants", "Variants",
                VariantTrack.class, "input-elements"
        );
    }

    protected ClcFileFilter createFileFilter() {
        return new VcfFileFilter();
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters algoParams) {
        // Stored so that checkParametersAndInput and doExport work on this same parameter object.
        algoParameters = new VcfExportAlgoParameters(algoParams, false);
        return algoParameters;
    }

    /** {@inheritDoc} */
    @Override
    public boolean doExport(ClcObject[] selection, BufferedOutputStream out, Map<String, Object> optionsMap,
            Activity activity) throws IOException, PersistenceException {
    	SymbolTrack reference = null;
    	Set<Chromosome> chromosomesForceDiploid = new HashSet<>();
    	// A reference configured in the parameters takes priority over any SymbolTrack in the
    	// selection.
    	if(algoParameters!=null && algoParameters.referenceTrack.getClcObject(getApplicationContext())!=null) {
    		reference = (SymbolTrack) algoParameters.referenceTrack.getClcObject(getApplicationContext());
    		
    		// With ploidy enforcement on, the code takes the genome of the chromosome derivation
    		// track and collects the chromosomes whose names appear in the selected list. For
    		// example, the list [chrX] picks only chrX. The writer receives these as the
    		// chromosomes excluded from minimum ploidy.
    		if((Boolean) algoParameters.enforcePloidyBoolean.get()){
    			Track chromosomeTrack = (Track) algoParameters.chromosomeSelection.getChromosomeDerivationKey().getClcObject(getApplicationContext());
    			
    			List<String> enforceDiploidChromosomeNames = algoParameters.chromosomeSelection.getAll();
    			for(Chromosome chromosome: chromosomeTrack.getGenome().getChromosomes()){
    				if(enforceDiploidChromosomeNames.contains(chromosome.getName())){
    					chromosomesForceDiploid.add(chromosome);
    				}
    			}
    		}
        }
    	else{
            // Falls back to the first SymbolTrack in the selection. Without one, the export fails
            // with a status message instead of an exception.
            for (ClcObject element : selection) {
                if(element instanceof SymbolTrack){
                    reference = (SymbolTrack) element;
                    break;
                }
            }
            if (reference == null) {
                activity.setCurrentActivity("Missing reference track");
                return false;
            }
        }
        
        // The paths handed to the writer are the persistence paths with a leading slash added.
        String referencePath = "/" + PersistenceUtil.getPath(reference.getObject());

        VariantTrack vt = null;
        String vtName = null;
        // Only the first variant track is exported and any further ones are ignored. vt stays null
        // if no variant track is selected.
        for (ClcObject exportElement : selection) {
            if(exportElement instanceof VariantTrack){
                vt = (VariantTrack) exportElement;
                vtName = "/" + PersistenceUtil.getPath(exportElement);
                break;
            }
        }
        
		// Every writer option is copied from a parameter value by a cast, so each parameter must
		// hold the matching type (Boolean, Integer, Double or String).
		VcfExportAlgoParameters.VcfWriterParameters writerParams = new VcfExportAlgoParameters.VcfWriterParameters();
		writerParams.setEnforcePloidy((Boolean)algoParameters.enforcePloidyBoolean.get())
				.setEnforceMinPloidy((Integer)algoParameters.enforceMinPloidyInteger.get())
				.setAlleleFractionThreshold((Double)algoParameters.enforceMinPloidyAllelefractionThreshold.get())
				.setRemoveAllelesBelowFractionThreshold((Boolean)algoParameters.removeAllelesBelowFractionThreshold.get())
				.setEnforceMinPloidyExcludedChromosomes(chromosomesForceDiploid)
				.setEnforceMaxPloidy((Integer)algoParameters.enforceMaxPloidyInteger.get())
				.setComplexRepresent((String)algoParameters.complexRepresent.get())
				.setExportAnnotations((Boolean)algoParameters.exportAnnotations.get());
		
		VcfWriter.write(vt, writerParams, reference, referencePath, vtName, out, activity, logMessages, warningMessages);

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getWarnings() {
        // Copies the set into a new list, so duplicates are already gone and the order follows the
        // set's iteration.
        return Collections.unmodifiableList(new ArrayList<>(warningMessages));
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getLogs() {
        return Collections.unmodifiableList(new ArrayList<>(logMessages));
    }

    public String getDescription() {
        return "Export variant tracks to Variant Call Format";
    }
}
