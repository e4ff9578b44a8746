/*
 * Converts per-atom origin codes between int arrays and the ';'-separated string kept in a
 * molecule's "field_0" property. It can also append the codes to a CXSMILES export in the
 * exporter's atom order. Static helpers do the encoding and reindexing, while the one instance
 * method lazily creates and reuses a cxsmiles exporter.
 */
package beldetia.reaction;

import beldetia.marvin.modules.CxsmilesExport;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;

import java.util.StringTokenizer;

public class OriginCodeHandler {


  /**
   * Created on the first call to getCxsmilesWithOriginCodes and reused by later calls on the same
   * handler.
   */
  private CxsmilesExport cxsmilesExport = null;


  public static int[] getOriginCodesFromMolecule(Molecule mol) throws ReactionException {
    return getOriginCodes(mol.getProperty("field_0"));
  }


  public static void setOriginCodesInMolecule(Molecule mol, int[] originCodes) throws ReactionException {
    if (mol.getAtomCount() != originCodes.length) {
      throw new ReactionException("Origin code length and atom size mismatch");
    }

    mol.setProperty("field_0", getOriginCodes(originCodes));
  }



  /**
   * StringTokenizer skips empty tokens, so a trailing ';' adds nothing: "3;0;7;" gives {3,0,7}. A
   * null string returns null, and a non-numeric token throws the unchecked NumberFormatException.
   */
  public static int[] getOriginCodes(String originString) throws ReactionException {
    int[] originCodes = null;
    if (originString != null) {

      StringTokenizer st = new StringTokenizer(originString, ";");

      int i = 0;
      originCodes = new int[st.countTokens()];
      while (st.hasMoreTokens()) {
        originCodes[i++] = Integer.parseInt(st.nextToken());
      }



      if (i != originCodes.length) {
        throw new ReactionException("Origin code length and atom size mismatch");
      }

    }
    return originCodes;
  }



  public static String getOriginCodes(int[] originCodes) {
    String originString = "";
    for (int i = 0; i < originCodes.length; i++) {
      // Every code, the last included, is followed by ';': {3,0,7} becomes "3;0;7;", the form
      // getOriginCodes(String) reads back.
      originString += originCodes[i] + ";";
    }
    return originString;
  }




  public String getCxsmilesWithOriginCodes(Molecule mol, int[] originCodes) {
    if (cxsmilesExport == null) {
      cxsmilesExport = (CxsmilesExport) MolExportModule.loadMarvinModule("cxsmiles");
      cxsmilesExport.open("cxsmiles");
    }

    String cd_structure = null;
    try {
      cd_structure = (String)cxsmilesExport.convert(mol);
    } catch (MolExportException e) {
      e.printStackTrace();
    }
    // Drops the last character of the export before the codes are appended after a single space.
    cd_structure = cd_structure.substring(0,cd_structure.length()-1);
    int[] oldIndexes = cxsmilesExport.getOriginalAtomIndexes();

    String originString = "";
    // oldIndexes[x] is used as the index into originCodes for the x-th exported atom, so the codes
    // come out in export order rather than input order.
    for (int x = 0; x < oldIndexes.length; x++) {
      int originCode = originCodes[oldIndexes[x]];
      originString +=  originCode + ";";
    }

    cd_structure += " " + originString;
    return cd_structure;
  }




  /**
   * newCode[x] copies originCodes[newIndexes[x]], or defCode where that index is negative:
   * originCodes {5,6,7}, newIndexes {2,-1,0} and defCode 0 give {7,0,5}.
   */
  public static int[] getRearrangedOriginCodes(int[] originCodes, int[] newIndexes, int defCode) {

    int[] newCode = new int[newIndexes.length];

    for (int x = 0; x < newIndexes.length ; x++) {
      int index = newIndexes[x];
      newCode[x] = (index >= 0) ? originCodes[index] : defCode;
    }
    return newCode;

  }



}
