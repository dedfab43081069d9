package nl.fendefen.syntree;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalClipboard;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.mainview.MainFrame;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * Opens windows through Main.addWindow, as the program does, and waits for the tree view's
 * update queue and the event queue to settle.
 */
public final class Windows {

    private Windows() {
    }

    /** Opens a window on a new model (a root with two children). */
    public static MainFrame open() throws Exception {
        return open(null, new HierarchicalClipboard());
    }

    /** Opens a window on the given model, or a new one when it is null. */
    public static MainFrame open(HierarchicalModel model, HierarchicalClipboard clipboard) throws Exception {
        Main.globalInit();
        SwingUtilities.invokeAndWait(() -> {
            if (model == null) {
                Main.addWindow(clipboard);
            } else {
                Main.addWindow(model, clipboard);
            }
        });
        MainFrame frame = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame && f.isDisplayable()) {
                frame = (MainFrame) f;
            }
        }
        TreeView tv = frame.getTV();
        long end = System.currentTimeMillis() + 30000;
        while ((tv.getController().getUpdateManager() == null || tv.getDrawables().isEmpty())
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        settle(tv.getController());
        return frame;
    }

    /** Runs the code in the tree view's update thread, where the program changes the model. */
    public static void inQueue(HierarchicalController control, Runnable code) throws Exception {
        control.getUpdateManager().getUpdateRunnableQueue().invokeAndWait(code);
        settle(control);
    }

    /** Performs the action as a menu item would, and waits for it to take effect. */
    public static void perform(HierarchicalController control, Action action) throws Exception {
        SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, "")));
        settle(control);
    }

    /** Waits until the update queue and the event queue have run what was queued. */
    public static void settle(HierarchicalController control) throws Exception {
        for (int i = 0; i < 3; i++) {
            control.getUpdateManager().getUpdateRunnableQueue().invokeAndWait(() -> { });
            SwingUtilities.invokeAndWait(() -> { });
        }
    }
}
