package nl.fendefen.syntree.treediagram;

import java.util.ArrayList;
import java.util.Vector;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.treediagram.drawables.DrawableObject;

/**
 * Lays the tree out sideways: depth runs along x and siblings stack along y. computeHeight fills
 * pos.y and computeWidth fills pos.x.
 */
public class HorizontalPositioner extends TreePositioner {

	public HorizontalPositioner(TreeView tv) {
		super(tv);
	}

	/**
	 * Computes the height of the subtree and positions all nodes
	 * vertically. Every node with children positions itself at the
	 * center between its first and last child.
	 * 
	 * @param node
	 * @param offset, y
	 * @param margin
	 * @return the height of the subtree
	 */
	private float computeHeight(HierarchicalNode node, float offset, float margin) {

		DrawableObject dro = tv.getDrawable(node);
		float ownHeight = dro.getBounds().height;
		float height = 0f;
		float y = 0f;

		if (node.hasChildren()) {
			Vector<HierarchicalNode> nextNodes = getNextNodes(node);
			// A collapsed node packs its children with no gap between them.
			float localMargin = node.isCollapsed() ? 0f : margin;

			for (HierarchicalNode next : nextNodes)
				height += computeHeight(next, offset + height, margin) + localMargin;
			// Drops the margin added after the last child. For example, children 10 and 20 high
			// with margin 5 give 10 + 5 + 20 = 35.
			height -= localMargin;
			float firstChildY = getPos(nextNodes.firstElement()).y;
			float lastChildY = getPos(nextNodes.lastElement()).y;
			float subHeight = lastChildY - firstChildY;

			// the own height was taller
			if (ownHeight > subHeight) {
				// The node is taller than the span between its first and last child's centres. The
				// children are moved down by half the surplus, corrected by the first terminal's
				// position and half its height, and the node keeps its own height.
				HierarchicalNode firstOffspring = node.getTerminals().firstElement();
				float shiftHeight = getPos(nextNodes.firstElement()).y - getPos(firstOffspring).y;
				float firstChildHeight = getBounds(firstOffspring).height;

				// align all nodes properly
				for (HierarchicalNode next : nextNodes)
					shiftTreeY(next, (ownHeight - subHeight) / 2 - shiftHeight - firstChildHeight / 2);

				y = offset + ownHeight / 2;
				height = ownHeight;
			} else {
				// y is at the midpoint between the first and last child
				y = subHeight / 2 + firstChildY;
			}
		} else {
			// the node is what we need
			height = ownHeight;
			y = height / 2 + offset;
		}

		Position.Pnt pos = getPos(node);
		// Here the offset's x part moves y. In computeWidth its y part moves x.
		pos.y = y + getOffset(node).x;

		return height;
	}

	/**
	 * Gets a list of the widest node at each depth of the tree.
	 * 
	 * @param root
	 * @return the maximum width per depth
	 */
	private ArrayList<Float> computeMaxWidths(HierarchicalNode root) {
		ArrayList<Float> ret = new ArrayList<Float>();
		return computeMaxWidths(root, ret);
	}

	private ArrayList<Float> computeMaxWidths(HierarchicalNode node, ArrayList<Float> maxWidths) {
		float ownWidth = getBounds(node).width;
		int depth = node.getDepth();

		// Pads the list with zeros until the index depth exists.
		while (maxWidths.size() < depth + 1)
			maxWidths.add(0f);

		maxWidths.set(depth, Math.max(ownWidth, maxWidths.get(depth)));

		for (HierarchicalNode child : getNextNodes(node))
			computeMaxWidths(child, maxWidths);

		return maxWidths;
	}

	/**
	 * Inverts the tree around the x- or y-axis
	 */
	private void invertTree(HierarchicalNode node, boolean inverted) {
		Position.Pnt p = getPos(node);

		// When inverted, x (the depth axis) is mirrored. Otherwise y is mirrored.
		if (inverted)
			p.x *= -1;
		else
			p.y *= -1;

		for (HierarchicalNode child : getNextNodes(node))
			invertTree(child, inverted);
	}

	/**
	 * Translates a tree (from a node downwards)
	 * 
	 * @param node
	 * @param delta
	 */
	private void shiftTreeY(HierarchicalNode node, float delta) {
		getPos(node).y += delta;
		for (HierarchicalNode child : getNextNodes(node))
			shiftTreeY(child, delta);
	}

	@Override
	public float computeHeight() {
		// The setting tv-offset-x is used as the starting y. Each root is stacked below the
		// previous one, one vertical margin apart.
		float ret = (Float) tv.getSetting("tv-offset-x");

		for (HierarchicalNode root : tv.getModel().getRootNodes())
			ret += computeHeight(root, ret, getVerticalMargin()) + getVerticalMargin();

		// Removes the margin added after the last root.
		return ret - getVerticalMargin();
	}

	@Override
	public float computeWidth() {
		float width = 0f;

		for (HierarchicalNode root : tv.getModel().getRootNodes()) {
			ArrayList<Float> maxWidths = computeMaxWidths(root);
			width = Math.max(
					computeWidth(root, maxWidths, (Float) tv.getSetting("tv-offset-y"), getHorizontalMargin()),
					width);
		}

		return width;
	}

	/**
	 * A child's column starts at offset + margin + the widest node at this depth, so every node of
	 * one depth shares a column. For example, offset 10, margin 20 and widest 50 put the children
	 * at 80. Returns the far edge of the subtree.
	 */
	public float computeWidth(HierarchicalNode node, ArrayList<Float> maxWidths, float offset, float margin) {
		int depth = node.getDepth();
		float ownWidth = tv.getDrawable(node).getBounds().width;
		float width = offset + ownWidth;

		for (HierarchicalNode child : getNextNodes(node))
			width = Math.max(
					computeWidth(child, maxWidths, offset + margin + maxWidths.get(depth), margin),
					width);

		// position ourselves
		float x = ownWidth / 2 + offset;
		getPos(node).x = x + getOffset(node).y;

		return width;
	}

	@Override
	public void invertTree(boolean inverted) {
		for (HierarchicalNode root : tv.getModel().getRootNodes())
			invertTree(root, inverted);
	}

	/**
	 * Aligns all endnodes of every tree to the min/max given.
	 * (grabs the min/max of the tree and moves all other end-nodes accordingly)
	 */
	@Override
	public void lowerEndNodes() {
		boolean invert = tv.isInverted();

		for (HierarchicalNode root : tv.getModel().getRootNodes()) {
			Vector<HierarchicalNode> endNodes = root.getTerminals();
			// Finds the smallest x when inverted and the largest otherwise, then moves every
			// terminal of this root to that x.
			float tgtX = invert ? Float.MAX_VALUE : Float.MIN_VALUE;

			for (HierarchicalNode node : endNodes) {
				Position.Pnt p = getPos(node);
				if (invert)
					tgtX = Math.min(p.x, tgtX);
				else
					tgtX = Math.max(p.x, tgtX);
			}

			for (HierarchicalNode node : endNodes) {
				Position.Pnt p = getPos(node);
				p.x = tgtX;
			}
		}
	}
}
