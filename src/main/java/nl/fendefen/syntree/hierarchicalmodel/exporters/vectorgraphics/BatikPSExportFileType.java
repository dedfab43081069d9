/*
 * Produces PostScript through FOP's PSTranscoder, identified by its description and the "ps"
 * extension. The constructor creates a plain transcoder so getPostScriptTranscoder has one before
 * any export. beginExport replaces it with a transcoder whose user agent switches to Batik's
 * default font resolver when text is stroked.
 */
package nl.fendefen.syntree.hierarchicalmodel.exporters.vectorgraphics;

import org.apache.batik.bridge.DefaultFontFamilyResolver;
import org.apache.batik.bridge.FontFamilyResolver;
import org.apache.fop.render.ps.AbstractPSTranscoder;
import org.apache.fop.render.ps.PSTranscoder;

public class BatikPSExportFileType extends BatikAbstractPSExportFileType {
	public static final String FILE_TYPE_DESCRIPTION = "SynTree - PostScript (PS)";

	public BatikPSExportFileType() {
		super();
		// Gives getPostScriptTranscoder a non-null transcoder before the first beginExport.
		psTranscoder = new PSTranscoder();
	}
	
	@Override
	public String getDescription() {
		return FILE_TYPE_DESCRIPTION;
	}

	@Override
	public String[] getExtensions() {
		return new String[] { "ps" };
	}

	@Override
	protected AbstractPSTranscoder getPostScriptTranscoder() {
		return psTranscoder;
	}
	
	@Override
	public void beginExport() {
		super.beginExport();
		// A new transcoder is built on each export, replacing the previous one.
		psTranscoder = new PSTranscoder() {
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
