package nl.fendefen.syntree.hierarchicalmodel.exporters;

import java.io.File;
import java.io.FileOutputStream;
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
     * Writes the document as UTF-8 with an XML declaration. Every exception is only printed, as in
     * {@link ImageExporter}.
     */
    public static void documentToFile(Document doc, File file) {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            DOMUtilities.writeDocument(doc, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
