/*
 * Holds fixed display strings for SRA-related fields, each routed through forDisplay when the
 * class initializes.
 */
package com.zalvevio.genomics.base.sra;

public class SraCaptions {
	/**
	 * Returns its argument unchanged; every constant below passes through it, so changing this
	 * method changes all captions at once.
	 */
	public static String forDisplay(String s) {
		return s;
	}
	
	/**
	 * Each caption is computed once when the class loads, so forDisplay runs a single time per
	 * constant rather than on each use.
	 */
	public static final String RUN_ACCESSION = forDisplay("Run accession");
	public static final String EXPERIMENT_ACCESSION = forDisplay("Experiment accession");
	public static final String STUDY_ACCESSION = forDisplay("Study accession");
	public static final String SAMPLE_ACCESSION = forDisplay("Sample accession");
	public static final String SCIENTIFIC_NAME = forDisplay("Scientific name");
	public static final String DOWNLOAD_SIZE = forDisplay("Download size (MB)");
	public static final String DISK_SIZE = forDisplay("Estimated final size (MB)");
	public static final String BIOLOGICAL_READS = forDisplay("Biological reads");
	public static final String TECHNICAL_READS = forDisplay("Technical reads");
	public static final String AVERAGE_LENGTH = forDisplay("Average length");
	public static final String SPOTS = forDisplay("Spots");
	public static final String INSERT_SIZE = forDisplay("Insert size");
	public static final String INSERT_DEVIATION = forDisplay("Insert deviation");
	public static final String PUBMED = forDisplay("PubMed");
	public static final String TITLE = forDisplay("Title");
	public static final String PAIRED = forDisplay("Paired");
	public static final String MINIMUM_DISTANCE = forDisplay("Min distance");
	public static final String MAXIMUM_DISTANCE = forDisplay("Max distance");
	public static final String READS_AVAILABLE = forDisplay("Reads available");
	public static final String IMPORT_READ_STRUCTURE = forDisplay("Import read structure");
	public static final String PAIRED_ORIENTATION = forDisplay("Paired orientation");
	public static final String READ_ORIENTATION = forDisplay("Read orientation");

}
