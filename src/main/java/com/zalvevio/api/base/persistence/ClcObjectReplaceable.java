package com.zalvevio.api.base.persistence;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;

/**
 * A ClcObject that is written and read through a value object.
 */
public interface ClcObjectReplaceable extends ClcObject, Replaceable {

}
