/*
 * Builds a flat toolbar button with a shared border, whose background switches to the hover colour
 * from Settings while the mouse is over an enabled button and back on exit. Every constructor runs
 * init, which sets the border, the resting background, the mouse listener and an empty text.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;

import nl.fendefen.syntree.Settings;

@SuppressWarnings("serial")
public class UIToolbarButton extends JButton implements MouseListener {
	
	/**
	 * Resting colour, restored on mouse exit whether or not the button is enabled.
	 */
	private Color backgroundColour = Settings.UI_BTN_BG;
	
	/**
	 * Shared with UIToggleToolbarButton; from outside in it is a 1-pixel gap, a 1-pixel light grey
	 * line and 5 pixels of padding, so 7 pixels on each side before the content.
	 */
	public static Border BTNBORDER 					// Outer and inner margins of the buttons
			= BorderFactory.createCompoundBorder( 
				BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(1, 1, 1, 1), 
					BorderFactory.createLineBorder(
							Color.lightGray, 
							1)), 
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
	
	public UIToolbarButton( Action action ) {
		super( action );
		init();
	}
	
	public UIToolbarButton( ImageIcon icon ) {
		super( icon );
		init();
	}
	
	public UIToolbarButton( String text ) {
	    super();
	    init();
	    // Text is set after init because init clears it; the Action and icon constructors end with
	    // empty text.
	    setText( text );
	}
	
	private void init() {
		setBorder( BTNBORDER );
		addMouseListener( this );
		// Clearing the text here also drops the name taken from the Action in the Action
		// constructor.
		setText( "" );
		setBackground(backgroundColour);
	}
	
	public void mouseClicked( MouseEvent event ) {
		// Do not handle this event
	}
	
	public void mouseEntered( MouseEvent event ) {
	    // The hover colour appears only on enabled buttons, while exit restores the resting colour
	    // in every case.
	    if( isEnabled() )
		    setBackground( Settings.UI_BTN_HOVER );
	}
	
	public void mouseExited( MouseEvent event ) {
		setBackground( backgroundColour );
	}
	
	public void mousePressed( MouseEvent event ) {
		// Do not handle this event
	}
	
	public void mouseReleased( MouseEvent event ) {
		// Do nothing
	}
}
