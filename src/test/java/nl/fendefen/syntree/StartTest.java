/*
 * Opens a window on the default model, selects its first root on the update thread and runs Add
 * Child. It then checks that the root gains a third child and that the view draws that child, both
 * as a drawable and as an element in the SVG document.
 */
package nl.fendefen.syntree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddChildAction;
import nl.fendefen.syntree.mainview.MainFrame;
import nl.fendefen.syntree.treediagram.TreeView;

public class StartTest {

    @Test
    public void addChildOnTheSelectedRootDrawsTheNewNode() throws Exception {
        MainFrame frame = Windows.open();
        TreeView tv = frame.getTV();
        HierarchicalController control = tv.getController();
        HierarchicalNode root = control.getModel().getRootNodes().get(0);
        // A window opened without a model starts with a root that has two children.
        assertEquals(2, root.getChildren().size());

        Windows.inQueue(control, () -> control.selectOnly(root));
        Windows.perform(control, control.getAction(AddChildAction.class));

        assertEquals(3, root.getChildren().size());
        // The new child is appended after the two existing ones, so it lands at index 2.
        HierarchicalNode child = root.getChildren().get(2);
        assertNotNull(tv.getDrawable(child));
        assertNotNull(tv.doc.getElementById("node-" + child.getId()));
        // StartTest does not extend WindowTest, so it has no @After cleanup and must dispose its
        // own window.
        frame.dispose();
    }
}
