/*
 * Editor pane whose copy puts a plain-text version of the selected HTML on the ViewPanel's
 * clipboard, in place of the inherited copy behaviour. It writes the selection out as HTML, runs
 * it through NameConverter.convertToSimpleText, parses the result into a scratch HTML document and
 * copies that document's text.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class MEditorPane extends JEditorPane {

    // reference to viewpanel is needed for copy Action (transforming to simple)
    private ViewPanel viewPanel = null;
        
	public MEditorPane(ViewPanel vp){
	    super();
	    viewPanel = vp;
	}
	
	/**
	 * A minimum width of 0 lets surrounding layouts narrow the pane below its content width; the
	 * height is kept.
	 */
	public Dimension getMinimumSize(){
	    Dimension d = super.getMinimumSize();
	    d.width = 0;
	    return d;
	}
	
	public void copy(){
	    
	    Clipboard clipboard;
	    // Without a clipboard from the ViewPanel, nothing is copied.
	    if ((clipboard = viewPanel.getMClipboard()) != null) {
		    try {
		        // creating HTML version
		        Caret caret = getCaret();
			
			    // Dot and mark can be in either order, so min and max give the selection range.
			    int start = Math.min(caret.getDot(), caret.getMark());
			    int end = Math.max(caret.getDot(), caret.getMark());
			
			    // nothing selected -> do nothing
			    if (start != end){
    				
	    			Document doc = getDocument();
	    			String htmlSource = null;
		    		if (doc instanceof HTMLDocument){
			    	     HTMLDocument htmlDoc = (HTMLDocument) doc;
			    	     
				         HTMLEditorKit htmlKit = new HTMLEditorKit( );
					     StringWriter writer = new StringWriter();
					     try {
						        // Writes only the selected range as HTML; on IOException the
						        // range's plain text is used instead.
						        htmlKit.write(writer, htmlDoc, start, end-start);
						        htmlSource = writer.toString();
					     } catch (IOException ex) {
						        htmlSource = doc.getText(start, end - start);
					     }
			        }
    				
		        	String contString;
				
			    	// making a simple version: separate document
				    try{
    					
				        StringReader r = new StringReader(NameConverter.convertToSimpleText(htmlSource));
    				    
				        HTMLEditorKit kit = new HTMLEditorKit();
				        HTMLDocument docBuf = (HTMLDocument) kit.createDefaultDocument();    				
				    
				        // Parsing into a separate document leaves the pane's own content
				        // unchanged, and getText then drops the markup.
				        kit.read(r, docBuf, 0);
    				
				        contString = docBuf.getText(0, docBuf.getLength());
    					
				    } catch(IOException ex) {
				        // If parsing fails, the unconverted HTML source is copied.
				        contString = htmlSource;
				    }
    							
				    StringSelection contents = new StringSelection(contString);
				    // The ViewPanel is passed as clipboard owner, so it is the one told when the
				    // contents are later replaced.
				    clipboard.setContents(contents,viewPanel);
    											
			    } // if > start != end
			    
			} catch (BadLocationException e) { }
	    } // clipboard != null 
				
	} // copy()
}
