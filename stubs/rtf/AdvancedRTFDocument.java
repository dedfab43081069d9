/*
 * Stand-in for the third-party AdvancedRTFDocument, which no package registry serves: a plain
 * styled document. It is serialised into tree files, so its serialVersionUID is fixed.
 */
package rtf;

import javax.swing.text.DefaultStyledDocument;

public class AdvancedRTFDocument extends DefaultStyledDocument {
    private static final long serialVersionUID = 1L;
}
