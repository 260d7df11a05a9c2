/*
 * Wraps one object and controls how it is serialized. writeReplace stores the object in a
 * PackedObjectValue together with the name of the packing method used. restoreState looks up that
 * method by name and unpacks the stored data. pack chooses NO_PACKING and passes the object
 * through unchanged. QUICK_LZ_PACKING can still read data stored as QuickLZ-compressed bytes,
 * which it decodes with BytePackingInputStream. The size estimate adds a fixed 32 bytes to the
 * estimate of the wrapped object.
 */
package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.lazycontainer.PackedObjectValue;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.QuickLZ;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectStreamException;

class PackedObject<T> implements Replaceable, SizeEstimateable {

    private T unpacked;

    PackedObject(T object) {
        unpacked = object;
    }

    T getUnpacked() {
        return unpacked;
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // 32 bytes of fixed overhead are added to EstimateSize's figure for the wrapped object.
        return 32 + EstimateSize.of(unpacked);
    }

    private enum PackingMethod {

        QUICK_LZ_PACKING {

            @Override
            Object unpack(Object packed) {
                try {
                    // The data must be a byte array: it is decompressed first, then decoded into
                    // one object. Both checked failures become PersistenceExceptionUnchecked. The
                    // stream is closed only on success.
                    byte[] bytes = (byte[]) packed;
                    bytes = QuickLZ.decompress(bytes);
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    BytePackingInputStream bpis = new BytePackingInputStream(bais);
                    Object r = bpis.unpackObject();
                    bpis.close();
                    return r;
                } catch (IOException e) {
                    throw new PersistenceExceptionUnchecked(e);
                } catch (ClassNotFoundException e) {
                    throw new PersistenceExceptionUnchecked(e);
                }
            }
        },
        NO_PACKING {

            @Override
            Object unpack(Object packed) {
                return packed;
            }
        };

        abstract Object unpack(Object packed);

        /**
         * The chosen method is reported through packingMethodRef.r; here it is always NO_PACKING
         * and the input is returned as is.
         */
        static Object pack(Object packed, SingleReference<PackingMethod> packingMethodRef) {
            packingMethodRef.r = NO_PACKING;
            return packed;
        }
    }

    /* Write (during serialization) */
    /** {@inheritDoc} */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        PackedObjectValue s = new PackedObjectValue();
        // The reference starts null and pack must fill it in, or name() below throws
        // NullPointerException.
        SingleReference<PackingMethod> packingMethod = new SingleReference<PackingMethod>(null);
        s.packedData = PackingMethod.pack(unpacked, packingMethod);
        // The method is stored by enum name for valueOf in restoreState, so renaming a constant
        // breaks reading data saved under the old name.
        s.packingMethod = packingMethod.r.name();
        return s;
    }
    /* Read (during deserialization) */

    PackedObject() {
    }

    public void restoreState(Object stateReceiver) throws ObjectStreamException {
        PackedObjectValue s = (PackedObjectValue) stateReceiver;
        // valueOf throws IllegalArgumentException for an unknown name, and the cast to T is
        // unchecked.
        unpacked = (T) PackingMethod.valueOf((String) s.packingMethod).unpack(s.packedData);
    }
}
