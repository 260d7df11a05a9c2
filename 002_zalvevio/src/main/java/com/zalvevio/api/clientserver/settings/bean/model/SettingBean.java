/*
 * Mutable generic holder that pairs a setting key, a value of any type, a scope and a cache id,
 * with a getter and setter for each field. Equality and hash code both use all four fields and
 * accept nulls, so two beans match only when every field matches.
 */
package com.zalvevio.api.clientserver.settings.bean.model;

import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.settings.SettingKey;
import com.zalvevio.client.thin.model.settings.SettingScope;

/**
 * Does MUST provide a public default constructor and have setter and getter methods for all classes attributes!!!
 */
public class SettingBean<BeanType> {

	private SettingKey settingKey;
	private BeanType settingValue;
	private SettingScope settingScope;
	private ApiCacheId cacheId;

	/**
	 * Starts with a fresh key and cache id, no value and GLOBAL scope.
	 */
	public SettingBean() {
		this(new SettingKey(), null, SettingScope.GLOBAL, new ApiCacheId());
	}

	public SettingBean(SettingKey settingKey, BeanType settingValue, SettingScope settingScope, ApiCacheId cacheId) {
		this.settingKey = settingKey;
		this.settingValue = settingValue;
		this.settingScope = settingScope;
		this.cacheId = cacheId;
	}

	public SettingKey getSettingKey() {
		return settingKey;
	}

	public void setSettingKey(SettingKey settingKey) {
		this.settingKey = settingKey;
	}

	public BeanType getSettingValue() {
		return settingValue;
	}

	public void setSettingValue(BeanType settingValue) {
		this.settingValue = settingValue;
	}

	public SettingScope getSettingScope() {
		return settingScope;
	}

	public void setSettingScope(SettingScope settingScope) {
		this.settingScope = settingScope;
	}

	public ApiCacheId getCacheId() {
		return cacheId;
	}

	public void setCacheId(ApiCacheId cacheId) {
		this.cacheId = cacheId;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0, so a bean with all four fields null hashes to 31^4 = 923521; the
		// fields feed in the same set that equals compares, which keeps equal beans hashing alike.
		result = prime * result + ((cacheId == null) ? 0 : cacheId.hashCode());
		result = prime * result + ((settingKey == null) ? 0 : settingKey.hashCode());
		result = prime * result + ((settingScope == null) ? 0 : settingScope.hashCode());
		result = prime * result + ((settingValue == null) ? 0 : settingValue.hashCode());
		return result;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Because exact classes are compared, a subclass instance never equals a plain
		// SettingBean; the type argument is erased at runtime, so beans declared with different
		// BeanType can still compare equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		SettingBean other = (SettingBean) obj;
		if (cacheId == null) {
			if (other.cacheId != null) {
				return false;
			}
		} else if (!cacheId.equals(other.cacheId)) {
			return false;
		}
		if (settingKey == null) {
			if (other.settingKey != null) {
				return false;
			}
		} else if (!settingKey.equals(other.settingKey)) {
			return false;
		}
		// Scope is compared with != rather than equals, so two scopes match only when they are the
		// same instance.
		if (settingScope != other.settingScope) {
			return false;
		}
		if (settingValue == null) {
			if (other.settingValue != null) {
				return false;
			}
		} else if (!settingValue.equals(other.settingValue)) {
			return false;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return "SettingBean [settingKey=" + settingKey + ", settingValue=" + settingValue + ", settingScope="
				+ settingScope + ", cacheId=" + cacheId + "]";
	}

}
