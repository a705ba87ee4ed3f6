package com.ixtaro.common;

public class IxtaroTokenExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public IxtaroTokenExpiredException(String message) {
		super(message);
	}
}
