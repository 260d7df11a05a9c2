/*
 * Models the places where info provider groups can appear as sets of bits. Each location made
 * through the public constructor gets one new bit and is recorded in a shared list, while union
 * ORs bits into unnamed locations. Equality, hashing and containment compare only the bits, so a
 * union equals any location with the same bits. toString rebuilds a label for an unnamed location
 * from the recorded named ones.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public final class InfoProviderGroupLocation {

    private static int singletonCount = 0;

    private static List<InfoProviderGroupLocation> singletons = new ArrayList<InfoProviderGroupLocation>();

    private final String name;

    private final BitSet flags;

    /**
     * Takes the next bit index from the shared counter, so the first three locations built get
     * bits 0, 1 and 2. Each call registers a new singleton, even when the name has been used
     * before.
     */
    public InfoProviderGroupLocation(final String groupName) {

        this(groupName, new BitSet());
        this.flags.set(InfoProviderGroupLocation.singletonCount++);
        InfoProviderGroupLocation.singletons.add(this);
    }

    /**
     * Used only by union, so the result has a null name and is not added to the singleton list.
     */
    private InfoProviderGroupLocation(final BitSet exclusiveFlags) {

        this(null, exclusiveFlags);
    }

    private InfoProviderGroupLocation(final String name, final BitSet exclusiveFlags) {

        this.name = name;
        this.flags = exclusiveFlags;
    }

    @Override
    public int hashCode() {

        return this.flags.hashCode();
    }

    @Override
    public boolean equals(final Object o) {

        if(!(o instanceof InfoProviderGroupLocation)) {
            return false;
        }

        final InfoProviderGroupLocation t_location = (InfoProviderGroupLocation)o;

        return t_location.flags.equals(this.flags);
    }

    @Override
    public String toString() {

        if(this.name != null) {
            return this.name;
        }

        // For a union of locations named A and B this gives "(A | B)". The separator is added only
        // once the buffer holds more than "(". A location with no bits gives "()".
        final StringBuffer t_buffer = new StringBuffer("(");

        for(int i = 0, n = InfoProviderGroupLocation.singletons.size(); i < n; i++) {

            final InfoProviderGroupLocation t_singleton = InfoProviderGroupLocation.singletons.get(i);

            if(this.includes(t_singleton)) {

                if(t_buffer.length() > 1) {
                    t_buffer.append(" | ");
                }

                t_buffer.append(t_singleton.name);
            }
        }

        t_buffer.append(")");

        return t_buffer.toString();

    }

    /**
     * Returns true when every bit of the other location is also set here, because removing this
     * location's bits from the other's must leave nothing. With A on bit 0 and B on bit 1,
     * union(A, B).includes(A) is true, but A.includes(union(A, B)) is false. Any location includes
     * one that has no bits.
     */
    public boolean includes(final InfoProviderGroupLocation anotherLocation) {

        // The clone keeps andNot from changing the other location's flags.
        final BitSet t_anotherFlags = (BitSet)anotherLocation.flags.clone();
        t_anotherFlags.andNot(this.flags);

        return t_anotherFlags.isEmpty();
    }

    public static InfoProviderGroupLocation union(final InfoProviderGroupLocation locationOne, final InfoProviderGroupLocation locationTwo) {

        // Cloning the first input's bits leaves every input location unchanged.
        final BitSet t_flags = (BitSet)locationOne.flags.clone();
        t_flags.or(locationTwo.flags);

        return new InfoProviderGroupLocation(t_flags);
    }

    public static InfoProviderGroupLocation union(final InfoProviderGroupLocation locationOne, final InfoProviderGroupLocation locationTwo, final InfoProviderGroupLocation locationThree) {

        final BitSet t_flags = (BitSet)locationOne.flags.clone();
        t_flags.or(locationTwo.flags);
        t_flags.or(locationThree.flags);

        return new InfoProviderGroupLocation(t_flags);
    }

    public static InfoProviderGroupLocation union(final InfoProviderGroupLocation locationOne, final InfoProviderGroupLocation locationTwo, final InfoProviderGroupLocation locationThree, final InfoProviderGroupLocation locationFour) {

        final BitSet t_flags = (BitSet)locationOne.flags.clone();

        t_flags.or(locationTwo.flags);
        t_flags.or(locationThree.flags);
        t_flags.or(locationFour.flags);

        return new InfoProviderGroupLocation(t_flags);
    }

    /**
     * An empty list gives a location with no bits.
     */
    public static InfoProviderGroupLocation union(final List<InfoProviderGroupLocation> locations) {

        final BitSet t_flags = new BitSet();

        for(InfoProviderGroupLocation t_location : locations) {
            t_flags.or(t_location.flags);
        }

        return new InfoProviderGroupLocation(t_flags);
    }

    public static InfoProviderGroupLocation union(final InfoProviderGroupLocation[] locations) {

        final BitSet t_flags = new BitSet();

        for(int i = 0; i < locations.length; i++) {
            t_flags.or(locations[i].flags);
        }

        return new InfoProviderGroupLocation(t_flags);
    }
}
