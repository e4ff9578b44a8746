/*
 * Records molecule files with optional atom selections and labels, then writes a debug page button
 * that opens a popup HTML page showing all recorded structures in a grid of molecule-viewer cells.
 * Callers create a MolAppletRecorder, call add once per structure, then call placeButtonApplet
 * once. getNewStringID supplies the prefix that ties the button's script function to the popup
 * file name.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.util.myList;

/**
 * Debug support for cleaning.
 */
public class CleanDebug {
    
	/**
	 * Shared by every recorder and never reset here, so each ID is unique for the life of the
	 * class.
	 */
	private static int ASSIGNEDSTRIDCOUNT = 0;
    
    /**
     * Builds the ID from the current count before incrementing it, so the first call gives "uid_0"
     * and the second gives "uid_1".
     */
    static public String getNewStringID(){
        String ret = new StringBuffer("uid_").append(ASSIGNEDSTRIDCOUNT).toString();
        ASSIGNEDSTRIDCOUNT++;
        return ret;
    }
    
    /**
     * Keeps three parallel lists in which index i of each belongs to the same structure, with
     * items counting the entries.
     */
    static public class MolAppletRecorder{
        myList mfilenames;
        myList sels;
        myList labels;
        int items = 0;
        String btnmsg = "";
        String popupmsg = "";
        
        public MolAppletRecorder(String btnmessage, String popupmessage){
            mfilenames = new myList(50);
            sels = new myList(50);
            labels = new myList(50);
            if (btnmessage!=null) btnmsg = btnmessage;
            if (popupmessage!=null) popupmsg = popupmessage;
        }
        public void add(String fname, String sel, String label){
            // A null file name drops the whole entry. Null selections and labels are stored as "",
            // so the three lists stay the same length.
            if (fname==null) return;
            mfilenames.add(fname);
            if (sel!=null)
                sels.add(sel);
            else
                sels.add("");
            if (label!=null)
                labels.add(label);
            else
                labels.add("");
            items++;
        }
        public void placeButtonApplet(debugPrintout debug){
            int confCount = items;
            
            int rows;
            // Rows are the ceiling of items/3. For example, 7 items give 7/3=2 plus 1 for the
            // remainder, so 3 rows.
            if ((confCount%3)==0) rows = (confCount/3); else rows =(confCount/3) + 1;
            // At most 2 rows are visible at once; the viewer gets the full row count and scrolls
            // the rest.
            int vrows = 2;
            if (rows<vrows) vrows = rows;
            
            int cols = 3;
            // With fewer than 3 items, the grid is only as wide as the item count.
            if (confCount<3) cols = confCount;
            
            String prefix = CleanDebug.getNewStringID();
        
            debug.print("<script type=\"text/javascript\">\n");
            debug.print("<!--\n");
            debug.print("function NewWindow_"+prefix+"( ){\n");
            // Each cell is 300 px, plus margins. With 3 columns and 2 visible rows the window is
            // 950x720.
            debug.print("    MyExample=window.open(\""+prefix+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(300*cols+50)+",height="+(300*vrows+120)+"\");\n");
            debug.print("}\n");
            debug.print("// -->\n");
            debug.print("</script>\n");
            debug.print("<FORM>");
            debug.print("<input type=\"button\" value=\""+btnmsg+"\" OnClick=\"NewWindow_"+prefix+"()\")\">");
            debug.print("</FORM>");
    
            // The popup is written under DEBUG, and the window.open call above refers to it by the
            // same prefix.
            debugPrintHTML ap = new debugPrintHTML("DEBUG/"+prefix+".html");
            ap.print("<CENTER>"+popupmsg+"</CENTER><BR>");
            ap.print("<CENTER><applet CODEBASE=\"marvin\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(cols*300+22)+" HEIGHT="+(vrows*300+42)+">\n");
            ap.print("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
            ap.print("<param NAME=\"border\" VALUE=\"1\">\n");
            ap.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            ap.print("<param NAME=\"cols\" VALUE=\""+cols+"\">\n");
            ap.print("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");
            ap.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
            ap.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            ap.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            ap.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
            ap.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
            
        
            for(int i=0;i<confCount;i++){
                String mfname = prefix+"_conf"+i+".mol";
                String desc = (String) labels.get(i);
                ap.print("<param NAME=\"cell"+i+"\" VALUE=\"|" +(String)mfilenames.get(i)+ "|"+desc+"\">\n");
    
                String sel = (String)sels.get(i);
                if (sel!="")
                    ap.print("<param NAME=\"selection"+i+"\" VALUE=\""+sel+"\">\n");
            }
            ap.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
            ap.print("</applet></CENTER>\n");
            ap.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            // The popup file is complete only after close.
            ap.close();
        } //placeButtonApplet
    } //MolAppletRecorder
} //CleanDebug
