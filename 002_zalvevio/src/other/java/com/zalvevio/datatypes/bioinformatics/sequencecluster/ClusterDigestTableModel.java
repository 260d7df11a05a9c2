/*
 * Exposes a ClusterDigestSource as a typed table, with one row per digest and one column per
 * DigestColumn constant. Each column index equals the constant's ordinal. Every cell fetches its
 * row's digest from the source and reads one value from it. De novo results hide the trailing
 * reference columns and reword some descriptions for contigs.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;

class ClusterDigestTableModel implements TypedClcTableModel {

    /**
     * Queried on every call with nothing cached, so row and column counts follow the source's
     * current state.
     */
    private final ClusterDigestSource data;

    /**
     * Each constant supplies a header label, a cell class, a secondary-data flag, a value read
     * from a ClusterDigest, and a description that may depend on de novo mode. Declaration order
     * matters: ordinals are column indices, and every constant from REFERENCE_NAME onward is
     * dropped for de novo results.
     */
    enum DigestColumn {

        NAME("Name", String.class, false) {
            @Override
            Object getValue(ClusterDigest digest) {
                return digest.name;
            }

            @Override
            String getDescription(boolean isDeNovo) {
                return isDeNovo ? "Name of contig" : "Name of read-mapping";
            }
        },


        CONSENSUS_LENGTH("Consensus length", Integer.class, false) {
            @Override
            Object getValue(ClusterDigest digest) {
                return digest.getConsensusLength();
            }

            @Override
            String getDescription(boolean isDeNovo) {
                return isDeNovo ? "Length of contig sequence" : "Length of consensus sequence";
            }
        },


        READS("Total read count", Long.class, false) {
            @Override
            Object getValue(ClusterDigest digest) {
                return digest.readCount;
            }

            @Override
            String getDescription(boolean isDeNovo) {
                return "Total number of reads";
            }
        },

        SINGLE_READS("Single reads", Long.class, true) {
            @Override
            Object getValue(ClusterDigest digest) {
                // Counts reads not in a pair as the total minus two per paired match; 2L keeps the
                // product in long. Example: readCount 10 and pairedMatchCount 3 give 10 - 6 = 4.
                return digest.readCount - 2L * digest.pairedMatchCount;
            }

            @Override
            String getDescription(boolean isDeNovo) {
                return "Total number of single reads";
            }
        },

        PAIRED_READS("Reads in pairs", Long.class, true) {
            @Override
            Object getValue(ClusterDigest digest) {
                // Each paired match counts as two reads, so pairedMatchCount 3 gives 6; added to
                // SINGLE_READS this returns readCount.
                return 2L * digest.pairedMatchCount;
            }

            @Override
            String getDescription(boolean isDeNovo) {
                return "Total number of reads in pairs";
            }
        },

        AVERAGE_COVERAGE("Average coverage", Double.class, false) {
            @Override
            Object getValue(ClusterDigest digest) {
                return digest.averageCoverage;
            }

            @Override
            String getDescription(boolean isDeNovo) {
                return "Average read coverage of the " + (isDeNovo ? "contig" : "reference") + " sequence";
            }
        },

        REFERENCE_NAME("Reference sequence", String.class, false) {
            @Override
            Object getValue(ClusterDigest digest) {
                return digest.referenceName;
            }

            @Override
            String getDescription(boolean isDeNovo) {
                return "Name of the reference sequence";
            }
        },

        REFERENCE_LENGTH("Reference length", Integer.class, false) {
            @Override
            Object getValue(ClusterDigest digest) {
                return digest.mainLength;
            }

            @Override
            String getDescription(boolean isDeNovo) {
                return "Length of the reference sequence";
            }
        },

        REFERENCE_COMMON("Reference common name", String.class, true) {
            @Override
            Object getValue(ClusterDigest digest) {
                return digest.referenceSpeciesCommon;
            }

            @Override
            String getDescription(boolean isDeNovo) {
                return "Common name of the reference sequence species";
            }
        },

        REFERENCE_LATIN("Reference Latin name", String.class, true) {
            @Override
            Object getValue(ClusterDigest digest) {
                return digest.referenceSpeciesLatin;
            }

            @Override
            String getDescription(boolean isDeNovo) {
                return "Latin name of the reference sequence species";
            }
        };

        final String label;
        final Class<?> valueClass;
        /**
         * Returned by containsSecondaryData; it is true for the single and paired read counts and
         * for both species names.
         */
        final boolean secondary;

        DigestColumn(String label, Class<?> valueClass, boolean secondary) {
            this.label = label;
            this.valueClass = valueClass;
            this.secondary = secondary;
        }

        abstract String getDescription(boolean isDeNovo);

        abstract Object getValue(ClusterDigest digest);

        /**
         * Fetches the row's digest from the source on every call, so the source is asked once per
         * cell read.
         */
        final Object valueAt(ClusterDigestSource source, int row) {
            return getValue(source.getDigest(row));
        }

        // De novo results have no reference columns, which start at REFERENCE_NAME.
        static int columnCount(ClusterDigestSource data) {
            // With the current order REFERENCE_NAME has ordinal 6, so de novo tables show the
            // first 6 columns and all other tables show all 10.
            return data.isDeNovoResult() ? REFERENCE_NAME.ordinal() : DigestColumn.values().length;
        }

        /**
         * Ignores data and maps the index straight to the constant with that ordinal; an index
         * outside 0..9 throws ArrayIndexOutOfBoundsException.
         */
        static DigestColumn columnAt(ClusterDigestSource data, int columnIndex) {
            return DigestColumn.values()[columnIndex];
        }
    }

    public ClusterDigestTableModel(ClusterDigestSource source) {
        data = source;
    }

    @Override
    public int getColumnCount() {
        return DigestColumn.columnCount(data);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return DigestColumn.columnAt(data, columnIndex).label;
    }

    @Override
    public String getColumnDescription(int columnIndex) {
        // Passes de novo mode so that NAME, CONSENSUS_LENGTH and AVERAGE_COVERAGE can word their
        // text for contigs.
        return DigestColumn.columnAt(data, columnIndex).getDescription(data.isDeNovoResult());
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return DigestColumn.columnAt(data, columnIndex).valueClass;
    }

    @Override
    public String getHeaderText() {
        return null;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return DigestColumn.columnAt(data, columnIndex).valueAt(data, rowIndex);
    }

    @Override
    public boolean containsSecondaryData(int columnIndex) {
        // Secondary columns are SINGLE_READS, PAIRED_READS, REFERENCE_COMMON and REFERENCE_LATIN;
        // all others return false.
        return DigestColumn.columnAt(data, columnIndex).secondary;
    }
}
