/*
 * Report element holding a caption, an on-screen visibility flag and an ordered list of child
 * elements, which it walks during visiting, deep copying and content comparison. For a
 * ClcReportVisitor it announces itself with the child count and caption, then visits every child
 * itself. For a ReportElementVisitor it only calls visitComposite and leaves descent to that
 * method. Serialization goes through ReportCompositeElementValue, copying the child list in both
 * directions.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.data.bioinformatics.report.ReportCompositeElementValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A {@link ReportElement} that may contain other {@link ReportElement}s as children.
 */
public class ReportCompositeElement extends AbstractReportElement {

    private static final long serialVersionUID = -7843883715466203846L;

    private List<ReportElement> reportElements = new ArrayList<ReportElement>();
    private String caption = "";
    private boolean onScreenVisibility = true;

    public ReportCompositeElement( ReportElementIdentifier reportEntryID, String caption, List<ReportElement> reportElements, boolean onScreenVisibility){
        super( reportEntryID );
        this.caption = caption;
        // The given list is kept, not copied, so later changes through the caller's reference show
        // up here; the no-argument constructor starts from a new empty list instead.
        this.reportElements = reportElements;
        this.onScreenVisibility = onScreenVisibility;
    }

    public ReportCompositeElement() {
        super( NO_IDENTIFIER );
    }

    @Override
    protected void acceptInner(ClcReportVisitor visitor) {
        visitor.visitComposite( this, this.reportElements.size(), this.caption );
        for( ReportElement innerElm:reportElements ) {
            innerElm.accept( visitor );
        }
    }

    @Override
    protected void acceptInner(ReportElementVisitor visitor) {
        visitor.visitComposite( this );
    }

    public void acceptInChildren( ReportElementVisitor visitor ) {
        for( ReportElement innerElm:reportElements ) {
            innerElm.accept( visitor );
        }
    }
    
    @Override
    public ReportCompositeElement createObject() {
        ReportCompositeElement copy = new ReportCompositeElement();
        // Copies the identifier, the font name and a fresh copy of the origin link; the children
        // are then deep-copied one by one through createObject, keeping their order.
        super.copyFieldsInto(copy);
        copy.setCaption(this.caption);
        copy.setOnScreenVisibility(this.onScreenVisibility);
        for (ReportElement child: reportElements) {
            copy.addReportElement(child.createObject());
        }
        return copy;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractReportElement otherRAPE) {
        // The cast holds because sameContentsAs calls this only after checking that both objects
        // have the same class.
        ReportCompositeElement that = (ReportCompositeElement) otherRAPE;
        if (!Objects.equals(this.caption ,that.caption)){
            return false;
        }
        if (this.onScreenVisibility != that.onScreenVisibility) {
            return false;
        }
        // Compares children pairwise by position, so the same elements in a different order do not
        // match.
        return sameContentsAs(this.reportElements, that.reportElements);
    }

    public boolean hasCaption(){
        // Both null and the empty string count as having no caption.
        return caption != null && !caption.equals("");
    }

    public void addReportElement( ReportElement reportElement ){
        reportElements.add( reportElement );
    }

    public ReportElement[] getReportElements(){
        // Returns a new array on each call, so editing it does not change the children.
        return reportElements.toArray( new ReportElement[ reportElements.size() ] );
    }
    
    public List<ReportElement> getReportElementList() {
        return Collections.unmodifiableList(reportElements);
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption( String caption ) {
        this.caption = caption;
    }

    public boolean getOnScreenVisibility(){
        return onScreenVisibility;
    }
    
    public void setOnScreenVisibility( boolean onScreenVisibility){
        this.onScreenVisibility = onScreenVisibility;
    }

    
    // ************************************************
    // Replaceable implementation
    // ************************************************
    
    @Override
    public Object writeReplace() throws ObjectStreamException {
        ReportCompositeElementValue out = new ReportCompositeElementValue(); 
        
        out.identifier = identifierToString(identifier);
        
        out.caption = caption;
        // Copied so that the serialized value does not share this element's live list.
        out.reportElements = new ArrayList<ReportElement>(reportElements);
        out.fontName = fontName;
        out.onScreenVisibility = onScreenVisibility;
        
        return out;
    }
    
    @Override
    public void restoreState(Object state) {
        ReportCompositeElementValue in = (ReportCompositeElementValue) state;
        
        identifier = stringToIdentifier(in.identifier);
        
        caption = in.caption;
        reportElements = new ArrayList<ReportElement>(in.reportElements);
        fontName = in.fontName;
        
        // A null flag in the stored value defaults to visible, which matches the field's initial
        // value.
        if(in.onScreenVisibility != null){
            onScreenVisibility = in.onScreenVisibility;
        }else{
            onScreenVisibility = true;
        }        
    }
    
}
