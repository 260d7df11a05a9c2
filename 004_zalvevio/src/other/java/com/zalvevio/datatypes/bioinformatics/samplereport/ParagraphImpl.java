/*
 * Holds one report paragraph (an id, a presenter class key, presenter parameters and a list of
 * group definitions) and turns it into a deferred query over a sample report. getQuery passes the
 * report's items and metadata to createQuery. The ItemQuery that createQuery returns sorts items
 * into one group per matching GroupDefinition, and only when execute is called. createObject
 * builds a copy with the same id. writeReplace and REPLACER convert the object to and from a
 * ParagraphValue that holds the same field references, and restoreState is not supported.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ItemQuery;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportMetadata;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.PresenterParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.SelectedDataItems;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.ParagraphValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Implementation of {@link Paragraph}.
 */
public final class ParagraphImpl implements Paragraph, Replaceable {

	String presenterClassKey;
	PresenterParameters parameters;
	private String id;

	/**
	 * Order matters: the query visits the definitions in this order, so the groups in its result
	 * follow it.
	 */
	List<GroupDefinition> grouping;

	/**
	 * Create an object of this class with a random ID
	 */
	public ParagraphImpl(final List<GroupDefinition> grouping, final String presenterClassKey,
			final PresenterParameters parameters) {
		// A random UUID string gives each paragraph built here its own id, whereas createObject
		// reuses the existing id through the private constructor.
		this(UUID.randomUUID().toString(), grouping, presenterClassKey, parameters);
	}

	private ParagraphImpl(final String id, final List<GroupDefinition> grouping, final String presenterClassKey,
			final PresenterParameters parameters) {

		super();

		// All four arguments are required, and the grouping list is stored as given rather than
		// copied, so later changes the caller makes to it show through.
		Null.check(id, presenterClassKey, grouping, parameters);

		this.id = id;
		this.grouping = grouping;

		this.presenterClassKey = presenterClassKey;
		this.parameters = parameters;
	}

	@SuppressWarnings("unchecked")
	private ParagraphImpl(final ParagraphValue value) {

		super();

		this.id = value.id;
		// The value's fields are taken over by reference; the list cast is unchecked, so a wrongly
		// typed element fails only when it is used.
		this.grouping = (List) value.grouping;
		this.presenterClassKey = value.presenterClassKey;
		this.parameters = (PresenterParameters) value.parameters;
	}

	private ItemQuery<SelectedDataItems> createQuery(final List<SampleReportDataItem> items,
			final SampleReportMetadata metadata) {
		ItemQuery<SelectedDataItems> result = new ItemQuery<SelectedDataItems>() {
			@Override
			public SelectedDataItems execute() {

				// The items list and the metadata are read at execute time, not when the query is
				// created, and each execute call builds a fresh result.
				SelectedDataItemsImpl result = new SelectedDataItemsImpl(grouping);

				for (GroupDefinition groupDef : grouping) {

					List<SampleReportDataItem> theseItems = CreateList.of();
					for (SampleReportDataItem item : items) {

						// Only items whose report type equals the group's item type are
						// considered; all others are skipped before any mask check.
						if (!item.getTypedData().getReportType().equals(groupDef.getReportItemType())) {
							continue;
						}

						final String sampleId = item.getSampleId();
						Map<String, String> itemMetadataMasks = groupDef.getDefinition();

						// every mask value must match either the sample's metadata or the item's own metadata
						boolean ok = true;
						// An empty mask accepts every item of the matching type. For example, the
						// mask {tissue=liver} accepts an item if the sample's metadata gives
						// tissue=liver, or failing that, if the item's own metadata does; the
						// first key that matches neither rejects the item.
						for (String key : itemMetadataMasks.keySet()) {
							if (itemMetadataMasks.get(key).equals(metadata.getValue(sampleId, key))) {
								continue;
							}
							if (itemMetadataMasks.get(key).equals(item.getMetadata().get(key))) {
								continue;
							}
							ok = false;
							break;
						}
						if (ok) {
							theseItems.add(item);
						}
					}
					// Groups with no matching item are left out, so the result can hold fewer
					// groups than grouping has, and an item that matches several definitions
					// appears in each of them.
					if (theseItems.size() > 0) {
						result.addGroup(theseItems);
					}
				}
				return result;
			}
		};
		return result;
	}

	@Override
	public boolean sameContentsAs(final Paragraph other) {
		if (other == this) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		final ParagraphImpl that = (ParagraphImpl) other;

		// Parameters are compared by content and groupings by List.equals, which relies on
		// GroupDefinition.equals. The id is also compared, so two paragraphs made by the public
		// constructor from identical inputs still differ.
		if (!this.parameters.sameContentAs(that.parameters)) {
			return false;
		}
		if (!this.grouping.equals(that.grouping)) {
			return false;
		}
		if (!this.presenterClassKey.equals(that.presenterClassKey)) {
			return false;
		}
		if (!this.id.equals(that.id)) {
			return false;
		}
		return true;
	}

	@Override
	public Paragraph createObject() {
		// The copy keeps the id and key but gets new group definitions and parameters from their
		// own createObject, so changing the copy's list leaves this object's list alone.
		final List<GroupDefinition> newGroupings = copyGrouping();
		return new ParagraphImpl(this.id, newGroupings, this.presenterClassKey, this.parameters.createObject());
	}

	private List<GroupDefinition> copyGrouping() {
		final List<GroupDefinition> newGroupings = new ArrayList<>(this.grouping.size());
		for (GroupDefinition oldDefinition : this.grouping) {
			newGroupings.add(oldDefinition.createObject());
		}
		return newGroupings;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// The fields go into the value by reference, and REPLACER below turns such a value back
		// into a ParagraphImpl.
		ParagraphValue v = new ParagraphValue();

		v.id = this.id;
		v.parameters = this.parameters;
		v.grouping = this.grouping;
		v.presenterClassKey = this.presenterClassKey;
		return v;
	}

	@SuppressWarnings("hiding")
	@Override
	public void restoreState(final Object state) throws ObjectStreamException {
		// Always throws; instances are rebuilt only through REPLACER.
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<ParagraphValue>(ParagraphImpl.class, ParagraphValue.class) {
		@Override
		public Replaceable getReplacementFor(final ParagraphValue v) {
			return new ParagraphImpl(v);
		}
	};

	@Override
	public String toString() {
		// The id is not part of this text.
		return String.format("ParagraphImpl [grouping=%s, presenterClassKey=%s, parameters=%s]", this.grouping,
				this.presenterClassKey, this.parameters);
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public PresenterParameters getParameters() {
		return this.parameters;
	}

	@Override
	public String getPresenterClassKey() {
		return this.presenterClassKey;
	}

	@Override
	public ItemQuery<SelectedDataItems> getQuery(final SampleReport r) {
		// Only the report's current items and metadata are handed on; the query itself runs later.
		return createQuery(r.getItems(), r.getMetadata());
	}

}
