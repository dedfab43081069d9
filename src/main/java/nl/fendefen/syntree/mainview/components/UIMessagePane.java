/*
 * Builds a Swing panel that shows an icon and a short wrapped message, with Copy, Show/Hide
 * details and Close buttons and a hidden text area for long detail text. One constructor takes the
 * texts and icon directly; the other turns a Throwable and an optional model into a bug report and
 * picks the icon from the first word of the exception message. Both end in initComponent, which
 * lays out three GridBag rows: message, buttons, and an empty holder that the details toggle fills
 * or empties. createDialog then wraps the panel in a JDialog, which the close and toggle actions
 * expect as the top-level ancestor.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.exporters.SerialExporter;

public class UIMessagePane extends JPanel {
		
    /**
     * These prefixes double as keys into the icons map; each ends with a space so that the
     * Throwable constructor can match the first word of a message, for example "Warning: " from
     * "Warning: file not found".
     */
    public static final String WARNING = "Warning: ";
    public static final String ERROR   = "Error: ";
    public static final String QUESTION= "Question: ";
    public static final String INFO    = "Info: ";
    
    /**
     * The captions are public and non-final, so they can be changed before a pane is built; the
     * details toggle reads the show and hide captions again each time it flips.
     */
    public static String SHOW_DETAILS_BUTTON_LABEL = "Show details";
    public static String HIDE_DETAILS_BUTTON_LABEL = "Hide details";
    public static String COPY_BUTTON_LABEL = "Copy text";
    public static String CLOSE_BUTTON_LABEL = "Close";
    
    /**
     * One static slot shared by every pane, not per instance; createDialog installs the window
     * listener that clears it.
     */
    public static Throwable lastThrownException = null; // Reset when the dialog is closed
    
    /**
     * Set by initComponent; details, detailsArea and subpanel are reused later by the toggle and
     * copy actions, and closeButton becomes the dialog's default button.
     */
    protected String abbrMsg = null;
    protected String detailMsg = null;
    protected Icon icon = null;
    protected JTextArea details = null;
    protected JComponent detailsArea = null;
    protected JButton showDetailButton = null;
    protected JButton copyButton = null;
    /**
     * True while detailsArea sits inside subpanel; it starts false, so a new pane shows only the
     * message and the buttons.
     */
    protected boolean isDetailShown = false;
    protected JPanel subpanel = null;
    protected JButton closeButton = null;
    
    /**
     * Filled once in the static block from the look-and-feel option pane icons; UIManager returns
     * null for a key the current look and feel does not define.
     */
    protected static final Map<String, Icon> icons = new HashMap<String, Icon>();
    
    static {
        icons.put(WARNING, UIManager.getIcon("OptionPane.warningIcon"));
        icons.put(ERROR, UIManager.getIcon("OptionPane.errorIcon"));
        icons.put(QUESTION, UIManager.getIcon("OptionPane.questionIcon"));
        icons.put(INFO, UIManager.getIcon("OptionPane.informationIcon"));
    }
    
    /**
     * Returns an icon based on the prefix that needs to be used for a particular dialog.
     * Works as a registry for now
     */
    public static Icon getIcon(String exceptionType) {
        // A prefix that is not in the map, such as "Fatal: ", gives null, and the JLabel built
        // from it then shows no icon.
        return icons.get(exceptionType);
    }

    // Public constructor
    public UIMessagePane(
            String abbrMessage, 
            String detailMessage, 
            Icon icon)
    {
        // Delegates all layout to initComponent, so both constructors build the same widget tree.
        initComponent(abbrMessage, detailMessage, icon);
    }
    
    /**
     * Builds a bug-report pane: the detail text holds a stack trace followed by the exported
     * model, and the visible message ends with the exception message.
     */
    public UIMessagePane(Throwable e, HierarchicalModel model) {
        StringWriter writer = new StringWriter();
        writer.append("======\nTrace:\n======\n\n");
        // When the exception wraps another, only the cause's trace is written, not the wrapper's.
        if(e.getCause() != null) {
            e.getCause().printStackTrace(new PrintWriter(writer));
        } else {
            e.printStackTrace(new PrintWriter(writer));
        }
        writer.append("\n======\nModel:\n======\n\n");
        // A failure while exporting the model must not stop the report from being shown, so the
        // exporter's exception message is written in place of the model text.
        try {
            // A null model is reported as N/A instead of being passed to the exporter.
            writer.append(model == null ? "N/A" : SerialExporter.modelToBase64(model));
        } catch (Exception ex) {
            writer.append(ex.getMessage());    
        }
        writer.flush();
        // Falls back to the error icon unless the message contains a space.
        String exceptionType = ERROR;
        // The first word including its trailing space becomes the icon key: "Warning: disk full"
        // gives "Warning: " and so the warning icon, while a null message or one without a space
        // keeps ERROR.
        if(e.getMessage() != null && e.getMessage().indexOf(" ") > -1) {
            exceptionType = e.getMessage().substring(0, e.getMessage().indexOf(" ") + 1);
        }
        String message = "Whoops! Something double-plus ungood happened\n"
                +"You can help us fix this by sending an email to bugreports@mail.example\n"
                +"under a subject starting with '[Syntree Bug]', containing the following:\n"
                +"- A description of what you were doing, what you expected and what actually happened.\n"
                +"- Any save-files that you used during the session that lead to this error.\n"
                +"- The text in the box below (use the copy-button to get in on your clipboard).";
        // String concatenation turns a null exception message into the text "null" here.
        initComponent(message+"\n\nMessage: "+e.getMessage(), writer.toString(), getIcon(exceptionType));
    }
    
    protected void initComponent(
            String abbrMessage, 
            String detailMessage, 
            Icon theIcon)
    {
        // Container setup
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));    // Outer margins
        
        abbrMsg = abbrMessage;
        detailMsg = detailMessage;
        icon = theIcon;
        
        // One constraints object serves all three rows; add copies the constraints into the
        // layout, so each row resets weight, anchor, fill and bounds without changing the rows
        // added earlier.
        MessagePaneGridBagConstraints constraints = new MessagePaneGridBagConstraints();
        
        // Icon and abbreviated message
        JPanel topPanel = new JPanel(
                new BorderLayout( 
                        6,      // Horizontal gap between icon and message 
                        0       // Vertical gap between icon and message
                ));
        
        topPanel.setBorder( BorderFactory.createEmptyBorder(
                0, 5, 5, 0 ));    // Gap between top panel and text area
        
        // The icon goes on the west edge and the message on the east, 6 pixels apart.
        topPanel.add( new JLabel( icon ), BorderLayout.WEST );
        
        JTextArea msgArea = new JTextArea();
        
        msgArea.setText( abbrMsg );
        msgArea.setColumns( 40 ); // Yes, in this stupid API this explicitly means "width in characters"
        // Borrowing a JLabel's font and colour and switching off opacity and editing makes the
        // text area look like a label while it still wraps at word boundaries within the 40-column
        // width.
        msgArea.setFont( (new JLabel()).getFont() );
        msgArea.setForeground( (new JLabel()).getForeground() );
        msgArea.setOpaque( false );
        msgArea.setEditable( false );
        msgArea.setLineWrap( true );
        msgArea.setWrapStyleWord( true );
        
        // Row 0, one cell wide, with no extra weight, so the message keeps its preferred size.
        constraints.setWeight( 0.0, 0.0 );
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.setGridBounds( 0, 0, 1, 1 );
        
        topPanel.add( msgArea, BorderLayout.EAST );
        add( topPanel, constraints );
        
        // Buttons
        constraints.setWeight( 1.0, 0.0 );
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // Row 1 spans two columns and takes all horizontal weight, so the right-aligned button row
        // stretches to the pane's width.
        constraints.setGridBounds( 0, 1, 2, 1 );
        
        add( createButtonsPanel(), constraints);
        
        // Detailed text area
        details = new JTextArea();
        // Eight rows of 50 columns set the preferred size of the scroll viewport; longer traces
        // scroll inside it.
        details.setColumns( 50 );
        details.setRows( 8 );
        details.setText( detailMsg );
        details.setEditable( false );
        
        // Detail area
        detailsArea = new JPanel(
            new BorderLayout(
                    0, // Horizontal gap, left unused 
                    10 // Vertical gap between separator and scrollpane
                ));
        
        detailsArea.setBorder( BorderFactory.createEmptyBorder(
                10, 4, 4, 4 ));
        
        // A separator on top and the scrolling trace below, 10 pixels apart.
        detailsArea.add( new JSeparator(), BorderLayout.NORTH );
        detailsArea.add( new JScrollPane(details), BorderLayout.CENTER );
        
        // Detail area container
        subpanel = new JPanel( new BorderLayout() );
        
        // Row 2 is the only row with vertical weight, so when the dialog is packed with details
        // shown, any extra height goes to the trace; subpanel stays empty until the toggle adds
        // detailsArea.
        constraints.setWeight( 1.0, 1.0 );
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.setGridBounds( 0, 2, 2, 1 );
        add( subpanel, constraints );
    }

    /**
     * Wraps the panel in a JDialog owned by the owner's frame, disposes it on close and clears
     * lastThrownException once the window has closed.
     */
    public JDialog createDialog( Component owner )
    {
        // For a null owner, JOptionPane supplies its shared root frame as the dialog's owner.
        JDialog dialog = new JDialog( JOptionPane.getFrameForComponent( owner ) );
        dialog.getContentPane().add( this, BorderLayout.CENTER );
        dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent we) {
                UIMessagePane.lastThrownException = null;
            }
        });
        dialog.setIconImage(UIIcons.addImage("icons/syntree_new.png"));
        // Packing comes before positioning so the final size is used; with a null owner the dialog
        // is centred on the screen, otherwise it keeps its default position.
        dialog.pack();
        
        if( owner == null ) {
            dialog.setLocationRelativeTo( null );
        }
        
        // closeButton exists only after initComponent has run createButtonsPanel; as the default
        // button, Enter closes the dialog.
        dialog.getRootPane().setDefaultButton( closeButton );
        
        return dialog;
    }
    
    protected JPanel createButtonsPanel() {
        // Buttons sit right-aligned in the order Copy, Show details, Close, with Alt mnemonics C,
        // D and X.
        JPanel panel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        copyButton = new JButton(COPY_BUTTON_LABEL);
        copyButton.addActionListener( new CopyButtonAction() );
        copyButton.setMnemonic( 'C' );
        panel.add( copyButton );
        showDetailButton = new JButton( SHOW_DETAILS_BUTTON_LABEL );
        showDetailButton.addActionListener( new ShowDetailButtonAction() );
        showDetailButton.setMnemonic( 'D' );
        panel.add( showDetailButton );
        closeButton = new JButton( CLOSE_BUTTON_LABEL );
        closeButton.addActionListener( new CloseButtonAction() );
        closeButton.setMnemonic( 'X' );
        panel.add( closeButton );
        return panel;
    }
    
    protected class CloseButtonAction extends AbstractAction {
        /**
         * Disposing the dialog fires windowClosed, so the listener from createDialog also clears
         * lastThrownException.
         */
        public void actionPerformed( ActionEvent evt ) {
            ((JDialog)getTopLevelAncestor()).dispose();
        }
    }

    protected class ShowDetailButtonAction extends AbstractAction {
        public void actionPerformed( ActionEvent evt ) {
            // Moves detailsArea in or out of subpanel and swaps the caption to match, keeping
            // isDetailShown in step with what is on screen.
            if( isDetailShown ) {
                subpanel.remove( detailsArea );
                isDetailShown = false;
                showDetailButton.setText( SHOW_DETAILS_BUTTON_LABEL );
            } else {
                subpanel.add( detailsArea, BorderLayout.CENTER );
                showDetailButton.setText( HIDE_DETAILS_BUTTON_LABEL );
                isDetailShown = true;
            }
            
            // resize the owning dialog accordingly
            ((JDialog)getTopLevelAncestor()).pack();
        }
    }

    protected class CopyButtonAction extends AbstractAction {
        public void actionPerformed( ActionEvent evt ) {
            // Copies the whole trace to the system clipboard even while the details are hidden,
            // since the text area exists from construction on.
            details.selectAll();
            details.copy();
        }
    }

    /**
     * Sets position and weight in one call each; the fields these do not touch, such as anchor,
     * fill and insets, keep whatever the previous row left in them.
     */
    protected class MessagePaneGridBagConstraints extends GridBagConstraints {
        public void setGridBounds( int x, int y, int width, int height ) {
            gridx = x;
            gridy = y;
            gridwidth = width;
            gridheight = height;
        }
        
        public void setWeight( double weightx, double weighty ) {
            this.weightx = weightx;
            this.weighty = weighty;
        }
    }
}
