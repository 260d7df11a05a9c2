package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.ReportVisitor;
import com.zalvevio.data.Replaceable;

import java.util.List;
import java.util.Objects;

/**
 * Abstract base class for report elements
 * 
 */
public abstract class AbstractReportElement
	implements ReportElement, Replaceable {

    /** a serial version UID  for this class*/
	private static final long serialVersionUID = 9025663443445378106L; 
	
    /** report entry associated with this element */
    private transient Object entry;

	/** the font name used in the report*/
	protected String fontName = "Helvetica";
	
	/**
	 * Optional object this element refers to; AbstractReport collects these as its children.
	 */
	private ClcObject originLink;

    public AbstractReportElement(ClcObject theOriginLink) {
		super();
		originLink = theOriginLink;
	}

	/**
	 * Only a ClcReportVisitor reaches acceptInner. Other visitors see just this element, so a
	 * composite's children are not visited for them.
	 */
	public final void accept(ReportVisitor visitor) {
        if (visitor instanceof ClcReportVisitor)
            acceptInner((ClcReportVisitor)visitor);
        else
            visitor.visit(this);
    }

    protected abstract void acceptInner(ClcReportVisitor visitor);
    
    /** 
     * Copies this element's attributes to another ReportElement
     * @param dest    ReportElement to receive this element's attributes.
     */
    protected final void copyFieldsInto(AbstractReportElement dest) {
        dest.fontName = fontName;
        // The copy gets a new object from the link's createObject, so it does not share the
        // original's linked object.
        dest.originLink = (originLink == null) ? null : (ClcObject)originLink.createObject();
    }

    //	compare content of class (all fields)
    public final boolean sameContentsAs(Object obj) {
		// Exact class match: a ReportLinkElement never matches a ReportStringElement, even with
		// the same text.
		if (obj != null && this.getClass() == obj.getClass()) {
			AbstractReportElement ks = (AbstractReportElement) obj;
			//	test this class's (non-derived) fields
			if (!Objects.equals(fontName, ks.fontName))
				return false;
			// Both links must be null or both present before the deep compare.
			if ((this.originLink == null) != (ks.originLink == null))
				return false;
			if (this.originLink != null && !this.originLink.sameContentsAs(ks.originLink))
				return false;
			return sameContentsAsInner(ks);
		} else
			return false;
	}
	
	protected abstract boolean sameContentsAsInner(AbstractReportElement ks); 

    /**
     * Two null lists count as equal. Otherwise sizes and order must match, and a null entry
     * matches only a null entry at the same index.
     */
    static final boolean sameContentsAs(List<ReportElement> a, List<ReportElement> b) {
    	if ((a == null) != (b == null))
            return false;
        if (a == null)
        	return true;
        if (a.size() != b.size())
            return false;
        int n = a.size();
        for (int i = 0; i < n; i++) {
        	ReportElement a1 = (ReportElement)a.get(i);
        	ReportElement b1 = (ReportElement)b.get(i);
            if ((a1 == null) != (b1 == null))
                return false;
            if ((a1 != null) && !a1.sameContentsAs(b1))
                return false;
        }
        return true;
    }   

	
    /**
     * Returns the report entry corresponding to this report element.
     *
     * @return the report entry.
     */
    protected Object getReportEntry() {
        return entry;
    }

    /**
     * Set the entry corresponding to this report element.
     * @param entry the report entry.
     */
    protected void setReportEntry(Object entry) {
        this.entry = entry;
    }	
    
	/**
     * Get the object this report element refers to, or {@code null} if there is none.
     *
     * @return The origin object of this report element.
     */
    public ClcObject getOriginLink() {
    	return originLink;
    }

    public void setOriginLink(ClcObject object) {
    	originLink = object;
    }
    
    public ClcObject[] getContainedObjects() {
      // Always a one-element array; the entry is null when there is no origin link.
      return new ClcObject[]{getOriginLink()};
    }
	
    /**
     * Returns the name of the font to use for this report element.
     * @return Font name.
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * Sets the name of the font to use for this report element.
     * @param fontName Font name to use for this report element.
     */
    public void setFontName(String fontName)  {
    	this.fontName  = fontName;
    }

	
}
