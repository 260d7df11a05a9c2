/*
 * Declares four abstract members: a no-argument void readLine, two String getters and an IssueList
 * getter.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.structure.base.datatypes.IssueList;

public interface StructureLineIterator
{
    public void readLine();

    public String getCurrentLine();

    public String getLocation();

    public IssueList getWarnings();
}
