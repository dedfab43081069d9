/*
 * Stand-in for the third-party AdvancedRTFEditorKit, which no package registry serves. It hands on
 * to the JDK's RTF kit and adds only what this program calls: writing RTF to a character stream and
 * creating AdvancedRTFDocument instances.
 */
package rtf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

    @Override
    public Document createDefaultDocument() {
        return new AdvancedRTFDocument();
    }
}
