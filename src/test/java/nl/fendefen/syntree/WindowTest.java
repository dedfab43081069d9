package nl.fendefen.syntree;

import java.awt.Frame;

import org.junit.After;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.mainview.MainFrame;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * A test on one window of the program, opened on a tree written in bracket notation; the windows
 * are closed after each test.
 */
public abstract class WindowTest {

    protected MainFrame frame;
    protected TreeView tv;
    protected HierarchicalController control;

    /** Opens the window on the tree, e.g. "[S [A] [B]]", and returns its root. */
    protected HierarchicalNode open(String brackets) throws Exception {
        frame = Windows.open(Windows.tree(brackets));
        tv = frame.getTV();
        control = tv.getController();
        return control.getModel().getRootNodes().get(0);
    }

    protected void select(HierarchicalObject obj) throws Exception {
        Windows.inQueue(control, () -> control.selectOnly(obj));
    }

    @After
    public void closeWindows() {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame) {
                f.dispose();
            }
        }
    }
}
