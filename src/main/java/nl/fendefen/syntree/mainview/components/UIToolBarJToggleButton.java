/*
 * Builds a toggle button from an icon and an int mode, optionally with a tooltip, action listener,
 * enabled state or text. Each longer constructor chains to a shorter one, so the icon and mode are
 * set first and the extras after.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

@SuppressWarnings("serial")
public class UIToolBarJToggleButton extends JToggleButton{
	/**
	 * Stays -1 until a constructor sets it; nothing in this class reads it.
	 */
	protected int modeToSwitch = -1;
	
	public UIToolBarJToggleButton(ImageIcon buttonIcon, int theMode) {
		super(buttonIcon);
		modeToSwitch = theMode;
	}
	
	public UIToolBarJToggleButton(ImageIcon buttonIcon, String buttonToolTipText,
			ActionListener buttonActionListener, int theMode) {
		
		this(buttonIcon, theMode);
		super.setToolTipText(buttonToolTipText);
		addActionListener(buttonActionListener);
	}
	
	public UIToolBarJToggleButton(ImageIcon buttonIcon, String buttonToolTipText,
			ActionListener buttonActionListener,
			boolean isButtonEnabled, int theMode) {
		
		this(buttonIcon, buttonToolTipText, buttonActionListener, theMode);
		// The enabled state is applied after the listener is attached; a disabled button fires no
		// actions.
		this.setEnabled(isButtonEnabled);
	}
	
	public UIToolBarJToggleButton(ImageIcon buttonIcon, String buttonToolTipText,
			String buttonText, ActionListener buttonActionListener, int theMode) {
		
		this(buttonIcon, buttonToolTipText, buttonActionListener, theMode);
		// Text given here is shown next to the icon.
		this.setText(buttonText);
	}
}
