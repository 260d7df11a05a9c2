/*
 * Describes an input hint for a search field. It holds a guide text to put into the input, an
 * HTML-ready description, one or more selections marking character ranges in that text, and an
 * optional tooltip. Selections are start and end offsets into the guide, and the first one is what
 * getFirstSelStart and getFirstSelEnd report. createGuideWithOffset prepends text and shifts the
 * first selection to match, which is how SearchAttributeImpl puts identifier: in front of a
 * domain's guide.
 */
package com.zalvevio.api.free.framework.searching;

import com.zalvevio.api.base.util.Null;

 public final class SearchGuide {
    private String guide;
    private String desc;
    private GuideSelection[] guideSelections;
    private String toolTipText;
    
    /**
     * A range in the guide, optionally associated with value domains.
     */
    public final static class GuideSelection {
        /**
         * Offsets into the guide text. A start equal to the end marks a caret position with no
         * text selected.
         */
        private int selBegin;
        private int selEnd;
        private String[] valueDomains;
        public GuideSelection(int selectionStart, int selectionEnd) {
            this(selectionStart, selectionEnd, null);
        }
        public GuideSelection(String placeholder) {
            // Puts an empty selection just after the placeholder, so "abc" gives 3 to 3.
            this(placeholder.length(), placeholder.length());
        }
        public GuideSelection(int selectionStart, int selectionEnd, String[] valueDomains) {
            this.selBegin = selectionStart;
            this.selEnd = selectionEnd;
            this.valueDomains = valueDomains;
        }
        public int getSelectionStart() {
            return selBegin;
        }
        public int getSelectionEnd() {
            return selEnd;
        }
        public String[] getValueDomains() {
            return valueDomains;
        }
        /**
         * Returns a new selection; the value domains array is shared, not copied.
         */
        public GuideSelection createOffsetSelection(int offset) {
            return new GuideSelection(selBegin + offset, selEnd + offset, valueDomains);
        }
    }
    
    public SearchGuide(String guide, String desc, GuideSelection[] selections) {
        this(guide, desc, selections, null);
    }
    
    public SearchGuide(String guide, String desc, GuideSelection[] selections, String toolTipText) {
        this.guide = guide;
        this.desc = desc;
        this.guideSelections = selections;
        this.toolTipText = toolTipText;
        // The fields are assigned before this check, but a selections array that Null.isEmpty
        // rejects still fails construction with IllegalArgumentException. This is what lets
        // getFirstSelStart and getFirstSelEnd read index 0.
        if(Null.isEmpty(selections)) throw new IllegalArgumentException("selections parameter needs to have at least one entry");
    }

    /**
     * With prefix name: and offset 5, a first selection of 0 to 3 becomes 5 to 8. The new guide
     * has no tooltip, since the three-argument constructor is used.
     */
    public SearchGuide createGuideWithOffset(String guidePrefix, String descPrefix, int offset){
        GuideSelection[] newSel = new GuideSelection[this.guideSelections.length];
        for(int i = 0; i < this.guideSelections.length; i++) {
            GuideSelection guideSelection = this.guideSelections[i]; 
            if(i == 0){
                newSel[i] = guideSelection.createOffsetSelection(offset);         // we only offset first selection 
            } else {
                newSel[i] = guideSelection.createOffsetSelection(0);            // the rest is not offset when adding the prefix and prefixdescription
            }
        }
        return new SearchGuide(guidePrefix + this.guide, descPrefix + this.desc, newSel);
    }
    
    public String getGuide() {
        return this.guide;
    }
    
    public String getDesc() {
        return desc;
    }
    
    public int getFirstSelStart() {
        return guideSelections[0].getSelectionStart();
    }
    
    public int getFirstSelEnd() {
        return guideSelections[0].getSelectionEnd();
    }
    
    public String toString() {
        // Without a guide, only the description is wrapped; otherwise the guide follows in
        // parentheses.
        if (guide == null) {
            return "<html>"+desc+"</html>";
        }
        return "<html>"+desc+" ("+guide+")</html>";
    }
    
    public GuideSelection[] getGuideSelections() {
        return guideSelections;
    }

    public String getToolTipText() {
        return toolTipText;
    }
}
