package nl.fendefen.syntree.treediagram.activities;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.annotations.TreeOffset;
import nl.fendefen.syntree.treediagram.TreeView;
import nl.fendefen.syntree.treediagram.drawables.DrawableNode;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.apache.batik.dom.svg.SVGOMPoint;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.svg.SVGPoint;
import org.w3c.dom.svg.SVGSVGElement;

/**
 * The TreeMover is an activity that enables dragging whole trees around.
 * @see nl.fendefen.syntree.treediagram.TreeView
 */
public class TreeMover implements TreeActivity, EventListener {
	
	private boolean paused;
	private DrawableNode drn;
	private HierarchicalNode node;
	private TreeView tv;
	
	private boolean firstMove = true;
	private float prevX, prevY, initX, initY, tgtX, tgtY;
	
	private TreeOffset offset;

	/**
	 * Creates a new TreeMover operating on a specific {@link TreeView}
	 * @param tv The TreeView that the TreeMover must operate on
	 * @param drn The DrawableNode representing the root of the tree that needs to be moved.
	 */
	public TreeMover(TreeView tv, DrawableNode drn) {
		this.tv = tv;
		this.drn = drn;
		node = (HierarchicalNode) drn.that();
		prevX = 0f;
		prevY = 0f;
		tgtX = 0f;
		tgtY = 0f;
		// An existing offset tweak is reused so repeated drags accumulate. Otherwise a zero offset
		// is used, and it is attached to the node only on mouseup.
		offset = (TreeOffset) node.getTweakByType(TreeOffset.class);
		if(offset == null)
		{
			offset = new TreeOffset(0f,0f);
		}
	}
	
	private void move(DOMMouseEvent evt) {
		SVGPoint pnt = TreeView.translatePoint(new SVGOMPoint(evt.getClientX(), evt.getClientY()), tv.rootElm);
		// The first move records the pointer and initX/initY, the pointer's distance from the node
		// centre. Later targets are the pointer's movement plus that distance. For a first move at
		// (100,50) with centre (90,40), init is (10,10); a pointer at (130,50) gives a target of
		// (40,10).
		if(firstMove) {
			prevX = pnt.getX();
			prevY = pnt.getY();
			initX = pnt.getX() - drn.getPos().centerX();
			initY = pnt.getY() - drn.getPos().centerY();
			firstMove = false;
			tgtX = initX;
			tgtY = initY;
		}
		else
		{
			tgtX = pnt.getX() - prevX + initX;
			tgtY = pnt.getY() - prevY + initY;
		}
		tv.moveTree(drn, tgtX, tgtY);
		// The parent's branch is repositioned so its line follows the moved subtree.
		if(node.hasParent())
		{
			tv.getDrawable(node.getParent().getBranchFor(node)).reposition();
		}
	}
	
	private void up(DOMMouseEvent evt)
	{	
		// The drag result is added to the previous offset rather than replacing it.
		offset.x = tgtX + offset.x;
		offset.y = tgtY + offset.y;
		node.addTweak(offset);
		end();
	}


	/**
	 * Cancels the current activity
	 */
	@Override
	public void cancel() {
		end();
	}

	/**
	 * Ends the current activity
	 */
	@Override
	public void end() {
		SVGSVGElement docElm = tv.doc.getRootElement();
		// This undoes the pointer-events setting made in start().
		drn.getGroupElm().removeAttributeNS(null, "pointer-events");
		docElm.removeEventListener("mousemove", this, false);
		docElm.removeEventListener("mouseup", this, false);
		drn.reposition();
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
			// A mousedown reaching this listener finishes the drag the same way as a mouseup.
			case "mousedown":
			case "mouseup":
				up((DOMMouseEvent) evt);
				break;
			case "mousemove":
				move((DOMMouseEvent) evt);
				break;
		}
	}
	
	/**
	 * Pauses the current activity
	 */
	@Override
	public void pause() {
		paused = true;
		// After a resume, the next move records a fresh reference point rather than measuring from
		// the old one.
		firstMove = true;
	}

	/**
	 * Arms the TreeMover with an object. Not needed.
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
	public void resume() {
		paused = false;
	}

	/**
	 * Starts the TreeMover. This enables listeners and move the node above any others.
	 */
	@Override
	public void start() {
		SVGSVGElement docElm = tv.doc.getRootElement();
		//Don't allow drawables to interfere with drawing this
		drn.getGroupElm().setAttributeNS(null, "pointer-events", "none");
		
		//move tree above other trees
		if(drn.getGroupElm().getParentNode() != null)
				drn.getGroupElm().getParentNode().appendChild(drn.getGroupElm());
		
		docElm.addEventListener("mousemove", this, false);
		docElm.addEventListener("mouseup", this, false);
		
	}

	
	
	
	
}
