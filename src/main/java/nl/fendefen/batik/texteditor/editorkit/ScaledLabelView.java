package nl.fendefen.batik.texteditor.editorkit;

import javax.swing.text.Element;
import javax.swing.text.LabelView;

/**
 * Label view for runs of text below a {@link ScaledView}. The ScaledView above it already scales
 * the graphics, spans and coordinates by the zoom of the parent component, so this view works in
 * unscaled units and does not scale again.
 */
public class ScaledLabelView extends LabelView
{
	public ScaledLabelView(Element elem)
	{
		super(elem);
	}
}
