/*
 * Registers the prototypes of the sequence-editor info providers into the static groups of
 * StaticInfoProviderGroupDefinitions: restriction sites, residue colouring, alignment statistics
 * and the blast hit list. Most providers are paired with filters that limit which editor classes
 * or alphabets they apply to. init hands the workbench manager to every provider constructor. Each
 * prototype is kept in a local variable when a filter must name that exact instance, and the
 * filter is added right after its prototype. The registrations live in the shared static group
 * definitions rather than in this object.
 */
package com.zalvevio.plugins.init;

import com.zalvevio.api.clc.plugins.editors.graphics.cloning.CloningEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlphabetInfoProviderGroupFilter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.EditorInfoProviderGroupFilter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.free.workbench.PluginInitializer;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.alignment.FreeAlignmentEditor;
import com.zalvevio.plugins.editors.graphics.circular.FreeCircularSequenceEditor;
import com.zalvevio.plugins.editors.graphics.sequence.info.AmbiguousResidueColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConsensusInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConservationInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.DisableInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.GapColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.GapFractionInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.MajorityColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.PredefinedColorSchemeInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.RestrictionSitesPanel;
import com.zalvevio.plugins.editors.graphics.sequence.info.ResidueDifferenceColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequencecluster.AssemblyColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequencecluster.BlastHitColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequencecluster.BlastxInfoProviderGroupFilter;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeAssemblyEditor;
import com.zalvevio.plugins.editors.graphics.sequencecluster.MatchWeightColorInfoProvider;

/**
 * Initialize plugin infrastructure supporting the Free framework.
 */
public class FreePluginInitializer extends PluginInitializer {

    /**
     * Plugin group identifying all plugins delivered with the
     * Free framework.
     */
    public static final String PLUGIN_GROUP = "free";

    /**
     * Plugin initialization
     * @param manager the workbench manager
     */
    protected void init(WorkbenchManager manager) {

        // Restriction Site Panel
        RestrictionSitesPanel restrictionSites = new RestrictionSitesPanel(manager);
        // The same RestrictionSitesPanel instance is added as the prototype and passed to the
        // filter, so the filter is bound to this exact provider.
        StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO.addInfoProviderPrototype(restrictionSites);
        // The filter from createExcludeProteinInstance refers to the restrictionSites instance
        // only; other providers in RESTRICTION_SITE_INFO are not named by it.
        StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO.addFilter(AlphabetInfoProviderGroupFilter.createExcludeProteinInstance(restrictionSites));
        
        // Residue color schemes
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype(new AmbiguousResidueColorInfoProvider(manager));
        
        // Rasmol colours get no filter, unlike the polarity and trace schemes below. Each
        // predefined scheme takes a display label and a short key string.
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype(new PredefinedColorSchemeInfoProvider(manager, "Rasmol colors", "rasmol"));
        
        // Polarity colours are held in a local so the require-protein filter can name this
        // instance.
        PredefinedColorSchemeInfoProvider polarityColors = new PredefinedColorSchemeInfoProvider(manager, "Polarity colors", "polarity");
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype(polarityColors);
        // Polarity uses the require-protein filter and trace uses the exclude-protein filter, so
        // the two schemes are bound to opposite alphabet filters.
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter(AlphabetInfoProviderGroupFilter.createRequireProteinInstance(polarityColors));
        
        PredefinedColorSchemeInfoProvider traceColors = new PredefinedColorSchemeInfoProvider(manager, "Trace colors", "trace");
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype(traceColors);
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter(AlphabetInfoProviderGroupFilter.createExcludeProteinInstance(traceColors));

        // Gap colours are allowed only in the editor classes listed in the array: here the
        // alignment and assembly editors.
        GapColorInfoProvider gapColors = new GapColorInfoProvider(manager);
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype(gapColors);
        // To offer gap colours in another editor, add its class to this array. Registering the
        // prototype alone does not change the filter.
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter(EditorInfoProviderGroupFilter.createAllowedEditorsInstance(gapColors, new Class[]{FreeAlignmentEditor.class, FreeAssemblyEditor.class}));  
        
        // Two filters are bound to the same DisableInfoProvider: one requires SequenceEditor and
        // one disallows CloningEditor, and both are added to RESIDUE_INFO.
        DisableInfoProvider disable = new DisableInfoProvider(manager);
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype(disable);
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter(EditorInfoProviderGroupFilter.createRequiredEditorInstance(disable, SequenceEditor.class));
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter(EditorInfoProviderGroupFilter.createDisallowedEditorInstance(disable, CloningEditor.class));
        
        // Assembly colours and the match-weight provider below each require FreeAssemblyEditor.
        AssemblyColorInfoProvider assemblyColors = new AssemblyColorInfoProvider(manager);
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype(assemblyColors);
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter(EditorInfoProviderGroupFilter.createRequiredEditorInstance(assemblyColors, FreeAssemblyEditor.class));
        
        // Match weight takes InfoProviderConstants.GRADIENTS, as do the conservation, gap-fraction
        // and blast-hit providers further down.
        MatchWeightColorInfoProvider matchWeight = new MatchWeightColorInfoProvider(manager, InfoProviderConstants.GRADIENTS);
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype(matchWeight);
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter(EditorInfoProviderGroupFilter.createRequiredEditorInstance(matchWeight, FreeAssemblyEditor.class));
        
        // Unlike every other filter in this method, this one is built from an editor class alone,
        // with no provider argument.
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter(EditorInfoProviderGroupFilter.createDisallowedEditorInstance(FreeCircularSequenceEditor.class));
        
        /* ------------------------------- STATISTICS ---------------------------------- */
        
        // Consensus
        ConsensusInfoProvider consensus = new ConsensusInfoProvider(manager);
        // Consensus gets two filters: the Blastx filter and a disallowed-editor filter for
        // FreeAssemblyEditor.
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addInfoProviderPrototype(consensus);
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addFilter(BlastxInfoProviderGroupFilter.forProvider(consensus));
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addFilter(EditorInfoProviderGroupFilter.createDisallowedEditorInstance(consensus, FreeAssemblyEditor.class));
        
        // Conservation
        ConservationInfoProvider conservation = new ConservationInfoProvider(manager, InfoProviderConstants.GRADIENTS);
        // Conservation, gap fraction, majority colours and residue difference each get only the
        // Blastx filter from forProvider, built from their own instance.
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addInfoProviderPrototype(conservation);
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addFilter(BlastxInfoProviderGroupFilter.forProvider(conservation));
        
        // Gap fraction
        GapFractionInfoProvider gapFraction = new GapFractionInfoProvider(manager, InfoProviderConstants.GRADIENTS);
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addInfoProviderPrototype(gapFraction);
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addFilter(BlastxInfoProviderGroupFilter.forProvider(gapFraction));
        
        // Majority colors
        MajorityColorInfoProvider majority = new MajorityColorInfoProvider(manager);
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addInfoProviderPrototype(majority);
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addFilter(BlastxInfoProviderGroupFilter.forProvider(majority));

        // Residue difference follows the same prototype-then-Blastx-filter pattern as the
        // statistics providers above it.
        ResidueDifferenceColorInfoProvider residueDifference = new ResidueDifferenceColorInfoProvider(manager);
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addInfoProviderPrototype(residueDifference);
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addFilter(BlastxInfoProviderGroupFilter.forProvider(residueDifference));
        
        /* ------------------------ Blast hit list infoproviders -----------------------------------------------  */
        StaticInfoProviderGroupDefinitions.BLAST_INFO.addInfoProviderPrototype(new BlastHitColorInfoProvider(manager, InfoProviderConstants.GRADIENTS));
    }

    /**
     * {@inheritDoc }
     */
    public double getVersion() {
        // The version is a fixed literal.
        return 1.0;
    }

    /**
     * {@inheritDoc }
     */
    public String getClassKey() {
        // The class key is a fixed string that equals the simple class name.
        return "FreePluginInitializer";
    }
}
