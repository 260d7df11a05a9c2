/*
 * Tells a java.beans Encoder to rebuild a Version by calling its three-int constructor with major,
 * minor and rev, because Version's fields are final and it has no setters.
 */
package com.zalvevio.api.base.framework.installables;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;

public class VersionPersistenceDelegate extends PersistenceDelegate {

	@Override
	protected Expression instantiate(Object oldInstance, Encoder out) {
		final Version version = (Version) oldInstance;
		return new Expression(oldInstance, Version.class, "new", new Object[]{version.getMajor(), version.getMinor(), version.getRev()});
	}
}
