/*
 * Combines ConvertedMatchResult and CasMatchResult into one type without adding members; every
 * converter method returns it.
 */
package com.zalvevio.genomics.base.algo.rnaseq.cas;

import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.rnaseq.match.ConvertedMatchResult;

public interface ConvertedCasMatchResult extends ConvertedMatchResult, CasMatchResult {
}
