/*
 * Builds and serves a lookup from persisted value classes to the live objects that restore them.
 * The constructor fills two maps, both keyed by the fully qualified value-class name. One holds
 * Resolvables, each of which hands out a blank Replaceable. The other holds Replacers, which
 * convert a value themselves; registering a Replacer also records the highest type version seen
 * for the class it produces. getReplacementFor tries the Replacer map first and only then a
 * Resolvable, whose blank object is filled by restoreState. Order of registration matters because
 * a later entry under the same name overwrites an earlier one, so the plugin sources added last
 * win over built-in entries.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.algorithm.parameter.BooleanParameterValueDefinition;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBeanImpl;
import com.zalvevio.api.base.algorithm.parameter.DoubleParameterValueDefinitionBean;
import com.zalvevio.api.base.algorithm.parameter.EnumParameterValueDefinition;
import com.zalvevio.api.base.algorithm.parameter.IntegerParameterValueDefinitionBean;
import com.zalvevio.api.base.algorithm.parameter.LongParameterValueDefinitionBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterBean;
import com.zalvevio.api.base.algorithm.parameter.SimpleParameterValueDefinitionBean;
import com.zalvevio.api.base.attribute_custom.CustomAttributeFactory;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.math.settheory.PartialFunctionImpl;
import com.zalvevio.api.base.math.settheory.RelationImpl;
import com.zalvevio.api.base.math.settheory.TotalFunctionImpl;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.util.table.LongTableString;
import com.zalvevio.api.base.util.table.MultiValueLongTableString;
import com.zalvevio.api.base.util.table.MultiValueTableCellDoubles;
import com.zalvevio.api.base.util.table.MultiValueTableCellHtmlStrings;
import com.zalvevio.api.base.util.table.MultiValueTableCellLongs;
import com.zalvevio.api.base.util.table.MultiValueTableCellNumberStrings;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmTransition;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.NewHmmState;
import com.zalvevio.api.clc.algorithms.variation.AminoAcidChange;
import com.zalvevio.api.clc.algorithms.variation.DnaChange;
import com.zalvevio.api.clc.algorithms.variation.SnpSupport;
import com.zalvevio.api.clc.datatypes.JoinedTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation.HitSequence;
import com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation.OrfBlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation.QuerySequence;
import com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation.ResultSequence;
import com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation.SubSeqBlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastIteration;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastMultiOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutputList;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastParameters;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastStatistics;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastNucleotideDb;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastProteinDb;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.Fragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.DbQualifierKey;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.Gel;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelBand;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelLane;
import com.zalvevio.api.clc.datatypes.bioinformatics.goanno.GoAnnoTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.MlstReport;
import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.MlstScheme;
import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.Profile;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifList;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifListValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.PatternDiscoveryResult;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.PatternDiscoveryTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.PatternSearchResult;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.PatternSearchTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.AlignmentPrimer;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.Primer;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerPairValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTuple;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTupleList;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTupleListLight;
import com.zalvevio.api.clc.datatypes.bioinformatics.rnascan.FusionDataClcObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.rnascan.FusionDataObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.CutterAndSites;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionFragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SeqAndFrags;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.annotation.RnaStructureAnnotation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.BasePairRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.CoaxialInteractionRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.DanglingNucleotideRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.DummyEnergyRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.HairpinLoopRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.InteriorLoopOrBulgeMinimumRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.MultiLoopBasePairRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.MultiLoopMinimumRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.MultiLoopNucleotideRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.NonstructuralNucleotideRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.StackingRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements.TerminalNonGCBasePairRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureInfo;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.BoxPlot;
import com.zalvevio.api.clc.datatypes.graph.CombinedReportBoxPlot;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.HistogramDataSeries;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.PrincipalComponent;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotImpl;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotSeriesSetting;
import com.zalvevio.api.clc.datatypes.linkeddata.LinkedDataElementImpl;
import com.zalvevio.api.clc.datatypes.linkeddata.LinkedDataElementValue;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportLinkElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.TableCellColorProviderImpl;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SmallRnaSeedTable;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SmallRnaSeedTableEntry;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTableEntry;
import com.zalvevio.api.clc.math.basicstats.Histogram;
import com.zalvevio.api.clc.persistence.filemodel.ClcFileInfo;
import com.zalvevio.api.clc.search.ncbi.NcbiSearchObject;
import com.zalvevio.api.clc.search.ncbi.NcbiStructureSearchObject;
import com.zalvevio.api.clc.search.swissprot.SwissProtSearchObject;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcString;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.batch.AlgoLogValue;
import com.zalvevio.api.free.datatypes.batch.BatchLogEntry;
import com.zalvevio.api.free.datatypes.batch.BatchLogTable;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.SimpleDotPlot;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.SimpleDoublePairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.SimpleIntPairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncodingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BondInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SinglePositionUncertainInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.UncertainPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.OldPhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterImpl;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterList;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectLazyIoListBlock;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazycontainer.LazyIoListBlock;
import com.zalvevio.api.free.datatypes.lazycontainer.LazyIoListBlockLong;
import com.zalvevio.api.free.datatypes.lazycontainer.LazyReferenceUserIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.LazyReferenceUserIoListBlock;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectTransientClosureLazyObjects;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceMap;
import com.zalvevio.api.free.framework.searching.SearchDefinitions;
import com.zalvevio.api.free.framework.searching.SearchExpressionBuilder;
import com.zalvevio.api.free.framework.searching.SearchFactory;
import com.zalvevio.api.free.framework.searching.SearchType;
import com.zalvevio.base.algo.rnaseq.StatisticalComparisonTableEntryImpl;
import com.zalvevio.base.algo.rnaseq.StatisticalComparisonTableImpl;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;
import com.zalvevio.data.AbstractValue;
import com.zalvevio.data.IgnoreReplaceable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.ResolverIF;
import com.zalvevio.data.UnrecognizedClassResolverException;
import com.zalvevio.data.bioinformatics.annotation.ArrayAnnotationDataValue;
import com.zalvevio.data.bioinformatics.annotation.ArrayAnnotationValue;
import com.zalvevio.data.bioinformatics.autoannotation.HitSequenceValue;
import com.zalvevio.data.bioinformatics.autoannotation.OrfBlastOutputValue;
import com.zalvevio.data.bioinformatics.autoannotation.QuerySequenceValue;
import com.zalvevio.data.bioinformatics.autoannotation.ResultSequenceValue;
import com.zalvevio.data.bioinformatics.autoannotation.SubSeqBlastOutputValue;
import com.zalvevio.data.bioinformatics.blast.BlastHitValue;
import com.zalvevio.data.bioinformatics.blast.BlastHspValue;
import com.zalvevio.data.bioinformatics.blast.BlastIterationValue;
import com.zalvevio.data.bioinformatics.blast.BlastMultiOutputValue;
import com.zalvevio.data.bioinformatics.blast.BlastNucleotideDbValue;
import com.zalvevio.data.bioinformatics.blast.BlastOutputListValue;
import com.zalvevio.data.bioinformatics.blast.BlastOutputValue;
import com.zalvevio.data.bioinformatics.blast.BlastParametersValue;
import com.zalvevio.data.bioinformatics.blast.BlastProteinDbValue;
import com.zalvevio.data.bioinformatics.blast.BlastStatisticsValue;
import com.zalvevio.data.bioinformatics.dotplot.SimpleDotPlotValue;
import com.zalvevio.data.bioinformatics.epcr.FragmentValue;
import com.zalvevio.data.bioinformatics.epcr.PcrFragmentTableValue;
import com.zalvevio.data.bioinformatics.gel.GelBandValue;
import com.zalvevio.data.bioinformatics.gel.GelLaneValue;
import com.zalvevio.data.bioinformatics.gel.GelValue;
import com.zalvevio.data.bioinformatics.goanno.GoAnnoTableValue;
import com.zalvevio.data.bioinformatics.graph.AssociativeDataSeriesValue;
import com.zalvevio.data.bioinformatics.graph.BoxPlotValue;
import com.zalvevio.data.bioinformatics.graph.CombinedReportBoxPlotValue;
import com.zalvevio.data.bioinformatics.graph.DataSeriesValue;
import com.zalvevio.data.bioinformatics.graph.FunctionPlotValue;
import com.zalvevio.data.bioinformatics.graph.GraphDataValue;
import com.zalvevio.data.bioinformatics.graph.HistogramDataSeriesValue;
import com.zalvevio.data.bioinformatics.graph.HistogramValue;
import com.zalvevio.data.bioinformatics.graph.LineGraphValue;
import com.zalvevio.data.bioinformatics.graph.MAScatterPlotValue;
import com.zalvevio.data.bioinformatics.graph.PrincipalComponentValue;
import com.zalvevio.data.bioinformatics.graph.XYScatterPlotValue;
import com.zalvevio.data.bioinformatics.lazycontainer.ClcObjectIoListValue;
import com.zalvevio.data.bioinformatics.lazycontainer.ClcObjectLazyIoListBlockValue;
import com.zalvevio.data.bioinformatics.lazycontainer.ClcObjectLazyIoListBlockValue2;
import com.zalvevio.data.bioinformatics.lazycontainer.ClcObjectLazyIoListBlockValue3;
import com.zalvevio.data.bioinformatics.lazycontainer.DefaultIoListValue;
import com.zalvevio.data.bioinformatics.lazycontainer.LazyIoListBlockValue;
import com.zalvevio.data.bioinformatics.lazycontainer.LazyIoListBlockValue2;
import com.zalvevio.data.bioinformatics.lazycontainer.LazyIoListBlockValueLong;
import com.zalvevio.data.bioinformatics.lazycontainer.LazyReferenceUserIoListBlockValue2;
import com.zalvevio.data.bioinformatics.lazycontainer.LazyReferenceUserIoListValue;
import com.zalvevio.data.bioinformatics.mlst.DefaultReportValue;
import com.zalvevio.data.bioinformatics.mlst.MlstReportValue;
import com.zalvevio.data.bioinformatics.mlst.MlstSchemeValue;
import com.zalvevio.data.bioinformatics.mlst.ProfileValue;
import com.zalvevio.data.bioinformatics.pairwisecomparison.PairwiseComparisonValue;
import com.zalvevio.data.bioinformatics.pairwisecomparison.SimpleDoublePairwiseComparisonTableValue;
import com.zalvevio.data.bioinformatics.pairwisecomparison.SimpleIntPairwiseComparisonTableValue;
import com.zalvevio.data.bioinformatics.pfam.PfamDatabaseValue;
import com.zalvevio.data.bioinformatics.primer.AlignmentPrimerValue;
import com.zalvevio.data.bioinformatics.primer.PrimerPairValueValue;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleListLightValue;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleListValue;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleValue;
import com.zalvevio.data.bioinformatics.primer.PrimerValue;
import com.zalvevio.data.bioinformatics.probabilitymodels.HmmTransitionValue;
import com.zalvevio.data.bioinformatics.probabilitymodels.NewHmmStateValue;
import com.zalvevio.data.bioinformatics.report.CLCTableModelValue;
import com.zalvevio.data.bioinformatics.report.ReportCompositeElementValue;
import com.zalvevio.data.bioinformatics.report.ReportFrontPageStringElementValue;
import com.zalvevio.data.bioinformatics.report.ReportGraphicsElementValue;
import com.zalvevio.data.bioinformatics.report.ReportLinkElementValue;
import com.zalvevio.data.bioinformatics.report.ReportStringElementValue;
import com.zalvevio.data.bioinformatics.report.ReportStructuredTableElementValue;
import com.zalvevio.data.bioinformatics.report.ReportTableElementValue;
import com.zalvevio.data.bioinformatics.report.ReportTextElementValue;
import com.zalvevio.data.bioinformatics.report.SequenceReportValue;
import com.zalvevio.data.bioinformatics.report.TableCellColorProviderValue;
import com.zalvevio.data.bioinformatics.rnaseq.SpikeInControlValue;
import com.zalvevio.data.bioinformatics.sequencecluster.polymorphism.AminoAcidChangeValue;
import com.zalvevio.data.bioinformatics.sequencecluster.polymorphism.DnaChangeValue;
import com.zalvevio.data.bioinformatics.sequences.annotation.ArrayAnnotationsBlockValue;
import com.zalvevio.data.bioinformatics.sequences.annotation.ArrayAnnotationsValue;
import com.zalvevio.data.bioinformatics.sequences.annotation.SimpleArrayAnnotationValue;
import com.zalvevio.data.bioinformatics.sequences.feature.FeatureValue;
import com.zalvevio.data.bioinformatics.sequences.feature.LeanFeatureValue;
import com.zalvevio.data.bioinformatics.sequences.feature.LeanSimpleFeatureValue;
import com.zalvevio.data.bioinformatics.sequences.feature.LeanSimpleVariantFeatureValue;
import com.zalvevio.data.bioinformatics.sequences.gbannotations.KeywordsValue;
import com.zalvevio.data.bioinformatics.sequences.gbannotations.ReferenceValue;
import com.zalvevio.data.bioinformatics.sequences.gbannotations.SourceValue;
import com.zalvevio.data.bioinformatics.sequences.gbannotations.VersionValue;
import com.zalvevio.data.bioinformatics.sequences.interval.BetweenIntervalValue;
import com.zalvevio.data.bioinformatics.sequences.interval.BondIntervalValue;
import com.zalvevio.data.bioinformatics.sequences.interval.ExternalIntervalValue;
import com.zalvevio.data.bioinformatics.sequences.interval.LeanBetweenIntervalValue;
import com.zalvevio.data.bioinformatics.sequences.interval.LeanSimpleIntervalValue;
import com.zalvevio.data.bioinformatics.sequences.interval.SimpleIntervalValue;
import com.zalvevio.data.bioinformatics.sequences.interval.SinglePositionUncertainIntervalValue;
import com.zalvevio.data.bioinformatics.sequences.position.OpenPositionValue;
import com.zalvevio.data.bioinformatics.sequences.position.SimplePositionValue;
import com.zalvevio.data.bioinformatics.sequences.position.UncertainPositionValue;
import com.zalvevio.data.bioinformatics.sequences.qualityscores.QualityScoresValue;
import com.zalvevio.data.bioinformatics.sequences.qualityscores.QualityScoresValue2;
import com.zalvevio.data.bioinformatics.sequences.qualityscores.QualityScoresValue3;
import com.zalvevio.data.bioinformatics.sequences.region.LeanRegionValue;
import com.zalvevio.data.bioinformatics.sequences.region.OrderRegionValue;
import com.zalvevio.data.bioinformatics.sequences.region.RegionValue;
import com.zalvevio.data.bioinformatics.sequences.restriction.CutterAndSitesValue;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionFragmentValue;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionHitValue;
import com.zalvevio.data.bioinformatics.sequences.restriction.SeqAndFragsValue;
import com.zalvevio.data.bioinformatics.sequences.restriction.SequenceCutterValue;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternDiscoveryResultValue;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternDiscoveryTableModelValue;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternSearchResultValue;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.PatternSearchTableModelValue;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.SequenceWrapperValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.SequenceDisableAnnotationValue;
import com.zalvevio.data.bioinformatics.sequences.symbol.LazySubSymbolContainerValue;
import com.zalvevio.data.bioinformatics.sequences.symbol.LazySymbolBlockValue;
import com.zalvevio.data.bioinformatics.sequences.symbol.LazySymbolContainerValue;
import com.zalvevio.data.bioinformatics.sequences.symbol.SymbolsBlockValue;
import com.zalvevio.data.bioinformatics.structure.AsymetricUnitValue;
import com.zalvevio.data.bioinformatics.structure.EntityValue;
import com.zalvevio.data.bioinformatics.structure.RnaSecondaryStructureValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.ActiveSiteValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.AtomValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.BondValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.CisPeptideValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.CitationValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.CompoundValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.ConflictValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.DisulfideBondValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.HeterogenValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.LinkageValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.ModificationValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.MoleculeValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.NodeAppearanceValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.PrimaryStructureInfoValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.ResidueValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.SecondaryStructureValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.StructureInfoValue;
import com.zalvevio.data.bioinformatics.structure.macromolecule.SubunitValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.BasePairRnaStructureElementValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.CoaxialInteractionRnaStructureElementValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.DanglingNucleotideRnaStructureElementValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.DummyEnergyRnaStructureElementValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.HairpinLoopRnaStructureElementValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.InteriorLoopOrBulgeMinimumRnaStructureElementValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopBasePairRnaStructureElementValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopMinimumRnaStructureElementValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopNucleotideRnaStructureElementValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.NonstructuralNucleotideRnaStructureElementValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.RnaStructureAnnotationValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.RnaStructureValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.RnaStructuresValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.StackingRnaStructureElementValue;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.TerminalNonGCBasePairRnaStructureElementValue;
import com.zalvevio.data.bioinformatics.table.JoinedTableValue;
import com.zalvevio.data.bioinformatics.tree.PhyloNodeValue;
import com.zalvevio.data.bioinformatics.tree.PhyloTreeValue;
import com.zalvevio.data.bioinformatics.tree.PhyloTreeWithNodesValue;
import com.zalvevio.data.bioinformatics.tree.PhyloTreeWithNodesValueAndSequences;
import com.zalvevio.data.bioinformatics.trim.TrimAdapterListValue;
import com.zalvevio.data.bioinformatics.trim.TrimAdapterValue;
import com.zalvevio.data.framework.BatchLogEntryValue;
import com.zalvevio.data.framework.BatchLogTableValue;
import com.zalvevio.data.framework.BusyCLCObjectValue;
import com.zalvevio.data.framework.CLCStackValue;
import com.zalvevio.data.framework.CLCStringValue;
import com.zalvevio.data.framework.ClcObjectTransientClosureLazyObjectsValue;
import com.zalvevio.data.framework.HistoryEntryValue;
import com.zalvevio.data.framework.HistoryValue;
import com.zalvevio.data.framework.LazyReferenceMapValue;
import com.zalvevio.data.framework.NcbiSearchCLCObjectValue;
import com.zalvevio.data.framework.NcbiStructureSearchCLCObjectValue;
import com.zalvevio.data.framework.PairValue;
import com.zalvevio.data.framework.ParameterEntryValue;
import com.zalvevio.data.framework.SwissProtSearchCLCObjectValue;
import com.zalvevio.data.framework.TripleValue;
import com.zalvevio.data.framework.algorithm.BooleanParameterValueDefinitionBeanValue;
import com.zalvevio.data.framework.algorithm.ClcUrlBeanImplValue;
import com.zalvevio.data.framework.algorithm.DoubleParameterValueDefinitionBeanValue;
import com.zalvevio.data.framework.algorithm.EnumParameterValueDefinitionBeanValue;
import com.zalvevio.data.framework.algorithm.IntegerParameterValueDefinitionBeanValue;
import com.zalvevio.data.framework.algorithm.LongParameterValueDefinitionBeanValue;
import com.zalvevio.data.framework.algorithm.ParameterBeanValue;
import com.zalvevio.data.framework.algorithm.SimpleParameterValueDefinitionBeanValue;
import com.zalvevio.data.persistence.ClcFileInfoValue;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.data.referencedata.CustomReferenceDataElementValue;
import com.zalvevio.data.referencedata.CustomReferenceDataSetValue;
import com.zalvevio.data.referencedata.CustomReferenceDataSetsValue;
import com.zalvevio.data.referencedata.DownloadedReferencesValue;
import com.zalvevio.data.referencedata.ElementItemValue;
import com.zalvevio.data.referencedata.ReferenceDataElementValue;
import com.zalvevio.data.referencedata.ReferenceDataElementsValue;
import com.zalvevio.data.referencedata.ReferenceDataSetValue;
import com.zalvevio.data.referencedata.ReferenceDataSetsValue;
import com.zalvevio.data.search.SearchAttributeValue;
import com.zalvevio.data.search.SearchDescriptorValue;
import com.zalvevio.data.search.SearchExpressionValue;
import com.zalvevio.data.search.SearchTypeValue;
import com.zalvevio.data.search.SearchValueComparatorValue;
import com.zalvevio.data.search.SearchValueDomainValue;
import com.zalvevio.data.search.SearchValueValue;
import com.zalvevio.data.util.CLCKeyValueValue;
import com.zalvevio.data.util.PartialFunctionImplValue;
import com.zalvevio.data.util.RelationImplValue;
import com.zalvevio.data.util.TotalFunctionImplValue;
import com.zalvevio.datatypes.ClcStream;
import com.zalvevio.datatypes.bioinformatics.metadata.bridge.MetadataBridgeImpl;
import com.zalvevio.datatypes.bioinformatics.pfam.PfamDatabaseImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.misc.SequenceDisableAnnotation;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.LazySubSymbolContainer;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.LazySymbolBlock;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.LazySymbolContainer;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.SymbolsBlock;
import com.zalvevio.datatypes.bioinformatics.smallrnaanalysis.IsomirCountTable;
import com.zalvevio.datatypes.bioinformatics.smallrnaanalysis.IsomirCountTableEntry;
import com.zalvevio.datatypes.bioinformatics.tree.PhyloTreeImpl;
import com.zalvevio.datatypes.references.CustomReferenceDataElement;
import com.zalvevio.datatypes.references.CustomReferenceDataSet;
import com.zalvevio.datatypes.references.CustomReferenceDataSets;
import com.zalvevio.datatypes.references.DownloadedReferences;
import com.zalvevio.datatypes.references.ElementItem;
import com.zalvevio.datatypes.references.ReferenceDataElement;
import com.zalvevio.datatypes.references.ReferenceDataElements;
import com.zalvevio.datatypes.references.ReferenceDataSet;
import com.zalvevio.datatypes.references.ReferenceDataSets;
import com.zalvevio.framework.attribute.custom.CustomBooleanAttributeValue;
import com.zalvevio.framework.attribute.custom.CustomFloatAttributeValue;
import com.zalvevio.framework.attribute.custom.CustomHyperLinkAttributeValue;
import com.zalvevio.framework.attribute.custom.CustomIntegerAttributeValue;
import com.zalvevio.framework.attribute.custom.CustomStringAttributeValue;
import com.zalvevio.framework.attribute.custom.CustomStringEnumAttributeValue;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.IsomirCountTableValue;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SmallRnaSeedTableEntryValue;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SmallRnaSeedTableEntryValue2;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SmallRnaSeedTableValue;
import com.zalvevio.plugins.rnaseq.datatypes.pcadata.MetadataPrincipalComponentValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/** Maps persisted value classes to the Replaceable objects that restore them,
    using registered Resolvables and Replacers.
*/
public final class Resolver implements ResolverIF
{
    /** Read and counted by branches of BlastTextFormatter and other classes; nothing else sets them, so they stay 0. */
    public static int flowCounter, counter, mode, controlFlag, abortFlag, controlCounter, branchCounter, tickCount;

    /** Logger for this class.*/
    protected static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Core, Resolver.class.getSimpleName() );
    
    /**
     * The built-in table is filled only here. The instance maps declared below the constructor are
     * already initialized when this body runs, because Java runs field initializers before the
     * constructor body whatever their position in the source. Each call takes the relevant map's
     * lock for one entry. An entry registered later under the same value-class name replaces the
     * earlier one, so the position of a line only matters when keys collide.
     */
    public Resolver()
    {
        // registerReplacer fills two maps at once. It puts the Replacer under
        // getValueClass().getName() and records getTypeVersion() under
        // getReplaceableClass().getName(). Because getReplacementFor consults replacers before
        // resolvables, any value class claimed by one of these Replacers is converted by it, even
        // if a Resolvable for the same class is registered later.
        registerReplacer(StatisticalComparisonTableImpl.REPLACER);
        registerReplacer(StatisticalComparisonTableEntryImpl.REPLACER);
        registerReplacer(FrequencyDistribution.REPLACER);

        // Each anonymous Resolvable pairs one value class with a factory. getReplaceable runs on
        // every lookup and returns a new NcbiSearchObject each time, so two resolved values never
        // share an object. getValueObjectClass is read once, at registration, to form the map key.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return NcbiSearchCLCObjectValue.class; }
            public Replaceable getReplaceable() { return new NcbiSearchObject(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return NcbiStructureSearchCLCObjectValue.class; }
            public Replaceable getReplaceable() { return new NcbiStructureSearchObject(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return SwissProtSearchCLCObjectValue.class; }
            public Replaceable getReplaceable() { return new SwissProtSearchObject(); }
        } );
        // ActiveSiteValue resolves to the shared DeprecatedClass singleton, whose restoreState
        // ignores the value, so none of the stored data survives. Across the structure-package and
        // macromolecule-package value classes registered in this constructor, only
        // StructureInfoValue and RnaSecondaryStructureValue get a real object; the others listed
        // here also map to this one instance.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return ActiveSiteValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // Ordinary entries like this one call a no-argument constructor. The object starts empty
        // and receives its data only when getReplacementFor passes the stored value to
        // restoreState. getReplacementClassFor also calls this factory, but only to read the
        // runtime class of the new object.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return AlignmentPrimerValue.class; }
            public Replaceable getReplaceable() { return new AlignmentPrimer(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return AminoAcidChangeValue.class; }
            public Replaceable getReplaceable() { return new AminoAcidChange(); }
        } );
        // ArrayAnnotationDataValue and ArrayAnnotationValue each get their own live type. The two
        // Value classes registered just after them resolve to IgnoreReplaceable instead.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return ArrayAnnotationDataValue.class; }
            public Replaceable getReplaceable() { return new ArrayAnnotationData(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return ArrayAnnotationValue.class; }
            public Replaceable getReplaceable() { return new ArrayAnnotation(); }
        } );
        // ArrayAnnotationsBlockValue maps to a new IgnoreReplaceable built with that same value
        // class, not to a domain type. getReplacementClassFor therefore reports
        // IgnoreReplaceable.class for this value class.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return ArrayAnnotationsBlockValue.class;}
            public Replaceable getReplaceable()
            {
                return new IgnoreReplaceable( ArrayAnnotationsBlockValue.class );
            }
        } );
        // Same pattern as the block entry above: a fresh IgnoreReplaceable per lookup, carrying
        // ArrayAnnotationsValue.class.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return ArrayAnnotationsValue.class;}
            public Replaceable getReplaceable()
            {
                return new IgnoreReplaceable( ArrayAnnotationsValue.class );
            }
        } );
        // AssociativeDataSeriesValue, HistogramDataSeriesValue and, further down, DataSeriesValue
        // map to three different series classes. The stored series forms therefore never share a
        // restoring type.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return AssociativeDataSeriesValue.class;}
            public Replaceable getReplaceable() { return new AssociativeDataSeries(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return HistogramDataSeriesValue.class;}
            public Replaceable getReplaceable() { return new HistogramDataSeries(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return AsymetricUnitValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // Two classes named AtomValue exist, and both are registered. This one is the imported
        // macromolecule-package class.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {   return AtomValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // This is the structure-package AtomValue, written fully qualified so it does not clash
        // with the import. Keys are full class names, so the two form separate entries, both
        // ending at the DeprecatedClass singleton.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {   return com.zalvevio.data.bioinformatics.structure.AtomValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // Each RNA secondary-structure element value class registered in this constructor has its
        // own element type, from base pairs through terminal non-GC base pairs. Each lookup
        // creates a new element object.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BasePairRnaStructureElementValue.class; }
            public Replaceable getReplaceable() { return new BasePairRnaStructureElement(); }
        } );
        // Batch log entries and the table holding them are restored as separate objects. Each
        // nested value is resolved on its own lookup.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BatchLogEntryValue.class; }
            public Replaceable getReplaceable() { return new BatchLogEntry(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BatchLogTableValue.class; }
            public Replaceable getReplaceable() { return new BatchLogTable(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BetweenIntervalValue.class; }
            public Replaceable getReplaceable() { return new BetweenInterval(); }
        } );
        // Every Blast value class from BlastHitValue to BlastStatisticsValue maps one-to-one to a
        // Blast type of the same stem. None of them shares a target with another value class.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BlastHitValue.class; }
            public Replaceable getReplaceable() { return new BlastHit(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BlastHspValue.class; }
            public Replaceable getReplaceable() { return new BlastHsp(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BlastIterationValue.class; }
            public Replaceable getReplaceable() { return new BlastIteration(); }
        });
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BlastMultiOutputValue.class; }
            public Replaceable getReplaceable() { return new BlastMultiOutput(); }
        });
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BlastOutputListValue.class; }
            public Replaceable getReplaceable() { return new BlastOutputList(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BlastNucleotideDbValue.class; }
            public Replaceable getReplaceable() { return new BlastNucleotideDb(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BlastOutputValue.class; }
            public Replaceable getReplaceable() { return new BlastOutput(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BlastParametersValue.class; }
            public Replaceable getReplaceable() { return new BlastParameters(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BlastProteinDbValue.class; }
            public Replaceable getReplaceable() { return new BlastProteinDb(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BlastStatisticsValue.class; }
            public Replaceable getReplaceable() { return new BlastStatistics(); }
        } );
        // BondIntervalValue is a sequence interval and resolves to a real BondInterval. The
        // BondValue entries that follow resolve to the DeprecatedClass singleton despite the
        // similar name.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BondIntervalValue.class; }
            public Replaceable getReplaceable() { return new BondInterval(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {   return BondValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // This is the structure-package BondValue, distinct by full name from the macromolecule
        // one above. It also resolves to DeprecatedClass.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {   return com.zalvevio.data.bioinformatics.structure.BondValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // BoxPlotValue and CombinedReportBoxPlotValue get separate live classes and separate keys.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BoxPlotValue.class; }
            public Replaceable getReplaceable() { return new BoxPlot(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return CombinedReportBoxPlotValue.class; }
            public Replaceable getReplaceable() { return new CombinedReportBoxPlot(); }
        } );
        // BusyClcObject is obtained through its createUninitialized factory rather than a
        // constructor. getReplacementFor fills it with restoreState, while getReplacementClassFor
        // calls the factory only to learn its class.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return BusyCLCObjectValue.class; }
            public Replaceable getReplaceable() { return BusyClcObject.createUninitialized(); }
        } );
        // Chromosome supplies a shared static Resolvable. Its key is whatever value class that
        // object reports, and the same object serves every lookup for that key.
        registerResolvable( Chromosome.resolvable );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return CisPeptideValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return CitationValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // This is the structure-package CitationValue, a separate key from the macromolecule
        // CitationValue just above. Both resolve to DeprecatedClass.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {   return com.zalvevio.data.bioinformatics.structure.CitationValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // ClcFileInfoValue resolves to a new, empty ClcFileInfo that restoreState fills.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return ClcFileInfoValue.class; }
            public Replaceable getReplaceable() { return new ClcFileInfo(); }
        } );
        // The key is the exact class name, so its upper-case spelling must match. A value class
        // whose name differs only in case would not be found.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return CLCKeyValueValue.class; }
            public Replaceable getReplaceable() { return new ClcKeyValue(); }
        } );
        // ClcObjectLazyIoListBlockValue and its Value2 and Value3 forms all resolve to
        // ClcObjectLazyIoListBlock. Its restoreState receives whichever of the three classes was
        // read.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return ClcObjectLazyIoListBlockValue.class; }
            public Replaceable getReplaceable() { return new ClcObjectLazyIoListBlock(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return ClcObjectLazyIoListBlockValue2.class; }
            public Replaceable getReplaceable() { return new ClcObjectLazyIoListBlock(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return ClcObjectLazyIoListBlockValue3.class; }
            public Replaceable getReplaceable() { return new ClcObjectLazyIoListBlock(); }
        } );
        // The user-list block and the user list are registered as separate value classes, each
        // with its own live type.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return LazyReferenceUserIoListBlockValue2.class; }
            public Replaceable getReplaceable() { return new LazyReferenceUserIoListBlock(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return LazyReferenceUserIoListValue.class; }
            public Replaceable getReplaceable() { return new LazyReferenceUserIoList(); }
        } );
        // CLCStackValue resolves to ClcStack; the key keeps the class's own upper-case spelling.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return CLCStackValue.class; }
            public Replaceable getReplaceable() { return new ClcStack(); }
        } );
        // ClcStream contributes a shared static RESOLVABLE. Its value class comes from that
        // object, not from this line.
        registerResolvable( ClcStream.RESOLVABLE  );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return CLCStringValue.class; }
            public Replaceable getReplaceable() { return new ClcString(); }
        });
        // CLCTableModelValue resolves to ClcReportTableModel, a class whose name does not mirror
        // the value class.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return CLCTableModelValue.class; }
            public Replaceable getReplaceable() { return new ClcReportTableModel(); }
        } );
        // TableCellColorProviderValue resolves to the Impl class, not the interface-like name of
        // the value.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return TableCellColorProviderValue.class; }
            public Replaceable getReplaceable() { return new TableCellColorProviderImpl(); }
        } );
        // ClcObjectIoListValue and DefaultIoListValue, registered a few entries below, resolve to
        // two different list classes.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return ClcObjectIoListValue.class; }
            public Replaceable getReplaceable() { return new ClcObjectIoList(); }
        } );
        registerResolvable( new Resolvable(){
            public Class<?> getValueObjectClass() { return CoaxialInteractionRnaStructureElementValue.class;}
            public Replaceable getReplaceable() { return new CoaxialInteractionRnaStructureElement(); }
        });
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return ConflictValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        registerResolvable(  new Resolvable() {
            public Class<?> getValueObjectClass() { return CompoundValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // Each custom-attribute entry calls a CustomAttributeFactory method with null arguments
        // and casts the result to Replaceable. The cast is checked only when a value of that class
        // is looked up, not at registration. If the factory ever returned a non-Replaceable
        // object, that lookup would throw ClassCastException.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return CustomBooleanAttributeValue.class; }
            public Replaceable getReplaceable() { return (Replaceable)CustomAttributeFactory.createBooleanAttribute(null, null); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return CustomFloatAttributeValue.class; }
            public Replaceable getReplaceable() { return (Replaceable)CustomAttributeFactory.createFloatAttribute(null, null); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return CustomHyperLinkAttributeValue.class; }
            public Replaceable getReplaceable() { return (Replaceable)CustomAttributeFactory.createHyperLinkAttribute(null, null); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return CustomIntegerAttributeValue.class; }
            public Replaceable getReplaceable() { return (Replaceable)CustomAttributeFactory.createIntegerAttribute(null, null); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return CustomStringAttributeValue.class; }
            public Replaceable getReplaceable() { return (Replaceable)CustomAttributeFactory.createStringAttribute(null, null); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return CustomStringEnumAttributeValue.class; }
            // The string-enum factory takes three arguments rather than two. All three are null,
            // and the same cast to Replaceable applies.
            public Replaceable getReplaceable() { return (Replaceable)CustomAttributeFactory.createStringEnumAttribute(null, null, null); }
        } );
        // CutterAndSitesValue gets a fresh CutterAndSites. The other restriction types are
        // registered further down.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return CutterAndSitesValue.class; }
            public Replaceable getReplaceable() { return new CutterAndSites(); }
        } );
        registerResolvable( new Resolvable(){
            public Class<?> getValueObjectClass() { return DanglingNucleotideRnaStructureElementValue.class;}
            public Replaceable getReplaceable() { return new DanglingNucleotideRnaStructureElement(); }
        });
        // DataSeriesValue resolves to plain DataSeries, unlike the associative and histogram
        // series registered earlier.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return DataSeriesValue.class; }
            public Replaceable getReplaceable() { return new DataSeries(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return DefaultIoListValue.class; }
            public Replaceable getReplaceable() { return new DefaultIoList(); }
        } );
        // DefaultReportValue resolves to MlstReport, the same type as MlstReportValue further
        // down. Two stored forms are therefore restored into one class.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return DefaultReportValue.class; }
            public Replaceable getReplaceable() { return new MlstReport(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return DisulfideBondValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // DnaChangeValue and AminoAcidChangeValue, registered earlier, map to their own change
        // types.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return DnaChangeValue.class; }
            public Replaceable getReplaceable() { return new DnaChange(); }
        });
        registerResolvable( new Resolvable(){
            public Class<?> getValueObjectClass() { return DummyEnergyRnaStructureElementValue.class;}
            public Replaceable getReplaceable() { return new DummyEnergyRnaStructureElement(); }
        });
        // EntityValue, from the structure package, resolves to DeprecatedClass.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return EntityValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // Registering EntityValue again uses the same key. HashMap.put replaces the first entry
        // with this one, and both return the same singleton.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return EntityValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return ExternalIntervalValue.class; }
            public Replaceable getReplaceable() { return new ExternalInterval(); }
        } );
        // FeatureValue, LeanFeatureValue, LeanSimpleFeatureValue and LeanSimpleVariantFeatureValue
        // all resolve to Feature. Its restoreState receives whichever of the four classes was
        // stored.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return FeatureValue.class; }
            public Replaceable getReplaceable() { return new Feature(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return FragmentValue.class; }
            public Replaceable getReplaceable() { return new Fragment(); }
        } );
        // FunctionPlotImpl is the target of both FunctionPlotValue and GraphDataValue.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return FunctionPlotValue.class; }
            public Replaceable getReplaceable() { return new FunctionPlotImpl(); }
        } );
        // Genome supplies a shared static Resolvable in the same way Chromosome does.
        registerResolvable( Genome.resolvable );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return LeanFeatureValue.class; }
            public Replaceable getReplaceable() { return new Feature(); }
        } );
        // LeanBetweenIntervalValue shares BetweenInterval with BetweenIntervalValue, registered
        // earlier.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return LeanBetweenIntervalValue.class; }
            public Replaceable getReplaceable() { return new BetweenInterval(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return LeanSimpleFeatureValue.class; }
            public Replaceable getReplaceable() { return new Feature(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return LeanSimpleVariantFeatureValue.class; }
            public Replaceable getReplaceable() { return new Feature(); }
        } );
        // LeanSimpleIntervalValue and SimpleIntervalValue, further down, both resolve to
        // SimpleInterval.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return LeanSimpleIntervalValue.class; }
            public Replaceable getReplaceable() { return new SimpleInterval(); }
        } );
        // Region is the target of three value classes: LeanRegionValue, OrderRegionValue and
        // RegionValue.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return LeanRegionValue.class;}
            public Replaceable getReplaceable() { return new Region(); }} );
        // LineGraphValue resolves to a new LineGraph.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return LineGraphValue.class; }
            public Replaceable getReplaceable() { return new LineGraph(); }
        });
        // The gel band, lane and whole gel each have their own value class and live type, resolved
        // one lookup at a time.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return GelBandValue.class; }
            public Replaceable getReplaceable() { return new GelBand(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return GelLaneValue.class; }
            public Replaceable getReplaceable() { return new GelLane(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return GelValue.class; }
            public Replaceable getReplaceable() { return new Gel(); }
        } );
        // GoAnnoTableValue resolves to a new GoAnnoTable.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return GoAnnoTableValue.class; }
            public Replaceable getReplaceable() { return new GoAnnoTable(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return GraphDataValue.class; } // is handled as FunctionPlot
            public Replaceable getReplaceable() { return new FunctionPlotImpl(); }
        } );
        registerResolvable(new Resolvable(){
            public Class<?> getValueObjectClass() { return HairpinLoopRnaStructureElementValue.class;}
            public Replaceable getReplaceable() { return new HairpinLoopRnaStructureElement(); }
        });
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return HeterogenValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        });
        // HistogramValue resolves to the basicstats Histogram, not to HistogramDataSeries.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return HistogramValue.class; }
            public Replaceable getReplaceable() { return new Histogram(); }
        } );
        // HistoryEntryValue and HistoryValue, just below, resolve separately. A History and its
        // entries are therefore restored as separate lookups.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return HistoryEntryValue.class; }
            public Replaceable getReplaceable() { return new HistoryEntry(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return HistoryValue.class; }
            public Replaceable getReplaceable() { return new History(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return HitSequenceValue.class; }
            public Replaceable getReplaceable() { return new HitSequence(); }
        } );
        // HmmTransitionValue and NewHmmStateValue, a few entries below, map to the newhmm package
        // types.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return HmmTransitionValue.class; }
            public Replaceable getReplaceable() { return new HmmTransition(); }
        });
        registerResolvable(new Resolvable(){
            public Class<?> getValueObjectClass() { return InteriorLoopOrBulgeMinimumRnaStructureElementValue.class;}
            public Replaceable getReplaceable() { return new InteriorLoopOrBulgeMinimumRnaStructureElement(); }
        });
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return KeywordsValue.class; }
            public Replaceable getReplaceable() { return new Keywords(); }
        } );
        // LazyIoListBlockValue and LazyIoListBlockValue2 both resolve to LazyIoListBlock.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return LazyIoListBlockValue.class; }
            public Replaceable getReplaceable() { return new LazyIoListBlock(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return LazyIoListBlockValue2.class; }
            public Replaceable getReplaceable() { return new LazyIoListBlock(); }
        } );
        // The Long variant of the block value has its own target, LazyIoListBlockLong, separate
        // from the two above.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return LazyIoListBlockValueLong.class; }
            public Replaceable getReplaceable() { return new LazyIoListBlockLong(); }
        } );
        // LazyReferenceMapValue resolves to a new, empty LazyReferenceMap.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass(){  return LazyReferenceMapValue.class; }
            public Replaceable getReplaceable(){ return new LazyReferenceMap(); }
        } );
        // LazySubSymbolContainer is built with a single null constructor argument before
        // restoreState runs.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return LazySubSymbolContainerValue.class; }
            public Replaceable getReplaceable() { return new LazySubSymbolContainer(null); }
        });
        // LazySymbolBlockValue and LazySymbolContainerValue each get their own type.
        // SymbolsBlockValue is registered separately further down.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return LazySymbolBlockValue.class; }
            public Replaceable getReplaceable() { return new LazySymbolBlock(); }
        });
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return LazySymbolContainerValue.class; }
            public Replaceable getReplaceable() { return new LazySymbolContainer(); }
        });
        // ClcObjectTransientClosureLazyObjectsValue resolves to a new instance of the matching
        // lazy-reference type.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return ClcObjectTransientClosureLazyObjectsValue.class; }
            public Replaceable getReplaceable() { return new ClcObjectTransientClosureLazyObjects(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return LinkageValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // MAScatterPlotValue resolves to MAScatterPlot, and XYScatterPlotValue further down to
        // XYScatterPlotImpl.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return MAScatterPlotValue.class; }
            public Replaceable getReplaceable() { return new MAScatterPlot(); }
        } );
        // This is the second value class that resolves to MlstReport, after DefaultReportValue.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return MlstReportValue.class; }
            public Replaceable getReplaceable() { return new MlstReport(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return ModificationValue.class; }
            public Replaceable getReplaceable() {  return DeprecatedClass.getInstance(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {   return MoleculeValue.class; }
            public Replaceable getReplaceable() {  return DeprecatedClass.getInstance(); }
        } );
        registerResolvable(new Resolvable(){
            public Class<?> getValueObjectClass() { return MultiLoopBasePairRnaStructureElementValue.class;}
            public Replaceable getReplaceable() { return new MultiLoopBasePairRnaStructureElement(); }
        });
        registerResolvable(new Resolvable(){
            public Class<?> getValueObjectClass() { return MultiLoopMinimumRnaStructureElementValue.class;}
            public Replaceable getReplaceable() { return new MultiLoopMinimumRnaStructureElement(); }
        });
        registerResolvable(new Resolvable(){
            public Class<?> getValueObjectClass() { return MultiLoopNucleotideRnaStructureElementValue.class;}
            public Replaceable getReplaceable() { return new MultiLoopNucleotideRnaStructureElement(); }
        });
        // NewHmmStateValue resolves to a new NewHmmState.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return NewHmmStateValue.class; }
            public Replaceable getReplaceable() { return new NewHmmState(); }
        });
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {   return NodeAppearanceValue.class; }
            public Replaceable getReplaceable() {  return DeprecatedClass.getInstance(); }
        } );
        registerResolvable(new Resolvable(){
            public Class<?> getValueObjectClass() { return NonstructuralNucleotideRnaStructureElementValue.class;}
            public Replaceable getReplaceable() { return new NonstructuralNucleotideRnaStructureElement(); }
        });
        // The three position kinds, OpenPositionValue, SimplePositionValue and
        // UncertainPositionValue, each map to their own position class.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return OpenPositionValue.class; }
            public Replaceable getReplaceable() { return new OpenPosition(); }
        } );
        // OrderRegionValue is restored as a plain Region, like RegionValue and LeanRegionValue.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return OrderRegionValue.class; }
            public Replaceable getReplaceable() { return new Region(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return OrfBlastOutputValue.class; }
            public Replaceable getReplaceable() { return new OrfBlastOutput(); }
        } );
        // PairValue resolves to a raw Pair with no type arguments. Its contents come only from
        // restoreState.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return PairValue.class; }
            public Replaceable getReplaceable() { return new Pair(); }
        } );
        // PairwiseComparisonValue resolves to a new PairwiseComparison.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return PairwiseComparisonValue.class; }
            public Replaceable getReplaceable() { return new PairwiseComparison(); }
        } );
        // A second registration under the same PairwiseComparisonValue key replaces the first with
        // an equivalent entry.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return PairwiseComparisonValue.class; }
            public Replaceable getReplaceable() { return new PairwiseComparison(); }
        } );
        // ParameterEntryValue resolves to ParameterEntry, registered separately from History and
        // HistoryEntry.
        registerResolvable( new Resolvable(){
            public Class<?> getValueObjectClass() { return ParameterEntryValue.class; }
            public Replaceable getReplaceable() { return new ParameterEntry(); }
        } );
        // PartialFunctionImpl, RelationImpl and TotalFunctionImpl, each registered on its own,
        // restore the three set-theory types.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return PartialFunctionImplValue.class; }
            public Replaceable getReplaceable() { return new PartialFunctionImpl(); }
        } );
        // The pattern discovery and pattern search results and their table models are four
        // separate value classes, each with its own target.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PatternDiscoveryResultValue.class; }
            public Replaceable getReplaceable() { return new PatternDiscoveryResult(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PatternDiscoveryTableModelValue.class; }
            public Replaceable getReplaceable() { return new PatternDiscoveryTableModel(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PatternSearchResultValue.class; }
            public Replaceable getReplaceable() { return new PatternSearchResult(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PatternSearchTableModelValue.class; }
            public Replaceable getReplaceable() { return new PatternSearchTableModel(); }
        } );
        // PcrFragmentTableValue resolves to PcrFragmentTable, and FragmentValue, registered
        // earlier, to Fragment.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return PcrFragmentTableValue.class; }
            public Replaceable getReplaceable() { return new PcrFragmentTable(); }
        } );
        // JoinedTableValue resolves to a new JoinedTable.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return JoinedTableValue.class; }
            public Replaceable getReplaceable() { return new JoinedTable(); }
        });
        // PhyloNodeValue resolves to OldPhyloNode, not to a node type of PhyloTreeImpl.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PhyloNodeValue.class; }
            public Replaceable getReplaceable() { return new OldPhyloNode(); }
        } );
        // PhyloTreeValue, PhyloTreeWithNodesValue and PhyloTreeWithNodesValueAndSequences all
        // resolve to PhyloTreeImpl. Its restoreState receives whichever of the three was stored.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PhyloTreeValue.class; }
            public Replaceable getReplaceable() { return new PhyloTreeImpl(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PhyloTreeWithNodesValue.class; }
            public Replaceable getReplaceable() { return new PhyloTreeImpl(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PhyloTreeWithNodesValueAndSequences.class; }
            public Replaceable getReplaceable() { return new PhyloTreeImpl(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return PrimaryStructureInfoValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        });
        // The primer value classes, from pair values to tuple lists, each map to their own primer
        // type. AlignmentPrimerValue was registered earlier.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PrimerPairValueValue.class; }
            public Replaceable getReplaceable() { return new PrimerPairValue(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PrimerTupleListLightValue.class; }
            public Replaceable getReplaceable() { return new PrimerTupleListLight(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PrimerTupleListValue.class; }
            public Replaceable getReplaceable() { return new PrimerTupleList(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PrimerTupleValue.class; }
            public Replaceable getReplaceable() { return new PrimerTuple(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return PrimerValue.class; }
            public Replaceable getReplaceable() { return new Primer(); }
        } );
        // PrincipalComponentValue resolves to the graph-package PrincipalComponent, which is
        // imported by its simple name.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return PrincipalComponentValue.class; }
            public Replaceable getReplaceable() { return new PrincipalComponent(); }
        } );
        // The plugin PrincipalComponent has the same simple name as the imported graph class, so
        // it is written fully qualified. It is constructed with two null arguments.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {   return MetadataPrincipalComponentValue.class; }
            public Replaceable getReplaceable() { return new com.zalvevio.plugins.rnaseq.datatypes.pcadata.PrincipalComponent(null, null); }
        } );
        // ProfileValue resolves to a new Profile.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return ProfileValue.class; }
            public Replaceable getReplaceable() { return new Profile(); }
        } );
        // QualityScoresValue and QualityScoresValue2 resolve to QualityScores. QualityScoresValue3
        // is registered near the end of the constructor with the same target.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return QualityScoresValue.class; }
            public Replaceable getReplaceable() { return new QualityScores(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return QualityScoresValue2.class; }
            public Replaceable getReplaceable() { return new QualityScores(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return QuerySequenceValue.class; }
            public Replaceable getReplaceable() { return new QuerySequence(); }
        } );
        // ReferenceValue resolves to a new Reference.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return ReferenceValue.class; }
            public Replaceable getReplaceable() { return new Reference(); }
        } );
        // RegionValue resolves to a new Region.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass(){ return RegionValue.class; }
            public Replaceable getReplaceable(){ return new Region(); } } );
        // Each report element value class, composite, front-page string, graphics, link, string,
        // table, structured table and text, resolves to its own new element object.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass(){ return ReportCompositeElementValue.class; }
            public Replaceable getReplaceable(){ return new ReportCompositeElement(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass(){ return ReportFrontPageStringElementValue.class; }
            public Replaceable getReplaceable(){ return new ReportFrontPageStringElement(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass(){ return ReportGraphicsElementValue.class; }
            public Replaceable getReplaceable(){ return new ReportGraphicsElement(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass(){ return ReportLinkElementValue.class; }
            public Replaceable getReplaceable(){ return new ReportLinkElement(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass(){ return ReportStringElementValue.class; }
            public Replaceable getReplaceable(){ return new ReportStringElement(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass(){ return ReportTableElementValue.class; }
            public Replaceable getReplaceable(){ return new ReportTableElement(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass(){ return ReportStructuredTableElementValue.class; }
            public Replaceable getReplaceable(){ return new ReportStructuredTableElement(); }
        } );
        // The report table, column, row and cell Replacers sit between Resolvable registrations.
        // Their position has no effect, because they go into the separate replacers map.
        registerReplacer( ReportTable.REPLACER );
        registerReplacer( ReportTableColumn.REPLACER );
        registerReplacer( ReportTableRow.REPLACER );
        registerReplacer( ReportTableCell.REPLACER );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass(){ return ReportTextElementValue.class; }
            public Replaceable getReplaceable(){ return new ReportTextElement(); }
        } );
        // RelationImplValue resolves to a new RelationImpl.
        registerResolvable(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() { return RelationImplValue.class;
            }

            @Override
            public Replaceable getReplaceable() {return new RelationImpl();
            }
        });

        // ResidueValue resolves to the DeprecatedClass singleton.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {   return ResidueValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // The restriction fragment and hit values map to new RestrictionFragment and
        // RestrictionHit objects.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return RestrictionFragmentValue.class; }
            public Replaceable getReplaceable() { return new RestrictionFragment(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return RestrictionHitValue.class; }
            public Replaceable getReplaceable() { return new RestrictionHit(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return ResultSequenceValue.class; }
            public Replaceable getReplaceable() { return new ResultSequence(); }
        } );
        // RnaSecondaryStructureValue is one of two structure-package value classes that get a real
        // object instead of DeprecatedClass.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return RnaSecondaryStructureValue.class; }
            public Replaceable getReplaceable() { return new RnaSecondaryStructure(); }
        } );
        // RnaStructureAnnotationValue, RnaStructureValue and RnaStructuresValue map to separate
        // classes, so a collection of structures and each structure are restored by separate
        // lookups.
        registerResolvable( new Resolvable(){
            public Class<?> getValueObjectClass() { return RnaStructureAnnotationValue.class; }
            public Replaceable getReplaceable() { return new RnaStructureAnnotation(); }
        } );
        registerResolvable( new Resolvable(){
            public Class<?> getValueObjectClass() { return RnaStructureValue.class;}
            public Replaceable getReplaceable() { return new RnaStructure(); }
        } );
        registerResolvable( new Resolvable(){
            public Class<?> getValueObjectClass() { return RnaStructuresValue.class;}
            public Replaceable getReplaceable() { return new RnaStructures(); }
        } );
        // SearchAttributeValue gets a search attribute built by the factory on the text domain
        // with two fixed strings. restoreState then overwrites it with the stored state.
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() { return SearchAttributeValue.class; }
            @Override
            public Replaceable getReplaceable() { return SearchFactory.createSearchAttribute( SearchDefinitions.getTextDomain(),"Name","name"); }
        } );
        // The descriptor is built from NAME_ATTRIBUTE, a comparator labelled "Is equal to" and
        // "=", and a value from two empty strings. This gives restoreState a fully formed object
        // to update.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return SearchDescriptorValue.class; }
            public Replaceable getReplaceable() { return SearchFactory.createSearchDescriptor( SearchDefinitions.NAME_ATTRIBUTE,SearchFactory.createSearchValueComparator( "Is equal to","="),SearchFactory.createSearchValue("","")); }
        } );
        // This entry builds an expression through SearchExpressionBuilder. It uses element 0 of
        // getSearchTypes() and the default persistence model from PersistenceModelManager.
        // Resolving such a value therefore needs a search type at index 0 and a default model
        // available at that moment.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return SearchExpressionValue.class; }
            public Replaceable getReplaceable() { return SearchExpressionBuilder.createBuilder( (SearchType)SearchDefinitions.getSearchTypes().get(0),PersistenceModelManager.getInstance().getDefaultPersistenceModel()).getSearchExpression(); }
        } );
        // The search type is created through SearchFactory with two null arguments and an empty
        // string.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return SearchTypeValue.class; }
            public Replaceable getReplaceable() { return SearchFactory.createSearchType( null,null,""); }
        } );
        // The value comparator starts with empty label and symbol strings.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass(){ return SearchValueComparatorValue.class; }
            public Replaceable getReplaceable() { return SearchFactory.createSearchValueComparator( "","");
        }   } );
        // The value domain is created with null arguments except for one empty string.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass(){ return SearchValueDomainValue.class; }
            public Replaceable getReplaceable() { return SearchFactory.createSearchValueDomain( null,null,"",null); }
        } );
        // The search value is created from two empty strings, the same form as the one inside the
        // descriptor above.
        registerResolvable( new Resolvable () {
            public Class<?> getValueObjectClass(){ return SearchValueValue.class; }
            public Replaceable getReplaceable() { return SearchFactory.createSearchValue("",""); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return SecondaryStructureValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // This is the structure-package SecondaryStructureValue, a separate key from the
        // macromolecule one just above. Both resolve to DeprecatedClass.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return com.zalvevio.data.bioinformatics.structure.SecondaryStructureValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // SeqAndFragsValue and SequenceCutterValue complete the restriction-related value classes,
        // with one target each.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return SeqAndFragsValue.class; }
            public Replaceable getReplaceable() { return new SeqAndFrags(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return SequenceCutterValue.class; }
            public Replaceable getReplaceable() { return new SequenceCutter(); }
        } );
        // SequenceDisableAnnotationValue resolves to a new SequenceDisableAnnotation.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return SequenceDisableAnnotationValue.class; }
            public Replaceable getReplaceable() { return new SequenceDisableAnnotation(); }
        } );
        // SimpleReport is reachable two ways: as the replaceable class of this Replacer, and as
        // the target of SequenceReportValue below. If a value class is in both maps, the Replacer
        // is used.
        registerReplacer( SimpleReport.REPLACER );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return SequenceReportValue.class; }
            public Replaceable getReplaceable() { return new SimpleReport(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return SequenceWrapperValue.class; }
            public Replaceable getReplaceable() { return new SequenceWrapper(); }
        } );
        // SimpleArrayAnnotationValue, like the two array-annotation Value classes above, resolves
        // to an IgnoreReplaceable that carries its own class.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return SimpleArrayAnnotationValue.class;}
            public Replaceable getReplaceable() { return new IgnoreReplaceable( SimpleArrayAnnotationValue.class ); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return SimpleDotPlotValue.class; }
            public Replaceable getReplaceable() { return new SimpleDotPlot(); }
        } );
        // The double-valued and int-valued pairwise comparison tables get separate value classes
        // and separate table types.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return SimpleDoublePairwiseComparisonTableValue.class; }
            public Replaceable getReplaceable() { return new SimpleDoublePairwiseComparisonTable(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return SimpleIntPairwiseComparisonTableValue.class; }
            public Replaceable getReplaceable() { return new SimpleIntPairwiseComparisonTable(); }
        } );
        // SimpleIntervalValue resolves to SimpleInterval, the same target as
        // LeanSimpleIntervalValue.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return SimpleIntervalValue.class; }
            public Replaceable getReplaceable() { return new SimpleInterval(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return SimplePositionValue.class; }
            public Replaceable getReplaceable() { return new SimplePosition(); }
        } );
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return SinglePositionUncertainIntervalValue.class; }
            public Replaceable getReplaceable() { return new SinglePositionUncertainInterval(); }
        } );
        // SmallRnaSeedTableValue resolves to a new SmallRnaSeedTable.
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return SmallRnaSeedTableValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new SmallRnaSeedTable(); }
        } );
        // Calling a static method forces SmallRnaSeedTable's class initialization if it has not
        // happened yet. Its static initializers therefore run here, in the middle of the
        // constructor, before the remaining registrations.
        SmallRnaSeedTable.triggerStaticInit();
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return SmallRnaSeedTableEntryValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new SmallRnaSeedTableEntry(); }
        } );
        // SmallRnaSeedTableEntryValue and SmallRnaSeedTableEntryValue2 both resolve to
        // SmallRnaSeedTableEntry.
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return SmallRnaSeedTableEntryValue2.class; }
            @Override
            public Replaceable getReplaceable() {  return new SmallRnaSeedTableEntry(); }
        } );
        // IsomirCountTableValue resolves to a new IsomirCountTable.
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return IsomirCountTableValue.class;   }

            @Override
            public Replaceable getReplaceable() { return new IsomirCountTable(); }
        } );
        // This static call likewise initializes IsomirCountTable at this point.
        // IsomirCountTableEntry contributes only a Replacer, registered later.
        IsomirCountTable.triggerStaticInit();
        // SnpSupport supplies a shared static RESOLVABLE, keyed by the value class that object
        // reports.
        registerResolvable( SnpSupport.RESOLVABLE );
        // SourceValue here is the gbannotation class and resolves to a real Source.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass(){ return SourceValue.class;   }
            public Replaceable getReplaceable() { return new Source();
        }
        });
        // This macromolecule-package SourceValue has the same simple name as the gbannotation
        // class above but a different full name. It resolves to DeprecatedClass.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return com.zalvevio.data.bioinformatics.structure.macromolecule.SourceValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        registerResolvable(new Resolvable(){
            public Class<?> getValueObjectClass() { return StackingRnaStructureElementValue.class;}
            public Replaceable getReplaceable() { return new StackingRnaStructureElement(); }
        });
        // StructureInfoValue exists in both the macromolecule and structure packages. Unlike the
        // other duplicated names, both resolve to a new StructureInfo.
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return StructureInfoValue.class; }
            public Replaceable getReplaceable() { return new StructureInfo(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() { return com.zalvevio.data.bioinformatics.structure.StructureInfoValue.class; }
            public Replaceable getReplaceable() { return new StructureInfo(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return SubSeqBlastOutputValue.class; }
            public Replaceable getReplaceable() { return new SubSeqBlastOutput(); }
        } );
        registerResolvable( new Resolvable() {
            public Class<?> getValueObjectClass() {  return SubunitValue.class; }
            public Replaceable getReplaceable() { return DeprecatedClass.getInstance(); }
        } );
        // SymbolsBlockValue resolves to a new SymbolsBlock.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return SymbolsBlockValue.class;}
            public Replaceable getReplaceable() { return new SymbolsBlock(); }
        } );

        registerResolvable(new Resolvable(){
            public Class<?> getValueObjectClass() { return TerminalNonGCBasePairRnaStructureElementValue.class;}
            public Replaceable getReplaceable() { return new TerminalNonGCBasePairRnaStructureElement(); }
        });
        // TotalFunctionImplValue resolves to a new TotalFunctionImpl.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return TotalFunctionImplValue.class; }
            public Replaceable getReplaceable() { return new TotalFunctionImpl(); }
        } );
        // TripleValue resolves to a raw Triple, in the same way PairValue resolves to Pair.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return TripleValue.class; }
            public Replaceable getReplaceable() { return new Triple(); }
        } );
        // UncertainPositionValue resolves to a new UncertainPosition.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() { return UncertainPositionValue.class; }
            public Replaceable getReplaceable() { return new UncertainPosition(); }
        } );

        // VersionValue resolves to a new Version.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return VersionValue.class; }
            public Replaceable getReplaceable() { return new Version(); }
        } );
        // XYScatterPlotValue resolves to the Impl class rather than a class of the same stem.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {  return XYScatterPlotValue.class; }
            public Replaceable getReplaceable() { return new XYScatterPlotImpl(); }
        } );
        // AlgoLogValue resolves to a new AlgoLog.
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() { return AlgoLogValue.class; }
            
            @Override
            public Replaceable getReplaceable() { return new AlgoLog(); }
        });
        // MotifListValue resolves to a new MotifList.
        registerResolvable(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() { return MotifListValue.class; }
            
            @Override
            public Replaceable getReplaceable() { return new MotifList(); }
        });

        // Each parameter-definition value class maps to its own definition type. The Boolean and
        // Enum entries resolve to classes without the Bean suffix that the value classes carry.
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() { return BooleanParameterValueDefinitionBeanValue.class; }
            @Override
            public Replaceable getReplaceable() { return new BooleanParameterValueDefinition(); }
        } );
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return ClcUrlBeanImplValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new ClcUrlBeanImpl(); }
        } );
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return DoubleParameterValueDefinitionBeanValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new DoubleParameterValueDefinitionBean(); }
        } );
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return EnumParameterValueDefinitionBeanValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new EnumParameterValueDefinition(); }
        } );
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return IntegerParameterValueDefinitionBeanValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new IntegerParameterValueDefinitionBean(); }
        } );
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return LongParameterValueDefinitionBeanValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new LongParameterValueDefinitionBean(); }
        } );
        // ParameterBean and, two entries below, SimpleParameterValueDefinitionBean are created
        // with the diamond operator. Their type argument is erased at runtime, so restoreState
        // receives the value with no generic check.
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return ParameterBeanValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new ParameterBean<>(); }
        } );
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return SimpleParameterValueDefinitionBeanValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new SimpleParameterValueDefinitionBean<>(); }
        } );
        // TrimAdapterListValue resolves here to a new TrimAdapterList, and
        // TrimAdapterList.REPLACER is registered further down. Whichever value class that Replacer
        // reports is handled by it rather than by any Resolvable.
        registerResolvable( new Resolvable () {
            @Override
            public Class<?> getValueObjectClass() {   return TrimAdapterListValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new TrimAdapterList(); }
       } );
        // TrimAdapterValue resolves to the Impl class TrimAdapterImpl.
        registerResolvable( new Resolvable () {
            @Override
            public Class<?> getValueObjectClass() {   return TrimAdapterValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new TrimAdapterImpl(); }
       } );
        // The downloaded-reference and reference-data value classes (set, element, sets, elements)
        // each map to their own type in the references package.
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return DownloadedReferencesValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new DownloadedReferences(); }
        } );
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return ReferenceDataSetValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new ReferenceDataSet(); }
        } );
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return ReferenceDataElementValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new ReferenceDataElement(); }
        } );
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return ReferenceDataSetsValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new ReferenceDataSets(); }
        } );
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return ReferenceDataElementsValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new ReferenceDataElements(); }
        } );
        // The custom reference data sets, set and element mirror the plain reference-data entries
        // above, with their own value classes and targets.
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return CustomReferenceDataSetsValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new CustomReferenceDataSets(); }
        } );
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return CustomReferenceDataSetValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new CustomReferenceDataSet(); }
        } );
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return CustomReferenceDataElementValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new CustomReferenceDataElement(); }
        } );
        // PfamDatabaseValue resolves to the Impl class PfamDatabaseImpl.
        registerResolvable(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return PfamDatabaseValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new PfamDatabaseImpl(); }
        });
        // MlstSchemeValue resolves to a new MlstScheme.
        registerResolvable(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return MlstSchemeValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new MlstScheme(); }
        });
        // QualityScoresValue3 is the third stored form restored into QualityScores.
        registerResolvable( new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() { return QualityScoresValue3.class; }
            @Override
            public Replaceable getReplaceable() { return new QualityScores(); }
        } );
        
        // ElementItem is obtained through its newInstance factory with two empty strings.
        // restoreState then supplies the stored content.
        registerResolvable( new Resolvable(){
            @Override
            public Class<?> getValueObjectClass(){ return ElementItemValue.class; }
            @Override
            public Replaceable getReplaceable() { return ElementItem.newInstance( "","" ); }
        });
        // SpikeInControlValue resolves to a new SpikeInControl.
        registerResolvable(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return SpikeInControlValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new SpikeInControl(); }
        });
        // LinkedDataElementValue resolves to the Impl class LinkedDataElementImpl.
        registerResolvable(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {   return LinkedDataElementValue.class; }
            @Override
            public Replaceable getReplaceable() {  return new LinkedDataElementImpl(); }
        });
        
        // The fusion data types contribute one Replacer and one shared Resolvable. Their value
        // classes come from those objects.
        registerReplacer(FusionDataObject.REPLACER);
        registerResolvable(FusionDataClcObject.RESOLVABLE);
        // CompositePlotImpl supplies a shared static RESOLVABLE.
        registerResolvable( CompositePlotImpl.RESOLVABLE );
        // CompositePlotSeriesSetting returns a group of Replacers. Each is registered in turn, so
        // one with a value class already present replaces the earlier entry.
        for (Replacer<?> replacer : CompositePlotSeriesSetting.getReplacers() ) {
            registerReplacer(replacer);
        }
        // These static Replacers each add an entry keyed by their value class and raise the
        // recorded type version of their replaceable class if theirs is higher.
        registerReplacer( Zygosity.replacer );
        registerReplacer( MultiValueTableCellDoubles.REPLACER );
        registerReplacer( MultiValueTableCellLongs.REPLACER );
        registerReplacer( MultiValueTableCellNumberStrings.REPLACER );
        registerReplacer( MultiValueTableCellHtmlStrings.REPLACER );
        registerReplacer( TrimAdapterList.REPLACER );
        registerReplacer( SpikeInTable.REPLACER );
        registerReplacer( SpikeInTableEntry.REPLACER );
        registerReplacer( DbQualifierKey.REPLACER );
        registerReplacer(LongTableString.REPLACER);
        registerReplacer(MultiValueLongTableString.REPLACER);
        registerReplacer(IsomirCountTableEntry.REPLACER);
        // The factory manager's Resolvables come after all built-in entries. One that reports a
        // value class already registered above replaces the built-in Resolvable for that class.
        for (Resolvable resolvable : FactoryManagerImpl.getResolvables())
        {
            registerResolvable(resolvable);
        }
        
        // The factory manager's Replacers are added after the built-in ones, with the same
        // overwrite rule and the same type-version update.
        for (Replacer<?> replacer : FactoryManagerImpl.getReplacers())
        {
            registerReplacer(replacer);
        }
        // IoArrayFactory, PermutationTools, ColorSpaceEncodingTools, PairedSequenceListTools and
        // GeneralClcTabular each hand over a collection of Resolvables, registered one by one in
        // that order.
        for (Resolvable resolvable : IoArrayFactory.getResolvables())
        {
            registerResolvable(resolvable);
        }
        for (Resolvable resolvable : PermutationTools.getResolvables())
        {
            registerResolvable(resolvable);
        }
        for (Resolvable resolvable : ColorSpaceEncodingTools.getResolvables() )
        {
            registerResolvable(resolvable);
        }
        for (Resolvable resolvable : PairedSequenceListTools.getResolvables() )
        {
            registerResolvable(resolvable);
        }
        for ( Resolvable resolvable : GeneralClcTabular.getResolvables() )
        {
            registerResolvable(resolvable);
        }
        // The metadata service provider and the metadata bridge add their Replacers last among the
        // statically known sources.
        for ( Replacer<?> replacer : MetadataServiceProvider.replacers() )
        {
            registerReplacer( replacer );
        }
        for ( Replacer<?> replacer : MetadataBridgeImpl.replacers() )
        {
            registerReplacer( replacer );
        }

        // These registrants are found by class name at run time, after every static source. Their
        // entries override anything above for the same value class, and a later registrant in this
        // list overrides an earlier one. A registrant class that is not present is skipped.
        registerFromRegistrantClass("com.zalvevio.plugins.workflow.WorkflowResolverRegistrant");
        registerFromRegistrantClass("com.zalvevio.gene.base.data.GeneResolverRegistrant");
        registerFromRegistrantClass("com.zalvevio.main.base.data.MainResolverRegistrant");
        registerFromRegistrantClass("com.zalvevio.structure.base.data.StructureResolverRegistrant");
        registerFromRegistrantClass("com.zalvevio.progene.base.data.ProgeneResolverRegistrant");
        
    }
    
    /**
     * Maps a value class's getName() string to its Resolvable. It is guarded by its own monitor in
     * registerResolvable and getResolvables.
     */
    private final Map<String,Resolvable> resolvables = new HashMap<String,Resolvable>();
    /**
     * Maps a value class's getName() string to its Replacer. Its monitor also guards
     * replaceable2typeVersion.
     */
    private final Map<String,Replacer<?>> replacers = new HashMap<String,Replacer<?>>();
    /**
     * Unlike the two maps above, this one is keyed by the name of the replaceable class a Replacer
     * produces. It holds the highest type version any Replacer reported for that class.
     */
    private final Map<String,Integer> replaceable2typeVersion = new HashMap<String,Integer>();


    /**
     * Registers every Resolvable from the source, then every Replacer, walking each iterator to
     * its end. Within each group, a later item with a key already present replaces the earlier
     * one.
     */
    private void registerFromRegistrantClass(ResolverRegistrant source)
    {
        for ( final Iterator<Resolvable> it = source.getResolvables(); it.hasNext(); ) {
            registerResolvable( it.next() );
        }     
        for ( final Iterator<Replacer<?>> it = source.getReplacers(); it.hasNext(); ) {
            registerReplacer( it.next() );
        }
    }
    
    
    /**
     * Loads a registrant by name and feeds it to the overload above. A missing class is skipped,
     * and other reflective or cast failures are logged so the constructor goes on with the next
     * registrant. Errors thrown while loading the class, such as ExceptionInInitializerError, are
     * not caught here and propagate out of the Resolver constructor.
     */
    private void registerFromRegistrantClass( final String className ) {
        try {
            // Needs a no-argument constructor the caller can access, and the class must implement
            // ResolverRegistrant. Otherwise newInstance throws a ReflectiveOperationException, or
            // the cast throws ClassCastException.
            ResolverRegistrant source = (ResolverRegistrant) Class.forName(className).getDeclaredConstructor().newInstance();
            registerFromRegistrantClass(source);
        } catch (final ClassNotFoundException nex) {
            // do nothing - we just don't have this plugin around
        } catch (ReflectiveOperationException | ClassCastException ex) {
             // The failure is logged at error level with its stack trace. No entries from that
             // registrant are added.
             LOGGER.error("", ex);
        }
    }


    /**
     * Returns a snapshot of the registered Resolvables, taken under the map's lock.
     */
    List<Resolvable> getResolvables()
    {
        synchronized (resolvables)
        {
            // The copy is made inside the lock, so callers can iterate it freely. Later
            // registrations do not appear in it, and its order is HashMap order, not registration
            // order.
            return new ArrayList<Resolvable>( resolvables.values() );
        }   
    }
    
    
    /**
     * Returns a snapshot of the registered Replacers, in the same way as getResolvables.
     */
    List<Replacer<?>> getReplacers()
    {
        synchronized (replacers)
        {
            // Copying under the replacers lock keeps the list consistent with the map at one
            // moment. The list is independent of any later change.
            return new ArrayList<Replacer<?>>( replacers.values() );
        }   
    }

    
    /**
     * The key is taken from getValueObjectClass().getName() at this moment. A null resolvable, or
     * one returning a null class, throws NullPointerException before the map changes.
     */
    public void registerResolvable(Resolvable resolvable)
    {
        synchronized ( resolvables )
        {
            // HashMap.put keeps one Resolvable per value-class name, so re-registering a class
            // replaces the previous Resolvable without any warning.
            resolvables.put(resolvable.getValueObjectClass().getName(), resolvable);
        }
    }

    /**
     * Adds or replaces the Replacer for its value class and updates the type version of its
     * replaceable class in the same locked step. The two maps therefore never disagree halfway
     * through a registration.
     */
    public void registerReplacer(Replacer<?> replacer)
    {
        synchronized (replacers)
        {
            replacers.put(replacer.getValueClass().getName(), replacer);
            // This is the only place a type version is recorded. Resolvables never contribute one,
            // so getTypeVersion knows only replaceable classes that some Replacer produces.
            registerTypeVersion(replacer.getReplaceableClass().getName(), replacer.getTypeVersion());
        }
    }
    
    /**
     * Keeps the maximum type version per replaceable class name. It is called only from
     * registerReplacer while the replacers lock is held.
     */
    private void registerTypeVersion(String className, int typeVersion)
    {
        Integer tp = replaceable2typeVersion.get(className);
        // A missing entry always stores the version. An existing one is replaced only by a
        // strictly higher value. For example, with 3 stored, an incoming 2 or 3 leaves 3 and an
        // incoming 5 stores 5.
        if ( tp == null || tp < typeVersion )
        {
            replaceable2typeVersion.put(className, typeVersion);
        }
    }
    
    

    /**************************************************************************/
    /******************   ReplacingObjects implementation  ********************/
    /**************************************************************************/

    public Replaceable getReplacingObjects(Class<?> c)
    {
        // A value class with a Replacer yields null here, meaning there is no blank object to hand
        // out. Both getReplacementFor and getReplacementClassFor check the Replacer map first, so
        // inside this class that branch is reached only through direct callers.
        Replacer<?> replacer = replacers.get( c.getName() );
        if ( replacer != null )
            return null;

        // The lookup uses the exact runtime class name with no walk up the hierarchy. A subclass
        // of a registered value class therefore is not found under its parent's entry.
        Resolvable resolvable = resolvables.get( c.getName() );
        if ( resolvable != null )
            return resolvable.getReplaceable();

        // An unregistered value class ends here with UnrecognizedClassResolverException. The raw
        // Class cast is only to fit the exception's constructor.
        throw new UnrecognizedClassResolverException(
            "Could not find a Resolvable for class: " + c + ". Make sure that appropriate ObjectPlugin has been loaded and/or Resolvable for the class has been registered in ResolverFactory",
            (Class) c );
    }

    
    /**
     * Turns one stored value into its live object. A Replacer for the value's exact class does the
     * whole conversion itself. Otherwise a Resolvable supplies a blank object, which is then given
     * the value through restoreState, and an unknown class throws
     * UnrecognizedClassResolverException.
     */
    @SuppressWarnings("unchecked")
    public Replaceable getReplacementFor(AbstractValue value) throws ObjectStreamException
    {
        // The cast is unchecked, but the Replacer was registered under this exact value-class
        // name, so it is the one meant to receive such values.
        Replacer<AbstractValue> replacer = (Replacer<AbstractValue>)replacers.get( value.getClass().getName() );
        if ( replacer != null )
            return replacer.getReplacementFor(value);
    
        // At this point no Replacer exists for the class, so getReplacingObjects either calls a
        // Resolvable or throws. It does not take its null branch.
        Replaceable result = getReplacingObjects(value.getClass());
        // The result is null only if a Resolvable's getReplaceable returned null; in that case
        // null is passed back without a restoreState call. DeprecatedClass entries return the
        // shared instance, and its restoreState leaves it unchanged.
        if ( result != null )
            result.restoreState(value);
        return result;
    }

    /**
     * Reports which live class a value class turns into without restoring anything. A Replacer
     * answers with its declared replaceable class. Otherwise a throwaway object is created through
     * the Resolvable just to read its runtime class, so factories such as the search-expression
     * builder still run.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends Replaceable> getReplacementClassFor(Class<? extends AbstractValue> valueClass)
    {
        Replacer<?> replacer = replacers.get( valueClass.getName() );
        if ( replacer != null )
            return (Class<? extends Replaceable>) replacer.getReplaceableClass();

        // An unknown value class throws UnrecognizedClassResolverException from
        // getReplacingObjects. A DeprecatedClass entry answers with DeprecatedClass.class, and an
        // IgnoreReplaceable entry with IgnoreReplaceable.class.
        return getReplacingObjects(valueClass).getClass();
    }

    /**************************************************************************/
    /**************    Class used to deprecate Custom classes       ***********/
    /**************************************************************************/
    private static class DeprecatedClass implements Replaceable
    {
        /**
         * Fixed serial version for this nested class.
         */
        private static final long serialVersionUID = 1L;

        /**
         * One instance serves every value class mapped here, so identity comparisons between such
         * resolved objects are always true.
         */
        private static DeprecatedClass instance = new DeprecatedClass(); 
        public static DeprecatedClass getInstance() {return instance;}
        /**
         * Returning null from writeReplace means that whatever calls it to persist this object
         * gets null, not a stored form.
         */
        @Override
        public Object writeReplace() { return null; }
        /**
         * The stored value is ignored. This is why the single shared instance can be handed out
         * for many different value classes.
         */
        @Override
        public void restoreState(Object value) {}
    }
    
    /**
     * Looks up the highest type version recorded by registerReplacer for a replaceable class name.
     * It returns null for a name no Replacer produces, including classes served only by
     * Resolvables.
     */
    public Integer getTypeVersion(String className )
    {
        synchronized (replacers)
        {
            // The read takes the replacers lock, the same monitor under which registerTypeVersion
            // writes this map.
            return replaceable2typeVersion.get(className);
        }
    }
}
