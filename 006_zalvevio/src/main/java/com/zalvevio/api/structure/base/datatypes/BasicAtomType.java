/*
 * Describes an atom's chemical identity as an immutable combination of element, hybridization,
 * aromaticity, formal charge and hydrogen-bond role, handed out as shared instances. `getInstance`
 * probes a static cache keyed by `hashCode` and returns the cached object when one exists, so
 * atoms with equal settings share one instance. Setters such as `Atom.setHybridization` get a new
 * type through this path rather than changing one. Serialization writes enum names into a
 * `BasicAtomTypeValue`; reading back goes through `REPLACER`, which calls `getInstance` again so
 * restored types rejoin the cache.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.BasicAtomTypeValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>BasicAtomType</code> is a descriptor class that contains chemical identity based on the element, the
 * hybridization, the aromaticity, the formal charge and hydrogen bonding capabilities of the atom.
 * <p>
 * Multiple <code>Atom</code> objects can point to the same definition of the <code>BasicAtomType</code>, so they
 * are cached and reused. <code>BasicAtomType</code> does not maintain references to <code>Atom</code> sites it
 * describes, so it does not track which are used and cannot delete itself from the cache.
 * </p><p>
 * Implicit hydrogen counts are not part of the <code>BasicAtomType</code>; they are
 * stored in <code>Atom.hydrogenCount</code>.
 * </p>
 */
public final class BasicAtomType implements Replaceable{
    private static final long serialVersionUID = 1L;
    
    /**
     * Lists only the concrete hybridizations, with UNDEFINED left out; the collection cannot be
     * modified.
     */
    public static final Collection<HybridizationType> USER_HYBRIDIZATION_TYPES = Collections.unmodifiableCollection( EnumSet.of( HybridizationType.SP1, HybridizationType.SP2, HybridizationType.SP3 ) );
    public static final Replacer<?> REPLACER = new Replacer<BasicAtomTypeValue>() {
        @Override
        public Class<BasicAtomTypeValue> getValueClass() {
            return BasicAtomTypeValue.class;
        }

        @Override
        public Class<? extends Replaceable> getReplaceableClass() {
            return BasicAtomType.class;
        }

        @Override
        public Replaceable getReplacementFor( BasicAtomTypeValue v ) {
            // `valueOf` throws `IllegalArgumentException` if a stored name matches no current
            // constant.
            return BasicAtomType.getInstance( Element.valueOf( v.element ), HybridizationType.valueOf( v.hybridization ), Aromaticity.valueOf( v.aromaticity ), v.formalCharge, HydrogenBondType.valueOf( v.hydrogenBondType ) );
        }

        @Override
        public int getTypeVersion() {
            return 0;


        }
    };

    // Enums
    public enum HybridizationType {UNDEFINED, SP1, SP2, SP3;
        public String getDisplayString() {
            switch( this ) {
                case SP1:
                    return "SP1";
                case SP2:
                    return "SP2";
                case SP3:
                    return "SP3";
                case UNDEFINED:
                return "Undefined";
            }
            // Reached only if a constant is added without a case here.
            return null;
        }

        public String getPropertyString() {
            switch( this ) {
                case SP1:
                    return "SP1";
                case SP2:
                    return "SP2";
                case SP3:
                    return "SP3";
                case UNDEFINED:
                // UNDEFINED shows as "-" in property tables, unlike the "Undefined" returned by
                // `getDisplayString`.
                return "-";
            }
            return "N/A";
        }
    }
    
    public enum HydrogenBondType {UNDEFINED, DONOR, ACCEPTOR, BOTH, NONPOLAR;
        public boolean isPolar() {
            return this == DONOR || this == ACCEPTOR || this == BOTH;
        }

        /**
         * Returns whether two hydrogen bond types are compatible, ie. whether one of them is a donor and the other
         * is an acceptor.
         */
        public boolean mayBondWith( HydrogenBondType hydrogenBondType ) {
            // The relation is symmetric: DONOR pairs with ACCEPTOR or BOTH, ACCEPTOR pairs with
            // DONOR or BOTH, and BOTH pairs with any of the three. UNDEFINED and NONPOLAR pair
            // with nothing, on either side.
            switch( this ){
                case ACCEPTOR: return hydrogenBondType == DONOR || hydrogenBondType == BOTH;
                case DONOR: return hydrogenBondType == ACCEPTOR || hydrogenBondType == BOTH;
                case BOTH: return hydrogenBondType == ACCEPTOR || hydrogenBondType == DONOR || hydrogenBondType == BOTH;
                case UNDEFINED:
                case NONPOLAR: default:
            }
            return false;
        }
    }
    
    public enum Aromaticity {UNDEFINED, AROMATIC, NON_AROMATIC}

    public final Element element;
    public final HybridizationType hybridization;
    public final Aromaticity aromaticity;
    public final double formalCharge;
    public final HydrogenBondType hydrogenBondType;

    // Cache of shared instances, keyed by hash code
    private static Map<Integer, BasicAtomType> elements = new HashMap<>();

    private BasicAtomType( Element element, HybridizationType hybridization, Aromaticity aromatic, double formalCharge, HydrogenBondType hydrogenBondType ) {
        this.element = element;
        this.hybridization = hybridization;
        this.aromaticity = aromatic;
        this.formalCharge = formalCharge;
        this.hydrogenBondType = hydrogenBondType;
    }

    public String toString() {
        return "BasicAtomType{" + element.getSymbol() + " " + hybridization.toString() + " " + aromaticity.toString() + " " + Double.toString( formalCharge ) + " "  + hydrogenBondType.toString() + "}";
    }


    @Override
    public int hashCode() {
        // Folds the five fields with factor 31 using atomic number and enum ordinals. For example,
        // two types that differ only in hybridization, SP2 against SP3, get codes whose difference
        // is 31^3 times 1.
        int h = 1;
        h = h * 31 + element.getAtomNumber();
        h = h * 31 + hybridization.ordinal();
        h = h * 31 + aromaticity.ordinal();
        h = h * 31 + Double.hashCode( formalCharge );
        h = h * 31 + hydrogenBondType.ordinal();
        return h;
    }
    @Override
    public boolean equals( Object o ) {
        if (o == this) return true;
        if (o == null || o.getClass() != this.getClass()) return false;
        BasicAtomType other = (BasicAtomType) o;
        return element == other.element &&
                hybridization == other.hybridization &&
                aromaticity == other.aromaticity &&
                formalCharge == other.formalCharge &&
                hydrogenBondType == other.hydrogenBondType;
    }

    /**
     * Synchronized because the cache is a plain static `HashMap` shared by all callers. A probe
     * instance is built on every call and kept only when its hash code is new. Entries are never
     * removed.
     */
    public static synchronized BasicAtomType getInstance( Element element, HybridizationType hybridization, Aromaticity aromatic, double formalCharge, HydrogenBondType hydrogenBondType ) {
        BasicAtomType test = new BasicAtomType( element, hybridization, aromatic, formalCharge, hydrogenBondType );
        if( elements.containsKey( test.hashCode() ) ) {
            BasicAtomType b = elements.get( test.hashCode() );
            return b;
        }
        elements.put( test.hashCode(), test );
        return test;

    }

    @Override
    public void restoreState( final Object obj ) throws ObjectStreamException{
        assert false;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException{
        // Enum names rather than ordinals are stored, so reordering constants does not change what
        // the stored data means.
        BasicAtomTypeValue b = new BasicAtomTypeValue();
        b.aromaticity = this.aromaticity.name();
        b.element = this.element.name();
        b.formalCharge = this.formalCharge;
        b.hybridization = this.hybridization.name();
        b.hydrogenBondType = this.hydrogenBondType.name();
        return b;
    }

}
