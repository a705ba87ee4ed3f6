/*
 * A panel subclass that carries a public id field for callers.
 */
package com.ixtaro.gui.share;

import com.ixtaro.gui.common.ASPanel;

public class ASShareStatusPanel extends ASPanel {

	public String id;
	
	public void updateShareStatusPanel() {
	}
}
