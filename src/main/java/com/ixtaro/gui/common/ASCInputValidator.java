package com.ixtaro.gui.common;

import javax.swing.JDialog;

/**
 * Implementations decide, per dialog, whether the entered text is accepted. True means valid.
 */
public abstract interface ASCInputValidator {

	/**
	 * Validate user input, must be implemented in callback and tailored for
	 * content of current input.
	 * 
	 * @param owner
	 *            The dialog which called this method.
	 * @param value
	 *            Dialog input value
	 * @return True if valid.
	 */
	public boolean validate(JDialog owner, String value);
}
