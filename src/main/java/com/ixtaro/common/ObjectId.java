package com.ixtaro.common;

import java.io.Serializable;

/** A (Mongo style) object id, kept as its hex string; sent as a GraphQL ID. */
public class ObjectId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String hex;

	public ObjectId(String hex) {
		if (hex == null || hex.length() == 0)
			throw new IllegalArgumentException("Empty object id!");
		this.hex = hex;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof ObjectId) && ((ObjectId) o).hex.equals(this.hex);
	}

	@Override
	public int hashCode() {
		return hex.hashCode();
	}

	@Override
	public String toString() {
		return hex;
	}
}
