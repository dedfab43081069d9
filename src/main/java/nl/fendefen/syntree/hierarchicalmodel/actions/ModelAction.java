package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.components.UIIcons;

/**
 * A superclass for all actions in Syntree; it provides their context and an ActionListener
 * that runs the action through the controller's invokeLater.
 */
public abstract class ModelAction extends AbstractAction implements Observer
{
	/** The Controller object, which executes methods related to the HierarchicalModel. */
	protected HierarchicalController hc;
	
	/** Creates a new ModelAction.*/
	public ModelAction( HierarchicalController hc, String name, String icon, String descr )
    {
        // Assigned first, because the registration and the update call below both read hc.
        this.hc = hc;
        putValue( NAME, name );
        if ( icon != null )
        {
        	this.putValue( LARGE_ICON_KEY, UIIcons.addImageIcon( icon ) );
        }
        
        this.putValue( SHORT_DESCRIPTION, descr );
        // Enabled by default; the update call below may turn it off at once.
        this.setEnabled( true );
        
        // The update call below runs before any subclass constructor body, so overrides may use
        // only hc.
        this.hc.getSelectionManager().addObserver( this );
        
        // Update the action such that it reflects the current state of the selection manager.
        update( null, null );
    }
	
	public ModelAction( HierarchicalController hc, String name, String icon, String descr, String keys )
	{
		this( hc, name, icon, descr );
		// getKeyStroke yields null for an unparseable string, leaving the action without a
		// shortcut.
		putValue( ACCELERATOR_KEY, KeyStroke.getKeyStroke( keys ) );
	}

    public void actionPerformed(ActionEvent e)
    {
        final ModelAction self = this;
        hc.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                self.actionPerformed();
            }
        });
    }
    
    public void update( Observable o, Object arg )
	{
		// By default this does nothing. It is an Observer action, but not every action has to be one.
	}
    /**
     * Package-private, so subclasses must be in this package.
     */
    abstract void actionPerformed();
}
