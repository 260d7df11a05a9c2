/*
 * Accepts a name only if the set given at construction contains it.
 */
package com.zalvevio.api.base.tools;

import java.util.Set;

class GffTools$3 implements GffTools.Filter<String>
{
    final Set set;
    final GffTools tools;

    GffTools$3(GffTools tools, Set set)
    {
        this.tools = tools;
        // The caller's set is kept, not copied, so later edits to it change results.
        this.set = set;
    }

    @Override
    public boolean include(String name)
    {
        return set.contains(name);
    }

}
