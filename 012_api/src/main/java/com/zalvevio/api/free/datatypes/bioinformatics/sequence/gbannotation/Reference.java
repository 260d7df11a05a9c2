package com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.gbannotations.ReferenceValue;

import java.io.ObjectStreamException;

/**
 * <p/>
 * Represents the REFERENCE section in a GenBank file as well as the various subsections.
 * <p/>
 * <p>Formatting of this section is defined in <em>GENBANK FLATFILE FORMAT</em> at <br> <a
 * href="https://www.ncbi.nlm.nih.gov/Sitemap/samplerecord.html#ReferenceH">https://www.ncbi.nlm.nih.gov/Sitemap/samplerecord.html#ReferenceH</a>.
 * <p/>
 * <p>This class does not provide a way for accessing atomic parts which are somewhat unwieldy to handle in general. For this reason you should use
 * one of the toString-methods to access the source and handle the resulting string in whatever way seems appropriate.
 */

public final class Reference implements Replaceable {
    // this is described in the <em>GENBANK FLATFILE FORMAT</em> at <br>
    // <a href="https://www.ncbi.nlm.nih.gov/Sitemap/samplerecord.html#ReferenceH">https://www.ncbi.nlm.nih.gov/Sitemap/samplerecord.html#ReferenceH</a>.
    static final long serialVersionUID = 3201070319313152307L;
    /**
     * Each field holds the text of one GenBank subsection, and any of them may be null.
     */
    private String region,authors,title,journal,medline,pubmed,remark,consrtm,doi;

    /**
     * Creates a new reference with given parameters. Any of the parameters may be null.
     */
    public Reference(String region, String authors, String title, String journal, String medline, String pubmed, String remark, String consrtm, String doi) {
        this.region = region;
        this.authors = authors;
        this.title = title;
        this.journal = journal;
        this.medline = medline;
        this.pubmed = pubmed;
        this.remark = remark;
        this.consrtm = consrtm;
        this.doi = doi;
    }

    public String getAuthors() {
        return authors;
    }

    public String getJournal() {
        return journal;
    }

    public String getMedline() {
        return medline;
    }

    public String getPubmed() {
        return pubmed;
    }

    public String getRegion() {
        return region;
    }

    public String getRemark() {
        return remark;
    }

    public String getConsrtm() {
        return consrtm;
    }
    
    public String getDoi() {
        return doi;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Reference)) {
            return false;
        }
        Reference other = (Reference) obj;
        // All nine fields take part in equality. Adding or removing a field means updating equals,
        // hashCode, writeReplace and restoreState together.
        return Null.equals(region, other.region) && Null.equals(authors, other.authors) && Null.equals(title, other.title)
                && Null.equals(journal, other.journal) && Null.equals(medline, other.medline) && Null.equals(pubmed, other.pubmed)
                && Null.equals(remark, other.remark)
                && Null.equals(consrtm, other.consrtm)
                && Null.equals(doi, other.doi);
    }

    @Override
    public int hashCode() {
        // Fields are folded in a fixed order with multiplier 31 and seed 19. Reordering these
        // lines changes every hash value, though equal objects still hash equally.
        int result = 19;
        result = 31 * result + Null.hashCode(region);
        result = 31 * result + Null.hashCode(authors);
        result = 31 * result + Null.hashCode(title);
        result = 31 * result + Null.hashCode(journal);
        result = 31 * result + Null.hashCode(medline);
        result = 31 * result + Null.hashCode(pubmed);
        result = 31 * result + Null.hashCode(remark);
        result = 31 * result + Null.hashCode(authors);
        result = 31 * result + Null.hashCode(doi);
        return result;
    }

    /**
     * Returns a short string representation. The string will be appropriate for inclusion in the GENBANK file including line termination.
     */
    @Override
    public String toString() {
        // Each non-null subsection becomes one labelled, wrapped block, and null ones are left out
        // entirely. A reference with every printed field null gives an empty string.
        StringBuffer sb = new StringBuffer();

        // Blocks are emitted in the order AUTHORS, CONSRTM, TITLE, JOURNAL, MEDLINE, PUBMED,
        // REMARK. Moving a block changes the output layout.
        if (authors != null) {
            // Subsection labels are indented inside the 12-column label field so they nest under
            // the REFERENCE heading.
            sb.append(StringTools.formatToWidth(StringTools.indent("AUTHORS", 2), 12));
            sb.append(StringTools.formatWrapped(getAuthors(), 12, false));
            sb.append(Platform.getLineSeparator());
        }

        if (consrtm != null) {
            sb.append(StringTools.formatToWidth(StringTools.indent("CONSRTM", 2), 12));
            sb.append(StringTools.formatWrapped(getConsrtm(), 12, false));
            sb.append(Platform.getLineSeparator());
        }

        if (title != null) {
            sb.append(StringTools.formatToWidth(StringTools.indent("TITLE", 2), 12));
            sb.append(StringTools.formatWrapped(getTitle(), 12, false));
            sb.append(Platform.getLineSeparator());
        }

        if (journal != null) {
            sb.append(StringTools.formatToWidth(StringTools.indent("JOURNAL", 2), 12));
            sb.append(StringTools.formatWrapped(getJournal(), 12, false));
            sb.append(Platform.getLineSeparator());
        }

        if (medline != null) {
            sb.append(StringTools.formatToWidth(StringTools.indent("MEDLINE", 2), 12));
            sb.append(StringTools.formatWrapped(getMedline(), 12, false));
            sb.append(Platform.getLineSeparator());
        }

        if (pubmed != null) {
            // Three spaces instead of two make the six-letter label end in the same column as the
            // seven-letter ones. "   PUBMED" and "  MEDLINE" are both 9 characters before padding
            // to 12.
            sb.append(StringTools.formatToWidth(StringTools.indent("PUBMED", 3), 12));
            sb.append(StringTools.formatWrapped(getPubmed(), 12, false));
            sb.append(Platform.getLineSeparator());
        }

        if (remark != null) {
            // Same three-space indent as PUBMED, for the same right alignment of the label.
            sb.append(StringTools.formatToWidth(StringTools.indent("REMARK", 3), 12));
            sb.append(StringTools.formatWrapped(getRemark(), 12, false));
            sb.append(Platform.getLineSeparator());
        }

        return sb.toString();
    }

    /**
     * Null constructor to support deserialization.
     */
    public Reference() {
    }

    /**
     * Returns a serialization proxy for this object.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {

        // The proxy carries all nine fields. restoreState copies the same nine back, so the two
        // lists must stay in step.
        ReferenceValue rv = new ReferenceValue();
        rv.region = region;
        rv.authors = authors;
        rv.title = title;
        rv.journal = journal;
        rv.medline = medline;
        rv.pubmed = pubmed;
        rv.remark = remark;
        rv.consrtm = consrtm;
        rv.doi = doi;

        return rv;
    }

    /**
     * Deserializes a serialization proxy previously written by a call to the writeReplace method.
     */
    public void restoreState(Object value) {

        // Anything other than a ReferenceValue makes this cast throw ClassCastException.
        ReferenceValue rv = (ReferenceValue) value;
        region = rv.region;
        authors = rv.authors;
        title = rv.title;
        journal = rv.journal;
        medline = rv.medline;
        pubmed = rv.pubmed;
        remark = rv.remark;
        consrtm = rv.consrtm;
        doi = rv.doi;
    }

}
