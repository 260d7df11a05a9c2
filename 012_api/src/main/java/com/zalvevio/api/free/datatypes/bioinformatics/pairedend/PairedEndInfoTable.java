/*
 * Stores a table of broken read pairs: each row records, for both mates, the reference name, the
 * container id path of that reference, the region, a copied read, the multi-match count and
 * annotations, plus an index into the table's read-group list. The rows live in an IoList behind a
 * lazy reference that is checked out on every access, while the table itself keeps only that
 * reference's ids and the read groups. A builder fills the rows through an IoListBuffer, numbering
 * read groups in first-seen order, and finish() checks the list into the table. writeReplace and
 * restoreState convert to and from value objects, getResolvables pairs each value class with a
 * fresh instance, and getTableModel shows five columns per mate.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.pairedend;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.pairedend.PairedEndInfoTableRowValue;
import com.zalvevio.data.bioinformatics.sequences.pairedend.PairedEndInfoTableValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public final class PairedEndInfoTable extends AbstractClcObject implements Tabular, Replaceable, LazyReferenceUser, LazyReferenceClcObjectContainer, SizeEstimateable {
	private static final long serialVersionUID = -6570987770506597609L;
	/**
	 * Marks a row with no read group; createSubList tests against the literal -1, so the two must
	 * stay equal.
	 */
	private static final Integer NO_INDEX = -1;

	/**
	 * Gets a fresh unique id here; restoreState replaces this reference with one built from the
	 * stored ids.
	 */
	private RowsLazyReference rowsReference = new RowsLazyReference(
			this, LazyReference.getNewUniqueId());
	/**
	 * Row.readGroupIndex values are positions in this list. It stays null on a table made with the
	 * package-private constructor until finish() or restoreState assigns it.
	 */
	public List<ReadGroup> readGroups;

	PairedEndInfoTable() {
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.dna.base.algo.sequencecluster.pairedinfo.pairedEndInfoTable";
	}

	/**
	 * Indexes in rows are used in the order given, and a repeated index adds the same pair twice.
	 * Each read is passed on as a new BasicSequence made by the sequence factory from the stored
	 * read.
	 */
	public void createSubList(int[] rows, SequenceListBuilderByReadGroup builder)
	{
		IoList<PairedEndInfoTable.Row> list = this.rowsReference.checkOut();
		
		SequenceFactory factory = FactoryManager.getInstance().getSequenceFactory();
		
		for(int r : rows)
		{
			PairedEndInfoTable.Row row = list.get(r);
			ReadGroup rg = null;
			// A row without a read group hands null to addPair.
			if(row.readGroupIndex != -1)
				rg = this.readGroups.get(row.readGroupIndex);
			builder.addPair(rg, factory.createBasicSequence(row.read1), factory.createBasicSequence(row.read2));
		}
	}
	
	/**
	 * The order must match the case numbers in getValueAt, since getColumnName indexes this array
	 * directly.
	 */
	private static final String[] COLUMNS = { "Reference", "Start", "End",
		"Match count", "Annotations", "Mate reference", "Mate start",
		"Mate end", "Mate match count", "Mate annotations" };
	
	private static final String HEADER = "Broken Pairs";

	public ClcTableModel getTableModel() {
		return new ClcTableModel() {
			// One iterator serves every call on this model, so getValueAt repositions it with
			// moveTo before each next().
			final MovableObjectIterator<PairedEndInfoTable.Row> iterator = PairedEndInfoTable.this
					.iterator();

			public Object getValueAt(int rowIndex, int column) {
				this.iterator.moveTo(rowIndex);
				PairedEndInfoTable.Row row = this.iterator.next();
				switch (column) {
				case 0:
					return row.reference1;
				case 1:
					// Shows the start 1-based: a 0-based minimum of 99 is shown as 100. The End
					// column shows getMax() unchanged.
					return Integer.valueOf(1 + row.region1.getFirstPos()
							.getMin());
				case 2:
					return Integer.valueOf(row.region1.getLastPos()
							.getMax());
				case 3:
					return row.matchCount1;
				case 4:
					return row.annotations1;
				case 5:
					return row.reference2;
				case 6:
					return Integer.valueOf(1 + row.region2.getFirstPos()
							.getMin());
				case 7:
					return Integer.valueOf(row.region2.getLastPos()
							.getMax());
				case 8:
					return row.matchCount2;
				case 9:
					return row.annotations2;
				}
				// Reached for any column outside 0 to 9, negative ones included.
				throw new IllegalArgumentException(
						"column index is too large: " + column);
			}

			public int getRowCount() {
				// Each call checks out the row list again to read its size.
				return PairedEndInfoTable.this.getRowCount();
			}

			public String getHeaderText() {
				return "Broken Pairs";
			}

			public String getColumnName(int column) {
				return PairedEndInfoTable.COLUMNS[column];
			}

			public int getColumnCount() {
				return PairedEndInfoTable.COLUMNS.length;
			}
		};
	}

	public Icon getIcon() {
		return IconLoader.loadIcon("editors/table_16_n_p.png");
	}

	/**
	 * Values of any other type are ignored. The rows are not read here; the new reference keeps
	 * the saved unique id and id so the list can be found again.
	 */
	public void restoreState(Object value) throws ObjectStreamException {
		if ((value instanceof PairedEndInfoTableValue)) {
			PairedEndInfoTableValue pv = (PairedEndInfoTableValue) value;
			super.restoreStateClcObject(pv);
			this.rowsReference = new RowsLazyReference(this,
					pv.rowsUniqueId, pv.rowsId);

			this.readGroups = new ArrayList();
			for (Object o : pv.readGroups) {
				this.readGroups.add((ReadGroup) o);
			}
		}
	}

	/**
	 * Only the row reference's two ids go into the value, never the rows themselves. The read
	 * groups are copied into a new list.
	 */
	public Object writeReplace() throws ObjectStreamException {
		PairedEndInfoTableValue value = new PairedEndInfoTableValue();
		super.writeReplaceClcObject(value);
		value.rowsUniqueId = this.rowsReference.getUniqueId();
		value.rowsId = this.rowsReference.getId();

		value.readGroups = new ArrayList();
		for (ReadGroup rg : this.readGroups) {
			value.readGroups.add(rg);
		}
		return value;
	}

	/**
	 * Maps the row and table value classes to empty instances on which restoreState can then be
	 * called.
	 */
	public static List<Resolvable> getResolvables() {
		return CreateList.<Resolvable>with(new Resolvable() {
			public Class<?> getValueObjectClass() {
				return PairedEndInfoTableRowValue.class;
			}

			public Replaceable getReplaceable() {
				return new PairedEndInfoTable.Row();
			}
		}).and(new Resolvable() {
			public Class<?> getValueObjectClass() {
				return PairedEndInfoTableValue.class;
			}

			public Replaceable getReplaceable() {
				return new PairedEndInfoTable();
			}
		}).done();
	}

	public int getRowCount() {
		return this.rowsReference.checkOut().size();
	}

	/**
	 * Counts the two references plus the read groups; the rows behind the lazy reference are not
	 * included.
	 */
	public int getEstimatedSizeInBytes() {
		return SizeEstimateable.SizeUnit.REFERENCES.toBytes(2) + EstimateSize.of(this.readGroups);
	}
	
	/**
	 * The row reference is the only lazy child.
	 */
	public final List<LazyReference<?>> getLazyChildren() {
		return Collections.singletonList(this.rowsReference);
	}

	/**
	 * Checking out the row list is the whole step; the returned list is discarded.
	 */
	public void effectEagerToLazyTransition() {
		this.rowsReference.checkOut();
	}

	/**
	 * Nothing is held eagerly; the rows are reached only through the lazy child.
	 */
	public List<ClcObject> getEagerContainedObjects() {
		return Collections.emptyList();
	}

	/**
	 * createObject supplies an empty DefaultIoList whose lazy-reference parent is this reference.
	 */
	private final class RowsLazyReference extends LazyReference<IoList<PairedEndInfoTable.Row>> {
		private static final long serialVersionUID = 7530959923282882100L;

		RowsLazyReference(LazyReferenceUser user, String uniqueId) {
			super(user, uniqueId);
		}

		/**
		 * Used by restoreState to reattach the saved id to the saved unique id.
		 */
		RowsLazyReference(LazyReferenceUser user, String uniqueId, int id) {
			super(user, uniqueId);
			setId(id);
		}

		protected IoList<PairedEndInfoTable.Row> createObject() {
			DefaultIoList<PairedEndInfoTable.Row> result = new DefaultIoList();
			result.setLazyReferenceParent(this);
			return result;
		}
	}

	public static PairedEndInfoTable.Builder createBuilder() {
		return new PairedEndInfoTable.BuilderImpl();
	}

	/**
	 * Discards every row: finish() returns null and getConsumedRows() stays 0, so callers of
	 * finish() must allow for null.
	 */
	public static Builder createDummyBuilder() {
		return new Builder() {
			@Override
			public void addRow(AssemblySequenceCluster cluster1, ScatteredLocalAlignment read1, String annotations1, AssemblySequenceCluster cluster2, ScatteredLocalAlignment read2, String annotations2) {
			}

			@Override
			public PairedEndInfoTable finish() {
				return null;
			}

			@Override
			public int getConsumedRows() {
				return 0;
			}

			@Override
			public void cleanup() {
			}

			@Override
			public void addRow(AssemblySequenceCluster cluster1, int mainStart1, int mainEnd1, int matchCount1, BasicSequence read1, String annotations1, AssemblySequenceCluster cluster2, int mainStart2, int mainEnd2, int matchCount2, BasicSequence read2, String annotations2) {
			}
		};
	}

	/**
	 * Call addRow any number of times, then finish() once; finish() hands over the table and drops
	 * both table and buffer, so the builder can't be used after it.
	 */
	private static final class BuilderImpl implements PairedEndInfoTable.Builder {
		private IoListBuffer<PairedEndInfoTable.Row> buffer;
		private PairedEndInfoTable table;
		/**
		 * Insertion order is kept, so the index handed to a read group equals its position in the
		 * list finish() builds.
		 */
		private Map<ReadGroup, Integer> readGroups;
		/**
		 * Next read-group index to hand out, starting at 0.
		 */
		private int readGroupIndex;
		/**
		 * Counts rows from both addRow overloads.
		 */
		private int rowCount = 0;

		private BuilderImpl() {
			this.table = new PairedEndInfoTable();
			// Buffers rows in front of the table's checked-out row list until finish() flushes
			// them.
			this.buffer = new IoListBuffer<PairedEndInfoTable.Row>(
					this.table.rowsReference.checkOut());
			this.readGroupIndex = 0;
			this.readGroups = new LinkedHashMap();
		}

		public void addRow(AssemblySequenceCluster cluster1, ScatteredLocalAlignment read1, String annotations1, AssemblySequenceCluster cluster2, ScatteredLocalAlignment read2, String annotations2) {
			Region region1 = new Region(
					read1.getMainStartPosition(),
					read1.getMainEndPosition());

			Region region2 = new Region(
					read2.getMainStartPosition(),
					read2.getMainEndPosition());

			// Rows store the copy made by createCloneOfOriginal, not the alignment's own sequence
			// object.
			BasicSequence bs1 = ReverseTools
					.createCloneOfOriginal(read1.getBasicSequence());

			BasicSequence bs2 = ReverseTools
					.createCloneOfOriginal(read2.getBasicSequence());

			int matchCount1 = read1.getMultiMatchCount();
			int matchCount2 = read2.getMultiMatchCount();

			// The read group is taken from read1 and cluster1 only and applies to the whole pair.
			// 0 means none; other values are 1-based, so ri 3 selects
			// cluster1.getReadGroups().get(2). The first new group gets index 0, the next 1, and a
			// repeated group gets its stored index back.
			int ri = read1.getReadGroupIndex();
			Integer index = null;
			if (ri == 0) {
				index = PairedEndInfoTable.NO_INDEX;
			} else {
				ReadGroup rg = (ReadGroup) cluster1.getReadGroups().get(
						ri - 1);
				if (this.readGroups.containsKey(rg)) {
					index = (Integer) this.readGroups.get(rg);
				} else {
					index = Integer.valueOf(this.readGroupIndex++);
					this.readGroups.put(rg, index);
				}
			}
			this.buffer.add(new PairedEndInfoTable.Row(cluster1, region1,
					bs1, matchCount1, annotations1, cluster2, region2, bs2,
					matchCount2, annotations2, index.intValue()));

			this.rowCount += 1;
		}

		public PairedEndInfoTable finish() {
			// Flushing moves any buffered rows into the list before it is checked into the table.
			IoList<PairedEndInfoTable.Row> rows = this.buffer.flush()
					.getList();
			this.table.rowsReference.checkIn(rows);
			// Each key in first-seen order adds rg.createObject() to the table, keeping row
			// indexes aligned with list positions.
			this.table.readGroups = CreateList.of();
			for (ReadGroup rg : this.readGroups.keySet()) {
				this.table.readGroups.add(rg.createObject());
			}

			PairedEndInfoTable result = this.table;
			this.table = null;
			this.buffer = null;
			return result;
		}

		public int getConsumedRows() {
			return this.rowCount;
		}

		/**
		 * Only frees the row list before finish(); afterwards the buffer is null and nothing
		 * happens.
		 */
		public void cleanup() {
			if (this.buffer != null)
				this.buffer.getList().cleanup();
		}

		/**
		 * Positions and match counts are taken as given, and the row always gets NO_INDEX as its
		 * read group.
		 */
		public void addRow(AssemblySequenceCluster cluster1, int mainStart1, int mainEnd1, int matchCount1, BasicSequence read1, String annotations1, AssemblySequenceCluster cluster2, int mainStart2, int mainEnd2, int matchCount2, BasicSequence read2, String annotations2)
		{
			Region region1 = new Region(
					mainStart1,
					mainEnd1);

			Region region2 = new Region(
					mainStart2,
					mainEnd2);

			BasicSequence bs1 = ReverseTools
					.createCloneOfOriginal(read1);

			BasicSequence bs2 = ReverseTools
					.createCloneOfOriginal(read2);

			this.buffer.add(new PairedEndInfoTable.Row(cluster1, region1,
					bs1, matchCount1, annotations1, cluster2, region2, bs2,
					matchCount2, annotations2, PairedEndInfoTable.NO_INDEX.intValue()));

			this.rowCount += 1;
		}
	}

	public static final class Row implements Replaceable, SizeEstimateable {
		public static int getBaseSize()
		{
			return BASE_SIZE;
		}
		/**
		 * 16 bytes plus eight references and one int.
		 */
		private static final int BASE_SIZE = 16
				+ SizeEstimateable.SizeUnit.REFERENCES.toBytes(8)
				+ SizeEstimateable.SizeUnit.INTS.toBytes(1);
		/**
		 * Ids of the reference's main sequence and its containers, outermost first.
		 */
		List<String> idPath1;
		Region region1;
		String reference1;
		BasicSequence read1;
		String annotations1;
		List<String> idPath2;
		Region region2;
		String reference2;
		BasicSequence read2;
		String annotations2;
		int readGroupIndex;
		private int matchCount1;
		private int matchCount2;

		public Row() {
		}

		/**
		 * Both reference names come from each cluster's main sequence name.
		 */
		private Row(AssemblySequenceCluster cluster1, Region region1,
				BasicSequence read1, int matchCount1, String annotations1,
				AssemblySequenceCluster cluster2, Region region2,
				BasicSequence read2, int matchCount2, String annotations2,
				int readGroupIndex) {
			this.idPath1 = getObjectPath(cluster1.getMainSequence());
			this.idPath2 = getObjectPath(cluster2.getMainSequence());
			this.region1 = region1;
			this.region2 = region2;
			this.read1 = read1;
			this.read2 = read2;
			this.matchCount1 = matchCount1;
			this.matchCount2 = matchCount2;
			this.annotations1 = annotations1;
			this.annotations2 = annotations2;
			this.readGroupIndex = readGroupIndex;
			
			this.reference1 = cluster1.getMainSequence().getName();
			this.reference2 =cluster2.getMainSequence().getName();
		}

		/**
		 * Reads and annotations add nothing beyond BASE_SIZE; only paths, regions and reference
		 * names add to it.
		 */
		public int getEstimatedSizeInBytes() {
			return BASE_SIZE
					+ EstimateSize.of(this.idPath1)
					+ EstimateSize.of(this.region1)
					+ EstimateSize.of(this.reference1)
					+ EstimateSize.of(this.idPath2)
					+ EstimateSize.of(this.region2)
					+ EstimateSize.of(this.reference2);
		}

		/**
		 * Values of any other type leave the row unchanged.
		 */
		public void restoreState(Object value) throws ObjectStreamException {
			if (!(value instanceof PairedEndInfoTableRowValue))
				return;
			PairedEndInfoTableRowValue rv = (PairedEndInfoTableRowValue) value;
			this.idPath1 = rv.idPath1;
			this.region1 = ((Region) rv.region1);
			this.read1 = ((BasicSequence) rv.seq1);
			this.reference1 = rv.reference1;
			this.matchCount1 = rv.matchCount1;
			this.annotations1 = rv.annotations1;
			this.idPath2 = rv.idPath2;
			this.region2 = ((Region) rv.region2);
			this.read2 = ((BasicSequence) rv.seq2);
			this.reference2 = rv.reference2;
			this.readGroupIndex = rv.readGroupIndex;
			this.matchCount2 = rv.matchCount2;
			this.annotations2 = rv.annotations2;
		}

		public Object writeReplace() throws ObjectStreamException {
			PairedEndInfoTableRowValue value = new PairedEndInfoTableRowValue();
			value.idPath1 = this.idPath1;
			value.region1 = this.region1;
			value.reference1 = this.reference1;
			value.seq1 = this.read1;
			value.matchCount1 = this.matchCount1;
			value.annotations1 = this.annotations1;
			value.idPath2 = this.idPath2;
			value.region2 = this.region2;
			value.reference2 = this.reference2;
			value.seq2 = this.read2;
			value.matchCount2 = this.matchCount2;
			value.annotations2 = this.annotations2;
			value.readGroupIndex = this.readGroupIndex;
			return value;
		}

		public Region getRegion1() {
			return this.region1;
		}

		public String getReference1() {
			return this.reference1;
		}

		public BasicSequence getRead1() {
			return this.read1;
		}

		public Region getRegion2() {
			return this.region2;
		}

		public String getReference2() {
			return this.reference2;
		}

		public BasicSequence getRead2() {
			return this.read2;
		}

		public String getAnnotations1() {
			return this.annotations1;
		}

		public String getAnnotations2() {
			return this.annotations2;
		}

		/**
		 * The count is returned boxed as an Integer.
		 */
		public Object getMatchCount1() {
			return Integer.valueOf(this.matchCount1);
		}

		public Object getMatchCount2() {
			return Integer.valueOf(this.matchCount2);
		}

		public int getReadGroupIndex() {
			return this.readGroupIndex;
		}

		/**
		 * Returns a read-only view of the stored list, not a copy.
		 */
		public List<String> getIdPath1() {
			return Collections.unmodifiableList(this.idPath1);
		}

		public List<String> getIdPath2() {
			return Collections.unmodifiableList(this.idPath2);
		}

		private static List<String> getObjectPath(ClcObject object) {
			List<String> path = new ArrayList();
			collectObjectPath(object, path);
			return path;
		}

		/**
		 * Recursing into the container before adding its own id yields a root-first path: a
		 * sequence S inside a container F that has no container gives [F's id, S's id], and null
		 * gives an empty path.
		 */
		private static void collectObjectPath(ClcObject object,
				List<String> path) {
			if (object != null) {
				collectObjectPath(object.getContainerObject(), path);
				path.add(object.getId());
			}
		}
	}

	public static abstract interface Builder extends Cleanupable {
		public abstract void addRow(AssemblySequenceCluster cluster1, ScatteredLocalAlignment read1, String annotations1, AssemblySequenceCluster cluster2, ScatteredLocalAlignment read2, String annotations2);

		public abstract void addRow(AssemblySequenceCluster cluster1, 
				int mainStart1, int mainEnd1, int matchCount1, BasicSequence read1, String annotations1, AssemblySequenceCluster cluster2, 
				int mainStart2, int mainEnd2, int matchCount2, BasicSequence read2, String annotations2);
		
		public abstract PairedEndInfoTable finish();

		/**
		 * Number of addRow calls so far, across both overloads.
		 */
		public abstract int getConsumedRows();
	}

	/**
	 * Checks out the rows again and starts before row 0.
	 */
	public MovableObjectIterator<PairedEndInfoTable.Row> iterator() {
		return this.rowsReference.checkOut().movableIterator(0);
	}
}
