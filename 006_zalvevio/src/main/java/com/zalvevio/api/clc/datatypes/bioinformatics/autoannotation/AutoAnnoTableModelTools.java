/*
 * Builds four table models over the lists held by an AutoAnnotationObject: hit sequences,
 * annotated result sequences, ORF BLAST outputs and subsequence BLAST outputs. Each model reads
 * the list size and the row element on every call, so the table follows the current list contents.
 * Cells that need a persisted object fetch it at that moment and turn failures into placeholder
 * text instead of throwing. Column names and counts are hard-coded per model and must stay in step
 * with the switch in getValueAt.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Date;

import org.slf4j.Logger;

public class AutoAnnoTableModelTools {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AutoAnnoTableModelTools");
    /**
     * All four models read the list fields of this shared object directly.
     */
    private final AutoAnnotationObject aao;

    public AutoAnnoTableModelTools(AutoAnnotationObject aao) {
        this.aao = aao;
    }

	public RepaintableTableModel createHitSeqTableModel() {
		return new RepaintableTableModel() {
			private static final long serialVersionUID = -8245034662309681177L;

			@Override
			public String getHeaderText() {
				return "Hit Sequences";
			}

			@Override
			public String getColumnName(int i) {
				switch (i) {
					case 0: return "Name";
					case 1: return "Description";
					case 2: return "Organism";
				}
				return "";
			}

			@Override
			public int getColumnCount() {
				return 3;
			}

			@Override
			public int getRowCount() {
				return aao.hitSeqs.size();
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				// The row index goes straight to the list, so a row past its end throws
				// IndexOutOfBoundsException.
				HitSequence hitSeq = aao.hitSeqs.get(rowIndex);
				try {
					// One persistence fetch per cell; a failure is logged and shown as a
					// placeholder.
					Sequence seq = hitSeq.getSeq();
					switch (columnIndex) {
						case 0: return seq.getName();
						case 1: return seq.getDescription();
						case 2: return seq.getLatinName();
					}
				} catch (PersistenceException e) {
					LOGGER.error("", e);
					return "not available in persistence";
				}
				// Reached only for a column index outside 0 to 2.
				return "test";
			}
		};
	}

	public RepaintableTableModel createResultSeqTabelModel() {
		return new RepaintableTableModel() {
			private static final long serialVersionUID = 7393445997658486395L;

			@Override
			public String getHeaderText() {
				return "Annotated Sequences";
			}

			@Override
			public String getColumnName(int i) {
				switch (i) {
					case 0: return "Name";
					case 1: return "Date";
				}
				return "";
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public int getRowCount() {
				return aao.resultSeqs.size();
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				ResultSequence resSeq = aao.resultSeqs.get(rowIndex);
				try {
					switch (columnIndex) {
						case 0: return resSeq.getSeq().getName();
						// The date comes from the reference itself, so this column needs no
						// persistence fetch.
						case 1: return resSeq.getDate();
					}
				} catch (PersistenceException e) {
					LOGGER.error("", e);
					return "not available in persistence";
				}
				return "test";
			}
		};
	}

	public RepaintableTableModel createOrfBosTableModel() {
		return new RepaintableTableModel() {
			private static final long serialVersionUID = 3993627940361765800L;

			@Override
			public String getHeaderText() {
				return "Blast Results for Open Reading Frames";
			}

			@Override
			public String getColumnName(int i) {
				switch (i) {
				case 0: return "RID";
				case 1: return "region";
				case 2: return "length";
				case 3: return "name";
				case 4: return "hits count";
				case 5: return "comment";
				}
				return "";
			}

			@Override
			public int getColumnCount() {
				return 6;
			}

			@Override
			public int getRowCount() {
				return aao.orfBos.size();
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				OrfBlastOutput obo = aao.orfBos.get(rowIndex);
				// Columns 1, 2 and 5 read reference fields without a fetch; columns 0, 3 and 4
				// fetch the BLAST output, and only column 0 logs the failure.
				switch (columnIndex) {
				case 0:
					try {
						return obo.getBo().getRid();
					} catch (PersistenceException e) {
						LOGGER.error("", e);
						return "test";
					}
				case 1: return obo.getOrfRegion().toUserString();
				case 2: return obo.getOrfRegion().getSize();
				case 3:
					try {
						return obo.getBo().getName();
					} catch (PersistenceException e) {
						return "N/A";
					}
				case 4:
					// The flag is checked first, so a run with no hits shows 0 without fetching.
					if (obo.isNoHitsFound()) {
						return 0;
					}
					try {
						// The hit count is taken from the last iteration only.
						return obo.getBo().getLastIteration().getHits().length;
					} catch (PersistenceException e) {
						return "N/A";
					}
				case 5: return obo.getComment();
				}
				return "unknown";
			}
		};
	}

	public RepaintableTableModel createSubSeqBosTabelModel() {
		return new RepaintableTableModel() {
			private static final long serialVersionUID = -6811789075637935889L;

			@Override
			public String getColumnName(int i) {
				switch (i) {
				case 0: return "RID";
				case 1: return "start";
				case 2: return "end";
				case 3: return "length";
				case 4: return "name";
				case 5: return "hits count";
				case 6: return "comment";
				case 7: return "date";
				}
				return "";
			}

			@Override
			public int getColumnCount() {
				return 8;
			}

			@Override
			public String getHeaderText() {
				return "Blast Results for Subsequences";
			}

			@Override
			public int getRowCount() {
				return aao.subSeqBos.size();
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				SubSeqBlastOutput ssbo = aao.subSeqBos.get(rowIndex);
				// This model catches Exception rather than PersistenceException, so any failure
				// while reading a cell becomes a placeholder.
				switch (columnIndex) {
				case 0:
					try {
						return ssbo.getBo().getRid();
					} catch (Exception e) {
						LOGGER.error("", e);
						return "test";
					}
				// Start is shown one-based; with offset 9 and a query length of 100, start is 10
				// and end is 9 + 100 = 109, covering 100 positions inclusive.
				case 1: return ssbo.getOffset() + 1;
				case 2:
					try {
						int offset = ssbo.getOffset();
						BlastOutput bo = ssbo.getBo();
						Sequence querySeq = bo.getQuerySequence();
						int length = querySeq.getLength();
						return offset + length;
					} catch (Exception e) {
						return "N/A";
					}
				case 3:
					try {
						return ssbo.getBo().getQuerySequence().getLength();
					} catch (Exception e) {
						return "N/A";
					}
				case 4:
					try {
						return ssbo.getBo().getName();
					} catch (Exception e) {
						return "N/A";
					}
				case 5:
					if (ssbo.isNoHitsFound()) {
						return 0;
					}
					try {
						return ssbo.getBo().getLastIteration().getHits().length;
					} catch (Exception e) {
						return "N/A";
					}
				case 6: return ssbo.getComment();
				case 7: return ssbo.getDate();
				}
				// Reached only for a column index outside 0 to 7.
				return "unknown";
			}
		};
	}
}
