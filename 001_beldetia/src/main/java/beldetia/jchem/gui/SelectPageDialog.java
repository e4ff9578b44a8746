/*
 * Builds a "Go to" dialog that picks a result page either by number with a spinner or by an ID
 * looked up in the hits vector. Two grouped radio buttons choose the mode, and a shared change
 * listener keeps only the matching input enabled. When OK is pressed, okPressed turns the input
 * into a 1-based page number, stores it for getSelectedPage and hides the dialog; invalid input
 * shows a message and leaves the dialog open.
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
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SelectPageDialog extends JDialog {
  private IntVector hits = null;
  private int cellPerPage = 0;
  private int currentPage = 0;

  private JRadioButton pageRadioButton = null;
  private JRadioButton idRadioButton = null;
  private JSpinner pageSpinner = null;
  private JTextField idTextField = null;
  /**
   * Stays 0 until OK succeeds, so 0 tells the caller that no page was chosen.
   */
  private int selectedPage = 0;

  public SelectPageDialog(IntVector hits, int cellPerPage, int currentPage){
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
  public int getSelectedPage(){
    return selectedPage;
  }
  private void init() throws Exception{
    setTitle("Go to");
    // Page count rounded up: 25 hits at 10 per page give ceil(2.5) = 3.
    int maxPage = (int)Math.ceil((double)hits.size()/(double)cellPerPage);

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
    // The spinner runs from 1 to maxPage starting at currentPage; SpinnerNumberModel throws
    // IllegalArgumentException when currentPage lies outside that range, as with no hits where
    // maxPage is 0, and the constructor's catch prints it.
    SpinnerModel sm = new SpinnerNumberModel(currentPage,1,maxPage,1);
    pageSpinner = new JSpinner(sm);
    cp.add(pageSpinner,gc);
    gc.gridy++;
    idTextField = new JTextField();
    cp.add(idTextField,gc);
    gc.gridy++;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.SOUTHEAST;
    gc.weighty = 1.0;
    cp.add(getOKButton(),gc);

    // Sets the initial state to match the preselected Page button: spinner enabled, ID field
    // disabled.
    updateEnabled();

    pack();
    // Replaces the packed size with a fixed 200 by 100.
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
      selectedPage = ((Integer)pageSpinner.getModel().getValue()).intValue();
      hide();
    }
    else if (idRadioButton.isSelected()){
      String idText = idTextField.getText();
      int id = 0;
      try{
        // Non-numeric text leaves id at 0, which the id < 1 check below reports.
        id = (new Integer(idText)).intValue();
      }
      catch (NumberFormatException e){
      }
      if (id < 1){
        MessageDialog.showMessage(this,"Invalid ID specified: "+idText);
        return;
      }
      // The ID's index in hits, -1 when absent, decides the page: index 23 at 10 cells per page
      // gives 1 + 23/10 = 3.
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
