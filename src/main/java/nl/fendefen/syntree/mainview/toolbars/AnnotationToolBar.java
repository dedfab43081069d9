package nl.fendefen.syntree.mainview.toolbars;

import java.util.Collection;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import nl.fendefen.syntree.mainview.components.UIToolbarButton;
import nl.fendefen.syntree.treediagram.TreeControl;

/**
 * Vertical tool bar holding one button per annotation action of the tree control, in the order
 * that control returns them.
 */
public class AnnotationToolBar extends JToolBar {
    //Tree control.
    private TreeControl treeControl;

    /**
     * Creates a new vertical tool bar with the annotation actions
     * of the given tree control.
     */
    public AnnotationToolBar(TreeControl treeControl) {
        super();

        // Must be assigned before initButtons, which reads it; a null control makes initButtons
        // throw a NullPointerException.
        this.treeControl = treeControl;

        initButtons();
        // Applied after the buttons are added, so the bar ends up vertical whatever its default
        // orientation.
        setOrientation(SwingConstants.VERTICAL);
    }

    /**
     * Adds an entire collection of actions to the toolbar.
     * Every action will be given a button.
     * @param col   The collection of actions to add.
     */
    private void addAll(Collection<Action> col)
    {
        for (Action act : col)
        {
            JButton btn = new UIToolbarButton(act);
            add(btn);
        }
    }

    /**
     * Initialise all the buttons of the toolbar.
     * This method adds a button for every action in the
     * TreeControl's toolbar annotation collection.
     */
    private void initButtons()
    {
        addAll(treeControl.getToolbarAnnotationActions());
    }
}
