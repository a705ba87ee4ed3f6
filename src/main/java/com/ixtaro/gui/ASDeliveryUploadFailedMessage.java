package com.ixtaro.gui;

import com.ixtaro.common.ASCommon;
import com.ixtaro.gui.common.ASOptionPane;

import javax.swing.JOptionPane;

import org.json.simple.JSONObject;

/**
 * Tells the user that the delivery upload job could not be submitted (run on the EDT).
 */
public class ASDeliveryUploadFailedMessage implements Runnable {

	private final JSONObject response;
	private final String message;

	public ASDeliveryUploadFailedMessage(JSONObject response, String message) {
		this.response = response;
		this.message = message;
	}

	@Override
	public void run() {
		ASCommon.debug("Delivery upload job submit failed: " + response);
		ASOptionPane.showMessageDialog(ASWindow.getWindow(), message, "Delivery upload", JOptionPane.WARNING_MESSAGE);
	}

}
