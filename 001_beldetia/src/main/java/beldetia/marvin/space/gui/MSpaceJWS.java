/*
 * Builds the frame a second way. This variant creates a three-argument MSpaceEasy, sets verbose
 * afterwards and also starts the animation when -a was given.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;

/**
 * <p> MarvinSpace JWS standalone application</p>
 */
public class MSpaceJWS extends MSpace {

    /**
     * The implicit super() call runs the MSpace constructor before this body, which then builds
     * the layout and viewer again from the same static settings.
     */
    public MSpaceJWS() {
        MSpaceEasy.setIconImage(this);
        setTitle("MarvinSpace " + version);
        setSize(800,750);
        setLocationRelativeTo(null);
        setVisible(true);
        
        try {
            mspace = new MSpaceEasy(rowCount, colCount, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The three-argument constructor takes no verbose flag, so verbose is applied here from
        // the -v setting.
        mspace.setVerbose(verbose);
        mspace.setSize(600, 600);
        
        mspace.addSelectionPanelAndProgressBar(this);
        mspace.addMenuBar(this);
        mspace.addToolBar(this);
        mspace.addPopupMenu();
        pack();
        
        //parse cmd line args
        try {
            mspace.processArguments(maxMolCount, infileName, moleculesFromStIn, readStdin, multicell, singleCell, sceneProperties, displayQuality);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Animation starts before idle rotation and log replay, following the order of the -a, -i
        // and -l flags' checks.
        if (animation) {
            mspace.getEventHandler().startAnimation();
        }
        if (idleRotation) {
            mspace.getEventHandler().idleRotation(true);
        }
        if (processLogFile) {
            mspace.getEventHandler().processLog(logIs, processLogFileRepeat);
        }
        
        // Closing disposes only this frame, without calling System.exit.
        addWindowListener(new MSpaceJWSWindowListener(this));
    }
}
