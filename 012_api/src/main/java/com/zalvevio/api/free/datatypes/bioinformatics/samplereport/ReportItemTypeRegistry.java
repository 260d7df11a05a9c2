/*
 * Defines a fixed catalogue of sample report item types as public constants. Each one is built
 * when the class is first initialized, by calling the sample report factory with three strings: a
 * dotted lowercase key, a short readable label, and free text that mostly names the Java type of
 * the value stored under that item. Callers use these constants to tag or look up report data; the
 * class has no methods and holds no other state. The factory reference must exist before any
 * constant is built, and Java's top-to-bottom static initialization only guarantees that because
 * the reference is declared first.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.session.FactoryManager;

/**
 * Declared final, so it cannot be subclassed. Everything in it is static, so it is used through
 * its constants rather than through instances.
 */
public final class ReportItemTypeRegistry {

    /**
     * Resolved once from the shared FactoryManager instance during class initialization and reused
     * by every constant below. It must stay above all constants, because static fields initialize
     * in textual order. A constant placed before it would call createReportItemType on a null
     * reference and throw NullPointerException. If getInstance or getSampleReportFactory throws
     * here, class initialization fails, and every later touch of any constant in this class fails
     * as well.
     */
    private static final SampleReportFactory SRF = FactoryManager.getInstance().getSampleReportFactory();

    /**
     * The description names a dedicated summary data item class as the stored value rather than a
     * plain Java type. Code reading this item must cast to that class, not to a number or
     * collection.
     */
    public static final SampleReportItemType MULTI_READMAPPING_SUMMARY = SRF.createReportItemType(
            "qiagen.multireadmappingsummary",
            "MultiReadMappingSummary", 
            "Type: MultiReadMappingSummaryDataItem");    
    
    /*
     * Used by ReadMappingAlgo
     */
    public static final SampleReportItemType READ_LENGTHS = SRF.createReportItemType(
            "qiagen.readlengths",
            "ReadLengths", 
            "This data item is created by ReadMappingAlgo. Type: FrequencyDistribution");
    /**
     * Holds a single Long count, while its neighbours hold frequency distributions. Like
     * READ_LENGTHS, its key sits directly under the shared prefix without the readmapping segment
     * used from the next constant on. A search on that segment will therefore miss these two
     * items.
     */
    public static final SampleReportItemType MAPPED_READS_COUNT = SRF.createReportItemType(
            "qiagen.mappedreadscount",
            "MappedReadsCount", 
            "This data item is created by ReadMappingAlgo. Type: Long");
    /**
     * First of a run of keys that carry a readmapping segment after the shared prefix. Each of
     * them declares a FrequencyDistribution in its description. A reader pulling any of them can
     * use one cast for the whole run.
     */
    public static final SampleReportItemType MAPPED_SINGLE_READ_LENGTHS = SRF.createReportItemType(
            "qiagen.readmapping.mappedsinglereadlengths", 
            "MappedSingleReadLengths", 
            "This data item is created by ReadMappingAlgo. Type: FrequencyDistribution");
    /**
     * Same key pattern and value type as the single-read item above; only the key segment, the
     * label and the constant name differ. A typo in the key string would silently produce a
     * separate item type rather than an error.
     */
    public static final SampleReportItemType MAPPED_BROKEN_READ_LENGTHS = SRF.createReportItemType(
            "qiagen.readmapping.mappedbrokenreadlengths", 
            "MappedBrokenReadLengths", 
            "This data item is created by ReadMappingAlgo. Type: FrequencyDistribution");
    /**
     * Carries the same readmapping segment and FrequencyDistribution type as PAIRED_DISTANCES
     * below. The two cannot be told apart by value type and must be addressed by their own
     * constants or keys.
     */
    public static final SampleReportItemType MAPPED_PAIRED_READ_LENGTHS = SRF.createReportItemType(
            "qiagen.readmapping.mappedpairedreadlengths", 
            "MappedPairedReadLengths", 
            "This data item is created by ReadMappingAlgo. Type: FrequencyDistribution");
    /**
     * The key and label both join mapped and unmapped exactly as written. Any code that matches on
     * the key string must repeat that spelling character for character.
     */
    public static final SampleReportItemType MAPPED_UNMAPPED_READ_LENGTHS = SRF.createReportItemType(
            "qiagen.readmapping.mappedunmappedreadlengths", 
            "MappedUnmappedReadLengths", 
            "This data item is created by ReadMappingAlgo. Type: FrequencyDistribution");
    /**
     * Stores a distribution of distances rather than lengths, yet shares the declared value type
     * of the length items above. Only the key separates it from them.
     */
    public static final SampleReportItemType PAIRED_DISTANCES = SRF.createReportItemType(
            "qiagen.readmapping.paireddistances", 
            "PairedDistances", 
            "This data item is created by ReadMappingAlgo. Type: FrequencyDistribution");
    /**
     * Last item in the readmapping-segment group. The later items return to keys with no
     * sub-segment, except where a different segment such as atr or scs appears further down.
     */
    public static final SampleReportItemType CHROMOSOME_LENGTHS = SRF.createReportItemType(
            "qiagen.readmapping.chromosomelengths", 
            "ChromosomeLengths", 
            "This data item is created by ReadMappingAlgo. Type: FrequencyDistribution");


    /**
     * Data item type for TrimStatisticsDataItem.
     */
    public static final SampleReportItemType TRIM_STATISTICS = SRF.createReportItemType(
            "qiagen.trimstatistics", 
            "TrimStatistics", 
            "Type: TrimStatisticsDataItem");
    /**
     * Data item type for TrimInputObjects.
     */
    public static final SampleReportItemType TRIM_INPUT_OBJECTS = SRF.createReportItemType(
            "qiagen.triminputobjects", 
            "TrimInputObjects", 
            "Type: TrimInputObjects");
    

    /* Used by Target region project
     */
    
    /**
     * Data item type for ClusterSummaryDataItem.
     */ 
    public static final SampleReportItemType TARGET_REGION_CLUSTER_SUMMARY = SRF.createReportItemType(
            "qiagen.targetregionclustersummary",
            "ClusterSummary", 
            "Type: ClusterSummaryDataItem");
    
    /**
     * Data item type for filtered reads ClusterSummaryDataItem.
     */
    public static final SampleReportItemType TARGET_REGION_FILTERED_CLUSTER_SUMMARY = SRF.createReportItemType(
            "qiagen.targetregionfilteredclustersummary",
            "FilteredClusterSummary", 
            "Type: ClusterSummaryDataItem");
    
     /**
     * Data item type for TargetRegion AllAmpliconsDistribution.
     */
    public static final SampleReportItemType TARGET_REGION_ALL_AMPLICONS_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.allampliconsdistribution",
            "AllampliconsDistribution", 
            "Type: ClusterSummaryDataItem");
   
    /**
     * Data item type for TargetRegion AmpliconLengthDistribution.
     */
    public static final SampleReportItemType TARGET_REGION_AMPLICON_LENGTH_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ampliconslengthdistribution",
            "AmpliconsLengthDistribution", 
            "Type: ClusterSummaryDataItem");
    
     /**
     * Data item type for TargetRegion PercentageAmpliconsLengthDistribution.
     */
    public static final SampleReportItemType TARGET_REGION_PERCENTAGE_AMPLICONS_LENGTH_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.percentageampliconslengthdistribution",
            "PercentageAmpliconsLengthDistribution", 
            "Type: ClusterSummaryDataItem");
    
     /**
     * Data item type for TargetRegion MinCoverage.
     */
    public static final SampleReportItemType TARGET_REGION_MIN_COVERAGE = SRF.createReportItemType(
            "qiagen.targetregionmincoverage",
            "MinCoverage", 
            "Type: Integer");
    
      /**
     * Data item type for TargetRegion BelowCoverageThresholdAmplicons.
     */
    public static final SampleReportItemType TARGET_REGION_BELOW_COVERAGE_THRESHOLD_AMPLICONS = SRF.createReportItemType(
            "qiagen.targetregionbelowcoverage",
            "BelowCoverageThresholdAmplicons", 
            "Type: Integer");
    
    /**
     * Data item type for TargetRegion BelowCoverageThresholdAmpliconsLength.
     */
    public static final SampleReportItemType TARGET_REGION_BELOW_COVERAGE_THRESHOLD_AMPLICONS_LENGTH = SRF.createReportItemType(
            "qiagen.targetregionbelowcoveragelength",
            "BelowCoverageThresholdAmpliconsLength", 
            "Type: Integer");
    
    /**
     * Data item type for TargetRegion AllampliconsLength.
     */
    public static final SampleReportItemType TARGET_REGION_ALL_AMPLICONS_LENGTH = SRF.createReportItemType(
            "qiagen.targetregionallampliconslength",
            "AllAmpliconLength", 
            "Type: Long");
    
    /**
     * Data item type for TargetRegion Bounderies.
     */
    public static final SampleReportItemType TARGET_REGION_BOUNDARIES = SRF.createReportItemType(
            "qiagen.targetregionbounderies",
            "Bounderies", 
            "See TargetRegionsStatisticsParameters.reportType. Type: int[]");
    
    /**
     * Data item type for NormalizedForwardcoverage.
     */
    public static final SampleReportItemType TARGET_REGION_NORMALIZED_FORWARD_COVERAGE = SRF.createReportItemType(
            "qiagen.targetregionnormalizedforwardcoverage",
            "NormalizedForwardCoverage", 
            "Type: int[]");
    
     /**
     * Data item type for NormalizedReverseCoverage.
     */
    public static final SampleReportItemType TARGET_REGION_NORMALIZED_REVERSE_COVERAGE = SRF.createReportItemType(
            "qiagen.targetregionnormalizedreversecoverage",
            "NormalizedReverseCoverage", 
            "Type: int[]");
    
     /**
     * Data item type for NormalizedCoverage.
     */
    public static final SampleReportItemType TARGET_REGION_NORMALIZED_COVERAGE = SRF.createReportItemType(
            "qiagen.targetregionnormalizedcoverage",
            "NormalizedCoverage", 
            "Type: int[]");
    
     /**
     * Data item type for StartForwardcoverage.
     */
    public static final SampleReportItemType TARGET_REGION_START_FORWARD_COVERAGE = SRF.createReportItemType(
            "qiagen.targetregionstartforwardcoverage",
            "StartForwardCoverage", 
            "Type: int[]");
    
    /**
     * Data item type for StartReverseCoverage.
     */
    public static final SampleReportItemType TARGET_REGION_START_REVERSE_COVERAGE = SRF.createReportItemType(
            "qiagen.targetregionstartreversecoverage",
            "StartReverseCoverage", 
            "Type: int[]");
    
     /**
     * Data item type for StartCoverage.
     */
    public static final SampleReportItemType TARGET_REGION_START_COVERAGE = SRF.createReportItemType(
            "qiagen.targetregionstartcoverage",
            "StartCoverage", 
            "Type: int[]");
    
     /**
     * Data item type for EndForwardCoverage.
     */
    public static final SampleReportItemType TARGET_REGION_END_FORWARD_COVERAGE = SRF.createReportItemType(
            "qiagen.targetregionendforwardcoverage",
            "EndForwardCoverage", 
            "Type: int[]");
    
    /**
     * Data item type for EndReverseCoverage.
     */
    public static final SampleReportItemType TARGET_REGION_END_REVERSE_COVERAGE = SRF.createReportItemType(
            "qiagen.targetregionendreversecoverage",
            "EndReverseCoverage", 
            "Type: int[]");
    
     /**
     * Data item type for EndCoverage.
     */
    public static final SampleReportItemType TARGET_REGION_END_COVERAGE = SRF.createReportItemType(
            "qiagen.targetregionendcoverage",
            "EndCoverage", 
            "Type: int[]");
    
    /**
     * Data item type for StartForwardReads.
     */
    public static final SampleReportItemType TARGET_REGION_START_FORWARD_READS = SRF.createReportItemType(
            "qiagen.targetregionstartforwardreads",
            "StartForwardReads", 
            "Type: int[]");
    
    /**
     * Data item type for StartReverseReads.
     */
    public static final SampleReportItemType TARGET_REGION_START_REVERSE_READS = SRF.createReportItemType(
            "qiagen.targetregionstartreversereads",
            "StartReverseReads", 
            "Type: int[]");
   
    /**
     * Data item type for StartReads.
     */
    public static final SampleReportItemType TARGET_REGION_START_READS = SRF.createReportItemType(
            "qiagen.targetregionstartreads",
            "StartReads", 
            "Type: int[]");
   
    /**
     * Data item type for EndForwardReads.
     */
    public static final SampleReportItemType TARGET_REGION_END_FORWARD_READS = SRF.createReportItemType(
            "qiagen.targetregionendforwardreads",
            "EndForwardReads", 
            "Type: int[]");

    /**
     * Data item type for EndReverseReads.
     */
    public static final SampleReportItemType TARGET_REGION_END_REVERSE_READS = SRF.createReportItemType(
            "qiagen.targetregionendreversereads",
            "EndReverseReads", 
            "Type: int[]");

    /**
     * Data item type for EndReads.
     */
    public static final SampleReportItemType TARGET_REGION_END_READS = SRF.createReportItemType(
            "qiagen.targetregionendreads",
            "EndReads", 
            "Type: int[]");

    /**
     * Data item type for NormalizedForwardReads.
     */
    public static final SampleReportItemType TARGET_REGION_NORMALIZED_FORWARD_READS = SRF.createReportItemType(
            "qiagen.targetregionnormalizedforwardreads",
            "NormalizedForwardReads", 
            "Type: int[]");
    
    /**
     * Data item type for NormalizedReverseReads.
     */
    public static final SampleReportItemType TARGET_REGION_NORMALIZED_REVERSE_READS = SRF.createReportItemType(
            "qiagen.targetregionnormalizedreversereads",
            "NormalizedReverseReads", 
            "Type: int[]");

    /**
     * Data item type for NormalizedReads.
     */
    public static final SampleReportItemType TARGET_REGION_NORMALIZED_READS = SRF.createReportItemType(
            "qiagen.targetregionnormalizedreads",
            "NormalizedReads", 
            "Type: int[]");
    
    
    /**
     * Unlike the CamelCase labels above, its label contains spaces. Its value is a List, so one
     * item can carry several GC info records instead of one.
     */
    public static final SampleReportItemType SAMPLE_REPORT_GCINFO = SRF.createReportItemType(
            "qiagen.samplereportgcinfo",
            "SampleReport GCInfo",
            "Type: List<SampleReportGCInfo>"
            );
    
    /**
     * The value is the text form of a java.util.Date, held as a String. Date.toString uses a fixed
     * English layout with weekday, month, time, zone and year. That text does not sort
     * chronologically as a plain string, so ordering by it needs parsing first.
     */
    public static final SampleReportItemType NGS_QC_CREATION_DATE = SRF.createReportItemType(
            "qiagen.ngsqccreationdate",
            "Ngs Qc creation date",
            "Output of new Date().toString(). Type: String"
            );
    
    /**
     * Held as a plain String with no format imposed by this declaration.
     */
    public static final SampleReportItemType NGS_QC_CREATOR = SRF.createReportItemType(
            "qiagen.ngsqccreator",
            "Ngs Qc creator",
            "Type: String"
            );
    /**
     * Same shape as the creator item: a String value and a space-separated label. The two are
     * separate items and must be written and read individually.
     */
    public static final SampleReportItemType NGS_QC_SOFTWARE = SRF.createReportItemType(
            "qiagen.ngsqcsoftware",
            "Ngs Qc software",
            "Type: String"
            );
    /**
     * Declared as Integer, while the total sequence count below is Long. A count above
     * 2,147,483,647 fits only in the latter, and each item must be cast to its own declared type
     * when read.
     */
    public static final SampleReportItemType NGS_QC_SOURCE_SEQUENCE_LIST_SIZE = SRF.createReportItemType(
            "qiagen.ngsqcsourcesequencelistsize",
            "Ngs Qc sequence list size",
            "Type: Integer"
            );
    /**
     * Long leaves room for totals beyond the Integer range of the list-size item. For example,
     * 3,000,000,000 sequences fits here but would overflow an Integer.
     */
    public static final SampleReportItemType NGS_QC_TOTAL_SEQ_COUNT = SRF.createReportItemType(
            "qiagen.ngsqctotalseqcount",
            "Ngs Qc total seq count",
            "Type: Long"
            );
    
    /**
     * The label speaks of a list name and its size, and the declared type is String[][]. Both
     * parts of each row are held as strings, so a numeric size has to be parsed by whoever reads
     * it.
     */
    public static final SampleReportItemType NGS_QC_SEQ_LIST_NAME_SIZE = SRF.createReportItemType(
            "qiagen.ngsqcseqlistnamesize",
            "Ngs Qc Sequence list name and size",
            "Type: String[][]"  
            );
    
    /**
     * The key and label use the spelling shown here, which differs from the constant name. Code
     * that matches on the key string must use the key as written, not a form built from the
     * constant name. The value is a single Long.
     */
    public static final SampleReportItemType NGS_QC_CUM_SEQ_LENGTHS_IN_INPUT_SEQ_LISTS = SRF.createReportItemType(
            "qiagen.ngsqccomseqlengthsininputseqlists",
            "Ngs QC com seq lengths in input seq lists",
            "Type: Long"  
            
    );
    
    /**
     * A single Integer limit on sequence length. Nothing in this class ties it to the length
     * distribution that follows, so keeping the two consistent is up to the code that fills them.
     */
    public static final SampleReportItemType NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH = SRF.createReportItemType(
            "qiagen.ngsqcmaxconsideredseqlength",
            "Max considered sequence length",
            "Type: Integer"  
            );
    
    /**
     * First of many IndexedCounts items. Because they share one value type, only the key and
     * constant identify which distribution a stored value belongs to.
     */
    public static final SampleReportItemType NGS_QC_SEQUENCE_LENGTH_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcseqlengthdist",
            "Sequence length distribution",
            "Type: IndexedCounts"  
            );
    
    /**
     * A per-sequence GC percentage distribution held as IndexedCounts. Its closing parenthesis and
     * indentation differ from the neighbouring declarations, but the three arguments follow the
     * same pattern.
     */
    public static final SampleReportItemType NGS_QC_SEQ_WISE_GC_PERCENT_DISTRIBUTION = SRF.createReportItemType(
           "qiagen.ngsqcseqwisegcpercentdistribution",
           "Ngs Qc Sequence wise GC percent distribution",
           "Type: IndexedCounts"
    );
    
    /**
     * A single Long total rather than a distribution. The per-sequence N percentage distribution
     * is stored separately in the next item.
     */
    public static final SampleReportItemType NGS_QC_TOTAL_N_COUNT = SRF.createReportItemType(
            "qiagen.ngsqctotalncount",
            "Ngs Qc Total N count",
            "Type: Long"
            );
    
    /**
     * Per-sequence N percentage counts, kept apart from the per-base N distribution further down,
     * which has a different key and label.
     */
    public static final SampleReportItemType NGS_QC_SEQ_WISE_N_PERCENT_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcseqwisenpercentdistribution",
            "Ngs Qc Sequence wise N percent distribution",
            "Type: IndexedCounts"
            );
    
    /**
     * A quality coverage distribution as IndexedCounts. Its key differs from the base coverage
     * item below only in the word quality versus base.
     */
    public static final SampleReportItemType NGS_QC_QUALITY_COVERAGE_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcqualitycoveragedistribution",
            "Ngs Qc Quality coverage distribution",
            "Type: IndexedCounts"
            );  
    
    /**
     * A per-sequence quality distribution as a single IndexedCounts. Per-base quality is declared
     * further down as a List of IndexedCounts.
     */
    public static final SampleReportItemType NGS_QC_SEQ_QUALITY_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcseqqualitydistribution",
            "Ngs Qc Seq quality distribution",
            "Type: IndexedCounts"
            );  
    
    /**
     * A base coverage distribution as IndexedCounts; see the quality coverage item above for the
     * key that differs only in one word.
     */
    public static final SampleReportItemType NGS_QC_BASE_COVERAGE_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcbasecoveragedistribution",
            "Ngs Qc Base coverage distribution",
            "Type: IndexedCounts"
            );  
    
    /**
     * Start of the per-base composition items, one each for adenine, thymine, cytosine, guanine
     * and N, plus a GC item: six items in all. Each is a separate IndexedCounts entry, so a reader
     * wanting the full composition reads all six keys.
     */
    public static final SampleReportItemType NGS_QC_BASE_WISE_ADENINE_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcbasewiseadeninedistribution",
            "Ngs Qc Base wise adenine distribution",
            "Type: IndexedCounts"
            );  
    
    /**
     * Thymine counterpart of the adenine item, with the same value type and key pattern.
     */
    public static final SampleReportItemType NGS_QC_BASE_WISE_THYMINE_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcbasewisethyminedistribution",
            "Ngs Qc Base wise thymine distribution",
            "Type: IndexedCounts"
            );  

    /**
     * Cytosine counterpart in the per-base composition group.
     */
    public static final SampleReportItemType NGS_QC_BASE_WISE_CYTOSINE_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcbasewisecytosinedistribution",
            "Ngs Qc Base wise cytosine distribution",
            "Type: IndexedCounts"
            );  
    
    /**
     * Guanine counterpart in the per-base composition group.
     */
    public static final SampleReportItemType NGS_QC_BASE_WISE_GUANINE_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcbasewiseguaninedistribution",
            "Ngs Qc Base wise guanine distribution",
            "Type: IndexedCounts"
            );  
    
    /**
     * Per-base N distribution, distinct from the per-sequence N percentage item above.
     */
    public static final SampleReportItemType NGS_QC_BASE_WISE_N_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcbasewisendistribution",
            "Ngs Qc Base wise N distribution",
            "Type: IndexedCounts"
            );  
   
    /**
     * A combined GC item beside the four single-base items. It is stored on its own, so it is not
     * computed here from the cytosine and guanine items.
     */
    public static final SampleReportItemType NGS_QC_BASE_WISE_GC_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcbasewisegcdistribution",
            "Ngs Qc Base wise gc distribution",
            "Type: IndexedCounts"
            );  
    
    /**
     * The only QC item declared as List<IndexedCounts>; every other distribution here is a single
     * IndexedCounts. A reader must therefore expect a list, one IndexedCounts per element, when
     * reading this key.
     */
    public static final SampleReportItemType NGS_QC_BASE_QUALITY_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcbasequalitydistribution",
            "Ngs Qc Base quality distribution",
            "Type: List<IndexedCounts>"
            );  
    
    /**
     * A Boolean flag declared beside the k-mer entry and coverage items. This class does not link
     * it to them, so any rule that the entries exist only when the flag is true lives in the code
     * that writes them.
     */
    public static final SampleReportItemType NGS_QC_KMER_ANALYSIS_AVAILABLE = SRF.createReportItemType(
            "qiagen.ngsqckmeranalysisavailable",
            "Ngs Qc Kmer analysis available",
            "Type: Boolean"
            );  
    /**
     * The key and label spell entrys exactly as shown, and string matching must use that spelling.
     * The value is a List of KmerAnalysisEntry objects.
     */
    public static final SampleReportItemType NGS_QC_KMER_ANALYSIS_ENTRYS = SRF.createReportItemType(
            "qiagen.ngsqckmeranalysisentrys",
            "Ngs Qc Kmer analysis entrys",
            "Type: List<KmerAnalysisEntry>"
            );  
    /**
     * A k-mer coverage distribution as IndexedCounts, independent of the entry list above.
     */
    public static final SampleReportItemType NGS_QC_KMER_COVERAGE_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqckmercoveragedistribution",
            "Ngs Qc Kmer coverage distribution",
            "Type: IndexedCounts"
            );  

    /**
     * The key and label spell avaliable exactly as shown; a lookup by key string has to use it
     * unchanged. The value is a Boolean, like the k-mer flag.
     */
    public static final SampleReportItemType NGS_QC_DUPL_SEQ_ANALYSIS_AVAILABLE = SRF.createReportItemType(
            "qiagen.ngsqcduplseqanalysisavaliable",
            "Ngs Qc Dupl seq analysis avaliable",
            "Type: Boolean"
            );
    /**
     * The duplication count distribution as IndexedCounts. Like the k-mer items, it sits next to a
     * Boolean availability flag that this class does not enforce.
     */
    public static final SampleReportItemType NGS_QC_DUPLICATION_COUNT_DISTRIBUTION = SRF.createReportItemType(
            "qiagen.ngsqcduplicationcountdistribution",
            "Ngs Qc Duplication count distribution",
            "Type: IndexedCounts"
            );

    /*
     * Used by RNA-Seq
     */

    public static final SampleReportItemType RNA_SEQ_TOTAL_READS = SRF.createReportItemType(
            "qiagen.rna_seq_total_reads",
            "Total reads",
            "The total number of reads"
    );
    /**
     * From here the descriptions state meaning rather than a Java type, so the stored type of
     * these RNA-Seq items cannot be read from this declaration. The keys also switch to
     * underscores between words.
     */
    public static final SampleReportItemType RNA_SEQ_SINGLE_MAPPED_PERCENT = SRF.createReportItemType(
            "qiagen.rna_seq_single_mapped_percent",
            "Single, mapped %",
            "The percentage of reads that are single and mapped"
    );
    /**
     * One of four single or paired mapping percentages declared together. This declaration does
     * not fix whether the value is a 0-to-100 percentage or a fraction.
     */
    public static final SampleReportItemType RNA_SEQ_NOT_MAPPED_SINGLE_PERCENT = SRF.createReportItemType(
            "qiagen.rna_seq_not_mapped_single_percent",
            "Single, unmapped %",
            "The percentage of reads that are single and not mapped"
    );
    /**
     * Counts paired reads mapped as pairs, separate from the broken-pair and not-mapped paired
     * items that follow.
     */
    public static final SampleReportItemType RNA_SEQ_MAPPED_PAIRED_PERCENT = SRF.createReportItemType(
            "qiagen.rna_seq_mapped_paired_percent",
            "Paired, mapped as paired %",
            "The percentage of reads that are paired and mapped as pairs"
    );
    /**
     * Paired reads mapped as broken pairs. It shares the percentage wording of its neighbours but
     * has its own key.
     */
    public static final SampleReportItemType RNA_SEQ_BROKEN_PAIR_PERCENT = SRF.createReportItemType(
            "qiagen.rna_seq_broken_pair_percent",
            "Paired, mapped as broken pairs %",
            "The percentage of reads that are paired and were mapped as broken pairs"
    );
    /**
     * Last of the single and paired mapping percentages. This class does not require them to add
     * up to any total.
     */
    public static final SampleReportItemType RNA_SEQ_NOT_MAPPED_PAIRED_PERCENT = SRF.createReportItemType(
            "qiagen.rna_seq_not_mapped_paired_percent",
            "Paired, not mapped %",
            "The percentage of reads that were paired and could not be mapped"
    );
    /**
     * The key says total_mapped_to_genes while the constant says FRAGMENTS; code matching on the
     * string must use the key as written. The label and description refer to fragments mapping to
     * genes.
     */
    public static final SampleReportItemType RNA_SEQ_FRAGMENTS_MAPPED_TO_GENES_PERCENT = SRF.createReportItemType(
            "qiagen.rna_seq_total_mapped_to_genes_percent",
            "Total mapped to genes %",
            "The percentage of counted fragments mapping to genes"
    );
    /**
     * The label's closing quote is followed by a space before the comma, which is just Java
     * whitespace and does not change the string.
     */
    public static final SampleReportItemType RNA_SEQ_INTERGENIC_PERCENT = SRF.createReportItemType(
            "qiagen.rna_seq_intergenic_percent",
            "Total intergenic %" ,
            "The percentage of counted fragments mapping to intergenic regions"
    );
    /**
     * The description marks the value as descriptive text about the counting scheme rather than a
     * number, unlike the surrounding percentages.
     */
    public static final SampleReportItemType RNA_SEQ_FRAGMENT_COUNTING_SCHEME_TEXT = SRF.createReportItemType(
            "qiagen.rna_seq_counting_scheme_text",
            "Fragment counting scheme information",
            "The text that describes the fragment counting scheme"
    ); 
    /**
     * A count of spike-in sequences, paired with the detected count that follows. No relation
     * between the two is checked here.
     */
    public static final SampleReportItemType RNA_SEQ_NUMBER_OF_SPIKE_INS = SRF.createReportItemType(
            "qiagen.rna_seq_number_of_spike_ins",
            "Number of spike-ins",
            "The number of spike-in sequences"
    ); 
    /**
     * Number of spike-ins detected. It has its own key, separate from the total count above.
     */
    public static final SampleReportItemType RNA_SEQ_DETECTED_SPIKE_INS = SRF.createReportItemType(
            "qiagen.rna_seq_detected_spike_ins",
            "Number of detected spike-ins",
            "The number of detected spike-in sequences"
    ); 
    /**
     * A single correlation coefficient for spike-in plots. Its range and type are not stated in
     * this declaration.
     */
    public static final SampleReportItemType RNA_SEQ_SPIKE_IN_COEFFICIENT_OF_CORRELATION = SRF.createReportItemType(
            "qiagen.rna_seq_spike_in_coefficient_of_correlation",
            "Coefficient of correlation",
            "Coefficient of correlation for spike-in plots"
    ); 
    /**
     * A read count, set beside the percentage item that follows. This class keeps both as separate
     * items rather than deriving one from the other.
     */
    public static final SampleReportItemType RNA_SEQ_READS_MAPPED_TO_SPIKE_INS = SRF.createReportItemType(
            "qiagen.rna_seq_reads_mapped_to_spike_ins",
            "Reads mapped to spike-ins",
            "The number of reads mapped to spike-ins"
    ); 
    /**
     * A percentage counterpart to the read count above. Its label starts with a percent sign
     * rather than ending with one like the earlier labels.
     */
    public static final SampleReportItemType RNA_SEQ_PERCENT_READS_MAPPED_TO_SPIKE_INS = SRF.createReportItemType(
            "qiagen.rna_seq_percent_reads_mapped_to_spike_ins",
            "% of reads mapping to spike-ins",
            "The percentage of reads mapping to spike-ins"
    ); 
    /**
     * The key contains read_spike_in, while the constant name omits READ. Matching on the string
     * must use the key exactly.
     */
    public static final SampleReportItemType RNA_SEQ_SPIKE_IN_LOWER_LIMIT_OF_DETECTION = SRF.createReportItemType(
            "qiagen.rna_seq_read_spike_in_lower_limit_of_detection",
            "Lower limit of detection",
            "The lower limit of detection, as established using spike-in data"
    ); 
    /**
     * The key says distribution, and the description says the values are fractions, unlike the
     * percentage items around it. A quarter of reads would therefore appear as 0.25, not 25.
     */
    public static final SampleReportItemType RNA_SEQ_BIOTYPES_FRACTIONS = SRF.createReportItemType(
            "qiagen.rna_seq_biotypes_distribution",
            "Distribution of biotypes",  
            "The distribution over biotypes, as fractions"
    ); 
    /**
     * Stores the strandedness parameter value chosen for the algorithm, as the description states.
     * This is a setting rather than a measured result.
     */
    public static final SampleReportItemType RNA_SEQ_STRANDEDNESS_OPTION = SRF.createReportItemType(
            "qiagen.rna_seq_strandedness_option",
            "Strandedness option",  
            "The value of the strandedness parameter chosen for the RNA-Seq algo"
    ); 
    /**
     * Forward-direction percentage, declared alongside a reverse-direction counterpart under its
     * own key.
     */
    public static final SampleReportItemType RNA_SEQ_FORWARD_MAPPING_PERCENTAGE = SRF.createReportItemType(
            "qiagen.rna_seq_forward_mapping_percentage",
            "Forward mapping percentage",  
            "The percentage of reads mapping in the forward direction"
    ); 
    /**
     * Reverse-direction counterpart of the forward mapping percentage above.
     */
    public static final SampleReportItemType RNA_SEQ_REVERSE_MAPPING_PERCENTAGE = SRF.createReportItemType(
            "qiagen.rna_seq_reverse_mapping_percentage",
            "Reverse mapping percentage",  
            "The percentage of reads mapping in the reverse direction"
    ); 
    /**
     * A number of ignored reads. The counted reads and the ignored percentage follow as separate
     * items, and this class does not relate the three.
     */
    public static final SampleReportItemType RNA_SEQ_STRANDEDNESS_IGNORED_READS = SRF.createReportItemType(
            "qiagen.rna_seq_strandedness_ignored_reads",
            "Reads ignored",  
            "The number of reads ignored due to having the incorrect strandedness"
    ); 
    /**
     * The number of reads whose strand could be inferred. Its label reads as known strand rather
     * than counted.
     */
    public static final SampleReportItemType RNA_SEQ_STRANDEDNESS_COUNTED_READS = SRF.createReportItemType(
            "qiagen.rna_seq_strandedness_counted_reads",
            "Reads with known strand",  
            "The number of reads for which strandedness could be inferred"
    ); 
    /**
     * A percentage of ignored reads, kept as its own item instead of being derived here from the
     * two counts above.
     */
    public static final SampleReportItemType RNA_SEQ_STRANDEDNESS_IGNORED_READS_PERCENTAGE = SRF.createReportItemType(
            "qiagen.rna_seq_strandedness_ignored_reads_percentage",
            "Reads ignored, %",  
            "The percentage of reads ignored due to having the incorrect strandedness"
    ); 
    /**
     * The 10,000 bp threshold appears only as text in the label and description. Changing the
     * cutoff used elsewhere would not update these strings.
     */
    public static final SampleReportItemType RNA_SEQ_LENGTH_COVERAGE_PERCENTAGE_MAPPING_TO_VERY_LONG = SRF.createReportItemType(
            "qiagen.rna_seq_percentage_mapping_to_very_long",
            "% of reads mapping to features that are longer than 10,000 bp",  
            "The percentage of reads mapping to features that are longer than 10,000 bp"
    ); 
    /**
     * The description bounds the value between -100 and 100. The label and description use
     * typographic apostrophes, so any code comparing these strings must use the same characters.
     */
    public static final SampleReportItemType RNA_SEQ_LENGTH_COVERAGE_BIAS_VALUE = SRF.createReportItemType(
            "qiagen.rna_seq_length_coverage_bias_value",
            "Difference between average 3’ and 5’ normalized counts",  
            "Difference between average 3’ and 5’ normalized counts. A value between -100 and 100."
    ); 
    /**
     * The percentage of proper paired reads that may contain read-through adapter sequence, as the
     * description states.
     */
    public static final SampleReportItemType RNA_SEQ_READ_THROUGH_ADAPTERS_PERCENT = SRF.createReportItemType(
            "qiagen.rna_seq_read_through_adapters_percent",
            "% read-through adapters",
            "The percentage of proper paired reads mapped with possible read-through adapter contamination"
    ); 

	/**
	 * The value is declared as a Map from String to String. Any structured cell content must be
	 * encoded as text by whoever fills it.
	 */
	public static final SampleReportItemType GENERAL_CLC_TABULAR = SRF.createReportItemType(
			"qiagen.generalclctabular",
			"GeneralClcTabular",
			"Type: Map<String, String>"
	);            
	/**
	 * Holds a single URL object, as its description states, rather than a list.
	 */
	public static final SampleReportItemType CLC_URL = SRF.createReportItemType(
			"qiagen.clcurl",
			"Clc Url",
			"Used to store a single CLC url. Type: ClcUrl"
	);            

	//// Used by VariantTrackReportAlgo

	public static final SampleReportItemType VARIANT_TRACK = SRF.createReportItemType(
			"qiagen.varianttrack",
			"Variant track", 
			"Type: ClcObjectUrlDataItem"
	);     
	/**
	 * The first of two models declared with the same TypedClcTableModel type. Only the key and
	 * constant separate them.
	 */
	public static final SampleReportItemType VTR_MODEL_1 = SRF.createReportItemType(
			"qiagen.vtrmodel1",
			"First model form the VariantTrackReportAlgo",  
			"Type: TypedClcTableModel"
	);     
	/**
	 * The second model counterpart. It has the same type as the first, under a distinct key ending
	 * in 2.
	 */
	public static final SampleReportItemType VTR_MODEL_2 = SRF.createReportItemType(
			"qiagen.vtrmodel2",
			"Second model form the VariantTrackReportAlgo",  
			"Type: TypedClcTableModel"
	);     
	/**
	 * Messages stored as a String array.
	 */
	public static final SampleReportItemType VTR_MESSAGES = SRF.createReportItemType(
			"qiagen.vtrmessages",
			"Messages form the VariantTrackReportAlgo", 
			"Type: String[]"
	);     
	/**
	 * The value is a Triple of a List of double arrays, a double array and a String. Readers must
	 * unpack it with those exact element types.
	 */
	public static final SampleReportItemType VTR_TRAVERSAL_RESULT1 = SRF.createReportItemType(
			"qiagen.vtrtraversalresult1",
			"Table traversal result 1 form the VariantTrackReportAlgo", 
			"Type: Triple<List<double[]>, double[], String>"

	);     
	/**
	 * Differs from the first traversal result in its last two Triple elements: a String and then a
	 * long array. A reader must not cast both results the same way.
	 */
	public static final SampleReportItemType VTR_TRAVERSAL_RESULT2 = SRF.createReportItemType(
			"qiagen.vtrtraversalresult2",
			"Table traversal result 2 form the VariantTrackReportAlgo", 
			"Type: Triple<List<double[]>, String, long[]>"
	);     
	/**
	 * A Map from String names to double arrays. The keys of that inner map are not fixed by this
	 * class.
	 */
	public static final SampleReportItemType VTR_COUNT_COVERAGE_QUALITY = SRF.createReportItemType(
			"qiagen.vtrcountcoveragequality",
			"Count, coverage and quality data form the VariantTrackReportAlgo",
			"Type: Map<String, double[]>"
	);   
	/**
	 * Same declared Map type as the count, coverage and quality item above. Only the item key
	 * tells the two apart.
	 */
	public static final SampleReportItemType VTR_DELETION_INSERTION_MNV = SRF.createReportItemType(
			"qiagen.vtrdeletioninsertionmnv",
			"Deletion, insertion and Mnv x data form the VariantTrackReportAlgo",
			"Type: Map<String, double[]>"
	);   
	/**
	 * A cumulative counterpart held as Map<String, Long>. Its values are single longs, not the
	 * double arrays of the item above.
	 */
	public static final SampleReportItemType VTR_CUMULATIVE_DELETION_INSERTION_MNV = SRF.createReportItemType(
			"qiagen.vtrcumulativedeletioninsertionmnv",
			"Cumulative deletion, insertion and Mnv x data form the VariantTrackReportAlgo", 
			"Type: Map<String, Long>"

	);   
	/**
	 * The transition and transversion counts are kept together in one long array. The layout of
	 * that array is not fixed by this declaration.
	 */
	public static final SampleReportItemType VTR_TRANSITION_TRANSVERSION = SRF.createReportItemType(
			"qiagen.vtrtransitiontransversion",
			"The transition and transversion count form the VariantTrackReportAlgo",
			"Type: long[]"
	);     

	//// Used by AnnotationTrackToolsAlgo

	public static final SampleReportItemType ATR_LENGTH_AMOUNT_TYPE = SRF.createReportItemType(
			"qiagen.atr.featurelength_and_amount_and_type",
			"The cumulative feature length, the amount of features and the feature type form AnnotationTrackToolsAlgo",
			"Type: Triple<Long, Integer, FeatureTrackType>"
	);  

    /**
     * Here the second argument is a full sentence rather than a short label. The value is a Map
     * from String to Serializable, so each entry may hold a different type, and readers must check
     * or cast per key.
     */
    public static final SampleReportItemType GENE_COVERAGE_INFORMATION = SRF.createReportItemType(
            "qiagen.gene_coverage_information",
            "A map with descriptive keys. built using GeneCoverageInformationAlgo.ReportData",
            "Type: Map<String, Serializable>"
    );

	/**
	 * Uses the same declared value type as the variant track item above, under its own key.
	 */
	public static final SampleReportItemType TRACK_LIST_URL = SRF.createReportItemType(
			"qiagen.tracklisturl",
			"Track list url", 
			"Type: ClcObjectUrlDataItem"
	);

	/**
	 * The key carries an scs segment. Per the label, the map keys are the ids targetRegions and
	 * variantsOfInterest, and each maps to an input element name as a String.
	 */
	public static final SampleReportItemType SCS_INPUT_NAMES = SRF.createReportItemType(
			"qiagen.scs.maps_of_id_to_elementname",
			"A Map of ids to input element names. Ids are 'targetRegions' and 'variantsOfInterest'",
			"Type: Map<String, String>"
	);

    /**
     * The value is declared as a tabular data item type, not a plain Map like the general tabular
     * item above.
     */
    public static final SampleReportItemType PATHSEEK_MAPPING_TO_REF = SRF.createReportItemType(
            "qiagen.pathseekmappingtoref",
            "Pathseek mapping to reference",
            "Type: GeneralClcTabularDataItem"
    );
}
