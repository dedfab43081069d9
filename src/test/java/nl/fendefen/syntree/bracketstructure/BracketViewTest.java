package nl.fendefen.syntree.bracketstructure;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import nl.fendefen.syntree.Windows;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.mainview.MainFrame;

public class BracketViewTest {

    private MainFrame frame;

    @After
    public void close() {
        frame.dispose();
    }

    static String describe(HierarchicalNode node) throws Exception {
        String label = node.getContent().getText(0, node.getContent().getLength()).trim();
        StringBuilder b = new StringBuilder("[").append(label);
        for (HierarchicalNode child : node.getChildren()) {
            b.append(' ').append(describe(child));
        }
        return b.append(']').toString();
    }

    @Test
    public void typingBracketsBuildsTheTree() throws Exception {
        frame = Windows.open();
        HierarchicalController control = frame.getTV().getController();
        BracketView bv = Windows.find(frame, BracketView.class);
        SwingUtilities.invokeAndWait(() -> {
            try {
                System.out.println("BV TEXT [" + bv.getBracketDocument().getText(0, bv.getBracketDocument().getLength()) + "]");
                bv.getBracketDocument().replace(0, bv.getBracketDocument().getLength(), "[S [NP the dog] [VP barks]]", null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Windows.settle(control);
        Windows.settle(control);
        System.out.println("BV TEXT2 [" + bv.getBracketDocument().getText(0, bv.getBracketDocument().getLength()) + "]");
        assertEquals("[S [NP the dog] [VP barks]]", describe(control.getModel().getRootNodes().get(0)));
    }
}
