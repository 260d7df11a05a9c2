package com.zalvevio.api.base.algorithm.blast;

import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.LocalBlastParameters;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * A blast search run by a blast program on this computer.
 */
public interface LocalBlast extends Blast {

    void setParameters(LocalBlastParameters parameters);

    /**
     * Sets the path of the blast database to search.
     */
    void setBlastDbPath(String blastDbPath);

    /**
     * Sets the objects whose sequences are searched, instead of a database.
     */
    void setSubjectObjects(List<? extends ClcObject> subjectObjects);

}
