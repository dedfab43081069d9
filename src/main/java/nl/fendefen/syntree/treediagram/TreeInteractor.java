/*
 * Interactor that the tree view can end and give keyboard focus to.
 */
package nl.fendefen.syntree.treediagram;

import org.apache.batik.swing.gvt.Interactor;

public interface TreeInteractor extends Interactor {
	public void end();
	public void focus();
}
