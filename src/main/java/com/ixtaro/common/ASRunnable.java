package com.ixtaro.common;

/** A callback taking one argument and returning a result (e.g. Boolean true when it handled the argument). */
public interface ASRunnable {
	Object run(Object arg);
}
