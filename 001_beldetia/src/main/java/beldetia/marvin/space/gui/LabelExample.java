/*
 * Demo window that puts an MSpaceEasy canvas in its content pane, places four labels created
 * through the event handler, and installs a popup menu. Each menu item sends a property command
 * through the canvas's callback method. The label color items also recolor all four labels
 * directly.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.WindowConstants;

public class LabelExample extends JFrame {

	MSpaceEasy mspace;
	Label[] labels = null;
	public static void main(String[] args) {
		new LabelExample();
	}
	
	public LabelExample() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setSize(500, 500);
    setLocationRelativeTo(null);

    // The frame is shown before the canvas is created and added to its content pane.
    setVisible(true);

    try {
        mspace = new MSpaceEasy(true);
    } catch (Exception e) {
        e.printStackTrace();
    }
    mspace.setSize(500, 500);
    mspace.addCanvas(getContentPane());
		
    labels = new Label[4];
    // The same coordinate array is used for each label, with c[1] raised by 50 before each later
    // one, so the labels sit at y = 50, 100, 150 and 200 with x = 50.
    float[] c = {50,50};
    labels[0] = mspace.getEventHandler().createLabel("First label", c);
    labels[0].setBackgroundColor(Color.black);
    labels[0].setForegroundColor(Color.white);
    c[1]+=50;
    labels[1] = mspace.getEventHandler().createLabel("Second label",c);
    labels[1].setBackgroundColor(Color.white);
    labels[1].setForegroundColor(Color.black);
    c[1]+=50;
    labels[2] = mspace.getEventHandler().createLabel("Third label",c);
    // Only the third and fourth labels call ignoreDrawProperties(true); the first two use the
    // default.
    labels[2].ignoreDrawProperties(true);
    labels[2].setBackgroundColor(Color.black);
    labels[2].setForegroundColor(Color.white);
    c[1]+=50;
    labels[3] = mspace.getEventHandler().createLabel("Fourth label",c);
    labels[3].ignoreDrawProperties(true);
    labels[3].setBackgroundColor(Color.white);
    labels[3].setForegroundColor(Color.black);
    
    createMSpacePopupMenu();
    pack();
	}
	
	private void createMSpacePopupMenu() {
		JPopupMenu popup = new JPopupMenu();
    // The popup and both submenus use heavyweight windows, not lightweight ones.
    popup.setLightWeightPopupEnabled(false);

    JMenu label = new JMenu("Label");
    label.getPopupMenu().setLightWeightPopupEnabled(false);
    JCheckBoxMenuItem draw2d = new JCheckBoxMenuItem("Draw2D");
    // This action command becomes the property name that chbal sends with the check state.
    draw2d.setActionCommand("Label.Draw2D");
    draw2d.setState(true);
    JRadioButtonMenuItem smallMenuItem = new JRadioButtonMenuItem("Small");
    smallMenuItem.setActionCommand("Small");
    smallMenuItem.setSelected(true);
    JRadioButtonMenuItem medMenuItem = new JRadioButtonMenuItem("Medium");
    medMenuItem.setActionCommand("Medium");
    JRadioButtonMenuItem largeMenuItem = new JRadioButtonMenuItem("Large");
    largeMenuItem.setActionCommand("Large");
    
    JRadioButtonMenuItem whiteMI = new JRadioButtonMenuItem("White");
    // Color items carry a hex color string as the action command, and that string is sent as the
    // property value.
    whiteMI.setActionCommand("#ffffff");
    whiteMI.setSelected(true);
    JRadioButtonMenuItem blackMI = new JRadioButtonMenuItem("Black");
    blackMI.setActionCommand("#000000");
    
    JMenu background = new JMenu("Background");
    background.getPopupMenu().setLightWeightPopupEnabled(false);
    JRadioButtonMenuItem white = new JRadioButtonMenuItem("White");
    white.setActionCommand("#ffffff");
    white.setSelected(true);
    JRadioButtonMenuItem black = new JRadioButtonMenuItem("Black");
    black.setActionCommand("#000000");
    
    // Each ButtonGroup makes its radio items mutually exclusive: background color, label color and
    // label size.
    ButtonGroup bgbg = new ButtonGroup();
    bgbg.add(white);
    bgbg.add(black);
    
    ButtonGroup lcbg = new ButtonGroup();
    lcbg.add(whiteMI);
    lcbg.add(blackMI);
    
    ButtonGroup labelsizebg = new ButtonGroup();
    labelsizebg.add(smallMenuItem);
    labelsizebg.add(medMenuItem);
    labelsizebg.add(largeMenuItem);
    
    popup.add(label);
    label.add(draw2d);
    label.addSeparator();
    label.add(smallMenuItem);
    label.add(medMenuItem);
    label.add(largeMenuItem);
    label.addSeparator();
    label.add(whiteMI);
    label.add(blackMI);
    popup.add(background);
    background.add(white);
    background.add(black);

    ActionListener al = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
                mspace.callback(e.getActionCommand(), null);
        }
    };
    
    ActionListener chbal = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
              JCheckBoxMenuItem chb = (JCheckBoxMenuItem) e.getSource();
              // Sends setProperty with the property name and "true" or "false". For example,
              // unchecking Draw2D sends ["Label.Draw2D", "false"].
              mspace.callback("setProperty", new String[]{e.getActionCommand(), ""+chb.getState()});
      }
    };

    draw2d.addActionListener(chbal);
    // Size items send ("Label.Size", "Small"), ("Label.Size", "Medium") or ("Label.Size",
    // "Large").
    addActionListener(smallMenuItem, "Label.Size", mspace);
    addActionListener(medMenuItem, "Label.Size", mspace);
    addActionListener(largeMenuItem, "Label.Size", mspace);
    addActionListener(whiteMI, "Label.BackgroundColor", mspace);
    addActionListener(blackMI, "Label.BackgroundColor", mspace);
    // Canvas background items use property "BackgroundColor", while the label color items use
    // "Label.BackgroundColor".
    addActionListener(white, "BackgroundColor", mspace);
    addActionListener(black, "BackgroundColor", mspace);
    // The finished popup is handed to the canvas through the "addPopupMenu" callback.
    mspace.callback("addPopupMenu", popup);
    
    ActionListener colorAL = getLabelColorActionListener();
  	// whiteMI and blackMI now have two listeners each: one sends setProperty, and colorAL sets the
  	// colors on the Label objects directly.
  	whiteMI.addActionListener(colorAL);
  	blackMI.addActionListener(colorAL);
	}
	
	/**
	 * Wraps the button's action command as the value of the given property in a "setProperty"
	 * callback.
	 */
	private void addActionListener(final AbstractButton b, final String property, final CallbackIface mspace) {
    b.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        		mspace.callback("setProperty",  new String[]{property, e.getActionCommand()});
        }
    });
	}
	
	// This is just an example how to set properties of
	// a bunch of labels.
	private ActionListener getLabelColorActionListener() {
		// Compares the action command with the two hex strings and gives every label that
		// background with a contrasting foreground. Any other command leaves the labels unchanged.
		return new ActionListener() {
			private String whiteString = "#ffffff";
			private String blackString = "#000000";
    	public void actionPerformed(ActionEvent e) {
          for (int i=0;i<labels.length;i++) {
        		  Label label = (Label)labels[i];
	            if (e.getActionCommand().equals(whiteString)) {
	            	label.setBackgroundColor(Color.white);
	            	label.setForegroundColor(Color.black);
	            } else if (e.getActionCommand().equals(blackString)) {
	              label.setBackgroundColor(Color.black);
	              label.setForegroundColor(Color.white);
	            }
          }
    	}
  	};
	}
}
