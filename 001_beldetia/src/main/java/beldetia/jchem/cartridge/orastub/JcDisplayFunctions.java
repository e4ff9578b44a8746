/*
 * Formats the hit display for a target and a query by filling a FormatHits request from an option
 * string, sending it through a Tunnel, and writing the reply text into the supplied temporary
 * BLOB. Options are parsed against allowedFormatHitsOptions. The BLOB overload only converts both
 * inputs to strings and delegates to the String version.
 */
package beldetia.jchem.cartridge.orastub;

import beldetia.jchem.cartridge.JCFunctionsBlob;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.tunnel.FormatHits;
import beldetia.jchem.cartridge.tunnel.Tunnel;
import beldetia.jchem.cartridge.util.JcOptions;

import oracle.sql.BLOB;

public class JcDisplayFunctions {
  
  public static final String[] allowedFormatHitsOptions = {"stdConfig",
  														   "hitColoring",
  														   "hitAlignment",
  														   "nonHitsRgb",
  														   "hitsRgb"
  };

  public static BLOB formatHits(
      String target, String query, String options, BLOB tmpBlob) throws Exception {

 	FormatHits formatHits = new FormatHits();

 	formatHits.setTarget(target); 	
 	formatHits.setQuery(query);
 	JcOptions jcOptions = new JcOptions(allowedFormatHitsOptions, options);
 	// When the option is absent, hitColoring defaults to true and hitAlignment to false.
 	boolean hitColoring = jcOptions.getBoolValue("hitColoring", true);
 	boolean hitAlignment = jcOptions.getBoolValue("hitAlignment", false);
  	formatHits.setHitColoring(hitColoring);
 	formatHits.setHitAlignment(hitAlignment);
 	// standardizer configuration, given directly or fetched by an "sql:" query
 	String stdConfigOpt = jcOptions.getStringValue("stdConfig");
 	if (stdConfigOpt != null) {
 	 // The prefix test ignores case, and the query is the text after the four prefix characters.
 	 // For example, "SQL:select cfg from t" runs "select cfg from t" and uses its first string
 	 // result as the configuration.
 	 if (stdConfigOpt.toLowerCase().startsWith("sql:")) {
	   String sql = stdConfigOpt.substring(("sql:".length()));
   	   formatHits.setStandardizerConfig(JFunctions.getFirstStringResult(sql));
 	 } else {
  	   formatHits.setStandardizerConfig(stdConfigOpt);
 	 }
 	}
 	formatHits.setNonHitRgb(jcOptions.getStringValue("nonHitsRgb"));
 	formatHits.setHitRgb(jcOptions.getStringValue("hitsRgb"));

 	Tunnel tunnel = new Tunnel();
 	// The reply bytes are decoded with the platform default charset before they are written into
 	// tmpBlob.
 	return JCFunctionsBlob.stringToTmpBlob(
 	    new String(tunnel.sendMessage(formatHits)), tmpBlob);

  }
  
  public static BLOB formatHits(
      BLOB target, BLOB query, String options, BLOB tmpBlob) throws Exception {
	  
     return formatHits(
         JCFunctionsBlob.blobToString(target),
         JCFunctionsBlob.blobToString(query),
         options,
         tmpBlob);

  }

}
