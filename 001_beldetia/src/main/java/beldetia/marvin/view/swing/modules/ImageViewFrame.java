/*
 * Shows one Image in its own frame, with a File menu holding a Close item and a Help menu from the
 * ViewPanel. Setup takes two steps: the constructor registers the window and key listeners and
 * builds the close action, then callback "init" supplies the image, panel and title and calls init
 * to build the menu bar and canvas. Closing the window, the Close action and the Escape key all
 * ask the ViewPanel to hide this frame. viewPanel must therefore be set by callback before any of
 * them run.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public final class ImageViewFrame extends JFrame
                    implements CallbackIface, ActionListener, WindowListener, KeyListener
{
	private final MAction closeAction;

	private ViewPanel viewPanel;
	private ImageViewCanvas imageCanvas;

	public ImageViewFrame() {
		/////////////////////////////////////////////////////////
		// implicit events
		/////////////////////////////////////////////////////////

		addWindowListener(this);
		ViewPanel.allowKeyListener(this,this);
		
		/////////////////////////////////////////////////////////
		// implicit menu and menuitems
		/////////////////////////////////////////////////////////

		closeAction=new MAction("close",MolPanel.GRESOURCES.getString("close"),
															SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
		// The close action, bound to the command-key W stroke, sends "close" to actionPerformed.
		closeAction.addActionListener(this);
		
	}

	//////////////////////////////////////////////////////////////////////
	// customization methods
	//////////////////////////////////////////////////////////////////////

	public Object callback(String method,Object arg) {
		if(method.equals("init")) {
			Object[] args=(Object[])arg;
			// only an image as first argument is handled
			if(args[0] instanceof Image) {
				Image image=(Image)args[0];
				viewPanel=(ViewPanel)args[1];
				String title=(String)args[2];
				if(title!=null) setTitle(title);
				// viewPanel is assigned before init because init uses it to add the Help menu.
				init(image);
				return null;
			}
		}
		// Any other method name or first argument leaves the frame untouched.
		return null;
	}

	///////////////////////////////////////////////////////////
	// GUI
	///////////////////////////////////////////////////////////

	public void init(Image image) {
		// create implicit menubar
		JMenuBar menubar = new JMenuBar();
		// Each init makes a fresh menu bar, so calling init again does not stack menus.
		setJMenuBar(menubar);
		// add File menu
		JMenu menu = MolPanel.createMenuG("file"); menu.setMnemonic('F');
		closeAction.addTo(menu,0);
		menubar.add(menu);
		menu=viewPanel.addHelpMenu(menu,false,null);
		// component
		getContentPane().removeAll();
		// The content pane is cleared first so a later init can swap the image. GridLayout(1,1)
		// makes the canvas fill the pane, and pack sizes the frame to the canvas's preferred size.
		getContentPane().setLayout(new GridLayout(1,1));
		getContentPane().add(imageCanvas=new ImageViewCanvas(image));
		pack();
	}

	///////////////////////////////////////////////////////////
	// WINDOW LISTENER METHODS
	///////////////////////////////////////////////////////////

	public void windowOpened(WindowEvent ev) {
	}

	public void windowClosing(WindowEvent ev) {
		viewPanel.hideWindow(this);
	}

	public void windowClosed(WindowEvent ev) {
	}

	public void windowIconified(WindowEvent ev) {
	}

	public void windowDeiconified(WindowEvent ev) {
	}

	public void windowActivated(WindowEvent ev) {
	}

	public void windowDeactivated(WindowEvent ev) {
	}

	//////////////////////////////////////////////////////////////////////
	// ACTION LISTENER
	//////////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent ev)
	{
		getCursor();

		String cmd=ev.getActionCommand();

		if(cmd.equals("close")) {
			viewPanel.hideWindow(this);

		}
	}

	//////////////////////////////////////////////////////////////////////
	// KeyListener
	//////////////////////////////////////////////////////////////////////

	public void paint(){}

	public void keyReleased(KeyEvent ev)
	{
	}

	public void keyPressed(KeyEvent ev)
	{
		int key=ev.getKeyCode();
		// Escape hides the frame the same way as Close and the window close box.
		if(key==KeyEvent.VK_ESCAPE) {
			viewPanel.hideWindow(this);
		}
	}

	public void keyTyped(KeyEvent ev)
	{
	}
}
