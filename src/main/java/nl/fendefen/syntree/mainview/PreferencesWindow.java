/*
 * Preferences window with two tabs, tree view and bracket view, each built from the controller. It
 * has Restore defaults and Close buttons and window-wide shortcuts for the format actions.
 * Settings are saved when the window manager closes the window. The constructor makes the window
 * visible itself.
 */
package nl.fendefen.syntree.mainview;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.components.BracketPreferences;
import nl.fendefen.syntree.mainview.components.FormatActions;
import nl.fendefen.syntree.mainview.components.UIIcons;
import nl.fendefen.syntree.mainview.components.UITreeVisPane;

public class PreferencesWindow extends JFrame {

    /**
     * Kept so the Restore defaults handler can reach the controller after this window is disposed.
     */
    private HierarchicalController  control;

    private JTabbedPane             tabs;

    private JPanel                  textStylePane;

    public PreferencesWindow(HierarchicalController control) {
        super("Syntree - Preferences");

        setIconImage(UIIcons.addImage("icons/preferences.png"));
        this.control = control;

        JPanel cp = new JPanel();
        cp.setLayout(new BorderLayout());

        tabs = new JTabbedPane();

        cp.add(tabs, BorderLayout.CENTER);

        JPanel btns = new JPanel();
        JButton btnRestore = new JButton("Restore defaults");

        btnRestore.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Purging comes first so the controller's update and showSettings calls that
                // follow see the cleared settings.
                Settings.purge();
                PreferencesWindow.this.dispose();
                PreferencesWindow.this.control.update(null);
                PreferencesWindow.this.control.showSettings();
            }
        });

        JButton btnClose = new JButton("Close");

        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // dispose fires windowClosed, not windowClosing, so this button does not run the
                // Settings.save listener below.
                PreferencesWindow.this.setVisible(false);
                PreferencesWindow.this.dispose();
            }
        });

        btns.add(btnRestore);
        btns.add(btnClose);

        cp.add(btns, BorderLayout.SOUTH);

        setContentPane(cp);

        tabs.addTab("Tree view", null, new UITreeVisPane(this.control));
        tabs.addTab("Bracket view", null, new BracketPreferences(this.control));

        // Fixed size instead of pack, so the window does not grow with its tab contents.
        setSize(950, 600);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                Settings.save();
            }
        });

        // Each format action that has an accelerator is bound on the root pane under its NAME.
        // WHEN_IN_FOCUSED_WINDOW lets the shortcut fire whichever child has focus. Actions without
        // an accelerator are skipped, and a later action with the same NAME overwrites the earlier
        // action map entry.
        for (Action act : FormatActions.getActions()) {
            Object ks = act.getValue(Action.ACCELERATOR_KEY);

            if (ks != null) {
                getRootPane().getActionMap().put(act.getValue(Action.NAME), act);
                getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) ks,
                        act.getValue(Action.NAME));
            }
        }

        setVisible(true);
    }

    /**
     * Panel holding a 20-column text field that records a hotkey by showing the pressed key
     * combination.
     */
    private JComponent makeHotkeyPanel() {
        JPanel pane = new JPanel();
        final JTextField tf = new JTextField(20);

        tf.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent event) {
                // Each key press replaces the field's text with that event's KeyStroke string, so
                // only the last combination remains.
                tf.setText(KeyStroke.getKeyStrokeForEvent(event).toString());
            }

            public void keyReleased(KeyEvent event) {
            }

            public void keyTyped(KeyEvent event) {
            }
        });

        pane.add(tf);

        return pane;
    }

}
