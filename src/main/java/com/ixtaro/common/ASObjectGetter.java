/*
 * Single-method supplier of an Object, usable as a lambda target.
 */
package com.ixtaro.common;

public interface ASObjectGetter {

	Object get();
}
