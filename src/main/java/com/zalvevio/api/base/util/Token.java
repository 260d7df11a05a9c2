package com.zalvevio.api.base.util;

/**
 * A token of a {@link TokenSet}: an id, a name and description for the user, and a payload.
 * Tokens are equal when their ids are.
 */
public final class Token<T> {

	private final String id;
	private final String name;
	private final String description;
	private final T payload;

	private Token(String id, String name, String description, T payload) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.payload = payload;
	}

	public static <T> Token<T> newInstance(String id, String name, String description, T payload) {
		return new Token<T>(id, name, description, payload);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public T getPayload() {
		return payload;
	}

	@Override
	public int hashCode() {
		return Null.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Token)) return false;
		return Null.equals(id, ((Token<?>) obj).id);
	}

	@Override
	public String toString() {
		return "Token[id=" + id + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

}
