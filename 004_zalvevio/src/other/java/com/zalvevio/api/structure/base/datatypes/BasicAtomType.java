/*
 * Immutable value type that bundles an element with hybridization, aromaticity, formal charge and
 * hydrogen-bond role, handed out through the synchronized getInstance cache instead of the private
 * constructor. For storage, writeReplace turns an instance into a BasicAtomTypeValue made of enum
 * names and the charge. REPLACER turns such a value back into an instance by calling getInstance,
 * so stored data is read back through the same cache as types created in code. equals and hashCode
 * both cover all five fields.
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
 * <p>The BasicAtomType class represents several static atomic properties simultaneously.</p>
 * <p>Contains a Hybridization state (SP1, SP2, SP3 or UNDEFINED) and
 * an aromaticity property (AROMATIC, NON_AROMATIC, UNDEFINED)</p>
 */
public final class BasicAtomType implements Replaceable {
    /**
     * getDisplayString and getPropertyString differ only for UNDEFINED, which they show as
     * "Undefined" and "-" respectively.
     */
    public enum HybridizationType {
        UNDEFINED, SP1, SP2, SP3;
        public String getDisplayString() {
            switch (this) {
                case SP1: return "SP1";
                case SP2: return "SP2";
                case SP3: return "SP3";
                case UNDEFINED: return "Undefined";
            }
            return null;
        }
        public String getPropertyString() {
            switch (this) {
                case SP1: return "SP1";
                case SP2: return "SP2";
                case SP3: return "SP3";
                case UNDEFINED: return "-";
            }
            return "N/A";
        }
    }

    public enum Aromaticity {
        UNDEFINED, AROMATIC, NON_AROMATIC
    }

    // Enum values meaning:
    // UNDEFINED:   eg. Cation
    // DONOR:       eg. C-H
    // ACCEPTOR:    eg. C=O, The remaining electron lone pairs after bonds are made
    // BOTH:        eg. O in C-O-H, N (amine)
    // NONPOLAR:    eg. F
    public enum HydrogenBondType {
        UNDEFINED, DONOR, ACCEPTOR, BOTH, NONPOLAR;
        /**
         * Only DONOR, ACCEPTOR and BOTH count as polar; UNDEFINED and NONPOLAR do not.
         */
        public boolean isPolar() {
            return this == DONOR || this == ACCEPTOR || this == BOTH;
        }
        /**
         * The pairing is symmetric: DONOR bonds with ACCEPTOR or BOTH, ACCEPTOR with DONOR or
         * BOTH, and BOTH with any of the three polar kinds. DONOR with DONOR gives false, and
         * UNDEFINED or NONPOLAR on either side gives false.
         */
        public boolean mayBondWith(HydrogenBondType type) {
            switch(this) {
                case UNDEFINED: return false;
                case DONOR: return type == ACCEPTOR || type == BOTH;
                case ACCEPTOR: return type == DONOR || type == BOTH;
                case BOTH: return type == ACCEPTOR || type == DONOR || type == BOTH;
                case NONPOLAR: return false;
            }
            return false;
        }
    }

    /**
     * The hybridization choices offered without UNDEFINED, in a collection that cannot be
     * modified.
     */
    public static final Collection<HybridizationType> USER_HYBRIDIZATION_TYPES = Collections.unmodifiableCollection(EnumSet.of(HybridizationType.SP1, HybridizationType.SP2, HybridizationType.SP3));
    /**
     * Stored values carry enum constants by name, so valueOf throws IllegalArgumentException if a
     * stored name no longer matches a constant.
     */
    public static final Replacer<?> REPLACER = new Replacer<BasicAtomTypeValue>(){

        @Override
        public Class<BasicAtomTypeValue> getValueClass() {
            return BasicAtomTypeValue.class;
        }

        @Override
        public Class<? extends Replaceable> getReplaceableClass() {
            return BasicAtomType.class;
        }

        @Override
        public Replaceable getReplacementFor(BasicAtomTypeValue v) {
            return getInstance(Element.valueOf(v.element), HybridizationType.valueOf(v.hybridization), Aromaticity.valueOf(v.aromaticity), v.formalCharge, HydrogenBondType.valueOf(v.hydrogenBondType));
        }

        @Override
        public int getTypeVersion() {
            return 0;
        }
    };

    /**
     * Cache of issued instances, keyed by the hash code of the type rather than by the type
     * itself.
     */
    private static Map<Integer, BasicAtomType> elements = new HashMap<Integer, BasicAtomType>();

    private final static long serialVersionUID = 1l;

    public final Element element;
    public final HybridizationType hybridization;
    public final Aromaticity aromaticity;
    public final double formalCharge;
    public final HydrogenBondType hydrogenBondType;

    private BasicAtomType(Element element, HybridizationType hybridization, Aromaticity aromaticity,
                          double formalCharge, HydrogenBondType hydrogenBondType) {
        this.element = element;
        this.hybridization = hybridization;
        this.aromaticity = aromaticity;
        this.formalCharge = formalCharge;
        this.hydrogenBondType = hydrogenBondType;
    }

    @Override
    public String toString() {
        return "BasicAtomType{" +
                element.getSymbol() + " " + hybridization.toString() + " " + aromaticity.toString() + " " + Double.toString(formalCharge) + " " + hydrogenBondType.toString() +
                '}';
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Combines the atom number, the three enum ordinals and the charge hash with the
        // multiply-by-31 scheme, so reordering enum constants changes the hashes.
        result = 31 * result + this.element.getAtomNumber();
        result = 31 * result + this.hybridization.ordinal();
        result = 31 * result + this.aromaticity.ordinal();
        result = 31 * result + Double.hashCode(this.formalCharge);
        result = 31 * result + this.hydrogenBondType.ordinal();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null || o.getClass() != this.getClass()) return false;
        BasicAtomType t = (BasicAtomType)o;
        // Enums are compared by reference and the charge by exact double equality, so a charge of
        // 1.0 and one of 0.9999999 make different types.
        return this.element == t.element &&
                this.hybridization == t.hybridization &&
                this.aromaticity == t.aromaticity &&
                this.formalCharge == t.formalCharge &&
                this.hydrogenBondType == t.hydrogenBondType;
    }


    /**
     * Builds a candidate, then returns whatever instance is cached under the candidate's hash
     * code; only when nothing is cached there is the candidate stored and returned. synchronized
     * keeps two threads from storing different instances under the same key.
     */
    public static synchronized BasicAtomType getInstance(Element element, HybridizationType hybridization, Aromaticity aromaticity, double formalCharge, HydrogenBondType hydrogenBond) {
        BasicAtomType atomType  = new BasicAtomType(element, hybridization, aromaticity, formalCharge, hydrogenBond);
        if (elements.containsKey(atomType.hashCode()))
            return elements.get(atomType.hashCode());
        else {
            elements.put(atomType.hashCode(), atomType);
            return atomType;
        }
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException  {
        assert false; // instances are recreated through REPLACER, never restored
    }

    /**
     * Enum fields are written with name(), the same form REPLACER reads back with valueOf.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        BasicAtomTypeValue value = new BasicAtomTypeValue();
        value.aromaticity = aromaticity.name();
        value.element = element.name();
        value.formalCharge = formalCharge;
        value.hybridization = hybridization.name();
        value.hydrogenBondType = hydrogenBondType.name();
        return value;
    }

}
