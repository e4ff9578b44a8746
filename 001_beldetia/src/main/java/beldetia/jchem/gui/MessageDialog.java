/*
 * Static helpers that build Swing option panes for a non-blocking wait notice, an exception
 * report, a plain notice and a chained SQL error report. Each helper except the wait one shows a
 * dialog with a single "OK" option, and the exception and SQL helpers print the stack trace first.
 */
package beldetia.jchem.gui;

import java.awt.Component;
import java.sql.SQLException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
    This class generates dialog windows with different
    kind of messages (warning, error messages eg.)
*/    

public class MessageDialog {
    
    public static JFrame showWaitMessage(String msg) {
        // An empty options array makes the pane show no buttons, so nothing in the pane closes the
        // frame; the caller gets the frame back to hide or dispose it.
        Object[] options = {};
        JOptionPane pane = new JOptionPane(
                msg, JOptionPane.INFORMATION_MESSAGE, 
                JOptionPane.YES_NO_CANCEL_OPTION,null,options);
        pane.setWantsInput(false);
        String title = "";
        JFrame frame = new JFrame(title);
        frame.getContentPane().add(pane);
        frame.pack();
        frame.show();
        return frame;
    }
    
    public static void showErrorMessage(Component parent,Throwable ex) {
        ex.printStackTrace();
        
        Object [] options = {"OK"};
        // A null message gives an empty string, so the dialog then shows only the exception's
        // class name under the header line.
        String msg = ex.getMessage()==null?"": ("\n"+ex.getMessage());
        JOptionPane.showOptionDialog(parent,
                 "An error occured\n"+ex.getClass().getName()+"\n"+msg,"Warning",
                 JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                 null,options,options[0]);
    }

    public static void showMessage(Component parent,String msg) {
        Object [] options = {"OK"};
        JOptionPane.showOptionDialog(parent,
                 msg,"Warning",
                 JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                 null,options,options[0]);
    }

    public static void showSQLMessage(Component parent,SQLException ex) {
        ex.printStackTrace();
            
        StringBuffer msg = new StringBuffer("SQL warning\n");
            
        // Walks the chain through getNextException, adding one block of state, message and vendor
        // code per exception, each followed by a blank line; the loop ends when the chain yields
        // null.
        while (ex != null) {
            String s = ex.getMessage();
            msg.append("SQLState: "+ex.getSQLState()+"\n");
            msg.append("Message:  "+s+"\n");
            msg.append("Vendor:   "+ex.getErrorCode()+"\n");
            ex = ex.getNextException();
            msg.append("\n");
        }
            
        Object [] options = {"OK"};
        JOptionPane.showOptionDialog(parent, msg.toString(), "Warning",
                     JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                     null,options,options[0]);
        
    }

}
