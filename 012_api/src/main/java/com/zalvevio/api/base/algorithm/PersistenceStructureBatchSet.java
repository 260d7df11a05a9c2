/*
 * Groups persistence structures into named batches, kept in creation order, and works out the
 * container where their logs should go. Each batch keeps its own list of structures and takes its
 * container from the first structure added to it: the parent when that structure is an element, or
 * the structure itself when it is a container. The log destination is the one set explicitly, or
 * otherwise one derived from the containers of all batches. Counting, per-batch iteration and the
 * iterator provider all work on fresh copies of a batch's list, so changing those copies never
 * changes the batch.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PersistenceStructureBatchSet implements Iterable<PersistenceStructureBatchSet.PersistenceStructureBatch> {

    /**
     * Batches in creation order. removeBatch removes by equals, which this class does not
     * override, so the exact batch instance must be passed.
     */
    private List<PersistenceStructureBatch> batchList = new ArrayList<>();
    /**
     * When non-null, this is returned as is and the derived destination is not computed.
     */
    private PersistenceContainer logDestination;

    public void removeBatch(final PersistenceStructureBatch batch) {
        this.batchList.remove(batch);
    }

    /**
     * Counts the total amount of elements in all batches.
     *
     * @return The number of elements
     */
    public int getElementCount() {
        int res = 0;
        for (PersistenceStructureBatch batch : this.batchList) {
            // Each call copies the batch's list, so the count costs time in proportion to the
            // total number of elements.
            res += batch.resolvePersistenceStructures().size();
        }
        return res;
    }

    public int size() {
        return this.batchList.size();
    }

    public static final class PersistenceStructureBatch {

        /**
         * Starts as the model manager instance and stays so until a structure is added or
         * setPersistenceContainer is called.
         */
        private PersistenceContainer pc = PersistenceModelManager.getInstance();
        private List<PersistenceStructure> objs = new ArrayList<>();
        /**
         * Makes only the first added structure decide pc. The flag is set even when that structure
         * is neither an element nor a container, which leaves pc at its current value for good.
         */
        private boolean pcHasBeenSet = false;
        private final String name;
        /**
         * Only stored and returned here; nothing in this class reads it.
         */
        private PersistenceContainer basedOnSelectedContainer;

        public PersistenceStructureBatch(final String name) {
            this.name = name;
        }

        public void removeElement(final int index) {
            this.objs.remove(index);
        }

        @Override
        public String toString() {
            return this.name;
        }

        public String getName() {
            return this.name;
        }

        public boolean isEmpty() {
            return this.objs.size() == 0;
        }

        public void removeElementAt(int index) {
            this.objs.remove(index);
        }

        public void addToBatch(final PersistenceStructure pStructure) {
            this.objs.add(pStructure);
            if (!this.pcHasBeenSet) {
                if (pStructure instanceof PersistenceElement) {
                    this.pc = ((PersistenceElement) pStructure).getParent();
                } else if (pStructure instanceof PersistenceContainer) {
                    this.pc = (PersistenceContainer) pStructure;
                }
                this.pcHasBeenSet = true;
            }
        }

        public void setBasedOnSelectedContainer(PersistenceContainer basedOnSelectedContainer) {
            this.basedOnSelectedContainer = basedOnSelectedContainer;
        }

        public PersistenceContainer getBasedOnSelectedContainer() {
            return basedOnSelectedContainer;
        }

        public List<PersistenceStructure> resolvePersistenceStructures() {
            // Always a new list, so callers can modify the result without affecting the batch.
            return new ArrayList<>(this.objs);
        }

        public void setPersistenceContainer(final PersistenceContainer container) {
            // Does not set pcHasBeenSet, so if this is called before the first addToBatch, that
            // first add still replaces the container given here.
            this.pc = container;
        }

        public PersistenceContainer getPersistenceContainer() {
            return this.pc;
        }

        public Iterator<PersistenceStructure> getPSIterator() {
            return resolvePersistenceStructures().iterator();
        }

        public KnownEndIteratorProvider<? extends ClcObject> getClcObjectIteratorProvider() {
            // The snapshot is taken once, and its size becomes the known end; every iterator the
            // provider creates walks this same snapshot.
            final List<PersistenceStructure> pStructs = resolvePersistenceStructures();
            return new KnownEndIteratorProvider<ClcObject>(pStructs.size()) {

                @Override
                protected Iterator<ClcObject> getNewIterator() {
                    return new Iterator<ClcObject>() {

                        int counter = 0;

                        @Override
                        public boolean hasNext() {
                            return this.counter < pStructs.size();
                        }

                        @Override
                        public ClcObject next() {
                            // Yields the ClcObject of each structure in batch order; calling next
                            // past the end throws from List.get.
                            final ClcObject res = pStructs.get(this.counter).getObject();
                            this.counter++;
                            return res;
                        }

                        @Override
                        public void remove() {
                            pStructs.remove(this.counter);
                        }

                    };
                }

            };
        }

    }

    public PersistenceStructureBatch createAndAddBatch(final String batchName) {
        final PersistenceStructureBatch batch = new PersistenceStructureBatch(batchName);
        this.batchList.add(batch);
        return batch;
    }

    @Override
    public Iterator<PersistenceStructureBatch> iterator() {
        return createIterator();
    }

    public Iterator<PersistenceStructureBatch> createIterator() {
        // Walks the live batchList by index, so batches added during iteration are visited and a
        // removeBatch during iteration shifts the positions.
        return new Iterator<PersistenceStructureBatch>() {

            int counter = 0;

            @Override
            public boolean hasNext() {
                return this.counter < PersistenceStructureBatchSet.this.batchList.size();
            }

            @Override
            public PersistenceStructureBatch next() {
                final PersistenceStructureBatch res = PersistenceStructureBatchSet.this.batchList.get(this.counter);
                this.counter++;
                return res;
            }

            @Override
            public void remove() {
                PersistenceStructureBatchSet.this.batchList.remove(this.counter);
            }

        };
    }

    public void setLogDestination(PersistenceContainer destination) {
        this.logDestination = destination;
    }

    public PersistenceContainer getLogDestination() {
        if (this.logDestination != null) {
            return this.logDestination;
        }
        // Example: two batches with containers A and A collapse to {A}, and A is returned.
        // Containers A and B give A.getParent(), using the first batch's container. A null first
        // container with several entries returns null.
        if (!this.batchList.isEmpty()) {
            final Set<PersistenceContainer> destinations = new LinkedHashSet<>();
            this.batchList.forEach(batch -> destinations.add(batch.getPersistenceContainer()));
            PersistenceContainer destination = destinations.iterator().next();
            if (destinations.size() != 1 && destination != null) {
                destination = destination.getParent();
            }
            return destination;
        }

        // No explicit destination and no batches.
        return null;
    }
}
