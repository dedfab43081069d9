package nl.fendefen.syntree.hierarchicalmodel.annotations;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;

/*
 * An annotation holding a document element.
 */
public class Document extends Annotation {
	private static final long serialVersionUID = 6439743273451142644L;
	
	/**
	 * Content of the document element.
	 */
	public DocumentContent content;
	
	/**
	 * Constructor
	 * @param model	The model in which the annotation resides
	 */
	public Document(HierarchicalModel model) {
		super(model);
		content = new DocumentContent();
	}
	
	@Override
	public void delete() {
		// Deleting the annotation deletes its content. Copies made by createCopy hold their own
		// content object.
		content.delete();
	}
	
	@Override
	public Annotation createCopy() {
		Document copy = new Document(model);
		// The content is copied, keeping the original's virgin flag, and so is the Position tweak.
		copy.content = content.createCopy().virgin(content.virgin());
		Position oldPosition = (Position) getTweakByType(Position.class);
		copy.addTweak(oldPosition.createCopy());
		return copy;
	}
}
