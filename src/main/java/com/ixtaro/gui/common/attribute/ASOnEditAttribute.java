/*
 * Apply callback: returning null accepts the value, and any string is shown as the error.
 */
package com.ixtaro.gui.common.attribute;

public interface ASOnEditAttribute {

    public String onEdit(Object value);

}
