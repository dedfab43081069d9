/*
 * Draws the line joining a parent node to a child node in the tree view and styles its SVG
 * elements. draw and reposition both lead into repos, which reads the parent's and child's drawn
 * centers and bounds, picks a shape through getType, and hands off to one shape builder. Each
 * builder edits the x and y fields of Pnt objects made for the branch, using getAbsX and getAbsY
 * for absolute differences, and returns a Position. repos stores that Position in pos and passes
 * it to line. update runs repos, then the superclass update on line, then styleLine, which sets
 * ids, stroke colour, width and dash pattern.
 */
package nl.fendefen.syntree.treediagram.drawables;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalBranch;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.hierarchicalmodel.actions.BranchShapeAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.BranchStyleAction;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Hidden;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Line;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position.Pnt;
import nl.fendefen.syntree.mainview.components.ActionGroup;
import nl.fendefen.syntree.treediagram.TreeView;

public class DrawableBranch extends DrawableLine {

    /**
     * SVG stroke-dasharray values, indexed by branch.getStyle() in styleLine; index 2 is also used
     * for every branch whose child's pendle() is true, and a style outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] dashArrays = new String[]{"0,0", "5,6", "1,5"};
    private HierarchicalBranch branch;

    /**
     * The drawable is built on a new Line of the tree's model, and pos starts as that line's
     * position before grabTweaks runs.
     */
    public DrawableBranch(TreeView tv, HierarchicalBranch branch) {
        super(tv, new Line(tv.getModel()));
        computeHere = false;
        this.branch = branch;
        pos = line.getPos();
        super.grabTweaks();
    }

    /**
     * Gap between the line's end and the child: one line thickness for a visible child, zero when
     * the child carries a Hidden tweak, so the line touches a hidden node's box.
     */
    private float getChildMargin() {
        return branch.getChild().getTweakByType(Hidden.class) == null ? getThickness() : 0;
    }

    /**
     * Same rule as getChildMargin, applied to the parent end of the line.
     */
    private float getParentMargin() {
        return branch.getParent().getTweakByType(Hidden.class) == null ? getThickness() : 0;
    }

    /**
     * Elbow with three points. In horizontal layout, a child whose center lies above the parent's
     * top makes the line leave the parent's top edge: for height 20 and margin 1, parentPos.y
     * becomes -11. The split point then takes the child's vertical offset. A child overlapping the
     * parent vertically makes the line leave the right edge at the child's height, with a zero
     * split offset.
     */
    private Position angulated1(
            Pnt parentPos, Pnt childPos,
            Rectangle2D.Float pBounds, Rectangle2D.Float cBounds) {

        Pnt lineSplitPos = new Pnt(parentPos, branch);

        if (tv.isHorizontal()) {
            if (cBounds.getCenterY() < pBounds.getMinY()) {
                parentPos.y = -pBounds.height / 2 - getParentMargin();
                parentPos.x = 0;
                lineSplitPos.y = childPos.getAbsY() - parentPos.getAbsY();
            } else if (cBounds.getCenterY() > pBounds.getMaxY()) {
                parentPos.y = (pBounds.height / 2) + getParentMargin();
                parentPos.x = 0;
                lineSplitPos.y = childPos.getAbsY() - parentPos.getAbsY();
            } else {
                // The start moves half a parent height toward the child, then shifts by the
                // absolute vertical distance, so it ends level with the child and the line runs
                // straight across.
                if (parentPos.y > childPos.y) {
                    parentPos.y += pBounds.height / 2;
                } else {
                    parentPos.y -= pBounds.height / 2;
                }

                parentPos.y += childPos.getAbsY() - parentPos.getAbsY();
                parentPos.x = (pBounds.width / 2) + getParentMargin();
                lineSplitPos.y = 0;
                lineSplitPos.x = 0;
            }

            // In every horizontal case the child end sits on the child's left edge, one margin
            // outside it.
            childPos.x = -cBounds.width / 2 - (getChildMargin());
        } else {
            if (cBounds.getCenterX() < pBounds.getMinX()) {
                parentPos.x = -pBounds.width / 2 - getParentMargin();
                parentPos.y = 0;
                lineSplitPos.x = childPos.getAbsX() - parentPos.getAbsX();
            } else if (cBounds.getCenterX() > pBounds.getMaxX()) {
                parentPos.x = pBounds.width / 2 + getParentMargin();
                parentPos.y = 0;
                lineSplitPos.x = childPos.getAbsX() - parentPos.getAbsX();
            } else {
                if (parentPos.x > childPos.x) {
                    parentPos.x += pBounds.width / 2;
                } else {
                    parentPos.x -= pBounds.width / 2;
                }

                parentPos.x += childPos.getAbsX() - parentPos.getAbsX();
                parentPos.y = (pBounds.height / 2) + getParentMargin();
                lineSplitPos.x = 0;
                lineSplitPos.y = 0;
            }

            childPos.y = -cBounds.height / 2 - (getChildMargin());
        }

        return new Position(parentPos, lineSplitPos, childPos);
    }

    /**
     * Difference with angulated1:
     * instead of going halfway, the line is
     * slanted.
     *
     * @param parentPos global
     * @param childPos  global
     * @param pBounds   of the branch's parent node
     * @param cBounds   of the branch's child node
     * @return the position of the parent-child line
     */
    private Position angulated2(
            Pnt parentPos,
            Pnt childPos,
            Rectangle2D.Float pBounds,
            Rectangle2D.Float cBounds) {

        Pnt lineSplitPos = new Pnt(parentPos, branch);
        Pnt middlePos = new Pnt(lineSplitPos, branch);

        if (tv.isHorizontal()) {
            childPos.y = 0;

            parentPos.x = (pBounds.width / 2) + getParentMargin();
            // The split offset is a percentage of half the layout margin. With perc 50 and margin
            // 40 it is 0.5 × 20 = 10.
            lineSplitPos.x = ((float) tv.getSetting("tv-horizontal-perc")
                    / 100) * ((float) tv.getSetting("tv-horizontal-margin") / 2);
            middlePos.y = childPos.getAbsY() - parentPos.getAbsY();

            // When the parent's center falls inside the middle third of the child's height (child
            // minY 0, height 30 gives 10 to 20), and the parent has more than two children, the
            // middle offset is dropped. The child end is also pulled to the parent's level, so the
            // line runs straight.
            if (cBounds.getMinY() + (cBounds.getHeight() / 3) < pBounds.getCenterY()
                    && cBounds.getMaxY() - (cBounds.getHeight() / 3) > pBounds.getCenterY()
                    && branch.getParent().getChildren().size() > 2) {
                middlePos.y = 0;
                childPos.y -= childPos.getAbsY() - parentPos.getAbsY();
            }

            childPos.x = -cBounds.width / 2 - (getChildMargin());
        } else {
            childPos.x = 0;

            parentPos.y = (pBounds.height / 2) + getParentMargin();
            lineSplitPos.y = ((float) tv.getSetting("tv-vertical-perc")
                    / 100) * ((float) tv.getSetting("tv-vertical-margin") / 2);
            // The vertical-layout counterpart of the step above. The x axis takes the role of y,
            // and the vertical percentage and margin settings are used.
            middlePos.x = childPos.getAbsX() - parentPos.getAbsX();

            if (cBounds.getMinX() + (cBounds.getWidth() / 3) < pBounds.getCenterX()
                    && cBounds.getMaxX() - (cBounds.getWidth() / 3) > pBounds.getCenterX()
                    && branch.getParent().getChildren().size() > 2) {
                middlePos.x = 0;
                childPos.x -= childPos.getAbsX() - parentPos.getAbsX();
            }

            childPos.y = -cBounds.height / 2 - (getChildMargin());
        }

        return new Position(parentPos, lineSplitPos, middlePos, childPos);
    }

    /**
     * Straight line between the two facing edges. Only the coordinate along the layout axis is
     * moved, so the other axis keeps each node's center.
     */
    private Position default0(Pnt parentPos,
                              Pnt childPos,
                              Rectangle2D.Float pBounds, Rectangle2D.Float cBounds) {

        if (tv.isHorizontal()) {

            // first Pnt is start of the line
            // which resided in the center of the target.
            // Therefor, horizontally the first half has to go,
            // until it's aligned with the edge of the target
            parentPos.x = (pBounds.width / 2) + getParentMargin();
            childPos.x = -cBounds.width / 2 - (getChildMargin());
        } else {
            parentPos.y = (pBounds.height / 2) + getParentMargin();
            childPos.y = -cBounds.height / 2 - (getChildMargin());
        }

        return new Position(parentPos, childPos);
    }

    /**
     * Right-angled line. It leaves the parent's edge and runs along the cross axis to the child's
     * row or column, then along the layout axis to the child's edge.
     */
    private Position dendrogram(Pnt parentPos, Pnt childPos,
                                Rectangle2D.Float pBounds, Rectangle2D.Float cBounds) {

        Pnt lineSplitPos = new Pnt(parentPos, branch);

        if (tv.isHorizontal()) {
            parentPos.x = (pBounds.width / 2) + getParentMargin();
            lineSplitPos.x = 0;
            lineSplitPos.y = childPos.getAbsY() - parentPos.getAbsY();
            childPos.x = -cBounds.width / 2 - (getChildMargin());
        } else {
            parentPos.y = (pBounds.height / 2) + getParentMargin();
            lineSplitPos.x = childPos.getAbsX() - parentPos.getAbsX();
            lineSplitPos.y = 0;
            childPos.y = -cBounds.height / 2 - (getChildMargin());
        }

        return new Position(parentPos, lineSplitPos, childPos);
    }

    /**
     * A triangle branch, or any branch under a collapsed parent, is drawn as TRIANGLE. Otherwise
     * the tv-branch-type setting decides, and the cast assumes that setting holds a BranchType.
     */
    private Settings.BranchType getType() {
        return branch.isTriangle() || branch.getParent().isCollapsed()
                ? Settings.BranchType.TRIANGLE
                : (Settings.BranchType) tv.getSetting("tv-branch-type");
    }

    /**
     * Three points from the parent's edge to the child. When the child's center lies beyond the
     * parent's extent on the cross axis, the child end moves to the child's near side edge.
     * reParentPos starts from the child point and is then offset to the parent's level.
     */
    private Position linkedsister(Pnt parentPos, Pnt childPos,
                                  Rectangle2D.Float pBounds, Rectangle2D.Float cBounds) {
        Pnt reParentPos = new Pnt(childPos, branch);

        if (tv.isHorizontal()) {
            childPos.y = 0;
            reParentPos.x = 0;

            parentPos.x = (pBounds.width / 2) + getParentMargin();
            childPos.x = -cBounds.width / 2 - (getChildMargin());

            if (cBounds.getCenterY() < pBounds.getMinY()) {
                childPos.y = -cBounds.height / 2 - (getChildMargin());
            } else if (cBounds.getCenterY() > pBounds.getMaxY()) {
                childPos.y = cBounds.height / 2 + (getChildMargin());
            }

            // reParentPos gets the absolute distance from child back to parent, so the last point
            // lines up with the parent on that axis.
            reParentPos.y = parentPos.getAbsY() - childPos.getAbsY();
        } else {
            childPos.x = 0;
            reParentPos.y = 0;

            parentPos.y = (pBounds.height / 2) + getParentMargin();
            childPos.y = -cBounds.height / 2 - (getChildMargin());

            if (cBounds.getCenterX() < pBounds.getMinX()) {
                childPos.x = -cBounds.width / 2 - (getChildMargin());
            } else if (cBounds.getCenterX() > pBounds.getMaxX()) {
                childPos.x = cBounds.width / 2 + (getChildMargin());
            }

            reParentPos.x = parentPos.getAbsX() - childPos.getAbsX();
        }

        return new Position(parentPos, reParentPos, childPos);

    }

    private void repos() {

        HierarchicalNode childNode = branch.getChild();
        HierarchicalNode parentNode = branch.getParent();

        // These two checks only print a message; execution goes on to the lookups below either
        // way.
        if (parentNode == null) {
            System.out.println("DrBr has no parent: " + that() + " (" + childNode + ")");
        }

        if (tv.getDrawable(parentNode) == null) {
            System.out.println("DrBr parent not drawn: " + parentNode);
        }

        Rectangle2D.Float pBounds = tv.getDrawable(parentNode).getBounds();
        Rectangle2D.Float cBounds;
        // Both end points start at node centers; the shape builders then move them onto edges.
        Pnt parentPos = new Pnt(tv.getDrawable(parentNode).getPos().centerPos(), branch);
        Pnt childPos;

        // A collapsed parent has no visible child to aim at. The line targets the block of its
        // first expanded offspring, or a 20 by 20 placeholder box 50 units from the parent along
        // the layout axis if there are none.
        if (parentNode.isCollapsed()) {
            Vector<HierarchicalNode> terminals = parentNode.getFirstExpandedOffspring();
            Pnt centerPos;

            if (terminals.isEmpty()) {
                cBounds = new Rectangle2D.Float();
                cBounds.height = 20;
                cBounds.width = 20;

                centerPos = new Pnt(parentPos, branch);

                if (tv.isHorizontal()) {
                    centerPos.x = 50;
                } else {
                    centerPos.y = 50;
                }
            } else {
                // The target's center is taken from the first offspring, shifted by half the
                // group's extent minus half that node's. A group 60 high whose first node is 20
                // high gives 30 − 10 = 20.
                cBounds = tv.getCollectiveBounds(terminals);
                DrawableObject firstNode = tv.getDrawable(terminals.firstElement());
                Pnt firstPos = firstNode.getPos().first();
                centerPos = new Pnt(firstPos, branch);

                if (tv.isHorizontal()) {
                    centerPos.y = cBounds.height / 2
                            - firstNode.getBounds().height / 2;
                } else {
                    centerPos.x = cBounds.width / 2
                            - firstNode.getBounds().width / 2;
                }
            }

            childPos = new Pnt(centerPos, branch);

        } else {
            cBounds = tv.getDrawable(childNode).getBounds();
            childPos = new Pnt(tv.getDrawable(childNode).getPos().centerPos(), branch);
        }

        // Missing bounds leave pos and line as they were.
        if (pBounds == null || cBounds == null) {
            return;
        }

        // Position
        switch (getType()) {

            case ANGULATED1:
                pos = angulated1(parentPos, childPos, pBounds, cBounds);
                break;
            case ANGULATED2:
                pos = angulated2(parentPos, childPos, pBounds, cBounds);
                break;
            case LINKEDSISTER:
                pos = linkedsister(parentPos, childPos, pBounds, cBounds);
                break;
            case DENDROGRAM:
                pos = dendrogram(parentPos, childPos, pBounds, cBounds);
                break;
            case TRIANGLE:
                pos = triangular(parentPos, childPos, pBounds, cBounds);
                break;
            default:
                pos = default0(parentPos, childPos, pBounds, cBounds);
                break;
        }

        boolean horiz = tv.isHorizontal();


        // An inverted tree mirrors every point along the layout axis by negating x (horizontal) or
        // y (vertical).
        if (tv.isInverted()) {
            for (Pnt pos : this.pos) {
                if (horiz) {
                    pos.x *= -1;
                } else {
                    pos.y *= -1;
                }
            }
        }

        line.setPos(pos);
    }

    /**
     * Tags the SVG group with the branch id and the ids of its parent and child, under a custom
     * namespace, so the element can be traced back to the model.
     */
    private void styleLine() {
        group.setAttributeNS("http://syntree.example/ns/", "syntree:branch",
                "" + branch.getId());

        group.setAttributeNS("http://syntree.example/ns/", "syntree:parent",
                "" + branch.getParent().getId());

        group.setAttributeNS("http://syntree.example/ns/", "syntree:child",
                "" + branch.getChild().getId());

        // Process as warning if anything is wrong..
        polyEl.setAttributeNS(null, "stroke-width", "" + super.getThickness());

        // A child whose pendle() is true makes the branch use the warning colour and the dash
        // pattern at index 2, whatever the branch's own style is.
        if (branch.getChild().pendle()) {
            polyEl.setAttributeNS(null, "stroke", "" +
                    TreeView.colourToHTML(super.getColour("tv-line-warning-colour")));

            polyEl.setAttributeNS(null, "stroke-dasharray", dashArrays[2]);
        } else {
            polyEl.setAttributeNS(null, "stroke-dasharray", dashArrays[branch.getStyle()]);

            // Under a collapsed parent the user's dash style is kept, but the warning colour marks
            // the hidden structure.
            if (branch.getParent().isCollapsed()) {
                polyEl.setAttributeNS(null, "stroke",
                        "" + TreeView.colourToHTML(super.getColour("tv-line-warning-colour")));

            } else {
                polyEl.setAttributeNS(null, "stroke", "" +
                        TreeView.colourToHTML(super.getColour("tv-line-colour")));
            }
        }

        // The background stroke always uses the normal line colour at twice the line thickness.
        bgEl.setAttributeNS(null, "stroke", "" +
                TreeView.colourToHTML(super.getColour("tv-line-colour")));
        bgEl.setAttributeNS(null, "stroke-width", "" + super.getThickness() * 2);

    }

    /**
     * Outline of four points: parent edge, a middle point one child extent away on the cross axis,
     * the child's edge, then reParentPos. reParentPos is made from parentPos before parentPos is
     * moved.
     */
    private Position triangular(Pnt parentPos, Pnt childPos,
                                Rectangle2D.Float pBounds, Rectangle2D.Float cBounds) {
        Pnt middlePos = new Pnt(childPos, branch);
        Pnt reParentPos = new Pnt(parentPos, branch);

        if (tv.isHorizontal()) {
            middlePos.x = 0;
            middlePos.y = -cBounds.height;

            parentPos.x = (pBounds.width / 2) + getParentMargin();
            childPos.x = -cBounds.width / 2 - (getChildMargin());
            childPos.y = +cBounds.height / 2;
        } else {
            middlePos.x = -cBounds.width;
            middlePos.y = 0;

            parentPos.y = (pBounds.height / 2) + getParentMargin();
            childPos.x = +cBounds.width / 2;
            childPos.y = -cBounds.height / 2 - (getChildMargin());
        }

        return new Position(parentPos, middlePos, childPos, reParentPos);
    }

    /**
     * Branches define no anchor points, so this override does nothing.
     */
    protected void doAnchorPoints(boolean ad) {
        // nothing
    }

    /**
     * The elements must exist before update styles them, so the group and lines come first. The
     * group is appended last, after positions and styles are set.
     */
    public void draw() {
        makeGroup();
        super.makeLines();
        update(branch);
        appendGroup();
    }

    public ActionGroup getActions() {
        ActionGroup ret = super.getActions(true); // let DrawableLine do his magic

        // let the user choose the linestyle...
        ret.add(title(), new ActionGroup(tv.getController().getAction(BranchStyleAction.class)));
        // ...because he should be allowed to choose the shape of branches, too
        ret.add(title(), new ActionGroup(tv.getController().getAction(BranchShapeAction.class)));

        // a user should be able to change the line thickness of a branch
        ret.add(title(), tv.getControl().getChangeThicknessActions());

        // ...but don't allow anchorizing a branch: removed once the group holds more than that
        // action alone, since a group that is the action itself is not changed
        ret.removeAction(tv.getControl().getAnchorizeAction());

        return ret;
    }

    /**
     * Uses the model branch's id, which styleLine also writes as the syntree:branch attribute.
     */
    public int getId() {
        return branch.getId();
    }

    public String getIDPrefix() {
        return "branch";
    }

    /**
     * Points are recomputed before the superclass reposition runs.
     */
    public void reposition() {
        repos();
        super.reposition();
    }

    public HierarchicalObject that() {
        return branch;
    }

    public String title() {
        return "Branch";
    }

    /**
     * The argument is only type-checked; whichever branch is passed, this drawable recomputes and
     * restyles its own branch and returns true.
     */
    public boolean update(Object obj) {
        if (!(obj instanceof HierarchicalBranch)) {
            return false;
        }

        repos();
        super.update(line);
        styleLine();
        return true;
    }
}
