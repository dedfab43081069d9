package nl.fendefen.syntree.mainview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Objects;

import javax.swing.JDialog;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.mainview.components.UIMessagePane;

/**
 * This class exists to hold static utility methods that are used in several places throughout the
 * application's program flow.
 */
public class UIUtilities {

	/**
	 * The default mouse double click threshold.
	 */
	public static final long DEFAULT_MOUSE_DOUBLE_CLICK_THRESHOLD = 500;

	/**
	 * Gets the threshold that determines the maximum time passed in between mouse double clicks. If
	 * we can't obtain this data (through the Toolkit.getDefaultToolkit().getDesktopProperty() method)
	 * the default value is used. If it is obtained, but it is less than a quarter second (250ms) we use
	 * the default value as well.
	 * 
	 * @return the persistent mouse double click threshold
	 */
	public static long getMouseDoubleClickThreshold() {
		// Starting at 0 means a missing or unparsable property falls through to the default below.
		long threshold = 0L;
		
		if (Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval") != null) {
			try { threshold = Integer.parseInt(Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval").toString()); }
			catch (NumberFormatException nfe) { System.err.println("An exception occurred while parsing the awt.multiClickInterval setting"); nfe.printStackTrace(); }
		}
		
		// Values under 250 ms, half the default, are replaced by 500 ms. For example, 200 becomes
		// 500 and 400 stays 400.
		if (threshold < (DEFAULT_MOUSE_DOUBLE_CLICK_THRESHOLD / 2))
			// if the threshold setting is lower than the long int value representing the default
			// value range, we'll just use the default range
			threshold = DEFAULT_MOUSE_DOUBLE_CLICK_THRESHOLD;
		
		return threshold;
	}
	
	/**
	 * Handle an exception that occurred during the program flow. An UIMessagePane 
	 * object will be created which, in turn can create an error dialog on top of 
	 * parentComponent.
	 * 
	 * @param e the exception that occurred
	 * @param parentComponent the component that the error dialog will be parented off
	 * @param model the model that is passed on to the message pane
	 */
	public static void handleException(Throwable e, Component parentComponent, HierarchicalModel model) {
		UIMessagePane errorPane = new UIMessagePane(e, model);
		// The dialog is always created, even when the duplicate check below keeps it from being
		// shown.
		JDialog errorDialog = errorPane.createDialog(parentComponent);
		
		// set a nice title for the dialog box
		if ((e.getMessage() != null) && (e.getMessage().indexOf(":") > -1))
			errorDialog.setTitle(e.getMessage().substring(0, e.getMessage().indexOf(":")));
		else
			errorDialog.setTitle("Error");
		
		// if the last thrown exception has the same message as this one
		// we keep the dialog from being shown again
		if ((UIMessagePane.lastThrownException == null) || !Objects.equals(UIMessagePane.lastThrownException.getMessage(), e.getMessage())) {
			// remember the last thrown exception so we can check if we
			// fire the same one again
			UIMessagePane.lastThrownException = e;
			
			// The dialog is modal, so this call blocks until the user closes it.
			errorDialog.pack();
			errorDialog.setModal(true);
			errorDialog.setVisible(true);
		}
		
		// The stack trace is printed even when the dialog is suppressed as a repeat.
		e.printStackTrace();
	}
	
	/**
	 * Straightforward method to check if the system clipboard is empty or not.
	 * @return a Boolean value of whether the system clipboard is empty or not
	 */
	public static boolean isSystemClipboardEmpty() {
		// Starting at false means a failed read counts as non-empty. Contents without plain text
		// throw UnsupportedFlavorException and are also reported as non-empty.
		boolean isEmpty = false;
		
		// figure out what is stored in the clipboard
		Transferable clipBoardContents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);

		try {
			if ((clipBoardContents != null) && (clipBoardContents.getTransferDataFlavors().length > 0)) {
				// try to extract the expected object from the clipboard contents (set to plain text)
				Object data = clipBoardContents.getTransferData(DataFlavor.stringFlavor);
			
				isEmpty = (data == null);
			}
			else
				// there are no transferable flavours to process, so
				// obviously there is no usable data on the clipboard
				isEmpty = true;
		}
		catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return isEmpty;
	}
	
	/**
	 * Convert a "r, g, b, a"-formatted string of a colour to a <code>java.awt.Color</code>-object
	 * containing that colour in an RGBA colourspace. The string must have four comma separated
	 * ([0..9]+, )([0..9]+) values, with the 4th being the alpha channel.
	 * 
	 * @param theColour the colour, in a "r, g, b, a" format
	 * @return the <code>java.awt.Color</code> object
	 */
	public static Color parseColour(String theColour) {
		// Both null and the literal "null" give a null colour. Otherwise the fields must be
		// separated by exactly ", " and lie in 0..255, e.g. "255, 0, 0, 128" is half-transparent
		// red.
		Color color = null;
		
		if ((theColour != null) && (theColour.equals("null") == false)) {
			String[] r = theColour.split(", ");
			
			color = new Color(	Integer.parseInt(r[0]), Integer.parseInt(r[1]),
								Integer.parseInt(r[2]), Integer.parseInt(r[3])
					);
		}
		
		return color;
	}

}
