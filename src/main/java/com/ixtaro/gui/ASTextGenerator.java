/*
 * Supplies a text string on demand through its single method.
 */
package com.ixtaro.gui;

public interface ASTextGenerator {
	public String getText();

}
