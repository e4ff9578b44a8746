/*
 * Controls a Tomcat manager over HTTP. Every operation builds a URL of the form base + "/manager/"
 * + command, with an optional "?path=/" + context. It sends the request through HttpUtil with the
 * manager credentials and returns the reply as text. Listing turns reply lines into WebApp
 * records, and deploying sends a WAR file read fully into memory as the request body.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Tomcat {
	
	private String url;
	private String managerName;
	private String managerPassword;
	
	public Tomcat(String url, String managerName, String managerPassword) {
		super();
		this.url = url;
		this.managerName = managerName;
		this.managerPassword = managerPassword;
	}
	
	/**
	 * Every reply line not starting with "OK" is parsed as one application, e.g. "/zazi:running:0"
	 * gives context "/zazi", state "running", sessions 0.
	 */
	public WebApp[] getInstalledApplications() throws Exception {
		ArrayList appList = new ArrayList();
		String appListString = callManager("list", null);
		StringTokenizer listTokenizer = new StringTokenizer(appListString, "\n");
		while (listTokenizer.hasMoreTokens()) {
			String line = listTokenizer.nextToken();
			if (line.startsWith("OK")) continue;
			appList.add(new WebApp(line));
		}
		return (WebApp[])appList.toArray(new WebApp[appList.size()]);
	}
	
	/**
	 * The WAR is read in 4096-byte chunks into memory, then sent whole as the deploy body for the
	 * given context root.
	 */
	public void uploadInstallApp(String pathToWar, String contextRoot) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(pathToWar);
		try {
			byte buffer[] = new byte[4096];
			int readCount = in.read(buffer);
			while (readCount != -1) {
				bout.write(buffer, 0, readCount);
				readCount = in.read(buffer);
			}
		} finally {
			in.close();
		}
		callManager("deploy", contextRoot, bout.toByteArray());
	}
	
	public void reloadApplication(String contextRoot) throws Exception {
		callManager("reload", contextRoot);
	}
	
	public void removeApplication(String contextRoot) throws Exception {
		callManager("remove", contextRoot);
	}
	
	private String callManager(String command, String contextRoot) throws Exception {
		return callManager(command, contextRoot, null);
	}
	
	private String callManager(String command, String contextRoot, byte[] contentToPut) throws Exception {
		String managerUrl = url;
		if (!managerUrl.endsWith("/")) managerUrl = new StringBuffer().append(managerUrl).append("/").toString();
		managerUrl = new StringBuffer().append(managerUrl).append("manager/").toString();
		String commandUrl = new StringBuffer().append(managerUrl).append(command).toString();
		if (contextRoot != null)
			commandUrl = new StringBuffer().append(commandUrl).append("?path=/").append(contextRoot).toString();		
		byte[] reply = HttpUtil.callUrl(commandUrl, managerName, managerPassword, contentToPut);
		String replyString = new String(reply);
		System.err.println(new StringBuffer().append("reply=").append(replyString).toString());
		return replyString;
	}
	
	public static class WebApp {
		
		public String context;
		
		public String state;
		
		public int sessions;
		
		public WebApp(String context, String state, int sessions) {
			super();
			this.context = context;
			this.state = state;
			this.sessions = sessions;
		}
		
		/**
		 * Expects "context:state:sessions". StringTokenizer skips empty fields, so a line with
		 * fewer than three non-empty fields, or a non-numeric third field, throws.
		 */
		public WebApp(String description) {
			StringTokenizer fieldTokenizer = new StringTokenizer(description, ":");
			context = fieldTokenizer.nextToken();
			state = fieldTokenizer.nextToken();
			sessions = Integer.parseInt(fieldTokenizer.nextToken());
		}
		
		public String toString() {
			return new StringBuffer().append("WebApp[context=")
						.append(context).append(", state=").append(state).append(", session=").append(sessions).toString();
		}
	}

	
	/**
	 * Uploads a fixed local WAR under context "zazi" to a manager on localhost:8090.
	 */
	private static void testUploadInstallApp() throws Exception {
		String path = "C:\\users\\jdoe\\work\\cvs.main\\jchem\\jchemsite\\cartridge\\jchemstreams.war";
		Tomcat tomcat = new Tomcat("http://localhost:8090", "admin", "admin");
		tomcat.uploadInstallApp("C:\\users\\jdoe\\work\\cvs.main\\jchem\\jchemsite\\cartridge\\jchemstreams.war", "zazi");
	}
	
	
	/**
	 * Prints each application listed by a manager on localhost:8090.
	 */
	private static void testListWebApps() throws Exception {
		Tomcat tomcat = new Tomcat("http://localhost:8090", "admin", "admin");
		WebApp[] webapps = tomcat.getInstalledApplications();
		for (int ix=0; ix<webapps.length; ix++) {
			WebApp app = webapps[ix];
			System.out.println(app);
		}
	}
	
	
	/**
	 * Only the upload helper is run; the listing helper is not called.
	 */
	public static void main(String[] args) throws Exception {
		testUploadInstallApp();
	}
	
}
