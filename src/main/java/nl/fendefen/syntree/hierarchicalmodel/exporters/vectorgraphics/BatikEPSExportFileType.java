package nl.fendefen.syntree.hierarchicalmodel.exporters.vectorgraphics;

import org.apache.batik.bridge.DefaultFontFamilyResolver;
import org.apache.batik.bridge.FontFamilyResolver;
import org.apache.fop.render.ps.AbstractPSTranscoder;
import org.apache.fop.render.ps.EPSTranscoder;

/**
 * Encapsulated PostScript export. A new EPSTranscoder is created for each export in beginExport.
 */
public class BatikEPSExportFileType
	extends BatikAbstractPSExportFileType
{
    
    /**
     * Full description of the file type.
     */
    public static final String FILE_TYPE_DESCRIPTION = "SynTree - Encapsulated PostScript (EPS)";
    
    /*
     * @see org.freehep.graphicsio.exportchooser.DefaultExportFileType#getDescription()
     */
    @Override
    public String getDescription() {
        return FILE_TYPE_DESCRIPTION;
    }
    
    /*
     * @see org.freehep.graphicsio.ExportFileType#getExtensions()
     */
    @Override
    public String[] getExtensions() {
        return new String[] { "eps" };
    }
    
    /*
     * @see nl.fendefen.syntree.hierarchicalmodel.exporters.vectorgraphics.BatikAbstractPSExportFileType#getPostScriptTranscoder()
     */
    @Override
    protected AbstractPSTranscoder getPostScriptTranscoder() {
	// Returns null outside the span from beginExport to endExport.
	return psTranscoder;
    }
    
    /*
     * Creates a new EPS transcoder for the export.
     */
    @Override
    public void beginExport() {
	super.beginExport();
	// Created after the inherited setup, so the transcoder exists before export runs.
	psTranscoder = new EPSTranscoder() {
		// Text drawn as shapes needs Batik's own fonts: FOP gives none for PostScript,
		// and its PDF fonts cannot be drawn as shapes.
		@Override
		protected FOPTranscoderUserAgent createUserAgent() {
			return new FOPTranscoderUserAgent() {
				@Override
				public FontFamilyResolver getFontFamilyResolver() {
					return isTextStroked() ? DefaultFontFamilyResolver.SINGLETON : super.getFontFamilyResolver();
				}
			};
		}
	};
    }

}
