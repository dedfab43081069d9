/*
 * Prints the model through the controller's filePrint, from whichever button or menu item is bound
 * to this action.
 */
package nl.fendefen.syntree.hierarchicalmodel.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.mainview.components.UIIcons;

/**
 * Extends AbstractAction directly: it ignores selection changes and calls filePrint immediately,
 * not through invokeLater.
 */
public class PrintModelAction extends AbstractAction
{
    /**
     * The only field; the constructor sets it once and each print request uses it.
     */
    private HierarchicalController controller;

    public PrintModelAction(HierarchicalController controller)
    {
        this.controller = controller;
        this.putValue(NAME, "Print");
        this.putValue(LARGE_ICON_KEY, UIIcons.addImageIcon("icons/lc_print.png"));
        this.putValue(SHORT_DESCRIPTION, "Print model");
        // Nothing disables it later, since it registers as an observer of nothing.
        this.setEnabled(true);
    }

    public void actionPerformed(ActionEvent e)
    {
        controller.filePrint();
    }

}
