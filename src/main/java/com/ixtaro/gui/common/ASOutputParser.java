/*
 * Callback receiving output one line at a time, flagged for standard output.
 */
package com.ixtaro.gui.common;

public interface ASOutputParser {

    public void parse(boolean stdout, String line);
}
