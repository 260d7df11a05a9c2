/*
 * Contract for widgets that each show one sequence annotation: an implementation supplies the
 * annotation key and name, and the defaults reuse them as widget key and caption and put every
 * such widget in the shared annotations group.
 */
package com.zalvevio.plugins.editors.structural.sequence;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidget;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;

public interface AnnotationWidget extends ClcObjectInfoEditorWidget {
    String getAnnotationKey();
    String getAnnotationName();

    default String getCaption() {
        return getAnnotationName();
    }

    @Override
    default ClcObjectInfoEditorWidgetGroup getGroup() {
        return AnnotationWidgetCommons.GROUP;
    }

    @Override
    default String getKey() {
        return getAnnotationKey();
    }
}
