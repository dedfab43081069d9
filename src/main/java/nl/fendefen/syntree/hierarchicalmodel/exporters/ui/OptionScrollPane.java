package nl.fendefen.syntree.hierarchicalmodel.exporters.ui;

import java.awt.Component;
import java.util.Properties;

import javax.swing.JScrollPane;

import org.freehep.graphicsio.exportchooser.Options;

/**
 * OptionScrollPane for use as a FreeHEP Options construct that can be added to other OptionPanels or used in a OptionTabbedPane.
 * Changed options are applied by forwarding applyChangedOptions to every component in the viewport
 * that implements the FreeHEP Options interface.
 */
public class OptionScrollPane extends JScrollPane
    implements Options
{

    /**
     * @see javax.swing.JScrollPane
     */
    public OptionScrollPane()
    {
	super();
    }

    /**
     * @see javax.swing.JScrollPane
     */
    public OptionScrollPane(Component view)
    {
	super(view);
    }

    /**
     * @see javax.swing.JScrollPane
     */
    public OptionScrollPane(int vsbPolicy,
	    int hsbPolicy)
    {
	super(vsbPolicy, hsbPolicy);
    }

    /**
     * @see javax.swing.JScrollPane
     */
    public OptionScrollPane(Component view, int vsbPolicy, int hsbPolicy)
    {
	super(view, vsbPolicy, hsbPolicy);
    }

    
    /**
     * 
     * @see org.freehep.graphicsio.exportchooser.Options#applyChangedOptions(java.util.Properties)
     */
    @Override
    public boolean applyChangedOptions(Properties options) {
	boolean changed = false;
	// Every viewport child is asked to apply its options, not just the first one that reports a
	// change. A viewport usually holds only its single view component.
	for(int i=0;i<this.viewport.getComponentCount();i++) {
	    Component c = this.viewport.getComponent(i);
	    if(c instanceof Options) {
		boolean changedThis = ((Options)c).applyChangedOptions(options);
		// The call happens before the OR so that || short-circuiting can't skip
		// applyChangedOptions once changed is already true.
		changed = changed || changedThis;
	    }
	}
	return changed;
    }
}
