/*
 * Maps CustomColumnEnum keys to columns through a LazyReferenceMap, and stores the keys as strings
 * when serialized. writeReplace has the base class fill a CustomColumnsMapValue and then replaces
 * each key with its toString text. restoreState turns those strings back into keys with
 * CustomColumnEnum.fromString before the base class restores the map.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceMap;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.plugins.microarray.object.value.CustomColumnsMapValue;

import java.io.ObjectStreamException;

final class CustomColumnsMap<E extends CustomColumnEnum<?>, C extends Column<?>> extends LazyReferenceMap<E, C> {

    public CustomColumnsMap() {
    }

    public Object writeReplace() throws ObjectStreamException {
        CustomColumnsMapValue cv = new CustomColumnsMapValue();
        super.writeReplaceLazyReferenceMap(cv);
        for (int i = 0; i < cv.keys.length; i++) {
            cv.keys[i] = ((CustomColumnEnum<?>) cv.keys[i]).toString();
        }
        return cv;
    }

    public void restoreState(Object restorable) throws ObjectStreamException {
        CustomColumnsMapValue cc = (CustomColumnsMapValue) restorable;
        // The keys array is rewritten in place before the base restore, so the base class receives
        // enum keys, not strings.
        for (int i = 0; i < cc.keys.length; i++) {
            cc.keys[i] = CustomColumnEnum.fromString((String) cc.keys[i]);
        }
        super.restoreStateLazyReferenceMap(cc);
    }

}
