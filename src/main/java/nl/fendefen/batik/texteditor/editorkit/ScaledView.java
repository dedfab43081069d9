/*
 * Draws a Swing text box view magnified to match an enclosing Batik SVG canvas, which is read from
 * the document property "PARENT_COMPONENT". One zoom factor per axis scales painting, the span
 * sizes reported to the parent, and the coordinate conversions in both directions. Children lay
 * out in unscaled units, so layout divides by the zoom while everything reported outward
 * multiplies by it.
 */
package nl.fendefen.batik.texteditor.editorkit;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;

import org.apache.batik.swing.svg.JSVGComponent;

public class ScaledView extends BoxView
{
	public static final double SCALING_COMPENSATION_FACTOR = 1.33; // Extra factor applied on top of the SVG viewing scale
	
	public ScaledView(Element elem, int axis)
	{
		super(elem, axis);
	}
	
	
	/**
	 * Zoom is the viewing-transform scale times the compensation factor times the
	 * rendering-transform scale. For example, a viewing scale of 2 and a render scale of 1 give 2
	 * × 1.33 = 2.66. Without a parent component or viewing transform it stays 1, so the view draws
	 * unscaled.
	 */
	public double getXZoomFactor()
	{
		JSVGComponent parentComponent = (JSVGComponent) this.getDocument().getProperty("PARENT_COMPONENT");
		double scalingFactor = 1;
		if (parentComponent != null && parentComponent.getViewingTransform() != null)
		{
			scalingFactor = parentComponent.getViewingTransform().getScaleX();
			scalingFactor *= SCALING_COMPENSATION_FACTOR;
			
			double renderScaleX = parentComponent.getRenderingTransform().getScaleX();
			if (renderScaleX != 1)
				scalingFactor *= renderScaleX;
		}
		
		return scalingFactor;
	}
	
	
	/**
	 * Same computation as the X factor, using the Y scales of both transforms.
	 */
	public double getYZoomFactor()
	{
		JSVGComponent parentComponent = (JSVGComponent) this.getDocument().getProperty("PARENT_COMPONENT");
		double scalingFactor = 1;
		if (parentComponent != null && parentComponent.getViewingTransform() != null)
		{
			scalingFactor = parentComponent.getViewingTransform().getScaleY();
			scalingFactor *= SCALING_COMPENSATION_FACTOR;
			
			double renderScaleY = parentComponent.getRenderingTransform().getScaleY();
			if (renderScaleY != 1)
				scalingFactor *= renderScaleY;
		}
		
		return scalingFactor;
	}
	
	
	public void paint(Graphics g, Shape allocation)
	{
		Graphics2D g2d = (Graphics2D) g;
		
		double zoomXFactor = this.getXZoomFactor();
		double zoomYFactor = this.getYZoomFactor();
		
		// The transform is saved so the scale applies only to this view's children and is undone
		// before the caller paints anything else.
		AffineTransform old = g2d.getTransform();
		
		g2d.scale(zoomXFactor, zoomYFactor);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		super.paint(g2d, allocation);
		
		g2d.setTransform(old);
		
	}
	
	
	/**
	 * The span from the superclass is in unscaled child units, so it is multiplied by the axis
	 * zoom. Any axis other than X uses the Y factor.
	 */
	public float getMinimumSpan(int axis)
	{
		float f = super.getMinimumSpan(axis);
		if (axis == X_AXIS)
			f *= this.getXZoomFactor();
		else
			f *= this.getYZoomFactor();
		return f;
	}
	
	
	public float getMaximumSpan(int axis)
	{
		float f = super.getMaximumSpan(axis);
		if (axis == X_AXIS)
			f *= this.getXZoomFactor();
		else
			f *= this.getYZoomFactor();
		return f;
	}
	

	public float getPreferredSpan(int axis)
	{
		float f = super.getPreferredSpan(axis); 
		if (axis == X_AXIS)
			f *= this.getXZoomFactor();
		else
			f *= this.getYZoomFactor();
		return f;
	}

	
	protected void layout(int width, int height)
	{
		// Turns the scaled allocation back into child units. For example, a width of 266 at zoom
		// 2.66 lays out children in 100, and intValue truncates any fraction.
		super.layout(new Double(width/this.getXZoomFactor()).intValue(), new Double(height/this.getYZoomFactor()).intValue());
	}
    
 
    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException
    {
		double zoomXFactor = this.getXZoomFactor();
		double zoomYFactor = this.getYZoomFactor();
		
		Rectangle alloc = a.getBounds();
		// The superclass computes the caret shape in unscaled space, and its bounds are then
		// enlarged by the zoom.
		Shape s = super.modelToView(pos, alloc, b);
		alloc = s.getBounds();

		// Compound assignment on int fields truncates. For example, an x of 10 at zoom 2.66
		// becomes 26, not 26.6.
		alloc.x *= zoomXFactor;
		alloc.y *= zoomYFactor;
		alloc.width *= zoomXFactor;
		alloc.height *= zoomYFactor;
		
        return alloc;
    }
 

    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias)
    {
		double zoomXFactor = this.getXZoomFactor();
		double zoomYFactor = this.getYZoomFactor();
		
		Rectangle alloc = a.getBounds();
		
		// This is the inverse of modelToView: both the point and the allocation are divided down
		// to child units before the superclass looks up the offset.
		x /= zoomXFactor;
		y /= zoomYFactor;
		alloc.x /= zoomXFactor;
		alloc.y /= zoomYFactor;
		alloc.width /= zoomXFactor;
		alloc.height /= zoomYFactor;
			
        return super.viewToModel(x, y, alloc, bias);
    }
}
