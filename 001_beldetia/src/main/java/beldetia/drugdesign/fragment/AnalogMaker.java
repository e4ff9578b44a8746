/*
 * Command-line entry point that takes exactly one argument, a configuration file. It builds the
 * configuration from that file and runs the main loop of the search it supplies; any other
 * argument count prints usage to standard error and exits with status 1.
 */
package beldetia.drugdesign.fragment;

import beldetia.jchem.VersionInfo;

import java.io.File;

/**
 * The application main class of AnalogMaker utility.
 */
public class AnalogMaker {
   public static final String usageString = "JChem AnalogMaker Utility " +
   	 VersionInfo.JCHEM_VERSION +", (C) 2003 Example Software Ltd.\n" +
     "Usage: analogMaker [configuration file]\n";

   private static AnalogMakerConfig amc;

   public static void main(String[] args){
        if (args.length != 1){
            usage();
            System.exit(1);
        }

     File cFile = new File(args[0]);
     amc = new AnalogMakerConfig(cFile);
     amc.getSearch().mainLoop();
    }

    private static void usage(){
        System.err.println(usageString);

    }



}
