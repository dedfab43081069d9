package nl.fendefen.syntree.treediagram.activities;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.treediagram.TreeView;
import nl.fendefen.syntree.treediagram.drawables.DrawableObject;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.apache.batik.dom.svg.SVGOMPoint;
import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.svg.SVGPoint;
import org.w3c.dom.svg.SVGSVGElement;

/**
 * The Selecter is an activity that deals with selecting nodes through dragging a rectangle around them.
 */
public class Selecter implements TreeActivity, EventListener
{

	private TreeView tv;
	private Element rect;
	private boolean paused;
	private float x1, y1, x2, y2;
	
	/**
	 * Creates a new Selecter operating on a specific {@link TreeView}
	 * @param tv The TreeView that the Selecter must operate on
	 * @param evt The DOMMouseEvent that the Selecter must react to.
	 */
	public Selecter(TreeView tv, DOMMouseEvent evt)
	{
		this.tv = tv;
		// The press point in root-element coordinates becomes the fixed corner of the selection
		// rectangle; it never changes during the drag.
		SVGPoint pnt = TreeView.translatePoint(new SVGOMPoint(evt.getClientX(), evt.getClientY()),tv.doc.getRootElement());
		x1 = pnt.getX();
		y1 = pnt.getY();
	}

	/**
	 * Cancels the current activity
	 */
	@Override
	public void cancel()
	{
		end();
	}

	/**
	 * Ends the current activity
	 */
	@Override
	public void end()
	{
		System.out.println("Selecter end");
		// rect is null if the activity ends before start(). The parent check lets end() run again
		// after the rectangle is already removed.
		if(rect != null && rect.getParentNode() != null)
			rect.getParentNode().removeChild(rect);
		SVGSVGElement docElm = tv.doc.getRootElement();
		docElm.removeEventListener("mousemove", this, false);
		docElm.removeEventListener("mouseup", this, false);
		tv.endActivity();
	}

	/**
	 * Pauses the current activity
	 */
	@Override
	public void pause()
	{
		paused = true;
	}

	/**
	 * Arms the Selecter with an object. Not needed.
	 * @param dro The object to be armed
	 */
	@Override
	public void prepare(Object dro)
	{
		
	}

	/**
	 * Resumes the current activity
	 */
	@Override
	public void resume()
	{
		paused = false;
	}

	/**
	 * Starts the Selecter. This adds the selection rectangle and enables listeners.
	 */
	@Override
	public void start()
	{
		System.out.println("Selecter start");
		SVGSVGElement docElm = tv.doc.getRootElement();
		// The rectangle is created in the SVG namespace so it renders. It starts as a 1x1 box at
		// the press point, and move() resizes it.
		rect = tv.doc.createElementNS("http://www.w3.org/2000/svg", "rect");
		rect.setAttributeNS(null, "fill", TreeView.colourToHTML((Color) tv.getSetting("selection-colour")));
		rect.setAttributeNS(null, "opacity", "0.3");
		rect.setAttributeNS(null, "x", ""+x1);
		rect.setAttributeNS(null, "y", ""+y1);
		rect.setAttributeNS(null, "width", "1");
		rect.setAttributeNS(null, "height", "1");
		// Appending it as the last child of the root draws the rectangle on top of everything
		// else.
		docElm.appendChild(rect);
		docElm.addEventListener("mousemove", this, false);
		docElm.addEventListener("mouseup", this, false);
	}
	
	private void up(DOMMouseEvent evt)
	{
		// Other mouseup listeners on the root do not see the release that closes the selection.
		evt.stopImmediatePropagation();
		evt.preventDefault();
		// The bounds come from the rendered node under its global transform, so the test uses the
		// rectangle as drawn. They must be read before end() detaches the rectangle.
		GraphicsNode node = tv.getUpdateManager().getBridgeContext().getGraphicsNode(rect);
		Rectangle2D bgBounds = node.getGlobalTransform().createTransformedShape(node.getBounds()).getBounds2D();
		Rectangle2D.Float bounds;
		Vector<HierarchicalObject> objs = new Vector<HierarchicalObject>();
		for(DrawableObject dro : tv.getDrawables())
		{
			bounds = dro.getBounds();
			// contains() means a drawable must lie entirely inside the rectangle; partly covered
			// ones are not selected.
			if(bgBounds.contains(bounds))
				objs.add(dro.that());
		}
		end();
		tv.getController().selectObjects(objs);
	}
	
	private void move(DOMMouseEvent evt)
	{
		SVGPoint pnt = TreeView.translatePoint(new SVGOMPoint(evt.getClientX(), evt.getClientY()), rect);
		x2 = pnt.getX();
		y2 = pnt.getY();
		// SVG widths and heights cannot be negative, so x is the smaller coordinate and width is
		// the difference. For x1=50 and x2=20, x is 20 and width is 30.
		if(x2 > x1)
		{
			rect.setAttributeNS(null, "x", ""+x1);
			rect.setAttributeNS(null, "width", ""+(x2-x1));
		}
		else
		{
			rect.setAttributeNS(null, "x", ""+x2);
			rect.setAttributeNS(null, "width", ""+(x1-x2));
		}
		if(y2 > y1)
		{
			rect.setAttributeNS(null, "y", ""+y1);
			rect.setAttributeNS(null, "height", ""+(y2-y1));
		}
		else
		{
			rect.setAttributeNS(null, "y", ""+y2);
			rect.setAttributeNS(null, "height", ""+(y1-y2));
		}
	}
	
	/**
	 * A method inherited from EventListener to designate what to do in case an event occurs.
	 * @param evt An Event.
	 */
	@Override
	public void handleEvent(Event evt)
	{
		// Events that arrive while paused are dropped, not queued.
		if(paused)
			return;
		switch(evt.getType())
		{
			case "mouseup":
				up((DOMMouseEvent) evt);
				break;
			case "mousemove":
				move((DOMMouseEvent) evt);
				break;
		}
	}

}
