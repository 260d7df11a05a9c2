/*
 * Shows cluster digests, one row per digest in the container, as a typed table whose columns are
 * ClusterColumn constants. Each constant holds its label, value class and secondary-data flag, and
 * knows how to read its value from a digest. The model hands every call to ClusterColumn, which
 * looks columns up by position, so column order follows the enum's declaration order. Whether the
 * container is a de novo result decides both how many columns are shown and how some of them are
 * described.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;

class ClusterDigestTableModel implements TypedClcTableModel {
    /**
     * The model keeps no copy; row count and each cell are read from the container on every call.
     */
    private final ClusterContainer result;

    public ClusterDigestTableModel(ClusterContainer result) {
        this.result = result;
    }

    @Override
    public int getColumnCount() {
        return ClusterColumn.columnCount(this.result);
    }

    @Override
    public String getColumnName(int col) {
        return ClusterColumn.columnAt(this.result, col).label;
    }

    @Override
    public String getColumnDescription(int col) {
        ClusterColumn column = ClusterColumn.columnAt(this.result, col);
        // For example, NAME reads "Name of contig" for a de novo result and "Name of read-mapping"
        // otherwise.
        return column.getDescription(this.result.isDeNovoResult());
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return ClusterColumn.columnAt(this.result, col).valueClass;
    }

    @Override
    public String getHeaderText() {
        return null;
    }

    @Override
    public int getRowCount() {
        return this.result.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Each cell fetches its digest again and reads one field from it; nothing is cached.
        return ClusterColumn.columnAt(this.result, col).valueFor(this.result, row);
    }

    @Override
    public boolean containsSecondaryData(int col) {
        // Single reads, reads in pairs and both species-name columns are flagged as secondary.
        return ClusterColumn.columnAt(this.result, col).secondaryData;
    }

    /**
     * The four reference columns must stay last, because columnCount cuts the list at
     * REFERENCE_NAME for de novo results.
     */
    static enum ClusterColumn {
        NAME("Name", String.class, false){

            @Override
            Object digestValue(ClusterDigest digest) {
                return digest.name;
            }

            @Override
            String getDescription(boolean deNovoResult) {
                if (deNovoResult) {
                    return "Name of contig";
                }
                return "Name of read-mapping";
            }
        }
        ,
        CONSENSUS_LENGTH("Consensus length", Integer.class, false){

            @Override
            Object digestValue(ClusterDigest digest) {
                return digest.getConsensusLength();
            }

            @Override
            String getDescription(boolean deNovoResult) {
                if (deNovoResult) {
                    return "Length of contig sequence";
                }
                return "Length of consensus sequence";
            }
        }
        ,
        READS("Total read count", Long.class, false){

            @Override
            Object digestValue(ClusterDigest digest) {
                return digest.readCount;
            }

            @Override
            String getDescription(boolean deNovoResult) {
                return "Total number of reads";
            }
        }
        ,
        SINGLE_READS("Single reads", Long.class, true){

            @Override
            Object digestValue(ClusterDigest digest) {
                // Each paired match accounts for two reads, so the single reads are what remains:
                // 1000 reads with 300 paired matches give 400 single reads and 600 reads in pairs.
                // The 2L keeps the product in long arithmetic.
                return digest.readCount - 2L * digest.pairedMatchCount;
            }

            @Override
            String getDescription(boolean deNovoResult) {
                return "Total number of single reads";
            }
        }
        ,
        PAIRED_READS("Reads in pairs", Long.class, true){

            @Override
            Object digestValue(ClusterDigest digest) {
                return 2L * digest.pairedMatchCount;
            }

            @Override
            String getDescription(boolean deNovoResult) {
                return "Total number of reads in pairs";
            }
        }
        ,
        AVERAGE_COVERAGE("Average coverage", Double.class, false){

            @Override
            Object digestValue(ClusterDigest digest) {
                return digest.averageCoverage;
            }

            @Override
            String getDescription(boolean deNovoResult) {
                String itemType = "reference";
                if (deNovoResult) {
                    itemType = "contig";
                }
                return "Average read coverage of the " + itemType + " sequence";
            }
        }
        ,
        REFERENCE_NAME("Reference sequence", String.class, false){

            @Override
            Object digestValue(ClusterDigest digest) {
                return digest.referenceName;
            }

            @Override
            String getDescription(boolean deNovoResult) {
                return "Name of the reference sequence";
            }
        }
        ,
        REFERENCE_LENGTH("Reference length", Integer.class, false){

            @Override
            Object digestValue(ClusterDigest digest) {
                return digest.mainLength;
            }

            @Override
            String getDescription(boolean deNovoResult) {
                return "Length of the reference sequence";
            }
        }
        ,
        REFERENCE_COMMON("Reference common name", String.class, true){

            @Override
            Object digestValue(ClusterDigest digest) {
                return digest.referenceSpeciesCommon;
            }

            @Override
            String getDescription(boolean deNovoResult) {
                return "Common name of the reference sequence species";
            }
        }
        ,
        REFERENCE_LATIN("Reference Latin name", String.class, true){

            @Override
            Object digestValue(ClusterDigest digest) {
                return digest.referenceSpeciesLatin;
            }

            @Override
            String getDescription(boolean deNovoResult) {
                return "Latin name of the reference sequence species";
            }
        };

        /**
         * label supplies getColumnName, valueClass is what getColumnClass reports for values from
         * digestValue, and secondaryData backs containsSecondaryData.
         */
        final String label;
        final Class<?> valueClass;
        final boolean secondaryData;

        private ClusterColumn(String label, Class<?> valueClass, boolean secondaryData) {
            this.label = label;
            this.valueClass = valueClass;
            this.secondaryData = secondaryData;
        }

        abstract String getDescription(boolean deNovoResult);

        abstract Object digestValue(ClusterDigest digest);

        final Object valueFor(ClusterContainer result, int row) {
            // The row goes straight to the container, so valid rows run from 0 to the container's
            // size minus one.
            ClusterDigest digest = result.getDigest(row);
            return this.digestValue(digest);
        }

        // De novo results have no reference, so the reference columns are left out
        static int columnCount(ClusterContainer result) {
            // REFERENCE_NAME has ordinal 6, so a de novo result shows the six columns NAME through
            // AVERAGE_COVERAGE, and any other result shows all ten.
            if (result.isDeNovoResult()) {
                return REFERENCE_NAME.ordinal();
            }
            return ClusterColumn.values().length;
        }

        static ClusterColumn columnAt(ClusterContainer result, int col) {
            // The container is not consulted here. col indexes the full constant array, so indices
            // 6 to 9 still resolve to reference columns for a de novo result, and an index below 0
            // or above 9 throws ArrayIndexOutOfBoundsException.
            return ClusterColumn.values()[col];
        }
    }

}
