/*
 * Builds a toolbar toggle button that shares UIToolbarButton's border and shows no text. Both
 * constructors run init, which empties the text and adds a listener that empties it again on every
 * property change, including text taken from an Action.
 */
package nl.fendefen.syntree.mainview.components;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

@SuppressWarnings("serial")
public class UIToggleToolbarButton extends JToggleButton {
    
    public UIToggleToolbarButton( Action action ) {
		super( action );
		init();
	}
	
	public UIToggleToolbarButton( ImageIcon icon ) {
		super( icon );
		init();
	}
	
	private void init() {
		setBorder( UIToolbarButton.BTNBORDER );
		setText( "" );
		
		// Resists setting text. Next line keeps the text away
		addPropertyChangeListener( new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
			    // Setting text that is already empty fires no further event, since equal old and
			    // new values are not reported, so this does not loop.
			    setText( "" );
			}
		});
	}
}
