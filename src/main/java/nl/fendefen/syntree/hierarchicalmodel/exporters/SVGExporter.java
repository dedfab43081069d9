package nl.fendefen.syntree.hierarchicalmodel.exporters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.batik.dom.util.DOMUtilities;
import org.w3c.dom.Document;

/**
 * Exports svg documents to SVG files.
 *
 */
public class SVGExporter {

    /**
     * Writes the document as UTF-8 with an XML declaration. A file that cannot be written is thrown
     * to the caller, as in {@link ImageExporter}.
     */
    public static void documentToFile(Document doc, File file) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            DOMUtilities.writeDocument(doc, out);
        }
    }
}
