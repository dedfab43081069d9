/*
 * Shows a frame with a grid of the characters from 0 to 0xFFFF that the chosen font can display
 * and that are neither control nor whitespace characters, eight per row, under a combo box of the
 * Unicode blocks they belong to. When the renderer draws the selected cell it records that symbol
 * and moves the combo box to its block; picking a block while the combo box has focus selects that
 * block's first cell; scrolling drags the selection along so it stays in view. The Insert button
 * or a double-click runs the insert listener, which can read the choice from getSymbol, while
 * Close and Escape hide and dispose the frame. changeFont builds the table and block list, both
 * from the constructor and for later font changes.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class UISymbolChooser extends JFrame {
	
	/**
	 * Set by changeFont as 18-point plain; getCharsInFont tests characters against it and every
	 * cell label is drawn with it.
	 */
	private Font font = null;
	/**
	 * Row-major grid of labels, one per character; it is also the table's data, so a table row and
	 * column index straight into it.
	 */
	protected JLabel[][] chars;
	protected JTable charTable;
	protected JScrollPane scrollTable;
	protected JComboBox selectBlocks;
	protected int end = 0xFFFF; // Ends where char.MAX_VALUE is
	/**
	 * Number of grid columns; initCharacterTable divides the character count by it to get the row
	 * count.
	 */
	protected int columns = 8;
	protected String selectedSymbol;
	protected JPanel buttonPanel;
	protected JButton closeButton = new JButton("Close");
	protected JButton insertButton = new JButton("Insert");
	/**
	 * Kept so setInsertAction can remove the old listener before adding a new one; the
	 * double-click handler also calls it directly.
	 */
	protected ActionListener okAction;
	
	/**
	 * Replaces the insert listener instead of adding a second one; the double-click handler reads
	 * okAction at click time, so it follows the swap as well.
	 */
	public void setInsertAction(ActionListener al) {
		if (okAction != null) {
			insertButton.removeActionListener(okAction);
		}
		
		okAction = al;
		insertButton.addActionListener(al);		
	}
	
	public UISymbolChooser(String title, String theFont, ActionListener okAction) {
		setTitle(title);
		
		// Closing hides and disposes the frame.
		ActionListener closeChooserFrame = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Hiding and disposing are queued on the event thread, to run after the current
				// button event has finished.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setVisible(false);
						dispose();
					}
				});
			}
		};
		
		closeButton.addActionListener(closeChooserFrame);
		
		this.okAction = okAction;
		insertButton.addActionListener(okAction);
		buttonPanel = new JPanel( new FlowLayout() );
		buttonPanel.add(closeButton);
		buttonPanel.add(insertButton);
		
		// Must run before the viewport listener and the add calls below, because it creates
		// scrollTable, charTable and selectBlocks.
		changeFont(theFont);
		
		// Keep the combobox synched with where we're scrolling in the table
	    scrollTable.getViewport().addChangeListener( new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				Rectangle viewRect =  scrollTable.getViewport().getViewRect();
				
				// When the viewrect changes, adjust the combobox:
				int first = charTable.rowAtPoint(new Point(0, viewRect.y));
		    	int last = charTable.rowAtPoint(new Point(0, viewRect.y+viewRect.height-1));
		    	// Below the last row there is no row, so the last row of the table is the last visible one
		    	if (last == -1) {
		    		last = charTable.getRowCount() - 1;
		    	}
		    	
		    	// Nothing to move when no cell is selected
		    	if (charTable.getSelectedRow() < 0 || charTable.getSelectedColumn() < 0) {
		    		return;
		    	}
				
		    	// Move the selection to the first visible row when it scrolled out above
		    	if (first > charTable.getSelectedRow()) {
		    		// The block shown in the combo box is taken from the cell the selection moves
		    		// to, so both stay in step.
		    		selectBlocks.setSelectedItem(getReadableBlockName(Character.UnicodeBlock.of(
		    						chars[first][charTable.getSelectedColumn()].getText().charAt(0))));
		    		charTable.changeSelection(first, charTable.getSelectedColumn(), false, false);
		    	}
		    	
		    	// Do the same of the last row
		    	if (last < charTable.getSelectedRow()) {
		    		selectBlocks.setSelectedItem(getReadableBlockName(Character.UnicodeBlock.of(
		    						chars[last][charTable.getSelectedColumn()].getText().charAt(0))));
		    		charTable.changeSelection(last, charTable.getSelectedColumn(), false, false);
		    	}
		    	
		    }});
	    
	    add(buttonPanel, BorderLayout.SOUTH);
	    add(scrollTable, BorderLayout.CENTER);
		add(selectBlocks, BorderLayout.NORTH);
		
		// The preferred size is set before pack, so pack uses 600 by 515 instead of the table's
		// full height.
		setPreferredSize(new Dimension(600, 515));
		
		// Focus is requested from a queued task on the event thread, so it runs after the
		// constructor has returned.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Set focus on the symbol table.
				scrollTable.requestFocusInWindow();
			}
		});
		
		pack();

		// Listen for escape
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
	    		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
	    // Escape anywhere in the focused window hides and disposes the frame at once, without
	    // queuing as the Close button does.
	    getRootPane().getActionMap().put("Cancel", new AbstractAction() {
	        public void actionPerformed(ActionEvent e) {
	            setVisible(false);
	            dispose();
	        }
	    });
	}
	
	public void changeFont(String nwFont) {
		// Each call replaces the table and the block model; the scroll pane and combo box are
		// created on the first call and reused afterwards.
		font = new Font(nwFont, Font.PLAIN, 18);
		
		ArrayList<Character> charsInFont = getCharsInFont();
		charTable = initCharacterTable(charsInFont);
		// A double-click calls the insert listener with a null event, so that listener has to work
		// without one.
		charTable.addMouseListener(new MouseAdapter(){
			 public void mouseClicked(MouseEvent me){
			   if(me.getClickCount()==2)
				   okAction.actionPerformed(null);
			 }
			 });
		
		if (scrollTable == null) {
			scrollTable = new JScrollPane(charTable);
		} else {
			// The viewport's content is swapped in place, so the frame keeps the same scroll pane
			// in its layout.
			scrollTable.getViewport().removeAll();
			scrollTable.getViewport().add(charTable);
			scrollTable.getViewport().revalidate();
		}
		
		ArrayList<String> unicodeBlocksInFont = getUnicodeBlocks(charsInFont);
		if (selectBlocks == null) {
			selectBlocks = new JComboBox(new DefaultComboBoxModel(unicodeBlocksInFont.toArray()));
		} else {
			// Items are cleared before the new model is set, so the list holds only the new font's
			// blocks.
			selectBlocks.removeAllItems();
			selectBlocks.setModel(new DefaultComboBoxModel(unicodeBlocksInFont.toArray()));
			selectBlocks.revalidate();
		}
		
		// Search for the appropriate Character Block and update the dropdown
		selectBlocks.addActionListener(new ActionListener() { 
			  public void actionPerformed(ActionEvent evt) { 
				  
				  // Don't do anything if the action was called programmatically from another listener
				  if (!selectBlocks.hasFocus()) {
					  return;
				  }
				  
				  String selectedBlock = selectBlocks.getSelectedItem().toString();
				  
				  // Go through the char grid. Start at left top and continue until a UnicodeBlock is found that is the same
				  Boolean row = true;
				  Boolean column = true;
				  for (int i = 0; i < chars.length && row; i++) {
					  for (int j = 0; j < chars[i].length && column; j++) {
						  Character c = chars[i][j].getText().charAt(0);
						  String thisBlock = getReadableBlockName(Character.UnicodeBlock.of(c));
						  if (thisBlock.equals(selectedBlock)) {
							  charTable.changeSelection(i, j, false, false);
							  row = false;
							  column = false;
						  }
					  }
				  }
			  } 
		}); 
		selectBlocks.addPopupMenuListener( new PopupMenuListener() {
	        public void popupMenuWillBecomeVisible(PopupMenuEvent event) {}
	        public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
	            SwingUtilities.invokeLater(new Runnable() {
	                public void run() {
	                    // When the popup closes, focus returns to the table's scroll pane through
	                    // a queued task, so it runs after the current event.
	                    scrollTable.requestFocusInWindow();
	                }            
	            });
	        }
	        public void popupMenuCanceled(PopupMenuEvent event) {}
	    });
	}
	
	protected ArrayList<Character> getCharsInFont() {
		// Collect all displayable, non-control, non-whitespace chars up to end
		ArrayList<Character> charsInFont = new ArrayList<Character>();
		// Walks values 0 to end inclusive; with end at 0xFFFF every kept value fits in a char.
		for (int i = 0; i <= end; i++) {
			if (font.canDisplay(i) && !Character.isISOControl(i)
					&& !Character.isWhitespace(i)) {
				charsInFont.add((char) i);
			}
		}
		
		return charsInFont;
	}
	
	protected ArrayList<String> getUnicodeBlocks(ArrayList<Character> chars) {
		ArrayList<String> unicodeBlocks = new ArrayList<String>();
		for (int i = 0; i <= chars.size()-1; i++) {
			// Blocks keep the order in which they first appear, which follows code point order, so
			// the list matches the order of the table's rows.
			String blockName = getReadableBlockName(Character.UnicodeBlock.of(chars.get(i)));
			if (!unicodeBlocks.contains(blockName)) {
				unicodeBlocks.add(blockName);
			}
		}
		return unicodeBlocks;
	}
	
	// UnicodeBlock names return uppercase, with underscores. Let's fix that
	protected String getReadableBlockName(Character.UnicodeBlock block) {
		if (block == null) {
			// Values with no assigned block all share this one entry.
			return "<null>";
		}
		String blockName = block.toString();
		// BASIC_LATIN, for example, becomes "Basic latin": the first letter stays upper case, the
		// rest goes lower case and underscores become spaces.
		String readableBlockName = Character.toUpperCase(blockName.charAt(0)) + 
									blockName.toLowerCase().replace("_", " ").substring(1);
		
		return readableBlockName;
	}
	
	protected JTable initCharacterTable(ArrayList<Character> charsInFont) {
		
		int length = charsInFont.size();
		
		// Integer division: 1000 characters make 125 rows of 8.
		int rows = length/columns;
		
		chars = new JLabel[rows][columns];
		
		// Fill the arrays
		int n = 0;
		for (int i = 0; i < chars.length; i++) {
			for (int j = 0; j < chars[i].length; j++) {
				// n walks charsInFont in step with the row-major fill, one character per cell.
				String s = "" + (char) ((Character) charsInFont.get(n));
				chars[i][j] = new JLabel(s, SwingConstants.CENTER);
				chars[i][j].setFont(font);
				n++;
			}
		}		
		
		// Indices as headers
		String[] columnNames = new String[columns];
		for (int i = 0; i < columnNames.length; i++) {
			columnNames[i] = "" + i;
		}
		
		// One renderer instance draws every cell, because getCellRenderer is overridden to return
		// it for each row and column.
		final Renderer renderer = new Renderer();
		
		JTable table = new JTable(chars, columnNames) {
			public TableCellRenderer getCellRenderer(int row, int column) {
	            return renderer;
	        }
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		// Rows of 50 pixels hold the 18-point glyphs, the header is removed, and with both row and
		// column selection on in single mode a click picks a single cell.
		table.setRowHeight(50);
		table.setTableHeader(null);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Starts with the top-left cell selected, so the viewport listener has a selection to
		// track from the start.
		table.changeSelection(0, 0, false, false);
		
		return table;
	}
	
	/**
	 * The labels stored in chars are returned as the cell components themselves, so selection
	 * colours are written onto those same labels.
	 */
	public class Renderer extends DefaultTableCellRenderer {
		
		public void checkSelection(JTable t, JLabel l, boolean isSelected) {
			if (isSelected) {
				l.setBackground(t.getSelectionBackground());
				l.setForeground(t.getSelectionForeground());
				// Selection is reported through painting: whenever the selected cell is drawn, its
				// text becomes the chosen symbol and the combo box shows its block.
				setSymbol(l.getText());
				
				// Set the selected Character Block name in the dropdown menu:
				selectBlocks.setSelectedItem(getReadableBlockName(Character.UnicodeBlock.of(l.getText().charAt(0))));
				
			} else {
				l.setBackground(t.getBackground());
				l.setForeground(t.getForeground());
			}
		}
		
		public Component getTableCellRendererComponent(JTable table, 
				Object value, boolean isSelected, 
				boolean hasFocus, int row, int column) { 
			
			if (value instanceof JLabel) {
				JLabel label = (JLabel)value;
				// Made opaque so that the background colour set in checkSelection is actually
				// painted.
				label.setOpaque( true );
				checkSelection(table, label, isSelected);
				return label;
			} else {
				// Any value that is not a JLabel falls back to the default renderer.
				return super.getTableCellRendererComponent(table, value, 
						isSelected, hasFocus, row, column);
			}
		}
	}
	
	
	public String getSymbol() {
		return selectedSymbol;
	}
	
	public void setSymbol(String s) {
		selectedSymbol = s;
	}
	
	public JButton getInsertButton() {
		return insertButton;
	}
	
	public JButton getCloseButton() {
		return closeButton;
	}
}
