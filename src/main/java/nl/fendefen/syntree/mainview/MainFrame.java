package nl.fendefen.syntree.mainview;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import nl.fendefen.syntree.Main;
import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.bracketstructure.BracketPane;
import nl.fendefen.syntree.bracketstructure.BracketView;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.components.FormatActions;
import nl.fendefen.syntree.mainview.components.NavigatableDialog;
import nl.fendefen.syntree.mainview.components.UIIcons;
import nl.fendefen.syntree.mainview.menus.AnnoEditMenu;
import nl.fendefen.syntree.mainview.menus.AnnotationMenu;
import nl.fendefen.syntree.mainview.menus.EditMenu;
import nl.fendefen.syntree.mainview.menus.FileMenu;
import nl.fendefen.syntree.mainview.menus.FormatMenu;
import nl.fendefen.syntree.mainview.menus.ModelMenu;
import nl.fendefen.syntree.mainview.menus.TreeStyleMenu;
import nl.fendefen.syntree.mainview.toolbars.AnnotationToolBar;
import nl.fendefen.syntree.mainview.toolbars.FileToolBar;
import nl.fendefen.syntree.mainview.toolbars.FormatToolBar;
import nl.fendefen.syntree.mainview.toolbars.ModelToolBar;
import nl.fendefen.syntree.treediagram.TreePane;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * The main frame of the application, holding the toolbars, menus, the tree
 * view and the bracket view.
 */
public class MainFrame extends JFrame implements Observer {
    private static int nWindows = 0;

    /** The TreeView that is connected to this frame. */
    private TreeView tv;
    /** The additional TreeView that is connected to this frame. */
    private TreeView tv2 = null;
    /** The BracketView that is connected to this frame. */
    private BracketView bv;
    /** The controller of the application. */
    private HierarchicalController control;
    /** The switch to enable the extra view. */
    private boolean enableExtraView = false;
    /* Index of the split pane holding the TreeView in the content pane. */
    private int treeViewID = 0;

    /** The editor (e.g. the text editing pane) that is currently in focus. */
    private Editor currentEditor;
    /**
     * Kept so that the one-argument setCurrentEditor can pass it on.
     */
    private FormatToolBar formatToolBar;

    /**
     * Constructor; default closing behaviour is
     * <code>DO_NOTHING_ON_CLOSE</code>.
     * 
     * @param control the controller the MainFrame will be using
     */
    public MainFrame(HierarchicalController control) {
        super("Syntree - 0.8");

        this.control = control;

        setMinimumSize(new Dimension(600, 400));
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setIconImages(Arrays.asList(UIIcons.addImage("icons/syntree_new.png"), UIIcons
                .addImage("icons/syntree-new-new.png")));

        // This replaces the DISPOSE_ON_CLOSE set above, so closing goes only through the listener
        // below, which can cancel it.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                // The save prompt appears only when the setting is on and the model has unsaved
                // changes; otherwise the window closes at once.
                if (Settings.DO_SAVE_NAG && control.getModel().isDirty()) {
                    JOptionPane confirmationPane = new JOptionPane("Do you want to save your model?",
                        JOptionPane.QUESTION_MESSAGE,
                        JOptionPane.YES_NO_CANCEL_OPTION);
                    NavigatableDialog dialog = new NavigatableDialog(MainFrame.this, confirmationPane,
                        "Closing Syntree document");

                    // On NO the window closes without saving. YES saves but leaves the window
                    // open, and CANCEL or any other answer leaves it open too.
                    int ret = (Integer) dialog.getResult();

                    if (ret == JOptionPane.NO_OPTION) {
                        dispose();
                        Main.closeWindow();
                    }
                    else if (ret == JOptionPane.YES_OPTION) {
                        control.fileSave(false);
                    }
                }
                else {
                    dispose();
                    Main.closeWindow();
                }
            }
        });

        // Observing the model keeps the title in step with the file name and the dirty flag; see
        // update.
        control.getModel().addObserver(this);
    }

    /**
     * Reads the accelerator key of the given action; no binding is created.
     *
     * @param act the action to look at
     */
    private void addBinding(Action act) {
        act.getValue(Action.ACCELERATOR_KEY);
    }

    /**
     * Shows extra view if enabled or hides it if disabled.
     */
    private void doExtraView() {
        // This relies on the layout built in initFrame. The split pane sits at index treeViewID of
        // the content pane, its top is a BorderLayout panel, and that panel's CENTER holds the
        // tree pane. Changes there must be mirrored here.
        JSplitPane verticalPane = (JSplitPane) this.getContentPane().getComponent(treeViewID);
        JPanel contentPane = (JPanel) verticalPane.getTopComponent();
        BorderLayout layout = (BorderLayout) contentPane.getLayout();

        if (enableExtraView) {
            JSplitPane horizontalPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            horizontalPane.setResizeWeight(0.5);

            Component tp1 = layout.getLayoutComponent(BorderLayout.CENTER);
            // The existing tree pane is taken out of the panel before it is added to the left half
            // of the new split.
            contentPane.remove(tp1);

            // The second view gets id 1 and its own TreePane on the right.
            tv2 = new TreeView(1, this.control, this);
            tv2.init();
            horizontalPane.add(new TreePane(tv2), JSplitPane.RIGHT);
            horizontalPane.add(tp1, JSplitPane.LEFT);

            contentPane.add(horizontalPane, BorderLayout.CENTER);

            verticalPane.revalidate();
        }
        else {
            // This branch assumes the extra view is showing: CENTER must hold the horizontal split
            // and tv2 must be set. toggleExtraView ensures this by alternating, starting from
            // disabled.
            JSplitPane splitPane = (JSplitPane) layout.getLayoutComponent(BorderLayout.CENTER);
            contentPane.remove(splitPane);

            // The second view is ended and detached from the controller before it is dropped, so
            // it stops receiving updates.
            tv2.end();
            control.removeObserver(tv2);
            tv2 = null;

            // Obtain the left component
            Component tv1 = splitPane.getLeftComponent();
            splitPane.remove(tv1);

            contentPane.add(tv1, BorderLayout.CENTER);

            splitPane = null;

            verticalPane.revalidate();
        }

        // The main tree is re-centred because its available width has changed.
        tv.getModel().setCentered(true);
    }

    /**
     * Initialize the action bindings of the controller's FileActions and the
     * FormatActions.
     */
    private void initActionBindings() {
        for (Action act : FormatActions.getActions())
            addBinding(act);

        for (Action act : control.getFileActions())
            addBinding(act);
    }

    /**
     * Initializes the menu bar with the file, edit, format, model, tree style,
     * annotation and annotation edit menus.
     *
     * @return the MenuBar object
     */
    private JMenuBar initMenus() {
        JMenuBar ret = new JMenuBar();

        ret.add(new FileMenu(control));
        ret.add(new EditMenu(control));
        ret.add(new FormatMenu(control));
        ret.add(new ModelMenu(control));
        ret.add(new TreeStyleMenu(control, tv));
        ret.add(new AnnotationMenu(control, tv));
        ret.add(new AnnoEditMenu(control, tv));

        return ret;
    }

    /**
     * Initializes all toolbars.
     *
     * @return the panel with toolbars
     */
    private JPanel initToolbars() {

        JPanel toolbarPane = new JPanel(new BorderLayout());
        JToolBar ftb = new FileToolBar(control);
        ftb.setFloatable(false);

        // The model toolbar also takes the tree view's own controller, so tv must be set before
        // this runs.
        JToolBar mtb = new ModelToolBar(control, tv.getControl());
        mtb.setFloatable(false);

        toolbarPane.add(ftb, BorderLayout.WEST);
        toolbarPane.add(mtb, BorderLayout.CENTER);

        formatToolBar = new FormatToolBar(control);
        formatToolBar.setFloatable(false);
        toolbarPane.add(formatToolBar, BorderLayout.SOUTH);

        return toolbarPane;
    }

    /**
     * Returns whether the extra view is enabled or disabled.
     *
     * @return True if the extra view is enabled. False otherwise.
     */
    public boolean hasExtraView() {
        return this.enableExtraView;
    }

    /**
     * Shows extra view if enabled or hides it if disabled.
     */
    public MainFrame toggleExtraView() {
        enableExtraView = !enableExtraView;
        doExtraView();
        return this;
    }

    /**
     * Returns the editor pane that is currently in focus.
     *
     * @return the <b>current editor</b> as an <code>Editor</code>
     */
    public Editor getCurrentEditor() {
        return currentEditor;
    }

    /**
     * Gets the tree view attached to the frame.
     *
     * @return Tree view of the frame.
     */
    public TreeView getTV() {
        return tv;
    }

    /**
     * Initializes the frame.
     *
     * @param tv the TreeView to use
     * @param bv the BracketView to use
     */
    public void init(TreeView tv, BracketView bv) {
        // Call this once, after construction. The toolbars and menus read tv, so it must be
        // assigned before initFrame.
        this.tv = tv;
        this.bv = bv;

        initFrame();
    }

    /**
     * Creates the main pane and displays all GUI elements.
     *
     */
    private void initFrame() {
        // Set up the contentpane
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(initToolbars(), BorderLayout.NORTH);

        // determine the size of the active screen
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int width = gd.getDisplayMode().getWidth();
        int height = gd.getDisplayMode().getHeight();
        // The window takes four fifths of the default screen in each direction, dividing first.
        // For example, 1920x1080 gives 1536x864.
        Dimension windowDim = new Dimension((width / 5) * 4, (height / 5) * 4);

        getContentPane().setMinimumSize(windowDim);
        getContentPane().setPreferredSize(windowDim);

        JSplitPane contentPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        // The tree part gets 75% of any extra height and the bracket part gets the rest.
        contentPane.setResizeWeight(0.75);

        JPanel topPanel = new JPanel(new BorderLayout());

        // Insert annotation toolbar left of the tree pane
        JToolBar atb = new AnnotationToolBar(tv.getControl());

        topPanel.add(atb, BorderLayout.WEST);

        topPanel.add(new TreePane(tv), BorderLayout.CENTER);

        contentPane.add(topPanel, JSplitPane.TOP);

        // Without a BracketView the split pane has only its top half.
        if (bv != null) {
            contentPane.add(new BracketPane(bv), JSplitPane.BOTTOM);
        }

        // This records the index the split pane gets when it is appended last (-1), so doExtraView
        // can find it again.
        treeViewID = getContentPane().getComponentCount();
        getContentPane().add(contentPane, BorderLayout.CENTER, -1);

        initActionBindings();
        // The menus are built after the panes because several of them take tv.
        setJMenuBar(initMenus());

        pack();
    }

    /**
     * Sets the current editor (editor pane that has focus) to the given editor.
     *
     * @param newEditor The editor you wish to set as the current editor
     */
    public void setCurrentEditor(Editor newEditor) {
        // Passes the stored format toolbar on; the two-argument form only records the editor.
        setCurrentEditor(newEditor, formatToolBar);
    }

    /**
     * Sets the current editor (editor pane that has focus) to the given editor.
     *
     * @param newEditor The editor you wish to set as the current editor
     * @param toolBar   The FormatToolBar for this editor (unused)
     */
    public void setCurrentEditor(Editor newEditor, FormatToolBar toolBar) {
        currentEditor = newEditor;
    }

    @Override
    public void update(Observable o, Object arg) {
        File file = control.getModel().file();
        String name = "<untitled>";
        boolean dirty = control.getModel().isDirty();

        if (file != null) {
            name = file.getName();
        }

        // The title starts with "*" when the model is dirty, then shows the file name, or
        // "<untitled>" before a file is set.
        setTitle((dirty ? "*" : "") + name + " - Syntree " + "0.8");
    }
}
