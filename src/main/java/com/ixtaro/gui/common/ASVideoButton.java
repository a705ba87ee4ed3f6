/*
 * Button showing a red play icon, with its description as the tooltip, that opens the given URL
 * through ASUtil.openURL when clicked. It registers itself as its own action listener, so each
 * click opens the URL once.
 */
package com.ixtaro.gui.common;

import com.ixtaro.common.ASUtil;
import com.ixtaro.gui.ASGUI;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A button with a play icon that opens a video URL when clicked.
 */
public class ASVideoButton extends ASButton implements ActionListener {
    
	private static final long serialVersionUID = -9125002015430509455L;
	String url;
    
    public ASVideoButton(String label, String description, String url) {
        super(1, 3, label, ASGUI.getMatIcon("play_arrow", Color.RED, 24), ASGUI.COLOR_BACKGROUND_HIGHLIGHTED);
        this.setToolTipText(description);
        this.setRounded(true);
        this.url = url;
        this.addActionListener(this);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        ASUtil.openURL(url);
    }
}
