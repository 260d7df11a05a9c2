/*
 * Lazy reference map keyed by custom column enum values; keys become strings when it is written
 * and are turned back into enum values when it is restored.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceMap;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.plugins.microarray.object.value.CustomColumnsMapValue;

import java.io.ObjectStreamException;

final class CustomColumnsMap<E extends CustomColumnEnum<?>, C extends Column<?>> extends LazyReferenceMap<E, C> {

	// Serialization
	public CustomColumnsMap() {
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		CustomColumnsMapValue result = new CustomColumnsMapValue();
		super.writeReplaceLazyReferenceMap(result);
		// The base class fills result.keys first; each key is then replaced in place by its string
		// form.
		for (int i = 0; i < result.keys.length; i++) {
			result.keys[i] = ((CustomColumnEnum<?>)result.keys[i]).toString();
		}
		return result;
	}
	
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		CustomColumnsMapValue v = (CustomColumnsMapValue)value;
		// Keys are converted back to enum values before the base restore, so the base class sees
		// enum keys.
		for (int i = 0; i < v.keys.length; i++) {
			v.keys[i] = CustomColumnEnum.fromString((String)v.keys[i]);
		}
		super.restoreStateLazyReferenceMap(v);
	}

}
