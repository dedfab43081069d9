/*
 * Static helpers that write a TreeView's SVG document to PNG, JPEG or PDF files. Each public
 * method builds a transcoder, sets its area of interest from the view's cached bounds and passes
 * it to transcode. transcode installs an error handler, copies the document into a fresh SVG 1.2
 * document and streams the result into the file, so the transcoder reads the copy rather than
 * tv.doc itself.
 */
package nl.fendefen.syntree.hierarchicalmodel.exporters;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nl.fendefen.syntree.treediagram.TreeView;

import org.apache.batik.anim.dom.SVG12DOMImplementation;
import org.apache.batik.anim.dom.SVG12OMDocument;
import org.apache.batik.transcoder.ErrorHandler;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.fop.svg.PDFTranscoder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Exports svg tree views to bitmap and PDF files.
 *
 */
public class ImageExporter {

    /**
     * Creates an SVG 1.2 document, discards its generated root and imports a deep copy of the
     * source root in its place.
     */
    public static Document cloneDoc(Document src) {
        SVG12DOMImplementation impl = (SVG12DOMImplementation) SVG12DOMImplementation.getDOMImplementation();
        SVG12OMDocument newDoc = (SVG12OMDocument) impl.createDocument("http://www.w3.org/2000/svg", "svg", null);
        newDoc.setIsSVG12(true);
        // A DOM document may hold only one document element, so the generated root must go before
        // the imported one can be appended.
        newDoc.removeChild(newDoc.getDocumentElement());
        Node cloned = newDoc.importNode(src.getDocumentElement(), true);
        newDoc.appendChild(cloned);

        return newDoc;
    }

    /**
     * Transcoder errors and warnings are only printed. A fatal error, and a file that cannot be
     * written, are thrown to the caller.
     */
    private static void transcode(Transcoder t, TreeView tv, File file) throws TranscoderException, IOException {
        // Errors and warnings only print their stack trace and let transcoding go on; a fatal
        // error is rethrown and ends the export.
        t.setErrorHandler(new ErrorHandler() {

            @Override
            public void error(TranscoderException ex) throws TranscoderException {
                ex.printStackTrace();
            }

            @Override
            public void fatalError(TranscoderException ex) throws TranscoderException {
                throw ex;
            }

            @Override
            public void warning(TranscoderException ex) throws TranscoderException {
                ex.printStackTrace();
            }
        });
        TranscoderInput ti = new TranscoderInput(cloneDoc(tv.doc));
        // The try-with-resources closes the file stream even when transcode throws.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            TranscoderOutput to = new TranscoderOutput(fos);
            t.transcode(ti, to);
            fos.flush();
        }
    }

    public static void SVGtoPNG(TreeView tv, File file) throws TranscoderException, IOException {
        PNGTranscoder pt = new PNGTranscoder();
        // Each cached bound is cast to int, which truncates: an x of 10.7 becomes 10 and a width
        // of 99.9 becomes 99. No padding is added to the area of interest here.
        Rectangle aoi = new Rectangle((int) tv.getCachedX(), (int) tv.getCachedY(), (int) tv.getCachedWidth(), (int) tv.getCachedHeight());
        pt.addTranscodingHint(PNGTranscoder.KEY_AOI, aoi);
        transcode(pt, tv, file);
    }

    public static void SVGtoJPEG(TreeView tv, File file) throws TranscoderException, IOException {
        JPEGTranscoder jt = new JPEGTranscoder();
        Rectangle aoi = new Rectangle((int) tv.getCachedX(), (int) tv.getCachedY(), (int) tv.getCachedWidth(), (int) tv.getCachedHeight());
        jt.addTranscodingHint(JPEGTranscoder.KEY_AOI, aoi);
        transcode(jt, tv, file);
    }

    public static void SVGtoPDF(TreeView tv, File file) throws TranscoderException, IOException {
        PDFTranscoder pt = new PDFTranscoder();
        Rectangle aoi = new Rectangle((int) tv.getCachedX(), (int) tv.getCachedY(), (int) tv.getCachedWidth(), (int) tv.getCachedHeight());
        pt.addTranscodingHint(PDFTranscoder.KEY_AOI, aoi);
        transcode(pt, tv, file);
    }
}
