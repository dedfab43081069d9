package nl.fendefen.syntree.hierarchicalmodel.exporters.ui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import nl.fendefen.syntree.mainview.UIUtilities;
import nl.fendefen.syntree.mainview.components.UIBatikPreviewComponent;

import org.freehep.graphicsio.exportchooser.OptionComboBox;
import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsbase.util.UserProperties;

/**
 * Option panel for the paper size and orientation of the export preview. Each selection is written
 * to the options at once and the preview is regenerated, so the preview always follows the current
 * choice.
 */
public class PreviewOptionsPanel extends OptionPanel {
    
    
    /**
     * The property key fully prefixed
     * to store the value of this OptionPanel as a property.
     */
    protected String paperSizeKey = null;
    /**
     * The initially loaded/remembered paper size.
     */
    protected String initialPaperSize = null;
    /**
     * The paper size that is currently the selected option.
     */
    protected String selectedPaperSize = null;
    
    
    /**
     * The property key fully prefixed
     * to store the value of this OptionPanel as a property.
     */
    protected String paperOrientationKey = null;
    /**
     * The initially loaded/remembered paper orientation.
     */
    protected String initialPaperOrientation = null;
    /**
     * The paper orientation that is currently the selected option.
     */
    protected String selectedPaperOrientation = null;
    
    /**
     * The UI preview component.
     */
    protected UIBatikPreviewComponent previewComponent = null;
    
    /**
     * The scrollPane containing the preview component.
     * Its scrollbar policies change depending on the selected paper size.
     */
    protected JScrollPane previewViewport = null;
    
    
    /**
     * Creates a new PreviewOptionsPanel.
     * @param options the export options, if a value is not present the default is automatically chosen
     * @param theRootKey the unique root key for this preview options panel
     * @param title the title to assign the preview options panel
     */
    public PreviewOptionsPanel(Properties options, String theRootKey, String title, final Component component, UIBatikPreviewComponent thePreviewComponent, JScrollPane previewContainer) {
	super(title);
	
	// Keys are the root key plus a suffix, e.g. root "x" gives "x.PaperSize" and
	// "x.PaperOrientation".
	paperSizeKey = theRootKey + "." + "PaperSize";
	paperOrientationKey = theRootKey + "." + "PaperOrientation";
	
	previewComponent = thePreviewComponent;
	previewViewport = previewContainer;
	
	UserProperties user = new UserProperties(options);
	String paperSize = user.getProperty(paperSizeKey);
	// When nothing is stored, A4 and PORTRAIT are the starting values. applyChangedOptions
	// compares against these initial values to decide what changed.
	if(paperSize == null)
	    initialPaperSize = UIBatikPreviewComponent.PaperSizes.A4.getName();
	else 
	    initialPaperSize = paperSize;
	selectedPaperSize = initialPaperSize;
	
	String paperOrientation = user.getProperty(paperOrientationKey);
	if(paperOrientation == null)
	    initialPaperOrientation = UIBatikPreviewComponent.PaperOrientations.PORTRAIT.getName();
	else 
	    initialPaperOrientation = paperOrientation;
	selectedPaperOrientation = initialPaperOrientation;
	
	
	initComponent(options, component);
    }
    
    /**
     * Creates the UI and adds it to this OptionPanel component.
     * @param options the export options
     */
    protected void initComponent(final Properties options, final Component component) {
	setLayout(new WrapLayout(WrapLayout.LEFT,3,0));
	setBorder(BorderFactory.createEmptyBorder());
	
	// Add preview options
	add(new JLabel("Preview"));
	
	// Add paper orientation selector
	UIBatikPreviewComponent.PaperOrientations[] paperOrientations = UIBatikPreviewComponent.PaperOrientations.values();
	String[] values = new String[paperOrientations.length];
	for(int i=0;i<paperOrientations.length;i++)
	    values[i] = paperOrientations[i].getName();
	final OptionComboBox orientationSelector = new OptionComboBox(options,paperOrientationKey,values);
	// Also set the property in advance to its initial value ourselves.
	options.setProperty(paperOrientationKey, initialPaperOrientation);
	// The selection is set before the listener is attached, so this initial value does not trigger a
	// preview regeneration.
	orientationSelector.setSelectedItem(initialPaperOrientation);
	orientationSelector.addItemListener(new ItemListener() {
	    @Override
	    public void itemStateChanged(ItemEvent ie) {
		    String newSelectedItem = (String)ie.getItem();
		       // No state-change check here. The DESELECTED event carries the old item, which
		       // still equals selectedPaperOrientation and is ignored. Only the SELECTED event for
		       // a new item passes.
		       if(!newSelectedItem.equals(selectedPaperOrientation)) {
			   // Remember the new selection and store it in the options
			   selectedPaperOrientation = newSelectedItem;
			   options.setProperty(paperOrientationKey, newSelectedItem);
			   // Order matters: generate the preview first, then revalidate so the scroll pane
			   // picks up the new size, then repaint.
			   try {
			       if(previewComponent != null)
				   previewComponent.generatePreview(component, options, false);
			       if(previewViewport != null)
				   previewViewport.revalidate();
			       if(previewComponent != null)
				   previewComponent.repaint();
			   } catch (Exception e) {
			      // Errors are reported against the window holding this panel instead of escaping
			      // from the listener.
			      UIUtilities.handleException(e, SwingUtilities.getWindowAncestor(PreviewOptionsPanel.this), null);
			   }
		    }	
	    }
	});
	
	// Add paper size selector
	UIBatikPreviewComponent.PaperSizes[] paperSizes = UIBatikPreviewComponent.PaperSizes.values();
	// Index 0 is reserved for the screen entry, so the enum names shift up by one. For example, 3
	// paper sizes give an array of length 4.
	values = new String[paperSizes.length+1];
	for(int i=0;i<paperSizes.length;i++)
	    values[i+1] = paperSizes[i].getName();
	values[0] = "Screen (1:1)";
	final OptionComboBox sizeSelector = new OptionComboBox(options,paperSizeKey, values);
	// Also set the property in advance to its initial value ourselves.
	options.setProperty(paperSizeKey,initialPaperSize);
	sizeSelector.setSelectedItem(initialPaperSize);
	sizeSelector.addItemListener(new ItemListener() {
	    @Override
	    public void itemStateChanged(ItemEvent ie) {
		// Only SELECTED events are handled, so deselecting the old item does nothing.
		if (ie.getStateChange() == ItemEvent.SELECTED) {
		    String newSelectedItem = (String)ie.getItem();
		    if(!newSelectedItem.equals(selectedPaperSize)) {
			// Remember the new selection and store it in the options
			selectedPaperSize = newSelectedItem;
		        options.setProperty(paperSizeKey, newSelectedItem);
			
			// Apply different scrollbar policies depending on the paper size selected.
		        if(selectedPaperSize.equals("Screen (1:1)")) {
		             // Show scrollbars as needed for 1:1.
			     if(previewViewport != null) {
				 previewViewport.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				 // Scrolls 10 pixels per unit step in both directions.
				 previewViewport.getVerticalScrollBar().setUnitIncrement(10);
				 previewViewport.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				 previewViewport.getHorizontalScrollBar().setUnitIncrement(10);
			     }
		        } else {
		             // Never show scrollbars for paper sizes.
		    	     if(previewViewport != null) {
		    		 // For paper sizes the whole page is shown, so scrollbars are switched off.
		    		 previewViewport.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		    		 previewViewport.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		    	     }
		        }
			try {
			    if(previewComponent != null)
				previewComponent.generatePreview(component, options, false);
			    if(previewViewport != null)
				previewViewport.revalidate();
			    if(previewComponent != null)
				previewComponent.repaint();
			} catch (Exception e) {
			   UIUtilities.handleException(e, SwingUtilities.getWindowAncestor(PreviewOptionsPanel.this), null);
			}
		    }

		}
	    }
	});
	
	// Adding order sets the left-to-right order in the wrapping layout: size first, then
	// orientation.
	add(sizeSelector);
	add(orientationSelector);
    }
    
    /**
     * @see org.freehep.graphicsio.exportchooser.OptionPanel#applyChangedOptions(java.util.Properties)
     */
    @Override
    public boolean applyChangedOptions(Properties options) {
	// The combo boxes write their values through super first. The tracked selections are then
	// written explicitly when they differ from the initial ones.
	boolean changed = super.applyChangedOptions(options);
	
        // Only a difference from the initial value counts as a change. Selecting a value and
        // switching back to the initial one reports nothing.
        if(!selectedPaperSize.equals(initialPaperSize)) {
        	options.setProperty(paperSizeKey, selectedPaperSize);
        	changed = true;
        }
        if(!selectedPaperOrientation.equals(initialPaperOrientation)) {
        	options.setProperty(paperOrientationKey, selectedPaperOrientation);
        	changed = true;
        }
        
        return changed;
    }
}
