/*
 * Builds the Swing actions that add and edit annotations and change tree style in a tree view,
 * groups them into menu groups and a toolbar list, and carries out each action against the view's
 * hierarchical controller. Each action hands its work to the controller's invokeLater. Actions
 * that observe the selection manager and the model recompute their enabled and selected state
 * whenever either one changes. Most editing methods start a compound edit on the controller,
 * change each selected object while recording an undoable edit that holds its prior state, then
 * end the edit and pass it to the controller's update. Methods that add annotations take positions
 * from the selected point or objects, add the object, and then either let the view place a new
 * point interactively or close the edit at once.
 */
package nl.fendefen.syntree.treediagram;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JColorChooser;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.undo.CompoundEdit;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.hierarchicalmodel.annotations.ArrowHead;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Document;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Hidden;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Line;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Mark;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Strike;
import nl.fendefen.syntree.hierarchicalmodel.annotations.TreeOffset;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.CurvEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.StrikeEdit;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.TweakEdit;
import nl.fendefen.syntree.mainview.components.ActionGroup;
import nl.fendefen.syntree.mainview.components.FormatActions;
import nl.fendefen.syntree.mainview.components.UIIcons;
import nl.fendefen.syntree.treediagram.activities.Anchorizer;
import nl.fendefen.syntree.treediagram.activities.TreeMover;
import nl.fendefen.syntree.treediagram.drawables.DrawableDocument;
import nl.fendefen.syntree.treediagram.drawables.DrawableNode;
import nl.fendefen.syntree.treediagram.drawables.DrawableObject;

/**
 * Owns one instance of each action, so a menu entry and a toolbar button for the same action share
 * one enabled and selected state.
 */
public class TreeControl {
	private AddPosAction addPosAct;
	private ActionGroup addStrikeActions;
	private StrikeAction strikeLineAct;
	private ActionGroup annotationActions, curvActions, arrowActions,
			annoEditActions, changeStrikeActions,
			treeStyleActions;
	/**
	 * Holds one single-action group for each line thickness from 2 to 12.
	 */
	private Vector<ActionGroup> changeThicknessActions;
	/**
	 * Holds the same action instances that also sit in annotationActions, so the toolbar buttons
	 * and the menu items stay in step.
	 */
	private Vector<Action> toolbarActions;
	private AnchorizeAction anchorizeAct;
	private ArrowEndAction arrowEndAct;
	private ArrowStartAction arrowStartAct;
	private ColourAction colourAct;
	private DocumentAction docAct;
	private EditLabelAction editLabAct;
	private HideAction hideAct;
	private LineAction lineAct;
	private MarkEllipsAction markEllipsAct;
	private MarkRectAction markRectAct;
	private MoveNodeAction moveNodeAct;
	private QuickLineAction quickLineAct;
	private ResetPositionAction resetPosAct;
	private FlipStrikeAction flipStrikeAct;
	/**
	 * Supplies the controller, the drawables for model objects, the selected point and interactive
	 * positioning; nearly every method goes through it.
	 */
	private TreeView tv;

	/**
	 * Enabled when the selection holds at least one Line or Mark, the types whose positions take
	 * extra control points.
	 */
	private static class AddPosAction extends TreeAction implements Observer {

		public AddPosAction(TreeControl tc) {
			super(tc, "Add point", null, "Add a position control point  (Ctrl + Alt + A)");
			putValue(Action.ACCELERATOR_KEY, KeyStroke
					.getKeyStroke("control alt A"));
			super.observe();
		}

		@Override
		public void actionPerformed() {
			tc.addPos();
		}

		/**
		 * Stops at the first Line or Mark; disables the action when none is found, including for
		 * an empty selection.
		 */
		public void update(Observable obs, Object arg) {
			for (HierarchicalObject obj : tc.getController().getSelection()) {
				if (obj instanceof Line || obj instanceof Mark) {
					setEnabled(true);
					return;
				}
			}
			setEnabled(false);
		}
	}

	private static class AnchorizeAction extends TreeAction implements Observer {

		public AnchorizeAction(TreeControl tc) {
			super(tc, "Change anchor", null,
					"Change the anchor point of this object  (Alt + Z)");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt Z"));
			super.observe();
		}

		@Override
		public void actionPerformed() {
			tc.anchorize();
		}

		/**
		 * Enabled as soon as any selected object is not a HierarchicalNode, so selecting only tree
		 * nodes disables anchoring.
		 */
		public void update(Observable obs, Object arg) {
			for (HierarchicalObject obj : tc.getController().getSelection()) {
				if (!(obj instanceof HierarchicalNode)) {
					setEnabled(true);
					return;
				}
			}
			setEnabled(false);
		}
	}

	private static class ArrowEndAction extends TreeAction implements Observer {

		public ArrowEndAction(TreeControl tc) {
			super(tc, "Arrow at end", null, "Toggle arrow-head at end");
			putValue("ActionSupport-togglable", true);
			putValue(Action.SELECTED_KEY, false);
			super.observe();
		}

		@Override
		public void actionPerformed() {
			tc.changeArrowHead(true);
		}

		/**
		 * The checked state comes from the last selected Line only, because each Line overwrites
		 * selected. A Line without an ArrowHead counts as unchecked. The action is disabled unless
		 * at least one Line is selected.
		 */
		public void update(Observable obs, Object arg) {
			boolean selected = false;
			boolean haveLine = false;
			for (HierarchicalObject obj : tc.getController().getSelection()) {
				if (!(obj instanceof Line)) {
					continue;
				}
				haveLine = true;
				Line line = (Line) obj;
				ArrowHead ah = (ArrowHead) line
						.getTweakByType(ArrowHead.class);
				if (ah != null) {
					if (ah.atEnd) {
						selected = true;
					} else {
						selected = false;
					}
				} else {
					selected = false;
				}
			}
			putValue(Action.SELECTED_KEY, selected);
			setEnabled(haveLine);
		}
	}

	private static class ArrowStartAction extends TreeAction implements Observer {

		public ArrowStartAction(TreeControl tc) {
			super(tc, "Arrow at start", null, "Toggle arrow-head at start");
			putValue("ActionSupport-togglable", true);
			putValue(Action.SELECTED_KEY, false);
			super.observe();
		}

		@Override
		public void actionPerformed() {
			tc.changeArrowHead(false);
		}

		/**
		 * Mirrors ArrowEndAction.update but reads atStart. The state of the last selected Line
		 * wins.
		 */
		public void update(Observable obs, Object arg) {
			boolean selected = false;
			boolean haveLine = false;
			for (HierarchicalObject obj : tc.getController().getSelection()) {
				if (!(obj instanceof Line)) {
					continue;
				}
				haveLine = true;
				Line line = (Line) obj;
				ArrowHead ah = (ArrowHead) line
						.getTweakByType(ArrowHead.class);
				if (ah != null) {
					if (ah.atStart) {
						selected = true;
					} else {
						selected = false;
					}
				} else {
					selected = false;
				}
			}
			putValue(Action.SELECTED_KEY, selected);
			setEnabled(haveLine);
		}
	}

	private static class ChangeStrikeAction extends TreeAction implements
			Observer {
		/**
		 * Must be assigned before observe runs, because the first update call compares each strike
		 * against it.
		 */
		private Strike.StrikeStyles style;

		public ChangeStrikeAction(TreeControl tc, Strike.StrikeStyles style) {
			super(tc, "Style: " + style.toString(), null, "Change to a " + style.toString()
					+ "-strike");
			putValue("ActionSupport-choosable", true);
			this.style = style;
			super.observe();
		}

		@Override
		public void actionPerformed() {
			tc.changeStrike(style);
		}

		/**
		 * Checked when the last selected Strike has this style; for example, Line then Cross
		 * selected leaves only the Cross entry checked. Disabled when no Strike is selected.
		 */
		public void update(Observable obs, Object arg) {
			boolean selected = false;
			boolean haveStrike = false;
			for (HierarchicalObject obj : tc.getController().getSelection()) {
				if (!(obj instanceof Strike)) {
					continue;
				}
				haveStrike = true;
				Strike strike = (Strike) obj;
				selected = strike.style() == style;
			}
			putValue(Action.SELECTED_KEY, selected);
			setEnabled(haveStrike);
		}

	}

	/**
	 * Does not observe the selection, so it stays enabled; setColour falls back to the background
	 * colour when nothing is selected.
	 */
	private static class ColourAction extends TreeAction {

		public ColourAction(TreeControl tc) {
			super(tc, "Change colour", null,
					"Change the colour of the selected objects  (Alt + C)");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt C"));
		}

		@Override
		public void actionPerformed() {
			tc.setColour();
		}
	}

	private static class CurveAction extends TreeAction implements Observer {
		/**
		 * Curve degree: 0 for straight, 2 for quadratic, 3 for cubic, as the subclasses pass in.
		 */
		private int curve;

		public CurveAction(TreeControl tc, int curve, String nm,
				String desc) {
			super(tc, "Curve line: " + nm, null, "Curve the selected line(s) " + desc);
			// Set before observe so the first update compares against the right degree.
			this.curve = curve;
			putValue("ActionSupport-choosable", true);
			super.observe();
		}

		@Override
		public void actionPerformed() {
			tc.setCurving(curve);
		}

		/**
		 * Starts from true and ANDs in each selected Line, so the entry is checked only when every
		 * selected Line has this degree. With no Line selected it stays true but the action is
		 * disabled.
		 */
		public void update(Observable obs, Object arg) {
			boolean selected = true;
			boolean haveLine = false;
			for (HierarchicalObject obj : tc.getController().getSelection()) {
				if (!(obj instanceof Line)) {
					continue;
				}
				haveLine = true;
				Line line = (Line) obj;
				selected &= line.getCurving() == curve;
			}
			putValue(Action.SELECTED_KEY, selected);
			setEnabled(haveLine);
		}
	}

	private static class CurveCubicAction extends CurveAction {

		public CurveCubicAction(TreeControl tc) {
			super(tc, 3, "cubic", "with 2 control points  (Alt + U)");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt U"));
		}
	}

	private static class CurveNoneAction extends CurveAction {

		public CurveNoneAction(TreeControl tc) {
			super(tc, 0, "none (straight)", "not");
		}
	}

	private static class CurveQuadraticAction extends CurveAction {

		public CurveQuadraticAction(TreeControl tc) {
			super(tc, 2, "quadratic", "with 1 control point  (Alt + Q)");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt Q"));
		}
	}

	private static class DocumentAction extends TreeAction {

		public DocumentAction(TreeControl tc) {
			super(tc, "Add note", "icons/lc_showannotations.png", "Add a free-floating label  (Alt + D)");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt D"));
		}

		@Override
		public void actionPerformed() {
			tc.addDocument();
		}
	}

	private static class EditLabelAction extends TreeAction implements Observer {

		public EditLabelAction(TreeControl tc) {
			super(tc, "Edit label", null, "Edit the text in this label");
			super.observe();
		}

		@Override
		public void actionPerformed() {
			tc.editLabel();
		}

		/**
		 * Enabled when any selected object is drawn as a DrawableDocument, which holds for notes
		 * and, as editLabel notes, for nodes.
		 */
		public void update(Observable obs, Object arg) {
			boolean haveDoc = false;
			for (HierarchicalObject obj : tc.getController().getSelection()) {
				DrawableObject dro = tc.tv.getDrawable(obj);
				if (dro != null && dro instanceof DrawableDocument) {
					haveDoc = true;
				}
			}
			setEnabled(haveDoc);
		}
	}

	private static class FlipStrikeAction extends TreeAction implements Observer
	{
		public FlipStrikeAction(TreeControl tc)
		{
			super(tc, "Flip strike", null, "Change the strike's orientation");
			putValue("ActionSupport-togglable", true);
			super.observe();
		}

		public void actionPerformed()
		{
			tc.flipStrike();
		}

		/**
		 * Checked when the last selected Strike runs north to south; disabled when no Strike is
		 * selected.
		 */
		public void update(Observable obs, Object arg)
		{
			boolean selected = false;
			boolean haveStrike = false;
			for (HierarchicalObject obj : tc.getController().getSelection())
			{
				if (!(obj instanceof Strike))
					continue;
				haveStrike = true;
				Strike strike = (Strike) obj;
				selected = strike.northSouth();
			}
			putValue(Action.SELECTED_KEY, selected);
			setEnabled(haveStrike);
		}
	}

	/**
	 * Acts as a toggle whose icon, name and tooltip are swapped in update to offer the opposite of
	 * the current state.
	 */
	public static class HideAction extends TreeAction implements Observer {

		public HideAction(TreeControl tc) {
			super(tc, "Show label", "icons/hide_nodes.png",
					"Show the labels of the selected nodes (Alt + H)");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt H"));
			putValue("ActionSupport-togglable", true);
			super.observe();
		}

		@Override
		public void actionPerformed() {
			tc.hideNodes();
		}

		/**
		 * Only HierarchicalNode selections count. The state shown is that of the last node, so a
		 * mix of hidden and visible nodes shows whichever comes last.
		 */
		public void update(Observable obs, Object arg) {
			boolean selected = false;
			boolean haveNode = false;
			for (HierarchicalObject obj : tc.getController().getSelection()) {
				if (!(obj instanceof HierarchicalNode)) {
					continue;
				}
				haveNode = true;
				selected = obj.getTweakByType(Hidden.class) != null;
			}

			String icon = selected ? "icons/hide_nodes_hidden.png"
					: "icons/hide_nodes.png";
			putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon(icon));
			putValue(Action.NAME, selected ? "Show label" : "Hide label");
			putValue(Action.SHORT_DESCRIPTION, (selected ? "Show" : "Hide")
					+ " the labels of the selected nodes (Alt + H)");
			putValue(Action.SELECTED_KEY, selected);
			setEnabled(haveNode);
		}
	}

	private static class LineAction extends TreeAction {

		public LineAction(TreeControl tc) {
			super(tc, "Add line", "icons/lc_line.png", "Add a line  (Alt + I)");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt I"));
		}

		@Override
		public void actionPerformed() {
			tc.addLine();
		}
	}

	private static class LineThicknessAction extends TreeAction implements
			Observer {
		private int thickness;

		public LineThicknessAction(TreeControl tc, int thickness) {
			super(tc, "Line thickness: " + thickness, null, "Change the line thickness");
			putValue("ActionSupport-choosable", true);
			// Assigned before observe because update compares each line's Style thickness with it.
			this.thickness = thickness;
			super.observe();
		}

		@Override
		public void actionPerformed() {
			tc.changeLineThickness(thickness);
		}

		/**
		 * Only Lines whose Style has a non-null thickness change selected, and the last such Line
		 * decides. A Line without a thickness leaves the value from earlier Lines. Disabled when
		 * no Line is selected.
		 */
		public void update(Observable obs, Object arg) {
			boolean selected = false;
			boolean haveLine = false;
			for (HierarchicalObject obj : tc.getController().getSelection()) {
				if (!(obj instanceof Line)) {
					continue;
				}
				haveLine = true;
				Line line = (Line) obj;
				nl.fendefen.syntree.hierarchicalmodel.annotations.Style s = (nl.fendefen.syntree.hierarchicalmodel.annotations.Style) line
						.getTweakByType(nl.fendefen.syntree.hierarchicalmodel.annotations.Style.class);
				if (s != null && s.thickness != null) {
					selected = s.thickness.intValue() == thickness;
				}
			}
			putValue(Action.SELECTED_KEY, selected);
			setEnabled(haveLine);
		}
	}

	private static class MarkAction extends TreeAction {
		/**
		 * True gives a rectangle and false an ellipse; the same flag picks the name, icon, tooltip
		 * and the Alt+S or Alt+O shortcut.
		 */
		private boolean rect;

		public MarkAction(TreeControl tc, boolean rect) {
			super(tc, "Add marker: " + (rect ? "rectangle" : "ellipse"),
					(rect ? "icons/lc_rect_unfilled.png" : "icons/lc_ellipse_unfilled.png"),
					"Add a" + (rect ? " rectangular" : "n elliptic") + " marker  (Alt "
							+ (rect ? "S" : "O") + ")");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt "
					+ (rect ? "S" : "O")));
			this.rect = rect;
		}

		@Override
		public void actionPerformed() {
			tc.addMark(rect);
		}
	}

	private static class MarkEllipsAction extends MarkAction {

		public MarkEllipsAction(TreeControl tc) {
			super(tc, false);
		}
	}

	private static class MarkRectAction extends MarkAction {

		public MarkRectAction(TreeControl tc) {
			super(tc, true);
		}
	}

	private static class MoveNodeAction extends TreeAction implements Observer {

		public MoveNodeAction(TreeControl tc) {
			super(tc, "Move node", null, "Move the selected node (Alt + M)");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt M"));
			super.observe();
		}

		@Override
		public void actionPerformed() {
			tc.moveNode();
		}

		/**
		 * Enabled only when the controller reports a selected node, which moveNode needs.
		 */
		public void update(Observable obs, Object arg) {
			setEnabled(tc.getController().getFirstSelectedNode() != null);
		}
	}

	private static class QuickLineAction extends TreeAction {

		public QuickLineAction(TreeControl tc) {
			super(tc, "Quick line", "icons/lc_quickline.png", "Add a line with two control points  (Alt + K)");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("alt K"));
		}

		@Override
		public void actionPerformed() {
			tc.addQuickLine();
		}
	}

	private static class ResetPositionAction extends TreeAction implements
			Observer {

		public ResetPositionAction(TreeControl tc) {
			super(tc, "Reset position", null, "Reset the selected node(s)' position");
			super.observe();
		}

		@Override
		public void actionPerformed() {
			tc.resetPositions();
		}

		/**
		 * Enabled if any selected object carries a TreeOffset tweak, the only tweak that
		 * resetPositions removes.
		 */
		public void update(Observable obs, Object arg) {
			boolean selected = false;
			for (HierarchicalObject obj : tc.getController().getSelection()) {
				selected |= obj.getTweakByType(TreeOffset.class) != null;
			}
			setEnabled(selected);
		}
	}

	private static class StrikeAction extends TreeAction {
		/**
		 * Only the Line style gets a toolbar icon; the other styles pass a null icon and appear in
		 * the menu without one.
		 */
		private Strike.StrikeStyles style;

		public StrikeAction(TreeControl tc, Strike.StrikeStyles style) {
			super(tc, "Style: " + style.toString(),
					(style == Strike.StrikeStyles.Line ? "icons/tree_add_strike.png" : null), "Add a " + style.toString()
							+ "-strike");
			this.style = style;
		}

		@Override
		public void actionPerformed() {
			tc.addStrike(style);
		}
	}

	/**
	 * Base for every action here. It stores the owning TreeControl, sets the name, the optional
	 * large icon and the tooltip, and starts out enabled.
	 */
	private static abstract class TreeAction extends AbstractAction {
		protected TreeControl tc;

		public TreeAction(TreeControl tc, String name, String icon, String descr) {
			this.tc = tc;
			putValue(Action.NAME, name);
			if (icon != null) {
				putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon(icon));
			}
			putValue(Action.SHORT_DESCRIPTION, descr);
			setEnabled(true);
		}

		/**
		 * Does not run the work during Swing event dispatch; it queues it on the controller, so
		 * the selection and model are read when the Runnable runs.
		 */
		public void actionPerformed(ActionEvent e) {
			tc.getController().invokeLater(new Runnable() {
				public void run() {
					TreeAction.this.actionPerformed();
				}
			});
		}

		/**
		 * Does the action's work; called later through the controller's
		 * invokeLater.
		 */
		abstract void actionPerformed();

		/**
		 * Registers the action on both the selection manager and the model, so its state follows
		 * selection changes and model edits. Subclasses call this last in their constructors,
		 * after every field that update reads is set. Actions that are not Observers are left
		 * alone.
		 */
		protected void observe() {
			if ((this instanceof Observer)) {
				Observer obs = (Observer) this;
				tc.getController().getSelectionManager().addObserver(obs);
				tc.getController().getModel().addObserver(obs);
				// first time: call observer by hand
				obs.update(null, null);
			}
		}
	}

	/**
	 * Builds all actions in the constructor; each observing action reads the controller's
	 * selection at once, so the view must already have its controller.
	 */
	public TreeControl(TreeView tv) {
		this.tv = tv;
		initActions();
	}

	/**
	 * Opens a compound edit and adds the annotation inside it. With a point to place, the view
	 * starts interactive positioning and the edit is not ended here. With a null point, the edit
	 * is ended and passed to update straight away.
	 */
	private void addAnnotation(HierarchicalObject an, Position.Pnt p) {
		tv.getController().startCompoundEdit();
		tv.getController().addAnnotation(an);
		if (p != null) {
			tv.startUserPositioning(an, p);
		} else {
			getController().update(getController().endCompoundEdit());
		}
	}

	/**
	 * Picks where a new annotation starts. A selected control point is used first, anchored to the
	 * object that owns that point. Otherwise the centre of the first selected object's drawable is
	 * used. Otherwise an empty point with no object is returned.
	 */
	private Position.Pnt getAnchor() {
		HierarchicalObject obj = tv.getController().getFirstSelectedObject();
		DrawableObject dro = null;
		Position.Pnt ret = null;
		System.out.println("TC gA: obj = "+obj+", selPos = "+tv.getSelectedPos());
		if (tv.getSelectedPos() != null)
			ret = new Position.Pnt(tv.getSelectedPos(), tv.getSelectedPosObj().that());
		else if (obj != null && (dro = tv.getDrawable(obj)) != null)
			ret = new Position.Pnt(dro.getPos().centerPos(), obj);
		else
			ret = new Position.Pnt(null, null);
		return ret;
	}

	/**
	 * Thickness groups cover 2 to 12, because the loop stops before 13, giving 11 groups.
	 */
	private void initActions() {
		changeThicknessActions = new Vector<ActionGroup>();
		for (int i = 2; i < 13; ++i) {
			changeThicknessActions.add(new ActionGroup(new LineThicknessAction(this, i)));
		}

		addStrikeActions = new ActionGroup("Add strike", null);
		// Kept in a field so the toolbar can reuse this same Line strike instance.
		strikeLineAct = new StrikeAction(this, Strike.StrikeStyles.Line);
		addStrikeActions.add("Add strike", strikeLineAct);
		addStrikeActions.add("Add strike", new StrikeAction(this, Strike.StrikeStyles.DoubleLine));
		addStrikeActions.add("Add strike", new StrikeAction(this, Strike.StrikeStyles.Cross));
		addStrikeActions.add("Add strike", new StrikeAction(this, Strike.StrikeStyles.CircledLine));

		changeStrikeActions = new ActionGroup("Change strike", null);
		changeStrikeActions.add("Change strike", new ChangeStrikeAction(this, Strike.StrikeStyles.Line));
		changeStrikeActions.add("Change strike", new ChangeStrikeAction(this, Strike.StrikeStyles.DoubleLine));
		changeStrikeActions.add("Change strike", new ChangeStrikeAction(this, Strike.StrikeStyles.Cross));
		changeStrikeActions.add("Change strike", new ChangeStrikeAction(this, Strike.StrikeStyles.CircledLine));

		curvActions = new ActionGroup("Curve", null);
		curvActions.add("Curve", new CurveNoneAction(this));
		curvActions.add("Curve", new CurveQuadraticAction(this));
		curvActions.add("Curve", new CurveCubicAction(this));

		addPosAct = new AddPosAction(this);
		anchorizeAct = new AnchorizeAction(this);
		arrowEndAct = new ArrowEndAction(this);
		arrowStartAct = new ArrowStartAction(this);
		colourAct = new ColourAction(this);
		docAct = new DocumentAction(this);
		editLabAct = new EditLabelAction(this);
		hideAct = new HideAction(this);
		lineAct = new LineAction(this);
		markEllipsAct = new MarkEllipsAction(this);
		markRectAct = new MarkRectAction(this);
		moveNodeAct = new MoveNodeAction(this);
		quickLineAct = new QuickLineAction(this);
		flipStrikeAct = new FlipStrikeAction(this);
		resetPosAct = new ResetPositionAction(this);

		arrowActions = new ActionGroup("Arrow-head", null);
		arrowActions.add("Arrow-head", arrowStartAct);
		arrowActions.add("Arrow-head", arrowEndAct);

		annotationActions = new ActionGroup("Add annotation", null);
		annotationActions.add("Add annotation", docAct);
		annotationActions.add("Add annotation", lineAct);
		annotationActions.add("Add annotation", markEllipsAct);
		annotationActions.add("Add annotation", markRectAct);
		annotationActions.add("Add annotation", quickLineAct);
		// Nests the whole strike group inside the annotation group, so strikes appear as a
		// submenu.
		annotationActions.add("Add annotation", addStrikeActions);
		
		toolbarActions = new Vector<Action>();
		toolbarActions.add(docAct);
		toolbarActions.add(lineAct);
		toolbarActions.add(markEllipsAct);
		toolbarActions.add(markRectAct);
		toolbarActions.add(quickLineAct);
		toolbarActions.add(strikeLineAct);

		annoEditActions = new ActionGroup("Edit annotation", null);
		annoEditActions.add("Edit annotation", addPosAct);
		annoEditActions.add("Edit annotation", anchorizeAct);
		annoEditActions.add("Edit annotation", arrowActions);
		annoEditActions.add("Edit annotation", colourAct);
		annoEditActions.add("Edit annotation", curvActions);
		annoEditActions.add("Edit annotation", editLabAct);

		treeStyleActions = new ActionGroup("Tree style", null);
		treeStyleActions.add("Tree style", hideAct);
		treeStyleActions.add("Tree style", moveNodeAct);
		treeStyleActions.add("Tree style", resetPosAct);
	}

	/**
	 * Fills pos in place and returns the point the user still has to place. With a selection, it
	 * adds the centre of each object that has a drawable and returns null, so the annotation is
	 * finished at once. With an empty selection, it adds one empty point and returns it; for
	 * example, no selection gives a one-point Position that the user positions.
	 */
	private Position.Pnt makeCompositePosition(Position pos) {
		List<HierarchicalObject> objs = tv.getController().getSelection();
		Position.Pnt upos = null;
		if (objs.size() > 0) {
			for (HierarchicalObject obj : objs) {
				DrawableObject dro = tv.getDrawable(obj);
				if (dro != null) {
					pos.add(new Position.Pnt(dro.getPos().centerPos(), obj));
				}
			}
		} else {
			upos = new Position.Pnt(null, null);
			pos.add(upos);
		}
		return upos;
	}

	/**
	 * Used when nothing is selected. The chooser opens with white as its starting colour, and its
	 * result, which is null on cancel, goes straight to the view.
	 */
	private void setTVColour() {
		tv.setBGColour(JColorChooser.showDialog(tv, "Select colour",
				Color.white));
	}

	/*
	 * Annotations
	 */
	public void addDocument() {
		// Builds a note whose content starts with the text "test" in the model's default style.
		// Its Position has a single point from getAnchor, and that point is then placed
		// interactively.
		Document doc = new Document(tv.getController().getModel());
		Style s = doc.content.addStyle(null, null);
		Settings.defaultStyle(s, tv.getModel());
		try {
			// Inserting at offset 0 of new, empty content is always in range, so the exception
			// branch only logs.
			doc.content.insertString(0, "test", s);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		Position.Pnt p = getAnchor();
		Position pos = new Position(p, doc);
		doc.addTweak(pos);
		addAnnotation(doc, p);
	}

	/**
	 * Builds a two-point line. The end point is anchored to the start point with no object and is
	 * the point the user drags. A default ArrowHead is attached.
	 */
	public void addLine() {
		Position.Pnt from = getAnchor();
		Position.Pnt to = new Position.Pnt(from, null);
		Line line = new Line(tv.getModel(), from, to);
		line.addTweak(new ArrowHead());
		addAnnotation(line, to);
	}

	/**
	 * Whether the mark is placed interactively depends on makeCompositePosition: it is placed with
	 * an empty selection and finished at once otherwise.
	 */
	public void addMark(boolean rect) {
		Position pos = new Position();
		Position.Pnt upos = makeCompositePosition(pos);
		Mark mark = new Mark(tv.getModel(), pos, rect);
		addAnnotation(mark, upos);
	}

	/**
	 * Adds a point after the last point of the first selected object's position; an empty position
	 * gives a point with no anchor. The new point belongs to that object and is then placed by the
	 * user.
	 */
	public void addPos() {
		HierarchicalObject obj = tv.getController().getFirstSelectedObject();
		if (obj == null) {
			return;
		}
		Position pos = tv.getDrawable(obj).getPos();
		if (pos == null) {
			return;
		}
		Position.Pnt anch = (pos.size() > 0 ? pos.get(pos.size() - 1) : null);
		Position.Pnt p = new Position.Pnt(anch, obj);

		tv.getDrawable(obj).addPos(p);
		tv.startUserPositioning(obj, p);
	}

	/**
	 * Builds a four-point line from start, start helper, end helper and end. Each helper is
	 * anchored to its end point with offsets 0.0 and the tv-vertical-margin setting, which must be
	 * a Float for the casts to succeed. Only the end point is then placed interactively.
	 */
	public void addQuickLine() {
		Position.Pnt from = getAnchor();
		Position.Pnt to = new Position.Pnt(from, null);
		Position.Pnt fromAux = new Position.Pnt(from, null, 0.0F,
				((Float) tv
						.getSetting("tv-vertical-margin")).floatValue());
		Position.Pnt toAux = new Position.Pnt(to, null, 0.0F,
				((Float) tv
						.getSetting("tv-vertical-margin")).floatValue());
		Position pos = new Position(from, fromAux, toAux, to);
		Line line = new Line(tv.getModel(), pos);
		line.addTweak(new ArrowHead());
		addAnnotation(line, to);
	}

	/**
	 * Works like addMark: it covers the selected objects, or with an empty selection it asks the
	 * user to place a single point.
	 */
	public void addStrike(Strike.StrikeStyles style) {
		Position pos = new Position();
		Position.Pnt upos = makeCompositePosition(pos);
		Strike strike = new Strike(tv.getModel(), pos, style);
		addAnnotation(strike, upos);
	}

	/**
	 * Starts the anchoring activity on the selected control point if there is one; otherwise on
	 * the first point of the first selected object's drawable. Does nothing when neither exists.
	 */
	public void anchorize() {
		if (tv.getSelectedPos() != null) {
			tv.startActivity(new Anchorizer(tv, tv.getSelectedPos()));
			return;
		}
		HierarchicalObject obj = tv.getController().getFirstSelectedObject();
		if (obj == null) {
			return;
		}
		DrawableObject dro = tv.getDrawable(obj);
		if (dro == null) {
			return;
		}
		tv.startActivity(new Anchorizer(tv, dro.getPos().first()));
	}

	/**
	 * Toggles one end of the arrow for every selected Line on its own, so lines with different
	 * states each flip. A Line without an ArrowHead first gets one with both ends off; its
	 * recorded old state is both off, and the chosen end becomes on.
	 */
	public void changeArrowHead(boolean atEnd) {
		CompoundEdit cp = getController().startCompoundEdit();
		for (HierarchicalObject obj : tv.getController().getSelection()) {
			if (!(obj instanceof Line)) {
				continue;
			}
			Line line = (Line) obj;
			ArrowHead ah = (ArrowHead) line
					.getTweakByType(ArrowHead.class);
			if (ah == null) {
				ah = new ArrowHead(false, false);
				line.addTweak(ah);
			}
			// The copy is taken before the toggle because ah is changed in place and is still
			// attached to the line; the TweakEdit needs the state from before the change.
			ArrowHead old = ah.createCopy();
			if (atEnd) {
				ah.atEnd = !ah.atEnd;
			} else {
				ah.atStart = !ah.atStart;
			}
			cp.addEdit(new TweakEdit(obj, old, ArrowHead.class));
		}
		tv.getController().update(getController().endCompoundEdit());
	}

	/**
	 * Applies to every selected object that has a drawable, not only Lines. A null old Style
	 * records that the object had no Style tweak before.
	 */
	public void changeLineThickness(int thickness) {
		CompoundEdit cp = getController().startCompoundEdit();
		for (HierarchicalObject obj : tv.getController().getSelection()) {
			DrawableObject dro = tv.getDrawable(obj);
			if (dro == null) {
				continue;
			}
			nl.fendefen.syntree.hierarchicalmodel.annotations.Style old = (nl.fendefen.syntree.hierarchicalmodel.annotations.Style) dro
					.that()
					.getTweakByType(nl.fendefen.syntree.hierarchicalmodel.annotations.Style.class);
			if (old != null) {
				// Copied before setThickness because the drawable may change the attached Style in
				// place.
				old = old.createCopy();
			}
			dro.setThickness(thickness);
			cp.addEdit(new TweakEdit(dro.that(), old,
					nl.fendefen.syntree.hierarchicalmodel.annotations.Style.class));
		}
		tv.getController().update(getController().endCompoundEdit());
	}

	/**
	 * Every selected Strike gets the new style. Its StrikeEdit records the current orientation
	 * together with the style it had before, so undo restores the style.
	 */
	public void changeStrike(Strike.StrikeStyles style) {
		CompoundEdit cp = getController().startCompoundEdit();
		for (HierarchicalObject obj : tv.getController().getSelection()) {
			if (!(obj instanceof Strike)) {
				continue;
			}
			Strike st = (Strike) obj;
			Strike.StrikeStyles oldStyl = st.style();
			st.style(style);
			cp.addEdit(new StrikeEdit(st, st.northSouth(), oldStyl));
		}
		tv.getController().update(getController().endCompoundEdit());
	}

	public void curveCubic() {
		setCurving(3);
	}

	public void curveQuadratic() {
		setCurving(2);
	}

	public void delete() {
		tv.getController().removeObjects();
	}

	public void editLabel() {
		// Opens the editor on the first selected node or note (a node is drawn as a document too).
		for (HierarchicalObject obj : tv.getController().getSelection()) {
			DrawableObject dro = tv.getDrawable(obj);
			if (dro instanceof DrawableDocument) {
				((DrawableDocument) dro).editLabel();
				return;
			}
		}
	}

	/**
	 * Each StrikeEdit stores the orientation read before flip and the current style, which flip
	 * does not change, so undo can turn the strike back.
	 */
	public void flipStrike() {
		CompoundEdit cp = getController().startCompoundEdit();
		for (HierarchicalObject obj : tv.getController().getSelection())
		{
			if (!(obj instanceof Strike))
				continue;
			Strike st = (Strike) obj;
			boolean ns = st.northSouth();
			st.flip();
			cp.addEdit(new StrikeEdit(st, ns, st.style()));
		}
		tv.getController().update(getController().endCompoundEdit());
	}

	public Action getAddPosAction() {
		return addPosAct;
	}

	public ActionGroup getAddStrikeActions() {
		return addStrikeActions;
	}

	public Action getAnchorizeAction() {
		return anchorizeAct;
	}

	public ActionGroup getAnnoEditActions() {
		return annoEditActions;
	}

	public ActionGroup getAnnotationActions() {
		return annotationActions;
	}

	public Vector<Action> getToolbarAnnotationActions() {
		return toolbarActions;
	}

	public Action getArrowEndAction() {
		return arrowEndAct;
	}

	public Action getArrowStartAction() {
		return arrowStartAct;
	}

	public ActionGroup getChangeStrikeActions() {
		return changeStrikeActions;
	}

	/**
	 * Builds a fresh group around the shared per-thickness groups on each call; the action
	 * instances inside are the same each time.
	 */
	public ActionGroup getChangeThicknessActions() {
		return new ActionGroup("Line thickness", changeThicknessActions);
	}

	public Action getColourAction() {
		return colourAct;
	}

	public HierarchicalController getController() {
		return tv.getController();
	}

	public ActionGroup getCurveActions() {
		return curvActions;
	}

	public Action getDocumentAction() {
		return docAct;
	}

	public Action getEditLabelAction() {
		return editLabAct;
	}
	
	public Action getFlipStrikeAction()
	{
		return flipStrikeAct;
	}
	
	public Action getHideAction() {
		return hideAct;
	}

	public Action getLineAction() {
		return lineAct;
	}

	public Action getMarkAction(boolean rect) {
		if (rect) {
			return getMarkRectAction();
		} else {
			return getMarkEllipsAction();
		}
	}

	public Action getMarkEllipsAction() {
		return markEllipsAct;
	}

	public Action getMarkRectAction() {
		return markRectAct;
	}

	public Action getMoveNodeAction() {
		return moveNodeAct;
	}

	public Action getQuickLineAction() {
		return quickLineAct;
	}

	public Action getResetPositionAction() {
		return resetPosAct;
	}

	/**
	 * Toggles Hidden on each selected object, not only nodes. An object without the tweak gets one
	 * and records a null old value; an object with it loses all Hidden tweaks and records the
	 * removed one. A mixed selection therefore swaps each object's state.
	 */
	public void hideNodes() {
		CompoundEdit cp = getController().startCompoundEdit();
		for (HierarchicalObject obj : tv.getController().getSelection()) {
			Hidden h = (Hidden) obj.getTweakByType(Hidden.class);
			if (h == null) {
				h = new Hidden();
				obj.addTweak(h);
				cp.addEdit(new TweakEdit(obj, null, Hidden.class));
				continue;
			}
			obj.removeTweaksByType(Hidden.class);
			cp.addEdit(new TweakEdit(obj, h, Hidden.class));
		}
		getController().update(getController().endCompoundEdit());
	}

	/**
	 * Starts the node-moving activity on the drawable of the first selected node; the drawable is
	 * cast to DrawableNode.
	 */
	public void moveNode() {
		HierarchicalNode node = tv.getController().getFirstSelectedNode();
		if (node == null) {
			return;
		}
		tv.startActivity(new TreeMover(tv, (DrawableNode) tv.getDrawable(node)));
	}
	
	/**
	 * Removes every TreeOffset from each selected object that has one and records the removed
	 * tweak for undo. Objects without a TreeOffset add no edit.
	 */
	public void resetPositions()
	{
		CompoundEdit cp = getController().startCompoundEdit();
		for (HierarchicalObject obj : getController().getSelection())
		{
			TreeOffset to = (TreeOffset) obj.getTweakByType(TreeOffset.class);
			if (to != null)
			{
				obj.removeTweaksByType(TreeOffset.class);
				cp.addEdit(new TweakEdit(obj, to, TreeOffset.class));
			}
		}
		getController().update(getController().endCompoundEdit());
	}

	/**
	 * With an empty selection this only changes the view's background. Otherwise, the colour
	 * applied to every selected drawable is the one FormatActions.getColour returns, and a copy of
	 * each object's earlier Style is recorded for undo.
	 */
	public void setColour() {
		if (tv.getController().getSelection().isEmpty()) {
			setTVColour();
			return;
		}
		Color clr = Color.black;
		DrawableObject dro = tv.getDrawable(tv.getController()
				.getFirstSelectedObject());
		if (dro != null) {
			nl.fendefen.syntree.hierarchicalmodel.annotations.Style style = dro
					.getStyle();
			if (style != null) {
				clr = style.colour;
			}
		}
		clr = FormatActions.getColour();

		CompoundEdit cp = getController().startCompoundEdit();
		for (HierarchicalObject obj : tv.getController().getSelection()) {
			dro = tv.getDrawable(obj);
			if (dro == null) {
				continue;
			}
			nl.fendefen.syntree.hierarchicalmodel.annotations.Style old = (nl.fendefen.syntree.hierarchicalmodel.annotations.Style) dro
					.that()
					.getTweakByType(nl.fendefen.syntree.hierarchicalmodel.annotations.Style.class);
			// Copied before setColour for the same reason as in changeLineThickness: the attached
			// Style may be changed in place.
			if (old != null) {
				old = old.createCopy();
			}
			dro.setColour(clr);
			cp.addEdit(new TweakEdit(dro.that(), old,
					nl.fendefen.syntree.hierarchicalmodel.annotations.Style.class));
		}
		tv.getController().update(getController().endCompoundEdit());
	}

	/**
	 * Only Lines change; each CurvEdit keeps both the old and the new degree. For example, 0 to 3
	 * turns a straight line into a cubic curve.
	 */
	public void setCurving(int curv) {
		CompoundEdit cp = getController().startCompoundEdit();
		for (HierarchicalObject obj : tv.getController().getSelection()) {
			if (!(obj instanceof Line)) {
				continue;
			}
			Line lin = (Line) obj;
			int oldCurv = lin.getCurving();
			lin.setCurving(curv);
			cp.addEdit(new CurvEdit(lin, oldCurv, curv));
		}
		cp = getController().endCompoundEdit();
		tv.getController().update(cp);
	}

	public ActionGroup getTreeStyleActions() {
		return treeStyleActions;
	}
}
