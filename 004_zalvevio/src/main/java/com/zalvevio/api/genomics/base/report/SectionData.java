/*
 * Holds the data of one report section, keyed by the section's key, as a list of ElementData
 * objects indexed by element. The write methods (put, add, addRow) first pad the list with empty
 * ElementData entries until the target index exists, so any index can be written directly. The
 * read methods delegate to the ElementData at an index and do not grow the list, so an index past
 * the end throws. The exceptions are isEmpty(int) and, on a list with no elements at all, the
 * name, row-identifier and problem lookups.
 */
package com.zalvevio.api.genomics.base.report;

import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class SectionData {

	/**
	 * The list position is the element index; gaps below a written index hold empty ElementData
	 * entries.
	 */
	private List<ElementData> data = new ArrayList<ElementData>();
	private String sectionKey;
	
	public SectionData(Section section) {
		this.sectionKey = section.getKey();
	}
	
	/**
	 * Creates elementCount empty elements up front; zero or a negative count creates none.
	 */
	public SectionData(Section section, int elementCount) {
		this(section);
		for (int i = 0; i < elementCount; i++) {
			addEmptyMap();
		}
	}
	
	public void put(int index, SampleIdentifier sampleIdentifier, List<Triple<Object, String, Boolean>> row) {
		// The loop pads up to the target index, e.g. with size 1 and index 3 it adds three
		// entries, giving size 4.
		while (size() <= index) {
			addEmptyMap();
		}
		data.get(index).put(sampleIdentifier, row);
	}
	
	public int size() {
		return data.size();
	}
	
	public boolean isEmpty() {
		if (data.isEmpty()) {
			return true;
		}
		// Counts the elements that hold any non-null value, so a section whose elements exist but
		// hold only nulls still counts as empty.
		long timeLogged = IntStream.range(0, data.size())
			.mapToObj(i -> containsNonNullValues(i))
			.filter(i -> i)
			.count();
		return timeLogged == 0;
	}
	
	public boolean isEmpty(int index) {
		// An index past the end is treated as empty rather than throwing; a negative index still
		// throws from get.
		if (index >= data.size()) {
			return true;
		} 
		return this.data.get(index).isEmpty();
	}
	
	public ElementData get(int elementIndex) {
		return this.data.get(elementIndex);
	}
	
	/**
	 * Tests whether this {@code SectionData} object corresponds to the same section (has the same section keyword) as the supplied section.
	 */
	public boolean sameSection(Section section) {
		return this.sectionKey.equals(section.getKey());
	}
	
	public String getSectionKey() {
		return this.sectionKey;
	}

	@Override
	public String toString() {
		return this.data.stream().map(n -> n.toString()).collect(Collectors.toList()).toString();
	}
	
	void add(SampleIdentifier sampleIdentifier, int elementIndex, int row, Object value, String uri, boolean problem) {
		while (size() <= elementIndex) {
			addEmptyMap();
		}
		this.data.get(elementIndex).add(sampleIdentifier, row, value, uri, problem);
	}

	<T> void addRow(SampleIdentifier sampleIdentifier, List<T> columnValues) {
		// Each value becomes row i of element 0, with no uri and not marked as a problem.
		for (int i = 0; i < columnValues.size(); i++) {
			add(sampleIdentifier, 0, i, columnValues.get(i), null, false);
		}
	}

	boolean containsStringValues(int elementIndex) {
		return this.data.get(elementIndex).containsStringValues();
	}
	
	boolean containsNumericValues(int elementIndex) {
		return this.data.get(elementIndex).containsNumericValues();
	}
	
	boolean containsNonNullValues(int elementIndex) {
		return this.data.get(elementIndex).containsNonNullValues();
	}
	List<List<Double>> getTransposedNumbers(int elementIndex) {
		return this.data.get(elementIndex).getTransposedNumbers();
	}
	
	List<List<List<Double>>> getTransposedNumbers(Section section) {
		List<List<List<Double>>> list = new ArrayList<List<List<Double>>>();
		// Assumes the section has no more elements than this list holds; otherwise get throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < section.getNumberOfElements(); i++) {
			List<List<Double>> transposed = getTransposedNumbers(i);
			// A matrix is kept only if it has at least one finite, non-null value; otherwise an
			// empty list keeps the result aligned to element indices.
			if (transposed.stream().flatMap(l -> l.stream()).filter(d -> d != null && !Double.isNaN(d) && !Double.isInfinite(d)).count() > 0) {
				list.add(transposed);
			} else {
				list.add(List.of());
			}
		}
		return list;
	}
	
	List<String> getSampleNames(int elementIndex) {
		// Only the no-elements case is guarded; a non-empty list with an out-of-range index still
		// throws.
		if (this.data.isEmpty()) {
			return List.of();
		}
		return this.data.get(elementIndex).getSampleNames();
	}

	List<ReportTableRowIdentifier> getRowIdentifiers(int elementIndex) {
		if (this.data.isEmpty()) {
			return List.of();
		}
		return this.data.get(elementIndex).getRowIdentifiers();
	}

	List<List<Boolean>> isProblem(int elementIndex) {
		if (this.data.isEmpty()) {
			return List.of();
		}
		return this.data.get(elementIndex).isProblem();
	}

	void verifyIsMatrix(int elementIndex) {
		ElementData elementData = this.data.get(elementIndex);
		// Gathers the distinct sizes across samples, e.g. 3, 3 and 4 give {3, 4} and throw; no
		// samples passes.
		Set<Integer> sizes = elementData.getSamples().stream().map(sampleId -> elementData.getSize(sampleId)).collect(Collectors.toSet());
		if (sizes.size() > 1) {
			throw new IllegalStateException("Data for index " + elementIndex + " is not a matrix, found multiple columns sizes: " + sizes);
		}
	}
	
	private void addEmptyMap() {
		this.data.add(new ElementData());
	}
}
