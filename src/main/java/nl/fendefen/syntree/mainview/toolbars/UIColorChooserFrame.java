package nl.fendefen.syntree.mainview.toolbars;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Stores the Ok, Reset and Remove listeners in fields so the setters can remove the current one
 * before adding its replacement.
 */
public class UIColorChooserFrame extends JFrame {
    protected JColorChooser jColourChooser = null;
    protected ActionListener okActionListener = null;
    protected ActionListener resetActionListener = null;
    protected ActionListener removeActionListener = null;
    protected JPanel buttonPanel = null;
    protected JButton okButton = new JButton("Ok");
    protected JButton cancelButton = new JButton("Cancel");
    protected JButton resetButton = new JButton("Reset");
    protected JButton removeButton = new JButton("Remove");

    /**
     * Creates a color chooser frame with Ok, Cancel, Reset, and Remove buttons.
     * The Ok, Cancel and Remove buttons close the frame.
     *
     * @param jFrameTitle Title of the color chooser frame.
     * @param theColorChooser Custom JColorChooser that is to be made visible.
     * @param theOkListener Listener for the Ok button.
     * @param theResetListener Listener for the Reset button.
     * @param theRemoveListener Listener for the Remove button.
     */
    public UIColorChooserFrame(String jFrameTitle, JColorChooser theColorChooser,
            ActionListener theOkListener, ActionListener theResetListener,
            ActionListener theRemoveListener) {
        super(jFrameTitle);
        jColourChooser = theColorChooser;
        okActionListener = theOkListener;
        resetActionListener = theResetListener;
        removeActionListener = theRemoveListener;

        // Listener for closing color chooser window.
        ActionListener closeChooserFrame = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Swing calls a button's listeners last-added first, so this runs before the Ok or
                // Remove listener. invokeLater delays the close until those have handled the
                // click.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setVisible(false);
                        dispose();
                    }
                });
            }
        };

        // Add basic listeners
        okButton.addActionListener(okActionListener);
        // Added after the Ok listener, so the close still waits for it through invokeLater.
        okButton.addActionListener(closeChooserFrame);
        cancelButton.addActionListener(closeChooserFrame);
        resetButton.addActionListener(resetActionListener);
        // Reset has no close listener, so the frame stays open after a reset.
        removeButton.addActionListener(removeActionListener);
        removeButton.addActionListener(closeChooserFrame);
        
        // Set layout for buttons
        FlowLayout buttonLayout = new FlowLayout();

        // Create panel to place buttons
        buttonPanel = new JPanel();
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(resetButton);
        buttonPanel.add(removeButton);

        // Add custom component to the color chooser frame
        add(jColourChooser, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        // Sizes the frame only after the chooser and the button panel are both added.
        pack();

        // Close with escape
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
        // Escape closes the frame directly and does not go through the Cancel button, so listeners
        // added to that button do not run on Escape.
        getRootPane().getActionMap().put("Cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });
    }

    public JPanel getButtonPanel() {
        return buttonPanel;
    }

    public JColorChooser getColorChooser() {
        return jColourChooser;
    }

    public JButton getOkButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    public JButton getResetButton() {
        return resetButton;
    }

    public JButton getRemoveButton() {
        return removeButton;
    }

    /**
     * Sets the action for the OK button.
     * This action replaces the current OK action.
     *
     * @param act   The new action.
     */
    public void setOkAction(ActionListener act)
    {
        // Only the listener set last is removed; the close listener stays on the button.
        okButton.removeActionListener(okActionListener);

        okActionListener = act;
        okButton.addActionListener(act);
    }

    /**
     * Sets the action for the Remove button.
     * This action replaces the current Remove action.
     *
     * @param act   The new action.
     */
    public void setRemoveAction(ActionListener act)
    {
        removeButton.removeActionListener(removeActionListener);

        removeActionListener = act;
        removeButton.addActionListener(act);
    }

    /**
     * Sets the action for the Reset button.
     * This action replaces the current Reset action.
     *
     * @param act   The new action.
     */
    public void setResetAction(ActionListener act)
    {
        resetButton.removeActionListener(resetActionListener);

        resetActionListener = act;
        resetButton.addActionListener(act);
    }
}
