/*
 * Reads a reaction request and runs it through JCartReactor. process collects bytes until two
 * consecutive underscores, and transform then splits the text into the reaction, the reactants
 * between {sep} markers, the options, a user id and flags. Reaction data is borrowed from
 * ReactDataCache and always pushed back once the reactor has run and been cleaned up.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.cartridge.servlets.react.InteropReactorConsts;
import beldetia.jchem.cartridge.servlets.react.JCartReactOption;
import beldetia.jchem.cartridge.servlets.react.JCartReactor;
import beldetia.jchem.cartridge.servlets.react.cache.CachedReactData;
import beldetia.jchem.cartridge.servlets.react.cache.ReactDataCache;
import beldetia.jchem.cartridge.util.JcOptions;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class JChemReact extends JChemServletBase implements InteropReactorConsts {

	public void process(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[4096];
		int i = 0;
		int sepIdx = -1; // position just after the last '_' in the stream

		String data = "";
		int b;
		boolean goon = true;
		while ((b = in.read()) != -1 && goon) {
			// The buffer doubles whenever it fills, so input length is not limited by the starting
			// 4096 bytes.
			if (i == buf.length) {
				byte[] larger = new byte[buf.length * 2];
				System.arraycopy(buf, 0, larger, 0, i);
				buf = larger;
			}
			buf[i++] = (byte) b;
			if ((char) b == '_') {
				if (sepIdx == -1) {
					sepIdx = i; // save position after '_'
				} else {
					// Only two adjacent underscores end the data, and both are dropped. Trace
					// "a_b__": the first '_' sets sepIdx=2, the second at i=4 is not adjacent so
					// sepIdx=4, and the third at i=5 matches, giving "a_b".
					if (i == sepIdx + 1) {
						// two consecutive '_' terminate the data
						data = new String(buf, 0, i - 2);
						transform(data, out);
					} else {
						sepIdx = i;
					}
				}
			}
		}
	}

	/** parser method */
	private static void transform(String data, OutputStream out) throws Exception {
		
		int rtantStart = data.indexOf("{sep}");
		
		
		int ixOptions = data.indexOf("{JCREACT_OPTS}");
		int ixOptionsEnd = data.indexOf("{JCREACT_OPTS_STOP}");
		
		String userId = JcUtil.extractParam(data, "{USERID_START}", "{USERID_STOP}");
	
		// The reaction is the text before the first {sep}.
		String reactionString = data.substring(0, rtantStart);
		String options = data.substring(ixOptions + "{JCREACT_OPTS}".length(), ixOptionsEnd);
		 
		boolean separateOutMols = data.indexOf("{CUSTOM_OUTMOL_SEP}") != -1;
		boolean oldJcReact = data.indexOf("{OLDJCREACT}") != -1;

		
		ArrayList rtantListFromParams = new ArrayList();
		rtantStart += "{sep}".length();
		
		// Each reactant is the text between successive {sep} markers. Empty segments are skipped,
		// and text after the last marker is ignored. For example, "R{sep}A{sep}{sep}B{sep}" gives
		// [A, B].
		while (true) {
			int rtantEnd = data.indexOf("{sep}", rtantStart);
			if (rtantEnd == -1) {
				break;
			}
			String reactant = data.substring(rtantStart, rtantEnd);
			if (reactant.length() > 0) {
				rtantListFromParams.add(reactant);
			}
			rtantStart = rtantEnd + "{sep}".length();

		}
		JcOptions jcOptions = new JcOptions(JCartReactOption.getNames(), options);

		
		ReactDataCache rDataCache = ReactDataCache.getInstance();
		CachedReactData rData = rDataCache.popReactData(reactionString, jcOptions, userId);

		try {
			// In the old format, for methods other than 1 and 2, the first entry holds all
			// reactants joined by dots and is split apart.
			if (oldJcReact && rData.getMethod() != 1 && rData.getMethod() != 2) {
				// the reactants come as a single dot-separated string
				String reactants = (String) rtantListFromParams.get(0);
				rtantListFromParams.clear();
				StringTokenizer st = new StringTokenizer(reactants, ".");
				while (st.hasMoreTokens()) {
					rtantListFromParams.add(st.nextToken());
				}
				
			}
			
			JCartReactor jcartReactor = new JCartReactor(reactionString, rData, rtantListFromParams, jcOptions, separateOutMols, userId, out, oldJcReact);
			
			try {
				jcartReactor.process();
			} finally {
				jcartReactor.cleanup();
			}
		} finally {
			// The reaction data goes back to the cache even when the reactor fails.
			rDataCache.pushReactData(rData);
		}
	}
}
