package com.ixtaro.common;

public class IxtaroCancelledException extends Exception {

	private static final long serialVersionUID = 1L;

	public IxtaroCancelledException(String message) {
		super(message);
	}
}
