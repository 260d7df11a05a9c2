/*
 * Converts a ClcObject, or its holder, into an ElementInfoList for a thin-client editor, and
 * writes an edited list back onto the object. Both createElementInfo overloads fill the fixed
 * fields first, then list one editable entry per attribute the persistence model defines, then
 * read-only entries for stored attributes the model does not define. updateModel applies edits in
 * a fixed order: fixed values, then custom attributes, then save. Each changed value is written
 * inside an undo-and-event block together with a history entry holding the old and new values. All
 * text literals come from a table that is decoded once, when the class loads.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.attribute_custom.CustomEnumAttribute;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.client.thin.model.editor.elementinfo.CustomThinAttribute;
import com.zalvevio.client.thin.model.editor.elementinfo.EditHistory;
import com.zalvevio.client.thin.model.editor.elementinfo.EditableCLCObject;
import com.zalvevio.client.thin.model.editor.elementinfo.ElementInfoList;
import com.zalvevio.client.thin.model.editor.elementinfo.FixedElementInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stateless helper: every member is static, and the only shared state is the string table, which
 * is written only during class initialisation.
 */
public class EditServiceHelper {
    /**
     * Lookup table read by fixed index throughout the class for history labels, parameter ids, the
     * boolean type name and the element type; its contents are set once by the static block and
     * never changed afterwards.
     */
    private static final String strings[];

    static {
        String encoded[] = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // The decoded table has the same length as the encoded array, so each index used elsewhere
        // maps to the literal at that position.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes an encoded string literal with a rotating five-value key
    private static String decode(String encoded) {
        char chars[] = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the character position modulo 5, so positions 0, 5, 10 and
            // so on share one key; decoding works character by character and keeps the string's
            // length.
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal contents share one instance, and this matters because attribute
        // types are compared to table entries with ==, which is true only when both sides are the
        // same instance.
        return new String(chars).intern();
    }

    /**
     * Builds the editor view from a lazy holder, so no Sequence-specific fields are filled here
     * and the element type stays empty.
     */
    public static ElementInfoList createElementInfo(ClcObjectHolder clcObjectHolder) {
        ElementInfoList elementInfoList = new ElementInfoList();
        FixedElementInfo fixedElementInfo = new FixedElementInfo();
        // TODO: find way to set element Type
        fixedElementInfo.setElementType("");
        //Reading Custom data
        ArrayList<CustomThinAttribute> attributes = new ArrayList<CustomThinAttribute>();
        //Add fixedRead values to model
        elementInfoList.setFixedValues(fixedElementInfo);
        // The fixed info has already been attached to the list, so setting fields after that still
        // reaches the returned result.
        fixedElementInfo.setName(clcObjectHolder.getName());

        fixedElementInfo.setDescription(clcObjectHolder.getDescription());
        // Collects the class keys of all model-defined attributes, so the second pass can skip
        // stored values that already have an editable entry.
        Set supportedAttributes = new HashSet();
        //Determine what type of editable
        PersistenceModel persistenceModel = clcObjectHolder.getPersistenceModel();

        // Starts with an empty array so that a failed lookup, which is only printed, leaves the
        // result with no editable attributes instead of a null array.
        CustomAttribute[] customAttributes = new CustomAttribute[0];
        try {
            customAttributes = persistenceModel.getAllAttributes();
        } catch (PersistenceException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < customAttributes.length; i++) {
            CustomAttribute customAttribute = customAttributes[i];
            CustomThinAttribute editableAttribute = new CustomThinAttribute();
            supportedAttributes.add(customAttribute.getClassKey());
            editableAttribute.setEditable(true);
            editableAttribute.setClassKey(customAttribute.getClassKey());
            editableAttribute.setDescription(customAttribute.getDescription());
            // A missing attribute or a null value comes back as an empty string, so the editor
            // always gets a non-null value for model attributes.
            String attrValue = getAttributeValue(clcObjectHolder, customAttribute);
            editableAttribute.setValue(attrValue);
            editableAttribute.setAttributeType(customAttribute.getAttributeType());
            // Enum attributes expose their allowed values as display strings; the boolean case is
            // checked only when the attribute is not an enum.
            if (customAttribute instanceof CustomEnumAttribute) {
                Serializable validSerializable[] = ((CustomEnumAttribute) customAttribute).getValidValues();
                String validValues[] = new String[validSerializable.length];
                for (int j = 0; j < validSerializable.length; j++) {
                    validValues[j] = validSerializable[j].toString();
                }
                editableAttribute.setValidEnumValues(validValues);
            } else if (customAttribute.getAttributeType() == strings[1]) {
                // The checkbox state comes from comparing the lower-cased stored value with a
                // table entry, so an empty stored value leaves the box unselected unless that
                // entry is itself empty.
                editableAttribute.setBooleanTypeSelected(attrValue.toLowerCase().equals(strings[0]));
            }

            attributes.add(editableAttribute);
        }
        try {
            // The second pass adds the holder's stored attributes whose class key the persistence
            // model does not define; these are read-only and get no class key.
            if (clcObjectHolder.getAttributeInfo().length > 0) {
                for (AttributeInfo attributeInfo : clcObjectHolder.getAttributeInfo()) {

                    if (!supportedAttributes.contains((attributeInfo.getClassKey()))) {
                        CustomThinAttribute nonEditable = new CustomThinAttribute();
                        nonEditable.setEditable(false);
                        nonEditable.setDescription(attributeInfo.getDescription());
                        nonEditable.setValue(attributeInfo.getValue().toString());
                        attributes.add(nonEditable);
                    }
                }
            }
        } catch (PersistenceException e) {
            // A persistence failure here is not swallowed the way the attribute lookup's failure
            // is; it propagates to the caller.
            throw e;
        }
        // Editable entries come first, in persistence-model order, followed by the read-only
        // leftovers in the holder's order.
        elementInfoList.setCustomAttributes((attributes.toArray(new CustomThinAttribute[0])));

        return elementInfoList;

    }

    /**
     * Same construction as the holder overload, but it also fills the Sequence fields and reads
     * attribute values through the object's holder.
     */
    public static ElementInfoList createElementInfo(ClcObject clcObject) {
        ElementInfoList elementInfoList = new ElementInfoList();
        FixedElementInfo fixedElementInfo = new FixedElementInfo();
        try {
            if (clcObject instanceof Sequence) {
                // Only a Sequence gets a non-empty element type; any other object keeps the empty
                // type used by the holder overload.
                fixedElementInfo.setElementType(strings[28]);
            } else {
                fixedElementInfo.setElementType("");
            }

            //Reading Custom data
            ArrayList<CustomThinAttribute> attributes = new ArrayList<CustomThinAttribute>();
            //Add fixedRead values to model
            elementInfoList.setFixedValues(fixedElementInfo);
            fixedElementInfo.setName(clcObject.getName());

            fixedElementInfo.setDescription(clcObject.getDescription());
            if (clcObject instanceof Sequence) {
                Sequence sequence = (Sequence) clcObject;
                fixedElementInfo.setComments(sequence.getComments());
                Keywords keywords = sequence.getKeywords();
                // Keywords may be absent; in that case the keyword field is left at whatever the
                // fresh FixedElementInfo holds.
                if (keywords != null)
                    fixedElementInfo.setKeyWords(keywords.getKeywords());

                fixedElementInfo.setDbSource(sequence.getDbSource());
                fixedElementInfo.setGbDivision(sequence.getGbDivision());
                fixedElementInfo.setLength(sequence.getLength());
                fixedElementInfo.setModificationDate(sequence.getModificationDate());
                fixedElementInfo.setLatinName(sequence.getLatinName());
                fixedElementInfo.setCommonName(sequence.getCommonName());
                fixedElementInfo.setTaxonomyName(sequence.getTaxonomy());

            }
            Set supportedAttributes = new HashSet();
            //Determine what type of editable
            PersistenceModel persistenceModel = clcObject.getPersistenceModel();

            CustomAttribute[] customAttributes = new CustomAttribute[0];
            try {
                customAttributes = persistenceModel.getAllAttributes();
            } catch (PersistenceException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < customAttributes.length; i++) {
                CustomAttribute customAttribute = customAttributes[i];
                CustomThinAttribute editableAttribute = new CustomThinAttribute();
                supportedAttributes.add(customAttribute.getClassKey());
                editableAttribute.setEditable(true);
                editableAttribute.setClassKey(customAttribute.getClassKey());
                editableAttribute.setDescription(customAttribute.getDescription());

                String attrValue = getAttributeValue(clcObject.getObjectHolder(), customAttribute);
                editableAttribute.setValue(attrValue);
                editableAttribute.setAttributeType(customAttribute.getAttributeType());
                if (customAttribute instanceof CustomEnumAttribute) {
                    Serializable validSerializable[] = ((CustomEnumAttribute) customAttribute).getValidValues();
                    String validValues[] = new String[validSerializable.length];
                    for (int j = 0; j < validSerializable.length; j++) {
                        validValues[j] = validSerializable[j].toString();
                    }
                    editableAttribute.setValidEnumValues(validValues);
                } else if (customAttribute.getAttributeType() == strings[1]) {
                    editableAttribute.setBooleanTypeSelected(attrValue.toLowerCase().equals(strings[0]));
                }

                attributes.add(editableAttribute);
            }
            // This overload decides whether to scan stored attributes by hasCustomAttributes,
            // where the holder overload checks the length of the attribute array.
            if (clcObject.hasCustomAttributes()) {
                for (AttributeInfo attributeInfo : clcObject.getAttributeInfo()) {

                    if (!supportedAttributes.contains((attributeInfo.getClassKey()))) {
                        CustomThinAttribute nonEditable = new CustomThinAttribute();
                        nonEditable.setEditable(false);
                        nonEditable.setDescription(attributeInfo.getDescription());
                        nonEditable.setValue(attributeInfo.getValue().toString());
                        attributes.add(nonEditable);
                    }
                }
            }
            elementInfoList.setCustomAttributes((attributes.toArray(new CustomThinAttribute[0])));
        } catch (PersistenceException pe) {

            throw pe;
        }
        return elementInfoList;

    }

    /**
     * Normalises both a missing attribute and a null value to an empty string; the sync code
     * relies on this when it compares values with equals.
     */
    private static String getAttributeValue(ClcObjectHolder clcObject, CustomAttribute customAttribute) {
        AttributeInfo attributeInfo = clcObject.getAttributeInfo(customAttribute.getClassKey());
        if (attributeInfo == null)
            return "";
        if (attributeInfo.getValue() == null)
            return "";

        return attributeInfo.getValue().toString();
    }


    /**
     * The same editModel is returned after syncing, carrying any validation messages and reverted
     * values; the object is saved even when some attribute edits were rejected.
     */
    public static EditableCLCObject updateModel(ApplicationContext context, EditableCLCObject editModel, ClcObject clcObject) throws PersistenceException {
        EditServiceHelper.syncFixedValues(context, clcObject, editModel);
        EditServiceHelper.syncCustomAttributes(context, clcObject, editModel);
        clcObject.save();
        return editModel;
    }

    /**
     * Indexes the editor's entries by class key and then walks the persistence model's attributes,
     * so only model-defined attributes are written back and read-only entries are ignored.
     */
    private static void syncCustomAttributes(ApplicationContext context, ClcObject clcObject, EditableCLCObject editModel) {
        PersistenceModel persistenceModel = clcObject.getPersistenceModel();
        //Get the editable attributes
        CustomThinAttribute[] editableAttributes = editModel.getElementInfoList().getCustomAttributes();
        Map<String, CustomThinAttribute> getAttributesForClass = new HashMap<String, CustomThinAttribute>();
        for (int i = 0; i < editableAttributes.length; i++) {
            CustomThinAttribute editableAttribute = editableAttributes[i];
            // If two entries share a class key, the later one replaces the earlier one in the map.
            getAttributesForClass.put(editableAttribute.getClassKey(), editableAttribute);

        }

        CustomAttribute[] customAttributes = new CustomAttribute[0];
        try {
            customAttributes = persistenceModel.getAllAttributes();
        } catch (PersistenceException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < customAttributes.length; i++) {
            CustomAttribute customAttribute = customAttributes[i];
            // The lookup result goes to syncAttribute without a null check, so the edit model must
            // carry an entry for every class key the persistence model lists.
            CustomThinAttribute editableAttribute = getAttributesForClass.get(customAttribute.getClassKey());
            syncAttribute(context, clcObject, customAttribute, editableAttribute);

        }
    }

    private static void syncAttribute(ApplicationContext context, ClcObject clcObject, CustomAttribute customAttribute, CustomThinAttribute editableAttribute) {
        // The model value is read fresh from the object, so the comparison below uses the current
        // stored value rather than the value shown when the editor was built.
        String modelValue = getAttributeValue(clcObject.getObjectHolder(), customAttribute);
        String editValue = editableAttribute.getValue();

        // For boolean attributes the checkbox, not the text value, decides the new value: stored
        // empty and unchecked gives an empty string (no change); stored value set and unchecked
        // gives false; checked gives true.
        if (customAttribute.getAttributeType() == strings[1]) {
            // an unchecked box leaves an unset attribute unset
            if (editableAttribute.isBooleanTypeSelected() || !modelValue.equals(""))
                editValue = new Boolean(editableAttribute.isBooleanTypeSelected()).toString();
            else
                editValue = "";

        }
        // Clears any earlier validation message, so a message remains only if this sync rejects
        // the value again.
        editableAttribute.setEditHistory(null);

        // Unchanged values are skipped entirely, so they produce no undo block and no history
        // entry.
        if (!modelValue.equals(editValue)) {
            if (customAttribute.validate(editValue)) {
                // The attribute write and its history entry share one undo block, so a single undo
                // reverts both.
                clcObject.startUndoAndEventBlock(customAttribute.getDescription());
                HistoryEntry historyEntry = new HistoryEntry(customAttribute.getDescription() + strings[2], context);
                // The history entry records the old value under one parameter id and the new value
                // under another, both taken from the table.
                historyEntry.addParameterEntry(strings[5], modelValue);
                historyEntry.addParameterEntry(strings[3], editValue);

                clcObject.insertAttributeInfo(new AttributeInfo(customAttribute, editValue));
                clcObject.addHistory(historyEntry);
                clcObject.endUndoAndEventBlock();

            } else {
                // A rejected value is not stored: the editor entry is reset to the model value,
                // and the attempted value plus a message naming the attribute type are kept for
                // display.
                EditHistory history = new EditHistory();
                history.setAttemptedNewValue(editValue);
                editableAttribute.setValue(modelValue);
                history.setValidationErrorMessage(strings[4] + customAttribute.getAttributeType());

                editableAttribute.setEditHistory(history);
            }
        }

    }

    /**
     * Every comparison below first maps null to an empty string on both sides, so a null field and
     * an empty field count as equal and produce no edit.
     */
    private static void syncFixedValues(ApplicationContext context, ClcObject clcObject, EditableCLCObject editModel) {
        FixedElementInfo fixedElementInfo = editModel.getElementInfoList().getFixedValues();
        String editDesc = fixedElementInfo.getDescription() == null ? "" : fixedElementInfo.getDescription();
        String basicDesc = clcObject.getDescription() == null ? "" : clcObject.getDescription();
        if (!editDesc.equals(basicDesc)) {
            // recordEdit opens the undo block; the block is closed only after the setter runs, so
            // the history entry and the change form one undoable step.
            recordEdit(context, clcObject, strings[15], strings[21], strings[22], basicDesc, strings[25], editDesc);
            clcObject.setDescription(editDesc);
            clcObject.endUndoAndEventBlock();
        }
        String editName = fixedElementInfo.getName() == null ? "" : fixedElementInfo.getName();
        String basicName = clcObject.getName() == null ? "" : clcObject.getName();
        if (!editName.equals(basicName)) {
            // The dirty flag is captured before the rename so it can be restored afterwards.
            boolean hasDirtyState = clcObject.isDirty();
            recordEdit(context, clcObject, strings[12], strings[27], strings[16], basicName, strings[19], editName);

            // A child with a parent is renamed through the parent, and an object without a parent
            // sets its own name.
            if (clcObject.getParent() != null) {
                clcObject.getParent().renameChild(clcObject, editName);
            } else
                clcObject.setName(editName);

            clcObject.endUndoAndEventBlock();
            //do not mark dirty by changing name, only by data
            clcObject.setDirty(hasDirtyState);
        }
        // Objects that are not Sequences stop after description and name, because the remaining
        // fields exist only on Sequence.
        if (!(clcObject instanceof Sequence))
            return;

        //Gather SequenceSpecific changes
        Sequence seq = (Sequence) clcObject;
        String editComments = fixedElementInfo.getComments() == null ? "" : fixedElementInfo.getComments();
        String basicComments = seq.getComments() == null ? "" : seq.getComments();
        if (!editComments.equals(basicComments)) {
            recordEdit(context, clcObject, strings[8], strings[20], strings[17], basicComments, strings[18], editComments);
            seq.setComments(editComments);
            seq.endUndoAndEventBlock();

        }
        //Keywords
        Keywords basicKeywords = seq.getKeywords();

        String editKeywords = fixedElementInfo.getKeyWords() == null ? "" : fixedElementInfo.getKeyWords();

        // Absent keywords on the sequence compare as an empty string, so clearing an unset keyword
        // field does not count as a change.
        String basicKeyWordString = basicKeywords == null ? "" : basicKeywords.getKeywords();

        if (!editKeywords.equals(basicKeyWordString)) {
            recordEdit(context, clcObject, strings[23], strings[10], strings[9], basicKeyWordString, strings[11], editKeywords);
            // Keywords are replaced with a new Keywords object built from the edited text, and the
            // sequence is then explicitly marked dirty.
            seq.setKeywords(new Keywords(editKeywords));
            seq.endUndoAndEventBlock();

            seq.setDirty(true);
        }
        String editlatinName = fixedElementInfo.getLatinName() == null ? "" : fixedElementInfo.getLatinName();
        String basicLatinName = seq.getLatinName() == null ? "" : seq.getLatinName();
        if (!editlatinName.equals(basicLatinName)) {
            // Latin name, common name and taxonomy reuse the same two parameter ids, and only the
            // block name and history description differ between them.
            recordEdit(context, clcObject, strings[14], strings[24], strings[16], basicLatinName, strings[19], editlatinName);
            seq.setLatinName(editlatinName);
            seq.endUndoAndEventBlock();

        }
        String editcommonName = fixedElementInfo.getCommonName() == null ? "" : fixedElementInfo.getCommonName();
        String basicCommonName = seq.getCommonName() == null ? "" : seq.getCommonName();
        if (!editcommonName.equals(basicCommonName)) {
            recordEdit(context, clcObject, strings[13], strings[26], strings[16], basicCommonName, strings[19], editcommonName);
            seq.setCommonName(editcommonName);
            seq.endUndoAndEventBlock();

        }
        String editTaxonomy = fixedElementInfo.getTaxonomyName() == null ? "" : fixedElementInfo.getTaxonomyName();
        String basicTaxonomy = seq.getTaxonomy() == null ? "" : seq.getTaxonomy();
        if (!editTaxonomy.equals(basicTaxonomy)) {
            recordEdit(context, clcObject, strings[6], strings[7], strings[16], basicTaxonomy, strings[19], editTaxonomy);
            seq.setTaxonomy(editTaxonomy);
            seq.endUndoAndEventBlock();

        }
    }

    // opens an undo block and records a history entry; the caller closes the block
    private static void recordEdit(ApplicationContext context, ClcObject clcObject, String blockName, String historyDescription, String textId0, String ModelVal0, String textId1, String UserVal1) {
        clcObject.startUndoAndEventBlock(blockName);
        // The entry records the model value under the first parameter id and the user's value
        // under the second, and it is added while the block is still open.
        HistoryEntry UndoEntry = new HistoryEntry(historyDescription, context);
        UndoEntry.addParameterEntry(textId0, ModelVal0);
        UndoEntry.addParameterEntry(textId1, UserVal1);
        clcObject.addHistory(UndoEntry);
        //todo: record anything else?
    }

}
