/*
 * Turns molecules into debug HTML output: tables of JPEG snapshots, and popup pages that load SDF
 * files into a molecule-viewer grid. Every entry point returns at once unless CleanArgs.cltracer
 * exists and enables the needed visualisation level: 3 for images, 2 for viewer popups.
 * place3DApplet narrows the molecule to selected atoms, writes one SDF per conformer to
 * DEBUG/struc, then passes the file names to placeApplet. placeApplet writes the popup under
 * DEBUG/popup and places a button that opens it.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Functions for visual representation (3D, HTML tables, etc.) 
 * of structures and other molecular entities.
 */
public class Printouts{


//
//NON 3D SPECIFIC
//
    public static void placeJpeg(Molecule m){
    	placeJpeg(m,null);
    }
    /**
     * Wraps one selection string into a one-element array, so a single image is drawn.
     */
    public static void placeJpeg(Molecule m, String sel){
    	String [] sel2 = null;
    	if (sel!=null){
    		sel2 = new String[1];	
    		sel2[0] = sel;
    	}
    	placeJpegs(m,sel2);
    }
    public static void placeJpeg(Molecule m, String sel, String desc){
    	String [] sel2 = null;
    	String [] desc2 = null;
    	if (sel!=null){
    		sel2 = new String[1];	
    		sel2[0] = sel;
    	}
    	if (desc!=null){
    		desc2 = new String[1];
    		desc2[0] = desc;
    	}    			
    	placeJpegs(m,sel2,desc2);
    }

    public static void placeJpegs(Molecule m, String[] sel){
    	placeJpegs(m, sel, null);
    }
    /**
     * The tracer check runs first, so the callback is never invoked while images are off. The
     * callback must return a Molecule.
     */
    public static void placeJpegs(CallbackIface m, String[] sel, String[] desc){
        if ( (CleanArgs.cltracer==null) || !CleanArgs.cltracer.getVisualisationStateWithNotification(3) ) return;
        
        Molecule mo = (Molecule)m.callback(null,null);
        placeJpegs(mo,sel,desc);
        
    }
    public static void placeJpegs(Molecule m, String[] sel, String[] desc){
        if ( (CleanArgs.cltracer==null) || !CleanArgs.cltracer.getVisualisationStateWithNotification(3) ) return;
        
        debugPrintout debug = CleanArgs.getDebug();
        
        try{
            // Without selections, one image is made; otherwise one image per selection string.
            int cells=1;
            if (sel!=null) cells = sel.length;
            
            debug.Tstart();
            for(int cellCount=0;cellCount<cells;cellCount++){
                // Starts a new table row before cells 0, 3, 6 and so on, giving three images per
                // row.
                if ((cellCount%3)==0) debug.Trow();

                String fname = Tracer.getNewID()+".jpeg"; 
            
                // Clears every atom's selection first, so one cell's highlights do not carry into
                // the next.
                for(int i=0;i<m.getAtomCount();i++){
                    MolAtom a = m.getAtom(i);
                    a.setSelected(false);
                }
                if ((sel!=null)&&(sel[cellCount]!=null)){
                    // The selection string is split into atom numbers used directly as getAtom
                    // indices.
                    String sels[] = TextUtils.split(sel[cellCount]);
                    for(int i=0;i<sels.length;i++){
                        MolAtom a = m.getAtom(Integer.parseInt(sels[i]));
                        a.setSelected(true);
                    }
                }

                // Renders the selection state set above as a 300x300 JPEG. The file is written to
                // DEBUG/struc and linked relative to the debug page as ../struc.
                byte []d = m.toBinFormat("jpeg:w300,h300");
                FileOutputStream fos = new FileOutputStream("DEBUG/struc/"+fname);
                fos.write(d);
                fos.close();
                String tstring = "<IMG src=\"../struc/"+fname+"\" width=300 height=300 border=1>";
                // A desc array shorter than sel simply leaves the later images without a caption.
                if ((desc!=null)&&(desc.length>cellCount)){
                    tstring = tstring + "<BR>" + desc[cellCount];
                }
                debug.Tprint(tstring);
            }
            debug.Tstop();
            
        }catch (Exception e){
            // Any failure, such as an unparsable index or a write error, ends the remaining cells
            // and skips Tstop. The message and stack trace go into the debug page.
            debug.println("Exception: "+e.getMessage());
            debug.print("<PRE>");
            e.printStackTrace(debug.getPrintWriter());
            debug.print("</PRE>");
        }
    }
    
    public static beldetia.struc.Molecule narrowMol(beldetia.struc.Molecule orig, int[] sels){
        return narrowMol(orig,sels,null);
    }
    /**
     * Builds a new molecule holding only the atoms listed in sels, in sels order. Atoms listed in
     * substToH become hydrogens. A bond is kept only when both of its ends are kept.
     */
    public static beldetia.struc.Molecule narrowMol(beldetia.struc.Molecule orig, int[] sels, int[] substToH){
        beldetia.struc.Molecule ret = new beldetia.struc.Molecule();
        // With no selection, the result is a full copy of orig.
        if (sels==null){
            orig.clonecopy(ret);
            return ret;
        }
        // selInv is read as a map from an original atom index to its new index, with -1 for atoms
        // left out.
        int[] selInv = U.genInverse(sels,orig.getAtomCount());
        
        int[] substInv = null;
        if (substToH!=null) 
            substInv = U.genInverse(substToH,orig.getAtomCount());
        
        for(int i=0;i<sels.length;i++){
            int atndx = sels[i];
            // Atoms marked in substInv get atomic number 1; the others keep their original
            // element.
            int atno = ((substInv!=null)&&(substInv[atndx]!=-1)) ? 1 : orig.getAtom(atndx).getAtno();
            ret.add(new beldetia.struc.MolAtom(atno));
        }

        for(int i=0;i<orig.getBondCount();i++){
            MolBond b = orig.getBond(i);
            int ba1 = orig.indexOf(b.getAtom1());
            int ba2 = orig.indexOf(b.getAtom2());
                            
            // Bonds to any dropped atom are skipped.
            if ((selInv[ba1]==-1)||(selInv[ba2]==-1)) continue;
            
            int na1 = selInv[ba1];
            int na2 = selInv[ba2];
            
            // The bond flags are copied, so bond type carries over to the narrowed molecule.
            MolBond nb = new MolBond(ret.getAtom(na1),ret.getAtom(na2),b.getFlags());
            ret.add(nb);
        }
        
        return ret;
    }
    public static void place3DApplet(String btnlabel, Molecule m, int[] selAtoms, double[][][] coordinates){
        place3DApplet(btnlabel,m,selAtoms,null,coordinates,null);
    }
    public static void place3DApplet(String btnlabel, Molecule m, double[][][] coordinates){
        place3DApplet(btnlabel,m,null,null,coordinates,null);
    }
    public static void place3DApplet(String btnlabel, Molecule m, int[] selAtoms, int[] selects, double[][][] coordinates){
        place3DApplet(btnlabel,m,selAtoms,selects,null, coordinates, null);
    }
    public static void place3DApplet(String btnlabel, Molecule m, int[] selAtoms, double[][][] coordinates, int[] substH){
        place3DApplet(btnlabel,m,selAtoms,null,coordinates,substH);
    }
    public static void place3DApplet(String btnlabel, Molecule m, int[] selAtoms, int[] selects, double[][][] coordinates, int[] substH){
        place3DApplet(btnlabel,m,selAtoms,selects,null, coordinates, substH);
    }
    public static void place3DApplet(String btnlabel, Molecule m){
        place3DApplet(btnlabel,m,(double[][][])null);
    }

                        
    /**
     * Requires visualisation level 2 and a debug output, and returns silently otherwise.
     */
    public static void place3DApplet(String btnlabel, Molecule m, int[] selAtoms, int[] selects, int[] selects2, double[][][] coordinates, int[] substH){
        if (CleanArgs.cltracer==null) return;
        if ( !CleanArgs.cltracer.getVisualisationStateWithNotification(2) ) return;

        debugPrintout debug = CleanArgs.cltracer.getDebug();
        if (debug==null) return;
 
 
        // Coordinates are written onto this narrowed molecule, not onto m.
        Molecule nm = Printouts.narrowMol(m,selAtoms,substH);
        nm.setDim(3);
            
        // One SDF per conformer. Null coordinates give a single file using the coordinates already
        // in the molecule.
        int count = coordinates==null?1:coordinates.length;
                
        String []mnames = new String[count];
        String[] sels = null;
        String[] sels2 = null;
        if (selects!=null){
            sels = new String[count];
            // Translates the selections into the narrowed numbering once and shows the same
            // highlight in every conformer cell.
            String s = U.sel(U.genInverse(selAtoms,selects));
            for(int i=0;i<count;i++) sels[i] = s;
        }
        if (selects2!=null){
            sels2 = new String[count];
            String s = U.sel(U.genInverse(selAtoms,selects2));
            for(int i=0;i<count;i++) sels2[i] = s;
        }
        
        String prefix = Tracer.getNewID();
        for(int i=0;i<count;i++){
            // File names share one prefix: prefix_conf0.sdf, prefix_conf1.sdf and so on.
            mnames[i] = prefix+"_conf"+i+".sdf";

            if (coordinates!=null) //no coordinates means that coordinates are already set in m
            for(int j=0;j<coordinates[i].length;j++){
                MolAtom a = nm.getAtom(j);
                a.setXYZ(coordinates[i][j][0], coordinates[i][j][1], coordinates[i][j][2]);
            }
            try {
                PrintStream ps = new PrintStream(new FileOutputStream("DEBUG/struc/"+mnames[i]));
                ps.print(nm.toFormat("sdf"));
                ps.flush();
                ps.close();
            }catch (Exception e){
                System.err.println("Exception");
                e.printStackTrace();
            }
        }
        // One viewer cell per conformer.
        placeApplet(mnames, null, null, sels, sels2, count, btnlabel, debug);
    }
        
    public static void placeApplet(CallbackIface mfcb, String msg, String[] desc, String[] sel, int fields, String btnlabel){
        if (CleanArgs.cltracer==null) return;
        if ( !CleanArgs.cltracer.getVisualisationStateWithNotification(2) ) return;
        
        debugPrintout debug = CleanArgs.cltracer.getDebug();
        if (debug==null) return;
        
        // The callback must return a single SDF file name. It is only called once the tracer and
        // debug checks pass.
        String mfname = (String)mfcb.callback(null,null);
        placeApplet(new String[]{mfname}, msg, desc, sel, fields, btnlabel, debug);
    }
    public static void placeApplets(CallbackIface mfcb, String msg, String[] desc, String[] sel, int fields, String btnlabel){
        if (CleanArgs.cltracer==null) return;
        if ( !CleanArgs.cltracer.getVisualisationStateWithNotification(2) ) return;
        
        debugPrintout debug = CleanArgs.cltracer.getDebug();
        if (debug==null) return;
        
        // The callback must return an array of file names, one per cell or fewer.
        String[] mfnames = (String[])mfcb.callback(null,null);
        placeApplet(mfnames, msg, desc, sel, fields, btnlabel, debug);
    }
        
    public static void placeApplet(String[] mfnames, String msg, String[] desc, String[] sel, int fields, String btnlabel, debugPrintout debug){
        placeApplet(mfnames,msg,desc,sel,null,fields,btnlabel,debug);
    }
    public static void placeApplet(String[] mfnames, String msg, String[] desc, String[] sel, String[] sel2, int fields, String btnlabel, debugPrintout debug){
            
        String prefix = Tracer.getNewID(); 
        String hfname = prefix +  ".html";
            
        // For example, 5 fields give rows=2, vrows=2 and cols=3, so the viewer is 922x642.
        int rows = (int)Math.ceil(fields/3.0);
        int vrows = rows>2?2:rows;
        int cols = fields<3?fields:3;
            
        debugPrintHTML ap = new debugPrintHTML("DEBUG/popup/"+hfname);
        ap.print("<CENTER>"+(msg==null? "":msg)+"</CENTER><BR>");
            
        int w = cols*300+22;
        int h = vrows*300+42;
            
        ap.print("<CENTER>");
                
        ap.print("<script LANGUAGE=\"JavaScript1.1\" SRC=\"marvin/marvin.js\"></script>");
        ap.print("<script LANGUAGE=\"JavaScript1.1\">");
        ap.print("mview_name = \"MView\";");
        ap.print("mview_begin(\"marvin\", "+w+", "+h+"); ");
        // The viewer is set up through marvin.js calls, one mview_param per setting, before
        // mview_end.
        ap.print("mview_param(\"preload\",\"SmilesExport,MolExport,Clean2D,Clean3D,Parity\");");
        ap.print("mview_param(\"rows\",\""+rows+"\")\n");
        ap.print("mview_param(\"border\",\"1\")\n");
        ap.print("mview_param(\"molbg\",\"#000000\")\n");
        ap.print("mview_param(\"cols\",\""+cols+"\")\n");
        ap.print("mview_param(\"visibleRows\",\""+vrows+"\")\n");
        ap.print("mview_param(\"implicitH\",\"off\")\n");
        ap.print("mview_param(\"navmode\",\"rot3d\")\n");
        ap.print("mview_param(\"atomNumbersVisible\",\"true\")\n");
        ap.print("mview_param(\"atomSize\",\"0.2\")\n");
        ap.print("mview_param(\"layout\",\":2:1:M:1:0:1:1:L:0:0\")\n");
        ap.print("mview_param(\"param\",\":M:300:300:L:10\")\n");
        ap.print("mview_param(\"colorScheme\",\"mono\")\n");	
        ap.print("mview_param(\"rendering\",\"wireframe\")\n");		
        ap.print("mview_param(\"editable\",2)\n");                

        // Set colours are declared only when that set is used: green for sel, pale green for sel2.
        if (sel!=null)
            ap.print("mview_param(\"atomSetColor1\",\"#00FF00\")\n");
        if (sel2!=null)
            ap.print("mview_param(\"atomSetColor2\",\"#A0FFA0\")\n");
                
        for(int i=0;i<fields;i++){
                
            String descs = "";
            if ((desc!=null)&&(i<desc.length)) descs = desc[i];
            // With fewer file names than fields, the last name fills the remaining cells. An empty
            // mfnames array would throw here.
            String mfname = mfnames.length>i?mfnames[i]:mfnames[mfnames.length-1];
            ap.print("mview_param(\"cell"+i+"\",\"|../struc/" +mfname+ "|"+descs+"\")\n");
                
            // Cell i gets atom set 1 from sel[i] and set 2 from sel2[i]. Missing or null entries
            // leave that cell unmarked.
            if ((sel!=null) && (i<sel.length) && (sel[i]!=null))
                ap.print("mview_param(\"atomSet"+i+".1\",\""+sel[i]+"\")\n");
            if ((sel2!=null) && (i<sel2.length) && (sel2[i]!=null))
                ap.print("mview_param(\"atomSet"+i+".2\",\""+sel2[i]+"\")\n");
        }
            
        ap.print("mview_end();");
        ap.print("</script>");
        ap.print("</CENTER>");

        String links = "Structures: ";
        // Adds a download link for every non-null file, numbered by array index.
        for(int i=0;i<mfnames.length;i++){
            if (mfnames[i] != null) 
                links += "<A HREF=\"../struc/"+mfnames[i]+"\">["+i+"]</a> ";
        }
        links += "<BR>";
        ap.print(links);
                
        ap.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
        ap.close();
            
        // The button opens the popup in a window named by a fresh ID. The window is 50 px wider
        // and 160 px taller than the grid.
        String htmlcontent = 
            "<FORM>"
            +"<input type=\"button\" value=\""+btnlabel+"\" OnClick=window.open(\"../popup/"+prefix+".html\",\""+Tracer.getNewID()+"\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(300*cols+50)+",height="+(300*vrows+160)+"\")>"
            +"</FORM>";
            
        // With a tracer present, the button goes through it at level 2; otherwise it is printed
        // straight into the debug output.
        if (CleanArgs.cltracer!=null){
            CleanArgs.cltracer.placeVisualisationContent(2, htmlcontent);
        }else{
            debug.print(htmlcontent);
        }
    }
}
