/*
 * Splits a molecule file into a randomly chosen subset and the rest, written to two output files.
 * main reads the input twice: the first pass only counts molecules to fix the sample size, and the
 * second streams every molecule to one of the two files. processCmdLine fills the static fields
 * that main resets at the start of each call.
 */
package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;
import beldetia.util.MolHandler;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Random;

public class RandomMoleculeSubset {
  private static final String NL = System.getProperty("line.separator");

  private final static String PrgName = "RandomMS";
  private final static String PrgHeader = NL
    + PrgName + " - " + "Select subset of molecules, (C) 2002-2007 Example Labs." + NL;

  private final static String UsageInfo = PrgHeader
    + "Randomly selects given number of molecules from a larger set." + NL
    + "" + NL
    + "Usage: " + PrgName + " <input file> <selected output file> <not selected output file> [<options>]" + NL
    + "" + NL
    + "General options: " + NL
    + "  -h, --help               this help message" + NL
    + "  -v, --verbose            verbose" + NL
    + "" + NL
    + "Subset options:" + NL
    + "  -p, --percentage <value> percentage of molecules to select. Default is 50%. " + NL
    + "  -n, --size <value>       number of molecules to select. Alternative to" + NL
    + "                             giving percentage." + NL
    + "" + NL
    + "" 
    ;

  private static boolean verbose = false;
  private static String inFileName = null;
  private static String selectedFileName = null;
  private static String notSelectedFileName = null;

  private static int nSamples = 0;
  private static float percentage = 50;

    public static void main(String [] args) {

      // Resetting the static options makes a second call of main in the same JVM start from the
      // defaults.
      verbose = false;
      inFileName = null;
      selectedFileName = null;
      notSelectedFileName = null;

      nSamples = 0;
      percentage = 50;

      try {
        if (processCmdLine(args)) {
          // reading molecules from input files

          // 1st pass: count the number of molecules
          int nMolecules = 0;
          verboseMsg("Reading input file " + inFileName + NL);
          BufferedInputStream inFile = new BufferedInputStream(new FileInputStream(inFileName));

          // This importer is read to the end just to count records; the file is opened again below
          // for the second pass.
          MolImporter molImp = new MolImporter(new MolInputStream(inFile));
          while (molImp.read() != null) {
            nMolecules++;
          }
          if (nSamples == 0) {
            // Without -n the size comes from the percentage, rounded up: 50% of 7 molecules gives
            // ceil(3.5) = 4.
            nSamples = (int) Math.ceil(percentage / 100F * nMolecules);
          }
          inFile.close();


          verboseMsg("Initializing output file " + selectedFileName + NL);
          PrintStream selectedFile = new PrintStream(new FileOutputStream(selectedFileName));

          verboseMsg("Initializing output file " + notSelectedFileName + NL);
          PrintStream notSelectedFile = new PrintStream(new FileOutputStream(notSelectedFileName));

          // The clamp applies to both -n and the percentage result, so asking for more molecules
          // than exist selects all of them.
          if (nSamples > nMolecules) {
            nSamples = nMolecules;
          }
          // Chosen so that nSamples - 1 equal windows plus a last window cover all molecules. With
          // 10 molecules and 3 samples, 10 is a multiple of 2 but not of 3, so windowSize = 10/2 -
          // 1 = 4, giving windows of 4, 4 and 2. With 4 samples neither test holds, so windowSize
          // = 10/3 = 3 and the last window has 1.
          int windowSize = (Math.IEEEremainder(nMolecules, nSamples) == 0)
              ? nMolecules / nSamples
              : ((Math.IEEEremainder(nMolecules, (nSamples - 1)) == 0)
              ? nMolecules / (nSamples - 1) - 1
              : nMolecules / (nSamples - 1));

          Random r = new Random();
          inFile = new BufferedInputStream(new FileInputStream(inFileName));
          molImp = new MolImporter(new MolInputStream(inFile));
          String inFormat = molImp.getFormat();
          // Daylight formats are written as SMILES with a newline after each record, and mol input
          // is written as sdf so many records fit in one output file.
          inFormat = (MolHandler.isDaylightFormat(inFormat)) ? "smiles" : inFormat;
          String outFormat = (inFormat.equals("mol")) ? "sdf" : inFormat;
          String sep = (MolHandler.isDaylightFormat(inFormat)) ? "\n" : "";

          int n,l;
          // Each window picks a random offset n in [0, windowSize). The n molecules before it go
          // to the not-selected file, the one at n goes to the selected file, and the rest of the
          // window follows to not-selected. The message shows its 1-based input position.
          for (int w = 0; w < nSamples - 1; w++) {
            n = r.nextInt(windowSize);
            for (l = 0; l < n; l++) { // notSelected
              Molecule cm = molImp.read();
              notSelectedFile.print(cm.toFormat(outFormat) + sep);
            }
            verboseMsg("      Selecting molecule nr." + (w*windowSize + n + 1) + NL);
            selectedFile.print(molImp.read().toFormat(outFormat) + sep); // selected
            for (l = n + 1; l < windowSize; l++) { // notSelected
              notSelectedFile.print(molImp.read().toFormat(outFormat) + sep);
            }
          }
          // The last window takes what is left after the nSamples - 1 full windows and selects one
          // molecule from it the same way.
          int nRemaining = nMolecules - windowSize * (nSamples - 1);
          n = r.nextInt(nRemaining);
          for (l = 0; l < n; l++) { // notSelected
            notSelectedFile.print(molImp.read().toFormat(outFormat) + sep);
          }
          verboseMsg("      Selecting molecule nr." + ((nSamples - 1) * windowSize + n + 1) + NL);
          selectedFile.print(molImp.read().toFormat(outFormat) + sep); // selected
          for (l = n + 1; l < nRemaining; l++) { // notSelected
            notSelectedFile.print(molImp.read().toFormat(outFormat) + sep);
          }

          inFile.close();
          selectedFile.close();
          notSelectedFile.close();

          verboseDone();
        }
      } catch (Exception ex) {
        System.out.println(ex.getMessage());
        ex.printStackTrace();
      }
    }


  /**
   * Returns false after printing usage when there are no arguments or help is asked for, so main
   * does nothing. The three file names are positional, and a missing one throws ArgumentException.
   */
  private static boolean processCmdLine(String[] args)
    throws ArgumentException
  {
    if (args.length == 0) {
      System.out.println(UsageInfo);
      return false;
    }

    CmdLine cmdLine = new CmdLine(args);
    if (cmdLine.exists('h', "help")) {
      System.out.println(UsageInfo);
      return false;
    }

    inFileName = cmdLine.getFileName(0);
    if (inFileName == null) {
      throw new ArgumentException("Missing input file name");
    }
    selectedFileName = cmdLine.getFileName(1);
    if (selectedFileName == null) {
      throw new ArgumentException("Missing 'selected' output file name");
    }
    notSelectedFileName = cmdLine.getFileName(2);
    if (notSelectedFileName == null) {
      throw new ArgumentException("Missing 'not selected' output file name");
    }
    // verbose is set before the header line, so the header is printed only in verbose mode.
    verbose = cmdLine.exists('v', "verbose");

    verboseMsg(PrgHeader + NL);

    int nPos = cmdLine.find('n', "size", 1);
    if (nPos != -1) {
      nSamples = cmdLine.getInt(nPos + 1);
    }
    int pPos = cmdLine.find('p', "percentage", 1);
    if (pPos != -1) {
      percentage = cmdLine.getFloat(pPos + 1);
    }

    return true;
  }

  private static void verboseMsg(String msg) {
    if (verbose) {
      System.out.print(msg);
      System.out.flush();
    }
  }

  private static void verboseDone() {
    if (verbose) {
      System.out.println(" done");
    }
  }
}
