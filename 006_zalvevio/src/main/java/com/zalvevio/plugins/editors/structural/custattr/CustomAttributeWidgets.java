/*
 * Builds the list of editor widgets for the custom attributes of the input's object. First, each
 * attribute defined by the object's persistence model gets a widget whose type is chosen by the
 * attribute's kind. Then each attribute info stored on the object whose class key no model
 * attribute covered, and which is not hidden, gets a dangling-attribute widget. A shared set of
 * class keys carries the keys covered by the first pass into the second, so no key gets both kinds
 * of widget. If reading the model fails, a single failure widget takes the place of the model
 * widgets.
 */
package com.zalvevio.plugins.editors.structural.custattr;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.attribute_custom.CustomEnumAttribute;
import com.zalvevio.api.base.attribute_custom.CustomNumberAttribute;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidget;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class CustomAttributeWidgets {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, CustomAttributeWidgets.class);

    public static List<ClcObjectInfoEditorWidget> getCustomAttributeWidgets(ClcObjectInfoEditorContributionInput input) {
        List<ClcObjectInfoEditorWidget> result = new ArrayList<ClcObjectInfoEditorWidget>();
        // Filled by the model pass and read by the object pass, so the two calls below must keep
        // this order.
        final Set<String> visitedClassKeys = new HashSet<String>();
        addDefinedByPersistenceModel(input, result, visitedClassKeys);
        addDefinedOnlyInObject(input, result, visitedClassKeys);
        return result;
    }

    /**
     * Add widgets for all custom attributes known in {@link PersistenceModel}
     * of input {@link ClcObject}.
     * 
     * @param target
     *            Target to add created widgets to.
     * 
     * @param visitedClassKeys
     *            Class keys of custom attributes which has been added to
     *            {@code target}.
     */
    private static void addDefinedByPersistenceModel(ClcObjectInfoEditorContributionInput input,
            List<ClcObjectInfoEditorWidget> target, Set<String> visitedClassKeys) {
        final ClcObject object = input.getObject();
        final PersistenceModel persistenceModel = object.getPersistenceModel();
        // Without a model, no widgets are added and no keys are recorded, so the object pass
        // treats every visible attribute info as dangling.
        if (persistenceModel == null) {
            return;
        }
        final CustomAttribute[] allAttributes;
        try {
            allAttributes = persistenceModel.getAllAttributes();
        } catch (PersistenceException e) {
            // The failure is logged and shown as a single failure widget; the key set stays empty,
            // so the object pass then covers all visible stored infos.
            LOGGER.warn("Failed to get custom attributes", e);
            target.add(new FailedToGetCustomAttributesWidget(input, e));
            return;
        }
        for (CustomAttribute attribute : allAttributes) {
            final CustomAttributeWidget<?, ?> widget = createCustomAttributeWidget(input, attribute);
            target.add(widget);
            // The key counts as covered even when the object stores no value for it, so such a
            // widget shows the unset state rather than being skipped.
            visitedClassKeys.add(attribute.getClassKey());
        }
    }

    private static CustomAttributeWidget<?, ?> createCustomAttributeWidget(ClcObjectInfoEditorContributionInput input,
            CustomAttribute attribute) {
        // Enum attributes are recognised by class before the type string is consulted.
        if (attribute instanceof CustomEnumAttribute) {
            return new CustomEnumAttributeWidget(input, (CustomEnumAttribute) attribute);
        }
        // The type string picks the widget: plain and bounded numbers share one widget, and so do
        // both decimal variants. Any other type, including null, falls back to a text widget. The
        // number branches cast to CustomNumberAttribute, so those type strings are expected only
        // on number attributes.
        final String attributeType = attribute.getAttributeType();
        if ("Checkbox".equals(attributeType)) { //$NON-NLS-1$
            return new CustomBooleanAttributeWidget(input, attribute);
        } else if ("Hyper Link".equals(attributeType)) { //$NON-NLS-1$
            return new CustomHyperlinkAttributeWidget(input, attribute);
        } else if ("Number".equals(attributeType) || "Bounded number".equals(attributeType)) { //$NON-NLS-1$ //$NON-NLS-2$
            return new CustomIntegerAttributeWidget(input, (CustomNumberAttribute) attribute);
        } else if ("Decimal number".equals(attributeType) || //$NON-NLS-1$
                "Bounded decimal number".equals(attributeType)) { //$NON-NLS-1$
            return new CustomFloatAttributeWidget(input, (CustomNumberAttribute) attribute);
        }
        return new CustomTextAttributeWidget(input, attribute);
    }

    /**
     * Add widgets for all custom attributes where the attribute key exists in
     * the {@link ClcObject} without matching custom attributes.
     * 
     * @param target
     *            Target to add created widgets to.
     * 
     * @param visitedClassKeys
     *            Class keys of custom attributes which have been added to
     *            {@code target}.
     */
    private static void addDefinedOnlyInObject(ClcObjectInfoEditorContributionInput input, List<ClcObjectInfoEditorWidget> target,
            Set<String> visitedClassKeys) {
        final ClcObject object = input.getObject();
        // Returns early when the object reports no custom attributes, skipping the scan of its
        // infos.
        if (!object.hasCustomAttributes()) {
            return;
        }
        AttributeInfo[] infos = object.getAttributeInfo();
        for (AttributeInfo info : infos) {
            // For example, if the model defines keys a and b and the object stores b and c, the
            // result is widgets for a and b, then a dangling widget for c.
            if (!visitedClassKeys.contains(info.getClassKey()) && !info.isHidden()) {
                target.add(new DanglingCustomAttributeWidget(input, info));
            }
        }
    }

}
