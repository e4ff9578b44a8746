/*
 * Starts an embedded Jetty server on the port given as the first argument, or 8082 when there is
 * none, and maps a Resolver flagged with setLocalJetty(true) to every path under a session-enabled
 * root context. The class's own doGet only prints a run of "../" sized to the depth of the request
 * path.
 */
package gov.nih.ncats.renderer;

import gov.nih.ncgc.resolver.Resolver;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ImageServer extends HttpServlet {

		
	
	    public static void main(final String[] args) throws Exception{
	    	int port=8082;
	        // Only the first argument is read, and parseInt runs before the try, so a non-numeric
	        // port leaves main without printing the usage line.
	        switch(args.length){
	        case 0:break;
	        default:
	        	port=Integer.parseInt(args[0]);
	        	break;
	        }
	        Server server = null;
	        try{
	            server = new Server(port);
	            final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
	            context.setContextPath("/");
	            server.setHandler(context);
				Resolver r=new Resolver();
				r.setLocalJetty(true);
	            context.addServlet(new ServletHolder(r),"/*");	            
	            server.start();
	    
	            System.out.println("OK!!!");
	            server.join();

	            
	        }catch (Exception e) {
	        	e.printStackTrace();
	            System.out.println("usage: ImageServer [portNumber]");
			}

	    }
	    
	  
    public void doGet(final HttpServletRequest request,final HttpServletResponse response) {
    	String pinfo= request.getPathInfo() + "";
    	// This counts the slashes and subtracts one, so "/a/b/c.png" gives 3 - 1 = 2 and prints
    	// "../../". A null path info becomes the text "null", which gives -1 and an empty prefix.
    	int subdirs=pinfo.length()-pinfo.replace("/", "").length() -1;
    	String BASE="$BASE$";
    	System.out.println(BASE.replace("$BASE$", repeat("../", subdirs)));
    	
    	
    }
    
    /**
     * Returns str concatenated n times; an n of zero or less yields an empty string.
     */
    public static String repeat(String str, int n) {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < n; i++) {
    		sb.append(str);
    	}
    	return sb.toString();
    }
	
}
