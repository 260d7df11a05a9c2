/*
 * Holds a list of primer tuples and builds the table columns shown for them, each column being a
 * Property that reads one value out of any given tuple. The constructor or restoreState stores the
 * tuples and the design type, then init inspects the first tuple to decide which columns exist.
 * There is one score column per tuple, a group of columns for each pair of primer positions, and a
 * group for each single primer position. getProperty flattens these three lists into one indexed
 * array in that order. Serialization keeps only the tuples and the type, and init rebuilds the
 * columns on restore.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleListValue;

import java.io.ObjectStreamException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PrimerTupleList extends AbstractClcObject implements Replaceable
{

    /**
     * Returns its argument unchanged, so each constant below equals its display text; type is
     * matched against these strings with equals in init.
     */
    private static String id(String displayName)
    {
        return displayName;
    }
    public final static String TAQMAN = id("Taqman");
    public final static String SEQUENCING = id("Sequencing");
    public final static String NESTED = id("Nested");
    public final static String STANDARD = id("Standard");
    public final static String HOMOLOGY_CLONING = id("Homology cloning");

    protected final static String REGION = id("Region");


    /**
     * Tuples in display order; init reads the first one, so the list must hold at least one tuple
     * before init runs.
     */
    protected List<PrimerTuple> tuples = null;
    /**
     * Caches each primer's template, including a null result: containsKey is true for a stored
     * null, so getTemplate is asked at most once per primer.
     */
    protected Map<Primer, NucleotideSequence> primerToTemplateCache = new HashMap<Primer, NucleotideSequence>();
    /**
     * Every column layout is derived from this tuple alone; later tuples are assumed to have the
     * same primer positions and types.
     */
    protected PrimerTuple firstTuple = null;
    protected int numPairs;
    protected int tupleSize;
    /**
     * Sum of the three property list sizes, set at the end of init and used by getProperty to size
     * its array.
     */
    protected int totalNumProperties = -1;
    /**
     * Flattened column array, built lazily on the first getProperty call.
     */
    private Property[] properties = null;
    protected String type = null;


    public PrimerTupleList()
    {
    }

    /**
     * Appends " primers" to the given name before building the columns, so init runs with tuples
     * and type already set.
     */
    public PrimerTupleList(List<PrimerTuple> tupleList, String name, String type)
    {
        getObjectHolder().setName(name + " primers");
        tuples = tupleList;
        this.type = type;
        init();
    }

    @Override
    public String getTypeName()
    {
        return "Primers";
    }

    /**
     * Looks the template up once per primer and serves later requests from primerToTemplateCache;
     * used by the homology cloning fragment length.
     */
    protected NucleotideSequence getPrimerTemplate(Primer p)
    {
        if(primerToTemplateCache.containsKey(p))
            return primerToTemplateCache.get(p);

        NucleotideSequence seq = p.getTemplate();
        primerToTemplateCache.put(p, seq);

        return seq;
    }
    
    /**
     * The property lists are filled here and never cleared, so each call adds a full new set of
     * columns after any existing ones.
     */
    protected void init()
    {
        // Compares primer names position by position across all tuples; the first tuple to reach a
        // position seeds its name, and any later mismatch at that position turns labels generic.
        boolean samePrimerNames = true;
        List<String> tplPrimerNames = new ArrayList<String>();
        for(PrimerTuple tuple : tuples)
        {
            for(int i=0; i<tuple.getSize(); i++)
            {
                // A tuple longer than any seen so far adds new positions here, so tuples of
                // different sizes are compared only on the positions they share.
                if (tplPrimerNames.size() <= i)
                {
                    tplPrimerNames.add(tuple.get(i).getName());
                }
                else if (!Objects.equals(tuple.get(i).getName(), tplPrimerNames.get(i)))
                {
                    samePrimerNames = false;
                }
            }
        }
        // tuples.get(0) throws on an empty list, so an empty tuple list cannot be shown.
        firstTuple = tuples.get(0); //store first tuple for default getters
        numPairs = firstTuple.getNumPairs();
        tupleSize = firstTuple.getSize();

        //tuple-specific properties
        tupleProperties.add(new Property("Score", "Optimal score is 100")
        {
            @Override
            public Object getValue(PrimerTuple tuple)
            {
                return tuple.getScore();
            }
        });
        //pair-specific properties
        for(int i=0; i<firstTuple.getSize(); i++)
        {
            // Visits each unordered pair of positions once (i < j); a tuple of 3 primers gives
            // pairs (0,1), (0,2) and (1,2), each adding three annealing columns and possibly a
            // fragment length.
            for(int j=i+1; j<firstTuple.getSize(); j++)
            {
                Primer primer1 = firstTuple.get(i);
                String primerName1 = primer1.getName();
                // For Taqman primers, names are relabelled for headers: "P Fwd" becomes "Probe"
                // and "P* Rev" becomes "Probe*", the star escaped because replaceFirst takes a
                // regular expression.
                if (primer1.getType().equals(Primer.TYPE_TAQMAN)){
                    primerName1 = primerName1.replaceFirst("P Rev", "Probe");
                    primerName1 = primerName1.replaceFirst("P Fwd", "Probe");

                    primerName1 = primerName1.replaceFirst("P\\* Rev", "Probe*");
                    primerName1 = primerName1.replaceFirst("P\\* Fwd", "Probe*");
                }
                Primer primer2 = firstTuple.get(j);
                String primerName2 = primer2.getName();
                if (primer2.getType().equals(Primer.TYPE_TAQMAN)){
                    primerName2 = primerName2.replaceFirst("P Rev", "Probe");
                    primerName2 = primerName2.replaceFirst("P Fwd", "Probe");

                    primerName2 = primerName2.replaceFirst("P\\* Rev", "Probe*");
                    primerName2 = primerName2.replaceFirst("P\\* Fwd", "Probe*");
                }
                
                String postfix = " (" + primerName1 + "," + primerName2 + ")";
                // When names differ between tuples, a header naming the first tuple's primers
                // would mislabel the others, so the neutral " (Pair)" suffix is used.
                if(!samePrimerNames)
                {
                    postfix = " (Pair)";
                }

                // Inside each anonymous PairProperty, i and j resolve to the inherited int fields
                // set from the constructor, not to the loop counters, which are modified and so
                // could not be captured.
                pairProperties.add(new PairProperty("Pair annealing" + postfix, i, j, "Number of hydrogen bonds between two different primers")
                {
                    @Override
                    public Object getValue(PrimerTuple tuple)
                    {
                        return tuple.getPa(i, j);
                    }
                });
                pairProperties.add(new PairProperty("Pair annealing align" + postfix, i, j, "Strongest alignment of two different primers")
                {
                    @Override
                    public Object getValue(PrimerTuple tuple)
                    {
                        return new HtmlString(tuple.getPaAlign(i, j), new String[]{ "small", "pre" });
                    }
                });

                pairProperties.add(new PairProperty("Pair end-annealing" + postfix, i, j, "Maximal number of hydrogen bonds in consecutive terminal matches of two different primers")
                {
                    @Override
                    public Object getValue(PrimerTuple tuple)
                    {
                        return tuple.getPea(i, j);
                    }
                });

                /**
                 * Fragment length can be either gap or overlap between primers
                 * Primers are pointing inwards or straight if the primers are on the
                 * same start position
                 */
                if (type.equals(NESTED))
                {
                    // In nested designs only a pair of inner primers gets a fragment length
                    // column; any other pair gets only the annealing columns.
                    if (primer1.getType().equals(Primer.TYPE_INNER) && primer2.getType().equals(Primer.TYPE_INNER))
                    {
                        pairProperties.add(new PairProperty("Fragment length" + postfix, i, j, "Length of amplified fragment")
                        {
                            @Override
                            public Object getValue(PrimerTuple tuple)
                            {
                                // Length runs from primer i's start to primer j's end, e.g. start
                                // 100 and end 350 give 250; any pair in a type that matches none
                                // of the cases below is measured the same way.
                                return tuple.get(j).getEndPostition() - tuple.get(i).getStartPosition();
                            }
                        });
                    }
                }
                else if (type.equals(TAQMAN))
                {
                    // In Taqman designs only the two ordinary primers get a fragment length; pairs
                    // involving the probe do not.
                    if (primer1.getType().equals(Primer.TYPE_PRIMER) && primer2.getType().equals(Primer.TYPE_PRIMER))
                    {
                        pairProperties.add(new PairProperty("Fragment length" + postfix, i, j, "Length of amplified fragment")
                        {
                            @Override
                            public Object getValue(PrimerTuple tuple)
                            {
                                return tuple.get(j).getEndPostition() - tuple.get(i).getStartPosition();
                            }
                        });
                    }
                }
                else if (type.equals(HOMOLOGY_CLONING))
                {
                    pairProperties.add(new PairProperty("Fragment length" + postfix, i, j, "Length of amplified fragment")
                    {
                        @Override
                        public Object getValue(PrimerTuple tuple)
                        {
                            // A start of primer i past the end of primer j means the product runs
                            // off the template end and continues from its beginning.
                            if (tuple.get(i).getStartPosition() > tuple.get(j).getEndPostition())
                            {
                                //The primers are facing outwards
                                NucleotideSequence templateSequence = getPrimerTemplate(tuple.get(i));
                                // Without a template the wrapped length cannot be computed, so -1
                                // is shown instead.
                                if (templateSequence == null)
                                {
                                    return -1; //no template, so no fragment length
                                }
                                // Example: template length 5000, primer i starting at 4800 and
                                // primer j ending at 200 give distance 4600 and a length of 400.
                                int distance = tuple.get(i).getStartPosition() - tuple.get(j).getEndPostition();
                                return templateSequence.getLength() - distance;
                            }
                            return tuple.get(j).getEndPostition() - tuple.get(i).getStartPosition();
                        }
                    });
                }
                else
                {
                    pairProperties.add(new PairProperty("Fragment length" + postfix, i, j, "Length of amplified fragment")
                    {
                        @Override
                        public Object getValue(PrimerTuple tuple)
                        {
                            return tuple.get(j).getEndPostition() - tuple.get(i).getStartPosition();
                        }
                    });
                }
            }
        }
        //primer-specific properties
        for(int i=0; i<firstTuple.getSize(); i++)
        {
            // Each primer position gets one group of columns; its labels and the choice between
            // alignment and plain melting temperature columns come from the first tuple's primer.
            Primer primer = firstTuple.get(i);

            // With no pairs the label has no name suffix, so headers read just "Sequence", "GC
            // content" and so on.
            String num = numPairs > 0 ? " " + primer.getName() : ""; //only add the primer name when there are pairs
            
            if (primer.getType().equals(Primer.TYPE_TAQMAN)){
                num = num.replaceFirst("P Rev", "Probe");
                num = num.replaceFirst("P Fwd", "Probe");

                num = num.replaceFirst("P\\* Rev", "Probe*");
                num = num.replaceFirst("P\\* Fwd", "Probe*");
            }           
                
            String postfix = num;
            if(!samePrimerNames)
            {
                // When names differ between tuples, the suffix shows only the first tuple's strand
                // at this position.
                postfix = primer.isForward() ? " (Fwd)" : " (Rev)";
            }
            primerProperties.add(new PrimerProperty("Sequence" + postfix, i, "5'-3' sequence of the designed oligo")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    // num here is the inherited int field holding the primer index, not the label
                    // string of the same name in init, so get(num) fetches the primer at this
                    // column's position.
                    Primer primer = tuple.get(num);
                    return primer.getSeqString();
                }
            });
            primerProperties.add(new PrimerProperty(REGION + postfix, i, "")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    Primer primer = tuple.get(num);
                    String comp = primer.isForward() ? "" : "comp.";
                    // Start is shifted by one and end is shown as stored, so start 9 and end 29
                    // display as "(10, 29)", prefixed with "comp." for a reverse primer.
                    return primer.getName() + "  " + comp + "(" + (primer.getStartPosition()+1) + ", " + (primer.getEndPostition()) + ")";
                }
            });
            primerProperties.add(new PrimerProperty("Self annealing" + postfix, i, "Number of hydrogen bonds between two copies of the primer")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    return tuple.get(num).getSelfAnneal();
                }
            });
            primerProperties.add(new PrimerProperty("Self annealing alignment" + postfix, i, "Strongest alignment of two copies of this primer")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    return new HtmlString(tuple.get(num).getSelfAnnealAlignment(), new String[]{ "small", "pre" });
                }
            });
            primerProperties.add(new PrimerProperty("Self end-annealing" + postfix, i, "Maximal number of hydrogen bonds in consecutive terminal matches of two copies of this primer")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    return tuple.get(num).getSelfEndAnneal();
                }
            });

            primerProperties.add(new PrimerProperty("GC content" + postfix, i, "Fraction of G and C nucleotides in primer")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    return tuple.get(num).getGcContent();
                }
            });

            // Alignment primers get maximum, minimum and average melting temperatures instead of
            // the single melting temperature column.
            if(primer instanceof AlignmentPrimer)
            {
                primerProperties.add(new PrimerProperty("Max Melt. temp." + postfix, i, "Max melting temperature of primer in \u00B0C")
                {
                    @Override
                    public Object getValue(PrimerTuple tuple)
                    {
                        return tuple.get(num).getMeltTemp();
                    }
                });
                primerProperties.add(new PrimerProperty("Min Melt. temp." + postfix, i, "Min melting temperature of primer in \u00B0C")
                {
                    @Override
                    public Object getValue(PrimerTuple tuple)
                    {
                        return ((AlignmentPrimer)tuple.get(num)).getMinMeltTemp();
                    }
                });
                primerProperties.add(new PrimerProperty("Avg Melt. temp." + postfix, i, "Average melting temperature of primer in \u00B0C")
                {
                    @Override
                    public Object getValue(PrimerTuple tuple)
                    {
                        return ((AlignmentPrimer)tuple.get(num)).getAvgMeltTemp();
                    }
                });
                // The mismatch column exists only if the first tuple's primer at this position
                // reports zero or more mismatches.
                if(((AlignmentPrimer)primer).getNumMismatches() >= 0)
                {
                    primerProperties.add(new PrimerProperty("Num mismatches" + postfix, i, "Number of mismatches")
                    {
                        @Override
                        public Object getValue(PrimerTuple tuple)
                        {
                            return ((AlignmentPrimer)tuple.get(num)).getNumMismatches();
                        }
                    });
                }
            }
            else
            {
                primerProperties.add(new PrimerProperty("Melt. temp." + postfix, i, "Melting temperature of primer in \u00B0C")
                {
                    @Override
                    public Object getValue(PrimerTuple tuple)
                    {
                        return tuple.get(num).getMeltTemp();
                    }
                });
            }

            primerProperties.add(new PrimerProperty("Secondary structure score" + postfix, i, "Score of the most stable DNA structure formed by this primer")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    return tuple.get(num).getSecondaryStructureScore();
                }
            });
            primerProperties.add(new PrimerProperty("Secondary structure" + postfix, i, "Most stable DNA structure formed by this primer")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    return tuple.get(num).getSecondaryStructure();
                }
            });

        }
        // Fixes the column count; getProperty relies on it matching the three list sizes.
        totalNumProperties=tupleProperties.size()+pairProperties.size()+primerProperties.size();
    }

    public List<PrimerProperty> getPrimerProperties()
    {
        return primerProperties;
    }

    /**
     * One column: a header name, a tooltip, and a getValue that extracts the cell for one tuple.
     */
    protected abstract class Property
    {
        private final String name;
        private String toolTipText = "";
        public Property(String name, String toolTipText)
        {
            this.name = name;
            setToolTipText(toolTipText);
        }
        public abstract Object getValue(PrimerTuple tuple);
        public String getName()
        {
            return name;
        }
        public void setToolTipText(String toolTipText)
        {
            this.toolTipText = toolTipText;
        }
        public String getToolTipText()
        {
            return toolTipText;
        }
    }

    /**
     * Column for the primer pair at positions i and j of a tuple.
     */
    protected abstract class PairProperty extends Property
    {
        protected int i;
        protected int j;
        public PairProperty(String name, int i, int j, String toolTipText)
        {
            super(name, toolTipText);
            this.i = i;
            this.j = j;
        }
        @Override
        public abstract Object getValue(PrimerTuple tuple);
    }

    /**
     * Column for the single primer at position num of a tuple.
     */
    protected abstract class PrimerProperty extends Property
    {
        protected int num;
        public PrimerProperty(String name, int num, String toolTipText)
        {
            super(name, toolTipText);
            this.num = num;
        }
        @Override
        public abstract Object getValue(PrimerTuple tuple);
    }

    /**
     * These initializers run before any constructor body, so the lists already exist when a
     * constructor calls init.
     */
    protected List<Property> tupleProperties = new ArrayList<Property>();
    protected List<PairProperty> pairProperties = new ArrayList<PairProperty>();
    protected List<PrimerProperty> primerProperties = new ArrayList<PrimerProperty>();
    DecimalFormat df = new DecimalFormat();

    @Override
    public String getClassKey()
    {
        return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.primer.PrimerTupleList";
    }

    public PrimerTuple getTuple(int index)
    {
        return tuples.get(index);
    }

    public int getTupleCount()
    {
        return tuples.size();
    }

    /**
     * Concatenates tuple, pair and primer properties in that order, so column 0 is Score, followed
     * by pair columns and then primer columns. The array is filled once and reused; properties
     * added to the lists after the first call are not seen.
     */
    Property getProperty(int col)
    {
        if (properties == null)
        {
            properties = new Property[totalNumProperties];
            int i = 0;
            {
                Iterator<Property> iter = tupleProperties.iterator();
                while (iter.hasNext())
                {
                    Property prop = iter.next();
                    properties[i++] = prop;
                }
            }
            {
                Iterator<PairProperty> iter = pairProperties.iterator();
                while (iter.hasNext())
                {
                    Property prop = iter.next();
                    properties[i++] = prop;
                }
            }
            {
                Iterator<PrimerProperty> iter = primerProperties.iterator();
                while (iter.hasNext())
                {
                    Property prop = iter.next();
                    properties[i++] = prop;
                }
            }
        }
        return properties[col];
    }

    public String getPrimerTupleType()
    {
        return type;
    }
    
    /**
     * Changes only the stored type; columns already built by init keep the fragment length rules
     * of the type they were built with.
     */
    public void setPrimerTypeType(String type) {
        this.type = type;
    }

    /**
     * Equal contents need the same number of tuples, tuple by tuple equal in order, and the same
     * type string, where two null types count as equal.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o)
    {
        if (!super.sameContentsAsInner(o))
        {
            return false;
        }
        // Cast assumes o is a PrimerTupleList; any other subclass of AbstractClcObject reaching
        // here fails with a ClassCastException.
        PrimerTupleList that = (PrimerTupleList)o;

        if (this.tuples.size() != that.tuples.size())
        {
            return false;
        }
        for (int i = 0; i < this.tuples.size(); i++)
        {
            PrimerTuple thisTuple = this.tuples.get(i);
            PrimerTuple thatTuple = that.tuples.get(i);
            if (!thisTuple.sameContentsAs(thatTuple))
            {
                return false;
            }
        }

        if (!Objects.equals(this.type, that.type))
        {
            return false;
        }

        return true;
    }

    /**
     * Serializes a value object holding the shared state, the tuples and the type; columns and
     * caches are not stored.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        PrimerTupleListValue pv = new PrimerTupleListValue();
        super.writeReplaceClcObject(pv);
        pv.tuples = this.tuples;
        pv.type = this.type;
        return pv;
    }

    /**
     * Restores tuples and type from the value object and then calls init, which rebuilds the
     * columns from them.
     */
    @Override
    public void restoreState(Object value) throws ObjectStreamException
    {
        PrimerTupleListValue pv = (PrimerTupleListValue)value;
        super.restoreStateClcObject(pv);
        this.tuples = pv.tuples;
        this.type = pv.type;
        init();
    }

}
