/*
 * Builds four table models over an AutoAnnotationObject's hit sequences, annotated result
 * sequences, ORF BLAST outputs and subsequence BLAST outputs. Each model reads the matching list
 * on aao at every call, so row counts and cells follow the list as it changes rather than a
 * snapshot. Cells that need a persisted object fetch it on each call. Many persistence failures
 * become placeholder text instead of propagating, so a broken reference shows up as text in its
 * row.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import org.slf4j.Logger;

public class AutoAnnoTableModelTools {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AutoAnnoTableModelTools");
	
	private final AutoAnnotationObject aao;
	
	public AutoAnnoTableModelTools(AutoAnnotationObject aao){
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
			public String getColumnName(int col) {
				switch (col) {
				case 0:
					return "Name";
				case 1:
					return "Description";
				case 2:
					return "Organism";
				default:
					return "";
				}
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
			public Object getValueAt(int rowIdx, int colIdx) {
				// The row's sequence is fetched once and used for whichever column is asked; if
				// that fetch fails, the error is logged and the same placeholder is shown in every
				// column.
				HitSequence sequence = aao.hitSeqs.get(rowIdx);
				Sequence seq;
				try {
					seq = sequence.getSeq();
					switch (colIdx) {
					case 0:
						return seq.getName();
					case 1:
						return seq.getDescription();
					case 2:
						return seq.getLatinName();
					default:
						return "test";
					} 
				} catch (PersistenceException e) {
					LOGGER.error("", e);
					return "not available in persistence";
				}
				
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
			public String getColumnName(int col) {
				switch (col) {
				case 0:
					return "Name";
				case 1:
					return "Date";
				default:
					return "";
				}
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
			public Object getValueAt(int rowIdx, int colIdx) {
				// Only the Name column touches persistence; the Date column reads the
				// ResultSequence directly.
				ResultSequence sequence = aao.resultSeqs.get(rowIdx);
				try {
					switch (colIdx) {
					case 0:
						return sequence.getSeq().getName();
					case 1:
						return sequence.getDate();
					default:
						return "test";
					}
				} catch (PersistenceException e) {
					LOGGER.error("", e);
					return "not available in persistence";
				}
			}
		};
	}	
	
	public RepaintableTableModel createOrfBosTableModel(){
		return new RepaintableTableModel() {
			
			private static final long serialVersionUID = 3993627940361765800L;

			@Override
			public String getHeaderText() {
				return "Blast Results for Open Reading Frames";
			}

			@Override
			public String getColumnName(int col) {
				switch (col) {
				case 0:
					return "RID";
				case 1:
					return "region";
				case 2:
					return "length";
				case 3:
					return "name";
				case 4:
					return "hits count";
				case 5:
					return "comment";
				default:
					return "";
				}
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
			public Object getValueAt(int rowIdx, int colIdx) {
				// Each column that needs the BLAST output fetches it separately, so one failing
				// column does not blank the others.
				OrfBlastOutput orfBlastOutput = aao.orfBos.get(rowIdx);
				switch (colIdx) {
				case 0:
					try {
						return orfBlastOutput.getBo().getRid();
					} catch (PersistenceException e) {
						LOGGER.error("", e);
						return "test";
					}
				case 1:					
					return orfBlastOutput.getOrfRegion().toUserString();
				case 2:
					return new Integer(orfBlastOutput.getOrfRegion().getSize());
				case 3:
					try {
						return orfBlastOutput.getBo().getName();
					} catch (PersistenceException e) {
						return "N/A";
					}
				case 4:
					// A failure in isNoHitsFound is rethrown, unlike the other columns; only the
					// hit lookup below falls back to N/A.
					try {
						if (orfBlastOutput.isNoHitsFound()) {
							return new Integer(0);
						}
					} catch (PersistenceException e) {
						throw e;
					}
					try {
						// The count is the number of hits in the last BLAST iteration.
						return new Integer(orfBlastOutput.getBo()
								.getLastIteration().getHits().length);
					} catch (PersistenceException e) {
						return "N/A";
					}
				case 5:
					return orfBlastOutput.getComment();
				default:
					return "unknown";
				}
			}
		};
	}
	
	public RepaintableTableModel createSubSeqBosTabelModel(){
		return new RepaintableTableModel() {
			
			private static final long serialVersionUID = -6811789075637935889L;

			@Override
			public String getColumnName(int colNum) {
				switch (colNum) {
				case 0:
					return "RID";
				case 1:
					return "start";
				case 2:
					return "end";
				case 3:
					return "length";
				case 4:
					return "name";
				case 5:
					return "hits count";
				case 6:
					return "comment";
				case 7:
					return "date";
				default:
					return "";
				}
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
			public Object getValueAt(int rowIdx, int colIdx) {
				SubSeqBlastOutput sub = aao.subSeqBos.get(rowIdx);
				switch (colIdx) {
				case 0:
					try {
						return sub.getBo().getRid();
					} catch (Exception e) {
						LOGGER.error("", e);
						return "test";
					}
				case 1:
					// Offsets are zero-based and shown one-based: offset 9 with a 100-long query
					// gives start 10 and end 109.
					return new Integer(sub.getOffset() + 1);
				case 2:
					try {
						return new Integer(sub.getOffset()
								+ sub.getBo().getQuerySequence().getLength());
					} catch (Exception e) {
						return "N/A";
					}
				case 3:
					try {
						return new Integer(sub.getBo()
								.getQuerySequence().getLength());
					} catch (Exception e) {
						return "N/A";
					}
				case 4:
					try {
						return sub.getBo()
								.getName();
					} catch (Exception e) {
						return "N/A";
					}
				case 5:
					// The outer catch rethrows, so only a failure while counting hits becomes N/A;
					// errors from isNoHitsFound still propagate.
					try {
						if (sub.isNoHitsFound()) {
							return new Integer(0);
						} else {
							try {
								return new Integer(sub.getBo()
										.getLastIteration().getHits().length);
							} catch (Exception e) {
								return "N/A";
							}
						}
					} catch (Exception e) {
						throw e;
					}
				case 6:
					return sub.getComment();
				case 7:
					return sub.getDate();
				default:
					return "unknown";
				}
			}
		};
	}
}
