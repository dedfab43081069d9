package nl.fendefen.syntree.treediagram.drawables;

import java.awt.Color;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.hierarchicalmodel.actions.ExpandCollapseAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.PendleAction;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;
import nl.fendefen.syntree.mainview.components.ActionGroup;
import nl.fendefen.syntree.treediagram.TreeView;

import org.w3c.dom.Element;

/**
 * Representation of a {@link HierarchicalNode}
 */
public class DrawableNode extends DrawableDocument {

	/** The node that this drawable represents. */
	private HierarchicalNode node;

	/** The {@code <animate>} element. */
	protected Element animElm;

	/** The circle element which is animating */
	protected Element animCircle;

	/**
	* Construct a new {@code DrawableNode}, giving the node a {@code Position} if it has none.
	* @param n the {@code HierarchicalNode} to be represented.
	*/
	public DrawableNode(TreeView tv, HierarchicalNode n) {
		super(tv, n.getContent());
		// A node without a Position gets one at (0,0), attached as a tweak so later lookups find
		// the same object.
		Position p = (Position)n.getTweakByType(Position.class);
		if(p == null) {
			p = new Position(null, n, 0, 0);
			n.addTweak(p);
		}
		pos = p;
		super.grabTweaks();
		fixed = true;
		node = n;
	}

	private boolean updateAsGhost() {
		// The ghost circle pulses between 60% and 100% of half the smaller cached size. For
		// example, a node of 40 by 20 gives r = 10 and values "6.0;10.0;6.0".
		float radius = Math.min(cachedWidth, cachedHeight)/2.0F;
		animCircle.setAttributeNS(null, "r", ""+radius);
		animElm.setAttributeNS(null, "values", (radius*0.6)+";"+(radius*1.0)+";"+(radius*0.6));
		if(animCircle.getParentNode() == null) {
			// Inserted before the text so it is painted behind it, and only once, while it is
			// detached.
			group.insertBefore(animCircle, flowRoot);
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 * Does nothing for nodes.
	 */
	@Override
	protected void doAnchorPoints(boolean ad) {}

	/**
	* Returns the content colour for nodes.
	*/
	@Override
	protected Color getColour() {
		return super.getColour("tv-node-bg-colour");
	}

	/**
	* {@inheritDoc}
	* Overloaded to add the syntree:node attribute.
	*/
	@Override
	public void draw() {
		super.makeBG();
		super.makeGroup();

		// Tags the group with the node id in the syntree namespace.
		group.setAttributeNS("http://namespace.example/node/", "syntree:node", ""+getId());
		group.setAttributeNS(null, "fill", TreeView.colourToHTML((Color)tv.getSetting("tv-node-bg-colour")));
		super.appendGroup();

		super.appendToGroup(bg);
		super.makeFlowRoot();

		// The ghost circle is always built, but it is attached only while the node is pendled. It
		// is centred at the group origin.
		animCircle = tv.doc.createElementNS("http://www.w3.org/2000/svg", "circle");
		animCircle.setAttributeNS(null, "fill", ""+TreeView.colourToHTML((Color)tv.getSetting("tv-ghost-bg-colour")));
		animCircle.setAttributeNS(null, "cx", "0");
		animCircle.setAttributeNS(null, "cy", "0");
		animElm = tv.doc.createElementNS("http://www.w3.org/2000/svg", "animate");
		animElm.setAttributeNS(null, "attributeName", "r");
		animElm.setAttributeNS(null, "dur", "1s");
		animElm.setAttributeNS(null, "repeatCount", "indefinite");
		animCircle.appendChild(animElm);

		if(((HierarchicalNode)that()).pendle()) {
			updateAsGhost();
		}
	}

	/**
	* {@inheritDoc}
	* Removes the anchorize.
	*/
	@Override
	public ActionGroup getActions() {
		ActionGroup ret = super.getActions();

		// Nodes do not use anchor points, so the inherited anchorize action is removed.
		ret.removeAction(tv.getControl().getAnchorizeAction());
		ret.add(title(), tv.getControl().getHideAction());
		ret.add(title(), tv.getControl().getMoveNodeAction());
		ret.add(title(), tv.getController().getAction(PendleAction.class));
		ret.add(title(), tv.getControl().getResetPositionAction());
		ret.add(title(), tv.getController().getAction(ExpandCollapseAction.class));

		return ret;
	}

	/**
	 * @return the id of the represented node.
	 */
	@Override
	public int getId() {
		return node.getId();
	}

	/**
	 * @return The string "node" as ID prefix.
	 */
	@Override
	public String getIDPrefix() { return "node"; }

	/**
	 * @return the modelling node.
	 */
	@Override
	public HierarchicalObject that() {
		return node;
	}

	/**
	 * @return The banner title for the DrawableNode.
	 */
	@Override
	public String title() { return "Node"; }

	/**
	* Updates the rendering.
	* @param obj The node or content to take values from.
	*/
	@Override
	public boolean update(Object obj) {
		// Content changes go straight to the document rendering and leave the ghost state
		// untouched.
		if(obj instanceof DocumentContent) {
			return super.update(obj);
		}else if(obj instanceof HierarchicalNode) {
			node = (HierarchicalNode)obj;
		}else{
			return false;
		}

		if(((HierarchicalNode)that()).pendle()) {
			updateAsGhost();
		}else if(animCircle != null && animCircle.getParentNode() != null) {
			animCircle.getParentNode().removeChild(animCircle);
		}

		return super.update(node.getContent());
	}
}
