package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.transpose.TransposedElementData;
import com.zalvevio.api.clc.report.combine.transpose.TransposedSectionData;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A {@code SectionData} instance contains the data necessary to create a {@code Section} in an output report. Whereas
 * {@code Section} controls how the output structure looks, {@code SectionData} controls what is in it.
 * 
 * Data for a section is a collection of {@link ElementData} instances - one for each element in the section. 
 * 
 * Element datas with the index i is equivalent to elements[i]. It thus follows that each {@code SectionData} must have
 * enough {@link ElementData} instances for each element, in the appropriate order.
 */
public class SectionData
{
    /**
     * A list of element datas where the index is equivalent to a section element index.
     */
    private final List<ElementData> data;
    
    /**
     * The key of the section for which this data applies.
     */
    private final String sectionKey;

    /**
     * Create an empty data for the given section.
     * 
     * @param section The section for which the data is created.
     */
    public SectionData(Section section)
    {
        // Starts with no element datas. put and add grow the list on demand, so an empty instance
        // is a valid starting point.
        this.data = new ArrayList<>();
        this.sectionKey = section.getKey();
    }
    
    /**
     * Create an empty data with the given number of elements for the given
     * section.
     * 
     * @param section The section for which the data is created.
     * @param size The number of elements
     */
    public SectionData(Section section, int size)
    {
        // Each slot gets its own empty ElementData, so size() equals the given size at once. A
        // size of zero or less leaves the list empty.
        this(section);
        for (int index = 0; index < size; index++)
        {
            addEmptyMap();
        }
    }
    
    /**
     * Create a new section data instance using the given list of element datas and section key.
     * Assumes that the given element datas are consistent with the given section key.
     * 
     * @param data list of element datas for the section with the given section key
     * @param sectionKey the key of the section
     */
    public SectionData(List<ElementData> data, String sectionKey)
    {
        // The list is kept as given, not copied, so later put, add and clear calls change the
        // caller's list too.
        this.data = data;
        this.sectionKey = sectionKey;
    }
    
    /**
     * Missing slots up to index are filled with empty element datas first. For example, with size
     * 1 and index 3, three are added and size becomes 4. A negative index fails in List.get.
     */
    public void put(int index, SampleIdentifier id, List<ElementDataEntry> values)
    {
        while (size() <= index)
        {
            addEmptyMap();
        }
        data.get(index).put(id, values);
    }
    
    /**
     * Unlike put and add, this never grows the list. An explanation for an element index past the
     * end is dropped silently.
     */
    public void addExplanation(int elementIndex, int columnIndex, String content)
    {
        if (elementIndex < data.size())
            data.get(elementIndex).addExplanation(columnIndex, content);
    }
    
    /**
     * Get the number of elements for which data exists.
     * 
     * @return the number of element datas
     */
    public int size()
    {
        return data.size();
    }
    
    /**
     * True when there are no element datas, or when none of them holds a non-null value. A list of
     * placeholders from the sized constructor therefore counts as empty.
     */
    public boolean isEmpty()
    {
        return (data.isEmpty() || IntStream.range(0, data.size()).mapToObj(index -> containsNonNullValues(index)).filter(b -> b).count() == 0);
    }
    
    /**
     * An index past the end counts as empty rather than failing.
     */
    public boolean isEmpty(int index)
    {
        if (index >= data.size())
        {
            return true;
        }
        return data.get(index).isEmpty();
    }
    
    public ElementData get(int index)
    {
        return data.get(index);
    }
    
    /**
     * Sections are matched by key only.
     */
    public boolean sameSection(Section section)
    {
        return sectionKey.equals(section.getKey());
    }
    
    public String getSectionKey()
    {
        return sectionKey;
    }
    
    @Override
    public String toString()
    {
        return data.stream().map(sampleData -> sampleData.toString()).collect(Collectors.toList()).toString();
    }

    /**
     * Same growth rule as put: slots up to elementIndex are filled before the value is stored.
     */
    void add(SampleIdentifier id, int elementIndex, int colIndex, Object value, String pattern, boolean isProblem)
    {
        while (size() <= elementIndex)
        {
            addEmptyMap();
        }
        data.get(elementIndex).add(id, colIndex, value, pattern, isProblem);
    }
    
    <T> void addRow(SampleIdentifier id, List<T> values)
    {
        // The list becomes one row for the sample in element 0. Each value's list position is its
        // column index, with no pattern and no problem flag.
        for (int colIndex = 0; colIndex < values.size(); colIndex++)
        {
            add(id, 0, colIndex, values.get(colIndex), null, false);
        }
    }
    
    boolean containsStringValues(int index) 
    {
        return data.get(index).containsStringValues();
    }
    
    boolean containsNumericValues(int index) 
    {
        return data.get(index).containsNumericValues();
    }
    
    boolean containsNonNullValues(int index)
    {
        return data.get(index).containsNonNullValues();
    }
    
    TransposedElementData getTransposed(int elementIndex)
    {
        ElementData elementData = data.get(elementIndex);
        return elementData.getTransposed();
    }
    
    /**
     * Needs at least section.getNumberOfElements() element datas, otherwise List.get throws.
     * Element datas beyond that count are left out.
     */
    TransposedSectionData getTransposed(Section section)
    {
        int numberOfElements = section.getNumberOfElements();
        List<TransposedElementData> perElement = new ArrayList<>(numberOfElements);
        for (int elementIndex = 0; elementIndex < numberOfElements; elementIndex++)
        {
            TransposedElementData forElement = getTransposed(elementIndex);
            perElement.add(forElement);
        }
        return new TransposedSectionData(perElement);
    }
    
    /**
     * Only a wholly empty list gives an empty result. A non-empty list with an index past its end
     * still throws.
     */
    List<String> getSampleNames(int index) 
    {
        if (data.isEmpty())
        {
            return List.of();
        }
        return data.get(index).getSampleNames();
    }
    
    /**
     * Same rule as getSampleNames: only a wholly empty list is guarded.
     */
    List<ReportTableRowIdentifier> getRowIdentifiers(int index) 
    {
        if (data.isEmpty())
        {
            return List.of();
        }
        return data.get(index).getRowIdentifiers();
    }

    /**
     * If this element data has explanations, they are returned.
     * 
     * @return a collection of explanations for the given element index, or
     *         {@code null} if no such explanations lists exists
     */
    ProblemExplanations getExplanations(int elementIndex)
    {
        // An index past the end gives null instead of failing.
        if (elementIndex < data.size())
            return data.get(elementIndex).getExplanations();
        return null;
    }

    /**
     * Verify that the elements data represented by elementIndex represents a matrix of equal sizes.
     * Throws IllegalStateException if the element is not a matrix.
     * @param index the element index
     */
    void verifyIsMatrix(int index)
    {
        ElementData sampleData = data.get(index);
        // Collects the distinct per-sample sizes. Sizes 3, 3 and 4 give {3, 4} and fail, while an
        // element with no samples gives an empty set and passes.
        Set<Integer> columnSizes = sampleData.getSamples()
                .stream()
                .map(id -> sampleData.getSize(id))
                .collect(Collectors.toSet());
        if (columnSizes.size() > 1)
        {
            throw new IllegalStateException("Data for index " + index + " is not a matrix, found multiple columns sizes: " + columnSizes);
        }
    }

    void clear()
    {
        data.clear();
    }
    
    /**
     * Each slot added here is a fresh ElementData, so slots never share state.
     */
    private void addEmptyMap()
    {
        data.add(new ElementData());
    }
}
