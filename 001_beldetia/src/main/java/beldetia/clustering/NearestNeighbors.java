/*
 * Builds a neighbour list for every compound in a loaded chemical space and writes it out, one row
 * per compound. A `setInput` overload picks the source, which is a stream, a file or an SQL query.
 * `run` loads the space with the fingerprint size, dimensions and weights held in `Common`. It
 * then calls `calcNeighbours`, which links every pair whose distance is within the threshold and
 * can also collect min, max and average distance. `main` turns command-line options and saved
 * settings into these setters before calling `run`.
 */
package beldetia.clustering;

import beldetia.jchem.VersionInfo;
import beldetia.jchem.db.SettingsHandler;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

public class NearestNeighbors extends Common {

	/**
	 * Distance statistics filled by `calcNeighbours` only while `statsNeeded` is set; `avgDist`
	 * holds a running sum until the final division.
	 */
	float avgDist=0f;
	float maxDist=Float.MIN_VALUE;
	float minDist=Float.MAX_VALUE;
	/**
	 * Maximum distance for two compounds to count as neighbours; the comparison is inclusive
	 * (`<=`).
	 */
	float threshold=1f;
	ChemicalSpace space = null;

	/**
	 * Each overload clears the other input kind, so `run` sees exactly one source: a stream if
	 * `input` is set, otherwise the database loader.
	 */
	public void setInput(ConnectionHandler conh, String querySQL) throws SQLException{
		input=null;
		db_input=new SpaceDBLoader(conh,querySQL);
	}
	public void setInput(File file) throws FileNotFoundException {
		input = new FileInputStream(file);
		db_input = null;
	}
	public void setInput(String fileName) throws FileNotFoundException {
		input = new FileInputStream(fileName);
		db_input = null;
	}
	public void setInput(InputStream is){
		input=is;
		db_input=null;
	}
	public void setThreshold(float threshold){
		this.threshold=threshold;
	}
	public float getThreshold(){
		return threshold;
	}
	/**
	 * Visits each unordered pair (i, j) with i < j once and adds each compound to the other's
	 * neighbour list. Because it mutates those shared lists and the statistics fields, it is
	 * synchronized.
	 */
	synchronized void calcNeighbours(float threshold){
		//Chemical (binary) space
		if (space.getDim()==0) {
			for (int i=0;i<space.size();i++){
				ACompoundInTheSpace c = (ACompoundInTheSpace)space.elementAt(i);
				int cb=c.fingerprint().brightness();
				for (int j=i+1;j<space.size();j++){
					ACompoundInTheSpace q = (ACompoundInTheSpace)space.elementAt(j);
					int qb=q.fingerprint().brightness();
					// The smaller bit count is the most bits the two fingerprints can share. For
					// example, cb=20 and qb=40 give min=20, so lb = 1 - 20/40 = 0.5; with a
					// threshold of 0.3 the pair is rejected without computing the distance.
					int min=(cb<qb)?cb:qb;
					// lower bound of the distance from the bit counts alone
					float lb=1f-((float)min/(cb+qb-min));
					// When statistics are requested, every pair must still be measured, so the
					// pre-check cannot skip it.
					if (lb<=threshold||statsNeeded){
						float dist = space.distance(q,c);
						if (dist<=threshold){
							c.neighbours().add(q);
							q.neighbours().add(c);
						}
						if (statsNeeded){
							avgDist+=dist;
							if (dist<minDist) minDist=dist;
							if (dist>maxDist) maxDist=dist;
						}	
					}
					
				}
			}
			
		} else{
			//Product space
			for (int i=0;i<space.size();i++){
				// With float descriptors there is no cheap bound, so every pair's full distance is
				// computed.
				ACompoundInTheSpace c = (ACompoundInTheSpace)space.elementAt(i);
				for (int j=i+1;j<space.size();j++){
					ACompoundInTheSpace q = (ACompoundInTheSpace)space.elementAt(j);
					float dist = space.distance(q,c);
					if (dist<=threshold){
						c.neighbours().add(q);
						q.neighbours().add(c);
					}
					if (statsNeeded){
						avgDist+=dist;
						if (dist<minDist) minDist=dist;
						if (dist>maxDist) maxDist=dist;
					}	
				}
			}
	    }
	 	// Divides the summed distance by the number of pairs, n*(n-1)/2 in integer arithmetic; for
	 	// example, 4 compounds give 6 pairs.
	 	avgDist/=(space.size()*(space.size()-1))/2;
		// Each list is shrunk to its final size and put into the compounds' natural order, so rows
		// are written in that order.
		for (int i=0;i<space.size();i++){
			ACompoundInTheSpace c = (ACompoundInTheSpace)space.elementAt(i);
			c.neighbours().trimToSize();
			Collections.sort(c.neighbours());
		}

	}
	
	/**
	 * Requires the weights to pass `checkWeights` and the fingerprint size to be a multiple of 32
	 * before anything is loaded.
	 */
	public void run() throws ClusteringException, IOException, SQLException,InvalidLicenseKeyException{
		startTime=System.currentTimeMillis();
		checkWeights();
		if ((fpSize%32)!=0) 
			throw new ClusteringException("Binary fingerprint size must be dividable by 32");
		SpaceLoader loader;
		if(input!=null) {
			loader=new SpaceInputStream(input); 
		} else {
			loader=db_input;
		} 
		
		// The last argument is the inverse of `generateID`, so IDs come from the input unless
		// generation was requested.
		space=loader.loadSpace(fpSize,dimensions,weights,!generateID);
		
			long minMemory = startMemory;
			long now = System.currentTimeMillis();
			calcNeighbours(threshold);
			now = System.currentTimeMillis();
			// Output rows are `id neighbour...`: the compound's id comes first, followed by the
			// 1-based positions (`getIndex()+1`) of its neighbours, not their ids.
			Iterator sit=space.iterator();
			while (sit.hasNext()){
				ACompoundInTheSpace c=(ACompoundInTheSpace)sit.next();
				output.setInt(c.getId());
				Iterator nit=c.neighbours().iterator();
				while (nit.hasNext()){
					ACompoundInTheSpace neib=(ACompoundInTheSpace)nit.next();
					output.setInt(neib.getIndex()+1);
				}
				output.writeln();
			}
			now = System.currentTimeMillis();
	}
	private static final String helptext = new StringBuffer()
	.append("NNeib ")
	.append(VersionInfo.JCHEM_VERSION)
	.append(", (C) 1999-2007 Example Corp.")
	.append(lineSep)
	.append("Generates nearest neighbor list for Jarp.")
	.append(lineSep)
	.append("Usage:")
	.append(lineSep)
	.append("  nneib [options]")
	.append(lineSep)
	.append("")
	.append(lineSep)
	.append("")
	.append("General options: ")
	.append(lineSep)
	.append("  -h  --help                    this help message")
	.append(lineSep)
	.append("  -d  --driver <JDBC driver>    JDBC driver")
	.append(lineSep)
	.append("  -u  --dburl <url>             URL of database")
	.append(lineSep)
	.append("  -l  --login <login>           login name")
	.append(lineSep)
	.append("  -p  --password <password>     password")
	.append(lineSep)
	.append("  -s  --saveconf                save settings into")
	.append(lineSep)
	.append("\"")
	.append(configFile)
	.append("\"")
	.append(lineSep)
	.append("")
	.append(lineSep)
	.append("Input options (default: standard input):")
	.append(lineSep)
	.append("  -i  --input <filepath>        input file to cluster (text file input)")
	.append(lineSep)
	.append("  -q  --query <sql>             SQL query for reading input ")
	.append(lineSep)
	.append("                                (database input)")
	.append(lineSep)
	.append("")
	.append(lineSep)
	.append("")
	.append("Output options (default: standard output):")
	.append(lineSep)
	.append("  -o  --output <filepath>       output text file")
	.append(lineSep)
	.append("  -v  --verbose                 verbose output")
	.append(lineSep)
	.append("")
	.append(lineSep)
	.append("")
	.append("Data properties")
	.append(lineSep)
	.append("")
	.append("  -m  --dimensions <dim>        number of floating-point descriptors")
	.append(lineSep)
	.append("  -f  --fingerprint-size <bits> binary fingerprint size in bits.")
	.append(lineSep)
	.append("                                fpsize should be a multiple of 32")
	.append(lineSep)
	.append("  -w  --weights <w1> <w2> ...   the weights of the floating-point descriptors")
	.append(lineSep)
	.append("  -g  --generate-id             generate id for each compound.")
	.append(lineSep)
	.append("")
	.append(lineSep)
	.append("Clustering conditions")
	.append(lineSep)
	.append("  -t  --threshold <threshold>   maximum dissimilarity of two compounds ")
	.append(lineSep)
	.toString();
	
public static void main(String[] args) {

		ConnectionHandler conh = null;
		long startTime=System.currentTimeMillis();
		CLQ.Parameter verbose=null;
	
		Properties p=new Properties();
		SettingsHandler settingsHandler=null;
		NearestNeighbors nn = new NearestNeighbors();		
		
		// If the saved settings cannot be read, the IOException is swallowed and an empty
		// Properties object is used instead.
		try {
			settingsHandler = new SettingsHandler();
			p = settingsHandler.getSettings();	
		} catch (IOException exc) {
		}
		CLQ clq=new CLQ(args,p);
		
		try
		{
			CLQ.Parameter help=clq.lookup("-h","--help","",1,false,false);
			if (help!=null){
				System.out.println(helptext);
				return;
			}
			verbose=clq.lookup("-v","--verbose","",1,false,false);
			long startMemory=0;
			if (verbose!=null) {
				System.err.println("NNeib started at "+new Date());
				Runtime.getRuntime().gc();
				startMemory=Runtime.getRuntime().freeMemory();
				System.err.println("Free memory at start: "+startMemory+" bytes ");
			}
			CLQ.Parameter inputfile=clq.lookup("-i","--input","",2,false,false);
			CLQ.Parameter inputquery=clq.lookup("-q","--query","",2,false,false);
			CLQ.Parameter genid=clq.lookup("-g","--generate-id","",1,false,false);
			// With neither `-i` nor `-q` the program reads standard input, and giving both is
			// rejected as ambiguous. A query also opens a database connection from the connection
			// options.
			if (inputfile==null&&inputquery==null)
				nn.setInput(System.in);
			else if (inputfile!=null&&inputquery!=null)
				throw new ArgumentException("Ambiguous input"); 
			else if (inputfile!=null) 
				nn.setInput(inputfile.getString());
			else if (inputquery!=null){
				conh = openConn(clq);
				nn.setInput(conh,inputquery.getString());
			}
			CLQ.Parameter dimensions=clq.lookup("-m","--dimensions","",2,false,false);
			CLQ.Parameter fpsize=clq.lookup("-f","--fingerprint-size","fingerprint.size",2,true,true);
			if ((fpsize.getInt()%32)!=0) 
				throw new ArgumentException("Binary fingerprint size must be dividable by 32");
			// One weight is read per float dimension, and any weight not given on the command line
			// defaults to 1.
			int wnum = (dimensions!=null)?dimensions.getInt():0;
			CLQ.Parameter pweights=clq.lookup("-w","--weights","",wnum+1,false,false);
			float[] weights=new float[wnum];
			for (int i=0; i<wnum ;i++){
				weights[i]=(pweights!=null)?(float)pweights.getDouble(i):1f;
			}
			CLQ.Parameter lb=clq.lookup("-willett","--willett", "",1,false,false);
			CLQ.Parameter outputfile=clq.lookup("-o","--output","",2,false,false);
			if (outputfile==null) nn.setOutput(System.out);
			else nn.setOutput(outputfile.getString());
			CLQ.Parameter threshold=clq.lookup("-t","--threshold","NearestNeighbors.threshold",2,true,true);
			CLQ.Parameter store = clq.lookup("-s","--saveconf","",1,false,false);
			if (store!=null)
	  			settingsHandler.save(p);
			// Any argument not consumed by a lookup above is rejected, which catches misspelled
			// options.
			String s=clq.notUsed();
			
			if (s!=null) throw new ArgumentException("Unknown or unnecessary parameter: "+s);
			nn.setDimensions((dimensions!=null)?dimensions.getInt():0);
			nn.setFpSize((fpsize!=null)?fpsize.getInt():0);
			nn.setWeights(weights);
			// A missing threshold becomes 0, which still admits pairs at distance exactly 0.
			nn.setThreshold((threshold==null)?0f:(float)threshold.getDouble());
			nn.setIdGeneration(genid!=null);
			nn.run();

			if (verbose!=null)
			{
				System.err.println("NNeib finished at "+new Date());
				System.err.println("Elapsed time: "+(nn.getElapsedTime()/1000)+" sec.");
	    	}
			// The exit status is 0 on success and 1 on any error; a license error prints only its
			// message.
			System.exit(0);
		}catch(InvalidLicenseKeyException exi){
			System.err.println(exi.getMessage());
			System.exit(1);
		}
 		catch (Throwable thr) {
 			// A stack trace is printed when the error has no message, or when verbose mode is on.
 			if (thr.getMessage()!=null) {
 				System.err.println("Error: "+thr.getMessage());
 				if (verbose!=null) thr.printStackTrace();
 			} else {
 				System.err.println("Unknown error");
 				thr.printStackTrace();
 			}
			System.exit(1);
 		}
}
}
