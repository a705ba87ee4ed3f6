package com.ixtaro.gui.vault;

import com.ixtaro.common.ASFile;
import com.ixtaro.common.media.ASTitle;
import com.ixtaro.gui.ASGUI;
import com.ixtaro.gui.common.ASButton;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;

/**
 * One step of the vault address bar: home, a title or a directory. Clicking
 * it navigates the vault there; the last step is the current location.
 */
public class ASBreadcrumbElement extends ASButton implements ActionListener {

	private static final long serialVersionUID = 2714006397186213539L;

	private ASVaultPanel vault;
	private Object target;

	/**
	 * @param target null (home), an ASTitle or an ASFile directory
	 * @param last   Whether this is the current location
	 * @param inset  Horizontal padding
	 */
	public ASBreadcrumbElement(ASVaultPanel vault, String label, String icon, Object target, boolean last, int inset) {
		super(label);
		this.vault = vault;
		this.target = target;
		if (icon != null) {
			setIcon(ASGUI.getMatIcon(icon, last ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT));
			setRolloverIcon(ASGUI.getMatIconHover(icon));
		}
		setTransparentBackground(true);
		setFocusPainted(false);
		setBorder(BorderFactory.createEmptyBorder(1, inset, 1, inset));
		setForeground(last ? ASGUI.COLOR_TEXT_ACTIVE : ASGUI.COLOR_TEXT);
		ASGUI.setComponentFont(this, (String) null, last ? Font.BOLD : Font.PLAIN, 0);
		setToolTipText(target == null ? "Home" : label);
		if (!last) {
			addActionListener(this);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (target == null) {
			vault.home();
		} else if (target instanceof ASTitle) {
			ASTitle title = (ASTitle) target;
			if (vault.getMode() == ASVaultPanel.MODE_FILES && vault.getTitle() != null && vault.getTitle().id.equalsIgnoreCase(title.id)) {
				// Back to the root of the title
				vault.getBrowserPanel().setPath(null, new ASFile(title), false, true);
			} else {
				vault.setTitle(title);
			}
		} else {
			vault.getBrowserPanel().setPath(null, (ASFile) target, false, true);
		}
	}

}
