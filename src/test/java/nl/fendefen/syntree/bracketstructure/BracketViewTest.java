/*
 * Each test opens a fresh window on the default model and overwrites the bracket view's text with
 * TREE. It then checks that the text and the model track each other: typed text builds nodes, tree
 * edits rewrite the text, unbalanced input is refused, deleting a bracket brings up a choice, and
 * background colour, Enter, the bracket characters and bold labels behave as expected. The helpers
 * type, press and typeKey drive the text component on the event thread. Except for press, they end
 * with Windows.settle, so the model has caught up before the assertions run.
 */
package nl.fendefen.syntree.bracketstructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretListener;
import javax.swing.text.StyleConstants;

import org.apache.batik.util.RunnableQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nl.fendefen.syntree.Windows;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddChildAction;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Style;
import nl.fendefen.syntree.mainview.components.FormatActions;
import nl.fendefen.syntree.mainview.MainFrame;

/**
 * The bracket view below the tree view: typing a tree in bracket notation, and its menus.
 */
public class BracketViewTest {

    /**
     * Bare words become leaves, so the model reads this text as "[S [NP [the] [dog]] [VP
     * [barks]]]".
     */
    private static final String TREE = "[S [NP the dog] [VP barks]]";

    private MainFrame frame;
    private HierarchicalController control;
    private BracketView bv;

    @Before
    public void open() throws Exception {
        frame = Windows.open();
        control = frame.getTV().getController();
        bv = Windows.find(frame, BracketView.class);
        // Every test starts from TREE's tree, not from the default two-child model.
        type(TREE);
    }

    @After
    public void close() {
        // The class does not extend WindowTest, so each test disposes its own window here.
        frame.dispose();
    }

    /**
     * Puts the text in the bracket view in place of what it holds, as typing does; the view reads
     * it once the whole text stands, as it does when typing outpaces it.
     */
    private void type(String text) throws Exception {
        RunnableQueue queue = control.getUpdateManager().getUpdateRunnableQueue();
        // Model updates are held while the replacement runs on the event thread, and
        // resumeExecution then lets the held work run against the final text.
        queue.suspendExecution(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Replacing the range from 0 to the current length swaps the whole content in one
                // edit, with no attributes.
                bv.getBracketDocument().replace(0, bv.getBracketDocument().getLength(), text, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        queue.resumeExecution();
        // Settling lets the resumed queue and the event queue drain, so the model matches the text
        // when type returns.
        Windows.settle(control);
    }

    /** Presses the key with the caret at the given place in the bracket text. */
    private void press(int caret, int key) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The caret is set first because the key is handled at the caret.
            bv.setCaretPosition(caret);
            // Only KEY_PRESSED is sent, with CHAR_UNDEFINED, so no character is typed. It reaches
            // handling for keys such as Delete, Backspace and Enter, and it does not settle
            // because a dialog may follow.
            bv.dispatchEvent(new KeyEvent(bv, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
        });
    }

    private String text() throws Exception {
        // Leading and trailing whitespace is dropped, so the result compares directly with TREE.
        return bv.getBracketDocument().getText(0, bv.getBracketDocument().getLength()).trim();
    }

    private String tree(int i) throws Exception {
        // Every word appears here as its own bracketed node, unlike in the view's text.
        return Windows.brackets(control.getModel().getRootNodes().get(i));
    }

    @Test
    public void typedBracketsBuildTheTreeAndTreeEditsRewriteTheText() throws Exception {
        assertEquals("[S [NP [the] [dog]] [VP [barks]]]", tree(0));
        assertEquals(TREE, text());

        // This is S's second child, the VP over "barks".
        HierarchicalNode vp = control.getModel().getRootNodes().get(0).getChildren().get(1);
        Windows.inQueue(control, () -> control.selectOnly(vp));
        Windows.perform(control, control.getAction(AddChildAction.class));
        // The mouseup drops the new child, which stays pending until then.
        Windows.mouse(frame.getTV(), "mouseup", frame.getTV().doc.getDocumentElement());

        assertEquals(2, vp.getChildren().size());
        // the new empty leaf stands as an empty word
        assertEquals("[S [NP the dog] [VP  barks]]", text());
    }

    @Test
    public void anUnbalancedStringIsRefusedUntilItIsMended() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Removing the last character, the closing bracket of S, leaves the text
                // unbalanced and brings up a message that is dismissed with OK.
                bv.getBracketDocument().remove(bv.getBracketDocument().getLength() - 1, 1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Windows.answer(JOptionPane.OK_OPTION);
        Windows.settle(control);
        // The model keeps the last tree it accepted.
        assertEquals("[S [NP [the] [dog]] [VP [barks]]]", tree(0));

        type("[S [NP the dog] [VP barks] [PP]]");
        // Once the text is balanced again it is read, and the empty bracket "[PP]" becomes PP with
        // one empty leaf.
        assertEquals("[S [NP [the] [dog]] [VP [barks]] [PP []]]", tree(0));
    }

    /**
     * The timeout fails the test after 30 seconds instead of letting it wait forever.
     */
    @Test(timeout = 30000)
    public void aLabelWithAHardSpaceMayCloseItsBracket() throws Exception {
        type("[S [N_P] [VP barks]]");
        // The underscore in "N_P" reads as a space inside the label, and the bracket with no words
        // gets one empty leaf.
        assertEquals("[S [N P []] [VP [barks]]]", tree(0));
    }

    /** Types the character at the caret, as a key stroke does. */
    private void typeKey(char c) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // A character arrives as a KEY_PRESSED with its key code followed by a KEY_TYPED
            // carrying the character with VK_UNDEFINED, so the component inserts it at the caret.
            for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED }) {
                bv.dispatchEvent(new KeyEvent(bv, id, System.currentTimeMillis(), 0,
                        id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : KeyEvent.getExtendedKeyCodeForChar(c), c));
            }
        });
        Windows.settle(control);
    }

    @Test
    public void deletingABracketIsCancelledMovesTheChildrenUpOrRemovesTheSubtree() throws Exception {
        // TREE.indexOf("[NP") is 3, which puts the caret before NP's opening bracket, so Delete
        // targets that bracket and a choice is asked.
        press(TREE.indexOf("[NP"), KeyEvent.VK_DELETE);
        Windows.answer("Cancel");
        Windows.settle(control);
        // "barks" starts at 20, so 20 + 5 = 25 places the caret just after it, and the typed 's'
        // shows that editing still works after Cancel.
        SwingUtilities.invokeAndWait(() -> bv.setCaretPosition(TREE.indexOf("barks") + 5));
        typeKey('s');
        assertEquals("[S [NP [the] [dog]] [VP [barkss]]]", tree(0));

        // Cancel left the text unchanged, so index 3 still stands on "[NP".
        press(TREE.indexOf("[NP"), KeyEvent.VK_DELETE);
        Windows.answer("Move children up");
        Windows.settle(control);
        // Moving the children up drops NP's brackets and leaves "the" and "dog" directly under S.
        assertEquals("[S [the] [dog] [VP [barkss]]]", tree(0));
        assertEquals("[S the dog [VP barkss]]", text());

        // The text "[S the dog [VP barkss]]" has length 23, so the caret goes to 22 and Backspace
        // hits the closing bracket of VP at 21.
        press(text().length() - 1, KeyEvent.VK_BACK_SPACE);
        Windows.answer("Remove subtree");
        Windows.settle(control);
        // The caret ends where VP began, at "[S the dog ".length() = 11.
        assertEquals("[S the dog ".length(), bv.getCaretPosition());
        assertTrue(bv.focusListenerActive);
        typeKey('x');
        // With VP removed, the typed x becomes S's third leaf.
        assertEquals("[S [the] [dog] [x]]", tree(0));
    }

    @Test
    public void aBackgroundColourOnTheSpaceBeforeABracketColoursThatBranch() throws Exception {
        // a rebuild whose own attribute change reaches the view while it still runs: the event
        // queue is run where the rebuild puts the caret back
        CaretListener runEvents = e -> {
            try {
                // Only a caret event raised off the event thread, that is by the rebuild on the
                // update thread, runs the event queue. On the event thread, invokeAndWait would
                // throw.
                if (!SwingUtilities.isEventDispatchThread()) {
                    SwingUtilities.invokeAndWait(() -> { });
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        };
        SwingUtilities.invokeAndWait(() -> {
            // The caret at "[VP", index 16, gives the rebuild a place to put it back.
            bv.setCaretPosition(TREE.indexOf("[VP"));
            bv.addCaretListener(runEvents);
        });
        Windows.inQueue(control, () -> control.update(null));
        SwingUtilities.invokeAndWait(() -> bv.removeCaretListener(runEvents));
        // This selects just the space before "[VP", from 15 to 16.
        SwingUtilities.invokeAndWait(() -> bv.select(TREE.indexOf(" [VP"), TREE.indexOf("[VP")));
        Windows.settle(control);
        // invokeLater lets the test thread go on and wait for the colour dialog while the action
        // runs.
        SwingUtilities.invokeLater(() -> FormatActions.getBackgroundColourAction().actionPerformed(
                new ActionEvent(bv, ActionEvent.ACTION_PERFORMED, "")));
        Windows.waitForDialog(JColorChooser.class);
        // the colour dialog takes the focus from the bracket view
        SwingUtilities.invokeAndWait(() -> {
            for (FocusListener listener : bv.getFocusListeners()) {
                listener.focusLost(new FocusEvent(bv, FocusEvent.FOCUS_LOST));
            }
        });
        Windows.chooseColour(control, Color.RED);
        Windows.settle(control);

        HierarchicalNode s = control.getModel().getRootNodes().get(0);
        // The colour lands as a Style tweak on the branch from S to its second child, VP.
        Style style = (Style) s.getBranchFor(s.getChildren().get(1)).getTweakByType(Style.class);
        assertEquals(Color.RED, style.colour);
    }

    @Test
    public void enterAfterATreeStartsANewTree() throws Exception {
        // The caret goes to the end of the only tree's text.
        press(TREE.length(), KeyEvent.VK_ENTER);
        Windows.settle(control);

        assertEquals(2, control.getModel().getRootNodes().size());
        // One line of text stands for each tree.
        assertEquals(2, text().split("\n").length);
    }

    @Test
    public void theBracketCharactersCanBeChanged() throws Exception {
        // click searches the frame and its drop-down menus for this text or tooltip.
        Windows.click(control, frame, "Braces: {, }");
        // Every bracket pair switches, while labels and words stay the same.
        assertEquals("{S {NP the dog} {VP barks}}", text());
        Windows.click(control, frame, "Brackets: [, ]");
        assertEquals(TREE, text());
    }

    @Test
    public void parentLabelsCanBeBold() throws Exception {
        // The Bold button is looked up only inside the BracketPane.
        Windows.click(control, Windows.find(frame, BracketPane.class), "Bold");
        // S, at index 1, labels a parent, while "the", at 7, is a leaf word.
        int s = TREE.indexOf('S');
        int the = TREE.indexOf("the");
        assertTrue(StyleConstants.isBold(bv.getBracketDocument().getCharacterElement(s).getAttributes()));
        assertTrue(!StyleConstants.isBold(bv.getBracketDocument().getCharacterElement(the).getAttributes()));
    }
}
