/*
 * Presents the workflow's input elements as a one-channel table whose single column is the input
 * name. The constructor does all the work: it makes one name row per input element, finds the
 * first channel owned by a WorkflowBatching, then builds the batch list channel by channel.
 * Channels owned by the workflow batching give one ExternalBatch per workflow batch. Any other
 * channel must have exactly one upstream group; that group is paired with every workflow batch as
 * a ReferencedBatch when a workflow batching exists, or used alone as an InputBatch otherwise.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.progene.base.workflow.WorkflowSource;
import com.zalvevio.progene.base.workflow.control.MetadataChannels.ChannelGroup;
import com.zalvevio.progene.base.workflow.control.MetadataChannels.ChannelIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Input file batching table.
 * Exakty one external column.
 * Each row corresponds to a set of batch units. WITHOUT external batching, it is exactly one.
 * With external batching it is the cross-product of the external batching base set, and
 * the one batch unit for the upstream decendant.
 */
public class WorkflowInputBatching extends WorkflowElementTable {
	private static final MetadataColumn<?> NAME_COLUMN = MetadataColumn.newInstance("Workflow input name", "Workflow input name",
			null, MetadataColumnType.STRING);
	private static final List<MetadataColumn<?>> COLUMNS = CreateList.of(NAME_COLUMN);
	/**
	 * Keyed by element in insertion order, so an element reached through two channels gets one row
	 * in the table but is still added twice to the element list.
	 */
	private final Map<WorkflowElement, MetadataRow> rowByElement;
	private final List<InputBatch> batches = new ArrayList<>();
	private final InputElements elements;

	public WorkflowInputBatching(List<ChannelIndex> channels, WorkflowElement

			element) {
		super(element);
		this.rowByElement = new LinkedHashMap<>();
		List<WorkflowElement> inputElements = new ArrayList<>(channels.size());
		for(ChannelIndex channel : channels) {
			WorkflowElement inputElement = WorkflowElementReference.elementOf(channel.channelObject());
			String name = inputElement.getName();
			MetadataRow row = MetadataRow.build()
					.put(NAME_COLUMN, name)
					.done();
			rowByElement.put(inputElement, row);
			inputElements.add(inputElement);
		}
		// The first channel owned by a WorkflowBatching decides which workflow batching the other
		// channels are paired with.
		WorkflowBatching workflowBatching = null;
		for(ChannelIndex channel : channels) {
			MetadataChannels owner = channel.getOwner();
			if(owner instanceof WorkflowBatching) {
				workflowBatching = (WorkflowBatching) owner;
				break;
			}
		}
		for(ChannelIndex channel : channels) {
			MetadataChannels owner = channel.getOwner();
			WorkflowElement inputElement = WorkflowElementReference.elementOf(channel.channelObject());
			MetadataRow row = rowByElement.get(inputElement);
			List<? extends ChannelGroup> groups = owner.getGroups();
			if(owner instanceof WorkflowBatching) {
				// The channel number within the workflow batching is kept, since that batch holds
				// several channels while this table exposes only channel 0.
				int ch = channel.getChannel();
				for(ChannelGroup group : groups) {
					WorkflowBatching.WorkflowBatch workflowBatch = (WorkflowBatching.WorkflowBatch) group;
					this.batches.add(new ExternalBatch(row, workflowBatch, ch));
				}
			} else {
				if (groups.size() != 1) {
					throw new IllegalStateException("When not in external batching: " +
							"expected exactly one upstream input batch, got " +
							groups.size());
				}
				ChannelGroup unit = groups.iterator().next();
				// Example: with one external channel over 3 workflow batches and one plain
				// channel, this yields 3 ExternalBatch plus 3 ReferencedBatch entries, 6 groups in
				// all.
				if(workflowBatching != null) {
					List<WorkflowBatching.WorkflowBatch> workflowBatchList =
							workflowBatching.getGroups();
					for(WorkflowBatching.WorkflowBatch batch : workflowBatchList) {
						this.batches.add(new ReferencedBatch(row, unit, batch));
					}
				} else {
					this.batches.add(new InputBatch(row, unit));
				}
			}
		}
		this.elements = new InputElements(inputElements);
	}

	@Override
	public MetadataTable getTable() {
		// Rebuilt on every call from the name rows, one per distinct input element.
		MetadataTable.Builder table = MetadataTable.build("Metadata", COLUMNS);
		for(MetadataRow row : rowByElement.values()) {
			table.add(row);
		}
		return table.done();
	}

	@Override
	protected List<WorkflowSource> objectsFor(int channel, List<MetadataRow> rows) {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public List<InputBatch> getGroups() {
		return batches;
	}

	@Override
	public String getLabel() {
		return "Workflow input name";
	}

	@Override
	public List<String> getColumnNames() {
		return Collections.singletonList(getLabel());
	}

	@Override
	NamedReference channelFor(int channel) {
		checkChannel(channel);
		return elements;
	}

	@Override
	protected List<MetadataColumn<?>> columnsFor(int channel) {
		checkChannel(channel);
		return COLUMNS;
	}

	private void checkChannel(int channel) {
		// Only channel 0 exists, so the channel-taking methods that call this reject any other
		// number.
		if(channel != 0) {
			throw new IllegalArgumentException("Channel must be zero. Was "+ channel);
		}
	}

	@Override
	public int channelCount() {
		return 1;
	}

	/**
	 * Pairs one input row with the upstream group that supplies its objects; it has no join
	 * columns and no next group.
	 */
	public class InputBatch extends ElementGroup {
		private final MetadataRow row;
		protected final ChannelGroup unit;

		public InputBatch(MetadataRow row, ChannelGroup unit) {
			this.row = row;
			this.unit = unit;
		}

		@Override
		public List<MetadataRow> rowsFor(int channel) {
			checkChannel(channel);
			return Collections.singletonList(this.row);
		}

		@Override
		public String getGroupingKey() {
			return "Workflow input name";
		}

		@Override
		public String getTitle() {
			return this.row.stringAt(NAME_COLUMN);
		}

		@Override
		public String getNameAt(int channel) {
			throw new IllegalArgumentException("No join columns");
		}

		@Override
		public String getValueAt(int channel) {
			throw new IllegalArgumentException("No join columns");
		}

		@Override
		public ElementGroup getNext() {
			return null;
		}

		@Override
		public MetadataRow getRow() {
			return this.row;
		}

		@Override
		public List<WorkflowSource> objectsFor(int channel) {
			checkChannel(channel);
			// The channel is known to be 0 here, so the upstream group is asked for its channel 0.
			return unit.objectsFor(channel);
		}
	}

	/**
	 * An input batch whose objects come from one workflow batch, read through the channel number
	 * recorded at construction.
	 */
	public class ExternalBatch extends InputBatch {
		private final int channel;

		public ExternalBatch(MetadataRow row,
				WorkflowBatching.WorkflowBatch workflowBatch, int channel) {
			super(row, workflowBatch);
			this.channel = channel;
		}

		@Override
		public WorkflowBatching.WorkflowBatch getNext() {
			return (WorkflowBatching.WorkflowBatch) unit;
		}

		@Override
		public List<WorkflowSource> objectsFor(int channel) {
			checkChannel(channel);
			// Reads the stored channel, not the argument, because the argument is always 0 after
			// checkChannel.
			return this.unit.objectsFor(this.channel);
		}
	}

	/**
	 * Input batch unit paired with one batch of the workflow-level batching.
	 */
	public class ReferencedBatch extends InputBatch {
		/**
		 * The workflow batch this input is paired with; objects still come from the single
		 * upstream unit.
		 */
		private final WorkflowBatching.WorkflowBatch upstream;

		public ReferencedBatch(MetadataRow row, ChannelGroup unit,
				WorkflowBatching.WorkflowBatch upstream) {
			super(row, unit);
			this.upstream = upstream;
		}

		@Override
		public WorkflowBatching.WorkflowBatch getNext() {
			return upstream;
		}
	}

	@Override
	public int rowCount() {
		return 0;
	}
}
