/*
 * Read-only contract that a fusion plot draws from. It supplies gene and chromosome names for the
 * five-prime and three-prime partners, exon counts, per-exon labels and flags, and read counts for
 * links between exon pairs.
 */
package com.zalvevio.genomics.base.algo.fusion.report;

import java.util.List;

public interface FusionPlotDataProvider
{
	String getFivePrimeGeneName();

	String getThreePrimeGeneName();

	String getFivePrimeChromosomeName();

	String getThreePrimeChromosomeName();

	int getNumberOfFivePrimeExons();

	int getNumberOfThreePrimeExons();

	int getMainFivePrimeFusionExon();

	int getMainThreePrimeFusionExon();

	String getExonStartLabel(int exonNumber, boolean fivePrime);

	String getExonEndLabel(int exonNumber, boolean fivePrime);

	String getExonLabel(int exonNumber, boolean fivePrime);

	boolean hasInternalAcceptor(int exonNumber, boolean fivePrime);

	boolean hasInternalDonor(int exonNumber, boolean fivePrime);

	/**
	 * Connection queries name both ends as an exon number plus a five-prime flag, the same pairing
	 * that ExonConnection stores.
	 */
	String getExonConnectionCountLabel(int exonNumber1, boolean fivePrime1, int exonNumber2, boolean fivePrime2);

	boolean isCanonicalExon(int exonNumber, boolean fivePrime);

	boolean isCanonicalExonConnection(int exonNumber1, boolean fivePrime1, int exonNumber2, boolean fivePrime2);

	int getExonConnectionCount(int exonNumber1, boolean fivePrime1, int exonNumber2, boolean fivePrime2);

	List<ExonConnection> getExonConnections();

	int getMaxConnectionCount();
}
