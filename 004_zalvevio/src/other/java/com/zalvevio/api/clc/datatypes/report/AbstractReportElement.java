package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.ReportVisitor;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifiable;
import com.zalvevio.data.Replaceable;

import java.util.List;
import java.util.Objects;

/**
 * Base class for report elements. It holds the identifier, the font name, an optional origin link,
 * and a transient entry object.
 */
public abstract class AbstractReportElement implements ReportElement, Replaceable, ReportIdentifiable {

    private static final long serialVersionUID = 9025663443445378106L;

    /**
     * The default font name that is used when creating a
     * report element if none is specified.
     */
    public static final String DEFAULT_FONT_NAME = "Helvetica";

    /**
     * The identifier used when a report element has none.
     */
    public static final ReportElementIdentifier NO_IDENTIFIER = null;

    /**
     * The identifier of this report element.
     */
    protected ReportElementIdentifier identifier;

    protected String fontName = DEFAULT_FONT_NAME;

    /**
     * Link to the origin object.
     */
    private ClcObject originLink;

	/**
	 * Report entry: an object associated with this report element.
	 * It is transient and therefore not replaced.
	 */
    private transient Object entry;


    /**
     * @see com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifiable#getIdentifier()
     */
    @Override
    public ReportElementIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public final void accept(ReportVisitor visitor){
    	// These checks are not exclusive. A ReportElementVisitor that is not a ClcReportVisitor
    	// gets both acceptInner and visit(this). A visitor implementing both interfaces gets both
    	// acceptInner calls.
    	if (visitor instanceof ReportElementVisitor) {
    		acceptInner((ReportElementVisitor) visitor);
    	}
    	if (visitor instanceof ClcReportVisitor) {
    		acceptInner((ClcReportVisitor) visitor);
    	} else {
    		visitor.visit(this);
    	}
    }
    
    protected abstract void acceptInner(ReportElementVisitor visitor);

    protected abstract void acceptInner(ClcReportVisitor visitor);
    
    /**
     * Copies fields to the subclass, when implementing createObject()
     */
    protected final void copyFieldsInto(AbstractReportElement other){
        other.identifier = this.identifier;
        other.fontName = this.fontName;
        // The origin link is copied through createObject, not shared. The identifier is shared by
        // reference.
        other.originLink = this.originLink == null ? null : this.originLink.createObject();
    }    
    
    @Override
    public final boolean sameContentsAs(Object other) {
        // Elements of different concrete classes never match, even if their fields agree. This is
        // what lets sameContentsAsInner cast safely.
        if (other == null || this.getClass() != other.getClass()){
            return false;
        }
        AbstractReportElement that = (AbstractReportElement) other;
        if (!Objects.equals(this.identifier, that.identifier)){
            return false;
        }
        if (!Objects.equals(this.fontName, that.fontName)){
            return false;
        }
        // True when exactly one of the two origin links is null.
        if (this.originLink == null != (that.originLink == null)){
            return false;
        }
        if (originLink != null && !originLink.sameContentsAs(that.originLink)){
            return false;
        }
        return sameContentsAsInner(that);
    }

    /**
     * Compares the subclass specific contents; other has the same class as this.
     */
    protected abstract boolean sameContentsAsInner(AbstractReportElement other);
    
    /** Helper method for implementations of sameContentsAsInner that contain lists, e.g. ReportCompositeElement. */
    static final boolean sameContentsAs(List<ReportElement> thisElements, List<ReportElement> otherElements) {
        // Two null lists match. A null and a non-null list do not.
        if ((null == thisElements) != (null == otherElements)) {
            return false;
        }
        if (null == thisElements) {
            return true;
        }
        if (thisElements.size() != otherElements.size()) {
            return false;
        }
        int numElements = thisElements.size(); 
        for (int i=0; i<numElements; i++) {
            ReportElement thisElement = thisElements.get(i);
            ReportElement otherElement = otherElements.get(i);
            // A null entry matches only a null entry at the same position.
            if (null == thisElement || null == otherElement) {
                if (thisElement != otherElement) {
                    return false;
                }
            } else if (!thisElement.sameContentsAs(otherElement)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Get an object associated with this report element
     * @return an object associated with this report element
     */
    protected Object getReportEntry() {
        return entry;
    }
    

    /**
     * Set an object associated with this report element
     * @param accessProvider an object associated with this report element
     */
    protected void setReportEntry(Object accessProvider) {
        this.entry = accessProvider;
    }


    /** 
     * Get the {@link ClcObject}, for which this element is a representation (optional). 
     * May be null.
     */
    @Override
    public ClcObject getOriginLink(){
        return originLink;
    }
    
    /**
     * Set the {@link ClcObject}, for which this element is a representation.
     */
    public void setOriginLink(ClcObject originLink){
        this.originLink = originLink;
    }

    
    // ---------------- replaceable implementation ----------------
    
    public ClcObject[] getContainedObjects() {
        // The array always has length 1. Its single entry is null when there is no origin link.
        return new ClcObject[]{ getOriginLink() };
    }

    public String getFontName(){
        return fontName;
    }
    
    public void setFontName(String fontName){
        this.fontName = fontName;
    }
    
    
    public AbstractReportElement(ReportElementIdentifier reportEntryID){
        this.identifier = reportEntryID;
    }
    
    public AbstractReportElement(ReportElementIdentifier reportElementIdentifier, ClcObject originLink){
        this.identifier = reportElementIdentifier;
        this.originLink = originLink;
    }
    
    /**
     * Converts a String to a ReportElementIdentifier.
     */
    protected static ReportElementIdentifier stringToIdentifier(String id){
        // For example, "abc" gives new ReportElementIdentifier("abc"), while null gives
        // NO_IDENTIFIER.
        return (id != null ? new ReportElementIdentifier(id) : NO_IDENTIFIER);
    }
    
    /**
     * Converts a ReportElementIdentifier to a String.
     */
    protected static String identifierToString(ReportElementIdentifier id){
        return (id != null ? id.getAsString() : null);
    }
    
}
