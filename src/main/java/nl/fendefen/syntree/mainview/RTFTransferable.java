/*
 * Clipboard payload carrying one piece of content in two forms: RTF, served as a byte stream, and
 * plain text, served as a String. Flavors are matched by MIME type only, so charset and other
 * parameters are ignored.
 */
package nl.fendefen.syntree.mainview;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class RTFTransferable implements Transferable {
    private String RTFData = null;
    private String plainData = null;

    private final DataFlavor flavor
             = new DataFlavor("text/rtf; charset=ISO-8859-1", "Rich Text Format");

    public RTFTransferable(String RTFString, String plainString) {
        RTFData = RTFString;
        plainData = plainString;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
            IOException {
        // RTF is returned as an InputStream over String.getBytes() in the platform default
        // encoding. Any flavor other than the RTF or string MIME type throws
        // UnsupportedFlavorException.
        if (flavor.isMimeTypeEqual(this.flavor))
            return new ByteArrayInputStream(RTFData.getBytes());
        else
        if (flavor.isMimeTypeEqual(DataFlavor.stringFlavor))
            return plainData;
        else
            throw new UnsupportedFlavorException(flavor);
    }

    /**
     * A new array is built on each call, listing RTF first and then plain text.
     */
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] flavors = {
            flavor,
            DataFlavor.stringFlavor
        };

        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return (this.flavor.isMimeTypeEqual(flavor)) ||
               (flavor.isMimeTypeEqual(DataFlavor.stringFlavor));
    }
}
