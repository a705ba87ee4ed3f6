package com.ixtaro.common;

public class IxtaroException extends Exception {

	private static final long serialVersionUID = 1L;

	public IxtaroException(String message) {
		super(message);
	}
}
