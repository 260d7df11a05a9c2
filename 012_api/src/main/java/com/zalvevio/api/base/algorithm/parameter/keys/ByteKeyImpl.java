/*
 * Byte-valued key that treats every byte as unsigned, 0 to 255: the display mapper, the min/max
 * check and ByteKeyBuilder.minMax all compare unsigned integers. Bounds come from the builder,
 * either may be null for no limit, and each write passes them into the value definition of the
 * newly created parameter.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;

import java.util.List;

final class ByteKeyImpl extends AbstractKey<Byte> implements ByteKey {

    static final Mapper<Byte, String> NON_NEGATIVE_MAPPER = new Mapper<Byte, String>() {

        @Override
        public String getMappingOf(Byte source) {
            // Masking gives the unsigned value: byte -1 shows as 255, and 127 stays 127.
            return String.valueOf(source & 0xFF);
        }
    };
    private final Byte min, max;

    ByteKeyImpl(ByteKeyBuilder builder) {
        super(Byte.class, builder);
        this.min = builder.min;
        this.max = builder.max;
    }

    @Override
    public Byte getMin() {
        return min;
    }

    @Override
    public Byte getMax() {
        return max;
    }

    @SuppressWarnings("boxing.redundant")
    @Override
    protected void validateNotNull(Byte b, ParameterValidationHandler handler, ApplicationContext context) {
        // b is not null here, because AbstractKey calls this only for non-null values. Example:
        // byte -56 with max 100 gives bc 200, so "can be at most 100" is posted, where a signed
        // compare would accept it.
        int bc = Null.asUnsignedInteger(b);
        Integer namin = Null.asUnsignedInteger(min);
        Integer namax = Null.asUnsignedInteger(max);
        // The else-if posts at most one message per value, checking the lower bound first.
        if (namin != null && bc < namin) {
            handler.postInvalidParameter(String.format("must be at least %d", namin), this);
        } else if (namax != null && namax < bc) {
            handler.postInvalidParameter(String.format("can be at most %d", namax), this);
        }
    }

    @Override
    public Byte get() {
        return (Byte) parameters.getByteParameter(uniqueKey).getValue();
    }

    @Override
    public List<Byte> getAll() {
        return parameters.getByteParameter(uniqueKey).getValues();
    }

    @Override
    protected void write(Byte t) {
        parameters.putByteParameter(uniqueKey, pf.createByteParameter(option,
                shortDescription,
                longDescription,
                pf.createByteParameterValueDefinition(min, max),
                isMandatory,
                t));
    }

    @Override
    protected void writeAll(List<Byte> values) {
        parameters.putByteParameter(uniqueKey, pf.createByteParameter(option,
                shortDescription,
                longDescription,
                pf.createByteParameterValueDefinition(min, max),
                isMandatory,
                values));
    }

}
