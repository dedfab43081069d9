package nl.fendefen.syntree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.util.XMLConstants;
import org.w3c.dom.Element;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.EventTarget;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalClipboard;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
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

    /** Builds a model holding the tree written in bracket notation, e.g. "[S [A [x]] [B]]". */
    public static HierarchicalModel tree(String brackets) {
        Main.globalInit();
        HierarchicalModel model = new HierarchicalModel();
        Matcher tokens = Pattern.compile("\\[|\\]|[^\\[\\]\\s]+").matcher(brackets);
        tokens.find();
        model.addTree(node(model, tokens));
        return model;
    }

    /** Reads the node whose opening bracket the matcher stands on, up to its closing bracket. */
    private static HierarchicalNode node(HierarchicalModel model, Matcher tokens) {
        tokens.find();
        boolean labelled = !tokens.group().matches("[\\[\\]]");
        HierarchicalNode node = labelled ? new HierarchicalNode(model, tokens.group()) : new HierarchicalNode(model);
        if (labelled) {
            tokens.find();
        }
        while (tokens.group().equals("[")) {
            node.addChild(node(model, tokens));
            tokens.find();
        }
        return node;
    }

    /** Opens a window on the given model. */
    public static MainFrame open(HierarchicalModel model) throws Exception {
        return open(model, new HierarchicalClipboard());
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
        List<MainFrame> frames = findAllFrames();
        MainFrame frame = frames.get(frames.size() - 1);
        TreeView tv = frame.getTV();
        long end = System.currentTimeMillis() + 30000;
        while ((tv.getController().getUpdateManager() == null || tv.getDrawables().isEmpty())
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        settle(tv.getController());
        return frame;
    }

    /** The program's windows that are open, in the order they were opened. */
    public static List<MainFrame> findAllFrames() {
        List<MainFrame> frames = new ArrayList<MainFrame>();
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame && f.isDisplayable()) {
                frames.add((MainFrame) f);
            }
        }
        return frames;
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

    /** Sends a DOM mouse event of the given type to the element, as a click in the view does. */
    public static void mouse(TreeView tv, String type, Element target) throws Exception {
        mouse(tv, type, target, 0, 0);
    }

    /** Sends a DOM mouse event at the given point of the canvas to the element. */
    public static void mouse(TreeView tv, String type, Element target, int x, int y) throws Exception {
        inQueue(tv.getController(), () -> {
            DOMMouseEvent event = (DOMMouseEvent) ((DocumentEvent) tv.doc).createEvent("MouseEvents");
            event.initMouseEventNS(XMLConstants.XML_EVENTS_NAMESPACE_URI, type, true, true, null, 1,
                    x, y, x, y, (short) 0, null, "");
            ((EventTarget) target).dispatchEvent(event);
        });
    }

    /** Starts the action as a menu item would, without waiting: it may ask a question first. */
    public static void start(Action action) throws Exception {
        SwingUtilities.invokeAndWait(() -> action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, "")));
    }

    /** Answers the question that a dialog asks with the given option, as a click on its button does. */
    public static void answer(Object option) throws Exception {
        JOptionPane question = waitForDialog(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> question.setValue(option));
    }

    /** Waits for a shown dialog holding a component of the given type, and returns that component. */
    public static <T extends Component> T waitForDialog(Class<T> type) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        T found = findDialog(type);
        while (found == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            found = findDialog(type);
        }
        return found;
    }

    /** Waits for a shown window of the given type, and returns it. */
    public static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
        }
        return null;
    }

    /** Picks the colour in the colour dialog that is shown, as a user does, and presses OK. */
    public static void chooseColour(HierarchicalController control, Color colour) throws Exception {
        JColorChooser chooser = waitForDialog(JColorChooser.class);
        SwingUtilities.invokeAndWait(() -> chooser.setColor(colour));
        click(control, SwingUtilities.getWindowAncestor(chooser), "OK");
    }

    /** Returns a component of the given type in a shown dialog, or null. */
    public static <T extends Component> T findDialog(Class<T> type) {
        for (Window w : Window.getWindows()) {
            List<T> found = (w instanceof Dialog && w.isShowing()) ? findAll(w, type) : new ArrayList<T>();
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    /** Finds the first component of the given type in the container, depth first. */
    public static <T extends Component> T find(Container container, Class<T> type) {
        List<T> found = findAll(container, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Finds the components of the given type in the container, depth first. */
    public static <T extends Component> List<T> findAll(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(findAll((Container) c, type));
            }
        }
        return found;
    }

    /** The components of the given type in the container and in its drop-down menus, which show only when opened. */
    public static <T extends Component> List<T> findWithMenus(Container container, Class<T> type) {
        List<T> found = findAll(container, type);
        for (JMenu menu : findAll(container, JMenu.class)) {
            found.addAll(findAll(menu.getPopupMenu(), type));
        }
        return found;
    }

    /** Clicks the button or menu item with the given text or tooltip, and waits for its effect. */
    public static void click(HierarchicalController control, Container container, String label) throws Exception {
        AbstractButton found = null;
        for (AbstractButton button : findWithMenus(container, AbstractButton.class)) {
            if (label.equals(button.getText()) || label.equals(button.getToolTipText())) {
                found = button;
            }
        }
        if (found == null) {
            throw new AssertionError("no button " + label);
        }
        AbstractButton button = found;
        SwingUtilities.invokeAndWait(button::doClick);
        settle(control);
    }

    /** Writes the tree in bracket notation, e.g. "[S [NP] [VP]]", from the model. */
    public static String brackets(HierarchicalNode node) throws Exception {
        StringBuilder b = new StringBuilder("[").append(node.getContent().getText(0, node.getContent().getLength()).trim());
        for (HierarchicalNode child : node.getChildren()) {
            b.append(b.length() > 1 ? " " : "").append(brackets(child));
        }
        return b.append(']').toString();
    }

    /** Writes the element and everything in it as SVG text. */
    public static String describe(Element element) {
        StringWriter out = new StringWriter();
        try {
            DOMUtilities.writeNode(element, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toString();
    }

    /** Counts the dark pixels of the picture, where labels and branches are drawn. */
    public static int darkPixels(BufferedImage picture) {
        int dark = 0;
        for (int x = 0; picture != null && x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                Color c = new Color(picture.getRGB(x, y));
                dark += (c.getRed() < 160 && c.getGreen() < 160 && c.getBlue() < 160) ? 1 : 0;
            }
        }
        return dark;
    }

    /** Waits until the update queue and the event queue have run what was queued. */
    public static void settle(HierarchicalController control) throws Exception {
        for (int i = 0; i < 3; i++) {
            control.getUpdateManager().getUpdateRunnableQueue().invokeAndWait(() -> { });
            SwingUtilities.invokeAndWait(() -> { });
        }
    }
}
