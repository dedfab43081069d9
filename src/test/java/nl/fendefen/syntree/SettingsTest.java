/*
 * Checks settings and start-up behaviour across starts of the program: Settings.init rereads the
 * stored preferences, so a value that shows after init was stored. The tests reach the Preferences
 * window, the About box, the bug report for an uncaught exception and the start flags, either
 * through a window's actions or by calling Main.main. closeWindows disposes every window and puts
 * back the static state that the flags change, so the tests do not depend on each other's order.
 */
package nl.fendefen.syntree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import nl.fendefen.syntree.bracketstructure.BracketView;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.actions.AboutAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.PreferencesAction;
import nl.fendefen.syntree.mainview.Aboat;
import nl.fendefen.syntree.mainview.MainFrame;
import nl.fendefen.syntree.mainview.PreferencesWindow;
import nl.fendefen.syntree.mainview.components.UIMessagePane;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * Preferences, the About box, the bug report on an uncaught exception, and the start flags.
 */
public class SettingsTest {

    /**
     * Settings key of the preference the tests flip; its value is a Boolean.
     */
    private static final String INHERIT = "bv-show-branches-background-colour-enabled";

    @After
    public void closeWindows() throws Exception {
        // Window.getWindows also lists dialogs and the preferences window, not only frames.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        Settings.DO_SAVE_NAG = true;
        // --no-bracket-view sets the private static noBv; it is cleared by reflection so later
        // windows have a bracket view again.
        Field noBracketView = Main.class.getDeclaredField("noBv");
        noBracketView.setAccessible(true);
        noBracketView.set(null, false);
    }

    @Test
    public void aPreferenceIsKeptAcrossStartsUntilTheDefaultsAreRestored() throws Exception {
        HierarchicalController control = Windows.open().getTV().getController();
        // Value before the change; the test expects it back after Restore defaults, so it must be
        // the default at the start.
        boolean inherit = (Boolean) Settings.get(INHERIT);
        Windows.perform(control, control.getAction(PreferencesAction.class));
        PreferencesWindow preferences = Windows.waitForWindow(PreferencesWindow.class);
        Windows.click(control, preferences, "Inherit branch colour");
        // The close is sent as a WINDOW_CLOSING event, so the window's own close handling runs
        // before dispose.
        SwingUtilities.invokeAndWait(() -> preferences.dispatchEvent(new WindowEvent(preferences, WindowEvent.WINDOW_CLOSING)));
        preferences.dispose();

        // init rereads the stored settings, so the flipped value appears only if it was stored.
        Settings.init();
        assertEquals(!inherit, Settings.get(INHERIT));

        Windows.perform(control, control.getAction(PreferencesAction.class));
        Windows.click(control, Windows.waitForWindow(PreferencesWindow.class), "Restore defaults");
        Settings.init();
        assertEquals(inherit, Settings.get(INHERIT));
    }

    @Test
    public void aStoredValueThatCannotBeReadLeavesTheDefaultsAtTheStart() throws Exception {
        // Node under the user root named after the Settings package; the bad values are written
        // here for init to find.
        Preferences prefs = Preferences.userRoot().node(Settings.class.getPackage().getName());
        Field globals = Settings.class.getDeclaredField("globals");
        globals.setAccessible(true);
        try {
            // a value of a changed class, and a value that is no Base64 at all
            for (String stored : new String[] { "AAAA", "not a stored value" }) {
                prefs.put(INHERIT, stored);
                globals.set(null, null);  // as before the first init of a start
                Settings.init();
                // The default Boolean must survive each unreadable value.
                assertTrue(Settings.get(INHERIT) instanceof Boolean);
            }
        } finally {
            // The bad value is removed and settings are reloaded even when an assertion fails.
            prefs.remove(INHERIT);
            Settings.init();
        }
    }

    @Test
    public void theAboutBoxOpensFromTheMenuAndFromTheHiddenKeys() throws Exception {
        MainFrame frame = Windows.open();
        HierarchicalController control = frame.getTV().getController();
        Windows.perform(control, control.getAction(AboutAction.class));
        Aboat about = Windows.waitForWindow(Aboat.class);
        assertNotNull(about);
        SwingUtilities.invokeAndWait(about::dispose);

        TreeView tv = frame.getTV();
        // A fixed run of key presses sent to the tree view, ending with Enter, must open the About
        // box without the menu.
        for (int key : new int[] { KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT,
                KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_B, KeyEvent.VK_A, KeyEvent.VK_ENTER }) {
            SwingUtilities.invokeAndWait(() -> tv.dispatchEvent(
                    new KeyEvent(tv, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
        }
        Windows.settle(control);
        assertNotNull(Windows.waitForWindow(Aboat.class));
    }

    @Test
    public void anUncaughtExceptionOpensTheBugReport() throws Exception {
        Main.globalInit();
        Thread failing = new Thread(() -> {
            // Nothing in the test catches this exception, so the report below must come from the
            // program itself.
            throw new IllegalStateException("Error: something broke");
        });
        failing.start();

        UIMessagePane report = Windows.waitForDialog(UIMessagePane.class);
        assertNotNull(report);
        // The first text area of the report holds the exception's message.
        assertTrue(Windows.findAll(report, javax.swing.JTextArea.class).get(0).getText().contains("something broke"));
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(report).dispose());
        failing.join(10000);
    }

    /**
     * Starts the program with the given flags and the startup dialog off; the window it opened is
     * taken as the last in findAllFrames.
     */
    private static MainFrame start(String... flags) throws Exception {
        Main.globalInit();
        Settings.set(Settings.STARTUP_DIAG_KEY, false);
        SwingUtilities.invokeAndWait(() -> Main.main(flags));
        return Windows.findAllFrames().get(Windows.findAllFrames().size() - 1);
    }

    @Test
    public void noBracketViewAndNoSaveNagFlags() throws Exception {
        MainFrame frame = start("--no-bracket-view", "--no-save-nag");
        assertNull(Windows.find(frame, BracketView.class));
        assertTrue(!Settings.DO_SAVE_NAG);
    }

    @Test
    public void purgeSettingsFlagRestoresTheDefaults() throws Exception {
        Main.globalInit();
        boolean inherit = (Boolean) Settings.get(INHERIT);
        // The flipped value is saved, so only the purge can bring the default back.
        Settings.set(INHERIT, !inherit);
        Settings.save();

        Thread main = new Thread(() -> Main.main(new String[] { "--purge-settings" }));
        main.start();
        // the purged settings show the startup dialog again
        Windows.answer(JOptionPane.OK_OPTION);
        main.join(20000);

        Settings.init();
        assertEquals(inherit, Settings.get(INHERIT));
    }
}
