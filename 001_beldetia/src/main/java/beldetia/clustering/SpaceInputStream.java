package beldetia.clustering;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A class for building the ChemicalSpace class using an InputStream.
 *
 *
 */
final class SpaceInputStream implements SpaceLoader {

	private BufferedReader br = null;
	private boolean readid;
	private int actid = 0;

	/**
	 * Constructor taking the input stream to read the data from.
	 *
	 * @param is input stream
	 */
	public SpaceInputStream(InputStream is) {
		br = new BufferedReader(new InputStreamReader(is));
		readid = readid;
	}


	private float[] weights = null;

	/**
	 *Builds a <code>ChemicalSpace</code> by retrieving the data from the InputStream
	 *
	 *@param fpsize length of the fingerprint
	 *@param dimensions number of dimensions
	 *@param weights weights for coordinates
	 *@param readid read identifier from the stream?
	 *
	 *@return the ChemicalSpace object
	 *@exception IOException if there was an error during loading, an exception will be thrown
	 */
	public ChemicalSpace loadSpace(int fpsize, int dimensions, float[] weights, boolean readid) throws IOException {
		ChemicalSpace space = new ChemicalSpace(weights, fpsize, dimensions);
		int index = 0;
		this.weights = weights;

		this.readid = readid;

		String line = null;
		while ((line = br.readLine()) != null){
			ACompoundInTheSpace c = loadOne(index, line, fpsize, dimensions);
			space.add(c);
			index++;

		}
		return space;
	}

	private ACompoundInTheSpace loadOne(int index, String line, int fpsize, int dimensions) {
		int[] fp = new int[fpsize/32];
		float[] coordinates = (dimensions == 0) ? null : new float[dimensions];
		StringTokenizer st = new StringTokenizer(line);

		int id;

		if (readid) {
			id = Integer.parseInt(st.nextToken());
		} else {
			id = ++actid;
		}

		int i = 2;
		for (;i<fp.length+2;i++) {
			fp[i-2] = Integer.parseInt(st.nextToken());
		}
		int start = i;
		for (;i<fp.length+2+dimensions;i++) {
			coordinates[i-start] = (float)(Float.parseFloat(st.nextToken()) * Math.sqrt(weights[i-start + 1]));
		}
		ACompoundInTheSpace c = new ACompoundInTheSpace(index, id, fp, fpsize, coordinates);

		return c;
	}
	/////////////////////////////////////////////////////
	//Nearest neighbour list loader
	//Doesn't load a chemical space, but loads the
	//lists of the K nearest neighbours instead
	//Fields are separated by space
	//1st field: id of the compound
	//further fields: 1-based indexes of the K nearest neighbours
	/////////////////////////////////////////////////////
	public ChemicalSpace loadSpaceFromNNeibFile() throws IOException {
		ChemicalSpace space = new ChemicalSpace(null, 0, 0);
		int index = 0;

		List lines = new ArrayList();
		String line = null;
		while ((line = br.readLine()) != null) {
			lines.add(line);
		}
		space.setSize(lines.size());

		for (int l = 0; l < lines.size(); l++) {
			line = (String)lines.get(l);

			ACompoundInTheSpace c = (ACompoundInTheSpace)space.get(index);
			if (c == null) {
				c = new ACompoundInTheSpace(index, -1, null, 0, null);
			}
			space.set(index, c);
			loadOneFromNNeibFile(c, space, line);
			index++;
		}
		return space;
	}

	private void loadOneFromNNeibFile(ACompoundInTheSpace c, ChemicalSpace space, String line) {
		StringTokenizer st = new StringTokenizer(line);
		int nindex;

		int id;
		id = Integer.parseInt(st.nextToken());
		c.setId(id);


		while (st.hasMoreTokens()) {
			nindex = Integer.parseInt(st.nextToken()) - 1;

			if (nindex < 0 || nindex >= space.size()) {
				throw new NumberFormatException("Neighbour index out of range: " + (nindex + 1));
			}

			ACompoundInTheSpace neib = (ACompoundInTheSpace)space.get(nindex);

			if (space.get(nindex) == null) {
				neib = new ACompoundInTheSpace(nindex, -1, null, 0, null);
				space.set(nindex, neib);
			}
			c.neighbours().add(neib);
		}
	}
}
