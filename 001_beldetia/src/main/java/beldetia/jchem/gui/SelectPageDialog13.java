/*
 * Builds a "Go to" dialog that picks a result page either by a typed page number or by an ID
 * looked up in the hits vector. Two grouped radio buttons choose the mode, and a shared change
 * listener keeps only the matching text field enabled. Because the page is typed freely, okPressed
 * parses it and checks it against maxPage, which init computes and keeps as a field. A valid entry
 * sets the page returned by getSelectedPage and hides the dialog; bad input shows a message and
 * leaves the dialog open.
 */
package beldetia.jchem.gui;

import beldetia.util.IntVector;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SelectPageDialog13 extends JDialog {
  private IntVector hits = null;
  private int cellPerPage = 0;
  private int currentPage = 0;

  private JRadioButton pageRadioButton = null;
  private JRadioButton idRadioButton = null;
  private JTextField pageSpinner = null;
  private JTextField idTextField = null;
  private int selectedPage = 0;
  /**
   * Computed in init and kept so okPressed can bound typed page numbers.
   */
  private int maxPage = 0;
  
  public SelectPageDialog13(IntVector hits, int cellPerPage, int currentPage){
    // Exceptions while building the widgets are printed and not rethrown, which can leave the
    // dialog partly built.
    try{
      this.hits = hits;
      this.cellPerPage = cellPerPage;
      this.currentPage = currentPage;
      init();
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  /**
   * Returns 0 until OK has accepted a page.
   */
  public int getSelectedPage(){
    return selectedPage;
  }
  private void init() throws Exception{
    setTitle("Go to");
    // Page count rounded up: 7 hits at 3 per page give ceil(2.33) = 3.
    maxPage = (int)Math.ceil((double)hits.size()/(double)cellPerPage);

    Container cp = getContentPane();
    cp.setLayout(new GridBagLayout());

    GridBagConstraints gc = new GridBagConstraints();
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.gridx = 0;
    gc.gridy = 0;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    cp.add(pageRadioButton = new JRadioButton("Page",true),gc);
    gc.gridy++;
    cp.add(idRadioButton = new JRadioButton("ID  ",false),gc);
    gc.gridy++;
    ButtonGroup bg = new ButtonGroup();
    bg.add(pageRadioButton);
    bg.add(idRadioButton);
    
    ChangeListener listener = new ChangeListener(){
      public void stateChanged(ChangeEvent event){
        updateEnabled();
      }
    };
    pageRadioButton.addChangeListener(listener);
    idRadioButton.addChangeListener(listener);

    gc.gridy = 0;
    gc.gridx++;
    gc.weightx = 1.0;
    gc.weighty = 0.0;
    // Prefilled with the current page; 6 sets the field's width in columns and does not limit what
    // can be typed.
    pageSpinner = new JTextField(""+currentPage, 6);
    cp.add(pageSpinner,gc);
    gc.gridy++;
    idTextField = new JTextField();
    cp.add(idTextField,gc);
    gc.gridy++;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.SOUTHEAST;
    gc.weighty = 1.0;
    cp.add(getOKButton(),gc);

    // Sets the initial state to match the preselected Page button: page field enabled, ID field
    // disabled.
    updateEnabled();

    pack();
    setSize(new Dimension(200,100));
    setResizable(false);
  }
  private JButton getOKButton(){
    JButton button = new JButton("OK");
    button.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        okPressed();
      }
    });
    return button;
  }
  private void updateEnabled(){
    pageSpinner.setEnabled(pageRadioButton.isSelected());
    idTextField.setEnabled(idRadioButton.isSelected());
  }
  private void okPressed(){
    if (pageRadioButton.isSelected()){
      int page = 0;
      // Trimmed first, so surrounding spaces are accepted; non-numeric text is reported and the
      // dialog stays open.
      String pageString = pageSpinner.getText().trim();
      try{
        page = (new Integer(pageString)).intValue();
      }
      catch (NumberFormatException e){
    	  MessageDialog.showMessage(this,"Wrong number format for page : "+pageString);
    	  return;
      }      
      // Only 1 to maxPage is accepted; with no hits maxPage is 0 and every page is refused.
      if (page < 1 || page > maxPage) {
    	  MessageDialog.showMessage(this,"Page number must be between 1 and "+maxPage);
    	  return;
      }
      selectedPage = page;
      hide();
    }
    else if (idRadioButton.isSelected()){
      String idText = idTextField.getText();
      int id = 0;
      try{
        // The ID text is parsed untrimmed, so any non-numeric text, spaces included, leaves id at
        // 0 and leads to the invalid-ID message.
        id = (new Integer(idText)).intValue();
      }
      catch (NumberFormatException e){
      }
      if (id < 1){
        MessageDialog.showMessage(this,"Invalid ID specified: "+idText);
        return;
      }
      // The ID's index in hits, -1 when absent, decides the page: index 9 at 4 cells per page
      // gives 1 + 9/4 = 3.
      int idx = hits.indexOf(id);
      if (idx != -1){
        selectedPage = 1+(idx/cellPerPage);
        hide();
      }
      else{
        MessageDialog.showMessage(this,"ID not found: "+id);
      }
    }
  }
}
