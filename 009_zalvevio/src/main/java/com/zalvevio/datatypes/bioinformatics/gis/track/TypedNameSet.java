/*
 * Holds a name, a replaceable type and a set of other names. addNames is the only way names enter
 * the set, and it removes the set's own name after every merge, so getName() is never among them.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TypedNameSet
{
    private final String name;

    private final Set<String> excludedNames;

    private Class<?> type;

    public TypedNameSet(String name, Class<?> type)
    {
        this.excludedNames = new HashSet<String>();
        this.name = name;
        this.type = type;
    }

    public void addNames(Set<String> names)
    {
        // Duplicate names are skipped, so size counts distinct names.
        for (String s : names)
            if ( !excludedNames.contains(s))
                excludedNames.add(s);
        excludedNames.remove(getName());
    }

    public void setType(Class<?> clazz)
    {
        this.type = clazz;
    }

    public boolean removeName(String name)
    {
        return excludedNames.remove(name);
    }

    public int size()
    {
        return excludedNames.size();
    }

    public String getName()
    {
        return name;
    }

    public Class<?> getType()
    {
        return type;
    }

    /**
     * The iterator runs over the live HashSet, so calling addNames or removeName while iterating
     * can make it fail.
     */
    public Iterator<String> iterator()
    {
        return excludedNames.iterator();
    }
}
