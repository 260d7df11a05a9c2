/*
 * Joins several metadata channels on named columns, with one channel, the iterate channel, as the
 * driver. getGroups splits each group of the iterate channel's owner by its join column value,
 * then recursively picks, for each other channel, the rows whose join column equals that value,
 * producing one JoinBatch per combination of groups. getTable calls getGroups itself, then builds
 * one metadata row per batch from the columns whose values agree within each batch. The batch
 * list, the table and the row-by-batch map are each built once and cached, and both public
 * builders are synchronized.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.progene.base.workflow.WorkflowSource;
import com.zalvevio.progene.base.workflow.control.MetadataChannels.ChannelGroup;
import com.zalvevio.progene.base.workflow.control.MetadataChannels.ChannelIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class JoinBatching extends WorkflowElementTable {
	/**
	 * One ChannelIndex per channel; the position in this list is the channel number used
	 * everywhere below, and joinColumns holds the join column name at the same position.
	 */
	private final List<ChannelIndex> channels;
	private final int iterateChannel;
	private final List<String> joinColumns;
	private final List<MetadataColumn<?>> primaryColumns;
	private List<JoinBatch> batches;
	private MetadataTable metadataTable;
	private Map<JoinBatch, MetadataRow> rowByBatch;

	public JoinBatching(List<ChannelIndex> channels,
			int iterateChannel,
			List<String> joinColumns,
			WorkflowElement element) {
		super(element);
		// The constructor requires one join column name per channel, none of them null, and an
		// iterate channel index below the channel count.
		if(channels.size() != joinColumns.size()) {
			throw new IllegalArgumentException(
					"Different number of batch set channels and iterate join columns");
		}
		for(String column : joinColumns) {
			if(column == null) {
				throw new IllegalArgumentException(
						"Got null join column among " + joinColumns);
			}
		}
		if(iterateChannel >= channels.size()) {
			throw new IllegalArgumentException(
					"Invalid iterate channel: " + iterateChannel + " out of max " +
							(channels.size() - 1));
		}
		this.channels = channels;
		this.iterateChannel = iterateChannel;
		this.joinColumns = joinColumns;
		// Cached because every join lookup in expandBatches searches the iterate channel's
		// columns.
		this.primaryColumns = getColumns(channels.get(iterateChannel));
	}

	/**
	 * @return the metadata table with several columns for the workflow element, with each row
	 * corresponding to an {@link JoinBatch} in {@link #getGroups()}.
	 */
	@Override
	public synchronized MetadataTable getTable() {
		if(metadataTable == null) {
			// Fills batches, which the row loop below reads.
			getGroups();
			Map<String, List<ColumnRef>> allColumns =
					listColumnRefs().stream().collect(groupByName());
			Map<String, Map<ChannelGroup, Object>> byAttribute = new LinkedHashMap<>();
			for(String key : allColumns.keySet()) {
				byAttribute.put(key, new HashMap<>());
			}
			// After this call byAttribute holds only the column names that had a single value in
			// every batch.
			fillValues(byAttribute, allColumns);
			List<MetadataColumn<?>> outputColumns = byAttribute.keySet()
					.stream()
					.map(name -> MetadataColumn.newInstance(name,
							name, null, findColumnType(allColumns, name)))
					.collect(Collectors.toList());
			Map<String, MetadataColumn<?>> byId = outputColumns.stream()
					.collect(Collectors.toMap(MetadataColumn::name, c -> c));
			MetadataTable.Builder builder = MetadataTable.build("Metadata", outputColumns);

			// Keyed by batch identity, so JoinBatch.getRow finds exactly the row built for that
			// instance.
			rowByBatch = new IdentityHashMap<>();
			for(JoinBatch entry : batches) {
				MetadataRow.Builder rowBuilder = MetadataRow.build();
				for(Map.Entry<String, Map<ChannelGroup, Object>> attributeEntry : byAttribute
						.entrySet()) {
					rowBuilder.put(byId.get(attributeEntry.getKey()),
							attributeEntry.getValue().get(entry));
				}
				MetadataRow row = rowBuilder.done();
				builder.add(row);
				rowByBatch.put(entry, row);
			}
			this.metadataTable = builder.done();
		}
		return this.metadataTable;
	}

	private void fillValues(
			Map<String, Map<ChannelGroup, Object>> byAttribute,
			Map<String, List<ColumnRef>> allColumns) {
		for(ChannelGroup entry : this.batches) {
			next_column:
			for(Iterator<Map.Entry<String, Map<ChannelGroup, Object>>> iterator = byAttribute.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<String, Map<ChannelGroup, Object>> attributeEntry = iterator.next();
				String key = attributeEntry.getKey();
				Object value = null;
				boolean first = true;
				// Example: a name Sample with rows A and A in channel 0 and A in channel 2 keeps
				// the value A; if channel 2 had B, the column is removed. A batch with no rows for
				// the name keeps null.
				for(ColumnRef columnRef : allColumns.get(key)) {
					List<MetadataRow> rows = entry.rowsFor(columnRef.channel);
					for(MetadataRow row : rows) {
						Object possible = row.valueAt(columnRef.column);
						if(first) {
							value = possible;
							first = false;
						} else if(!Objects.equals(value, possible)) {
							// Multivalued column in one or more rows; should just omit it.
							iterator.remove();
							continue next_column;
						}
					}
				}
				attributeEntry.getValue().put(entry, value);
			}
		}
	}

	/**
	 * The name of the primary column
	 */
	@Override
	public String getLabel() {
		return joinColumns.get(iterateChannel);
	}

	@Override
	public List<String> getColumnNames() {
		// Ordered set: names from nested JoinBatching owners come first, in channel order, each
		// duplicate kept once, and this table's own label comes last.
		Set<String> result = new LinkedHashSet<>();
		for(ChannelIndex channel : channels) {
			MetadataChannels owner = channel.getOwner();
			if(owner instanceof JoinBatching) {
				result.addAll(((JoinBatching) owner).getColumnNames());
			}
		}
		result.add(getLabel());
		return new ArrayList<>(result);
	}

	MetadataColumnType<?> findColumnType(Map<String, List<ColumnRef>> allColumns, String name) {
		List<ColumnRef> columnRefs = allColumns.get(name);
		// Uses the type of the first channel carrying the name; later channels with the same name
		// are not checked.
		return columnRefs.get(0).column.type();
	}

	private List<ColumnRef> listColumnRefs() {
		List<ColumnRef> all = new ArrayList<>();
		for(int i = 0; i < channels.size(); i++) {
			for(MetadataColumn<?> column : getColumns(channels.get(i))) {
				// The surrogate id column is left out of the output table.
				if(!MetadataColumn.surrogateId().equals(column)) {
					all.add(new ColumnRef(i, column));
				}
			}
		}
		return all;
	}

	/**
	 * Each group here corresponds to a row in {@link #getTable()}.
	 *
	 * @return The actual inputs to the element
	 */
	@Override
	public synchronized List<? extends JoinBatch> getGroups() {
		if(batches == null) {
			ChannelIndex channelIndex = channels.get(iterateChannel);
			List<? extends ChannelGroup> primaryGroups = channelIndex.getOwner().getGroups();
			List<JoinBatch> target = new ArrayList<>();
			// An owner with no groups would yield no batches, so it is rejected.
			if(primaryGroups.isEmpty()) {
				throw new IllegalStateException("Unexpectedly got no primary batch units");
			}
			String joinColumn = joinColumns.get(iterateChannel);
			MetadataColumn<?> column = findColumn(primaryColumns, joinColumn);
			for(ChannelGroup group : primaryGroups) {
				List<MetadataRow> rows = group.rowsFor(channelIndex.getChannel());
				Map<Optional<String>, List<MetadataRow>> rowsByValue =
						rows.stream().collect(groupByColumn(column));
				for(Map.Entry<Optional<String>, List<MetadataRow>> e : rowsByValue.entrySet()) {
					List<List<MetadataRow>> sorted = new ArrayList<>();
					JoinBatch parent = group instanceof JoinBatch ? (JoinBatch) group : null;
					// Seeds the map with the iterate owner's current group, so other channels of
					// the same owner reuse that group instead of expanding over all of its groups.
					Map<MetadataChannels, ChannelGroup> parentGroup = new HashMap<>();
					parentGroup.put(channelIndex.getOwner(), group);
					List<JoinBatch> contribution = expandBatches(0, parent, parentGroup, sorted,
							e.getKey().orElse(null), e.getValue(), new String[channelCount()]);
					target.addAll(contribution);
				}
			}
			batches = target;
		}
		return batches;
	}

	private Collector<ColumnRef, ?, Map<String, List<ColumnRef>>> groupByName() {
		return Collectors.groupingBy(r -> r.column.name(), LinkedHashMap::new, Collectors.toList());
	}

	private Collector<MetadataRow, ?, Map<Optional<String>, List<MetadataRow>>> groupByColumn(
			MetadataColumn<?> column) {
		return Collectors.groupingBy(r -> Optional.ofNullable(r.stringAt(column)),
				LinkedHashMap::new,
				Collectors.toList());
	}

	protected JoinBatch createBatch(JoinBatch parent, String name,
			List<List<MetadataRow>> rowsByChannel,
			String[] joinValues) {
		return new JoinBatch(parent, name, rowsByChannel, joinValues);
	}

	/**
	 * @param channelNo    depth in channel
	 * @param parent       parent group
	 * @param parentGroups Map of parent groups (for large-to-small relationships) to avoid
	 *                     duplication
	 * @param rows         rows to find matches against
	 * @return the batches for all combinations of groups in the remaining channels
	 */
	private List<JoinBatch> expandBatches(
			int channelNo,
			JoinBatch parent,
			Map<MetadataChannels, ChannelGroup> parentGroups,
			List<List<MetadataRow>> rowsByChannel,
			String name,
			List<MetadataRow> rows, String[] joinValues) {
		// rowsByChannel is a shared stack: on entry it holds exactly one row list per channel
		// already visited.
		if(rowsByChannel.size() != channelNo) {
			throw new IllegalStateException("Expected channel and number of rows to agree: got "
					+ rowsByChannel.size() + " vs " + channelNo);
		}
		if(channelNo == channels.size()) {
			// Copies of the row lists and join values are stored because both are mutated as the
			// recursion unwinds and moves on to sibling groups.
			return Collections.singletonList(
					createBatch(parent,
							name,
							new ArrayList<>(rowsByChannel), joinValues.clone()));
		} else if(channelNo == iterateChannel) {
			// Iteration channel: Just set our own and recurse.
			rowsByChannel.add(rows);
			List<JoinBatch> expanded =
					expandBatches(channelNo + 1, parent, parentGroups, rowsByChannel, name, rows,
							joinValues);
			rowsByChannel.remove(channelNo);
			return expanded;
		} else {
			ChannelIndex channel = channels.get(channelNo);
			MetadataChannels owner = channel.getOwner();
			List<? extends ChannelGroup> groups;
			final boolean free;
			// An owner already bound higher up is fixed to that group; otherwise every group of
			// the owner is tried, and the owner is bound while its subtree is expanded.
			if(parentGroups.containsKey(owner)) {
				groups = Collections.singletonList(parentGroups.get(owner));
				free = false;
			} else {
				groups = owner.getGroups();
				free = true;
			}
			List<JoinBatch> expanded = new ArrayList<>();
			// Once a parent JoinBatch is known, each remaining channel must resolve to a single
			// group.
			if(parent != null && groups.size() != 1) {
				throw new IllegalStateException(
						"Expected exactly one batch unit, got " + groups);
			}
			for(ChannelGroup group : groups) {
				if(rows.isEmpty()) {
					throw new IllegalStateException("Empty batch unit");
				}
				String joinColumn = joinColumns.get(channelNo);
				// The same join column name is looked up in the iterate channel's columns and in
				// this channel's columns, so both must have it.
				MetadataColumn<?> primaryColumn = findColumn(primaryColumns, joinColumn);
				MetadataColumn<?> column = findColumn(getColumns(channels.get(channelNo)),
						joinColumn);
				// All rows in a batch unit has the same values.
				@SuppressWarnings("unchecked") Object joinValue =
						rows.get(0).valueAt(primaryColumn);
				joinValues[channelNo] = rows.get(0).stringAt(primaryColumn);
				// So let's test that because we're paranoid
				for(MetadataRow row : rows) {
					Object value = row.valueAt(primaryColumn);
					if(!Objects.equals(joinValue, value)) {
						StringBuilder sb = new StringBuilder();
						sb.append("Invalid join column ").append(joinColumn)
								.append(": has values ").append(joinValue).append(" and also ")
								.append(value)
								.append(" for primary group ").append(name);
						// The message names the primary group, then walks the parent chain through
						// getNext to add its titles.
						for(ElementGroup g = parent; g != null; g = g.getNext()) {
							sb.append(" in ").append(g.getTitle());
						}
						throw new IllegalStateException(sb.toString());
					}
				}
				// May be empty, in which case the batch has no rows for this channel.
				List<MetadataRow> matching =
						group.rowsFor(channels.get(channelNo).getChannel()).stream()
								.filter(row -> Objects.equals(joinValue, row.valueAt(column)))
								.collect(Collectors.toList());
				rowsByChannel.add(matching);
				if(group instanceof JoinBatch) {
					parent = (JoinBatch) group;
				}
				if(free) {
					parentGroups.put(owner, group);
				}
				List<JoinBatch> subGroups = expandBatches(channelNo + 1,
						parent, parentGroups,
						rowsByChannel,
						name, rows, joinValues);
				expanded.addAll(subGroups);
				// Pops this channel's rows so the stack size matches channelNo again before the
				// next group.
				rowsByChannel.remove(channelNo);
			}
			if(free) {
				// Unbinds the owner so sibling branches higher up can try all its groups again.
				// Example: with the iterate channel at 0 and channels 1 and 2 from one free owner
				// with 2 groups, each join value gives 2 batches, not 4.
				parentGroups.remove(owner);
			}
			return expanded;
		}
	}

	private List<MetadataColumn<?>> getColumns(ChannelIndex channelIndex) {
		return channelIndex.columns();
	}

	@SuppressWarnings("unchecked")
	private MetadataColumn<?> findColumn(List<MetadataColumn<?>> columns, String id) {
		if(id == null) {
			throw new IllegalArgumentException("Column cannot be null: " + id);
		}
		for(MetadataColumn<?> column : columns) {
			if(id.equals(column.name())) {
				return column;
			}
		}
		// When no column matches, the method fails with the list of available column names.
		Collection<String> names = new ArrayList<>(columns.size());
		for(MetadataColumn<?> column : columns) {
			names.add(column.name());
		}
		throw new IllegalArgumentException("No such column " + id + "; had " + names);
	}

	@Override
	NamedReference channelFor(int channel) {
		// The channel lookups below all delegate to the ChannelIndex at that position.
		return channels.get(channel).channelObject();
	}

	@Override
	protected List<MetadataColumn<?>> columnsFor(int channel) {
		return channels.get(channel).columns();
	}

	@Override
	protected List<WorkflowSource> objectsFor(int channel, List<MetadataRow> rows) {
		return channels.get(channel).objectsFor(rows);
	}

	@Override
	public int channelCount() {
		return channels.size();
	}

	private static class ColumnRef {
		/**
		 * Pairs a channel number with a column, naming where a value for an output column can be
		 * read.
		 */
		final int channel;
		final MetadataColumn<?> column;

		public ColumnRef(int channel, MetadataColumn<?> column) {
			this.channel = channel;
			this.column = column;
		}
	}

	/**
	 * Fails if the given channel is the iterate channel.
	 */
	private void checkNotPrimary(int channel) {
		if(iterateChannel == channel) {
			throw new IllegalArgumentException("Channel is the primary channel");
		}
	}

	/**
	 * One batch unit: the rows of each channel that join with one value of the primary
	 * join column.
	 */
	public class JoinBatch extends ElementGroup {
		private final String name;
		/**
		 * Indexed by channel; the iterate channel's slot is never filled, which checkNotPrimary
		 * guards in the getters.
		 */
		private final String[] joinValues;
		private final List<List<MetadataRow>> rowsByChannel;
		private final JoinBatch parent;

		public JoinBatch(JoinBatch parent, String name,
				List<List<MetadataRow>> rowsByChannel, String[] joinValues) {
			super();
			assert rowsByChannel.size() == channels.size();
			this.name = name;
			this.rowsByChannel = rowsByChannel;
			this.parent = parent;
			this.joinValues = joinValues;
		}

		@Override
		public List<MetadataRow> rowsFor(int channel) {
			return rowsByChannel.get(channel);
		}

		@Override
		public String getGroupingKey() {
			return joinColumns.get(iterateChannel);
		}

		@Override
		public String getTitle() {
			return name;
		}

		@Override
		public String getNameAt(int channel) {
			checkNotPrimary(channel);
			return joinColumns.get(channel);
		}

		@Override
		public String getValueAt(int channel) {
			checkNotPrimary(channel);
			return joinValues[channel];
		}

		@Override
		public ElementGroup getNext() {
			return parent;
		}

		@Override
		public MetadataRow getRow() {
			// Builds the table on first use so that rowByBatch is populated.
			getTable();
			return rowByBatch.get(this);
		}
	}

	@Override
	public int rowCount() {
		return iterateChannel;
	}
}
