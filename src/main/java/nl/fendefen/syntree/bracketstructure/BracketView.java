package nl.fendefen.syntree.bracketstructure;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.bracketstructure.texteditor.BracketEditorKit;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.mainview.Editor;
import nl.fendefen.syntree.mainview.MainFrame;
import nl.fendefen.syntree.mainview.View;
import nl.fendefen.syntree.mainview.components.RTFEditorPane;

/**
 * The class that manages the {@code BracketEditorKit}, and adds listeners to
 * this kit which together implement the tree input via bracket structure.
 */
public class BracketView extends RTFEditorPane implements Observer, View,
		Editor {
	private int id;
	private MainFrame mainFrame;
	private BracketPane bracketPane;

	private HierarchicalController controller;

	private BracketController bc;
	private BracketModel model;

	private BracketEditorKit editorKit;
	private DefaultStyledDocument document, bracketOpenDoc, bracketCloseDoc, 
			bracketOptOpenDoc, bracketOptCloseDoc,
			bracketPregOpenDoc, bracketPregCloseDoc, 
			nodeSeparatorDoc;
	private Style defaultStyle, subscriptStyle;

	private boolean updating = false;

	/**
	 * The state of the editor in relation to responsiveness.
	 *
	 * When an action is triggered on a hook (see {@link BracketController}),
	 * an heavy 'side effect' is started which hasn't been initiated by the
	 * user. This can be an expensive gui action such as a repaint. While this
	 * is happening, keyboard events can still arrive targeted at the bracket
	 * editor. At this point they must be discarded.
	 * 
	 * To keep track of this state, {@code lengthyActionStage} is kept as a 3-
	 * way state.
	 */
	public static final int LENGTHY_ACTION_DONE = 0;
	public static final int LENGTHY_ACTION_INVOKED = 1;
	public static final int LENGTHY_ACTION_BUSY = 2;

	public int lengthyActionStage = LENGTHY_ACTION_DONE;
	
	public boolean updatingDocument = false;
	public boolean trailingChange = false;
	public boolean focusListenerActive = true;
	
	// Constructors	
	/**
	 * Sets up the actual {@code BracketEditor}. A {@code BracketModel} (the
	 * 'intermediate' of the view) is instantiated, and the {@code
	 * HierarchicalModel} is observed. Then, the EditorKit is instantiated and a
	 * custom default document is put in the bracketView. All the relevant 
	 * styles are then set up, and various gui-logic listeners are attached.
	 */
	public BracketView(int id, MainFrame mainFrame,
			final HierarchicalController hController) {
		// The constructor order matters. bc must exist before the BracketModel, which takes it,
		// and setBracketModel then closes the loop between the two.
		this.id = id;
		this.mainFrame = mainFrame;

		this.controller = hController;	
		
		// Get the bracketcontroller (that hooks to the keyevents).
		this.bc = new BracketController(this, controller);
		model = new BracketModel(this, controller, bc);
		bc.setBracketModel(model);
		
		// This view is registered as an observer, so model notifications arrive in
		// update(Observable, Object).
		controller.getModel().addObserver(this);
		editorKit = new BracketEditorKit();
		document = editorKit.createDefaultDocument();
		
		// setEditorKit installs a fresh default document from the kit, so setDocument has to
		// follow it or the listened document would be replaced.
		setEditorKit(editorKit);
		setDocument(document);
		System.out.println(getContentType());
		
		// This must run after setDocument, because the styles are added to the document that is
		// now installed.
		setupDocumentsAndStyles();
		
		// On focus, match the caret location on the selected node in the tree
		// view.
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent arg0) {
				if (!focusListenerActive) {
					return;
				}
				
				// The caret match is deferred through the controller. It only happens when the
				// document holds more than one character.
				controller.invokeLater(new Runnable() {
					public void run() {
						if (document.getLength() > 1) {					
							// Notify the controller.
							controller.getModel().update();
							
							HierarchicalNode firstSelected = 
									controller.getFirstSelectedNode();
							try {
								setCaretPosition(bc.matchNodeToCaretPosition(
										firstSelected));
							} catch (BadLocationException e) {
								e.printStackTrace();
							}
						}
					}
				});				
			}
			
			// When the focus leaves the bracketview, remove the pregnancies
			// and the error messages.
			public void focusLost(FocusEvent arg0) {
				if (!focusListenerActive) {
					return;
				}
				
				// Clearing bc.brackets and bc.consume here means the next typed key after
				// refocusing is not swallowed by keyTyped.
				getModel().removePregnancies();
				getBracketPane().removeMessage();
				bc.brackets = false;
				bc.consume = false;
				
				update();
			}
		});
		
		// This listener observes changes to the document, which are then
		// analysed further by the controller. These might be changes such as
		// highlighting or changes to the actual document's text content.
		document.addDocumentListener(new DocumentListener() {
			public void changedUpdate(final DocumentEvent e) {
				if (Settings.BV_DISABLE_CHGUPD) {
					return;
				}
				
				// While update() rebuilds the text, every listener returns early, so the rebuild's
				// own edits are never fed back to bc as user input.
				if (updatingDocument) {
					return;
				}
				
				// update() sets trailingChange when it finishes. The first attribute change after
				// a rebuild is dropped once, and the flag is reset.
				if (trailingChange) {
					System.out.println(
							"Killing changedUpdate on trailing change"); 
					trailingChange = false;
					return;
				} 
				
				// Notify the controller.
				controller.getModel().setUpToDate(false);	
				controller.invokeLater(new Runnable() {
					public void run()  {
						if (controller.getModel().isUpToDate()) {
							return;
						}

						controller.getModel().setUpToDate(true);		
						bc.processDocumentEvent(e);
					}
				});
			}

			public void insertUpdate(final DocumentEvent e) {
				if (updatingDocument) {
					return;
				}
				
				// Notify the controller and launch the message processor.
				controller.getModel().setUpToDate(false);
				System.out.println("insertDoc" + e.getLength());
				controller.invokeLater(new Runnable() {
					public void run()  {
						if (controller.getModel().isUpToDate()) {
							System.out.println("Model already up to date");

							return;
						}

						controller.getModel().setUpToDate(true);		
						bc.processDocumentEvent(e);
					}
				});					
			}

			public void removeUpdate(final DocumentEvent e) {
				if (updatingDocument) {
					return;
				}
				
				// Notify the controller.
				controller.getModel().setUpToDate(false);
				controller.invokeLater(new Runnable() {
					public void run()  {
						if (controller.getModel().isUpToDate()) {
							return;
						}

						controller.getModel().setUpToDate(true);					

						bc.processDocumentEvent(e);					
					}
				});	
			}
		});

		// Receive keyevents.
		addKeyListener(new KeyListener() {
			public void keyPressed(final KeyEvent e) {			
				// This locks the same monitor as the synchronized update(Observable, Object), so a
				// key press is not processed while a rebuild runs on another thread.
				synchronized(BracketView.this) {
					if (updatingDocument) {
						return;
					}
					
					System.out.println("keyPressed" + e.getKeyChar());
					
					// Notify the controller.
					bc.processKeyEvent(e);
				}
			}

			public void keyReleased(KeyEvent e) {
				
			}

			public void keyTyped(final KeyEvent e) {
				if (updatingDocument) {
					return;
				}
							
				// Typed characters are dropped while bc is in bracket mode or while a lengthy
				// action is INVOKED or BUSY.
				if (bc.brackets || (lengthyActionStage != LENGTHY_ACTION_DONE)) {
					e.consume();
				}

				// bc.consume is one-shot: it swallows exactly one typed key and is then cleared.
				if (bc.consume) {
					e.consume();
					bc.consume = false;
				}
			}
		});

		// Notify the controller of caret updates.
		addCaretListener(new CaretListener() {
			public void caretUpdate(final CaretEvent e) {
				if (updatingDocument) {
					return;
				}
				bc.processCaretEvent(e);
			}
		});
			
		// Add a border.
		setBorder(BorderFactory.createLineBorder(new Color(215, 215, 215)));
		
		// This performs the initial rendering once all listeners are attached.
		update();
	}	
	
	// Getters and setters
	
	/**
	 * Counts the opt brackets located before the caret position.
	 * 
	 * @param caret the caret position
	 * @return an integer indicating the number of opt brackets before 
	 * 			caret
	 */
	public int countOpeningOptions(int caret) {
		// The scan covers offsets caret-1 down to 1. Opening and closing opt brackets share a
		// style carrying the "bracket-opt" marker, so both kinds are counted, one per character.
		Element el;
				
		int count = 0;
		
		for (int i = caret - 1; i > 0; i--) {
			el = document.getCharacterElement(i);
			
			if (el.getAttributes().containsAttribute("bracket-opt", "bracket-opt")) {
				count++;
			} 
		}
		
		return count;
	}
	
	/**
	 * Sets the performance stage. The stage is only changed when the
	 * current stage is the one directly preceding the new stage in the
	 * cycle DONE, INVOKED, BUSY.
	 * 
	 * @param stage the new stage that must be set.
	 */
	public void setLengthyActionStage(int stage) {
		// The stage only advances from its predecessor. INVOKED (1) needs DONE ((1+2)%3 = 0), BUSY
		// (2) needs INVOKED (1), and DONE (0) needs BUSY (2). A request to set DONE while the
		// stage is still INVOKED is ignored.
		if (lengthyActionStage == ((stage + 2) % 3)) {
			lengthyActionStage = stage;
		} 		
	}
	
	/**
	 * Sets up the different type documents and styles that are required to 
	 * represent the bracketview.
	 */
	private void setupDocumentsAndStyles() {
		try {
			// Set up the default style.
			defaultStyle = document.addStyle("default", null);		
			
			Settings.defaultStyle(defaultStyle, getModel());
			
			// Set up the subscript style (for parent subscripts)			
			subscriptStyle = document.addStyle("parent-subscript", 
					(javax.swing.text.Style) defaultStyle);
			subscriptStyle.addAttribute(StyleConstants.Subscript, true);
			// The attribute key equals its value, so it can serve as a marker that
			// containsAttribute(key, key) matches.
			subscriptStyle.addAttribute("parent-subscript", "parent-subscript");
		
			// Initialise the node brackets.				
			// Construct the opening docs.
			String bracketOpen = (String) getSetting("bv-bracket-type-open");
			String bracketClose = (String) getSetting("bv-bracket-type-close");
			
			// Normal brackets.
			bracketOpenDoc = editorKit.createDefaultDocument();					
			bracketOpenDoc.insertString(0, bracketOpen, defaultStyle);
			bracketCloseDoc = editorKit.createDefaultDocument();
			bracketCloseDoc.insertString(0, bracketClose, defaultStyle);

			// Node separator.
			nodeSeparatorDoc = editorKit.createDefaultDocument();
			nodeSeparatorDoc.insertString(0, " ", defaultStyle);

			// Opt brackets.
			bracketOptOpenDoc = editorKit.createDefaultDocument();
			
			// One style is added to the open document and reused for the matching close document.
			// Both brackets of a pair therefore carry the same background and marker.
			Style s = bracketOptOpenDoc.addStyle(
					"bracket-opt-open", defaultStyle);
			s.addAttribute(StyleConstants.Background, 
					getSetting("bv-bracket-opt-background-colour"));
			s.addAttribute("bracket-opt", "bracket-opt");

			bracketOptOpenDoc.insertString(0, bracketOpen, s);
			
			bracketOptCloseDoc = editorKit.createDefaultDocument();
			bracketOptCloseDoc.insertString(0, bracketClose, s);	
			
			// Preg brackets.					
			bracketPregOpenDoc = editorKit.createDefaultDocument();
			
			s = bracketPregOpenDoc.addStyle(
					"bracket-preg-open", defaultStyle);
			s.addAttribute(StyleConstants.Background, 
					getSetting("bv-bracket-preg-background-colour"));
			s.addAttribute("bracket-preg", "bracket-preg");
			
			bracketPregOpenDoc.insertString(0, bracketOpen, s);	
			
			bracketPregCloseDoc = editorKit.createDefaultDocument(); 		
			bracketPregCloseDoc.insertString(0, bracketClose, s);	
		} catch (BadLocationException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * @see nl.fendefen.syntree.mainview.Editor#end()
	 */
	public void end() {
		
	}

	/**
	 * @see nl.fendefen.syntree.mainview.Editor#focus()
	 */
	public void focus() {
	}
	
	/**
	 * Returns the reference to the bracketclose-bracket document style.
	 * 
	 * @return a {@code DefaultStyledDocument}
	 */
	public DefaultStyledDocument getBracketCloseDoc() {
		return bracketCloseDoc;
	}

	/**
	 * Returns the reference to the bracketdocument.
	 * 
	 * @return the {@code DefaultStyledDocument} bracketDocument
	 */
	public DefaultStyledDocument getBracketDocument() {
		return document;
	}
	
	/**
	 * Returns a reference to the 'intermediate' {@code BracketModel}.
	 * 
	 * @return the {@code BracketModel}
	 */
	public BracketModel getBracketModel() {
		return model;
	}

	/**
	 * Returns the reference to the bracketopen-bracket document style.
	 * 
	 * @return a {@code DefaultStyledDocument}
	 */
	public DefaultStyledDocument getBracketOpenDoc() {
		return bracketOpenDoc;
	}
	
	/**
	 * Returns the reference to the option bracketclose-bracket document style
	 * 
	 * @return a {@code DefaultStyledDocument}
	 */
	public DefaultStyledDocument getBracketOptCloseDoc() {
		return bracketOptCloseDoc;
	}

	/**
	 * Returns the reference to the option bracketopen-bracket document style
	 * 
	 * @return a {@code DefaultStyledDocument}
	 */
	public DefaultStyledDocument getBracketOptOpenDoc() {
		return bracketOptOpenDoc;
	}

	/**
	 * Returns the messagepane for this view.
	 * 
	 * @return a {@code BracketPane}
	 */
	public BracketPane getBracketPane() {
		return bracketPane;
	}

	/**
	 * Returns the reference to the preg bracketclose-bracket document style.
	 * 
	 * @return a {@code DefaultStyledDocument}
	 */
	public DefaultStyledDocument getBracketPregCloseDoc() {
		return bracketPregCloseDoc;
	}

	/**
	 * Returns the reference to the preg bracketopen-bracket document style.
	 * 
	 * @return a {@code DefaultStyledDocument}
	 */
	public DefaultStyledDocument getBracketPregOpenDoc() {
		return bracketPregOpenDoc;
	}
	
	/**
	 * @see nl.fendefen.syntree.mainview.View#getComponent()
	 */
	public JComponent getComponent() {
		return this;
	}
	
	/**
	 * Returns a reference to the {@code HierarchicalController} underlying this 
	 * view.
	 * 
	 * @return a reference to the {@code HierarchicalController} 
	 */
	public HierarchicalController getController() {
		return controller;
	}

	/**
	 * Returns the default style for this document.
	 * 
	 * @return a {@code defaultStyle} reference
	 */
	public Style getDefaultStyle() {
		return this.defaultStyle;
	}
	
	/**
	 * @see nl.fendefen.syntree.mainview.View#getId()
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Returns a reference to the model underlying this view.
	 * 
	 * @return a reference to the {@code HierarchicalModel} 
	 */
	public HierarchicalModel getModel() {
		return controller.getModel();
	}
	
	/**
	 * Returns the reference to the node separator document style.
	 * 
	 * @return a {@code DefaultStyledDocument}
	 */
	public DefaultStyledDocument getNodeSeparatorDoc() {
		return nodeSeparatorDoc;
	}
	
	/**
	 * Returns the value of the setting for the given key, looked up in the
	 * model for this view.
	 */
	public Object getSetting(String key) {
		return Settings.get(key, getModel(), this);
	}

	/**
	 * @see nl.fendefen.syntree.mainview.View#getType()
	 */
	public Class<BracketView> getType() {
		return BracketView.class;
	}
	

	// Setter for bracketpane.
	/**
	 * Sets the messagepane for this view.
	 * 
	 * @param bracketPane the {@code BracketPane} 
	 */
	public void setBracketPane(BracketPane bracketPane) {
		this.bracketPane = bracketPane;
	}
	
	/**
	 * Sets the caret to a new location. As the caret has been moved, no
	 * processCaretEvent should be notified to the controller.
	 * 
	 * @param caret the new caret location.
	 */
	public void setCaret(int caret) {
		// The flag is set before moving the caret so that the caret event this move causes can be
		// told apart from a user move.
		bc.setCaret = true;
		setCaretPosition(caret);	
	}
	
	/**
	 * Checks if the caret is before the location where the bracketview 
	 * tree starts. This is the start of the document or the start of a line.
	 * 
	 * @return {@code true} if the caret is at the start of the document or
	 * directly after a line-end.
	 * @throws BadLocationException 
	 */
	public boolean isCaretBeforeTree() throws BadLocationException {
		int c = getCaretPosition();
		
		// Check if the caret is located after a \n.
		if (c != 0) {
			// Offset 0 counts as before the tree. Otherwise the preceding character must be a
			// line-end.
			if (!document.getText(c - 1, 1).equals("\n")) {
				return false;
			}
		} 
		
		return true;
	}
	
	/**
	 * Checks if the caret is after the location where the bracketview 
	 * tree ends. This could be the end of the document, or a line-end.
	 * 
	 * @return {@code true} if the caret is at the end of the document or
	 * directly before a line-end.
	 * @throws BadLocationException 
	 */
	public boolean isCaretAfterTree() throws BadLocationException {
		int c = getCaretPosition();
		
		// Check if the caret is located before a \n.
		if (c != getDocument().getLength()) {
			// The document end counts as after the tree. Otherwise the character at the caret must
			// be a line-end.
			if (!document.getText(c, 1).equals("\n")) {
				return false;
			}
		} 
		
		return true;
	}
	
	/**
	 * Returns the BV_ prefix used for the settings of this view.
	 */
	public String settingPrefix() {
		return "BV_";
	}

	/**
	 * Puts a value referred by a key in the settings through the
	 * controller, with this view as the qualifying object.
	 * 
	 * @param key the key for the value to put
	 * @param value the actual value to put
	 * @see nl.fendefen.syntree.hierarchicalmodel.HierarchicalController#setSetting(String, java.io.Serializable, Object)
	 */
	public void setSetting(String key, Serializable value) {
		controller.setSetting(key, value, this);
	}

	/**
	 * Sets updating to a new value.
	 * 
	 * @param updating a boolean value whether an update must be blocked or not
	 */
	public void setUpdating(boolean updating) {
		this.updating = updating;
	}
	
	// Changes
	
	/**
	 * Changes the bracket encasing type that is shown in the bracketView. The
	 * new brackets are stored in the model settings, after which the
	 * controller is updated.
	 * 
	 * @param newOpen a {@code String} the new opening bracket
	 * @param newClose a {@code String} the new closing bracket
	 */
	public void changeBracket(Serializable newOpen, Serializable newClose) {
		// Both settings are written before the single update call, so the rebuild sees a matching
		// pair.
		getModel().setSetting("bv-bracket-type-open", newOpen, this);
		getModel().setSetting("bv-bracket-type-close", newClose, this);

		controller.update(null);
	}
	
	/**
	 * Updates the view in response to a changed model. Incoming updates must 
	 * be blocked when this method has not finished, to not let the Document
	 * become intermediate inconsistent. 
	 */
	public void update() {
		update(null, null);
	}
	
	/**
	 * Updates the view in response to a changed model. Incoming updates must 
	 * be blocked when this method has not finished, to not let the Document
	 * become intermediate inconsistent.
	 */
	public synchronized void update(Observable observable, Object object) {
		// While the model is marked out of date (the document listeners do this before queuing
		// their processing), no rebuild happens. This keeps the document from being overwritten
		// while an edit is still pending.
		if (!controller.getModel().isUpToDate()) {
			setUpdating(false);
			return;
		}
		
		System.out.println("BV (" + Thread.currentThread().getId() + ") update begin");
		
		// This suppresses the document, key and caret listeners for the duration of the rebuild.
		updatingDocument = true;		
		
		if (!bc.emptyModel) {
			// Attach the default style.
		    setupDocumentsAndStyles();
			
			// The caret offset is saved before the text is regenerated, so it can be restored
			// afterwards.
			int caret = this.getCaretPosition();
			
			// Update the document.
			model.update();
			model.getBracketDocument(document);		
			
			try {
				System.out.println(document.getText(0, document.getLength()));
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}			
			
			// Make sure the old repaint data is discarded.
			repaint();
			
			// If the rebuilt text is shorter than the saved caret offset, the caret moves to one
			// before the new end. For example, caret 12 on a 10-character document becomes 9.
			if (caret > document.getLength()) {
				caret = document.getLength() - 1;
			}				
			
			setCaretPosition(caret);
			
			updatingDocument = false;
			
			System.out.println("Done in update");	
			
			setLengthyActionStage(LENGTHY_ACTION_DONE);
			// This arms the one-time suppression of the next changedUpdate, the event that the
			// rebuild's style changes post to the event queue. That queue disarms it once it has
			// run what the rebuild posted, also when updatingDocument dropped the event instead.
			trailingChange = true;
			SwingUtilities.invokeLater(() -> trailingChange = false);
		}
		
		updatingDocument = false;
		
		System.out.println("BV (" + Thread.currentThread().getId() + ") update end");
	}
	
	// Zooming
	
	/**
	 * Zooms in on the {@code HierarchicalModel}.
	 */
	public void zoomIn() {
		// Each zoom step changes zoomLevel by 4.
		bc.zoomLevel += 4;
		update();
	}
	
	/**
	 * Zooms out on the {@code HierarchicalModel}.
	 */
	public void zoomOut() {
		// Zooming out is allowed only while font-size plus zoomLevel is positive. With font size
		// 12, zoomLevel goes 0, -4, -8, -12 and then stops, because 12 + (-12) is not positive.
		if (((Integer) getSetting("font-size")).intValue() + bc.zoomLevel > 0) {
			bc.zoomLevel -= 4;
			update();
		}
	}
	
	/**
	 * Resets the zoomLevel to its original level.
	 */
	public void zoomReset() {
		bc.zoomLevel = 0;
		update();
	}

	public void setFocusListenerEnabled(boolean active) {
		this.focusListenerActive = active;
	}

	
}
