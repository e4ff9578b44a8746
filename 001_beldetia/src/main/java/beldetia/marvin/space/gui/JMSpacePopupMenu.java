/*
 * Builds a popup menu for a graphic scene with three direct view commands followed by Show, Hide,
 * Fade and Delete submenus, and routes every item to one shared listener that dispatches on the
 * item's action command string. Each item gets a fixed command string in the constructor, and the
 * listener compares the event's command against a chain of equals tests and calls the matching
 * scene or event-handler method. Best fit, Zoom to pocket and residue extension run at once on the
 * thread delivering the event, while each show, hide, fade and delete command is queued with
 * SwingUtilities.invokeLater. The label class used by three commands is looked up by name on first
 * use and cached in a static field shared by every menu instance.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.PolymerVisualizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A popup menu for the scene.
 */

public class JMSpacePopupMenu extends JPopupMenu {
    /**
     * Null until the first label command runs, then holds the looked-up class; being static, one
     * lookup serves all popup menus created afterwards.
     */
    static Class labelClass;

    /**
     * Creates a popup menu.
     *
     * @param graphicScene the scene
     */
    public JMSpacePopupMenu( final GraphicScene graphicScene ) {
        super();
        // Forces a heavyweight popup window so the menu can draw above heavyweight components;
        // each submenu's popup is set the same way below.
        setLightWeightPopupEnabled( false );

        JMenuItem resetView = new JMenuItem( "Best fit" );
        JMenuItem zoomPocket = new JMenuItem( "Zoom to pocket" );
        JMenuItem extendSelection = new JMenuItem( "Extend selection to residues" );
        JMenuItem hideAllM,hideAllL,hideSelected,hideUnselected;
        JMenuItem fadeSelected,fadeUnselected;
        JMenuItem deleteSelected,deleteUnselected,deleteUnselectedM,deleteL;
        JMenuItem showAllC,showAllM,showAllL,showFaded;

        JMenu hide = new JMenu("Hide");
        hide.getPopupMenu().setLightWeightPopupEnabled( false );
        hideSelected = new JMenuItem( "Selected" );
        hideUnselected = new JMenuItem( "Unselected" );
        hideAllM = new JMenuItem( "All Monitors" );
        hideAllL = new JMenuItem( "All Labels" );

        JMenu fade = new JMenu("Fade");
        fade.getPopupMenu().setLightWeightPopupEnabled( false );
        fadeSelected = new JMenuItem( "Selected" );
        fadeUnselected = new JMenuItem( "Unselected" );

        JMenu delete = new JMenu("Delete");
        delete.getPopupMenu().setLightWeightPopupEnabled( false );
        deleteSelected = new JMenuItem( "Selected Components" );
        deleteUnselected = new JMenuItem( "Unselected Components" );
        deleteUnselectedM = new JMenuItem( "Unselected Monitors" );
        deleteL = new JMenuItem( "All Labels" );

        JMenu show = new JMenu("Show");
        show.getPopupMenu().setLightWeightPopupEnabled( false );
        showAllC = new JMenuItem( "All Components" );
        showAllM = new JMenuItem( "All Monitors" );
        showAllL = new JMenuItem( "All Labels" );
        showFaded = new JMenuItem( "Faded" );

        // These strings are the only link between an item and its branch in the listener; the Hide
        // and Fade submenus both show a "Selected" item, and only these commands tell them apart.
        // A command with no matching equals test makes its item do nothing.
        resetView.setActionCommand( "ResetView" );
        zoomPocket.setActionCommand( "ZoomPocket" );
        extendSelection.setActionCommand( "ExtendSelection" );
        showAllC.setActionCommand( "ShowAllComponents" );
        showAllM.setActionCommand( "ShowAllMonitors" );
        showAllL.setActionCommand( "ShowAllLabels" );
        showFaded.setActionCommand( "ShowFaded" );
        hideAllM.setActionCommand( "HideAllMonitors" );
        hideAllL.setActionCommand( "HideAllLabels" );
        hideSelected.setActionCommand( "HideSelected" );
        hideUnselected.setActionCommand( "HideUnselected" );
        fadeSelected.setActionCommand( "FadeSelected" );
        fadeUnselected.setActionCommand( "FadeUnselected" );
        deleteSelected.setActionCommand( "DeleteSelected" );
        deleteUnselected.setActionCommand( "DeleteUnselected" );
        deleteUnselectedM.setActionCommand( "DeleteUnselectedMonitors" );
        deleteL.setActionCommand( "DeleteLabels" );

        // Items are added to a submenu after the submenu is placed in the popup, which works
        // because a JMenu can take children at any time.
        this.add( resetView );
        this.add( zoomPocket );
        this.add( extendSelection );
        this.addSeparator();
        this.add( show );
        show.add( showAllC );
        show.add( showAllM );
        show.add( showAllL );
        show.add( showFaded );
        this.add( hide );
        hide.add( hideSelected );
        hide.add( hideUnselected );
        hide.add( hideAllM );
        hide.add( hideAllL );
        this.add( fade );
        fade.add( fadeSelected );
        fade.add( fadeUnselected );
        this.add( delete );
        delete.add( deleteSelected );
        delete.add( deleteUnselected );
        delete.add( deleteUnselectedM );
        delete.add( deleteL );

        // Commands are tested in sequence and the first match wins; a command matching none of the
        // strings falls through every branch and is ignored.
        ActionListener al = new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
                if ( evt.getActionCommand().equals( "ResetView" ) ) {
                    // Called directly rather than queued, so the view reset runs before this event
                    // handler returns.
                    graphicScene.getEventHandler().resetView();
                }
                else if ( evt.getActionCommand().equals( "ZoomPocket" ) ) {
                    graphicScene.getEventHandler().zoomToPocket();
                }
                else if ( evt.getActionCommand().equals( "ExtendSelection" ) ) {
                    // With no active cell the command has no effect.
                    GraphicCell cell = graphicScene.getActiveCell();
                    if ( cell != null ) {
                        Iterator ci = cell.getComponentIterator();
                        while ( ci.hasNext() ) {
                            GraphicComponent gc = (GraphicComponent)ci.next();
                            // Only macromolecule components are walked; any other component type
                            // in the cell is skipped.
                            if ( gc instanceof MacroMoleculeComponent) {
                                Iterator mvi =
                                    ((MacroMoleculeComponent)gc).getComponentIterator();
                                while (mvi.hasNext()) {
                                    // Every element of the inner iterator is cast to a molecule
                                    // visualizer, and only polymer visualizers among them get
                                    // their selection extended to whole residues.
                                    MacroMoleculeComponent.MoleculeVisualizer mv = (MacroMoleculeComponent.MoleculeVisualizer)mvi.next();
                                    if (mv instanceof PolymerVisualizer) {
                                        ((PolymerVisualizer)mv).extendSelectionToResidues();
                                    }
                                }
                            }
                        }
                    }
                }
                else if ( evt.getActionCommand().equals( "ShowAllComponents" ) ) {
                    // Queued on the event dispatch thread, so the scene change runs after this
                    // event has been handled and the listener returns at once.
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            graphicScene.showAllComponents();
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "ShowAllMonitors" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            graphicScene.showAllMonitors();
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "ShowAllLabels" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            // The conditional expression loads the label class on first use and
                            // stores it in the static field, so later label commands reuse it
                            // instead of looking it up again; the scene call receives that class
                            // as its argument.
                            graphicScene.showAllComponents(
                                    labelClass == null ?
                                        (labelClass = loadClass("beldetia.marvin.space.monitor.Label")) :
                                        labelClass
                            );
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "ShowFaded" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            graphicScene.showFaded();
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "HideAllMonitors" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            graphicScene.hideAllMonitors();
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "HideAllLabels" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            // Same lazy lookup as the Show All Labels branch, passing the cached
                            // label class to the hide call.
                            graphicScene.hideAllComponents(
                                labelClass == null ?
                                    (labelClass = loadClass("beldetia.marvin.space.monitor.Label")) :
                                    labelClass
                            );
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "HideSelected" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            // Hides the components in the current selection; Hide Unselected below
                            // is its complement.
                            graphicScene.hideSelectedComponents();
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "HideUnselected" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            graphicScene.hideUnselectedComponents();
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "FadeSelected" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            // Fading is kept separate from hiding, and Show Faded in the Show
                            // submenu is the command paired with it.
                            graphicScene.fadeSelectedComponents();
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "FadeUnselected" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            graphicScene.fadeUnselectedComponents();
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "DeleteSelected" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            // Removal is queued like the other scene commands, so it runs after
                            // the current event completes.
                            graphicScene.removeSelectedComponents();
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "DeleteUnselected" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            graphicScene.removeUnselectedComponents();
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "DeleteUnselectedMonitors" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            graphicScene.removeUnselectedMonitors();
                        }
                    } );
                }
                else if ( evt.getActionCommand().equals( "DeleteLabels" ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            // Same lazy lookup again; the first of the three label commands to run
                            // decides when the class is loaded.
                            graphicScene.removeAllComponents(
                                labelClass == null ?
                                    (labelClass = loadClass("beldetia.marvin.space.monitor.Label")) :
                                    labelClass
                            );
                        }
                    } );
                }
            }
        };

        // An item left unregistered here would still appear in the menu but its command would
        // never reach the dispatcher.
        resetView.addActionListener( al );
        zoomPocket.addActionListener( al );
        extendSelection.addActionListener( al );
        showAllC.addActionListener( al );
        showAllM.addActionListener( al );
        showAllL.addActionListener( al );
        showFaded.addActionListener( al );
        hideAllM.addActionListener( al );
        hideAllL.addActionListener( al );
        hideSelected.addActionListener( al );
        hideUnselected.addActionListener( al );
        fadeSelected.addActionListener( al );
        fadeUnselected.addActionListener( al );
        deleteSelected.addActionListener( al );
        deleteUnselected.addActionListener( al );
        deleteUnselectedM.addActionListener( al );
        deleteL.addActionListener( al );
    }
    
    /**
     * Looks a class up by its fully qualified name, used for the label type named in the listener.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception is rethrown as an Error because the lookup is called inside
            // Runnable.run, which cannot declare checked exceptions; the original message is kept.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}  // end of class
