/*
 * Writes debug printouts of molecules, integer and double arrays, and atom-index lists. Titles and
 * headers go to System.err, while molecule SDF text goes to System.out. Molecule printouts are
 * numbered by a shared counter. When coordinates are given, they are applied to a clone, so the
 * caller's molecule keeps its own positions.
 */
package beldetia.marvin.modelling.debug;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

/**
 * Methods for printing various structure and property data to standard error.
 */
public class ErrPrint {
    /**
     * Incremented before each molecule printout, so the first header reads "[1]".
     */
    static int molID = 0;   
    public static void errPrint(Molecule m){ errPrint(null,m); }
    public static void errPrint(Molecule m, double[][] coordinates) { errPrint(null, m, coordinates); }

    public static void errPrint(String title, Molecule m){ errPrint(title, m, (double[][])null); }
    public static void errPrint(String title, Molecule m, double[][] coordinates){
        Molecule mol = null;

        molID++;
        if (title!=null)
            System.err.println(title+"["+molID+"]");
        else
            System.err.println("["+molID+"]");

        // A clone receives the new coordinates. Without coordinates the original molecule is
        // exported directly.
        if (coordinates!=null){
            mol = m.cloneMolecule();
            setMolCoordinates(mol, coordinates);
        }else
            mol = m; //reference!
        
        try {
            System.out.print(mol.exportToFormat("sdf"));
        }catch (Exception e){
            System.err.println(e.getMessage());
        }
    }
    /**
     * Row i of coord (x, y, z in columns 0 to 2) goes to atom i. The molecule must have at least
     * coord.length atoms.
     */
    public static void setMolCoordinates(Molecule m, double[][] coord){
        DPoint3 c = new DPoint3();
        for(int i=0;i<coord.length;i++){
            c.x = coord[i][0];
            c.y = coord[i][1];
            c.z = coord[i][2];
            m.getAtom(i).setLocation(c);
        }
    }

    public static void errPrint(int[] list){ errPrint(null,list); }
    public static void errPrint(String title, int[] list){
        if (title!=null) System.err.println(title);
        for(int i=0;i<list.length;i++) System.err.print(int2Str(4,list[i]));
        System.err.println();
    }
    public static void errPrint(double[] list){ errPrint(null,list);  }
    public static void errPrint(String title, double[] list){
        if (title!=null) System.err.println(title);
        for(int i=0;i<list.length;i++) System.err.print(" "+double2Str(9,list[i]));
        System.err.println();
    }

    public static void errPrintAtomList(int[] list){errPrintAtomList(null,list); }
    public static void errPrintAtomList(String title, int[] list){
        if (title!=null) System.err.println(title);
        // Adds 1 to each index for display, so atom 0 prints as "   1".
        for(int i=0;i<list.length;i++) System.err.print(int2Str(4,1+list[i]));
        System.err.println();
    }
    /**
     * Left-pads with spaces to nChr characters and never truncates: int2Str(4,7) gives "   7",
     * while 12345 stays "12345".
     */
    public static String int2Str(int nChr, int intVal){
        String resStr;
        resStr = String.valueOf(intVal);
        while (resStr.length() < nChr) resStr = " "+resStr;
        return resStr;
    }
    public static String double2Str(int nChr, double doubleVal){
        String resStr;
        resStr = String.valueOf(doubleVal);
        while (resStr.length() < nChr) resStr = " "+resStr;
        return resStr;
    }
}
