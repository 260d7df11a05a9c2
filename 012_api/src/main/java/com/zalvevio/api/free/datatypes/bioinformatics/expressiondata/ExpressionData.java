/*
 * Combines the TagProviderObject and ExpressionView contracts into one type, adding no members of
 * its own.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.expressiondata;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;

public interface ExpressionData extends TagProviderObject, ExpressionView {

}
