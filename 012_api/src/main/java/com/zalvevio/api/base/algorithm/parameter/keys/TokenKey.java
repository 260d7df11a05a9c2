/*
 * String key limited to a set of tokens, each with its own description; by default, user
 * formatting uses MapperTools.idMapper().
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MapperTools;

import java.util.Set;

public interface TokenKey extends Key<String> {

  Set<String> getTokens();

  String getDescriptionFor(String token);

  default Mapper<String, String> getUserFormatter() {
    return MapperTools.idMapper();
  }

}
