package com.ixtaro.gui.common;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Small button opening a page of the ixtaro support site in the browser.
 */
public class ASHelpButton extends ASButton implements ActionListener {

	private static final long serialVersionUID = -1925738017290841306L;

	private String uri;

	public ASHelpButton() {
		this("");
	}

	/**
	 * @param uri
	 *            Support page, relative to the support site, e.g. "vault/work"
	 */
	public ASHelpButton(String uri) {
		this(uri, null);
	}

	/**
	 * @param uri
	 * @param color
	 *            Icon color, null for the standard one
	 */
	public ASHelpButton(String uri, Color color) {
		super(ASGUI.getMatIcon("help_outline", color));
		setTransparentBackground(true);
		setFocusPainted(false);
		addActionListener(this);
		setURI(uri);
	}

	/**
	 * Set support page; the button is shown only when there is one.
	 * 
	 * @param uri
	 */
	public void setURI(String uri) {
		this.uri = uri;
		setToolTipText("Open help: " + getURL(uri));
		setVisible(uri != null && 0 < uri.length());
	}

	/**
	 * Open support page in the browser.
	 * 
	 * @param uri
	 */
	public static void open(String uri) {
		ASUtil.openURL(getURL(uri));
	}

	private static String getURL(String uri) {
		return ASCommon.SUPPORT_URL + (uri != null && 0 < uri.length() ? "/" + uri : "");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		open(uri);
	}

}
