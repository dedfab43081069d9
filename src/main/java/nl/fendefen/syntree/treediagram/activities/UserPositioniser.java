package nl.fendefen.syntree.treediagram.activities;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.treediagram.TreeView;
import nl.fendefen.syntree.treediagram.drawables.DrawableObject;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.apache.batik.dom.svg.SVGOMPoint;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.svg.SVGPoint;
import org.w3c.dom.svg.SVGSVGElement;

/**
 * The UserPositioniser enables dragging a Drawable around and dropping it on another Drawable so that its {@link nl.fendefen.syntree.hierarchicalmodel.annotations.Position Position}
 * can be anchored to another position. 
 * @see nl.fendefen.syntree.hierarchicalmodel.annotations.Position
 * @see nl.fendefen.syntree.treediagram.TreeView
 */
public class UserPositioniser implements EventListener, TreeActivity {

	/** 
	 * The DrawableObject that the UserPositioniser will move around the Position of.
	 */
	public DrawableObject obj;
	
	private TreeView tv;
	
	/** 
	 * The position annotation that is moved around. Effectively the same as the Drawable's Position.
	 */
	public Position.Pnt dragPoint;

	private Position.Pnt oldPnt;
	private float initX = 0f, initY = 0f;
	private boolean paused = false;
	private float origX = 0f, origY = 0f;
	
	/**
	 * Creates a new UserPositioniser operating on a specific {@link TreeView}
	 * @param tv The TreeView that the UserPositioniser must operate on
	 * @param obj The DrawableObject that needs to be moved around its Position.
	 * @param point The actual point of the drawable's Position that needs to move.
	 */
	public UserPositioniser(TreeView tv, DrawableObject obj, Position.Pnt point)
	{
		this.tv = tv;
		this.obj = obj;
		dragPoint = point;
		origX = dragPoint.x;
		origY = dragPoint.y;
		// This is the absolute position the point is offset from. move() then stores the pointer
		// minus it: if absX is 120 and x is 20, initX is 100, and a pointer at 150 gives x=50.
		initX = dragPoint.getAbsX() - dragPoint.x;
		initY = dragPoint.getAbsY() - dragPoint.y;
	}
	
	/**
	 * Creates a new UserPositioniser operating on a specific {@link TreeView}
	 * @param tv The TreeView that the UserPositioniser must operate on
	 * @param obj Unused; the DrawableObject has to be supplied through {@link #prepare(Object)}.
	 * @param point The actual point of the object's Position that needs to move.
	 */
	public UserPositioniser(TreeView tv, HierarchicalObject obj, Position.Pnt point)
	{
		// obj stays null here, so prepare() must supply a DrawableObject before start(); start,
		// move and end all dereference obj.
		this(tv, (DrawableObject)null, point);
	}
	
	private void move(DOMMouseEvent evt)
	{
		SVGPoint pnt = TreeView.translatePoint(new SVGOMPoint(evt.getClientX(), evt.getClientY()), tv.rootElm);
		dragPoint.x = pnt.getX() - initX;
		dragPoint.y = pnt.getY() - initY;
		obj.reposition();
	}
	
	private void up(DOMMouseEvent evt)
	{	
		// Because the dragged group ignores pointer events, the element under the pointer belongs
		// to whatever lies beneath it.
		DrawableObject target = tv.getTargetObject((Element)evt.getTarget());
		System.out.println("UP Drop on "+((target != null)?target.that():evt.getTarget()));
		// A drop on empty space or on the dragged object itself keeps the point where it was
		// dragged.
		if(target != null && target.that().getId() != obj.getId())
		{
			TreeView.translatePoint(new SVGOMPoint(evt.getClientX(), evt.getClientY()), tv.rootElm);
			// The point is anchored at the target's centre with zero offset, so it sits exactly on
			// that centre.
			dragPoint.anchor(target.getPos().centerPos());
			dragPoint.target(target.that());
			dragPoint.x = 0f;
			dragPoint.y = 0f;
			target.reposition();
			// The point is now drawn under the pointer, where the click that follows this mouseup
			// would pick it up again.
			tv.doc.getRootElement().addEventListener("click", this, true);
		}
		end();
	}

	/**
	 * Cancels the current activity
	 */
	@Override
	public void cancel() {
		dragPoint.x = origX;
		dragPoint.y = origY;
		// This relies on oldPnt, which is only set by start().
		dragPoint.anchor(oldPnt.anchor());
		dragPoint.target(oldPnt.target());
		end();
		
	}

	/**
	 * Ends the current activity
	 */
	@Override
	public void end() {
		SVGSVGElement docElm = tv.doc.getRootElement();
		obj.getGroupElm().removeAttributeNS(null, "pointer-events");
		docElm.removeEventListener("mousemove", this, true);
		docElm.removeEventListener("mouseup", this, true);
		obj.reposition();
		// After any drag, the dragged object becomes the only selection.
		tv.getController().selectOnly(obj.that());
		System.out.println("UP end");
		tv.endActivity();
	}

	/**
	 * A method inherited from EventListener to designate what to do in case an event occurs.
	 * @param evt An Event.
	 */
	@Override
	public void handleEvent(Event evt) {
		if(paused)
			return;
		switch(evt.getType())
		{
			case "mousemove":
				move((DOMMouseEvent) evt);
				break;
			case "mouseup":
				up((DOMMouseEvent) evt);
				break;
			case "click":
				tv.doc.getRootElement().removeEventListener("click", this, true);
				evt.stopPropagation();
				break;
		}	
	}

	/**
	 * Pauses the current activity
	 */
	@Override
	public void pause() {
		paused = true;
	}

	/**
	 * Arms the UserPositioniser with a DrawableObject. Needs to be a DrawableObject.
	 * @param arg The DrawableObject to be armed
	 */
	@Override
	public void prepare(Object arg)
	{
		if(!(arg instanceof DrawableObject))
			return;
		obj = (DrawableObject) arg;
	}

	/**
	 * Resumes the current activity
	 */
	@Override
	public void resume() {
		paused = false;
	}

	/**
	 * Starts the UserPositioniser. This enables listeners and moves the object to the front of its parent's children.
	 */
	@Override
	public void start() {
		SVGSVGElement docElm = tv.doc.getRootElement();
		// Copying the point at start lets cancel() restore its anchor and target.
		oldPnt = dragPoint.createCopy();
		// The point is detached from its target while it is dragged.
		dragPoint.target(null);
		//Don't allow drawables to interfere with drawing this
		obj.getGroupElm().setAttributeNS(null, "pointer-events", "none");
		
		//make the object the first child of its parent
		if(obj.getGroupElm().getParentNode().getFirstChild() != obj.getGroupElm())
				obj.getGroupElm().getParentNode().insertBefore(obj.getGroupElm(), obj.getGroupElm().getParentNode().getFirstChild());
		
		// Listening in the capture phase lets this see mouse events before listeners on the
		// drawables do. end() must remove them with the same flag.
		docElm.addEventListener("mousemove", this, true);
		docElm.addEventListener("mouseup", this, true);
	}

	/**
	 * Finds the {@link nl.fendefen.syntree.hierarchicalmodel.annotations.Position.Pnt anchor point } in a {@link nl.fendefen.syntree.hierarchicalmodel.annotations.Position Position} 
	 * closest to given point.
	 * @param pos A Position
	 * @param x A x-coordinate of a point
	 * @param y A y-coordinate of a point
	 * @return The Position.Pnt closest to given point.
	 */
	public static Position.Pnt closestPos(Position pos, float x, float y)
	{
		// The search starts from the centre, and only a strictly closer point replaces it, so ties
		// keep the earlier choice. Squared distances avoid a square root without changing the
		// order.
		Position.Pnt ret = pos.centerPos();
		float rx, ry, dx, dy;
		for(Position.Pnt p : pos)
		{
			rx = ret.getAbsX()-x;
			ry = ret.getAbsY()-y;
			dx = p.getAbsX()-x;
			dy = p.getAbsY()-y;
			//compare squared distances
			if(dx*dx+dy*dy < rx*rx+ry*ry)
				ret = p;
		}
		return ret;
	}
	

}
