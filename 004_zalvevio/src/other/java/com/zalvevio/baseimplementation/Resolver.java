/*
 * Turns serialized value objects back into live Replaceable objects and reports which class and
 * type version each value will become. Lookups consult two maps. Replacers are keyed by value
 * class and build the result themselves. Resolvables are keyed by value class name and hand out a
 * blank Replaceable, which getReplacementFor fills through restoreState; a replacer for a class
 * always takes precedence. The constructor fills both maps from inline resolvables, resolvables
 * and replacers exposed by data types, helper collections, and finally optional registrants loaded
 * by name, and a later registration under an existing key overwrites the earlier one.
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
import com.zalvevio.data.filtercriteria.CriteriaObjectValue;
import com.zalvevio.data.filtercriteria.FilterCriteriaValue;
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
import com.zalvevio.datatypes.bioinformatics.tree.PhyloTreeImpl;
import com.zalvevio.datatypes.filtercritieria.FilterCriteriaImpl;
import com.zalvevio.datatypes.filtercritieria.FilterCriteriaObjectImpl;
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
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SmallRnaSeedTableEntryValue;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SmallRnaSeedTableValue;
import com.zalvevio.plugins.rnaseq.datatypes.pcadata.MetadataPrincipalComponentValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * <code>Resolver</code> maps value objects to replaceable data objects.
 */
public final class Resolver implements ResolverIF {

    /**
     * Static, so one logger serves every Resolver. In the code shown it only reports registrants
     * that exist on the class path but cannot be instantiated or are not Registrant objects.
     */
    protected static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "Resolver");
    /**
     * Keys are fully qualified value class names from getValueObjectClass, not Class objects.
     * Same-named classes in different packages, such as the two AtomValue classes, therefore get
     * separate entries, while a second registration for one class overwrites the first. Writes and
     * snapshot copies lock on this map; the lookup methods read it without locking.
     */
    private final Map<String, Resolvable> resolvables = new HashMap<String, Resolvable>();
    /**
     * Keyed by the Class each Replacer reports from getValueClass. Every lookup method checks this
     * map before resolvables, so a replacer hides any resolvable for the same value class no
     * matter which was registered first. This map's monitor also guards typeVersions.
     */
    private final Map<Class<? extends AbstractValue>, Replacer<?>> replacers =
        new HashMap<Class<? extends AbstractValue>, Replacer<?>>();
    /**
     * Maps a replaceable class name to the highest type version declared by any replacer
     * registered for it. Only registerReplacer writes it, so types served only by resolvables
     * never appear and getTypeVersion returns null for them. All access happens inside
     * synchronized (replacers).
     */
    private final Map<String, Integer> typeVersions = new HashMap<String, Integer>();

    /**
     * Feeds a registrant's entries through the same public register methods, so keying, locking
     * and version tracking match the built-in entries. The raw iterators cast each element. A
     * wrong element throws ClassCastException, which registerRegistrantByClassName catches and
     * logs; the entries added before it stay registered and the rest are skipped.
     */
    private void registerRegistrant(Registrant registrant) {
        for (Iterator it = registrant.resolvables(); it.hasNext();) {
            // Resolvables from a registrant go in before its replacers. Because the two live in
            // separate maps, this order does not change which one a lookup prefers.
            registerResolvable((Resolvable)it.next());
        }
        for (Iterator it = registrant.replacers(); it.hasNext();) {
            registerReplacer((Replacer)it.next());
        }
    }

    /**
     * Loads an optional registrant reflectively through its no-argument constructor. A class
     * absent from the class path is skipped with no log line, so a build without that module
     * starts normally. Reflection failures are logged and skipped; this includes exceptions thrown
     * inside the registrant's constructor, which arrive wrapped in InvocationTargetException, and
     * a class that is not a Registrant. Other runtime exceptions from registration, and errors
     * such as a failing static initializer, are not caught and leave the Resolver constructor.
     */
    private void registerRegistrantByClassName(String className) {
        try {
            // Without a no-argument constructor, getDeclaredConstructor throws
            // NoSuchMethodException, which the second catch logs.
            Registrant reg = (Registrant)Class.forName(className).getDeclaredConstructor().newInstance();
            registerRegistrant(reg);
        } catch (ClassNotFoundException e) {
            // registrants that are not on the class path are skipped
        } catch (ReflectiveOperationException | ClassCastException e) {
            // The message is empty; the logged exception and its stack trace are what identify the
            // failing registrant.
            logger.error("", e);
        }
    }

    /**
     * Get resolvables.
     * @return resolvables
     */
    List<Resolvable> getResolvables() {
        // Copies under the lock so callers can iterate the result while other threads keep
        // registering. The copy is a snapshot, and its order is HashMap order, not registration
        // order.
        synchronized (resolvables) {
            return new ArrayList<Resolvable>(resolvables.values());
        }
    }

    /**
     * Get replacers.
     * @return replacers
     */
    List<Replacer<?>> getReplacers() {
        // Same snapshot approach for replacers, taken under the lock that registerReplacer holds,
        // so a copy never sees a half-finished put.
        synchronized (replacers) {
            return new ArrayList<Replacer<?>>(replacers.values());
        }
    }

    /**
     * Register resolvable.
     * @param resolvable
     */
    public void registerResolvable(Resolvable resolvable) {
        // There is no duplicate check: a second resolvable for the same value class name silently
        // replaces the first, which is how later registrations in the constructor override earlier
        // ones. A null from getValueObjectClass would throw NullPointerException at getName.
        synchronized (resolvables) {
            resolvables.put(resolvable.getValueObjectClass().getName(), resolvable);
        }
    }

    /**
     * Register replacer.
     * @param replacer
     */
    public void registerReplacer(Replacer<?> replacer) {
        synchronized (replacers) {
            // Overwriting a replacer for the same value class does not lower the recorded version.
            // If the old replacer declared a higher type version for its replaceable class, that
            // higher number stays.
            replacers.put(replacer.getValueClass(), replacer);
            // Recorded while still holding the replacers lock, the same lock getTypeVersion takes,
            // so a reader sees either the old version or the new one. The key is the replaceable
            // class name, not the value class.
            recordTypeVersion(replacer.getReplaceableClass().getName(), replacer.getTypeVersion());
        }
    }

    /**
     * Keeps the maximum per class name and never lowers it. Example: replacers declaring 3 and
     * then 2 for the same replaceable leave 3; 2 then 3 leave 3; the first sighting stores its
     * number as is. Callers must hold the replacers lock, which registerReplacer does.
     */
    private void recordTypeVersion(String className, int typeVersion) {
        Integer version = typeVersions.get(className);
        // The null test runs first, so unboxing version for the comparison cannot throw.
        if (version == null || version < typeVersion) {
            typeVersions.put(className, typeVersion);
        }
    }

    /**
     * Get replacing objects.
     * @param clazz
     * @return replacing objects
     */
    public Replaceable getReplacingObjects(Class<?> clazz) {
        // Reads both maps without taking their locks. A class covered by a replacer returns null
        // instead of a Replaceable, signalling that the replacer must be used instead.
        // getReplacementFor and getReplacementClassFor already check replacers before calling
        // here.
        Replacer replacer = replacers.get(clazz);
        if (replacer != null) {
            return null;
        }
        // Looked up by name, matching how registerResolvable keyed it, so a Class loaded by
        // another class loader under the same name still finds the entry.
        Resolvable resolvable = resolvables.get(clazz.getName());
        if (resolvable != null) {
            // getReplaceable runs anew on every call. Resolvables that construct with new
            // therefore give each caller its own object to fill, while the deprecated entries all
            // return the single shared DeprecatedClass.
            return resolvable.getReplaceable();
        }
        // Reached when neither map knows the class. The exception carries the class itself so a
        // caller can report which stored type could not be read. Since the method declares no
        // throws clause, this exception is unchecked.
        throw new UnrecognizedClassResolverException("Not a recognized class: " + clazz, (Class)clazz);
    }

    /**
     * Get replacement for value object.
     * @param valueObject
     * @return replacement
     * @throws java.io.ObjectStreamException
     */
    public Replaceable getReplacementFor(AbstractValue valueObject) throws ObjectStreamException {
        // Matches the exact runtime class only: a subclass of a registered value class is not
        // found in either map, since neither lookup walks the class hierarchy. A null valueObject
        // throws NullPointerException here.
        Replacer replacer = replacers.get(valueObject.getClass());
        if (replacer != null) {
            // The replacer builds the complete result from the value object, so this path never
            // calls restoreState.
            return replacer.getReplacementFor(valueObject);
        }
        // Unknown value classes make this throw UnrecognizedClassResolverException, which the
        // method does not catch. If a resolvable's getReplaceable returns null, that null arrives
        // here, nothing is restored, and null is returned.
        final Replaceable replaceable = getReplacingObjects(valueObject.getClass());
        if (replaceable != null) {
            // Copies the stored state into the blank object. For DeprecatedClass, restoreState is
            // empty, so every deprecated value comes back as the same shared, stateless stub.
            replaceable.restoreState(valueObject);
        }
        return replaceable;
    }

    /**
     * Get replacement class for value object.
     * @param valueObjectClass
     * @return replacement class
     */
    @SuppressWarnings("unchecked")
    public Class<? extends Replaceable> getReplacementClassFor(
            Class<? extends AbstractValue> valueObjectClass) {
        // A replacer names its replaceable class directly, so no instance is built on this path.
        Replacer replacer = replacers.get(valueObjectClass);
        if (replacer != null) {
            return replacer.getReplaceableClass();
        }
        // For resolvables, the class is read from a freshly built instance, so each call
        // constructs and discards an object; for the search expression entry, that means running a
        // SearchExpressionBuilder against the default persistence model. Unknown classes throw
        // UnrecognizedClassResolverException, and a null from getReplaceable throws
        // NullPointerException at getClass. Every deprecated value reports DeprecatedClass.
        return (Class<? extends Replaceable>)getReplacingObjects(valueObjectClass).getClass();
    }

    /** Stub replacement shared by all value classes that are no longer supported. */
    private static class DeprecatedClass implements Replaceable {
        private static final long serialVersionUID = 1L;
        /**
         * Built once when DeprecatedClass is initialized; every deprecated resolvable returns this
         * reference. The class has no instance fields and an empty restoreState, so restoring
         * different values into it cannot mix their data.
         */
        private static DeprecatedClass instance = new DeprecatedClass();

        /**
         * Get instance.
         * @return instance
         */
        public static DeprecatedClass getInstance() {
            // Returns the shared reference and never a new object, so all deprecated values
            // resolve to one identical object.
            return instance;
        }

        /**
         * Write replace.
         * @return null
         */
        @Override
        public Object writeReplace() {
            // The stub has nothing to offer back, so it returns null rather than any replacement
            // object.
            return null;
        }

        /**
         * Restore state.
         * @param valueObject
         */
        @Override
        public void restoreState(Object valueObject) {
        }
    }

    /**
     * Keyed by replaceable class name, the key recordTypeVersion uses, not by value class name.
     * Returns null for a type no replacer has declared, so callers must handle a null Integer
     * rather than unbox it directly. Synchronizes on replacers because that monitor guards
     * typeVersions.
     */
    public Integer getTypeVersion(String typeName) {
        synchronized (replacers) {
            return typeVersions.get(typeName);
        }
    }

    /**
     * Creates the resolver and loads all the type resolvers and replacers from the clc classes.
     */
    public Resolver() {
        // Replacers live in a separate map from resolvables and are always consulted first. These
        // three therefore win over any resolvable for the same value class, however late that
        // resolvable is registered. Each call also records the replacer's type version.
        registerReplacer(StatisticalComparisonTableImpl.REPLACER);
        registerReplacer(StatisticalComparisonTableEntryImpl.REPLACER);
        registerReplacer(FrequencyDistribution.REPLACER);
        // Each anonymous resolvable pairs one value class with a factory for a blank replaceable.
        // getReplaceable runs on every lookup, so each NCBI search value is restored into its own
        // new NcbiSearchObject.
        registerResolvable(new Resolvable() {
            // Must return the exact value class: registerResolvable stores the entry under this
            // class's name, and lookups use the runtime class name of the value object.
            public Class<?> getValueObjectClass()
            {
                return NcbiSearchCLCObjectValue.class;
            }
            
            // Also called by getReplacementClassFor just to learn the class, so any work done
            // during construction runs on those calls too.
            public Replaceable getReplaceable()
            {
                return new NcbiSearchObject();
            }
        });
        // Structure searches have their own value class and hence their own key, so this entry
        // does not collide with the plain NCBI search above.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass()
            {
                return NcbiStructureSearchCLCObjectValue.class;
            }
            
            public Replaceable getReplaceable()
            {
                return new NcbiStructureSearchObject();
            }
        });
        // SwissProt search values also get a fresh search object per lookup, and that object
        // receives the stored state through restoreState in getReplacementFor.
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass()
            {
                return SwissProtSearchCLCObjectValue.class;
            }
            
            public Replaceable getReplaceable()
            {
                return new SwissProtSearchObject();
            }
        });
        // Deprecated classes are represented by a stub class

        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass()
            {
                // ActiveSiteValue keeps an entry so that stored data of this type is read without
                // UnrecognizedClassResolverException, even though none of its content survives.
                return ActiveSiteValue.class;
            }

            public Replaceable getReplaceable()
            {
                // Shared stub: its restoreState ignores the value, so the active site contents are
                // dropped on read.
                return DeprecatedClass.getInstance();
            }
        });
        {
            // The bare braces here and throughout the constructor only group registrations. No
            // local variables are declared in them, so they have no effect at run time.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // AlignmentPrimer lives in the primer datatypes package, while its value class
                    // lives in a different package tree. Keys use fully qualified names, so the
                    // mapping must name both exactly.
                    return new AlignmentPrimer();
                }

                // With @Override this compiles only while Resolvable declares getValueObjectClass
                // with this signature. Entries without the annotation behave the same at run time.
                @Override
                public Class<?> getValueObjectClass() {
                    return AlignmentPrimerValue.class;
                }
            });
            // Value and live type need not share a package: this polymorphism value class maps to
            // an object from the variation algorithms package.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new AminoAcidChange();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return AminoAcidChangeValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Annotation data and annotation values are separate keys mapped to separate
                    // replaceables: ArrayAnnotationData here and ArrayAnnotation just below.
                    return new ArrayAnnotationData();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ArrayAnnotationDataValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new ArrayAnnotation();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ArrayAnnotationValue.class;
                }
            });
            // These array annotation values resolve to an IgnoreReplaceable built with the value
            // class itself rather than to a domain object. A new one is created on each lookup,
            // unlike the single shared DeprecatedClass stub used for removed structure types.
            registerResolvable(new Resolvable() {

                public Class<?> getValueObjectClass() {
                    return ArrayAnnotationsBlockValue.class;
                }

                public Replaceable getReplaceable() {
                    return new IgnoreReplaceable(ArrayAnnotationsBlockValue.class);
                }
            });
            // ArrayAnnotationsValue is handled the same way as the block value above, with its own
            // IgnoreReplaceable per lookup.
            registerResolvable(new Resolvable() {

                public Class<?> getValueObjectClass() {
                    return ArrayAnnotationsValue.class;
                }

                public Replaceable getReplaceable() {
                    return new IgnoreReplaceable(ArrayAnnotationsValue.class);
                }
            });
            // Graph data series values each restore into a new series object. The histogram series
            // below is a separate value class with its own replaceable type.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new AssociativeDataSeries();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return AssociativeDataSeriesValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new HistogramDataSeries();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return HistogramDataSeriesValue.class;
                }
            });
        }
        // Registered outside the brace block but handled like ActiveSiteValue: AsymetricUnitValue
        // resolves to the shared stub, and its contents are ignored.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return AsymetricUnitValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                // This AtomValue is the imported macromolecule class.
                return AtomValue.class;
            }
        });

        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                // Fully qualified because the imported AtomValue is the macromolecule one. The
                // structure package class has a different fully qualified name, so it needs its
                // own entry; both lead to the same stub.
                return com.zalvevio.data.bioinformatics.structure.AtomValue.class;
            }
        });
        // Each RNA secondary structure element value has its own entry and replaceable type. A
        // value class with no entry anywhere makes getReplacementFor throw
        // UnrecognizedClassResolverException, so any further element kind needs registering too.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new BasePairRnaStructureElement();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return BasePairRnaStructureElementValue.class;
            }
        });
        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Batch log entries and the batch log table are restored as separate objects,
                    // one lookup per value class.
                    return new BatchLogEntry();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BatchLogEntryValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BatchLogTable();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BatchLogTableValue.class;
                }
            });
            // BetweenInterval also backs LeanBetweenIntervalValue further down, so two value
            // formats restore into the same interval type.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BetweenInterval();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BetweenIntervalValue.class;
                }
            });
        }

        {
            // Each BLAST-related value class has its own entry and a fresh replaceable per lookup.
            // Registration order inside this block does not matter because all keys differ.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BlastHit();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BlastHitValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BlastHsp();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BlastHspValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BlastIteration();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BlastIterationValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BlastMultiOutput();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BlastMultiOutputValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BlastOutputList();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BlastOutputListValue.class;
                }
            });
            // Nucleotide and protein databases are separate value classes mapped to separate
            // database types, registered a few entries apart.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BlastNucleotideDb();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BlastNucleotideDbValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BlastOutput();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BlastOutputValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BlastParameters();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BlastParametersValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BlastProteinDb();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BlastProteinDbValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BlastStatistics();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BlastStatisticsValue.class;
                }
            });
        }
        // BondIntervalValue is a live interval type, unrelated to the deprecated BondValue classes
        // registered next despite the similar name.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new BondInterval();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return BondIntervalValue.class;
            }
        });
        // This is the imported BondValue from the macromolecule package; it and the structure
        // package class below both resolve to the stub.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return BondValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                // Fully qualified for the same reason as the structure AtomValue above: a second
                // class with the same simple name needs its own key.
                return com.zalvevio.data.bioinformatics.structure.BondValue.class;
            }
        });
        {
            // Plain and combined report box plots are separate value classes with separate
            // replaceable types.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new BoxPlot();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BoxPlotValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new CombinedReportBoxPlot();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return CombinedReportBoxPlotValue.class;
                }
            });

            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Built through createUninitialized instead of a constructor, leaving the
                    // object empty until getReplacementFor passes the stored value to
                    // restoreState.
                    return BusyClcObject
                            .createUninitialized();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return BusyCLCObjectValue.class;
                }
            });
        }
        // Chromosome supplies its own static resolvable, so the value class it covers and what it
        // builds are defined in Chromosome, not in this constructor. Genome does the same further
        // down.
        registerResolvable(Chromosome.resolvable);
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                // Cis peptide values resolve to the shared stub.
                return CisPeptideValue.class;
            }
        });
        // Both CitationValue classes, the imported macromolecule one and the fully qualified
        // structure one below, resolve to the stub.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return CitationValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return com.zalvevio.data.bioinformatics.structure.CitationValue.class;
            }
        });

        // File information values restore into a new ClcFileInfo per lookup.
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new ClcFileInfo();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ClcFileInfoValue.class;
            }
        });


        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // The value class is spelled CLCKeyValueValue while the live type is
                    // ClcKeyValue. Keys are exact, case-sensitive class names, so the spelling
                    // must match the real class.
                    return new ClcKeyValue();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return CLCKeyValueValue.class;
                }
            });
        }


        // Three versions of the lazy block value class (the plain one, Value2 and Value3) have
        // three keys but one target, ClcObjectLazyIoListBlock. Its restoreState is therefore
        // handed objects of all three classes.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new ClcObjectLazyIoListBlock();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ClcObjectLazyIoListBlockValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new ClcObjectLazyIoListBlock();
            }

            @Override
            public Class<?> getValueObjectClass() {
                // Second format of the same block. A value of this class is not matched by the
                // entry above, because lookups compare exact names.
                return ClcObjectLazyIoListBlockValue2.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new ClcObjectLazyIoListBlock();
            }

            @Override
            public Class<?> getValueObjectClass() {
                // Third format, again mapped to a new ClcObjectLazyIoListBlock.
                return ClcObjectLazyIoListBlockValue3.class;
            }
        });
        // Only the Value2 class of the lazy reference user block is registered in this
        // constructor; its list counterpart follows.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new LazyReferenceUserIoListBlock();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return LazyReferenceUserIoListBlockValue2.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new LazyReferenceUserIoList();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return LazyReferenceUserIoListValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // The stack value spelled CLCStackValue maps to ClcStack.
                return new ClcStack();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return CLCStackValue.class;
            }
        });


        // ClcStream exposes a ready-made resolvable constant, registered as is; its value class
        // and factory are defined in ClcStream.
        registerResolvable(ClcStream.RESOLVABLE);


        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // String values restore into a fresh ClcString.
                return new ClcString();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return CLCStringValue.class;
            }
        });

        {
            // The table model value maps to the report table model. The cell color provider after
            // it is a separate value class with its own replaceable.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new ClcReportTableModel();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return CLCTableModelValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new TableCellColorProviderImpl();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return TableCellColorProviderValue.class;
                }
            });

            // Object I/O list values restore into ClcObjectIoList; the lazy blocks registered
            // earlier are separate value classes.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new ClcObjectIoList();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ClcObjectIoListValue.class;
                }
            });

        }
        // Coaxial interaction elements are one of the RNA element kinds registered individually in
        // this constructor.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new CoaxialInteractionRnaStructureElement();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return CoaxialInteractionRnaStructureElementValue.class;
            }
        });
        // Conflict and compound values resolve to the shared stub, like the other removed
        // structure types.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ConflictValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return CompoundValue.class;
            }
        });
        {
            // Custom attributes are created through the factory with null arguments as blanks. The
            // cast to Replaceable is checked only when getReplaceable runs, so a factory result
            // that is not Replaceable fails with ClassCastException at lookup time, not while the
            // resolver is being built.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return (Replaceable)CustomAttributeFactory
                            .createBooleanAttribute(null, null);
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return CustomBooleanAttributeValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Float attributes follow the same pattern; the stored value is passed to
                    // restoreState afterwards by getReplacementFor.
                    return (Replaceable)CustomAttributeFactory
                            .createFloatAttribute(null, null);
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return CustomFloatAttributeValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return (Replaceable)CustomAttributeFactory
                            .createHyperLinkAttribute(null, null);
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return CustomHyperLinkAttributeValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return (Replaceable)CustomAttributeFactory
                            .createIntegerAttribute(null, null);
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return CustomIntegerAttributeValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return (Replaceable)CustomAttributeFactory
                            .createStringAttribute(null, null);
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return CustomStringAttributeValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // The string enum attribute factory takes three null arguments, one more than
                    // the other custom attribute factories here.
                    return (Replaceable)CustomAttributeFactory
                            .createStringEnumAttribute(null, null, null);
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return CustomStringEnumAttributeValue.class;
                }
            });
        }
        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Cutter-and-sites values restore into a new CutterAndSites. The related
                    // fragment, hit, sequence-and-fragments and cutter values are registered
                    // further down.
                    return new CutterAndSites();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return CutterAndSitesValue.class;
                }
            });

        }
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // Dangling nucleotide elements are another individually registered RNA element
                // kind.
                return new DanglingNucleotideRnaStructureElement();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return DanglingNucleotideRnaStructureElementValue.class;
            }
        });

        // DataSeriesValue maps to the base DataSeries. The associative and histogram series have
        // their own entries above.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new DataSeries();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return DataSeriesValue.class;
            }
        });

        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // Default I/O list values restore into a new DefaultIoList.
                return new DefaultIoList();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return DefaultIoListValue.class;
            }
        });
        // DefaultReportValue resolves to an MlstReport, the same type MlstReportValue maps to
        // further down, so two stored formats give one kind of report.
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new MlstReport();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return DefaultReportValue.class;
            }
        });
        // Disulfide bond values resolve to the shared stub.
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return DisulfideBondValue.class;
            }
        });

        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // DNA change values sit beside the amino acid change entry above; both value
                // classes come from the polymorphism package.
                return new DnaChange();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return DnaChangeValue.class;
            }
        });

        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Dummy energy elements are one more RNA element kind, with a fresh object per
                    // lookup.
                    return new DummyEnergyRnaStructureElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return DummyEnergyRnaStructureElementValue.class;
                }
            });

        }
        // First of two entries for EntityValue.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return EntityValue.class;
            }
        });
        // A second entry for EntityValue under the same name key, so it replaces the one above.
        // Both return the shared stub, so lookups behave the same either way.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return EntityValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // External interval values restore into ExternalInterval; simple, between and bond
                // intervals have their own entries.
                return new ExternalInterval();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ExternalIntervalValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // FeatureValue maps to Feature, and the three lean feature value classes below map
                // to Feature as well.
                return new Feature();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return FeatureValue.class;
            }
        });

        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // Pcr fragment values restore into Fragment; the Pcr fragment table value is
                // registered separately.
                return new Fragment();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return FragmentValue.class;
            }
        });

        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // FunctionPlotValue maps to FunctionPlotImpl, and GraphDataValue below maps to the
                // same type.
                return new FunctionPlotImpl();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return FunctionPlotValue.class;
            }
        });
        // Genome exposes a static resolvable, as Chromosome did above.
        registerResolvable(Genome.resolvable);
        {
            // The lean value classes in this block resolve to the same replaceable types as their
            // full counterparts: Feature, BetweenInterval, SimpleInterval and Region. A reader
            // therefore gets the full type whichever value class was stored.
            registerResolvable(new Resolvable() {
                public Replaceable getReplaceable() {
                    return new Feature();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return LeanFeatureValue.class;
                }
            });
            registerResolvable(new Resolvable() {
                public Replaceable getReplaceable() {
                    return new BetweenInterval();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return LeanBetweenIntervalValue.class;
                }
            });
            registerResolvable(new Resolvable() {
                public Replaceable getReplaceable() {
                    return new Feature();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    // Simple lean features also restore into Feature.
                    return LeanSimpleFeatureValue.class;
                }
            });

            registerResolvable(new Resolvable() {
                public Replaceable getReplaceable() {
                    return new Feature();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    // Lean simple variant features restore into Feature too, so four value classes
                    // share that target.
                    return LeanSimpleVariantFeatureValue.class;
                }
            });
            registerResolvable(new Resolvable() {
                public Replaceable getReplaceable() {
                    return new SimpleInterval();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    // Lean simple intervals restore into SimpleInterval, matching
                    // SimpleIntervalValue further down.
                    return LeanSimpleIntervalValue.class;
                }
            });
            registerResolvable(new Resolvable() {
                public Replaceable getReplaceable() {
                    return new Region();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    // Lean regions restore into Region, as do OrderRegionValue and RegionValue
                    // below.
                    return LeanRegionValue.class;
                }
            });
            registerResolvable(new Resolvable() {
                public Replaceable getReplaceable() {
                    // LineGraph sits in this block but is unrelated to the lean types; the braces
                    // only group.
                    return new LineGraph();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return LineGraphValue.class;
                }
            });
        }
        {
            // Gel bands, lanes and the gel itself are three value classes with three replaceable
            // types, each restored separately.
            registerResolvable(new Resolvable() {
                public Replaceable getReplaceable() {
                    return new GelBand();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return GelBandValue.class;
                }
            });
            registerResolvable(new Resolvable() {
                public Replaceable getReplaceable() {
                    return new GelLane();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return GelLaneValue.class;
                }
            });
            registerResolvable(new Resolvable() {
                public Replaceable getReplaceable() {
                    return new Gel();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return GelValue.class;
                }
            });
            registerResolvable(new Resolvable() {
                // Here getReplaceable also carries @Override, which only adds a compile-time
                // check.
                @Override
                public Replaceable getReplaceable() {
                    return new GoAnnoTable();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return GoAnnoTableValue.class;
                }
            });


        }
        // GraphDataValue shares FunctionPlotImpl with FunctionPlotValue, so getReplacementClassFor
        // reports the same class for both.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new FunctionPlotImpl();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return GraphDataValue.class;
            }
        });
        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Hairpin loop elements get their own replaceable, like each other RNA element
                    // kind.
                    return new HairpinLoopRnaStructureElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return HairpinLoopRnaStructureElementValue.class;
                }
            });

        }
        // Heterogen values resolve to the shared stub.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return HeterogenValue.class;
            }
        });
        {
            // Histogram values restore into the basicstats Histogram, not into the histogram data
            // series registered near the top.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new Histogram();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return HistogramValue.class;
                }
            });

        }
        {
            // History entries and the history itself are separate value classes. ParameterEntry,
            // from the same history package, is registered later.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new HistoryEntry();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return HistoryEntryValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new History();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return HistoryValue.class;
                }
            });
        }
        // Hit sequences belong to the autoannotation types, along with QuerySequence,
        // ResultSequence, OrfBlastOutput and SubSeqBlastOutput, each registered elsewhere in this
        // constructor.
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new HitSequence();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return HitSequenceValue.class;
            }
        });
        {
            // HMM transition values map to HmmTransition; NewHmmState is registered further down.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new HmmTransition();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return HmmTransitionValue.class;
                }
            });
        }
        {
            // Interior loop or bulge minimum elements are another RNA element kind.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new InteriorLoopOrBulgeMinimumRnaStructureElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return InteriorLoopOrBulgeMinimumRnaStructureElementValue.class;
                }
            });

        }
        // Keyword values restore into Keywords; Reference, Source and Version from the
        // gbannotation package are registered separately.
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new Keywords();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return KeywordsValue.class;
            }
        });
        {
            // Two versions of the lazy I/O list block value share the target LazyIoListBlock, with
            // one key each.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new LazyIoListBlock();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return LazyIoListBlockValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new LazyIoListBlock();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return LazyIoListBlockValue2.class;
                }
            });
        }
        {
            // Lazy reference map values restore into LazyReferenceMap.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new LazyReferenceMap();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return LazyReferenceMapValue.class;
                }
            });
        }

        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // Built with a null argument as a blank; the stored value reaches it afterwards
                // through restoreState in getReplacementFor.
                return new LazySubSymbolContainer(null);
            }

            @Override
            public Class<?> getValueObjectClass() {
                return LazySubSymbolContainerValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // Lazy symbol blocks and containers restore into their own types, separate from
                // SymbolsBlock further down.
                return new LazySymbolBlock();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return LazySymbolBlockValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new LazySymbolContainer();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return LazySymbolContainerValue.class;
            }
        });

        {
            // Transient closure values restore into a new ClcObjectTransientClosureLazyObjects.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new ClcObjectTransientClosureLazyObjects();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ClcObjectTransientClosureLazyObjectsValue.class;
                }
            });
        }
        // Linkage values resolve to the shared stub.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return LinkageValue.class;
            }
        });

        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // MA scatter plots have their own value class, separate from the XY scatter plot
                // entry near the end.
                return new MAScatterPlot();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return MAScatterPlotValue.class;
            }
        });

        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // This is the second path to MlstReport, after DefaultReportValue above.
                return new MlstReport();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return MlstReportValue.class;
            }
        });

        {
            // Modification and molecule values resolve to the shared stub.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return DeprecatedClass.getInstance();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ModificationValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return DeprecatedClass.getInstance();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return MoleculeValue.class;
                }
            });

        }
        // Multi-loop base pair elements; the multi-loop minimum and nucleotide kinds follow as
        // separate entries.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new MultiLoopBasePairRnaStructureElement();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return MultiLoopBasePairRnaStructureElementValue.class;
            }
        });

        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new MultiLoopMinimumRnaStructureElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return MultiLoopMinimumRnaStructureElementValue.class;
                }
            });

        }
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new MultiLoopNucleotideRnaStructureElement();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return MultiLoopNucleotideRnaStructureElementValue.class;
            }
        });
        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // New HMM state values restore into NewHmmState.
                    return new NewHmmState();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return NewHmmStateValue.class;
                }
            });
        }
        // Node appearance values resolve to the shared stub.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return NodeAppearanceValue.class;
            }
        });
        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Nonstructural nucleotide elements are another RNA element kind with its own
                    // replaceable.
                    return new NonstructuralNucleotideRnaStructureElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return NonstructuralNucleotideRnaStructureElementValue.class;
                }
            });

        }
        {
            // Open positions restore into OpenPosition; SimplePosition and UncertainPosition are
            // registered later.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new OpenPosition();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return OpenPositionValue.class;
                }
            });
            // OrderRegionValue restores into a plain Region, the same type used for RegionValue
            // and LeanRegionValue.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new Region();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return OrderRegionValue.class;
                }
            });
        }
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // Orf BLAST output values restore into OrfBlastOutput, one of the autoannotation
                // types.
                return new OrfBlastOutput();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return OrfBlastOutputValue.class;
            }
        });
        {
            // Pair values restore into Pair; Triple has its own entry further down.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new Pair();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PairValue.class;
                }
            });
            // First entry for PairwiseComparisonValue.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new PairwiseComparison();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PairwiseComparisonValue.class;
                }
            });
            // Registers PairwiseComparisonValue again. The name key is the same, so this replaces
            // the entry just above; since both build a new PairwiseComparison, lookups are
            // unaffected.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new PairwiseComparison();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PairwiseComparisonValue.class;
                }
            });
        }
        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Parameter entry values restore into ParameterEntry, from the same history
                    // package as History and HistoryEntry.
                    return new ParameterEntry();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ParameterEntryValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Partial functions; RelationImpl and TotalFunctionImpl from the same
                    // settheory package are registered later.
                    return new PartialFunctionImpl();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PartialFunctionImplValue.class;
                }
            });
        }
        {
            // Pattern discovery and pattern search each have a result value and a table model
            // value, four entries in all.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new PatternDiscoveryResult();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PatternDiscoveryResultValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new PatternDiscoveryTableModel();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PatternDiscoveryTableModelValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new PatternSearchResult();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PatternSearchResultValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new PatternSearchTableModel();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PatternSearchTableModelValue.class;
                }
            });
        }

        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // Pcr fragment table values restore into PcrFragmentTable.
                return new PcrFragmentTable();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return PcrFragmentTableValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // Joined table values restore into JoinedTable.
                return new JoinedTable();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return JoinedTableValue.class;
            }
        });
        {
            registerResolvable(new Resolvable() {
                public Replaceable getReplaceable() {
                    // PhyloNodeValue restores into OldPhyloNode rather than into a node type of
                    // PhyloTreeImpl.
                    return new OldPhyloNode();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PhyloNodeValue.class;
                }
            });
            // Three tree value classes (plain, with nodes, and with nodes and sequences) all
            // restore into PhyloTreeImpl, whose restoreState receives whichever value was stored.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new PhyloTreeImpl();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PhyloTreeValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new PhyloTreeImpl();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PhyloTreeWithNodesValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new PhyloTreeImpl();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PhyloTreeWithNodesValueAndSequences.class;
                }
            });

        }
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // Primary structure info values resolve to the shared stub.
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return PrimaryStructureInfoValue.class;
            }
        });


        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // The value class here is named PrimerPairValueValue because the live type is
                    // itself called PrimerPairValue.
                    return new PrimerPairValue();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PrimerPairValueValue.class;
                }
            });
        }
        {
            // The light and full primer tuple lists, a single tuple and a single primer each get
            // their own entry and replaceable.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new PrimerTupleListLight();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PrimerTupleListLightValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new PrimerTupleList();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PrimerTupleListValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new PrimerTuple();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PrimerTupleValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new Primer();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return PrimerValue.class;
                }
            });
        }
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // This is the imported graph PrincipalComponent. The metadata entry below uses a
                // different class with the same simple name.
                return new PrincipalComponent();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return PrincipalComponentValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // Fully qualified because the imported PrincipalComponent is the graph type. This
                // one comes from the rnaseq plugin package and is built with two null arguments as
                // a blank.
                return new com.zalvevio.plugins.rnaseq.datatypes.pcadata.PrincipalComponent(null, null);
            }

            @Override
            public Class<?> getValueObjectClass() {
                return MetadataPrincipalComponentValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // Mlst profile values restore into Profile; the scheme and report types have their
                // own entries.
                return new Profile();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ProfileValue.class;
            }
        });
        {
            // QualityScoresValue and QualityScoresValue2 both restore into QualityScores.
            // QualityScoresValue3 is registered near the end of the constructor with the same
            // target.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new QualityScores();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return QualityScoresValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new QualityScores();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return QualityScoresValue2.class;
                }
            });
        }
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new QuerySequence();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return QuerySequenceValue.class;
            }
        });
        {
            // Reference values restore into Reference, one of the gbannotation types.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new Reference();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ReferenceValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new Region();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return RegionValue.class;
                }
            });
            // Each report element value class (composite, front page string, graphics, link,
            // string, table and structured table) maps to its own element type.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new ReportCompositeElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ReportCompositeElementValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new ReportFrontPageStringElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ReportFrontPageStringElementValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new ReportGraphicsElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ReportGraphicsElementValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new ReportLinkElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ReportLinkElementValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new ReportStringElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ReportStringElementValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new ReportTableElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ReportTableElementValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new ReportStructuredTableElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ReportStructuredTableElementValue.class;
                }
            });
            // Report table structure goes through replacers, not resolvables. These four entries
            // therefore also update typeVersions and are consulted ahead of any resolvable for the
            // same value class.
            registerReplacer(ReportTable.REPLACER);
            registerReplacer(ReportTableColumn.REPLACER);
            registerReplacer(ReportTableRow.REPLACER);
            registerReplacer(ReportTableCell.REPLACER);
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Text elements are the last report element type in this group.
                    return new ReportTextElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ReportTextElementValue.class;
                }
            });

        }
        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Relation values restore into RelationImpl.
                    return new RelationImpl();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return RelationImplValue.class;
                }
            });
        }
        // Residue values resolve to the shared stub.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ResidueValue.class;
            }
        });
        {
            // Restriction fragments and hits; together with CutterAndSites, SeqAndFrags and
            // SequenceCutter they form the sequencecutter types registered here.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new RestrictionFragment();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return RestrictionFragmentValue.class;
                }
            });

            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new RestrictionHit();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return RestrictionHitValue.class;
                }
            });
        }
        {
            registerResolvable(new Resolvable() {
                public Replaceable getReplaceable() {
                    // Result sequences restore into ResultSequence.
                    return new ResultSequence();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return ResultSequenceValue.class;
                }
            });
        }
        {
            // In this block getValueObjectClass comes before getReplaceable; member order in an
            // anonymous class does not affect behavior.
            registerResolvable(new Resolvable() {

                public Class<?> getValueObjectClass() {
                    return RnaSecondaryStructureValue.class;
                }

                public Replaceable getReplaceable() {
                    // This is the twodimensions RNA secondary structure type, distinct from the
                    // rnasecondary RnaStructure types registered next.
                    return new RnaSecondaryStructure();
                }
            });
            registerResolvable(new Resolvable() {
                public Class<?> getValueObjectClass() {
                    return RnaStructureAnnotationValue.class;
                }

                public Replaceable getReplaceable() {
                    // Structure annotations, single structures and structure collections are three
                    // value classes with three replaceable types.
                    return new RnaStructureAnnotation();
                }
            });
            registerResolvable(new Resolvable() {

                public Class<?> getValueObjectClass() {
                    return RnaStructureValue.class;
                }

                public Replaceable getReplaceable() {
                    return new RnaStructure();
                }
            });
            registerResolvable(new Resolvable() {
                public Class<?> getValueObjectClass() {
                    return RnaStructuresValue.class;
                }

                public Replaceable getReplaceable() {
                    return new RnaStructures();
                }
            });

        }
        {
            // Search types are built through SearchFactory rather than constructors. The text
            // domain and the Name and name strings only satisfy the factory; the stored state is
            // passed to restoreState afterwards by getReplacementFor.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return SearchFactory.createSearchAttribute(SearchDefinitions.getTextDomain(), "Name", "name");
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SearchAttributeValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // The blank descriptor uses the predefined name attribute, an equality
                    // comparator and an empty search value, all created anew on each lookup.
                    return SearchFactory.createSearchDescriptor(SearchDefinitions.nameAttribute,
                                               SearchFactory.createSearchValueComparator("Is equal to", "="),
                                               SearchFactory.createSearchValue("", ""));
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SearchDescriptorValue.class;
                }
            });

            // Builds a blank expression from the first search type in SearchDefinitions and the
            // default persistence model. Each lookup runs this builder, including calls from
            // getReplacementClassFor. It needs at least one search type and a default model to
            // exist at that time.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return SearchExpressionBuilder
                            .createBuilder((SearchType)SearchDefinitions.getSearchTypes().get(0),
                                           PersistenceModelManager.getInstance()
                                                   .getDefaultPersistenceModel())
                            .getSearchExpression();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SearchExpressionValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // The search type, comparator, value domain and value blanks are all created
                    // through SearchFactory with null or empty arguments.
                    return SearchFactory.createSearchType(null, null, "");
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SearchTypeValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return SearchFactory.createSearchValueComparator("", "");
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SearchValueComparatorValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return SearchFactory.createSearchValueDomain(null, null, "", null);
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SearchValueDomainValue.class;
                }
            });
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return SearchFactory.createSearchValue("", "");
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SearchValueValue.class;
                }
            });

        }
        // The macromolecule SecondaryStructureValue and, next, the structure package class of the
        // same simple name both resolve to the stub.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return SecondaryStructureValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return com.zalvevio.data.bioinformatics.structure.SecondaryStructureValue.class;
            }
        });
        {
            // Sequence-and-fragments values restore into SeqAndFrags.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new SeqAndFrags();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SeqAndFragsValue.class;
                }
            });

            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // SequenceCutterValue restores into SequenceCutter.
                    return new SequenceCutter();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SequenceCutterValue.class;
                }
            });

            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Disable-annotation values restore into SequenceDisableAnnotation.
                    return new SequenceDisableAnnotation();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SequenceDisableAnnotationValue.class;
                }
            });

        }
        // SimpleReport is covered twice: by its replacer, keyed by the replacer's own value class,
        // and by the resolvable below for SequenceReportValue. For any value class both cover, the
        // replacer is the one used, because replacers are checked first.
        registerReplacer(SimpleReport.REPLACER);
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new SimpleReport();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return SequenceReportValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // Sequence wrapper values from the pattern search types restore into
                // SequenceWrapper.
                return new SequenceWrapper();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return SequenceWrapperValue.class;
            }
        });
        {
            // Simple array annotations get an IgnoreReplaceable, like the two array annotation
            // values near the top.
            registerResolvable(new Resolvable() {

                public Class<?> getValueObjectClass() {
                    return SimpleArrayAnnotationValue.class;
                }

                public Replaceable getReplaceable() {
                    return new IgnoreReplaceable(SimpleArrayAnnotationValue.class);
                }
            });


            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Dot plot values restore into SimpleDotPlot.
                    return new SimpleDotPlot();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SimpleDotPlotValue.class;
                }
            });
        }
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // Double and int pairwise comparison tables are separate value classes mapped to
                // separate table types.
                return new SimpleDoublePairwiseComparisonTable();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return SimpleDoublePairwiseComparisonTableValue.class;
            }
        });
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new SimpleIntPairwiseComparisonTable();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return SimpleIntPairwiseComparisonTableValue.class;
            }
        });
        {
            // Simple intervals, simple positions and single-position uncertain intervals each
            // restore into their own type.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new SimpleInterval();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SimpleIntervalValue.class;
                }
            });

            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new SimplePosition();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SimplePositionValue.class;
                }
            });

            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new SinglePositionUncertainInterval();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SinglePositionUncertainIntervalValue.class;
                }
            });
        }

        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // Small RNA seed tables and their entries come from a plugin package but are
                // registered here directly. The spike-in table types arrive later as replacers.
                return new SmallRnaSeedTable();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return SmallRnaSeedTableValue.class;
            }
        });

        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new SmallRnaSeedTableEntry();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return SmallRnaSeedTableEntryValue.class;
            }
        });
        // SnpSupport exposes a ready-made resolvable constant, registered as is.
        registerResolvable(SnpSupport.RESOLVABLE);


        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // SourceValue from the gbannotation package maps to a live Source.
                return new Source();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return SourceValue.class;
            }
        });
        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return DeprecatedClass.getInstance();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    // A different SourceValue, from the macromolecule package, is fully qualified
                    // and resolves to the stub. The two classes behave differently despite the
                    // shared simple name.
                    return com.zalvevio.data.bioinformatics.structure.macromolecule.SourceValue.class;
                }
            });

        }
        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Stacking elements are another RNA element kind with their own replaceable.
                    return new StackingRnaStructureElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return StackingRnaStructureElementValue.class;
                }
            });

        }
        {
            // Both StructureInfoValue classes, the macromolecule one and the fully qualified
            // structure one below, restore into the same threedimensions StructureInfo type.
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new StructureInfo();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return StructureInfoValue.class;
                }
            });

            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    return new StructureInfo();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return com.zalvevio.data.bioinformatics.structure.StructureInfoValue.class;
                }
            });

        }
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // Subsequence BLAST output restores into SubSeqBlastOutput.
                return new SubSeqBlastOutput();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return SubSeqBlastOutputValue.class;
            }
        });


        // Subunit values resolve to the shared stub.
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return DeprecatedClass.getInstance();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return SubunitValue.class;
            }
        });
        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Symbol block values restore into SymbolsBlock, separate from the lazy symbol
                    // block entry earlier.
                    return new SymbolsBlock();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return SymbolsBlockValue.class;
                }
            });
        }

        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Terminal non-GC base pairs are the last RNA element kind registered here.
                    return new TerminalNonGCBasePairRnaStructureElement();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return TerminalNonGCBasePairRnaStructureElementValue.class;
                }
            });

        }
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // Total function values restore into TotalFunctionImpl.
                return new TotalFunctionImpl();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return TotalFunctionImplValue.class;
            }
        });
        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Triple values restore into Triple.
                    return new Triple();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return TripleValue.class;
                }
            });

        }
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // Uncertain positions restore into UncertainPosition.
                return new UncertainPosition();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return UncertainPositionValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // Version values restore into the gbannotation Version type.
                return new Version();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return VersionValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // XY scatter plots restore into XYScatterPlotImpl.
                return new XYScatterPlotImpl();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return XYScatterPlotValue.class;
            }
        });

        // Batch loggers

        registerResolvable(new Resolvable() {
            // Algorithm log values restore into a new AlgoLog.
            public Replaceable getReplaceable() {
                return new AlgoLog();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return AlgoLogValue.class;
            }
        });

        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Motif list values restore into MotifList.
                    return new MotifList();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return MotifListValue.class;
                }
            });
        }

        // Classes for algorithm interface implementation

        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // Each parameter definition value class maps to its own definition type.
                // BooleanParameterValueDefinitionBeanValue maps to
                // BooleanParameterValueDefinition, a class without Bean in its name.
                return new BooleanParameterValueDefinition();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return BooleanParameterValueDefinitionBeanValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // URL bean values restore into ClcUrlBeanImpl.
                return new ClcUrlBeanImpl();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ClcUrlBeanImplValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new DoubleParameterValueDefinitionBean();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return DoubleParameterValueDefinitionBeanValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // EnumParameterValueDefinitionBeanValue likewise maps to
                // EnumParameterValueDefinition, without Bean.
                return new EnumParameterValueDefinition();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return EnumParameterValueDefinitionBeanValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new IntegerParameterValueDefinitionBean();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return IntegerParameterValueDefinitionBeanValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new LongParameterValueDefinitionBean();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return LongParameterValueDefinitionBeanValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                // ParameterBeanValue restores into ParameterBean.
                return new ParameterBean();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ParameterBeanValue.class;
            }
        });
        registerResolvable(new Resolvable() {

            public Replaceable getReplaceable() {
                return new SimpleParameterValueDefinitionBean();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return SimpleParameterValueDefinitionBeanValue.class;
            }
        });

        {
            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Trim adapter lists have both this resolvable and TrimAdapterList.REPLACER,
                    // registered later. If that replacer's value class is TrimAdapterListValue,
                    // lookups for it use the replacer.
                    return new TrimAdapterList();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return TrimAdapterListValue.class;
                }
            });

            registerResolvable(new Resolvable() {

                public Replaceable getReplaceable() {
                    // Single trim adapters restore into TrimAdapterImpl.
                    return new TrimAdapterImpl();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return TrimAdapterValue.class;
                }
            });

        }

        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // Downloaded references and the reference data sets, elements and their
                // collections each restore into their own type.
                return new DownloadedReferences();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return DownloadedReferencesValue.class;
            }
        });
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new ReferenceDataSet();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ReferenceDataSetValue.class;
            }
        });
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new ReferenceDataElement();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ReferenceDataElementValue.class;
            }
        });
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new ReferenceDataSets();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ReferenceDataSetsValue.class;
            }
        });
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new ReferenceDataElements();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ReferenceDataElementsValue.class;
            }
        });
        // Custom references
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // The custom reference sets, set and element follow the same one-key-one-type
                // pattern as the downloaded references above.
                return new CustomReferenceDataSets();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return CustomReferenceDataSetsValue.class;
            }
        });
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new CustomReferenceDataSet();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return CustomReferenceDataSetValue.class;
            }
        });
        registerResolvable(new Resolvable(){
            public Replaceable getReplaceable(){
                return new CustomReferenceDataElement();
            }
            public Class<?> getValueObjectClass(){
                return CustomReferenceDataElementValue.class;
            }
        });


        registerResolvable(new Resolvable(){
            public Replaceable getReplaceable() {
                // Filter criteria objects and filter criteria are two value classes; their live
                // types come from the filtercritieria package, spelled as it stands.
                return new FilterCriteriaObjectImpl();
            }
            public Class<?> getValueObjectClass() {
                return CriteriaObjectValue.class;
            }
        });
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                return new FilterCriteriaImpl();
            }
            public Class<?> getValueObjectClass() {
                return FilterCriteriaValue.class;
            }
        });

        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // Pfam database values restore into PfamDatabaseImpl.
                return new PfamDatabaseImpl();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return PfamDatabaseValue.class;
            }
        });
        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // Mlst scheme values restore into MlstScheme.
                return new MlstScheme();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return MlstSchemeValue.class;
            }
        });

        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // QualityScoresValue3 joins the two earlier quality score value classes in
                // restoring into QualityScores.
                return new QualityScores();
            }

            @Override
            public Class<?> getValueObjectClass() {
                return QualityScoresValue3.class;
            }
        });

        registerResolvable(new Resolvable() {
            public Replaceable getReplaceable() {
                // Element items are built through newInstance with two empty strings as a blank.
                return ElementItem.newInstance("", "");
            }

            @Override
            public Class<?> getValueObjectClass() {
                return ElementItemValue.class;
            }
        });

        registerResolvable(new Resolvable() {
            @Override
            public Class<?> getValueObjectClass() {
                // Spike-in control values restore into SpikeInControl.
                return SpikeInControlValue.class;
            }

            public Replaceable getReplaceable() {
                return new SpikeInControl();
            }
        });
        registerResolvable(new Resolvable() {
            public Class<?> getValueObjectClass() {
                return LinkedDataElementValue.class;
            }
            public Replaceable getReplaceable() {
                // Linked data element values restore into LinkedDataElementImpl.
                return new LinkedDataElementImpl();
            }
        });

        // Zygosity exposes its replacer as a lower-case field named replacer rather than REPLACER.
        // Registering it also records its type version.
        registerReplacer(Zygosity.replacer);

        // Multi-value table cell replacers for doubles, longs, number strings and HTML strings;
        // each one also updates typeVersions for its replaceable class.
        registerReplacer(MultiValueTableCellDoubles.REPLACER);
        registerReplacer(MultiValueTableCellLongs.REPLACER);
        registerReplacer(MultiValueTableCellNumberStrings.REPLACER);
        registerReplacer(MultiValueTableCellHtmlStrings.REPLACER);

        // Registered here, after the TrimAdapterListValue resolvable. The two sit in separate
        // maps, so precedence comes from the replacer check, not from this order.
        registerReplacer(TrimAdapterList.REPLACER);

        // Small RNA analysis spike-in tables
        registerReplacer(SpikeInTable.REPLACER);
        // Spike-in tables and their entries are registered as replacers, while the small RNA seed
        // tables above use resolvables.
        registerReplacer(SpikeInTableEntry.REPLACER);

        // DbQualifierKey is handled by a replacer and so contributes a type version as well.
        registerReplacer(DbQualifierKey.REPLACER);


        // Long table string replacers, single-valued and multi-valued.
        registerReplacer(LongTableString.REPLACER);
        registerReplacer(MultiValueLongTableString.REPLACER);


        // Resolvables and replacers known to the factory manager
        for (Resolvable resolvable : FactoryManagerImpl.collectResolvables()) {
            // Registered after all built-in entries, so anything from the factory manager with an
            // existing key overwrites the entry registered above.
            registerResolvable(resolvable);
        }
        // The raw Iterator casts each element to Replacer. An element of another type throws
        // ClassCastException, which is not caught here and aborts the constructor.
        for (Iterator it = FactoryManagerImpl.collectReplacers().iterator(); it.hasNext();) {
            Replacer replacer = (Replacer)it.next();
            registerReplacer(replacer);
        }

        // Resolvables supplied by individual data type helpers
        for (Resolvable resolvable : (Collection<Resolvable>)(Collection)IoArrayFactory.getResolvables()) {
            // The double cast through raw Collection drops the declared element type and is
            // unchecked. An element that is not a Resolvable throws ClassCastException only when
            // the loop reaches it, which aborts the constructor.
            registerResolvable(resolvable);
        }

        // Permutation helpers contribute resolvables the same way, with the same unchecked cast.
        for (Resolvable resolvable : (Collection<Resolvable>)(Collection)PermutationTools.getResolvables()) {
            registerResolvable(resolvable);
        }

        // Cast to List rather than Collection, so this getResolvables must return a List or the
        // cast itself throws ClassCastException.
        for (Resolvable resolvable : (List<Resolvable>)(List)ColorSpaceEncodingTools.getResolvables()) {
            registerResolvable(resolvable);
        }
        // Paired sequence list helpers also supply a List of resolvables.
        for (Resolvable r : (List<Resolvable>)(List)PairedSequenceListTools.getResolvables()) {
            registerResolvable(r);
        }

        // GeneralClcTabular's resolvables come last among the helper collections, so they override
        // earlier entries with the same name key.
        for (Resolvable r : (List<Resolvable>)(List)GeneralClcTabular.getResolvables()) {
            registerResolvable(r);
        }

        // Metadata service provider replacers go into the replacers map and update typeVersions
        // like any other replacer.
        for (Iterator it = MetadataServiceProvider.replacers().iterator(); it.hasNext();) {
            Replacer replacer = (Replacer)it.next();
            registerReplacer(replacer);
        }
        // Metadata bridge replacers are registered after the service provider's, so for a shared
        // value class the bridge's replacer is kept.
        for (Iterator it = MetadataBridgeImpl.replacers().iterator(); it.hasNext();) {
            Replacer replacer = (Replacer)it.next();
            registerReplacer(replacer);
        }

        // Optional registrants, loaded by class name when present
        registerRegistrantByClassName("com.zalvevio.plugins.workflow.WorkflowResolverRegistrant");
        // These registrants run last, so their entries override any earlier one with the same key.
        // Among themselves, a later name in this list wins over an earlier one.
        registerRegistrantByClassName("com.zalvevio.gene.base.data.GeneResolverRegistrant");
        registerRegistrantByClassName("com.zalvevio.main.base.data.MainResolverRegistrant");
        registerRegistrantByClassName("com.zalvevio.structure.base.data.StructureResolverRegistrant");
        registerRegistrantByClassName("com.zalvevio.progene.base.data.ProgeneResolverRegistrant");



    }
}
