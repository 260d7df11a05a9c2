/*
 * Lets an object expose a label color, held as a Vector3, through paired setter and getter.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.math.Vector3;

public interface LabelColorSupport
{
    void setLabelColor(Vector3 labelColor);

    Vector3 getLabelColor();
}
