/*
 * Converts server-side objects into the thin client's editable element info and writes edited
 * element info back. The createElementInfo overloads copy the name, the description and, for
 * sequences, the annotation fields into a FixedElementInfo. They then list one editable entry per
 * attribute defined in the persistence model, followed by read-only entries for attributes the
 * object carries outside that model. updateModel applies an edited copy in a fixed order: fixed
 * fields, then model attributes, then a save. Each applied change sits in an undo-and-event block
 * with a history entry giving the old and new values.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper methods to manage the transform between server and thin-client
 */
public class EditServiceHelper {

    /**
     * Builds element info from a holder alone: the element type is always empty and no sequence
     * fields are filled, because only the name, the description and the attributes are read from
     * the holder.
     */
    public static ElementInfoList createElementInfo(ClcObjectHolder clcobjectHolder) {
        
        ElementInfoList elementInfoList = new ElementInfoList();
        FixedElementInfo fixedElementInfo = new FixedElementInfo();
        fixedElementInfo.setElementType("");

        List list = new ArrayList();

        elementInfoList.setFixedValues(fixedElementInfo);

        fixedElementInfo.setName(clcobjectHolder.getName());
        fixedElementInfo.setDescription(clcobjectHolder.getDescription());
        

        // Collects the class key of every model attribute so the second pass can skip object
        // attributes that are already listed as editable.
        Set overrideSet = new HashSet();

        // Need to find existing custom attributes defined in the persistence model
        PersistenceModel persistenceModel = clcobjectHolder.getPersistenceModel();
        CustomAttribute[] customAttributes = new CustomAttribute[0];
        // If the model can't list its attributes, the error is only printed and the array stays
        // empty, so the result holds just the read-only entries.
        try {
            customAttributes = persistenceModel.getAllAttributes();
        }
        catch (PersistenceException e) {
            e.printStackTrace();
        }
        
        for (int i = 0; i < customAttributes.length; i++) {

            CustomAttribute localCa = customAttributes[i];

            // First initialize a ThinClient attribute
            CustomThinAttribute thinAttribute = new CustomThinAttribute();

            overrideSet.add(localCa.getClassKey());

            thinAttribute.setEditable(true);
            thinAttribute.setClassKey(localCa.getClassKey());
            thinAttribute.setDescription(localCa.getDescription());
            // A missing attribute or a null stored value becomes an empty string here; see
            // getAttributeValue.
            String value = getAttributeValue(clcobjectHolder, localCa);
            thinAttribute.setValue(value);
            thinAttribute.setAttributeType(localCa.getAttributeType());

            if (localCa instanceof CustomEnumAttribute) {

                
                CustomEnumAttribute localEnum = (CustomEnumAttribute)localCa;
                // Valid values are passed as their toString forms in the model's order, so the
                // client chooses among plain strings.
                Serializable[] enums = localEnum.getValidValues();
                String[] enmultyped = new String[enums.length];
                for (int j = 0; j < enums.length; j++) {
                    enmultyped[j] = enums[j].toString();
                }

                thinAttribute.setValidEnumValues(enmultyped);

            }
            else {
                if (localCa.getAttributeType() == "Checkbox") {
                    // Any letter case of "true" selects the box, for example "TRUE" or "True"; an
                    // empty stored value leaves it unselected.
                    thinAttribute.setBooleanTypeSelected(value.toLowerCase().equals("true"));
                }
            }

            list.add(thinAttribute);

        }

        // Also add attributes present on the object but missing from the server meta model, read-only
        if (clcobjectHolder.getAttributeInfo().length > 0) {

            AttributeInfo customAttr = null;
            
            AttributeInfo[] customAttributeInfo = clcobjectHolder.getAttributeInfo();

            for (int i = 0; i < customAttributeInfo.length; i++) {
                customAttr = customAttributeInfo[i];

                // Example: model keys {a, b} and object attributes {b, c} give editable entries a
                // and b plus one read-only entry c.
                if (!overrideSet.contains(customAttr.getClassKey())) {

                    // Read-only entries get no class key or attribute type; updateModel only
                    // writes back entries it looks up by model class keys.
                    CustomThinAttribute thinAttribute = new CustomThinAttribute();
                    thinAttribute.setEditable(false);
                    thinAttribute.setDescription(customAttr.getDescription());
                    thinAttribute.setValue(customAttr.getValue().toString());
                    list.add(thinAttribute);

                }

            }
        }
       
        CustomThinAttribute[] tempcustomAttributes = new CustomThinAttribute[0];
        // toArray with a zero-length typed array returns a new CustomThinAttribute[] sized to the
        // list, which makes the cast valid.
        tempcustomAttributes = (CustomThinAttribute[])list.toArray(tempcustomAttributes);
        
        elementInfoList.setCustomAttributes(tempcustomAttributes);
        
        return elementInfoList;
    }
    
    /**
     * Same attribute listing as the holder overload, plus the "TYPE_SEQUENCE" element type and the
     * sequence-specific fixed fields when the object is a Sequence.
     */
    public static ElementInfoList createElementInfo(ClcObject clcobject) {
        
        ElementInfoList elementInfoList = new ElementInfoList();
        FixedElementInfo fixedElementInfo = new FixedElementInfo();
        if (clcobject instanceof Sequence) {
            fixedElementInfo.setElementType("TYPE_SEQUENCE");
        }
        else
        {
            fixedElementInfo.setElementType("");
        }
        

        List customAttributesList = new ArrayList();

        elementInfoList.setFixedValues(fixedElementInfo);

        fixedElementInfo.setName(clcobject.getName());
        fixedElementInfo.setDescription(clcobject.getDescription());
        
        if (clcobject instanceof Sequence) {
            
           Sequence seq = (Sequence) clcobject;
           
           fixedElementInfo.setComments(seq.getComments());
           Keywords keywords = seq.getKeywords();
           // Keywords are left unset when the sequence has none, rather than read from a null
           // object.
           if (keywords != null) {
               fixedElementInfo.setKeyWords(keywords.getKeywords());
           }
           fixedElementInfo.setDbSource(seq.getDbSource());
           fixedElementInfo.setGbDivision(seq.getGbDivision());
           fixedElementInfo.setLength(seq.getLength());
           fixedElementInfo.setModificationDate(seq.getModificationDate());
           fixedElementInfo.setLatinName(seq.getLatinName());
           fixedElementInfo.setCommonName(seq.getCommonName());
           fixedElementInfo.setTaxonomyName(seq.getTaxonomy());           
        }

        Set overrideSet = new HashSet();

        // Need to find existing custom attributes defined in the persistence model
        PersistenceModel persistenceModel = clcobject.getPersistenceModel();
        CustomAttribute[] customAttributes = new CustomAttribute[0];
        try {
            customAttributes = persistenceModel.getAllAttributes();
        }
        catch (PersistenceException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < customAttributes.length; i++) {

            CustomAttribute attr = customAttributes[i];

            // First initialize a ThinClient attribute
            CustomThinAttribute customThinAttribute = new CustomThinAttribute();

            overrideSet.add(attr.getClassKey());

            customThinAttribute.setEditable(true);
            customThinAttribute.setClassKey(attr.getClassKey());
            customThinAttribute.setDescription(attr.getDescription());
            // Values are read through the object's holder, the same lookup updateAttribute uses
            // for its comparison.
            String value = getAttributeValue(clcobject.getObjectHolder(), attr);
            customThinAttribute.setValue(value);
            customThinAttribute.setAttributeType(attr.getAttributeType());

            if (attr instanceof CustomEnumAttribute ) {


                CustomEnumAttribute attribute = (CustomEnumAttribute )attr;
                Serializable[] enums = attribute.getValidValues();
                String[] enmultyped = new String[enums.length];
                for (int j = 0; j < enums.length; j++) {
                    enmultyped[j] = enums[j].toString();
                }

                customThinAttribute.setValidEnumValues(enmultyped);

            }
            else {
                if (attr.getAttributeType() == "Checkbox") {
                    customThinAttribute.setBooleanTypeSelected(value.toLowerCase().equals("true"));
                }
            }

            customAttributesList.add(customThinAttribute);

        }

        // Also add attributes present on the object but missing from the server meta model, read-only
        if (clcobject.hasCustomAttributes()) {

            AttributeInfo customAttr = null;

            AttributeInfo[] customAttributeInfo = clcobject.getAttributeInfo();

            for (int i = 0; i < customAttributeInfo.length; i++) {
                customAttr = customAttributeInfo[i];

                if (!overrideSet.contains(customAttr.getClassKey())) {

                    CustomThinAttribute thinAttribute = new CustomThinAttribute();
                    thinAttribute.setEditable(false);
                    thinAttribute.setDescription(customAttr.getDescription());
                    thinAttribute.setValue(customAttr.getValue().toString());
                    customAttributesList.add(thinAttribute);

                }

            }
        }

        CustomThinAttribute[] tempcustomAttributes = new CustomThinAttribute[0];
        tempcustomAttributes = (CustomThinAttribute[])customAttributesList.toArray(tempcustomAttributes);

        elementInfoList.setCustomAttributes(tempcustomAttributes);

        return elementInfoList;
    }
    
    

    /**
     * Looks up the stored value by class key. For example, an absent attribute or a null value
     * gives "", and an Integer 5 gives "5". Callers compare against this string, so absent and
     * empty are treated alike.
     */
    private static String getAttributeValue(ClcObjectHolder clcobject, CustomAttribute attr) {
        String value;

        AttributeInfo ai = clcobject.getAttributeInfo(attr.getClassKey());

        if (ai == null || ai.getValue() == null) {
            value = "";
        }
        else {
            value = ai.getValue().toString();
        }

        return value;
    }
    /**
     * Order matters: basic fields and attributes are applied to the object before save persists
     * them. If save throws, the in-memory changes and history entries have already been made.
     * Returns the same editable, whose attribute entries may now carry validation results.
     */
    public static EditableCLCObject updateModel(ApplicationContext ac, EditableCLCObject editable, ClcObject o)
            throws PersistenceException {

        updateBasicFields(ac, o, editable);

        updateAttributes(ac, o, editable);

        o.save();

        return editable;
    }
    
    

    private static void updateAttributes(ApplicationContext ac, ClcObject clcobject, EditableCLCObject editable) {

        PersistenceModel persistenceModel = clcobject.getPersistenceModel();
        
        // Indexes the client's entries by class key so each model attribute finds its edited
        // counterpart; when keys repeat, the last entry wins.
        CustomThinAttribute[] customThinAttributes = editable.getElementInfoList().getCustomAttributes();
        
        
        Map customAttributes = new HashMap();

        for (int i = 0; i < customThinAttributes.length; i++)
        {
            CustomThinAttribute customThinAttribute = customThinAttributes[i];
            customAttributes.put(customThinAttribute.getClassKey(), customThinAttribute);
        }
        
        CustomAttribute[] customAttributes2 = new CustomAttribute[0];
        try {
            // On failure the error is printed and no attribute is updated.
            customAttributes2 = persistenceModel.getAllAttributes();
        }
        catch (PersistenceException e) {
            e.printStackTrace();
        }

        // Driven by the model, not by the client list: only model attributes are compared and
        // written.
        for (int i = 0; i < customAttributes2.length; i++) {
            
            CustomAttribute attr = customAttributes2[i];

            CustomThinAttribute thinAttribute = (CustomThinAttribute)customAttributes.get(attr.getClassKey());
            
            updateAttribute(ac, clcobject, attr, thinAttribute);
        }

    }

    private static void updateAttribute(ApplicationContext ac, ClcObject clcobject, CustomAttribute attr,
            CustomThinAttribute customThinAttribute) {
        // The current stored value, or "" when the attribute is absent.
        String value = getAttributeValue(clcobject.getObjectHolder(), attr);

        String attributeNewValue = customThinAttribute.getValue();

        if (attr.getAttributeType() == "Checkbox") {

            // Checkbox examples: stored "" and unchecked gives "", so nothing is recorded; stored
            // "" and checked gives "true"; stored "true" and unchecked gives "false".
            if (!customThinAttribute.isBooleanTypeSelected() && value.equals("")) {

                // This will ensure that the attribute will not be committed unless some value is
                // given
                attributeNewValue = "";
            }
            else {
                attributeNewValue = Boolean.toString(customThinAttribute.isBooleanTypeSelected());
            }
        }
        // Clears any error from a previous round so that only this update's outcome is reported
        // back.
        customThinAttribute.setEditHistory(null);

        if (!value.equals(attributeNewValue)) {
            // Only values the attribute accepts are stored; other values are sent back to the
            // client.
            boolean validate = attr.validate(attributeNewValue);
          if (validate) {
                

                // The insert and the history entry share one undo block, so a single undo reverts
                // the value and its history entry together.
                clcobject.startUndoAndEventBlock(attr.getDescription());

                HistoryEntry historyEntry = new HistoryEntry(attr.getDescription() + " changed", ac);

                historyEntry.addParameterEntry("Old value", value);
                historyEntry.addParameterEntry("New value", attributeNewValue);

                AttributeInfo ai = new AttributeInfo(attr, attributeNewValue);

                clcobject.insertAttributeInfo(ai);

                clcobject.addHistory(historyEntry);

                clcobject.endUndoAndEventBlock();
            }
            else {

                // A rejected edit leaves the object untouched: the entry's value is reset to the
                // stored one, and the attempted value and expected type are returned to the
                // client.
                EditHistory editHistory = new EditHistory();
                editHistory.setAttemptedNewValue(attributeNewValue);
                customThinAttribute.setValue(value);
                editHistory.setValidationErrorMessage("should be of type " + attr.getAttributeType());

                customThinAttribute.setEditHistory(editHistory);

            }
        }
    }
    
    private static void updateBasicFields(ApplicationContext ac, ClcObject clcobject, EditableCLCObject editable)
    {
       // Each field below is compared with nulls mapped to "" on both sides, so null versus empty
       // counts as no change.
       FixedElementInfo fixedElementInfo = editable.getElementInfoList().getFixedValues();
       
       String value;
       String newValue;
       
       
        newValue = (fixedElementInfo.getDescription() == null ? "" : fixedElementInfo.getDescription());
        value = (clcobject.getDescription() == null ? "" : clcobject.getDescription());
        
        if (!newValue.equals(value)) {
           // recordChange opens the undo block; each branch closes it with endUndoAndEventBlock
           // after calling the setter.
           recordChange(ac, clcobject, "Description Change",
                         "Description changed", 
                         "Old description", value, 
                         "New description", newValue);
           
           clcobject.setDescription(newValue); 
           clcobject.endUndoAndEventBlock();
        }
        
        
        newValue = (fixedElementInfo.getName() == null ? "" : fixedElementInfo.getName()); 
        value = (clcobject.getName() == null ? "" : clcobject.getName());
        
        if (!newValue.equals(value)) {

            // The dirty state is captured before the rename and restored after it, so changing
            // only the name leaves the flag as it was.
            boolean oldDirty = clcobject.isDirty();
            recordChange(ac, clcobject, "Name Change",
                         "Name changed", 
                         "Old name", value, 
                         "New name", newValue);
            // An object with a parent is renamed through the parent's renameChild; an object
            // without a parent is renamed directly.
            if(clcobject.getParent() != null)
            {
               clcobject.getParent().renameChild(clcobject, newValue);
            } else {
               clcobject.setName(newValue); 
            }
            
            clcobject.endUndoAndEventBlock();
            clcobject.setDirty(oldDirty);
        }
        
        if (clcobject instanceof Sequence) {

            Sequence sequence = (Sequence)clcobject;

            newValue = (fixedElementInfo.getComments() == null ? "" : fixedElementInfo.getComments()); 
            value = (sequence.getComments() == null ? "" : sequence.getComments());

            if (!newValue.equals(value)) {
                recordChange(ac, clcobject, "Comment Change", "Comments changed", 
                             "Old comments", value, 
                             "New comments", newValue);
                sequence.setComments(newValue);
                sequence.endUndoAndEventBlock();
            }

            Keywords keywords = sequence.getKeywords();            
            newValue = (fixedElementInfo.getKeyWords() == null ? "" : fixedElementInfo.getKeyWords()); 
            // A sequence without keywords compares as "", so leaving the keyword field empty for
            // such a sequence records nothing.
            value = (keywords != null ? keywords.getKeywords() : ""); 
                        

            if (!newValue.equals(value)) {
                recordChange(ac, clcobject, "Keyword Change", "Keywords changed", 
                             "Old keywords", value, 
                             "New keywords", newValue);

                Keywords newKeywords = new Keywords(newValue);
                
                sequence.setKeywords(newKeywords);
                
                sequence.endUndoAndEventBlock();
                // Unlike the other fields, a keyword change explicitly marks the sequence dirty.
                sequence.setDirty(true);
            }

            newValue = (fixedElementInfo.getLatinName() == null ? "" : fixedElementInfo.getLatinName()); 
            value = (sequence.getLatinName() == null ? "" : sequence.getLatinName());

            if (!newValue.equals(value)) {
                recordChange(ac, clcobject, "Latin name Change",
                             "Latin name changed", 
                             "Old name", value, 
                             "New name", newValue);
                
                sequence.setLatinName(newValue);                
                sequence.endUndoAndEventBlock();                
            }
            
            newValue = (fixedElementInfo.getCommonName() == null ? "" : fixedElementInfo.getCommonName()); 
            value = (sequence.getCommonName() == null ? "" : sequence.getCommonName());

            if (!newValue.equals(value)) {
                recordChange(ac, clcobject, "Common name Change", "Common name Changed", 
                             "Old name", value, 
                             "New name", newValue);
                
                sequence.setCommonName(newValue);                
                sequence.endUndoAndEventBlock();                
            }
            
            newValue = (fixedElementInfo.getTaxonomyName() == null ? "" : fixedElementInfo.getTaxonomyName()); 
            value = (sequence.getTaxonomy() == null ? "" : sequence.getTaxonomy());

            if (!newValue.equals(value)) {
                recordChange(ac, clcobject, "Taxonomy Change",
                             "Taxonomy changed", 
                             "Old name", value, 
                             "New name", newValue);
                
                sequence.setTaxonomy(newValue);                
                sequence.endUndoAndEventBlock();                
            }
        }
    }

    // Opens an undo block and records a history entry; the caller closes the block
    private static void recordChange(ApplicationContext ac, ClcObject clcobject, String undoName, String entryName,
            String oldParam, String oldValue, String newParam, String newValue) {
        // The block is started before the history entry is added, so the entry falls inside the
        // same undoable step.
        clcobject.startUndoAndEventBlock(undoName);

        HistoryEntry historyEntry = new HistoryEntry(entryName, ac);
        historyEntry.addParameterEntry(oldParam, oldValue);
        historyEntry.addParameterEntry(newParam, newValue);
        clcobject.addHistory(historyEntry);
    }
    
}
