/*
 * Shows a SequenceClusterListStatistics as a table with one row per cluster digest and one column
 * per Column constant. Each constant carries its header name, value class and secondary flag, and
 * reads its cell from the digest for the row. The model forwards each column query to the constant
 * whose ordinal matches the column index. For de novo results the column count stops before the
 * reference columns.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;

class SequenceClusterListTableModel implements TypedClcTableModel {


    /**
     * Constant order is part of the table: the column index is the ordinal, and all reference
     * columns come after AVERAGE_COVERAGE so that de novo tables can cut them off with one count.
     */
    enum Column {
	NAME("Name",String.class,false) {
            @Override
	    Object getValueAt(ClusterDigest digest) {
		return digest.name;
	    }
	    @Override
	    String getDescription(boolean isDeNovo) {
		return isDeNovo?"Name of contig":"Name of read-mapping";
	    }
	},
	CONSENSUS_LENGTH("Consensus length",Integer.class,false) {
            @Override
	    Object getValueAt(ClusterDigest digest) {
		return digest.getConsensusLength();
	    }
	    @Override
	    String getDescription(boolean isDeNovo) {
		return isDeNovo?"Length of contig sequence":"Length of consensus sequence";
	    }
	},
	READS("Total read count",Long.class,false) {
            @Override
	    Object getValueAt(ClusterDigest digest) {
		return digest.readCount;
	    }
	    @Override
	    String getDescription(boolean isDeNovo) {
		return "Total number of reads";
	    }
	},
	SINGLE_READS("Single reads",Long.class,true) {
            @Override
	    Object getValueAt(ClusterDigest digest) {
		// Both reads of each pair are subtracted, so 10 reads with 3 paired matches show 10 - 6 =
		// 4 single reads.
		return digest.readCount - 2L * digest.pairedMatchCount;
	    }
	    @Override
	    String getDescription(boolean isDeNovo) {
		return "Total number of single reads";
	    }
	},
	PAIRED_READS("Reads in pairs",Long.class,true) {
            @Override
	    Object getValueAt(ClusterDigest digest) {
		// Each paired match stands for two reads, so 3 paired matches show 6.
		return 2L * digest.pairedMatchCount;
	    }
	    @Override
	    String getDescription(boolean isDeNovo) {
		return "Total number of reads in pairs";
	    }
	},
	AVERAGE_COVERAGE("Average coverage",Double.class,false) {
            @Override
	    Object getValueAt(ClusterDigest digest) {
		return digest.averageCoverage;
	    }
	    @Override
	    String getDescription(boolean isDeNovo) {
		return "Average read coverage of the " + (isDeNovo?"contig":"reference") + " sequence";
	    }
	},
	REFERENCE_NAME("Reference sequence",String.class,false) {
            @Override
	    Object getValueAt(ClusterDigest digest) {
		return digest.referenceName;
	    }
	    @Override
	    String getDescription(boolean isDeNovo) {
		return "Name of the reference sequence";
	    }
	},
	REFERENCE_LENGTH("Reference length",Integer.class,false) {
            @Override
	    Object getValueAt(ClusterDigest digest) {
		return digest.mainLength;
	    }
	    @Override
	    String getDescription(boolean isDeNovo) {
		return "Length of the reference sequence";
	    }
	},
	REFERENCE_COMMON("Reference common name",String.class,true) {
            @Override
	    Object getValueAt(ClusterDigest digest) {
		return digest.referenceSpeciesCommon;
	    }
	    @Override
	    String getDescription(boolean isDeNovo) {
		return "Common name of the reference sequence species";
	    }
	},
	REFERENCE_LATIN("Reference Latin name",String.class,true) {
            @Override
	    Object getValueAt(ClusterDigest digest) {
		return digest.referenceSpeciesLatin;
	    }
	    @Override
	    String getDescription(boolean isDeNovo) {
		return "Latin name of the reference sequence species";
	    }
	};

	final String	name;
	final Class<?>	type;
	final boolean isSecondary;

	Column(String name, Class<?> type, boolean isSecondary) {
	    this.name = name;
	    this.type = type;
	    this.isSecondary = isSecondary;
	}
	/**
	 * The digest is fetched for every cell, which in the statistics implementation first rebuilds
	 * its globals if they are dirty.
	 */
	final Object getValueAt(SequenceClusterListStatistics stats, int row) {
	    return getValueAt(stats.getDigest(row));
	}
	abstract String getDescription(boolean isDeNovo);
	abstract Object getValueAt(ClusterDigest digest);

	static int getColumnCount(SequenceClusterListStatistics stats) {
	    // REFERENCE_NAME has ordinal 6, so de novo tables show columns 0 to 5, NAME through
	    // AVERAGE_COVERAGE, and other tables show all 10.
	    return stats.isDeNovoResult()?REFERENCE_NAME.ordinal():values().length;
	}
	static Column getColumn(SequenceClusterListStatistics stats, int col) {
	    // The column index is used directly as the ordinal; an index past the last constant throws
	    // ArrayIndexOutOfBoundsException.
	    return values()[col];
	}
    }

    private final SequenceClusterListStatistics stats;

    public SequenceClusterListTableModel(SequenceClusterListStatistics stats) {
	this.stats = stats;
    }

    @Override
    public int getColumnCount() {
	return Column.getColumnCount(stats);
    }

    @Override
    public String getColumnName(int col) {
	return Column.getColumn(stats,col).name;
    }

    @Override
    public String getColumnDescription(int col) {
	return Column.getColumn(stats,col).getDescription(stats.isDeNovoResult());
    }

    @Override
    public Class<?> getColumnClass(int col) {
	return Column.getColumn(stats,col).type;
    }

    @Override
    public String getHeaderText() {
	return null;
    }

    @Override
    public int getRowCount() {
	// One row per digest in the statistics' flat list.
	return stats.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
	return Column.getColumn(stats,col).getValueAt(stats,row);
    }

    @Override
    public boolean containsSecondaryData(int col) {
	// True for the single and paired read columns and the two species name columns.
	return Column.getColumn(stats,col).isSecondary;
    }
}
