/*
 * Holds one report paragraph: an ordered list of group definitions, a key naming the presenter
 * class, its parameters, and an id. getQuery turns a SampleReport into a deferred ItemQuery. When
 * executed, that query walks the groupings in order and collects, for each one, the report items
 * whose type and metadata match, keeping only non-empty groups. createObject produces a copy that
 * keeps the same id, while writeReplace and REPLACER move the fields through ParagraphValue for
 * serialization. The setters are package-private, so only code in this package can alter a
 * paragraph after construction.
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

// TODO: Implement hashcode and equals
public final class ParagraphImpl implements Paragraph, Replaceable {

	/**
	 * The query produces groups in this order, and sameContentsAs compares the lists element by
	 * element.
	 */
	List<GroupDefinition> grouping;

	String presenterClassKey;

	PresenterParameters parameters;

	private String id;

	public ParagraphImpl(List<GroupDefinition> grouping, String presenterClassKey,
			PresenterParameters parameters) {
		this(UUID.randomUUID().toString(), grouping, presenterClassKey, parameters);
	}

	/**
	 * All four arguments go through Null.check. The public constructor reaches this one with a
	 * fresh random UUID, while createObject reuses the existing id.
	 */
	private ParagraphImpl(String id, List<GroupDefinition> grouping,
			String presenterClassKey, PresenterParameters parameters) {
		Null.check(id, presenterClassKey, grouping, parameters);
		this.id = id;
		this.grouping = grouping;
		this.presenterClassKey = presenterClassKey;
		this.parameters = parameters;
	}

	/**
	 * Does not run Null.check on the deserialized fields. The casts restore the declared field
	 * types.
	 */
	private ParagraphImpl(ParagraphValue value) {
		this.id = value.id;
		this.grouping = (List) value.grouping;
		this.presenterClassKey = value.presenterClassKey;
		this.parameters = (PresenterParameters) value.parameters;
	}

	/**
	 * Sets view definition. <br/>
	 * <br/>
	 * This method throws {@linkplain NullPointerException} if specified view
	 * definition is <code>null</code>.
	 */
	void setGrouping(List<GroupDefinition> grouping) {
		Null.check(grouping);
		this.grouping = grouping;
	}

	/**
	 * Sets view configuration. <br/>
	 * <br/>
	 * This method throws {@linkplain NullPointerException} if specified view
	 * configuration is <code>null</code>.
	 */
	void setPresenterConfiguration(PresenterParameters parameters) {
		Null.check(parameters);
		this.parameters = parameters;
	}

	/**
	 * Sets view class key. <br/>
	 * <br/>
	 * This method throws {@linkplain NullPointerException} if specified view
	 * class key is <code>null</code>.
	 */
	void setPresenterClassKey(String classKey) {
		Null.check(classKey);
		this.presenterClassKey = classKey;
	}

	/**
	 * Captures items and metadata now but reads grouping only when execute runs, so a later
	 * setGrouping changes what a query not yet executed returns.
	 */
	private ItemQuery<SelectedDataItems> createQuery(final List<SampleReportDataItem> items,
			final SampleReportMetadata metadata) {
		return new ItemQuery<SelectedDataItems>() {

			@Override
			public SelectedDataItems execute() {
				GroupedSampleReportItemsImpl reportItemList = new GroupedSampleReportItemsImpl(
						grouping);
				for (GroupDefinition groupDefinition : grouping) {
					List<SampleReportDataItem> definitionList = CreateList.of();
					for (SampleReportDataItem item : items) {
						// Only items whose report type equals the group's item type are examined
						// further.
						if (item.getTypedData().getReportType().equals(
								groupDefinition.getReportItemType())) {
							String sampleId = item.getSampleId();
							Map<String, String> definition = groupDefinition
									.getDefinition();
							Set<String> definitionKeySet = definition.keySet();
							boolean found = true;
							// Every key in the definition must match. A key passes if the report
							// metadata holds the required value for the item's sample or, failing
							// that, if the item's own metadata does. For example, {tissue=liver}
							// accepts an item whose sample is tagged liver in the report metadata
							// even when the item has no tissue entry. An empty definition accepts
							// every item of the right type, and each definition value must be
							// non-null because equals is called on it.
							for (String key : definitionKeySet) {
								// A check on equality of values must now
								// succede for all conditions in the definition
								// to add the item.
								// First check metadata. null is not a legal
								// value.
								if (!definition.get(key).equals(metadata.getValue(sampleId, key))) {
									// Second check if item has the property.
									if (!definition.get(key).equals(item.getMetadata().get(key))) {
										found = false;
										break;
									}
								}

							}
							if (found) {
								definitionList.add(item);
							}
						}
					}

					// Groups that matched nothing are left out, so the result can hold fewer lists
					// than there are group definitions.
					if (definitionList.size() > 0) {
						reportItemList.add(definitionList);
					}
				}

				return reportItemList;
			}
		};
	}

	@Override
	public boolean sameContentsAs(Paragraph other) {
		if (other == this)
			return true;
		if (other == null)
			return false;
		if (this.getClass() != other.getClass())
			return false;
		ParagraphImpl o = (ParagraphImpl) other;
		// Parameters are compared by content and groupings by List.equals. The ids must also
		// match, so two paragraphs built separately with the same settings differ, since each gets
		// its own UUID.
		return parameters.sameContentAs(o.parameters)
				&& grouping.equals(o.grouping)
				&& presenterClassKey.equals(o.presenterClassKey)
				&& id.equals(o.id)
				;

	}

	@Override
	public Paragraph createObject() {
		// The grouping list is rebuilt from createObject copies of each definition, so changes to
		// the copy's list do not reach this paragraph. The id and class key are reused as they
		// are.
		List<GroupDefinition> groupingCopy = copyGrouping();
		return new ParagraphImpl(id, groupingCopy, presenterClassKey, parameters.createObject());
	}

	private List<GroupDefinition> copyGrouping() {
		List<GroupDefinition> result = new ArrayList<>(grouping.size());
		for( GroupDefinition current : grouping ) {
			result.add(current.createObject());
		}
		return result;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Fields go into the value as references, without the copying that createObject does.
		ParagraphValue value = new ParagraphValue();
		value.id = id;
		value.parameters = parameters;
		value.grouping = grouping;
		value.presenterClassKey = presenterClassKey;
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<ParagraphValue>(ParagraphImpl.class,
			ParagraphValue.class) {
		@Override
		public Replaceable getReplacementFor(ParagraphValue value) {
			return new ParagraphImpl(value);
		}
	};

	@Override
	public String toString() {
		return String
				.format("ParagraphImpl [grouping=%s, presenterClassKey=%s, parameters=%s]",
						grouping, presenterClassKey, parameters);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public PresenterParameters getParameters() {
		return parameters;
	}

	@Override
	public String getPresenterClassKey() {
		return presenterClassKey;
	}

	@Override
	public ItemQuery<SelectedDataItems> getQuery(SampleReport sampleReport) {
		return createQuery(sampleReport.getItems(), sampleReport.getMetadata());
	}

}
