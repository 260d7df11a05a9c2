/*
 * Holds a cell of several doubles, with its display text and filter list computed once in init
 * when the values are set. init formats through getStaticNumberFormatter, whose per-thread clone
 * follows the static template set by setStaticNumberFormatter. compareTo orders cells value by
 * value. Persistence stores the raw array in MultiValueTableCellDoublesValue and rebuilds through
 * restoreState, so init runs again.
 */
package com.zalvevio.api.base.util.table;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.tools.TableSorterObject;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.table.MultiValueTableCellDoublesValue;

import java.io.ObjectStreamException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MultiValueTableCellDoubles implements TableSorterObject<MultiValueTableCellDoubles>, FilterableTableEntry, Replaceable {

    /**
     * Volatile, so a template set on one thread is seen by the reference check in get on other
     * threads.
     */
    private static volatile NumberFormat staticNumberFormatterTemplate = null;
    //Number formatters are not thread safe, so each thread gets its own clone of the template
    private static ThreadLocal<NumberFormat> staticNumberFormatter = new ThreadLocal<NumberFormat>() {

        //The template the current thread's formatter was cloned from
        ThreadLocal<NumberFormat> usedTemplate = new ThreadLocal<NumberFormat>();

        @Override
        public NumberFormat get() {
            //Clone again if the template has changed since this thread last cloned it
            if (staticNumberFormatterTemplate != usedTemplate.get()) {
                set(cloneTemplate());
            }
            // No initialValue is overridden, so this would return null if the template were also
            // null; getStaticNumberFormatter sets a default template first to avoid that.
            return super.get();
        }

		protected NumberFormat cloneTemplate() {
			// The template is read once into a local, so the recorded template and the cloned one
			// are the same object even if another thread replaces the field meanwhile.
			NumberFormat template = staticNumberFormatterTemplate;
			usedTemplate.set(template);

			// Every clone of the shared template is taken under one lock, so two threads never
			// read the template at the same time.
			synchronized(staticNumberFormatter) {
				return (NumberFormat) template.clone();
			}
		}
    };

    private static final long serialVersionUID = 1L;

    private double[] doubles;
    private String asString;
    private List<Double> filterDoubles;

    /**
     * Existing cells keep the text built when they were created; only cells created or restored
     * after this call use the new format.
     */
    public static void setStaticNumberFormatter(NumberFormat numberFormatter) {
        staticNumberFormatterTemplate = numberFormatter;

    }

    public static NumberFormat getStaticNumberFormatter() {
        if (staticNumberFormatterTemplate == null) {
            //Default number formatter if we do not have one for some reason
            setStaticNumberFormatter(NumberFormat.getInstance());
        }
        return staticNumberFormatter.get();
    }

    /**
     * The array is stored as given, not copied. Later changes to it are not reflected in the
     * cached text and filter values, but they are seen by getDoubles, compareTo and equals.
     */
    public MultiValueTableCellDoubles(double... doubles) {
        this.doubles = doubles;
        init();
    }

    /**
     * Leaves doubles null until restoreState sets them, which is how REPLACER uses it.
     */
    public MultiValueTableCellDoubles() {
    }

    public List<Double> getDoubles() {
        return ArrayTools.toList(doubles, 0, doubles.length);
    }

    /**
     * Example: the values 1.5 and 2 give "1.5, 2" with a default English-locale format, and
     * filterDoubles holds [1.5, 2.0].
     */
    private void init() {
        filterDoubles = new ArrayList<Double>();
        StringBuilder sb = new StringBuilder();
        for (double d : doubles) {
            filterDoubles.add(d);
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(getStaticNumberFormatter().format(d));
        }
        asString = sb.toString();
    }

    @Override
    public String toString() {
        return asString;
    }

    @Override
    public int compareTo(MultiValueTableCellDoubles o) {
        // Example: [1, 2] against [1, 3] returns a negative value at index 1, while [1, 2] against
        // [1, 2] leaves both flags false and returns 0.
        int i = 0;
        if (doubles.length > 0 && o.doubles.length > 0) {
            for (i = 0; i < doubles.length && i < o.doubles.length; i++) {
                int comparison = Double.compare(doubles[i], o.doubles[i]);
                if (comparison != 0) {
                    return comparison;
                }
            }
            //If one is a prefix of the other, the shorter one sorts first
            return Boolean.compare(i < doubles.length, i < o.doubles.length);
        } else {
            // At least one side is empty here: an empty cell sorts before a non-empty one, and two
            // empty cells compare equal.
            return Boolean.compare(doubles.length > 0, o.doubles.length > 0);
        }
    }

    @Override
    public List<Double> filterDoubles() {
        return filterDoubles;
    }

    @Override
    public List<String> filterStrings() {
        // Filtering by text matches the whole joined string, not single values.
        return Collections.singletonList(toString());
    }

    @Override
    public List<RegionTableEntry<?>> filterRegions() {
        return Collections.emptyList();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality both use only the array contents, so two cells with equal values are
        // equal whatever their formatted text.
        result = prime * result + Arrays.hashCode(doubles);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MultiValueTableCellDoubles other = (MultiValueTableCellDoubles) obj;
        if (!Arrays.equals(doubles, other.doubles)) {
            return false;
        }
        return true;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final MultiValueTableCellDoublesValue value = new MultiValueTableCellDoublesValue();
        value.doubles = doubles;
        return value;
    }

    /**
     * Runs init again so the cached text and filter list match the restored array, formatted with
     * the current template.
     */
    public void restoreState(Object valueObject) throws ObjectStreamException {
        final MultiValueTableCellDoublesValue value = (MultiValueTableCellDoublesValue) valueObject;
        this.doubles = value.doubles;
        init();
    }

    public static final Replacer<MultiValueTableCellDoublesValue> REPLACER = new AbstractReplacer<MultiValueTableCellDoublesValue>(MultiValueTableCellDoubles.class, MultiValueTableCellDoublesValue.class) {
        @Override
        public Replaceable getReplacementFor(final MultiValueTableCellDoublesValue value) {
            MultiValueTableCellDoubles res = new MultiValueTableCellDoubles();
            try {
                res.restoreState(value);
            } catch (ObjectStreamException e) {
                // The exception is wrapped unchecked because this override declares no checked
                // exception.
                throw new PersistenceExceptionUnchecked(e);
            }
            return res;
        }

        public int getTypeVersion() {
            return 0;
        }
    };

}
