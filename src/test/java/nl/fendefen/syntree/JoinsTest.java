/*
 * Follows one link at a time between parts of the program: annotations and the nodes they point
 * at, the copy and paste actions, the command line and the model's file, the label editor and the
 * system clipboard, the startup dialog setting, and the bug report. Each test opens its own window
 * through open(), Windows.open or Main.main and drives it as a user would, with actions, mouse
 * events on the SVG diagram or key events, running Swing work on the event thread. frame holds the
 * window of the current test, and closeWindows disposes every MainFrame afterwards, including
 * those that Main.main opened.
 */
package nl.fendefen.syntree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.batik.util.SVGConstants;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import nl.fendefen.syntree.bracketstructure.BracketView;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.actions.BugOutAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.CopyAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.PasteAction;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Document;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.hierarchicalmodel.exporters.SerialExporter;
import nl.fendefen.syntree.mainview.MainFrame;
import nl.fendefen.syntree.mainview.components.RTFEditorPane;
import nl.fendefen.syntree.mainview.components.UIMessagePane;
import nl.fendefen.syntree.treediagram.EditLabelOverlay;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * The parts of the program that are joined to each other: each test follows one join as a user
 * reaches it.
 */
public class JoinsTest {

    /**
     * Window of the current test, set by open() or by a test that opens its own model.
     */
    private MainFrame frame;

    @After
    public void closeWindows() {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame) {
                f.dispose();
            }
        }
    }

    /**
     * Opens a window on the default model, keeps it in frame and returns its controller.
     */
    private HierarchicalController open() throws Exception {
        frame = Windows.open();
        return frame.getTV().getController();
    }

    /**
     * First root node of the controller's current model.
     */
    private HierarchicalNode root(HierarchicalController control) {
        return control.getModel().getRootNodes().get(0);
    }

    @Test
    public void aPointDroppedOnANodeIsAnchoredToIt() throws Exception {
        HierarchicalController control = open();
        TreeView tv = frame.getTV();
        // Child 1 is the second child, so the anchor cannot be the first node by chance.
        HierarchicalNode child = root(control).getChildren().get(1);
        Windows.inQueue(control, () -> control.selectOnly(root(control)));

        Windows.perform(control, tv.getControl().getLineAction());
        // The last point of the new line is its loose end, which the drop below fixes.
        Position line = tv.getDrawable(control.getModel().getAnnotations().get(0)).getPos();
        Position.Pnt end = line.get(line.size() - 1);
        // The drop is a mouseup on the node's SVG element, whose id is "node-" followed by the
        // node's id.
        Windows.mouse(tv, "mouseup", tv.doc.getElementById("node-" + child.getId()));

        assertSame(child, end.target());
        // assertSame checks identity: the end's anchor is the node's own centre position object,
        // not a copy of its coordinates.
        assertSame(tv.getDrawable(child).getPos().centerPos(), end.anchor());

        // the click that ends the drop reaches the point, now drawn under the pointer
        NodeList points = tv.getDrawable(control.getModel().getAnnotations().get(0)).getGroupElm()
                .getElementsByTagNameNS(SVGConstants.SVG_NAMESPACE_URI, "circle");
        // The last circle in the line's group is taken as the handle of its end point.
        Element point = (Element) points.item(points.getLength() - 1);
        Windows.mouse(tv, "mouseover", point);
        Windows.mouse(tv, "click", point);
        // The click must not detach the end from the node it was dropped on.
        assertSame(child, end.target());
    }

    @Test
    public void pasteIsEnabledRightAfterCopy() throws Exception {
        HierarchicalController control = open();
        Windows.inQueue(control, () -> control.selectOnly(root(control).getChildren().get(0)));
        // With only a selection made, paste starts disabled.
        assertFalse(control.getAction(PasteAction.class).isEnabled());

        Windows.perform(control, control.getAction(CopyAction.class));

        // Copy alone must enable paste, with no change of selection in between.
        assertTrue(control.getAction(PasteAction.class).isEnabled());
    }

    @Test
    public void aFileOnTheCommandLineIsTheModelsFile() throws Exception {
        Main.globalInit();
        HierarchicalModel saved = Windows.tree("[S [A] [B]]");
        File file = File.createTempFile("tree", ".syn");
        SerialExporter.modelToFile(saved, file);
        // With the startup dialog off no welcome dialog is shown, so the main call below returns
        // on its own.
        Settings.set(Settings.STARTUP_DIAG_KEY, false);

        // main runs on the event thread and is given the save nag flag and the file path.
        SwingUtilities.invokeAndWait(() -> Main.main(new String[] { "--no-save-nag", file.getPath() }));

        MainFrame opened = null;
        // Frames disposed by earlier tests are no longer displayable; the last displayable
        // MainFrame is taken as the one main opened.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame && f.isDisplayable()) {
                opened = (MainFrame) f;
            }
        }
        assertEquals(file, opened.getTV().getController().getModel().file());
        BracketView bv = Windows.find(opened, BracketView.class);
        javax.swing.text.Document brackets = bv.getDocument();
        // Polls every 50 ms for up to 20 seconds until the bracket text has at least two
        // characters, so the check does not read an empty view.
        for (long end = System.currentTimeMillis() + 20000; brackets.getLength() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // Leaves are shown without their own brackets: the tree [S [A] [B]] reads as "[S A B]".
        assertEquals("[S A B]", brackets.getText(0, brackets.getLength()).trim());
    }

    @Test
    public void editLabelOnASelectedNoteOpensItsEditor() throws Exception {
        HierarchicalController control = open();
        TreeView tv = frame.getTV();
        Windows.inQueue(control, () -> control.selectOnly(root(control)));
        Windows.perform(control, tv.getControl().getDocumentAction());
        // the new note follows the mouse until it is dropped on the background
        Windows.mouse(tv, "mouseup", tv.doc.getElementById("model-background"));
        // The note is the model's first annotation, made by the action above.
        Document note = (Document) control.getModel().getAnnotations().get(0);
        // The note is selected alone so Edit Label acts on it rather than on the root.
        Windows.inQueue(control, () -> control.selectOnly(note));

        Windows.perform(control, tv.getControl().getEditLabelAction());

        assertTrue(frame.getCurrentEditor() instanceof EditLabelOverlay);
    }

    @Test
    public void ctrlCAndCtrlVInALabelEditorCarryItsStyledTextAsRtf() throws Exception {
        HierarchicalModel model = Windows.tree("[NP]");
        HierarchicalNode root = model.getRootNodes().get(0);
        SimpleAttributeSet bold = new SimpleAttributeSet();
        StyleConstants.setBold(bold, true);
        root.getContent().setCharacterAttributes(0, root.getContent().getLength(), bold, false);
        frame = Windows.open(model);
        TreeView tv = frame.getTV();
        HierarchicalController control = tv.getController();
        Windows.inQueue(control, () -> control.selectOnly(root));
        Windows.perform(control, tv.getControl().getEditLabelAction());
        RTFEditorPane editor = Windows.find(tv, RTFEditorPane.class);
        // The binding is looked up as the pane holds it: the input map gives the key for Ctrl+C,
        // and the action map gives the action for that key.
        Object copyKey = editor.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
        // the key runs the pane's own RTF copy, not Swing's plain one
        assertEquals("Copy", editor.getActionMap().get(copyKey).getValue(Action.NAME));

        SwingUtilities.invokeAndWait(() -> {
            editor.selectAll();
            // A KEY_PRESSED event dispatched to the pane runs its Ctrl+C binding on the selected
            // label.
            editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                    InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, KeyEvent.CHAR_UNDEFINED));
        });

        Transferable copied = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        // A DataFlavor built from a MIME type with no class given uses InputStream as its
        // representation class, hence the cast below.
        DataFlavor rtf = new DataFlavor("text/rtf", "Rich Text Format");
        assertTrue(copied.isDataFlavorSupported(rtf));
        // ISO-8859-1 maps each byte to one character, so the RTF bytes are read one for one.
        String text = new String(((InputStream) copied.getTransferData(rtf)).readAllBytes(), StandardCharsets.ISO_8859_1);
        // The pattern wants the RTF bold switch before the label and its end after it, for
        // instance "\b NP\b0" or "\b\f0 NP\b0"; on failure the message shows the whole text.
        assertTrue(text, text.matches("(?s).*\\\\b[\\\\a-z0-9]* NP\\\\b0.*"));

        // Ctrl+V pastes exactly the copied text, with its style
        SwingUtilities.invokeAndWait(() -> {
            // The caret at the end makes the paste append, giving "NPNP".
            editor.setCaretPosition(editor.getDocument().getLength());
            editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                    InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, KeyEvent.CHAR_UNDEFINED));
        });
        assertEquals("NPNP", editor.getDocument().getText(0, editor.getDocument().getLength()));
        // Character 3 is the second P of the pasted copy, so the bold came with the paste and not
        // from the original label.
        assertTrue(StyleConstants.isBold(((StyledDocument) editor.getDocument()).getCharacterElement(3).getAttributes()));
    }

    @Test
    public void theStartupDialogIsShownOnlyWhileTheSettingIsOn() throws Exception {
        Main.globalInit();
        Settings.set(Settings.STARTUP_DIAG_KEY, false);
        // main runs on a plain thread and must end within 20 seconds; a thread still alive would
        // mean it is held up.
        Thread quiet = new Thread(() -> Main.main(new String[0]));
        quiet.start();
        quiet.join(20000);
        assertFalse(quiet.isAlive());
        // With the setting off no JOptionPane may be open.
        assertNull(Windows.findDialog(JOptionPane.class));

        Settings.set(Settings.STARTUP_DIAG_KEY, true);
        // With the setting on, main shows the welcome dialog; it runs on its own thread so the
        // test can find and close that dialog and then wait for main to end.
        Thread start = new Thread(() -> Main.main(new String[0]));
        start.start();
        JOptionPane welcome = Windows.waitForDialog(JOptionPane.class);
        assertNotNull(welcome);
        SwingUtilities.invokeAndWait(() -> ((JDialog) SwingUtilities.getWindowAncestor(welcome)).dispose());
        start.join(20000);
        assertFalse(start.isAlive());
    }

    @Test
    public void bugOutOpensTheBugReportWithTheModel() throws Exception {
        HierarchicalController control = open();
        // The model is encoded before the report opens, so the copied details can be searched for
        // this exact text.
        String model = SerialExporter.modelToBase64(control.getModel());
        // Runs the action directly on the event thread, passing no event.
        SwingUtilities.invokeAndWait(() -> control.getAction(BugOutAction.class).actionPerformed(null));

        UIMessagePane report = Windows.waitForDialog(UIMessagePane.class);
        // The copy button is found by its label and clicked, which puts the report's details on
        // the system clipboard.
        for (JButton button : Windows.findAll(report, JButton.class)) {
            if (button.getText().equals(UIMessagePane.COPY_BUTTON_LABEL)) {
                SwingUtilities.invokeAndWait(button::doClick);
            }
        }
        String details = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(report).dispose());
        Windows.settle(control);
        assertTrue(details.contains(model));
    }
}
