/*
 * Proxies GET requests to an image server: the path after the leading slash is appended to the
 * imageServer URL, and the raw query string is sent there as a POST body. The reply's status,
 * headers and bytes are copied back to the client. When the structure parameter starts with
 * "UUID", the rest is looked up under the registry URL, GINAS_FUNCTIONS turns the returned JSON
 * into an SD-file record, and that text replaces the parameter value in the forwarded query. Both
 * base URLs come from init parameters, which main can fill from its command-line arguments.
 */
package gov.nih.ncats.renderer;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class RendererWrapper extends HttpServlet {
	private static final long serialVersionUID = 1L;
		
		/**
		 * Placeholder SD record with an empty V2000 molblock of zero atoms and bonds, an empty
		 * SUBSTANCE_TYPE, TOP_TEXT "NO IMAGE" and the $$$$ separator. It is returned for classes
		 * with no extractor and when a polymer has no display structure.
		 */
		public static String nullMolfile="\n"
				+ "\n"
				+ "\n"
				+ "  0  0  0     0  0            999 V2000\n"
				+ "M  END\n"
				+ "> <SUBSTANCE_TYPE>\n"
				+ "\n"
				+ "\n"
				+ "> <TOP_TEXT>\n"
				+ "NO IMAGE\n"
				+ "\n"
				+ "$$$$";
		
		/** Base URL of the image server; init parameter "imageServer". */
		private String imageServer="http://localhost:8082/";
		/** Base URL of the substance registry; init parameter "registry". */
		private String registry="http://ginas.example/ginas/v7/";
		
	    /**
	     * Each init parameter replaces its default only when present, so a deployment can set one
	     * and keep the other.
	     */
	    public void init(final ServletConfig config ) throws ServletException{
	        super.init(config);
	        if(config.getInitParameter("imageServer")!=null)imageServer=config.getInitParameter("imageServer");
	        if(config.getInitParameter("registry")!=null)registry=config.getInitParameter("registry");
	    }
	    
	    /**
	     * Serves this servlet on /* of an embedded Jetty: [port [imageServerUrl [registryUrl]]].
	     */
	    public static void main(final String[] args) throws Exception{
	        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
	        context.setContextPath("/");
	        ServletHolder holder=new ServletHolder(new RendererWrapper());
	        if(args.length>1)holder.setInitParameter("imageServer",args[1]);
	        if(args.length>2)holder.setInitParameter("registry",args[2]);
	        context.addServlet(holder,"/*");
	        // The port defaults to 8080, while the default imageServer URL points at 8082, which
	        // is ImageServer's default port, so both can run on one host with no arguments.
	        Server server = new Server(args.length>0?Integer.parseInt(args[0]):8080);
	        server.setHandler(context);
	        server.start();
	        System.out.println("OK!!!");
	        server.join();
	    }
	    

		/**
		 * Selects the verb for the three-argument getFullResponse; GET sends data as a query
		 * string instead of a body.
		 */
		enum HTTP_METHOD{
			PUT,
			POST,
			GET
		}

	    
	    public void doGet(final HttpServletRequest request,final HttpServletResponse response) {
	    	String rurl=imageServer;
	    	String data= request.getQueryString();
	    	String struct=request.getParameter("structure");
	    
	    	// The structure parameter is required here, because a request without it makes
	    	// startsWith fail on null.
	    	if(struct.startsWith("UUID")){
	    		String base = registry;
	    		// replace strips every "UUID" in the value, not just the prefix. The id is then
	    		// percent-encoded, so any "/" inside it becomes %2F.
	    		String urlString = base + encodeURIComponent(struct.replace("UUID", "")) +"/";
	    		
	    		// Normalizing resolves dot segments, so an id of ".." gives base + "../", which
	    		// normalizes to the registry's parent and fails this prefix test. That lookup is
	    		// then skipped and the query is forwarded unchanged.
	    		if(URI.create(urlString).normalize().toString().startsWith(base)){
					String ret2 = getFullResponse(urlString);
					String ret;
					try {
						ret = GINAS_FUNCTIONS.displayMolfileFromJSON(ret2,null);
						// The match is made against the raw, still-encoded query text, so
						// substitution happens only where that text equals the decoded parameter
						// value. If the fetch or the conversion throws, data keeps its original
						// UUID form.
						data = data.replace("structure=" + struct, "structure=" + ret);
						System.out.println(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		}
	    		
	    	}
	    	
	    	
	    	String furl = rurl +  request.getPathInfo().substring(1);
	        try {
	        	System.out.println(furl);
	          URL url = new URL(furl);
	          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	          conn.setRequestMethod("POST");
	          conn.setDoOutput(true);
	          // The query string becomes the POST body, written in the platform default charset;
	          // flush sends it before the response is read.
	          OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
	          writer.write(data);
	          writer.flush();
	          int c;
	          byte[] buffer = new byte[1024];
	          // getInputStream throws IOException on an error status, so in that case the catch
	          // below runs before any header or status is copied.
	          final InputStream input = conn.getInputStream();
	          final ServletOutputStream outputStream = response.getOutputStream();
	           
	            Map<String, List<String>> map = conn.getHeaderFields();
	            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
	            	
	        		// setHeader replaces rather than adds, so a header with several values, such
	        		// as two Set-Cookie lines, reaches the client with only the last one.
	        		if(entry.getKey()!=null){
	        			   for(String s:entry.getValue()){
		            	   response.setHeader(entry.getKey(),s);
		               }
	                   
	                }else{
	                	// the null key holds the status line, e.g. "HTTP/1.1 200 OK"
	                	String resp=entry.getValue().get(0);
	                	// Splitting "HTTP/1.1 200 OK" on spaces gives 200 as the second token.
	                	response.setStatus(Integer.parseInt(resp.split(" ")[1]));
	                }
	            	
	            	
	            }
	            // Copies the body in chunks of up to 1024 bytes until read returns -1 at the end
	            // of the stream.
	            while ((c = input.read(buffer)) > -1)
	                outputStream.write(buffer, 0, c);
	            outputStream.flush();
	            outputStream.close();
	          
	        }catch(IOException e){
	        	e.printStackTrace();
	        }
	    	
	    	
	    	
	    }
	    
	  
	    /**
	     * Mimics JavaScript's encodeURIComponent. URLEncoder writes spaces as + and escapes ! ' (
	     * ) ~, so these are turned back into %20 and literal characters; "a b(c)" becomes
	     * "a%20b(c)".
	     */
	    public static String encodeURIComponent(String s)
	    {
	      String result = null;

	      try
	      {
	        result = URLEncoder.encode(s, "UTF-8")
	                           .replaceAll("\\+", "%20")
	                           .replaceAll("\\%21", "!")
	                           .replaceAll("\\%27", "'")
	                           .replaceAll("\\%28", "(")
	                           .replaceAll("\\%29", ")")
	                           .replaceAll("\\%7E", "~");
	      }

	      // This exception should never occur.
	      catch (UnsupportedEncodingException e)
	      {
	        result = s;
	      }

	      return result;
	    }  
		
	    
		/**
		 * When post is false, data is appended after "?" and fetched by the one-argument GET
		 * overload. Otherwise enabling output makes HttpURLConnection send the body as a POST.
		 * Reply lines are rejoined with single newlines and no trailing one, so CRLF endings come
		 * back as LF.
		 */
		public String getFullResponse(final String urlString,final String data,final boolean post) throws IOException{
			if(!post){
				return getFullResponse(urlString + "?" + data);
			}
			StringBuilder sb=new StringBuilder();
	        URL url = new URL(urlString);
	        
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setDoOutput(true);
	        
	        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
	        writer.write(data);
	        writer.flush();
	        BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
	        String line;
	        boolean first=true;
			while ((line = br.readLine()) != null) {
				if(!first){
					sb.append("\n");
				}else{
					first=false;
				}
				sb.append(line);
			}
				writer.close();
				br.close();
				return sb.toString();
		}
		
		
		
		/**
		 * Works like the boolean overload but with an explicit verb: GET takes the query-string
		 * path, while PUT and POST set the method before the body is written. Unlike the
		 * one-argument form, failures propagate as IOException.
		 */
		public String getFullResponse(final String urlString,final String data,final HTTP_METHOD type) throws IOException{
			if(type==HTTP_METHOD.GET){
				return getFullResponse(urlString + "?" + data);
			}
			StringBuilder sb=new StringBuilder();
	        URL url = new URL(urlString);
	        
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        switch(type){
	        case PUT:
	        	conn.setRequestMethod("PUT");
	        	break;
	        case POST:	        	
	        	conn.setRequestMethod("POST");
	        	break;
	        default:
	        	
	        	break;
	        }
	        
	        
	        conn.setDoOutput(true);
	        
	        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
	        writer.write(data);
	        writer.flush();
	        BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
	        String line;
	        boolean first=true;
			while ((line = br.readLine()) != null) {
				if(!first){
					sb.append("\n");
				}else{
					first=false;
				}
				sb.append(line);
			}
				writer.close();
				br.close();
				return sb.toString();
		}
		
		/**
		 * A plain GET that logs the URL. On a bad URL or an I/O error it prints the trace and
		 * returns the lines read so far, so a failure before the first line also yields an empty
		 * string.
		 */
		public String getFullResponse(final String urlString){
			System.out.println(urlString);
			StringBuilder sb=new StringBuilder();
			try {
	
				URL url = new URL(urlString);
				InputStream input = url.openStream();
	
				BufferedReader br = new BufferedReader(new InputStreamReader(
						(input)));
				String line;
				boolean first=true;
				while ((line = br.readLine()) != null) {
	
					if(!first){
						sb.append("\n");
					}else{
						first=false;
					}
					sb.append(line);
	
				}
				br.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return sb.toString();
		}
		
		
		
		/**
		 * Converts a registry substance record in JSON into SD-file text for the renderer,
		 * choosing an extractor by substance class.
		 */
		public static class GINAS_FUNCTIONS{
			private static String displayMolfileFromJSON(final String ret2,
					final String[] uuid) throws Exception{
				
				Gson gson = new Gson();
				// Gson parses into a raw HashMap whose nested objects are maps and whose arrays
				// are lists. The extractors cast into these and throw if an expected key is
				// absent.
				HashMap myMap = gson.fromJson(ret2, HashMap.class);
				String ret=null;

				// uuid is an optional one-element out-parameter; doGet passes null.
				if (uuid != null) {
					uuid[0] = (String) myMap.get("uuid");
				}

				// SPECIFIED_SUBSTANCE_GROUP_1 and VIRTUAL have no extractor and fall to the
				// placeholder record.
				switch (getSubstanceClass(myMap)) {
				case CHEMICAL:
					ret = extractChemicalMfile(myMap);
					break;
				case STRUCTURALLY_DIVERSE:
					ret = extractStructurallyDiverseMfile(myMap);
					break;
				case POLYMER:
					ret = extractPolymerMfile(myMap);
					break;
				case NUCLEIC_ACID:
					ret = extractNucleicAcidMfile(myMap);
					break;
				case PROTEIN:
					ret = extractProteinMfile(myMap);
					break;
				case MIXTURE:
					ret = extractMixtureMfile(myMap);
					break;
				default:
					return nullMolfile;
				}
				return ret;
				
			}
			
			/**
			 * Builds an empty-molblock record with TOP_TEXT MIXTURE and a BOTTOM_TEXT counting the
			 * mixture list; for example, three entries give "3 COMPONENTS". The mixture value must
			 * be a list.
			 */
			private static String extractMixtureMfile(final Map myMap) {
				List<Map> seq = (List<Map>) myMap.get("mixture");
				StringBuilder sb = new StringBuilder();
				sb.append("MIXTURE");
				StringBuilder sb2=new StringBuilder();
				sb2.append(seq.size() + " COMPONENTS");

					return "\n"
						+ "\n"
						+ "\n"
						+ "  0  0  0     0  0            999 V2000\n"
						+ "M  END\n"
						+ "> <SUBSTANCE_TYPE>\n"
						+ "\n"
						+ "\n"
						+ "> <TOP_TEXT>\n"
						+ sb.toString() + "\n"
						+ "\n"
						+ "> <BOTTOM_TEXT>\n"
						+ sb2.toString() + "\n"
						+ "\n"
						+ "$$$$";
			}
			
			private static String extractPolymerMfile(final Map myMap) {
				String ret;
				// Any failure along polymer, displayStructure and molfile, such as a missing map,
				// falls back to nullMolfile, and the BOTTOM_TEXT POLYMER tag is appended to either
				// result.
				try {
					ret = (String) ((Map) ((Map) myMap.get("polymer"))
							.get("displayStructure")).get("molfile");
				} catch (Exception e) {
					ret = nullMolfile;
				}
				ret = SimpleSDFPropertyAppend(ret, "BOTTOM_TEXT", "POLYMER");
				return ret;
			}
			
			private static String extractChemicalMfile(final Map myMap) {
					String ret = (String) ((Map) myMap.get("structure"))
							.get("molfile");
					List<Map> moieties = (List<Map>) myMap.get("moieties");
					String btext = null;
					System.out.println(moieties.size());
					// The last moiety whose stereochemistry is not empty, absent or ACHIRAL sets
					// the bottom text, so [ACHIRAL, RACEMIC] yields RACEMIC. UNKNOWN is followed
					// by the opticalActivity value. With no such moiety, the molfile is returned
					// untouched.
					for (Map moi : moieties) {
						String s = moi.get("stereochemistry") + "";
						if (s.equals("") || s.equals("null") || s.equals("ACHIRAL"))
							continue;
						btext = s;
						if(s.equals("UNKNOWN")){
							btext="UNKNOWN " + moi.get("opticalActivity");
						}
					}
					if (btext != null)
						ret = SimpleSDFPropertyAppend(ret, "BOTTOM_TEXT", btext);
					return ret;				
		
			}
			
			
			/**
			 * TOP_TEXT is the genus and species joined by a space, and BOTTOM_TEXT is part. Each
			 * value is appended through its string form, so a missing field shows as null.
			 */
			private static String extractStructurallyDiverseMfile(final HashMap<String, Map> myMap) {
				Map seq = (Map) myMap.get("structurallyDiverse");
				StringBuilder sb = new StringBuilder();
				sb.append(((Map) seq).get("organismGenus"));
				sb.append(" ");
				sb.append(((Map) seq).get("organismSpecies"));
				StringBuilder sb2=new StringBuilder();
				sb2.append(((Map) seq).get("part"));
					return "\n"
						+ "\n"
						+ "\n"
						+ "  0  0  0     0  0            999 V2000\n"
						+ "M  END\n"
						+ "> <SUBSTANCE_TYPE>\n"
						+ "\n"
						+ "\n"
						+ "> <TOP_TEXT>\n"
						+ sb.toString() + "\n"
						+ "\n"
						+ "> <BOTTOM_TEXT>\n"
						+ sb2.toString() + "\n"
						+ "\n"
						+ "$$$$";
			}
			
			
			
			public static String extractProteinMfile(final HashMap<String, Map> myMap) {
				Collection<Map> seq = (Collection<Map>) ((Map) myMap.get("protein"))
						.get("subunits");
				StringBuilder sb = new StringBuilder();
				// Subunit sequences are joined in iteration order with no separator, so "MK" and
				// "AL" give "MKAL".
				for (Map sub : seq) {
					sb.append(sub.get("sequence"));
				}
				return "\n"
					+ "\n"
					+ "\n"
					+ "  0  0  0     0  0            999 V2000\n"
					+ "M  END\n"
					+ "> <SUBSTANCE_TYPE>\n"
					+ "\n"
					+ "\n"
					+ "> <AMINO_ACID_SEQUENCE>\n"
					+ sb.toString() + "\n"
					+ "\n"
					+ "$$$$";
			}

			/**
			 * Uses the protein layout and the same AMINO_ACID_SEQUENCE property, with the joined
			 * sequence wrapped as 5'-...-3'.
			 */
			public static String extractNucleicAcidMfile(final HashMap<String, Map> myMap) {
				Collection<Map> seq = (Collection<Map>) ((Map) myMap
						.get("nucleicAcid")).get("subunits");
				StringBuilder sb = new StringBuilder();
				for (Map sub : seq) {
					sb.append(sub.get("sequence"));
				}
				return "\n"
						+ "\n"
						+ "\n"
						+ "  0  0  0     0  0            999 V2000\n"
						+ "M  END\n"
						+ "> <SUBSTANCE_TYPE>\n"
						+ "\n"
						+ "\n"
						+ "> <AMINO_ACID_SEQUENCE>\n"
						+ "5'-"
						+ sb.toString() + "-3'\n"
						+ "\n"
						+ "$$$$";

			}
			
			/**
			 * Tests run in a fixed order and the first hit wins: a subClass of polymer in any
			 * letter case, then the structure, protein, nucleicAcid, structurallyDiverse, mixture,
			 * polymer and specifiedSubstance keys. A record with none of these is treated as
			 * CHEMICAL, whose extractor then throws on the missing structure; doGet catches that
			 * and forwards the query unchanged.
			 */
			public static SUBSTANCE_CLASS getSubstanceClass(
					final HashMap retObject) {
				String cls = (String) retObject.get("subClass");
				if (cls != null && cls.equalsIgnoreCase("polymer"))
					return SUBSTANCE_CLASS.POLYMER;
				if (retObject.containsKey("structure"))
					return SUBSTANCE_CLASS.CHEMICAL;
				if (retObject.containsKey("protein"))
					return SUBSTANCE_CLASS.PROTEIN;
				if (retObject.containsKey("nucleicAcid"))
					return SUBSTANCE_CLASS.NUCLEIC_ACID;
				if (retObject.containsKey("structurallyDiverse"))
					return SUBSTANCE_CLASS.STRUCTURALLY_DIVERSE;
				if (retObject.containsKey("mixture"))
					return SUBSTANCE_CLASS.MIXTURE;
				if (retObject.containsKey("polymer"))
					return SUBSTANCE_CLASS.POLYMER;
				if (retObject.containsKey("specifiedSubstance"))
					return SUBSTANCE_CLASS.SPECIFIED_SUBSTANCE_GROUP_1;
				else
					return SUBSTANCE_CLASS.CHEMICAL;
			}
			
			
			/**
			 * getSubstanceClass never returns VIRTUAL.
			 */
			enum SUBSTANCE_CLASS {
				CHEMICAL, STRUCTURALLY_DIVERSE, POLYMER, NUCLEIC_ACID, PROTEIN, MIXTURE, SPECIFIED_SUBSTANCE_GROUP_1, VIRTUAL;
			}
			
			
			// Drops any existing property named key and the $$$$ terminator, then appends key=val
			private static String SimpleSDFPropertyAppend(final String sdf,
					final String key, final String val) {
				StringBuilder sb = new StringBuilder();

				Map<String, String> data = new HashMap<String, String>();
				boolean replacing = false;
				// The replacing flag turns on at a header line naming key and off at the next
				// header line, so the old value lines and their blank line are dropped. The name
				// is the text between the first < and the following >. For example, adding
				// TOP_TEXT X to nullMolfile removes NO IMAGE and ends the text with that header,
				// X, a blank line and $$$$.
				for (String line : sdf.split("\n")) {
					if (line.startsWith(">")) {
						String k = line.split("<")[1].split(">")[0];
						if (k.equals(key)) {
							replacing = true;
						} else {
							replacing = false;
						}
					}
					if (!replacing && !line.equals("$$$$"))
						sb.append(line + "\n");
				}

				sb.append("> <" + key + ">\n" + val + "\n\n");
				sb.append("$$$$");
				return sb.toString();
			}
			
		}
		
}
