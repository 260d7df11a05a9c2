/*
 * Presents a statistical comparison track as a TagProvider by converting each of the owner's items
 * into a Tag, track items first and non-track items after. Each conversion happens only when the
 * tag iterator is advanced. It goes through StatisticalComparisonTagFactory, with the overload
 * chosen by the item's runtime type.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTagFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;

import java.util.Iterator;

import org.apache.commons.collections4.iterators.TransformIterator;

/**
 * Respects the storage order: Track items, then non-track items.
 * @see StatisticalComparisonTrackItemIterable
 */
public class StatisticalComparisonTrackTagProvider implements TagProvider {

	private final StatisticalComparisonTrackImpl owner;

	public StatisticalComparisonTrackTagProvider(StatisticalComparisonTrackImpl owner) {
		this.owner = owner;
	}

	@Override
	public TagProviderObject getObject() {
		return owner;
	}

	@Override
	public Iterator<Tag> getTagIterator() {
		// Each call builds a new item iterator, so every tag iterator starts again from the first
		// item.
		Iterator<? extends StatisticalComparisonItem> itemsIterator = owner.getItems().iterator();
		// TransformIterator converts an item only when next is called, so no list of tags is ever
		// built.
		return new TransformIterator<StatisticalComparisonItem, Tag>(
						itemsIterator,
						element -> {
							return toTag(element);
						}
		);
	}

	public static Tag toTag(StatisticalComparisonItem item) {
		// Overloads are chosen at compile time, so the cast is needed to reach the specific toTag.
		// Calling toTag(item) without it would re-enter this method. An item of neither type
		// throws IllegalArgumentException.
		if (item instanceof StatisticalComparisonTrackItem) {
			StatisticalComparisonTrackItem trackItem = (StatisticalComparisonTrackItem) item;
			return toTag(trackItem);
		}
		if (item instanceof StatisticalComparisonNonTrackItem) {
			StatisticalComparisonNonTrackItem nonTrackItem = (StatisticalComparisonNonTrackItem) item;
			return toTag(nonTrackItem);
		}
		throw new IllegalArgumentException("Unexpected type of item " + item);
	}

	public static Tag toTag(StatisticalComparisonTrackItem item) {
		return StatisticalComparisonTagFactory.toTag(item);
	}

	public static Tag toTag(StatisticalComparisonNonTrackItem item) {
		// Non-track items go through the builder form, calling beginToTag and then done with
		// nothing set in between.
		Tag tag = StatisticalComparisonTagFactory
				.beginToTag(item)
				.done();
		return tag;
	}
}
