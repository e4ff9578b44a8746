/*
 * Keeps a growable list of abbreviation groups in three parallel arrays that share one index: a
 * name, the source text it came from, and a Molecule that is parsed on demand. The shared count is
 * size. Entries come from tab-separated text or from the Sgroups of given molecules. Text entries
 * carry the first tab-delimited token as name and the whole line as source. Molecule entries carry
 * the Sgroup subscript as name, a null source and a prebuilt molecule. getMolecule parses text on
 * first request, caches the result in the molecule slot and returns a clone.
 */
package beldetia.marvin.sketch;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.StringTokenizer;

public class AbbrevGroupCollection 
{
private String abbrevNames[];
private String fileContents[];
private Molecule molecules[];
/**
 * Number of filled slots; the arrays may be longer than this, so every loop and copy stops at size
 * rather than at the array length.
 */
private int size;

public AbbrevGroupCollection() 
   {
   abbrevNames = new String[0];
   fileContents = new String[0];
   molecules = new Molecule[0];
   size = 0;
   return;
   }

/**
 * Reads the text twice: the first pass counts named lines so the arrays are sized exactly, and the
 * second pass fills them, which needs a new reader because the first one is used up. readLine
 * returns null for an empty line as well as at the end, so parsing stops at the first blank line.
 * For example, the line "CH3<tab>xyz" stores name "CH3" and source "CH3<tab>xyz".
 */
public AbbrevGroupCollection(String str)
   {
   String line[];
   int n = 0;
   LineNumberReader lr = new LineNumberReader(new StringReader(str));
   while (true)
      {
      line = readLine(lr);
      if (line != null)
         {
         // A line made only of tabs yields a null name and is skipped here and in the second pass,
         // so the count matches the filled slots.
         if (line[0] != null) 
            n++;
         }
      else
         break;
      }
   abbrevNames = new String[n];
   fileContents = new String[n];
   molecules = new Molecule[n];
   lr = new LineNumberReader(new StringReader(str));
   n = 0;
   while (true)
      {
      line = readLine(lr);
      if (line != null)
         {
         if (line[0] != null) 
            {
            abbrevNames[n] = line[0];
            fileContents[n] = line[1];
            n++;
            }
         }
      else
         break;
      }
   size = n;
   }

public AbbrevGroupCollection(Molecule mol[]) 
   {
   // Starting from zero-length arrays makes the first addAbbrevGroup call allocate a capacity of
   // 8.
   this();
   for (int i=0; i<mol.length; i++)
      if (mol[i] != null)
         add(mol[i]);
   return;
   }

public int getSize() {return size;}
public String getAbbrevName(int i) {return abbrevNames[i];}
public String getString(int i) {return fileContents[i];}
/**
 * Requires i < size. Text entries are parsed as the "abbrevgroup" format using the platform
 * default charset, and the result is kept in molecules[i] so later calls skip the parse. Entries
 * built from Sgroups already hold a molecule. If both slots are null, the method returns null.
 */
public Molecule getMolecule(int i) throws IOException 
   {
   String str = fileContents[i];
   Molecule m = molecules[i];
   if (m == null && str != null)
      {
      InputStream is = new ByteArrayInputStream(str.getBytes());
      MolInputStream mis = new MolInputStream(is, "abbrevgroup");
      MolImportIface mi = MolLoader.createImporter(mis, null);
      Molecule mm = mi.createMol();
      mi.readMol(mm);
      m = molecules[i] = mm;
      }
   return m != null ? m.cloneMolecule() : null;
   }
public String[] getAbbrevNames() 
   {
   String tmp[] = new String[size];
   System.arraycopy(abbrevNames,0,tmp,0,tmp.length);
   return tmp;
   }
public String[] getAbbrevNamesLC() 
   {
   String tmp[] = new String[size];
   for (int i=0; i<size; i++)
      tmp[i] = abbrevNames[i].toLowerCase();
   return tmp;
   }

/**
 * Appends the first getSize() entries of other, sharing its strings and cached molecules, and
 * grows the arrays to exactly the new total only when they are too short. Unlike add(Molecule),
 * this method does not check for duplicate names.
 */
public void add(AbbrevGroupCollection other)
   {
   String tmps[];
   int dsize = other.getSize();
   int n = size + dsize;
   Molecule tmpmols[];
   if (n > abbrevNames.length)
      {
      tmps = new String[n];
      System.arraycopy(abbrevNames,0,tmps,0,size);
      abbrevNames = tmps;
      tmps = new String[n];
      System.arraycopy(fileContents,0,tmps,0,size);
      fileContents = tmps;
      tmpmols = new Molecule[n];
      System.arraycopy(molecules,0,tmpmols,0,size);
      molecules = tmpmols;
      }
   System.arraycopy(other.abbrevNames,0,abbrevNames,size,dsize);
   System.arraycopy(other.fileContents,0,fileContents,size,dsize);
   System.arraycopy(other.molecules,0,molecules,size,dsize);
   size = n;
   }

/**
 * Adds one entry per Sgroup whose subscript differs, ignoring case, from every name already
 * present. Because size grows as entries are added, a repeated subscript within the same molecule
 * is also added only once. When there are Sgroups, they are read from a clone of m.
 */
private void add(Molecule m)
   {
   int i,j,n = m.getSgroupCount();
   Sgroup sg;
   boolean exists;
   String s;
   if (n != 0) m = m.cloneMolecule();
   for (i=0; i<n; i++)
      {
      sg = m.getSgroup(i);
      s = sg.getSubscript();
      exists = false;
      for (j=0; j<size && !exists; j++)
         if (abbrevNames[j].equalsIgnoreCase(s)) 
            exists = true;
      if (!exists)
         {
         // j is taken before addAbbrevGroup increments size, so it indexes the slot just reserved.
         j = size;
         addAbbrevGroup();
         abbrevNames[j] = s;
         fileContents[j] = null;
         molecules[j] = sg.createMolecule();
         }
      }
   return;
   }

/**
 * Reserves one slot by incrementing size, growing capacity first from 0 to 8 and then to
 * (size+1)*3/2 when full, e.g. 8 to 13 to 21. The second branch also handles arrays that
 * add(AbbrevGroupCollection) left exactly full.
 */
private void addAbbrevGroup() 
   {
   if (size == 0 && abbrevNames.length == 0) 
      {
      int n = 8;
      abbrevNames = new String[n];
      fileContents = new String[n];
      molecules = new Molecule[n];
      }
   else if (size == abbrevNames.length) 
      {
      // grow the arrays, keeping the existing entries
      String tmps[] = new String[(size+1)*3/2];
      System.arraycopy(abbrevNames,0,tmps,0,size);
      abbrevNames = tmps;
      tmps = new String[abbrevNames.length];
      System.arraycopy(fileContents,0,tmps,0,size);
      fileContents = tmps;
      Molecule tmpmols[] = new Molecule[abbrevNames.length];
      System.arraycopy(molecules,0,tmpmols,0,size);
      molecules = tmpmols;
      }
   size++;
   }

/**
 * Returns {first tab-delimited token, whole line}, or {null, line} when the line holds only tabs.
 * It returns null at end of input, for an empty line, or when reading throws.
 */
private static String[] readLine(LineNumberReader r) 
   {
   try 
      {
      String line = r.readLine();
      if (line != null && line.length() > 0) 
         {
         StringTokenizer st = new StringTokenizer(line,"\t");
         if (st.hasMoreTokens()) 
            {
            String s = st.nextToken();
            return new String[]{s,line};
            }
         else
            return new String[] {null,line};
         }
      return null;
      } 
   catch(IOException ex) {}
   return null; 
   }
}
