/*
 * Populates the static info-provider groups used by the sequence, alignment, assembly and BLAST
 * views, then wires up cloud storage, cloud file transfers and a cloud status panel. Each
 * interactive provider prototype is built with the workbench manager and its own model object. It
 * is added to a group and is often paired with filters that take that same prototype object,
 * limiting it by alphabet, editor type or BLAST program. The cloud part initialises the storage
 * singleton before exposing it to file selectors. It also registers an S3 client supplier, and it
 * defers the status panel until the workbench has launched.
 */
package com.zalvevio.plugins.init;

import com.zalvevio.api.clc.base.transfer.CloudFileTransferWorkbenchHelperImpl;
import com.zalvevio.api.clc.base.transfer.cloud.s3.S3ClientProvider;
import com.zalvevio.api.clc.cloud.storage.configuration.CloudDataStorageManager;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.CloningEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlphabetInfoProviderGroupFilter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.CanvasRendererContextInfoProviderGroupFilter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.components.fileselector.FileSelectorRegistry;
import com.zalvevio.api.free.workbench.PluginInitializer;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.transfer.CloudFileTransferManagerImpl;
import com.zalvevio.cloud.storage.CloudStorageStatusPanelPlugin;
import com.zalvevio.cloud.storage.configuration.CloudDataStorageManagerImpl;
import com.zalvevio.plugins.editors.graphics.alignment.FreeAlignmentEditor;
import com.zalvevio.plugins.editors.graphics.circular.FreeCircularSequenceEditor;
import com.zalvevio.plugins.editors.graphics.sequence.info.AmbiguousResidueColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.AmbiguousResidueColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConsensusInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConsensusInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConservationAlignmentPlotInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConservationAlignmentPlotInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.DisableInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.DisableInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.FreeRestrictionSiteInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.FreeRestrictionSiteInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.GapAlignmentPlotInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.GapAlignmentPlotInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.GapColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.GapColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.InfoProviderInteractiveFactory;
import com.zalvevio.plugins.editors.graphics.sequence.info.NotMainSequenceColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.NotMainSequenceColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.NotMajorityColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.NotMajorityColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.PredefinedColorSchemeInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.PredefinedColorSchemeInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeAssemblyEditor;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.AssemblyColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.AssemblyColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.BlastHitColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.BlastHitColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.BlastProgramInfoProviderGroupFilter;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.MatchWeightColorInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.MatchWeightColorInfoProviderModel;

import java.util.Collections;

import javax.swing.SwingUtilities;

public class FreePluginInitializer extends PluginInitializer
{
    public static final String PLUGIN_GROUP = "free";

    /**
     * Runs top to bottom once per call with no state kept on the instance; everything is pushed
     * into static registries, so calling it twice would add each prototype and filter again.
     */
    @Override
    protected void init( WorkbenchManager manager )
    {
        // RESTRICTION_SITES
        InfoProvider restrictionSitePrototype = new FreeRestrictionSiteInfoProvider( manager, new FreeRestrictionSiteInfoProviderModel( new InfoProviderInteractiveFactory() ) );
        // The same prototype object is passed to the filter on the next line, so swapping the
        // provider means updating both uses of the variable.
        StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO.addInfoProviderPrototype( restrictionSitePrototype );

        // Hides restriction sites for protein sequences, since the filter is built in its
        // exclude-protein form for this one prototype.
        AlphabetInfoProviderGroupFilter excludeProteinAlphabetFilter = AlphabetInfoProviderGroupFilter.createExcludeProteinInstance( restrictionSitePrototype );
        StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO.addFilter( excludeProteinAlphabetFilter );

        // RESIDUE
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype( new AmbiguousResidueColorInfoProvider( manager, new AmbiguousResidueColorInfoProviderModel() ) );
        // No filter is attached to the Rasmol scheme, so within RESIDUE_INFO it is limited only by
        // filters not tied to a single prototype, such as the one added for the circular editor
        // below.
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype( new PredefinedColorSchemeInfoProvider( manager, new PredefinedColorSchemeInfoProviderModel( "Rasmol colors", "rasmol" ) ) );

        // only proteins
        InfoProvider polarityColorPrototype = new PredefinedColorSchemeInfoProvider( manager, new PredefinedColorSchemeInfoProviderModel( "Polarity colors", "polarity" ) );
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype( polarityColorPrototype );
        // Uses the require-protein form, the opposite of the exclude-protein form used for the
        // trace scheme below.
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter( AlphabetInfoProviderGroupFilter.createRequireProteinInstance( polarityColorPrototype ) );

        // only nucleotides
        InfoProvider traceColorPrototype = new PredefinedColorSchemeInfoProvider( manager, new PredefinedColorSchemeInfoProviderModel( "Trace colors", "trace" ) );
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype( traceColorPrototype );
        // "Only nucleotides" is expressed as excluding the protein alphabet rather than requiring
        // a nucleotide one.
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter( AlphabetInfoProviderGroupFilter.createExcludeProteinInstance( traceColorPrototype ) );

        //alignmentEditor
        InfoProvider gapColorPrototype = new GapColorInfoProvider( manager, new GapColorInfoProviderModel() );
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype( gapColorPrototype );
        // Gap colouring is offered in these two editor contexts and no others; adding a context
        // means extending this array.
        Class<?>[] allowedContexts = { FreeAlignmentEditor.class, FreeAssemblyEditor.class };
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter( CanvasRendererContextInfoProviderGroupFilter.createAllowedTypeInstance( gapColorPrototype, allowedContexts ) );
        
        InfoProvider disableProvider = new DisableInfoProvider( manager, new DisableInfoProviderModel() );
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype( disableProvider );
        // The disable provider gets two filters, one built from SequenceEditor with the
        // required-type factory and one built from CloningEditor with the disallowed-type factory,
        // so both conditions apply to the same prototype.
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter( CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance( disableProvider, SequenceEditor.class ) );
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter( CanvasRendererContextInfoProviderGroupFilter.createDisallowedTypeInstance( disableProvider, CloningEditor.class ) );
        
        InfoProvider assemblyColorPrototype = new AssemblyColorInfoProvider( manager, new AssemblyColorInfoProviderModel() );
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype( assemblyColorPrototype );
        // Assembly colouring is tied to FreeAssemblyEditor alone through the required-type
        // factory.
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter( CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance( assemblyColorPrototype, FreeAssemblyEditor.class ) );
        
        InfoProvider readWeightColorPrototype = new MatchWeightColorInfoProvider( manager, new MatchWeightColorInfoProviderModel() );
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addInfoProviderPrototype( readWeightColorPrototype );
        // Shares the same editor restriction as the assembly colour scheme above.
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter( CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance( readWeightColorPrototype, FreeAssemblyEditor.class ) );
        
        // Unlike every other filter here, this overload receives no prototype, so it is not bound
        // to one provider in RESIDUE_INFO but is registered against FreeCircularSequenceEditor for
        // the group.
        StaticInfoProviderGroupDefinitions.RESIDUE_INFO.addFilter( CanvasRendererContextInfoProviderGroupFilter.createDisallowedTypeInstance( FreeCircularSequenceEditor.class ) );

        InfoProvider consensusPrototype = new ConsensusInfoProvider( manager, new ConsensusInfoProviderModel() );
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addInfoProviderPrototype( consensusPrototype );
        // The blastx filter factory takes the prototype, so each alignment provider below builds
        // its own instance instead of reusing this one.
        BlastProgramInfoProviderGroupFilter blastx = BlastProgramInfoProviderGroupFilter.createBlastxInstance( consensusPrototype );
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addFilter( blastx );
        // Consensus therefore carries two filters: the blastx one and one that disallows the
        // assembly editor context.
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addFilter( CanvasRendererContextInfoProviderGroupFilter.createDisallowedTypeInstance( consensusPrototype, FreeAssemblyEditor.class ) );
        
        // ALIGNMENT_INFO
        InfoProvider conservationPrototype = new ConservationAlignmentPlotInfoProvider( manager, new ConservationAlignmentPlotInfoProviderModel() );
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addInfoProviderPrototype( conservationPrototype );
        // Each plot or colour prototype in this group is paired with a blastx filter built from
        // that prototype.
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addFilter( BlastProgramInfoProviderGroupFilter.createBlastxInstance( conservationPrototype ) );

        InfoProvider gapFractionPrototype = new GapAlignmentPlotInfoProvider( manager, new GapAlignmentPlotInfoProviderModel() );
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addInfoProviderPrototype( gapFractionPrototype );
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addFilter( BlastProgramInfoProviderGroupFilter.createBlastxInstance( gapFractionPrototype ) );

        InfoProvider notMajorityPrototype = new NotMajorityColorInfoProvider( manager, new NotMajorityColorInfoProviderModel() );
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addInfoProviderPrototype( notMajorityPrototype );
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addFilter( BlastProgramInfoProviderGroupFilter.createBlastxInstance( notMajorityPrototype ) );

        InfoProvider notMainSequencePrototype = new NotMainSequenceColorInfoProvider( manager, new NotMainSequenceColorInfoProviderModel() );
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addInfoProviderPrototype( notMainSequencePrototype );
        StaticInfoProviderGroupDefinitions.ALIGNMENT_INFO.addFilter( BlastProgramInfoProviderGroupFilter.createBlastxInstance( notMainSequencePrototype ) );

        // BLAST_INFO
        StaticInfoProviderGroupDefinitions.BLAST_INFO.addInfoProviderPrototype( new BlastHitColorInfoProvider( manager, new BlastHitColorInfoProviderModel() ) );

        // Registers the non-interactive providers after all the interactive prototypes above.
        NonInteractiveFreeInfoProviderRegistration.registerNonInteractiveInfoProviders();

        // Cloud
        final CloudDataStorageManagerImpl cloudDataStorageManager = CloudDataStorageManagerImpl.getInstance();
        cloudDataStorageManager.init( manager );
        // The lambda runs each time a file selector asks for providers. When the selector's filter
        // does not include cloud locations it contributes an empty list, otherwise the browsers
        // come from the storage manager for that filter.
        FileSelectorRegistry.registerProvider( filter -> filter.includeCloudLocations() ? cloudDataStorageManager.getFileBrowsers( filter ) : Collections.emptyList() );


        // Cloud transfers
        CloudFileTransferManagerImpl.register();
        // The "s3" key is bound to a method reference, so the S3 client provider is fetched only
        // when the transfer helper calls it, not at registration.
        CloudFileTransferWorkbenchHelperImpl.registerConfigurationProvider( "s3", FreePluginInitializer::getS3ClientProvider );

        // Cloud status panel
        final ClcAction cloudStorageConfigurationAction = manager.getActionManager().getAction( "com.zalvevio.cloud.storage.configuration.CloudDataStorageConfigurationAction" );
        // Two-step deferral: the observer waits for workbench launch, then invokeLater moves the
        // main-frame change onto the Swing event thread, because status panel plugins are added to
        // a live UI component.
        manager.addLaunchObserver( () -> SwingUtilities.invokeLater( () -> manager.getMainFrame().addStatusPanelPlugin( new CloudStorageStatusPanelPlugin( cloudStorageConfigurationAction ) ) ) );
    }


    /**
     * Supplies the S3 client provider through the API-level CloudDataStorageManager accessor
     * rather than the CloudDataStorageManagerImpl reference used in init.
     */
    private static S3ClientProvider getS3ClientProvider()
    {
        return CloudDataStorageManager.getInstance();
    }


    @Override
    public double getVersion()
    {
        // A fixed plugin version of 1.0 reported to the PluginInitializer base class.
        return 1.0;
    }


    @Override
    public String getClassKey()
    {
        // A string literal that matches the simple class name, so renaming the class leaves this
        // key unchanged.
        return "FreePluginInitializer";
    }

}
