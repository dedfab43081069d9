/*
 * Stand-in for the third-party AdvancedRTFEditorKit, which no package registry serves. It hands on
 * to the JDK's RTF kit and adds only what this program calls: writing RTF to a character stream,
 * reading back exactly the text that was written, and creating AdvancedRTFDocument instances.
 */
package rtf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

public class AdvancedRTFEditorKit extends RTFEditorKit {

    /**
     * The JDK refuses character streams for RTF; its byte-stream writer emits 7-bit ASCII with
     * escapes, so the bytes are handed on to the writer unchanged.
     */
    @Override
    public void write(Writer out, Document doc, int pos, int len) throws IOException, BadLocationException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(bytes, doc, pos, len);
        out.write(bytes.toString(StandardCharsets.ISO_8859_1));
    }

    /**
     * The JDK's writer ends the text with a paragraph break, and its reader appends that break to
     * the document; it is taken off again, so a paste inserts exactly the copied text.
     */
    @Override
    public void read(InputStream in, Document doc, int pos) throws IOException, BadLocationException {
        int before = doc.getLength();
        super.read(in, doc, pos);
        int end = doc.getLength();
        if (end > before && doc.getText(end - 1, 1).equals("\n")) {
            doc.remove(end - 1, 1);
        }
    }

    @Override
    public Document createDefaultDocument() {
        return new AdvancedRTFDocument();
    }
}
