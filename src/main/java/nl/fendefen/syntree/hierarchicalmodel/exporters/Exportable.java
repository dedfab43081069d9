package nl.fendefen.syntree.hierarchicalmodel.exporters;

import java.io.IOException;

/**
 * Exportable interface for all classes that implement export steps. A call to
 * these three methods, in the specified order, will export the component.
 * Export can be aborted at any point, but errors should be handled by
 * aborting the process. An appropriate message should be given when aborting.
 */
public interface Exportable {

    /**
     * Prepares the component for export. This either handles the setup
     * processes that are necessary before a component can be exported, or
     * opens a dialog that does this for the user. This dialog can be a do not
     * show again dialog in case the default settings have not been modified.
     */
    public void beginExport();

    /**
     * This method exports the actual content of the component to the selected
     * output medium (file, stream, printer).
     * @throws java.io.IOException Thrown if an IO exception occurs during
     * export.
     */
    public void export() throws IOException;

    /**
     * Cleans up all necessary resources, and possibly opens a final dialog
     * depending on the success or failure of the export.
     */
    public void endExport();
}
