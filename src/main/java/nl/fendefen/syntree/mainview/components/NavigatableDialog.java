package nl.fendefen.syntree.mainview.components;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A dialog for displaying a custom JOptionPane. Adds arrow keys to the
 * focusTraversalKeys so that you can click on a button and press the arrow left
 * or arrow right to move between which button has the actual focus.
 */
public class NavigatableDialog extends JDialog {
    /**
     * Created by the pane. This is the window that is configured and shown, not the
     * NavigatableDialog itself.
     */
    JDialog dialog;
    JOptionPane pane;
    
    /**
     * Creates a new JDialog with the JOptionPane and name provided.
     * @param pane The pane specifying the dialog
     * @param name The dialog's name
     */
    public NavigatableDialog(JOptionPane pane, String name) {
        dialog = pane.createDialog(name);
        this.pane = pane;
        initialize();
    }
    
    /**
     * Creates a new JDialog with the JOptionPane and name provided.
     * @param parent The parent component
     * @param pane The pane specifying the dialog
     * @param name The dialog's name
     */
    public NavigatableDialog(Component parent, JOptionPane pane, String name) {
        dialog = pane.createDialog(parent, name);
        this.pane = pane;
        initialize();
    }
    
    /**
     * Initializes the focus management keys.
     */
    private void initialize() {
        // getFocusTraversalKeys returns an unmodifiable set, so each one is copied before a key is
        // added. The keys already in the set stay in effect alongside the arrows.
        Set<AWTKeyStroke> forwardTraversalKeys = 
                new HashSet<AWTKeyStroke>(dialog.getFocusTraversalKeys(
                    KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
        
        Set<AWTKeyStroke> backwardTraversalKeys =
                new HashSet<AWTKeyStroke>(dialog.getFocusTraversalKeys(
                    KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));

        forwardTraversalKeys.add(AWTKeyStroke
                .getAWTKeyStroke(KeyEvent.VK_RIGHT, 0));
        backwardTraversalKeys.add(AWTKeyStroke
                .getAWTKeyStroke(KeyEvent.VK_LEFT, 0));

        dialog.setFocusTraversalKeys(
                KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                forwardTraversalKeys);
        dialog.setFocusTraversalKeys(
                KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                backwardTraversalKeys);
    }
    
    /**
     * Shows the dialog and returns the value of the JOptionPane.
     *
     * @return the user's input, or an Integer depending on what
     * type of JOptionPane was provided; CANCEL_OPTION if no value was chosen.
     */
    public Object getResult() {
        // The pane's dialog is modal, so this blocks until it closes. The value is read afterwards
        // from the pane, which still holds it after dispose.
        dialog.setVisible(true);
        dialog.dispose();
        Object result = pane.getValue();
        // Closing the window without choosing leaves the value null, which is reported as
        // CANCEL_OPTION.
        if (result == null) {
            result = Integer.valueOf(JOptionPane.CANCEL_OPTION);
        }
        return result;
    }
    
}
