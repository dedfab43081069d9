/*
 * Drives the File menu of a running window and checks what each action leaves behind. Before each
 * test a window opens on the tree [S [NP] [VP]] with a bold NP label, so saving and reopening can
 * be checked for styled text. After each test every MainFrame is disposed. The tests work through
 * the controller's actions and answer the dialogs those actions raise, changing Swing components
 * on the event thread. The last test closes windows until the program would exit, with exit
 * refused, and then checks the settings stored on the way.
 */
package nl.fendefen.syntree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import com.migcomponents.migbase64.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.actions.ClearModelAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.NewModelAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.OpenModelAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.SaveModelAction;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Line;
import nl.fendefen.syntree.hierarchicalmodel.exporters.SerialExporter;
import nl.fendefen.syntree.mainview.MainFrame;
import nl.fendefen.syntree.mainview.components.UIMessagePane;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * The File menu: saving and opening tree files, clearing, new windows and closing the last one.
 */
public class FileTest {

    /**
     * Window opened before each test; control is the controller of its tree view.
     */
    private MainFrame frame;
    private HierarchicalController control;

    @Before
    public void open() throws Exception {
        HierarchicalModel model = Windows.tree("[S [NP] [VP]]");
        HierarchicalNode np = model.getRootNodes().get(0).getChildren().get(0);
        SimpleAttributeSet bold = new SimpleAttributeSet();
        StyleConstants.setBold(bold, true);
        // replace is false, so bold is merged into the label's existing attributes over its whole
        // length.
        np.getContent().setCharacterAttributes(0, np.getContent().getLength(), bold, false);
        frame = Windows.open(model);
        control = frame.getTV().getController();
    }

    @After
    public void close() {
        // Every MainFrame is disposed, not only frame, so windows a test opened itself, such as
        // the second window for Open or the one from New, are closed too.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame) {
                f.dispose();
            }
        }
    }

    /** Runs File > Open and picks the file in the file chooser. */
    private void chooseFile(HierarchicalController in, File file) throws Exception {
        Windows.start(in.getAction(OpenModelAction.class));
        JFileChooser chooser = Windows.waitForDialog(JFileChooser.class);
        // The chooser is set and approved inside invokeAndWait, as Swing components are changed on
        // the event thread.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    @Test
    public void saveThenOpenKeepsTreesLabelsAnnotationsAndViewSettings() throws Exception {
        TreeView tv = frame.getTV();
        // The root is selected alone so the new line starts from it.
        Windows.inQueue(control, () -> control.selectOnly(control.getModel().getRootNodes().get(0)));
        Windows.perform(control, tv.getControl().getLineAction());
        // The mouseup on the background ends the line's placing there, with no node to anchor to.
        Windows.mouse(tv, "mouseup", tv.doc.getElementById("model-background"));
        // A view setting changed here must come back from the file in the other window.
        Windows.inQueue(control, () -> tv.setSetting("tv-branch-type", Settings.BranchType.DENDROGRAM));
        File file = File.createTempFile("tree", ".syn");
        // Giving the model its file lets Save write there with no chooser to answer.
        control.getModel().file(file);
        Windows.perform(control, control.getAction(SaveModelAction.class));

        // The file is opened in a second window, so nothing is read back from the first window's
        // memory.
        MainFrame other = Windows.open();
        HierarchicalController opened = other.getTV().getController();
        chooseFile(opened, file);
        Windows.settle(opened);

        HierarchicalModel model = opened.getModel();
        assertEquals(file, model.file());
        assertEquals("[S [NP] [VP]]", Windows.brackets(model.getRootNodes().get(0)));
        HierarchicalNode np = model.getRootNodes().get(0).getChildren().get(0);
        // Character 0 of NP must still be bold, so the label's styles went through the file.
        assertTrue(StyleConstants.isBold(np.getContent().getCharacterElement(0).getAttributes()));
        assertTrue(model.getAnnotations().get(0) instanceof Line);
        assertEquals(Settings.BranchType.DENDROGRAM, other.getTV().getSetting("tv-branch-type"));
        assertTrue(other.getTitle().contains(file.getName()));
    }

    @Test
    public void aFileThatIsNoTreeFileLeavesTheModelAlone() throws Exception {
        File file = File.createTempFile("notes", ".syn");
        Files.write(file.toPath(), "just some words".getBytes());
        HierarchicalModel before = control.getModel();

        chooseFile(control, file);
        // the file cannot be read as a tree: the bug report tells so
        UIMessagePane report = Windows.waitForDialog(UIMessagePane.class);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(report).dispose());
        Windows.settle(control);

        // assertSame: the failed read must not put even a new model in place.
        assertSame(before, control.getModel());
        assertEquals("[S [NP] [VP]]", Windows.brackets(control.getModel().getRootNodes().get(0)));

        // a file of other objects than a tree's is not read
        ByteArrayOutputStream other = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(other)) {
            out.writeObject(file);
        }
        // base64ToModel returns null for a stream that holds a File instead of a tree; the bytes
        // are encoded first because the method takes Base64 text.
        assertNull(SerialExporter.base64ToModel(Base64.encodeToString(other.toByteArray(), false).getBytes()));
    }

    @Test
    public void aSaveThatCannotBeWrittenIsReportedAndLeavesTheTreesUnsaved() throws Exception {
        // Marked unsaved so the outcome can be told apart: after the failed write the model must
        // still be dirty.
        control.getModel().setDirty(true);
        // a folder cannot be written as a file
        control.getModel().file(Files.createTempDirectory("tree").toFile());

        Windows.start(control.getAction(SaveModelAction.class));
        UIMessagePane report = Windows.waitForDialog(UIMessagePane.class);
        assertNotNull(report);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(report).dispose());
        Windows.settle(control);

        assertTrue(control.getModel().isDirty());
    }

    @Test
    public void clearModelLeavesOneFreshTree() throws Exception {
        // saving first, but cancelled in the file chooser: the trees stay
        Windows.start(control.getAction(ClearModelAction.class));
        // YES answers the question whether to save first, which leads to the file chooser.
        Windows.answer(JOptionPane.YES_OPTION);
        JFileChooser chooser = Windows.waitForDialog(JFileChooser.class);
        SwingUtilities.invokeAndWait(chooser::cancelSelection);
        Windows.settle(control);
        assertEquals("[S [NP] [VP]]", Windows.brackets(control.getModel().getRootNodes().get(0)));

        Windows.start(control.getAction(ClearModelAction.class));
        Windows.answer(JOptionPane.NO_OPTION);  // do not save first
        Windows.settle(control);

        assertEquals(1, control.getModel().getRootNodes().size());
        // "[[] []]" is one root with two empty children and no labels.
        assertEquals("[[] []]", Windows.brackets(control.getModel().getRootNodes().get(0)));
    }

    @Test
    public void newOpensAWindowThatSharesTheTreeClipboard() throws Exception {
        // Counted before New, so the frame count must grow by exactly one.
        int windows = Windows.findAllFrames().size();
        Windows.perform(control, control.getAction(NewModelAction.class));

        assertEquals(windows + 1, Windows.findAllFrames().size());
        MainFrame added = Windows.findAllFrames().get(windows);
        assertNotSame(control.getModel(), added.getTV().getController().getModel());
        // Both windows share one clipboard object while each has its own model.
        assertSame(control.getSelectionManager().getClipboard(),
                added.getTV().getController().getSelectionManager().getClipboard());
    }

    @Test
    public void closingTheLastWindowSavesTheSettings() throws Exception {
        // A colour set only now, so finding it after a reload shows that it was saved at exit.
        Settings.set(Settings.SELECTED_COLOUR_KEY, java.awt.Color.MAGENTA);
        // Every permission is allowed except exit: checkExit throws, so System.exit cannot end the
        // test run.
        SecurityManager exitRefused = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitRefused);
        // With the save nag off no dialog asks about unsaved trees, so each close goes straight
        // on.
        Settings.DO_SAVE_NAG = false;
        boolean exited = false;
        try {
            // every window that the tests opened counts; close until the program would exit
            for (int i = 0; i < 1000 && !exited; i++) {
                try {
                    // invokeAndWait wraps anything thrown on the event thread in an
                    // InvocationTargetException; a SecurityException as its cause means the close
                    // reached System.exit, while other causes let the loop go on.
                    SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
                } catch (InvocationTargetException e) {
                    exited = e.getCause() instanceof SecurityException;
                }
            }
        } finally {
            // Restored in finally, so a failing test does not leave exit blocked or the nag off
            // for later tests.
            System.setSecurityManager(null);
            Settings.DO_SAVE_NAG = true;
        }
        assertTrue(exited);

        // Cyan is set only in memory; init rereads the stored settings, so magenta comes back only
        // if closing saved it.
        Settings.set(Settings.SELECTED_COLOUR_KEY, java.awt.Color.CYAN);
        Settings.init();
        assertEquals(java.awt.Color.MAGENTA, Settings.get(Settings.SELECTED_COLOUR_KEY));
        Settings.purge();
    }
}
