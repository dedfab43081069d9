/*
 * Exports one shared tree window to every supported file format and checks each result by its
 * leading signature bytes or text markers, not by its full content. The frame, tree view and
 * temporary directory are built once before all tests and shared by them. dialogProperties
 * supplies the size settings the exporters read, export writes through an ExportFileType and reads
 * the bytes back, and text turns those bytes into a string with one char per byte for searching.
 * The EMF output is also rendered back into an image, the dump-button helpers are checked on a
 * good path and an unwritable one, the export dialog is driven on the event thread, and printing
 * goes to an in-memory PostScript stream.
 */
package nl.fendefen.syntree.mainview.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.print.StreamPrintServiceFactory;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.freehep.graphicsbase.util.export.ExportFileType;
import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFRenderer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nl.fendefen.syntree.Main;
import nl.fendefen.syntree.Windows;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ImageExporter;
import nl.fendefen.syntree.hierarchicalmodel.exporters.SVGExporter;
import nl.fendefen.syntree.hierarchicalmodel.exporters.freehep.graphicsio.emf.BatikEMFExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.rastergraphics.BatikJPEGExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.rastergraphics.BatikPNGExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.rastergraphics.BatikTIFFExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.vectorgraphics.BatikAbstractPSExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.vectorgraphics.BatikEPSExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.vectorgraphics.BatikPDFExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.vectorgraphics.BatikPSExportFileType;
import nl.fendefen.syntree.mainview.MainFrame;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * Every export format, the dump button's exporters and printing, on a tree view built as
 * Main.addWindow builds it.
 */
public class ExportTest {

    private static MainFrame frame;
    private static TreeView tv;
    /**
     * Every export writes into this one directory, and files are named by type, so tests of the
     * same format overwrite the same file.
     */
    private static File dir;

    @BeforeClass
    public static void openWindow() throws Exception {
        // The model comes from the bracket notation, so the first child of the single root is NP.
        HierarchicalModel model = Windows.tree("[S [NP] [VP]]");
        HierarchicalNode np = model.getRootNodes().get(0).getChildren().get(0);
        // The family is applied over the label's whole length, from 0 to getLength(); passing
        // false merges it into the existing character attributes rather than replacing the other
        // styling.
        SimpleAttributeSet installedFont = new SimpleAttributeSet();
        StyleConstants.setFontFamily(installedFont, "DejaVu Sans");
        np.getContent().setCharacterAttributes(0, np.getContent().getLength(), installedFont, false);
        // The window opens only after the font change, so the first drawing of the tree already
        // uses it.
        frame = Windows.open(model);
        tv = frame.getTV();
        dir = Files.createTempDirectory("export").toFile();
    }

    @AfterClass
    public static void closeWindow() {
        // The frame is released once all tests have run, since every test shares it.
        frame.dispose();
    }

    /** The properties the export dialog fills in before it exports. */
    private static Properties dialogProperties() {
        Properties props = new Properties();
        // Position and size are rounded up with Math.ceil so the exported area is never smaller
        // than the drawing; a cached width of 120.4 becomes "121".
        props.setProperty("size-x", "" + (int) Math.ceil(tv.getCachedX()));
        props.setProperty("size-y", "" + (int) Math.ceil(tv.getCachedY()));
        props.setProperty("size-w", "" + (int) Math.ceil(tv.getCachedWidth()));
        props.setProperty("size-h", "" + (int) Math.ceil(tv.getCachedHeight()));
        // Unlike the size-* entries, this value is truncated by the int cast, so a width of 120.4
        // and a height of 80.9 are written as "120, 80".
        props.setProperty(BatikAbstractExportFileType.class.getName() + ".ImageSize",
                (int) tv.getCachedWidth() + ", " + (int) tv.getCachedHeight());
        return props;
    }

    private static byte[] export(ExportFileType type, Properties props) throws Exception {
        // The file takes the type's first listed extension, so the PDF exporter writes tree.pdf
        // and a second PDF export overwrites it.
        File file = new File(dir, "tree." + type.getExtensions()[0]);
        // try-with-resources closes the stream before the file is read back, so every byte the
        // exporter wrote is on disk when readAllBytes runs.
        try (FileOutputStream out = new FileOutputStream(file)) {
            type.exportToFile(out, tv, frame, props, "test");
        }
        return Files.readAllBytes(file.toPath());
    }

    private static void assertStartsWith(byte[] data, int... signature) {
        // The length must be strictly greater than the signature, so output that is only the
        // header still fails.
        assertTrue("file is empty", data.length > signature.length);
        for (int i = 0; i < signature.length; i++) {
            // Java bytes are signed, so masking with 0xff lifts a byte such as 0x89 from -119 to
            // 137 before it is compared with the int signature.
            assertEquals("byte " + i, signature[i], data[i] & 0xff);
        }
    }

    private static String text(byte[] data) {
        // ISO-8859-1 maps each byte to exactly one char, so binary output survives intact and
        // string offsets equal byte offsets, which the EMF check at offsets 40 to 44 relies on.
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void png() throws Exception {
        // A PNG file begins with the byte 0x89 followed by the letters PNG.
        assertStartsWith(export(new BatikPNGExportFileType(), dialogProperties()), 0x89, 'P', 'N', 'G');
    }

    @Test
    public void jpeg() throws Exception {
        // JPEG data opens with the start-of-image marker 0xFF 0xD8, followed by the 0xFF that
        // begins the next marker.
        assertStartsWith(export(new BatikJPEGExportFileType(), dialogProperties()), 0xff, 0xd8, 0xff);
    }

    @Test
    public void tiff() throws Exception {
        byte[] tiff = export(new BatikTIFFExportFileType(), dialogProperties());
        // A TIFF header is either little-endian "II*\0" or big-endian "MM\0*", and both byte
        // orders are accepted.
        assertTrue(text(tiff).startsWith("II*\0") || text(tiff).startsWith("MM\0*"));
    }

    @Test
    public void pdf() throws Exception {
        assertTrue(text(export(new BatikPDFExportFileType(), dialogProperties())).startsWith("%PDF-"));
    }

    @Test
    public void pdfWithEmbeddedFontsHoldsAFontFile() throws Exception {
        Properties props = dialogProperties();
        // The embed flag is added on top of the dialog's size properties; the other tests leave it
        // unset.
        props.setProperty(BatikPDFExportFileType.PDF_EMBED_FONTS, "true");
        String pdf = text(export(new BatikPDFExportFileType(), props));
        // In PDF, /FontFile2 is the key under which an embedded TrueType font program is stored.
        assertTrue(pdf.contains("/FontFile2"));
    }

    @Test
    public void textAsShapesInPdfAndPostScript() throws Exception {
        Properties props = dialogProperties();
        props.setProperty(BatikPDFExportFileType.PDF_TEXT_AS_SHAPES, "true");
        // Both keys go into one Properties object, which is passed to the PDF, PS and EPS exports
        // alike.
        props.setProperty(BatikAbstractPSExportFileType.PS_TEXT_AS_SHAPES, "true");
        String pdf = text(export(new BatikPDFExportFileType(), props));
        String ps = text(export(new BatikPSExportFileType(), props));
        String eps = text(export(new BatikEPSExportFileType(), props));
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(ps.startsWith("%!PS") && eps.startsWith("%!PS"));
        // the labels are drawn as outlines, which the straight branches do not need
        assertTrue(pageContent(pdf).contains(" c\n"));
        assertTrue(ps.contains(" QT\n") && eps.contains(" QT\n"));
    }

    /** The PDF's streams, inflated. */
    private static String pageContent(String pdf) throws Exception {
        StringBuilder content = new StringBuilder();
        // The non-greedy match with DOTALL takes each stream body separately, even where it spans
        // several lines, from the "stream" keyword up to the nearest "endstream".
        Matcher streams = Pattern.compile("stream\r?\n(.*?)endstream", Pattern.DOTALL).matcher(pdf);
        while (streams.find()) {
            // Each stream gets its own Inflater, since a single Inflater reads only one compressed
            // stream.
            Inflater inflater = new Inflater();
            inflater.setInput(streams.group(1).getBytes(StandardCharsets.ISO_8859_1));
            // At most 1 MiB of each inflated stream is kept; inflate returns how many bytes it
            // wrote, and only those are turned into text.
            byte[] out = new byte[1 << 20];
            content.append(new String(out, 0, inflater.inflate(out), StandardCharsets.ISO_8859_1));
        }
        return content.toString();
    }

    @Test
    public void postScript() throws Exception {
        assertTrue(text(export(new BatikPSExportFileType(), dialogProperties())).startsWith("%!PS"));
    }

    @Test
    public void encapsulatedPostScript() throws Exception {
        Properties props = dialogProperties();
        // Font embedding is switched off for this EPS export; the check is only for the PostScript
        // header and the EPSF marker.
        props.setProperty(BatikAbstractPSExportFileType.PS_EMBED_FONTS, "false");
        String eps = text(export(new BatikEPSExportFileType(), props));
        assertTrue(eps.startsWith("%!PS") && eps.contains("EPSF"));
    }

    @Test
    public void emfDrawsTheTreeInsideItsFrame() throws Exception {
        byte[] emf = export(new BatikEMFExportFileType(), dialogProperties());
        // An EMF file starts with its header record, whose type is 1, stored as a little-endian
        // 32-bit value.
        assertStartsWith(emf, 1, 0, 0, 0);
        // The header record holds the signature " EMF" in bytes 40 to 43, which text() lets
        // substring read directly.
        assertEquals(" EMF", text(emf).substring(40, 44));

        EMFRenderer renderer = new EMFRenderer(new EMFInputStream(new ByteArrayInputStream(emf)));
        // The picture takes the size the renderer reports for the EMF frame, so anything drawn
        // outside that frame is not counted.
        BufferedImage picture = new BufferedImage(renderer.getSize().width, renderer.getSize().height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        // The background is filled white first, so only pixels the renderer paints can count as
        // dark.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        renderer.paint(g);
        g.dispose();
        // The rendered picture is saved next to the exports so it can be looked at by eye; the
        // assertion uses only the in-memory image.
        ImageIO.write(picture, "png", new File(dir, "emf.png"));
        // The count returned by Windows.darkPixels must exceed 100 to show that the tree was
        // actually drawn.
        assertTrue(Windows.darkPixels(picture) > 100);
    }

    @Test
    public void dumpButtonWritesSvgPngJpegAndPdf() throws Exception {
        File svg = new File(dir, "dump.svg");
        File png = new File(dir, "dump.png");
        File jpeg = new File(dir, "dump.jpg");
        File pdf = new File(dir, "dump.pdf");
        // These are the four calls the dump button makes: the SVG document is written as it is,
        // and the PNG, JPEG and PDF files are made from the tree view.
        SVGExporter.documentToFile(tv.doc, svg);
        ImageExporter.SVGtoPNG(tv, png);
        ImageExporter.SVGtoJPEG(tv, jpeg);
        ImageExporter.SVGtoPDF(tv, pdf);
        String svgText = new String(Files.readAllBytes(svg.toPath()), StandardCharsets.UTF_8);
        // The SVG is read back as UTF-8 and must start with the XML declaration and contain an svg
        // element.
        assertTrue(svgText.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") && svgText.contains("<svg"));
        assertStartsWith(Files.readAllBytes(png.toPath()), 0x89, 'P', 'N', 'G');
        assertStartsWith(Files.readAllBytes(jpeg.toPath()), 0xff, 0xd8, 0xff);
        assertTrue(text(Files.readAllBytes(pdf.toPath())).startsWith("%PDF-"));
        // a file that cannot be written is not taken for a dump
        File missing = new File(dir, "missing");
        assertThrows(IOException.class, () -> SVGExporter.documentToFile(tv.doc, new File(missing, "dump.svg")));
        assertThrows(IOException.class, () -> ImageExporter.SVGtoPNG(tv, new File(missing, "dump.png")));
    }

    @Test
    public void dialogOffersEveryTypeAndTheFileNameFollowsTheChosenType() throws Exception {
        // The dialog is built and driven on the event dispatch thread, and invokeAndWait holds the
        // test until the whole block has run.
        SwingUtilities.invokeAndWait(() -> {
            UIExportDialog dialog = new UIExportDialog();
            // Seven entries in the type list are ExportFileType instances; presetTypes skips any
            // entry of another kind.
            assertEquals(7, presetTypes(dialog));
            dialog.presetOptionsPanel.showExportPresetOptionsPanel();
            // The name is given without an extension; the dialog adds one that matches the
            // selected type.
            dialog.suggestFileName("tree");
            dialog.filePath.setText(dir.getPath());
            // The loop selects each TIFF type in the list, so with a single TIFF entry it ends
            // with TIFF selected.
            for (Object type : dialog.presetOptionsPanel.getExportFileTypeList()) {
                if (type instanceof BatikTIFFExportFileType) {
                    dialog.presetOptionsPanel.setSelectedExportFileType((ExportFileType) type);
                }
            }
            // With "tree" suggested and TIFF chosen, the name becomes "tree.tiff"; choosing PDF
            // next changes it to "tree.pdf".
            assertEquals("tree.tiff", dialog.getFileName());
            for (Object type : dialog.presetOptionsPanel.getExportFileTypeList()) {
                if (type instanceof BatikPDFExportFileType) {
                    dialog.presetOptionsPanel.setSelectedExportFileType((ExportFileType) type);
                }
            }
            assertEquals("tree.pdf", dialog.getFileName());
        });
    }

    private static int presetTypes(UIExportDialog dialog) {
        int types = 0;
        for (Object type : dialog.presetOptionsPanel.getExportFileTypeList()) {
            // instanceof also rejects null, so only real export types are counted.
            if (type instanceof ExportFileType) {
                types++;
            }
        }
        return types;
    }

    @Test
    public void printSendsTheDrawingToThePrintService() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stream print services write PostScript into a given output stream instead of sending it
        // to a printer.
        StreamPrintServiceFactory[] factories = PrinterJob.lookupStreamPrintServices("application/postscript");
        PrinterJob job = PrinterJob.getPrinterJob();
        // The first matching factory is bound to the in-memory buffer, so the print job ends up as
        // bytes in out.
        job.setPrintService(factories[0].getPrintService(out));
        // The tree view's controller runs the print job itself, with no print dialog.
        tv.getController().print(job);
        String ps = out.toString("ISO-8859-1");
        assertTrue(ps.startsWith("%!PS"));
        // showpage is the PostScript operator that outputs a page, so its presence shows that a
        // page was actually printed.
        assertTrue(ps.contains("showpage"));
    }
}
