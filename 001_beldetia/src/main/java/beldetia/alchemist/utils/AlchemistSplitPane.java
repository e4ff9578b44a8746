/*
 * Gives a split pane that can track its own width across resizes and, when inverted size keeping
 * is on, move the remembered last divider location by the same amount the pane grew or shrank.
 * Each constructor stores the flag and then installs the resize listener, so every instance has
 * it.
 */
package beldetia.alchemist.utils;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JSplitPane;

public class AlchemistSplitPane extends JSplitPane {
	private static final long serialVersionUID = -4852599367397705734L;
	
	/**
	 * When true, each resize adds the width change to the last divider location; when false,
	 * widths are still tracked but the location is left alone.
	 */
	boolean invertedSizeKeeping = false;
	/**
	 * Starts at 0, so on the first resize the whole new width counts as the change.
	 */
	int width = 0;
	int oldWidth = 0;
	
	public AlchemistSplitPane(boolean invertedSizeKeeping) {
		super();
		this.invertedSizeKeeping = invertedSizeKeeping;
		initialize();
	}
	
	public AlchemistSplitPane(int newOrientation, boolean newContinuousLayout,
			Component newLeftComponent, Component newRightComponent, boolean invertedSizeKeeping) {
		super(newOrientation, newContinuousLayout, newLeftComponent, newRightComponent);
		this.invertedSizeKeeping = invertedSizeKeeping;
		initialize();
	}

	public AlchemistSplitPane(int newOrientation, boolean newContinuousLayout, boolean invertedSizeKeeping) {
		super(newOrientation, newContinuousLayout);
		this.invertedSizeKeeping = invertedSizeKeeping;
		initialize();
	}
	
	public AlchemistSplitPane(int newOrientation, Component newLeftComponent,
			Component newRightComponent, boolean invertedSizeKeeping) {
		super(newOrientation, newLeftComponent, newRightComponent);
		this.invertedSizeKeeping = invertedSizeKeeping;
		initialize();
	}

	public AlchemistSplitPane(int newOrientation, boolean invertedSizeKeeping) {
		super(newOrientation);
		this.invertedSizeKeeping = invertedSizeKeeping;
		initialize();
	}
	
	public boolean isInvertedSizeKeeping() {
		return invertedSizeKeeping;
	}
	
	public void setInvertedSizeKeeping(boolean invertedSizeKeeping) {
		this.invertedSizeKeeping = invertedSizeKeeping;
	}
	
	private void initialize() {
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// The previous width must be saved before reading the new one; for example,
				// growing from 400 to 500 with a last location of 150 moves it to 250.
				oldWidth = width;
				width = getWidth();
				int loc = getLastDividerLocation();
				if(invertedSizeKeeping) {
					setLastDividerLocation(loc + (width - oldWidth));
				}
			}
		});
	}
}
