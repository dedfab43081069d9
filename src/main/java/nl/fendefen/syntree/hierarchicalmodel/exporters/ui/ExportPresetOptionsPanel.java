package nl.fendefen.syntree.hierarchicalmodel.exporters.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

import org.freehep.graphicsbase.util.export.ExportFileType;
import org.freehep.graphicsio.exportchooser.OptionPanel;

/**
 * This class provides an UI together with an underlying
 * implementation to be used to render graphical output
 * of a tree at some given location
 */
public class ExportPresetOptionsPanel extends OptionPanel
{
    protected String rootKey = null;
    protected JComboBox exportPreset = null;
    protected OptionPanel viewport = null;
    protected JComboBox type = null;
    protected static Vector list = null;
    protected Properties props = null;
    protected OptionPanel imageSettings = null;
    protected OptionScrollPane scrollPane = null;
    private boolean selectionMemory = false;
    
    /**
     * A preset's name is its label in the preset combo box. Its description must equal an
     * ExportFileType description for the preset to select that type.
     */
    public enum Presets{
	EPS_LATEX("(EPS)Latex","SynTree - Encapsulated PostScript (EPS)"),
	PDF_LATEX("PDFLatex","SynTree - Portable Document Format (PDF)"),
	IMAGE("Image","SynTree - Portable Networks Group (PNG)"),
	CUSTOM_SETTING("Custom setting",null);
	
	protected String name=null;
	protected String description=null;
	
	Presets(String theName, String theDescription){
	    this.name=theName;
	    this.description=theDescription;
	}
	
	/**
	 * 
	 * @return name -- the title of the element
	 * 
	 * @category Getter
	 */
	public String getName(){
	    return this.name;
	}
	
	/**
	 * 
	 * @return description -- the underlying description of the element
	 * 
	 * @category Getter
	 */
	public String getDescription(){
	    return this.description;
	}
	
	/**
	 * This method returns the  Preset entry if the given
	 * name resolves to valid one
	 * 
	 * @param theName
	 * @return the matching preset, or null if none matches
	 * 
	 * @category Utilities
	 */
	public static Presets getPresetByName(String theName){
	    Presets preset=null;
	    // theName must not be null; an unknown name yields null.
	    if(theName.equals(EPS_LATEX.getName()))
		preset=EPS_LATEX;
	    else if(theName.equals(PDF_LATEX.getName()))
		preset=PDF_LATEX;
	    else if(theName.equals(Presets.IMAGE.getName()))
		preset=Presets.IMAGE;
	    else if(theName.equals(Presets.CUSTOM_SETTING.getName()))
		preset=Presets.CUSTOM_SETTING;
	    return preset;
	}
	
	/**
	 * This method looks up an {@link ExportFileType}
	 * in the saved list whose description matches
	 * the given description, if found.
	 * 
	 * Important consumer is the {@link ExportPresetOptionsPanel#showExportPresetOptionsPanel()}
	 * 
	 * @param description
	 * 
	 * @category Utilities
	 */
	public static ExportFileType getExportFileType(String description){
	    ExportFileType fileType=null;
	    boolean hasFound=false;
	    // The search stops at the first match and skips entries that are not ExportFileType, such
	    // as JLabel headers.
	    for(int i=0;i<list.size() && !hasFound ;i++){
		Object obj=list.elementAt(i);
		if(obj instanceof ExportFileType){
		    ExportFileType saveAs=(ExportFileType)obj;
		    if(saveAs.getDescription().equals(description)){
			fileType=saveAs;
			hasFound=true;
		    }
		}
	    }
	    return fileType;
	} //of getExportFileType
	
	
    }

    
    
    /**
     * This constructor initialises the options panel
     * @param options
     * @param rootKey
     * 
     * @category Constructor
     */
    public ExportPresetOptionsPanel(Properties options, String rootKey) {
    	this(options, rootKey, "");
    }
    
    /**
     * @param options
     * @param rootKey
     * @param title
     * 
     * @category Constructor
     */
    public ExportPresetOptionsPanel(Properties options, String rootKey, String title){
	super(title);
	// The options are kept so that each selected type can build its option panel from them.
	this.props=options;
	this.setBorder(BorderFactory.createEmptyBorder());
	this.initComponent();
    }
    
    /**
     * This method defines layout of the message and initialises
     * each constituent of the graphical UI
     * 
     * @category Initialisator
     */
    protected void initComponent(){
	
	//presetPanel
	this.exportPreset=new JComboBox(new String[]{
		Presets.PDF_LATEX.getName(),
		Presets.EPS_LATEX.getName(),
		Presets.IMAGE.getName(),
		Presets.CUSTOM_SETTING.getName()
	});
	{
	    this.exportPreset.setOpaque(false);
	    OptionPanel presetPanel=new OptionPanel(null);
	    presetPanel.add(new JLabel("Recommended settings for:"),"0 * [12 0 2 0] l");
	    presetPanel.add(this.exportPreset, "0 1 1 1 [0 0 10 0] w");
	    this.add(presetPanel, "0 0 1 1 [0 0 0 0] w");
	}

	//scrollPane 
	{
	    this.viewport = new OptionPanel(null);
	    this.viewport.setOpaque(false);
	    this.viewport.add(new JLabel("Advanced settings"), "0 0 1 1 [0 5 10 0] l");

	    // list is static, so every new panel replaces the list that all instances share.
	    list = new Vector();
	    
	    this.type = new JComboBox(list);
	    this.type.setMaximumRowCount(16);
	    ListCellRenderer dr = this.type.getRenderer();
	    this.type.setRenderer(new SaveAsRenderer(dr));
	    this.type.setOpaque(false);
	
	    
	    OptionPanel typePanel = new OptionPanel("Image type");
	    typePanel.setOpaque(false);
	    typePanel.add("0 0 1 1 [2 2 2 2] w", this.type);
	    this.viewport.add(typePanel, "0 1 1 1 [0 5 0 10] w");
	    JPanel filler = new JPanel();
	    filler.setOpaque(false);
	    // The filler in row 3 takes the spare vertical space and keeps the settings rows at the
	    // top.
	    this.viewport.add(filler, "0 3 1 1 [0 0 0 0] {0.0, 1.0} wh");

	    this.scrollPane = new OptionScrollPane(this.viewport);

	    this.scrollPane.setHorizontalScrollBarPolicy(31);
	    this.scrollPane.getVerticalScrollBar().setUnitIncrement(10);
	    this.scrollPane.setBorder(BorderFactory.createEmptyBorder());
	    this.scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
	    this.scrollPane.getViewport().setOpaque(false);

	    this.scrollPane.setOpaque(false);
	    this.scrollPane.addComponentListener(new ComponentAdapter()
		{
		    public void componentResized(ComponentEvent ce)
		    {
			Component source = ce.getComponent();
			// The minimum size is pinned once, to the preferred size at the first resize, and is
			// left alone afterwards.
			if (!source.isMinimumSizeSet())
			{
			    source.setMinimumSize(source.getPreferredSize());
			}
		    }
		});
	    
	    this.add(this.scrollPane, "0 1 1 1 [5 5 5 0] wh");
	}
    } //of initComponent()
    
    /**
     * This method is always called after initComponent()
     * 
     * @category Mutator
     */
    public void showExportPresetOptionsPanel(){
	
	/**
	 * This listens to internal change, so that the combo box
	 * selection performs certain events according
	 * to handler implemented below
	 */
	this.exportPreset.addItemListener(new ItemListener() {
	    public void itemStateChanged(ItemEvent e) {
		if(e.getStateChange()==ItemEvent.SELECTED){
		    Presets preset=Presets.getPresetByName((String)e.getItem());
		    // Custom setting has a null description, so no type matches, exportAs is null and
		    // choosing it changes nothing.
		    ExportFileType exportAs=Presets.getExportFileType(preset.getDescription());
		    if(exportAs!=null){
			//determine index of selected type in the JCombo box
			int index=-1;
			// index stays -1 when the type is not in the combo box.
			for(int i=0;i<type.getItemCount() && index==-1;i++){
			    if(type.getItemAt(i)instanceof ExportFileType){
				ExportFileType fileType=(ExportFileType)type.getItemAt(i);
				if(fileType.getDescription().equals(exportAs.getDescription())){
				    index=i;
				}
			    }
			}
			
			//select it
			ItemListener[] listener=type.getItemListeners();
			// The type combo's listeners are detached while selecting, or its handler would switch
			// the preset back to Custom setting.
			for(ItemListener il:listener)
			    type.removeItemListener(il);
			type.setSelectedIndex(index);
			for(ItemListener il:listener)
			    type.addItemListener(il);
			
			//get ImageSettings
			setSettingsOfExportType(exportAs);
		    }
		}
	    }
	});
	
	this.type.addItemListener(new ItemListener() {
	    public void itemStateChanged(ItemEvent e) {
		if(e.getStateChange()==ItemEvent.SELECTED){
		    
		    // select 'Custom setting' in exportPreset combo box
		    // as someone is fooling around with the export Preset
		    //change event should be prevented
		    Presets[] values=Presets.values();
		    int index=-1;
		    // The position in Presets.values() is used as the combo index. Custom setting is 3 in
		    // both because both orders list it last.
		    for(int i=0;i<values.length && index==-1;i++)
			if(values[i].getName().equals(Presets.CUSTOM_SETTING.getName()))
			    index=i;
		    // The preset combo's listeners are detached so this selection does not start a preset
		    // lookup.
		    ItemListener[] listener=exportPreset.getItemListeners();
		    for(ItemListener il:listener)
			exportPreset.removeItemListener(il);
		    exportPreset.setSelectedIndex(index);
		    for(ItemListener il:listener)
			exportPreset.addItemListener(il);
		    
		    // The item may be a JLabel category entry; setSettingsOfExportType shows a hint for
		    // those.
		    setSettingsOfExportType(e.getItem());
		}
	    }
	});
	
	// The default preset is chosen only on the first call. The combo starts on PDF_LATEX, so
	// selecting IMAGE is a change and fires the listener added above.
	if(!this.selectionMemory){
	    this.exportPreset.setSelectedItem(Presets.IMAGE.getName());
	    this.selectionMemory=true;
	}	
    }
    
    
    /**
     * This method is used to sets an image/settings
     * 
     * @param selectedExportType
     * 
     * @category Mutator
     */
    public void setSettingsOfExportType(Object selectedExportType){
	// The previous settings panel is removed so that only one occupies row 2.
	if (this.imageSettings != null) {
	    this.viewport.remove(this.imageSettings);
	}

	if ((selectedExportType instanceof ExportFileType))
	{
	    // This uses the combo's current selection rather than the argument, so both must agree.
	    ExportFileType selectedType = (ExportFileType) this.getSelectedExportFileType();
	    if (selectedType.hasOptionPanel())
	    {
		this.imageSettings = (OptionPanel) selectedType.createOptionPanel(props);
		this.imageSettings.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Image settings"));
		this.imageSettings.setOpaque(false);
	    }
	    else
	    {
		this.imageSettings = new OptionPanel();
		this.imageSettings.setOpaque(false);
		this.imageSettings.add(new JLabel("No settings for selected image type"));
	    }
	} else if ((selectedExportType instanceof JLabel)) {
	    this.imageSettings = new OptionPanel();
	    this.imageSettings.setOpaque(false);
	    this.imageSettings.add(new JLabel("Please select an image format for this category"));
	} else {
	    this.imageSettings = new OptionPanel();
	    JTextArea error = new JTextArea("Error: Selected image type not recognised. Cannot display corresponding settings.\n Underlying object type is '" + selectedExportType.getClass().getName() + "' but should be of '" + ExportFileType.class.getName());

	    error.setLineWrap(true);
	    error.setWrapStyleWord(true);
	    error.setForeground(Color.red);
	    this.imageSettings.add(error);
	}
    	// Row 2 lies between the type panel in row 1 and the filler in row 3.
    	this.viewport.add(this.imageSettings, "0 2 1 1 [10 5 0 10] w");
    	this.viewport.revalidate();
    }

    /**
	 * 
	 * @return type.selectedItem
	 * 
	 * @category Getter
	 */
	public Object getSelectedExportFileType() {
	    return this.type.getSelectedItem();
	}
	
	/**
	 * 
	 * @param newType
	 * 
	 * @category Setter
	 */
	public void setSelectedExportFileType(ExportFileType newType) {
	    this.type.setSelectedItem(newType);
	}
	
	/**
	 * Listens to every selection of the image type, also those made by choosing a preset.
	 * 
	 * @param listener
	 * 
	 * @category Mutator
	 */
	public void addTypeListener(ActionListener listener) {
	    this.type.addActionListener(listener);
	}
	
	/**
	 * 
	 * @return list
	 * 
	 * @category Getter
	 */
	public Vector getExportFileTypeList() {
	    return list;
	}
	
	
	
	/**
	 * Renders export file types by their file filter description
	 * and JLabel entries as themselves.
	 */
	private static class SaveAsRenderer
	    implements ListCellRenderer {
	    protected ListCellRenderer defaultRenderer = null;

	    public SaveAsRenderer(ListCellRenderer renderer) {
		this.defaultRenderer = renderer;
	    }

	    @Override
	    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		JLabel component = (JLabel) this.defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		if ((value instanceof ExportFileType))
		{
		    // Export types are shown by their file filter description.
		    component.setText(((ExportFileType) value).getFileFilter().getDescription());
		}
		else if ((value instanceof JLabel)) {
		    // A JLabel entry is drawn as itself, ignoring selection and focus styling.
		    return (JLabel) value;
		}
		return component;
	    }
	}
}
