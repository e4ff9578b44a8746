package beldetia.marvin.calculations;

import beldetia.marvin.modelling.md.Debug;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This is a MDPlugin wrapper as the entry point of MD calculation
 * for calculator plugin framework. It holds the preferences (reading
 * from plugin framework), copies them to the Molecular Dynamics instance,
 * accepts the input molecule and collects the sampled trajectory frames.
 */

public class MolecularDynamicsPlugin extends CalculatorPlugin {

    /**
     * Allowed tokens for the comma-separated "type" parameter.
     */
    private static String[] TYPE_RANGE = {
        "structure", "structures", "count", "outstream"
    };

    /**
     * requested result types
     */
    private Object[] types = {
        "structure"
    };

    // to perform the calculation
    private MolecularDynamics md = null;
    /**
     * Saved trajectory frames, filled by run only when saveinterval is positive.
     */
    private Molecule[] trajstep = null;
    private double[] trajenergy = null;
    private String[] trajremark= null;
    private double savestart = 0.0;
    private double saveinterval = 0.0;
    private int savedframesno=0;
    /**
     * Read back from md after setting, so these hold the values md accepted.
     */
    private int stepnumber;
    private double steptime;
    private MProgressMonitor progressMonitor = null;
    
    public MolecularDynamicsPlugin() {

        super();

        // Debug settings are static and shared by all instances. Each new plugin resets them to
        // level 0 on stderr.
        Debug.debuglevel = 0;
        Debug.debugstream = System.err;
        if((Debug.debuglevel & 0x10) > 0) {
            Debug.debugstream.println("Constructor called...");
        }
        md=new MolecularDynamics();
    }

    /**
     * sets the force field descriptor
     *
     * @param forcefield string contains the parameters for
     * the force field
     *
     */

    public void setForceField(String forcefield) {
        md.setForceField(forcefield);
    }

    /**
     * sets the integrator descriptor
     *
     * @param integrator integrator string
     * 
     */
    public void setIntegrator(String integrator) {
        md.setIntegrator(integrator);
    }

    /**
     * sets the number of steps for normal calculations
     *
     * @param stepno number of steps
     */
    public void setStepNumber(int stepno) {
        md.setStepNo(stepno);
        // Taken from md rather than the argument, so run sizes its frame arrays from the value md
        // actually keeps.
        this.stepnumber=md.getStepNo();
    }

    /**
     * sets the step time in fs
     *
     * @param timestep timestep
     */
    public void setStepTime(double timestep) {
        // md takes the step time as text. The value read back is what run uses.
        md.setTimeStep(Double.toString(timestep));
        this.steptime=md.getTimeStep();
    }

    /**
     * sets the initial temperature
     * @param temperature temperature
     */
    public void setInitialTemperature(double temperature) {
        md.setTemperature(temperature);
    }
    
    /**
     * sets sampling start
     * @param sampstart start of save interval in fs
     */
    public void setSamplingStart(double sampstart) {
        this.savestart=sampstart;
    }

    /**
     * sets sampling interval
     * @param sampinterval interval of save intervals, fs
     */
    public void setSamplingInterval(double sampinterval) {
        this.saveinterval=sampinterval;
    }
    
    /**
     * add progress monitor object the plugin to use
     *
     * @param pmon the monitor object
     */

    public void setProgressMonitor(MProgressMonitor pmon) {
        progressMonitor = pmon;
    }
    
    public boolean validate(String license) {
	return "LICENSE_KEY_PLACEHOLDER".equals(license);
    }   


    /**
     * Unset numbers default to 1000 steps, 0.1 fs per step, sampling from 0 every 10 fs, and 300
     * K. Malformed numbers throw NumberFormatException.
     */
    public void setParameters(Properties params)
                          throws PluginException {
        // if type is null, then it will be only structure
        String chtypes = params.getProperty("type");
        if (chtypes != null) {
            StringTokenizer st = new StringTokenizer(chtypes, ",");
            // The array is sized to the token count. Each token is checked against TYPE_RANGE
            // before it is stored.
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                types[i++] = token;
            }
        }
        // setup parameters
	double steptime = 0.1;
	int stepno = 1000;
	double savestarttime = 0.0;
	double saveintervaltime = 10.0;

        if((Debug.debuglevel & 0x10) > 0) {
            Debug.debugstream.println("Setparameters called...");
        }
        String ffstr = params.getProperty("forcefield");
        // Passed through as given, including null when the property is absent.
        setForceField(ffstr);

        String intstr = params.getProperty("integrator");
        setIntegrator(intstr);

	stepno = (int) Integer.valueOf(params.getProperty("stepno", "1000"));
	setStepNumber(stepno);

	steptime = Double.valueOf(params.getProperty("steptime", "0.1")).doubleValue();
	setStepTime(steptime);

	savestarttime = Double.valueOf(params.getProperty("savestart", "0")).doubleValue();;
	setSamplingStart(savestarttime);

	saveintervaltime = Double.valueOf(params.getProperty("saveinterval", "10")).doubleValue();;
	setSamplingInterval(saveintervaltime);

	double temperature = Double.valueOf(params.getProperty("temperature", "300")).doubleValue();;
	setInitialTemperature(temperature);

        md.setTrajectory(params.getProperty("trajectorytype"), "");
        
        // debug output
        FileOutputStream debugfile = null;
        String debugstr = params.getProperty("debuglevel");
        if (debugstr != null && debugstr.length() > 0) {
            Debug.debuglevel = Integer.valueOf(debugstr).intValue();
            // Negative levels are clamped to 0.
            if (Debug.debuglevel < 0) Debug.debuglevel = 0;
        }    
        String debugoutputstr = params.getProperty("debugfile");
        // An empty value or "-" sends debug text to stderr. A file that cannot be opened also
        // falls back to stderr.
        if (debugoutputstr != null && debugoutputstr.length() > 0 && !debugoutputstr.equals("-")) {
            try {
                debugfile=new FileOutputStream(debugoutputstr);
                Debug.debugstream = new PrintStream(debugfile);
            } catch (IOException e) {
                Debug.debugstream = System.err;
            }
        } else {
            debugoutputstr = "-";
            Debug.debugstream = System.err;
        }
        // md gets the final level and either "-" or the file name.
        md.setDebugLevel(Debug.debuglevel, debugoutputstr);
        // output debuglevel parameters
        if ((Debug.debuglevel & 8) > 0) {
            Debug.debugstream.println("Calculation parameters:");
            Debug.debugstream.println("Forcefield: " + ffstr);
            Debug.debugstream.println("Integrator: " + intstr);
            Debug.debugstream.println("Steptime: " + steptime + " fs");
            Debug.debugstream.println("Stepno: " + stepno);
            Debug.debugstream.println("Temperature: " + temperature + " K");
            Debug.debugstream.println("Trajectory: " + params.getProperty("trajectorytype") + " -> " + params.getProperty("trajectoryfile"));
            Debug.debugstream.println("Debuglevel: " + Debug.debuglevel);
            Debug.debugstream.println("Debugoutput: " + debugoutputstr + "\n\n");
        }        
    }

    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * Reactions and structures with R-groups are rejected.
     */
    public void checkMolecule(Molecule mol)
        throws PluginException {
        if (mol.isReaction())
            throw new PluginException("Calculation result is not defined " +
                                      "for reactions.");
        if (isRgrouped(mol))
            throw new PluginException("Calculation result is not defined " +
                                      "for molecules with R-groups.");
    }

    /**
     * sets a new input molecule, does check if the molecule is
     * invalid and throws a descriptive errormesssage then
     *
     * @param mol the input structure
     *
     * @exception PluginException if the molecule does not match the
     * requirements
     * 
     */

    protected void setInputMolecule(Molecule mol) throws PluginException {
        if((Debug.debuglevel & 0x10) > 0) {
            Debug.debugstream.println("Setinputmolecule called...");
        }

        // create 3D coordinates if necessary...
        if (mol.getDim()<3) {
            // This changes the caller's molecule: anything below 3D gets 3D coordinates before MD
            // starts.
            mol.clean(3, "c3[prehydrogenize]");
        }
        try {
            md.setInputMolecule(mol);
        } catch (MDException e) {
            // Only the message of the MD exception is kept.
            throw new PluginException(e.getMessage());
        }
    }

    /**
     * Returns false when the progress monitor cancels. Frames sampled up to that point are kept.
     */
    public boolean run()  throws PluginException {
        checkLicense();
        Molecule trajmol;
        int step;
        int savenumber;
        double nextsave=savestart; 
        boolean continuecalc=true;
        if((Debug.debuglevel & 0x10) > 0) {
            Debug.debugstream.println("Run called...");
        }
        if (progressMonitor != null) {
            progressMonitor.initProgressMonitor("Calculating trajectories", 0, stepnumber);
        }
        try {
            md.InitMD();

	    if (saveinterval > 0) {
		step=0;
                savenumber=0;
                // One slot per sampling point plus one. E.g. 1000 steps of 0.1 fs, from 0 every 10
                // fs, gives (100-0)/10+1 = 11 slots. A start past the end of the run still gets
                // one slot.
                int sampnumber=(int)((stepnumber*steptime-savestart)/saveinterval)+1;
		if (sampnumber <= 0) sampnumber = 1;

		trajstep = new Molecule[sampnumber];
		trajenergy = new double[sampnumber];
		trajremark =new String[sampnumber];
                do {
		    trajmol =md.NextStep();
                    if (progressMonitor != null) {
                        // A false return from the monitor ends the loop after the current step.
                        continuecalc = progressMonitor.setProgressValue(step);
                    }    
		    // A frame is saved once elapsed time reaches the next sampling point. Frames saved
		    // here are clones, with energy stored as 0.
		    if (md.getElapsedTime() >= nextsave) {
			trajstep[savenumber] = trajmol.cloneMolecule();
			trajenergy[savenumber] = 0.0;
			savenumber++;
                        nextsave += saveinterval;
		    }
		    step++;
                } while (step < stepnumber && continuecalc);
		// If the run ended between sampling points and a slot is free, the last structure is added
		// as an extra frame, without cloning.
		if (savenumber < sampnumber &&  md.getElapsedTime() != nextsave) {
		    trajstep[savenumber] = trajmol;
		    trajenergy[savenumber] = 0.0;
		    savenumber++;
		}
                savedframesno=savenumber;
                if (progressMonitor != null) {
                     // Progress is set to its maximum even after cancellation.
                     progressMonitor.setProgressValue(stepnumber);
                } 
            } else {
		// A non-positive interval runs the whole simulation without keeping frames, so the
		// structure count is 0.
		md.RunMD();
                savedframesno=0;
            }
        } catch (MDException e) {
            if (progressMonitor != null) {
                // Progress is closed out at its maximum before the error propagates.
                progressMonitor.setProgressValue(progressMonitor.getMaximum());
            } 
            throw new PluginException(e);
        }
        return (continuecalc);
    }

    /**
     * gets the molecular dynamics steps number.
     * Note: if the dynamics runs for a full calculation, when the
     * trajectories is not kept in memory, this function it returns 0.
     * @return the number of structures 
     */
    public int getStructureCount() {
        return savedframesno;
    }

    public Molecule getStructure(int index) {
        return trajstep[index];
    }

    public Molecule[] getStructures() {
        return trajstep;
    }

    // ---------- methods of CalculatorPlugin inherited -------------

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return 2;
    }

    /**
     * Only "structure" yields one result per frame. Every other type gives a single result.
     */
    public int getResultCount(Object type) {
        String typestr = type.toString();
        return typestr.equalsIgnoreCase( "structure" ) ?
            getStructureCount() : 1;
    }

    public Object getResult(Object type, int index) throws PluginException {
        String typestr = type.toString();

        // "outstream" returns a new PrintStream over System.out, which getResultAsString renders
        // as an empty string.
        if( typestr.equalsIgnoreCase( "structure" ) )
            return getStructure(index);
        else if( typestr.equalsIgnoreCase( "structures" ) )
            return getStructures();
        else if( typestr.equalsIgnoreCase( "count" ) )
            return new Integer( getStructureCount() );
        else if( typestr.equalsIgnoreCase( "outstream" ) )
            return new PrintStream(System.out);
        else
            throw new PluginException("Unknown type: " + type);
    }

    public String getResultAsString(Object type, int index, Object result)
        throws PluginException {

        // chem layer result
        if( result instanceof Molecule )
            return ( (Molecule)result ).toFormat( "sdf:-a" );

        else if( result instanceof Molecule[] ) {
            // Each frame is formatted as SDF with the "-a" option and appended in order.
            Molecule[] mols = (Molecule[])result;
            StringBuffer buffer = new StringBuffer();
            
            for(int i = 0; i < mols.length; i++) {
                // now sdf is the only one
                buffer.append(mols[i].toFormat("sdf:-a"));
            }
            return new String(buffer);
        }
        // number
        else if( result instanceof Integer )
            return result.toString();
        // stream result
        else if( result instanceof PrintStream ) {
            return "";
        }
        // should never happen
        else throw new PluginException("Unknown result: " + result);
    }
}
