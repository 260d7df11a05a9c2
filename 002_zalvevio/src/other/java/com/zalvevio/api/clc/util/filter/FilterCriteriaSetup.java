/*
 * Holds a filter criteria object and converts it to and from a text form such as "all{c1}{c2}".
 * The prefix "all" or "any" records the match-all flag. Each criterion's own text sits in braces,
 * with its literal braces escaped by a backslash. Parsing reverses these steps and builds each
 * criterion through the factory.
 */
package com.zalvevio.api.clc.util.filter;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaObject;

import java.util.List;

public class FilterCriteriaSetup 
{    
    public FilterCriteriaSetup() 
    {
        criteriaObject = ClcFactoryManager.getInstance().getFilterCriteriaFactory().createFilterCriteriaObject();
    }

    public FilterCriteriaObject getFilterCriteriaObject() {
        return criteriaObject;
    }

    public void setFilterCriteriaObject(FilterCriteriaObject criteriaObject) {
        this.criteriaObject = criteriaObject;
    }

    public String toString() 
    {
        List<FilterCriteria> criterias = criteriaObject.getCriterias();
        
        if (criterias.isEmpty()) 
        {
            // An object with no criteria has no text form, so null is returned instead of "all{}".
            return null;
        } 
        else 
        {
            List<String> list = CreateList.of();

            for (FilterCriteria criteria : criterias) 
            {
                // Puts a backslash before each brace, turning x{y} into x\{y\}, so a criterion's
                // braces are escaped and its own text can be recovered.
                list.add(criteria.getTextualRepresentation().replaceAll("[{}]", "\\\\$0"));
            }
            String result = criteriaObject.isMatchAll() ? "all" : "any";   
            result = result.concat("{");
            result = result.concat(String.join("}{", list));
            result = result.concat("}");
            return result; 
        }
    }
    
    /**
     * Returns null if the input does not start with "all" or "any".
     */
    public static FilterCriteriaSetup createFromTextualRepresentation(String input)
    {
        // A null input yields a setup holding only the factory's default criteria object.
        FilterCriteriaSetup result = new FilterCriteriaSetup();
        if (input != null)
        {
            assert input.length() > 0 && input.charAt(0) == 'a'  && input.charAt(3) == '{'  && input.charAt(input.length() - 1) == '}';
            String anyOrAll = input.substring(0, 3);
            if (anyOrAll.equals("all"))
                result.getFilterCriteriaObject().setMatchAll(true);
            else if (anyOrAll.equals("any"))
                result.getFilterCriteriaObject().setMatchAll(false);
            else
                return null; //abort -- cannot deserialize

            // Drops the three-letter prefix, the opening brace and the final brace; "any{a}{b}"
            // becomes "a}{b", which then splits into "a" and "b".
            String criteriasInPartiallyEscapedFormat = input.substring(4, input.length() - 1);

            String[] criteriasInPartiallyEscapedFormatArray = criteriasInPartiallyEscapedFormat.split("\\}\\{");
            for (String criteriaInPartiallyEscapedFormat : criteriasInPartiallyEscapedFormatArray)
            {
                // Removes the backslash before each brace, undoing the escaping done in toString.
                String criteriaTextRepresentation = criteriaInPartiallyEscapedFormat.replaceAll("\\\\([{}])", "$1");

                FilterCriteria filterCriteria = ClcFactoryManager.getInstance().getFilterCriteriaFactory().createFromTextualRepresentation(criteriaTextRepresentation);
                result.getFilterCriteriaObject().addCriterias(filterCriteria);
            }
        }
        return result;
    }

    private FilterCriteriaObject criteriaObject;
}
