/*
 * Keeps password values encrypted inside a string parameter: each write passes the values through
 * EncryptionUtils.encrypt and each read passes them through decrypt, so callers of get and getAll
 * see plain text.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PasswordKeyImpl extends AbstractKey<String> implements PasswordKey {
  protected PasswordKeyImpl(PasswordKeyBuilder builder) {
    super(String.class, builder);
  }

  @Override
  public String get() {
    // A null raw value means nothing is stored, and it is returned as is without calling decrypt.
    String rawValue = (String) parameters.getStringParameter(uniqueKey).getValue();
    if (rawValue == null) {
      return rawValue;
    }
    return EncryptionUtils.decrypt(rawValue);
  }

  @Override
  public List<String> getAll() {
    List<String> values = parameters.getStringParameter(uniqueKey).getValues();
    List<String> unencryptedValues = new ArrayList<String>(values.size());
    for (String string : values) {
      unencryptedValues.add(EncryptionUtils.decrypt(string));
    }
    return unencryptedValues;
  }

  @Override
  protected void write(String value) {
    // Null is written as an empty list, so the stored parameter ends up with no values rather than
    // a null entry.
    if (value == null) {
      writeAll(Collections.<String> emptyList());
    } else {
      writeAll(Collections.singletonList(value));
    }
  }

  @Override
  protected void writeAll(List<String> values) {
    // A null list becomes empty, and null entries are skipped before encryption, so writing ["a",
    // null] stores one encrypted value.
    if (values == null) {
      values = new ArrayList<String>(0);
    }
    List<String> toWrite = new ArrayList<String>(values.size());
    for (String string : values) {
      if (string != null) {
        toWrite.add(EncryptionUtils.encrypt(string));
      }
    }
    parameters.putStringParameter(uniqueKey, pf.createStringParameter(option, shortDescription, longDescription,
        pf.createStringParameterValueDefinition(), isMandatory, toWrite));
  }

  /**
   * The password should never be written to history!
   */
  @Override
  public void enrichHistoryEntry(HistoryEntry entry, ApplicationContext context) {
    // Do nothing
  }

}
