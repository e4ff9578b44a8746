/*
 * Provides dense, packed-triangular and diagonal matrices, vector sets, subspaces and static
 * vector and matrix routines, all working on flat double arrays addressed through an offset.
 * Storage for matrices and vector sets comes either from caller arrays or from workingSpace, which
 * hands out consecutive slices of one static pool once a negative-length request has reserved it.
 * Matrix access picks its index formula from bits in the mType BitSet. Diagonalization runs a
 * cyclic Jacobi method on symmetric matrices, or on m times its transpose for the rest. It then
 * sorts eigenvalues with the file's quickSort through the Sortable interface and trims near-zero
 * ones in SetRank. Inverse and inverse-times-vector calls reuse the cached eigen data until
 * setElement or setRow clears HAVE_D.
 */
package beldetia.marvin.modelling.linalg;

import java.text.DecimalFormat;
import java.util.BitSet;

public class JLinAlg {

	/**
	 * Default threshold for the outer static helpers: the VectNormalize overloads without a limit,
	 * VectUnit, and the VectorSet and VectorSubSet Normalize and Unit overloads. Norms at or below
	 * it count as zero. Code inside Matrix sees its own zeroLimit field instead.
	 */
	static final double zeroLimit = 1e-8;

/** WORKING SPACE IMPLEMENTATION
 */

	public static class workingSpace {

		/**
		 * Shared pool for the whole program: w is the array handed out in slices, wLen its
		 * capacity and wEnd the first unused slot. Slices are only appended, so wEnd grows until
		 * the next negative-length reservation resets it.
		 */
		public static double w[] = null;
		public static int wLen = 0;
		public static int wEnd = 0;

		/**
		 * Result of one construction: the array holding this slice and the offset where it starts.
		 * Callers keep both and address element k as wVec[wPtr+k].
		 */
		public double wVec[] = null;
		public int wPtr = -1;

		/**
		 * A negative length reserves a new pool of -length doubles and hands out nothing. A
		 * non-negative length takes the next slice of the pool when it fits, or else gets a
		 * private array at offset 0. Example: after new workingSpace(-100), a request for 30 gets
		 * offset 0 in the pool, and a following request for 80 gets its own array because 30+80
		 * exceeds 100.
		 */
		public workingSpace(int length) {

			// A reservation replaces the pool array. Slices given out earlier keep referring to
			// the old array, so later slices do not overwrite them.
			if (length < 0)
				if (w == null) {
					w = new double[-length];
					wLen = -length;
					wEnd = 0;
				}
				else {
					System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
					w = new double[-length];
					wLen = -length;
					wEnd = 0;
				}
			else 
				if ((w != null) && (wEnd+length <= wLen)) {
					// Within the pool the slice begins at the old end mark and the mark moves past
					// it, so two slices never overlap.
					wPtr = wEnd;
					wVec = w;
					wEnd = wEnd + length;
					// The slice is zeroed, so callers see the same starting contents as in a
					// freshly allocated Java array.
					VectClear(length,wVec,wPtr);
				}
				else {
					wVec = new double[length];
					wPtr = 0;
				}
		}

	}

/** MATRIX IMPLEMENTATION
 */

	public static class Matrix  {

		/**
		 * Per-matrix threshold, 1e-10 by default, used by the argument-free Unitary, checkRank and
		 * getInverse calls. SetRank overwrites it with the limit it was given. Inside this class
		 * it hides the outer static zeroLimit.
		 */
		double zeroLimit = (double)1.0e-10;

		/**
		 * Backing storage. The matrix occupies aLen doubles starting at aVec[pShft], laid out
		 * according to the type bits. The array may be shared with a caller or with the
		 * workingSpace pool.
		 */
		public double aVec[] = null;
		public int aInd[] = null;
		/**
		 * Metric tensor attached when a metric is passed to a constructor; METR_M is set together
		 * with it.
		 */
		public Matrix aMtr = null;
		/**
		 * Eigen data filled by matrixDiagonalize: aLEV and aREV hold left and right eigenvectors
		 * as rows, and aEVa is a diagonal matrix of the matching eigenvalues. For symmetric
		 * matrices aREV is the same object as aLEV.
		 */
		public Matrix aLEV = null;
		public Matrix aREV = null;
		public Matrix aEVa = null;
		public Matrix oMat = null;
		public int nCols = 0;
		public int nRows = 0;
		public int aLen = 0;
		/**
		 * Offset of the element storage inside aVec; every access adds it.
		 */
		public int pShft = 0;
		public int nRank = 0;											// length of eigenvectors for diagonalized matrices

		/**
		 * Type bits, indexed by the constants below. setupFullMatrix always sets FULL_M. Element
		 * access picks the layout by testing L_TRIA, then U_TRIA, then DIAG_M, and uses dense
		 * row-major storage when none of them is set.
		 */
		public BitSet mType = null;

		public final static int lType    =8;								// maximal number of bits

		/**
		 * getElement, setElement, getRow and the other accessors do nothing, or return zero,
		 * unless this bit is set.
		 */
		public final static int FULL_M   =0;

		public final static int SYMM_M   =1;							// symmetric n*n matrix, (nRows = nCols = n)
		public final static int L_TRIA   =2;							// any lower triangular n*n matrix, if !SYMM_M
		public final static int U_TRIA   =3;
																		// if SYMM_M then lower or upper triangular
		public final static int DIAG_M   =4;							// diagonal n*n matrix (nRows = nCols = n)
		public final static int UNIT_M   =5;							// unitary n*n matrix (nRows = nCols = n)
		public final static int METR_M   =6;							// metric tensor n*n matrix (nRows = nCols = n)
		public final static int HAVE_D   =7;							// Diagonal element values are in the aEVa, eigenvectors in aLev and aRev

		/**
		 * Builds a dense matrix directly on v, taking the column count from integer division: 10
		 * values with 3 rows give 3 columns, and the last value is never read.
		 */
		public Matrix(double[] v, int n_rows) {

			BitSet matrixType = new BitSet(lType);

			int n_cols = (v.length/n_rows);

			setupFullMatrix(v, n_rows, n_cols, 0, null, matrixType);
		}

		public Matrix(double[] v, int n_rows, int n_cols, int pointerShift) {

			BitSet matrixType = new BitSet(lType);

			setupFullMatrix(v, n_rows, n_cols, pointerShift, null, matrixType);
		}

		public Matrix(double[] v, int n_rows, Matrix metric) {

			BitSet matrixType = new BitSet(lType);

			int n_cols = (v.length/n_rows);
			setupFullMatrix(v, n_rows, n_cols, 0, metric, matrixType);
		}

		public Matrix(double[] v, int n_rows, int n_cols, int pointerShift, Matrix metric) {

			BitSet matrixType = new BitSet(lType);

			setupFullMatrix(v, n_rows, n_cols, pointerShift, metric, matrixType);
		}

		/**
		 * Builds a square diagonal matrix whose diagonal is v itself: v of length 4 gives a 4x4
		 * matrix that stores only those 4 values.
		 */
		public Matrix(double[] v) {

			BitSet matrixType = new BitSet(lType);

			matrixType.set(DIAG_M);
			setupFullMatrix(v, (int)v.length, (int)v.length, 0, null, matrixType);
		}

		/**
		 * Without an array, storage comes from workingSpace, so it starts zeroed and may be a
		 * slice of the shared pool.
		 */
		public Matrix(int n_rows, int n_cols) {
			setupFullMatrix((double[])null, n_rows, n_cols, 0, null, (BitSet)null);
		}

		public Matrix(int n_rows, int n_cols, BitSet matrixType) {
			setupFullMatrix((double[])null, n_rows, n_cols, 0, null, matrixType);
		}

		public Matrix(double[][] m) {

			BitSet matrixType = new BitSet(lType);
			storeDDMatrix(m, 0, matrixType);
		}

		/**
		 * Ragged input is padded: the column count is that of the longest row, and shorter rows
		 * leave their trailing entries at zero in the new array.
		 */
		void storeDDMatrix(double[][] m, int pointerShift, BitSet matrixType) {

			int nRows = m.length;
			int nCols = 0;
			for (int i=0; i<m.length; i++){
				nCols=Math.max(m[i].length, nCols);
			}

			double aVec[] = new double[nRows*nCols];

			for (int i=0; i<m.length; i++)
				for (int j=0; j<m[i].length; j++)
					aVec[pShft+i*nCols+j] = m[i][j];

			setupFullMatrix(aVec, nRows, nCols, 0, null, matrixType);

		}

		/**
		 * Normalizes the shape, stores the type bits and works out how many doubles the layout
		 * needs. When no array is given, it takes them from workingSpace.
		 */
		void setupFullMatrix(double[] v, int n_rows, int n_cols, int pointerShift, Matrix metric, BitSet matrixType) {

			// A zero dimension takes the other one, so new Matrix(3,0) is 3x3.
			if (n_cols == 0) n_cols = n_rows;
			if (n_rows == 0) n_rows = n_cols;

			// The bits are cloned, so later changes to this matrix's type do not reach the
			// caller's BitSet.
			if (matrixType != null)
				mType = (BitSet) matrixType.clone();
			else
				mType = new BitSet(lType);

			mType.set(FULL_M);
			nRows = n_rows;
			nCols = n_cols;
			aVec = v;
			int vLen = 0;

			// Packed triangular storage keeps n(n+1)/2 values of a square n x n matrix, e.g. 10
			// for 4x4, and a diagonal keeps n. A non-square request is cut to the smaller
			// dimension.
			if (mType.get(L_TRIA)||mType.get(U_TRIA)) {
				nRows = Math.min(nRows,nCols);
				nCols = nRows;
				vLen = nCols*(nCols+1)/2;
			} else if (mType.get(DIAG_M))	{
				nRows = Math.min(nRows,nCols);
				nCols = nRows;
				vLen = nCols;
			}
			else
				vLen = nRows*nCols;
			// aLen is the size cpMatrix compares when copying between matrices.
			aLen = vLen;
			if (aVec == null) {
				workingSpace wS = new workingSpace(vLen);
				aVec = wS.wVec;
				pShft = wS.wPtr;
			}

			// Attaching a metric sets METR_M, which rowDot tests.
			if (metric != null) {
				mType.set(METR_M);
				aMtr = metric;
			}
		}

		/**
		 * Positions the layout does not store read as zero: the off-diagonal of a diagonal matrix,
		 * and the wrong triangle of a non-symmetric triangular matrix. With SYMM_M set, (i,j) and
		 * (j,i) read the same packed slot.
		 */
		public double getElement(int i, int j) {
			double d=0.;
			if (mType.get(FULL_M)) {
				if (mType.get(DIAG_M)) {
					if(i==j)d=aVec[pShft+i];
				}
				else if (mType.get(L_TRIA)) {
					if ((mType.get(SYMM_M))||(i>=j))
						d=aVec[pShft+lIndex(i,j)];
				}
				else if (mType.get(U_TRIA)) {
					if ((mType.get(SYMM_M))||(i<=j))
						if ((mType.get(SYMM_M))||(j>=i))
							d=aVec[pShft+uIndex(i,j)];
				}
				else
					d=aVec[pShft+i*nCols+j];
			}
			return d;
		}

		/**
		 * Allocates a row buffer of nCols and fills it through the buffered overload.
		 */
		public double[] getRow(int i) {
			double w[] = new double[nCols];
			getRow(i, w, 0);
			return w;
		}

		/**
		 * Dense rows are contiguous and are copied in one block. A diagonal row is zero except at
		 * column i. Triangular rows are built element by element through getElement.
		 */
		public void getRow(int i, double w[], int wShft) {
			if (mType.get(FULL_M)) {
				if ( (mType.get(L_TRIA))||(mType.get(U_TRIA)) ) {
					int kStart = 0;
					int kEnd = nCols;
					if (!mType.get(SYMM_M)) {
						if (mType.get(U_TRIA)) {
							kStart = i;
							VectClear(i+1, w, wShft);
						}
						else {
							kEnd = i+1;
							VectClear(nCols-kEnd, w, wShft+kEnd);
						}
					}
					for (int k=kStart; k<kEnd; k++)
						w[k] = getElement(i, k);
				} else if (mType.get(DIAG_M)) {
					VectClear(nCols, w, wShft);
					w[i] = aVec[pShft+i];
				} else 
					VectCopy(nCols, aVec, pShft+rowIndex(i), w, wShft);
			}
		}

		/**
		 * Allocates a column buffer of nRows and fills it through the buffered overload.
		 */
		public double[] getCol(int i) {
			double w[] = new double[nRows];
			getCol(i, w, 0);
			return w;
		}

		/**
		 * Columns are not contiguous in dense storage, so the general case gathers them one
		 * element at a time through getElement.
		 */
		public void getCol(int i, double w[], int wShft) {
			if (mType.get(FULL_M)) {
				if (mType.get(U_TRIA)) {
					int kStart = 0;
					int kEnd = nCols;
					if (!mType.get(SYMM_M)) {
						if (mType.get(U_TRIA)) {
							kStart = i;
							VectClear(i+1, w, wShft);
						}
						else {
							kEnd = i+1;
							VectClear(nCols-kEnd, w, wShft+kEnd);
						}
					}
					for (int k=kStart; k<kEnd; k++)
						w[k] = getElement(k, i);
				} else if (mType.get(DIAG_M)) {
					VectClear(nCols, w, wShft);
					w[i] = aVec[pShft+i];
				} else 
					for (int k=0; k<nRows; k++)
						w[k] = getElement(k, i);
			}
		}

		/**
		 * Writes to positions outside the stored pattern are dropped without notice, for example
		 * (0,2) on a non-symmetric lower triangle. With SYMM_M, writing (i,j) also changes (j,i),
		 * since both map to one slot.
		 */
		public void setElement(int i, int j, double d) {
			if ( mType.get(FULL_M) ) {
				if (mType.get(DIAG_M)) {
					if (i==j) aVec[pShft+i] = d;
				}
				else if ( mType.get(L_TRIA) ) {
					if ( (mType.get(SYMM_M)) || (i>=j) )
						aVec[pShft+lIndex(i,j)] = d;
				}
				else if (mType.get(U_TRIA) ) {
					if ( (mType.get(SYMM_M)) || (j>=i) )
						aVec[pShft+uIndex(i,j)] = d;
				}
				else
					aVec[pShft+i*nCols+j] = d;
			}
			// Any write invalidates cached eigen data, so the next Diagonalize, getInverse or
			// miVMultiply recomputes it instead of reusing stale vectors.
			mType.clear(HAVE_D);
		}

		/**
		 * Reads the row from vec starting at vecInd. Triangular layouts copy only the stored part:
		 * columns 0..i for a lower triangle and i..nCols-1 for an upper one.
		 */
		public void setRow(int i, double vec[], int vecInd) {
			if ( mType.get(FULL_M) ) {
				if (mType.get(DIAG_M)) {
					aVec[pShft+i] = vec[vecInd+i];
				}
				else if ( mType.get(L_TRIA) )
					for (int j=0; j<=i; j++)
						aVec[pShft+lIndex(i,j)] = vec[vecInd+j];
				else if (mType.get(U_TRIA) )
					for (int j=i; j<nCols; j++)
						aVec[pShft+uIndex(i,j)] = vec[vecInd+j];
				else
					VectCopy(nCols, vec, vecInd, aVec, pShft+rowIndex(i));
			}
			mType.clear(HAVE_D);
		}

		/**
		 * Offset of the first stored element of row i, relative to pShft: i*nCols for dense
		 * storage, i for a diagonal, and i(i+1)/2 for a lower triangle, e.g. 6 for row 3.
		 */
		public int rowIndex(int i) {
			if (mType.get(L_TRIA)) return (lIndex(i,0));
			else if (mType.get(U_TRIA)) return (uIndex(i,0));
			else if (mType.get(DIAG_M)) return (i);
			else return (i*nCols);
		}

		/**
		 * One past the last stored offset: nRows*nCols for dense storage and nRows for a diagonal.
		 * removeRows and insertRows use it to size the block they move.
		 */
		public int endIndex() {
			int lastIndex = 0;
			if (mType.get(L_TRIA)) lastIndex = lIndex(nRows,nRows);
			else if (mType.get(U_TRIA)) lastIndex = uIndex(nRows,nRows);
			else if (mType.get(DIAG_M)) lastIndex = nRows-1;
			else lastIndex = nRows*nCols-1;
			return(lastIndex+1);
		}

		/**
		 * Row-major packed lower triangle, symmetric in its arguments: (2,1) and (1,2) both give
		 * 3+1 = 4.
		 */
		private static int lIndex(int i, int j) {
			int ii=(int)Math.max(i,j);
			int jj=(int)Math.min(i,j);
			return (int)((ii*(ii+1)/2)+jj);
		}

		/**
		 * Row-major packed upper triangle with nCols columns, symmetric in its arguments. For
		 * nCols 3, rows hold 3, 2 and 1 values, so (1,1) is 3, (1,2) is 4 and (2,2) is 6-1+0 = 5.
		 */
		private int uIndex(int i, int j) {
			int ii=(int)Math.min(i,j);
			int jj=(int)Math.max(i,j);
			return (int)(nCols*ii-(ii*(ii-1)/2)+jj-ii);
		}

		public double rowDot(int i, int j) {										// calculate scalar product
			double d = (double)0.;
			if (mType.get(METR_M)) {
				double v[] = getRow(j);
				double w[] = mVMultiply(this, v, 0);
				getRow(i, v, 0);
				d = VDot(nCols, v, 0, w, 0);
			} else if (mType.get(FULL_M)) {
				// For triangular layouts without SYMM_M, the sum runs only over columns where both
				// rows can be nonzero. In an upper triangle rows 1 and 3 start at column 3; in a
				// lower triangle they stop after column 1. A diagonal gives the squared entry when
				// i equals j and zero otherwise.
				if ( (mType.get(L_TRIA))||(mType.get(U_TRIA)) ) {
					int kStart = 0;
					int kEnd = nCols;
					if (!mType.get(SYMM_M)) {
						if (mType.get(U_TRIA)) {
							kStart = Math.max(i,j);
						}
						else {
							kEnd = Math.min(i,j)+1;
						}
					}
					for (int k=kStart; k<kEnd; k++)
						d = d + getElement(i, k)*getElement(j, k);
				} else if ( mType.get(DIAG_M) ) {
					if (i==j) d = aVec[pShft+i]*aVec[pShft+i];
				} else {
					d = VDot(nCols, aVec, pShft+i*nCols, aVec, pShft+j*nCols);
				}
			}
			return d;
		}

		/**
		 * Reads the storage as dense row-major, with element (k,i) at pShft+k*nCols+i, whatever
		 * the type bits say.
		 */
		public double colDot(int i, int j) {										// calculate scalar product
			double d = (double)0.;
			for (int k=0; k<nRows; k++)
				d = d + aVec[pShft+k*nCols+i]*aVec[pShft+k*nCols+j];
			return d;
		}

		/**
		 * Removes up to nnnRows rows starting at iFrom by moving the later rows down. aVec keeps
		 * its length and only nRows shrinks. The start is clamped to 0 and the count to the rows
		 * that exist.
		 */
		public void removeRows(int iFrom, int nnnRows) throws RuntimeException {
			int From = Math.max(0,iFrom);
			int nnRows = Math.min(nRows-From, nnnRows);

			if (mType.get(L_TRIA)||mType.get(L_TRIA))
				throw new RuntimeException("Triangular matrix is not allowed in removeRows.");

			int To = From+nnRows;
			int vLen = 0;
			// When the removed block reaches the last row, nothing needs moving. Otherwise, e.g. a
			// dense 5x3 matrix losing rows 1 and 2 moves the 6 values at offset 9 to offset 3 and
			// ends with 3 rows.
			if (To>=nRows)
				nRows = From;
			else {
				vLen = endIndex()-rowIndex(To);
				int iDiff = To-From;
				// The in-array VectCopy copies front to back when moving toward lower offsets, so
				// overlapping source values are read before they are overwritten.
				VectCopy(/*length=*/vLen, aVec, pShft+rowIndex(To), (pShft+rowIndex(From)));
				nRows = nRows-nnRows;
			}
			// A diagonal matrix stays square by following its row count.
			if (mType.get(DIAG_M))
				nCols = nRows;
		}

		public void insertRows(int From, int nnRows) {
			insertRows(From, nnRows, null, 0);
		}

		/**
		 * Opens nnRows rows at From by moving the later rows up, then optionally fills them from
		 * vect at vPShift; without vect the gap keeps whatever values were there. Returns
		 * unchanged for lower-triangular layouts, or when the current dense size already exceeds
		 * aLen.
		 */
		public void insertRows(int From, int nnRows, double vect[], int vPShift) {
			if (mType.get(L_TRIA)||mType.get(L_TRIA))
				return;
			else if (nRows*nCols>aLen)
				return;
			int vLen = 0;
			int To = From+nnRows;
			if (From != nRows) {
				vLen = endIndex()-rowIndex(From);
				// Rows move toward higher offsets here, so the in-array VectCopy copies back to
				// front.
				VectCopy(/*length=*/vLen, aVec, pShft+rowIndex(From), pShft+rowIndex(To));
			}
			vLen = nnRows*nCols;
			if (vect != null) {
				VectCopy(vLen, vect, vPShift, aVec, pShft+rowIndex(From));
			}
			nRows = nRows+nnRows;
			if (mType.get(DIAG_M))
				nCols = nRows;
		}

		public void Unitary() {
			Unitary(zeroLimit);
		}

		/**
		 * Scales each row of a dense matrix to unit Euclidean length. Rows with norm at or below
		 * the outer limit 1e-8 become all zero. Packed and diagonal layouts are left as they are.
		 */
		public void Unitary(double zLimit) {
			if (mType.get(FULL_M) &&
				!mType.get(L_TRIA)&&
				!mType.get(U_TRIA)&&
				!mType.get(DIAG_M)) {
				for (int i=0; i<nRows; i++) {
					VectNormalize(nCols, aVec, pShft+i*nCols, aVec, pShft+i*nCols);
				}
			}
		}


		/**
		 * Only the layout bits up to DIAG_M carry over, so the metric, unitary and HAVE_D flags
		 * and the eigen data stay with the original. The new matrix takes its storage from
		 * workingSpace.
		 */
		public Matrix Transpose() {
			BitSet aTrType = new BitSet(Matrix.lType);
			int essentialBits = DIAG_M+1;
			for (int i=0;i<essentialBits;i++)
				if(mType.get(i))
					aTrType.set(i);
			Matrix aTr = new Matrix(nCols,nRows,aTrType);
			if (mType.get(DIAG_M)) {
				VectCopy(nRows, aVec, pShft, aTr.aVec, aTr.pShft);
			}
			else {
				// Going through getElement and setElement lets packed layouts be transposed
				// without knowing their index formulas.
				for (int i=0;i<nCols; i++) for (int j=0;j<nRows; j++)
					aTr.setElement(i,j,getElement(j,i));
			}
			return(aTr);
		}

		/**
		 * Returns at once for matrices already flagged symmetric, and exits the JVM with status -1
		 * for triangular layouts or an iType outside 0..2. Each pair below the diagonal is
		 * replaced: with iType 0 by the mean, so 2 and 4 both become 3; with iType 1 by the lower
		 * value; with iType 2 by the upper value.
		 */
		public void Symmetrize(int iType) {			// Symmetrize the matix 0=arithmetic average element values, 1=low to high, 2=high to low
			if (mType.get(SYMM_M)) return;
			if ( (mType.get(L_TRIA)) |
				 (mType.get(U_TRIA)) |
				 ((iType>2) | (iType<0)) ) {
				System.err.println("Error in matrix symmetrization.");
				System.exit(-1);
			}
			for (int i=0;i<nRows;i++) for (int j=0;j<i;j++) {
				double lTVal=getElement(i,j);
				double uTVal=getElement(j,i);
				if (iType ==0) {
					setElement(i,j,(double)((lTVal+uTVal)/2.));
					setElement(j,i,(double)((lTVal+uTVal)/2.));
				} else if (iType ==1) {
					setElement(i,j,(double)(lTVal));
					setElement(j,i,(double)(lTVal));
				} else if (iType ==2) {
					setElement(i,j,(double)(uTVal));
					setElement(j,i,(double)(uTVal));
				}
			}
			// Once flagged symmetric, the matrix takes the Jacobi branch in matrixDiagonalize.
			// Dense rows are then scaled to unit length, so the stored values end up as the chosen
			// values divided by their row norms.
			mType.set(SYMM_M);
			if (mType.get(FULL_M) &&
				!mType.get(L_TRIA)&&
				!mType.get(U_TRIA)&&
				!mType.get(DIAG_M)) {
				for (int i=0; i<nRows; i++) {
					VectNormalize(nCols, aVec, pShft+i*nCols, aVec, pShft+i*nCols);
				}
			}
		}

		public void Diagonalize(double zLimit, double ovlLimit) {
			matrixDiagonalize(this, zLimit, ovlLimit);
		}

		public void Diagonalize(double zLimit) {
			matrixDiagonalize(this, zLimit, 0.);
		}

		/**
		 * Only this overload checks HAVE_D itself; the others rely on the same check at the top of
		 * matrixDiagonalize.
		 */
		public void Diagonalize() {

			if (!mType.get(HAVE_D))
			matrixDiagonalize(this, zeroLimit, 0.);
		}

		/**
		 * Clearing the flag and dropping the eigen matrices forces fresh ones to be allocated and
		 * computed with the new limit.
		 */
		public void reDiagonalize(double zLimit) {

			mType.clear(HAVE_D);
			aLEV = null;
			aREV = null;
			aEVa = null;
			matrixDiagonalize(this, zLimit, 0.);
		}

		public void checkRank() {															// Set singular subspace of the symmetric matrix to zero. Only for diagonalized matrices
			SetRank(this, zeroLimit);
		}

		public void checkRank(double zLimit) {															// Set singular subspace of the symmetric matrix to zero. Only for diagonalized matrices
			SetRank(this, zLimit);
		}

		public Matrix getInverse() {
			return(getInverse(zeroLimit));
		}

		/**
		 * Builds a pseudo-inverse from the decomposition as aREV^T times diag(1/λ) times aLEV,
		 * over the nRank eigenvalues SetRank kept; the discarded near-zero eigenvalues contribute
		 * nothing. For a matrix with eigenvalues 2 and 4 on unit vectors, the result has
		 * eigenvalues 0.5 and 0.25 on the same vectors. Progress lines go to standard error.
		 */
		public Matrix getInverse(double zeroLimit) {
			if (!mType.get(HAVE_D)) 
				Diagonalize(zeroLimit);
			System.err.println("Diagonalization done.");
			// nRank is set by the diagonalization. The kept eigenvalues were above the limit in
			// magnitude when SetRank ran.
			double tmpV[] = new double[nRank];
			for (int i=0; i<nRank; i++)
				tmpV[i] = 1./aEVa.getElement(i,i);
			Matrix invEVa = new Matrix(tmpV);
			// The size estimate counts 8 bytes per double and rounds down to whole megabytes.
			System.err.println("Right side eigenvectors dimensions are: "+aREV.nCols+"x"+aREV.nRows+" size is "+(aREV.nCols*aREV.nRows*8/1024/1024)+"MB.");
			// mtMMultiply transposes its first argument, so this yields aREV^T times diag(1/λ), an
			// n by nRank matrix. Multiplying by aLEV, nRank by n, then gives the n by n result.
			Matrix scREV = JLinAlg.mtMMultiply(aREV, invEVa);
			System.err.println("First multiply done.");
			Matrix invM = JLinAlg.mMMultiply(scREV, aLEV);
			System.err.println("Second multiply done.");
			return invM;
		}

		public void Print() {
			String Message = "Matrix printout";
			Print(Message);
		}

		/**
		 * Elements go through getElement, so packed layouts print as full matrices, each value in
		 * an 8-character field with 4 decimals.
		 */
		public void Print(String Message) {
			System.err.println(Message);
			for (int i=0; i<nRows; i++) {											// go through the rows
				for (int j=0; j<nCols; j++) {										// print every element
					System.err.print(formatNumber(8,4,getElement(i,j)));
				}
				System.err.println();
			}
		}

	}

/** VECTOR SET IMPLEMENTATION
 */

	public static class VectorSet {

		/**
		 * Vector i lives in vSet[i], starting at vShft[i]. Vectors created by CreateVectorSet
		 * share one array with stride vLen, while ChangeVector can adopt a caller array for an
		 * empty slot.
		 */
		double vSet[][] = (double[][]) null;
		int vShft[] = null;
		int nVec = 0;
		int vLen = 0;
		/**
		 * vOvr caches the Gram matrix of all vector pairs as a symmetric packed lower triangle
		 * when VOVR_M is set. vMtr is the metric used by every dot product when METR_M is set.
		 */
		Matrix vOvr = null;
		Matrix vMtr = null;

		/**
		 * UNIT_V keeps vectors normalized whenever they change. VOVR_M keeps vOvr up to date and
		 * lets vSetDot read from it. METR_M switches dot products to the metric form.
		 */
		public BitSet sType  = null;		// VECTOR SET  TYPE DESCRIPTION
		public final static int lType  = 4;										// maximal number of bits

		public final static int UNIT_V = 0;
		public final static int ORTH_V = 1;
		public final static int METR_M = 2;
		public final static int VOVR_M = 3;

		public VectorSet(int nVectors, int vLength, double w[], int wShft, BitSet wType, Matrix wOvr, Matrix wMtr) {
			CreateVectorSet(nVectors, vLength, w, wShft, wType, wOvr, wMtr);
		}

		public VectorSet(int nVectors, int vLength, double w[], int wShft, BitSet wType) {
			CreateVectorSet(nVectors, vLength, w, wShft, wType, null, null);
		}

		/**
		 * VOVR_M is set first, so CreateVectorSet calls AddOverlap even when wOvr is null, and the
		 * overlap matrix is then built from the vectors.
		 */
		public VectorSet(int nVectors, int vLength, double w[], int wShft, Matrix wOvr) {
			sType = new BitSet(lType);
			sType.set(VOVR_M);
			CreateVectorSet(nVectors, vLength, w, wShft, sType, wOvr, null);
		}

		public VectorSet(int nVectors, int vLength, double w[], int wShft) {
			CreateVectorSet(nVectors, vLength, w, wShft, null, null, null);
		}

		public VectorSet(int nVectors, int vLength, Matrix wMtr) {
			CreateVectorSet(nVectors, vLength, null, 0, null, null, wMtr);
		}

		public VectorSet(int nVectors, int vLength) {
			CreateVectorSet(nVectors, vLength, null, 0, null, null, null);
		}

		public VectorSet(int nVectors, int vLength, BitSet wType) {
			CreateVectorSet(nVectors, vLength, null, 0, wType, null, null);
		}
		
		/**
		 * Lays out nVectors vectors back to back: with vLength 4 and wShft 10, vectors start at
		 * 10, 14 and 18. The metric is attached before the overlap, so the computed overlaps
		 * already use it. A given wType is kept by reference, not cloned.
		 */
		public void CreateVectorSet(int nVectors, int vLength, double w[], int wShft, BitSet wType, Matrix wOvr, Matrix wMtr) {
			nVec = nVectors;
			vLen =vLength;
			vSet = new double[nVectors][];
			vShft = new int[nVectors];
			// Without an array, the whole block comes from one workingSpace request of
			// nVec*vLength doubles.
			if (w == null) {
				workingSpace wS = new workingSpace(nVec*vLength);
				w = wS.wVec;
				wShft = wS.wPtr;
			}
			if (w != null) {
				for (int i=0; i<nVec; i++) {
					vSet[i] = w;
					vShft[i] = wShft+i*vLen;
				}
			}
			else
				System.exit(-1);
			if (wType != null) sType = wType;
			else sType = new BitSet(lType);
			if (wMtr != null) AddMetric(wMtr);
			if (sType.get(VOVR_M) || (wOvr != null)) AddOverlap(wOvr);
		}

		/**
		 * Sets METR_M, then ends the process with status -2 when wMtr is null.
		 */
		public void AddMetric(Matrix wMtr) {
			sType.set(METR_M);
			vMtr = wMtr;
			if (vMtr == null) {
				System.err.println("Required metric tensor is missing in VectorSet.");
				System.exit(-2);
			}
		}

		public void AddOverlap() {
			AddOverlap(null);
			return;
		}

		/**
		 * A given matrix is taken with its contents as they are. Without one, a symmetric packed
		 * lower triangle of size vSet.length is allocated and filled from the current vectors.
		 */
		public void AddOverlap(Matrix wOvr) {
			sType.set(VOVR_M);
			vOvr = wOvr;
			if (vOvr == null) {
				BitSet oType = new BitSet(Matrix.lType);
				oType.set(Matrix.L_TRIA);
				oType.set(Matrix.SYMM_M);
				int mVec = vSet.length;
				vOvr = new Matrix(mVec, mVec, oType);
				UpdateOverlap();
			}
			return;
		}

		public void UpdateOverlap() {
			UpdateOverlap(0, nVec);
		}

		/**
		 * A negative iVec recomputes the whole triangle; otherwise row iVec is recomputed against
		 * every vector. Because the cache is symmetric packed storage, writing (iVec,j) also
		 * refreshes (j,iVec). Without a cache, the full one is built instead.
		 */
		public void UpdateOverlap(int iVec) {
			if (vOvr == null) {
				AddOverlap();
				return;
			}
			if (iVec < 0) {
				for (int i=0; i<nVec; i++) {
					for (int j=0; j<=i; j++) {
						// vSetDot0 always recomputes from the vectors, whereas vSetDot would read
						// back the very cache being filled.
						vOvr.setElement(i, j, vSetDot0(i,j));
					}
				}
			}
			else {
				for (int j=0; j<nVec; j++) {
					vOvr.setElement(iVec, j, vSetDot0(iVec,j));
				}
			}
		}

		/**
		 * Recomputes rows iFrom to iEnd-1, each against vectors 0..i; the symmetric storage
		 * supplies the upper half.
		 */
		public void UpdateOverlap(int iFrom, int iEnd) {
			if (vOvr == null) {
				AddOverlap();
				return;
			}
			for (int i=iFrom; i<iEnd; i++) {
				for (int j=0; j<=i; j++) {
					vOvr.setElement(i, j, vSetDot0(i,j));
				}
			}
		}

		public void ChangeVector(int iVec, double w[]) {
			ChangeVector(iVec, w, 0);
		}

		/**
		 * An empty slot adopts the caller's array and offset, so later edits to that array show
		 * through; an occupied slot gets a copy. Normalization runs before the overlap update, so
		 * the cache matches the stored, normalized vector.
		 */
		public void ChangeVector(int iVec, double w[], int wShft) {
			if (vSet[iVec]==null) {
				vSet[iVec] = w;
				vShft[iVec] = wShft;
			} else
				VectCopy(vLen, w, wShft, (double[])vSet[iVec], vShft[iVec]);
			if (sType.get(UNIT_V)) Normalize(iVec);
			if (sType.get(VOVR_M)) UpdateOverlap(iVec);
		}

		/**
		 * Reads the cached overlap when one exists. Otherwise it computes with the metric when
		 * METR_M is set, or a plain dot product.
		 */
		public double vSetDot(int i, int j) {
			if (sType.get(VOVR_M) && vOvr != null)
				return (double)vOvr.getElement(i, j);
			else if (sType.get(METR_M))
				return VDot(vLen, vSet[i], vShft[i], vSet[j], vShft[j], vMtr);
			else
				return VDot(vLen, vSet[i], vShft[i], vSet[j], vShft[j]);
		}

		public double vSetDot0(int i, int j) {
			if (sType.get(METR_M))
				return VDot(vLen, vSet[i], vShft[i], vSet[j], vShft[j], vMtr);
			else
				return VDot(vLen, vSet[i], vShft[i], vSet[j], vShft[j]);
		}

		/**
		 * Adds only the first min(vLen, wLen) components of w to vector i, then refreshes its
		 * overlap row when caching is on.
		 */
		public void vSetVectAdd(int i, int wLen,  double w[], int wShft) {
			int len = Math.min(vLen, wLen);
			VectAdd(len, vSet[i], vShft[i], w, wShft, vSet[i], vShft[i]);
			if (sType.get(VOVR_M)) UpdateOverlap(i);
		}

		public void Normalize(int i, int j) {
			Normalize(i,j,zeroLimit);
		}
		public void Normalize(int i, double zLimit) {
			Normalize(i,i,zLimit);
		}

		public void Normalize(int i) {
			Normalize(i,i,zeroLimit);
		}

		/**
		 * Writes the unit version of vector i into slot j, which may be i itself. A vector with
		 * norm at or below zLimit leaves zeros in slot j. Slot j's overlap row is refreshed
		 * afterwards.
		 */
		public void Normalize(int i, int j, double zLimit) {
			if (sType.get(METR_M))
				VectNormalize(vLen, vSet[i], vShft[i], vSet[j], vShft[j], vMtr, zLimit);
			else
				VectNormalize(vLen, vSet[i], vShft[i], vSet[j], vShft[j], null, zLimit);
			if (sType.get(VOVR_M)) UpdateOverlap(j);
		}

		public void NormalizeSet() {
			NormalizeSet(zeroLimit);
		}

		/**
		 * When UNIT_V is already set, the vectors are taken as normalized and left alone. Setting
		 * the flag afterwards makes ChangeVector normalize every later replacement.
		 */
		public void NormalizeSet(double zLimit) {
			if (!sType.get(UNIT_V)) {
				for (int i=0; i<nVec; i++) {
					Normalize(i,i,zLimit);
				}
			}
			sType.set(UNIT_V);
		}

		public double[] Unit(int i) {
			return Unit(i, zeroLimit);
		}

		public double[] Unit(int i, double zLimit) {
			double [] w = new double[(int)vLen];
			Unit(i, w, 0, zLimit);
			return w;
		}

		/**
		 * Writes the unit vector into w at wShft and leaves the stored vector unchanged.
		 */
		public void Unit(int i, double w[], int wShft, double zLimit) {
			if (sType.get(METR_M))
				VectNormalize(vLen, vSet[i], vShft[i], w, wShft, vMtr, zLimit);
			else
				VectNormalize(vLen, vSet[i], vShft[i], w, wShft, null, zLimit);
		}

		public void Print(String Message) {
			System.err.println(Message);
			for (int i=0; i<nVec; i++) {
				for (int j=0; j<vLen; j++) {
					System.err.print(" "+vSet[i][vShft[i]+j]);
				}
				System.err.println();
			}
		}

	}

/** VECTOR SUBSET IMPLEMENTATION
 */

	public static class VectorSubSet {

		/**
		 * A view on a VectorSet: position i of the subset is vector vInd[i] of the set. nVec
		 * counts used positions, and vInd.length is the capacity.
		 */
		VectorSet vSet = null;
		int nVec = 0;
		int vInd[] = null;

		public VectorSubSet(VectorSet wSet, int nWVec, int wInd[]) {
			SetupVectorSubSet(wSet, nWVec, wInd);
		}

		public VectorSubSet(VectorSet wSet, int nWVec) {
			SetupVectorSubSet(wSet, nWVec, vInd);
		}

		/**
		 * A null index array is replaced by one of capacity vSet.nVec whose first nWVec entries
		 * are 0,1,2,...; the rest stay 0. The two-argument constructor passes the field vInd,
		 * which is still null at that point, so it always gets this identity index.
		 */
		public void SetupVectorSubSet(VectorSet wSet, int nWVec, int wInd[]) {
			vSet = wSet;
			nVec = nWVec;
			if (wInd == null) {
				wInd = new int[vSet.nVec];
				for (int i=0; i<nVec; i++)
					wInd[i] = i;
			}
			vInd = wInd;
		}

		/**
		 * Appends a vector. When the subset is full, the oldest position is dropped and its set
		 * slot is reused for the new vector at the end: indices {4,7,2} become {7,2,4}, with the
		 * new data written into set vector 4. Otherwise the slot already named at vInd[nVec] is
		 * used.
		 */
		public void AddVector(double w[], int wShft) {
			int iVec = 0;
			if (nVec == vInd.length) {
				iVec = vInd[0];
				nVec--;
				for (int i=0; i<nVec; i++) vInd[i] = vInd[i+1];
			} else
				iVec = vInd[nVec];
			vInd[nVec] = iVec;
			ChangeVector(nVec, w, wShft);
			nVec++;
		}

		/**
		 * Inserts a vector at the front. When full, the last position's slot is recycled: {4,7,2}
		 * becomes {2,4,7}, with the new data in set vector 2. Otherwise the slot at vInd[nVec]
		 * moves to the front.
		 */
		public void InsertVector(double w[], int wShft) {
			if (nVec == vInd.length) nVec--;
			int iVec = vInd[nVec];
			nVec++;
			for (int i=nVec-1; i>0; i--) vInd[i] = vInd[i-1];
			vInd[0] = iVec;
			ChangeVector(0, w, wShft);
		}

		/**
		 * Subset positions are translated through vInd before reaching the set, so the set's
		 * normalization and overlap caching apply.
		 */
		public void ChangeVector(int iSVec, double w[], int wShft) {
			vSet.ChangeVector(vInd[iSVec], w, wShft);
		}

		public double vSetDot(int i, int j) {
			return vSet.vSetDot(vInd[i],vInd[j]);
		}

		public void vSetVectAdd(int i, int wLen,  double w[], int wShft) {
			vSet.vSetVectAdd(vInd[i],wLen,w,wShft);
		}

		public void vSetVectAdd(int i, double w[]) {
			int wLen = w.length; int wShft = 0; 
			vSet.vSetVectAdd(vInd[i],wLen,w,wShft);
		}

		public void Normalize(int i, int j) {
			Normalize(vInd[i], vInd[j], zeroLimit);
		}

		public void Normalize(int i, double zLimit) {
			Normalize(vInd[i], vInd[i], zLimit);
		}

		public void Normalize(int i) {
			Normalize(vInd[i], vInd[i], zeroLimit);
		}

		/**
		 * Takes set indexes, not subset positions; the overloads above translate through vInd
		 * before calling it. It normalizes vector i in place.
		 */
		public void Normalize(int i, int j, double zLimit) {
			vSet.Normalize(i, i, zLimit);
		}

		public double[] Unit(int i){
			return vSet.Unit(vInd[i], zeroLimit);
		}

		public double[] Unit(int i, double zLimit){
			return vSet.Unit(vInd[i], zLimit);
		}

		public void Print(String Message) {
			System.err.println(Message);
			for (int i=0; i<nVec; i++) {
				for (int j=0; j<vSet.vLen; j++) {
					System.err.print(" "+vSet.vSet[vInd[i]][vSet.vShft[vInd[i]]+j]);
				}
				System.err.println();
			}
		}
	}

/** SUBSPACE IMPLEMENTATION. Subspace is defined by a vector subset and linear combinations of its vectors.
 */

	public static class SubSpace {

		/**
		 * vSSet names the basis vectors. vSet holds coefficient vectors over the whole underlying
		 * set, so each subspace vector is a combination of underlying set vectors.
		 */
		VectorSubSet vSSet = null;
		VectorSet vSet = null;

		public BitSet sSType  = null;			// SUBSPACE TYPE DESCRIPTION
		public final static int lSSType  = 4;										// maximal number of bits

		public final static int UNIT_V = 0;
		public final static int ORTH_V = 1;
		public final static int SEQV_S = 2;
		public final static int DIAG_O = 3;

		public SubSpace(VectorSubSet wSSet) {
			sSType = new BitSet(lSSType);
			sSType.set(UNIT_V);
			sSType.set(ORTH_V);
			SetupSubSpace(wSSet, null, sSType);
		}

		public SubSpace(VectorSubSet wSSet, VectorSet wSet) {
			SetupSubSpace(wSSet, wSet, null);
		}

		/**
		 * Without a coefficient set, nVec-1 difference vectors are built over the underlying set.
		 * Vector i is -1 at vInd[i+1] and +1 at vInd[0], or +1 at vInd[i] when SEQV_S is set. For
		 * vInd {0,2,3} that gives e0-e2 and e0-e3, or e0-e2 and e2-e3.
		 */
		public void SetupSubSpace(VectorSubSet wSSet, VectorSet wSet, BitSet wSSType) {
			int iOfs;
			 sSType = wSSType;
			 if (sSType == null) sSType = new BitSet(lSSType);
			 vSSet = wSSet;
			if (wSet == null) {														// Caution: vOvr might not exist
				// The underlying overlap matrix is passed in the metric position, so dot products
				// between coefficient vectors are measured with the Gram matrix of the set
				// vectors. The new vectors start from zeroed workingSpace storage.
				vSet = new VectorSet(vSSet.nVec-1, vSSet.vSet.nVec, vSSet.vSet.vOvr);
				BitSet sType = vSet.sType;
				VectorSet vSet = this.vSet;
				if (sType.get(VectorSet.METR_M)) {}
				for (int i=0; i<vSet.nVec; i++) {
					int j=i+1;
					if (sSType.get(SEQV_S))
						iOfs=i;
					else
						iOfs=0;
					vSet.vSet[i][vSet.vShft[i]+vSSet.vInd[j]] = (double) -1.0;
					vSet.vSet[i][vSet.vShft[i]+vSSet.vInd[iOfs]] = (double) 1.0;
				}
			} else
				vSet = wSet;
			// Normalizing runs before Gram–Schmidt. With ORTH_V the orthogonalization also
			// renormalizes, because the set now carries UNIT_V.
			if (sSType.get(UNIT_V)) {
				vSet.NormalizeSet();
				vSet.sType.set(UNIT_V);
			}
			if (sSType.get(ORTH_V)) {
				vSet.sType.set(ORTH_V);
				SchmidtO();
			} else if (vSet.sType.get(UNIT_V))
				for (int i=0; i<vSet.nVec; i++)
					vSet.Normalize(i);
		}

		/**
		 * Works in two stages. The coefficient vectors are combined with c into ww, whose length
		 * is the number of underlying set vectors; ww is then expanded over those set vectors into
		 * w. A null w is allocated with the set's vector length, and a given one is cleared first.
		 */
		public double [] LinComb(double c[], int cShft, double w[], int wShft) {
			int wLen = vSSet.vSet.vLen;
			int nVec = vSet.nVec;
			if (w == null)
				w = new double[wLen];
			else
				VectClear(wLen, w, wShft);
			double ww[] = new double[vSet.vLen];
			for (int i=0; i<nVec; i++) {
				VectScaleAndAdd(vSet.vLen, ww, 0, c[cShft+i], vSet.vSet[i], vSet.vShft[i], ww, 0);
			}
			for (int i=0; i<vSet.vLen; i++) {
				VectScaleAndAdd(wLen, w, wShft, ww[i], vSSet.vSet.vSet[i], vSSet.vSet.vShft[i], w, wShft);
			}
			return w;
		}

		/**
		 * Runs in place with 1e-4 as the limit. Coefficient vectors whose remainder falls to that
		 * norm are dropped, and vSet.nVec shrinks accordingly.
		 */
		public void SchmidtO() {
			VSchmidtO(vSet, vSet, /*default dependency limit*/(double)1e-4);
		}

		public double[] Components(double v[]) {
			return Components(v, 0, null, 0);
		}

		public double[] Components(double v[], int vShft) {
			return Components(v, vShft, null, 0);
		}

		/**
		 * The reverse direction of LinComb: v is first dotted with every underlying set vector,
		 * and each coefficient vector is then dotted with those values. Both steps use plain dot
		 * products, with no metric.
		 */
		public double[] Components(double v[], int vShft, double c[], int cShft) {
			if (c == null) {
				c = new double[vSet.nVec];
				cShft = 0;
			}
			double w[] = new double[vSSet.vSet.nVec];
			int wShft = 0;
			for (int i=0; i<vSSet.vSet.nVec; i++) {
				w[i] = VDot(vSSet.vSet.vLen, vSSet.vSet.vSet[i], vSSet.vSet.vShft[i], v, vShft);
			}
			for (int i=0; i<vSet.nVec; i++) {
				c[i] = VDot(vSet.vLen, vSet.vSet[i], vSet.vShft[i], w, wShft);
			}
			return c;
		}

	}

	/**
	 * Uses the shorter of the two column counts. When either matrix is triangular, rows are read
	 * through getElement; otherwise both are read directly as dense rows at row*nCols.
	 */
	public static double VDot(Matrix m1, int row1, Matrix m2, int row2) {		// calculate scalar product
		double d=(double)0.;

		int len = Math.min(m1.nCols, m2.nCols);

		if (m1.mType.get(Matrix.L_TRIA) || 
			m1.mType.get(Matrix.U_TRIA) ||
			m2.mType.get(Matrix.L_TRIA) ||
			m2.mType.get(Matrix.U_TRIA) )
			for (int i=0; i<len; i++)
				d = d + m1.getElement(row1, i)*m2.getElement(row2, i);
		else
			d = VDot(len,  
						m1.aVec, m1.pShft+row1*m1.nCols,
						m2.aVec, m2.pShft+row2*m2.nCols);
		return d;
	}

 	/**
 	 * Dot product over the shorter length, so the extra components of the longer array are
 	 * ignored.
 	 */
 	public static double VDot(double v1[], double v2[]) {						// calculate scalar product
		int len = Math.min(v1.length, v2.length);
		return VDot(len, v1, 0, v2, 0);
	}

 	public static double VDot(int len,
							double v1[], int pV1Shft,
							double v2[], int pV2Shft) {						// calculate scalar product
		double d=(double)0.;
		for (int i=0; i<len; i++)
			d = d + v1[pV1Shft+i]*v2[pV2Shft+i];
		return d;
	}

	/**
	 * With a metric, computes v1·(M v2), allocating M v2 afresh on each call; without one, it is
	 * the plain dot product.
	 */
	public static double VDot(int len,
							double v1[], int pV1Shft,
							double v2[], int pV2Shft,
							Matrix metric) {									// calculate vector weighed scalar product 
		double d=(double)0.;
		if (metric != null) {
			double v3[] = JLinAlg.mVMultiply(metric, v2, pV2Shft);
			d = (double) (VDot(len, v1, pV1Shft, v3, 0));
		}
		else
			d = VDot(len, v1, pV1Shft, v2, pV2Shft);
		return d;
	}

	public static Matrix MDot(VectorSet vSet1, VectorSet vSet2) {				// calculate matrix of scalar products
		return MDot(vSet1, vSet2, null);
	}

	/**
	 * A metric is used only when both sets carry METR_M and the very same metric object. A length
	 * mismatch ends the process with status -2.
	 */
	public static void VCoeff(VectorSet vSet1, int Ind1, VectorSet vSet2, double w[], int wShft) {
		Matrix metric = null;
		if (vSet1.sType.get(VectorSet.METR_M))
			if (vSet2.sType.get(VectorSet.METR_M))
				if (vSet1.vMtr == vSet2.vMtr)
					metric = vSet1.vMtr;
		int len = vSet1.vLen;
		if (vSet1.vLen != vSet2.vLen) {
			System.err.println("Vector length mismatch in VCoeff");
			System.exit(-2);
		}
	}

	/**
	 * Gram–Schmidt from vSet1 into vSet2, which may be the same set. Each input is copied into the
	 * next free slot, projected against the vectors already accepted, and kept only if its
	 * remainder's norm exceeds zlimit; a rejected slot is overwritten by the next input. With
	 * UNIT_V, inputs (1,0), (2,0), (0,3) keep (1,0) and (0,1), and nVec ends at 2.
	 */
	public static void VSchmidtO(VectorSet vSet1, VectorSet vSet2, double zlimit) {
		if (vSet2==null)
			vSet2 = new VectorSet(vSet1.nVec,vSet1.vLen, null, 0,
				vSet1.sType, vSet1.vOvr, vSet1.vMtr);
		int nVec2=0;
		boolean OK;
		// One scratch array serves both steps: the first nVec entries hold the coefficients, and
		// the projection is built from offset nVec on.
		double [] w = new double[vSet1.nVec+vSet1.vLen];
		int wShft = vSet1.nVec;
		for(int i = 0; i<vSet1.nVec; i++) {
			VectCopy(vSet1.vLen, vSet1.vSet[i], vSet1.vShft[i], vSet2.vSet[nVec2], vSet2.vShft[nVec2]);
			if (vSet2.sType.get(VectorSet.UNIT_V))
				VectNormalize(vSet2.vLen, vSet2.vSet[nVec2], vSet2.vShft[nVec2], vSet2.vSet[nVec2], vSet2.vShft[nVec2], vSet2.vMtr, zlimit);
			// The coefficients are plain dot products. They form the orthogonal projection when
			// the accepted vectors have unit length, as under UNIT_V.
			VCoeff(vSet2.vLen, vSet2.vSet[nVec2], vSet2.vShft[nVec2], nVec2, vSet2.vSet, vSet2.vShft, vSet2.vMtr, w, 0);
			VLinComb(vSet2.vLen, w, 0, nVec2, vSet2.vSet, vSet2.vShft, w, wShft);
			VectSubstract(vSet2.vLen, vSet2.vSet[nVec2], vSet2.vShft[nVec2], w, wShft, vSet2.vSet[nVec2], vSet2.vShft[nVec2]);
			if (vSet2.sType.get(VectorSet.UNIT_V))
				OK = VectNormalize(vSet2.vLen, vSet2.vSet[nVec2], vSet2.vShft[nVec2], vSet2.vSet[nVec2], vSet2.vShft[nVec2], vSet2.vMtr, zlimit);
			else
				OK = Math.sqrt(VDot(vSet2.vLen, vSet2.vSet[nVec2], vSet2.vShft[nVec2], vSet2.vSet[nVec2], vSet2.vShft[nVec2], vSet2.vMtr)) > zlimit;
			if (OK) nVec2++;
		}
		// Vectors past the accepted count keep their storage but are no longer part of the set.
		vSet2.nVec = nVec2;
		return;
	}

 	/**
 	 * w[wShft+i] gets the dot product of v1 with vector i of the set, using the metric when one is
 	 * given.
 	 */
 	public static void VCoeff(	int len,									// found scalar products with a set of vectors
							double v1[], int pV1Shft,
							int nVec2, double v2[][], int[] pV2Shft,
							Matrix metric,
							double w[], int wShft) {						// calculate scalar product
		if (w == null)
			w = new double[nVec2];
		for (int i=0; i<nVec2; i++) {
			w[wShft+i] = VDot(len, v1, pV1Shft, v2[i], pV2Shft[i], metric);
		}
	}

	public static double[] VLinComb(double c[], VectorSet v) {
		return VLinComb(v.vLen, c, 0, v.nVec, v.vSet, v.vShft, null, 0);
	}

	public static double[] VLinComb(double c[], VectorSet v, double w[]) {
		return VLinComb(v.vLen, c, 0, v.nVec, v.vSet, v.vShft, w, 0);
	}

	public static double [] VLinComb(double c[], int cShft, VectorSet v, double w[], int wShft) {
		return VLinComb(v.vLen, c, cShft, v.nVec, v.vSet, v.vShft, w, wShft);
	}

	/**
	 * w becomes the sum of c[cShft+i] times vector i. It is cleared first, so a given w must not
	 * be one of the input vectors. Example: c {2,-1} with (1,1) and (0,1) gives (2,1).
	 */
	public static double [] VLinComb(int len, double c[], int cShft, int nVec2, double v2[][], int[] pV2Shft, double w[], int wShft) {
		if (w == null)
			w = new double[len];
		else
			VectClear(len, w, wShft);
		for (int i=0; i<nVec2; i++) {
			VectScaleAndAdd(len, w, wShft, c[cShft+i], v2[i], pV2Shft[i], w, wShft);
		}
		return w;
	}

	public static double[] VLinComb(double c[], VectorSubSet v) {
		double [] w = new double[v.vSet.vLen];
		VLinComb(c, 0, v, w, 0);
		return w;
	}

	public static double [] VLinComb(double c[], VectorSubSet v, double w[]) {
		return VLinComb(c, 0, v, w, 0);
	}

	/**
	 * Same combination over the positions of a subset, each mapped through vInd to its set vector.
	 */
	public static double [] VLinComb(double c[], int cShft, VectorSubSet v, double w[], int wShft) {
		int len = v.vSet.vLen;
		int nVec = v.nVec;
		if (w == null)
			w = new double[len];
		else
			VectClear(len, w, wShft);
		for (int i=0; i<nVec; i++) {
			VectScaleAndAdd(len, w, wShft, c[cShft+i], v.vSet.vSet[v.vInd[i]], v.vSet.vShft[v.vInd[i]], w, wShft);
		}
		return w;
	}

	/**
	 * The nVec2 vectors lie back to back in one array, vector i starting at pV2Shft+i*len.
	 */
	public static double [] VLinComb(int len, double c[], int cShft, int nVec2, double v2[], int pV2Shft, double w[], int wShft) {
		if (w == null)
			w = new double[len];
		else
			VectClear(len, w, wShft);
		for (int i=0; i<nVec2; i++) {
			VectScaleAndAdd(len, w, wShft, c[cShft+i], v2, pV2Shft+i*len, w, wShft);
		}
		return w;
	}

	/**
	 * Vectors may differ in length: w gets the longest length, and shorter vectors add nothing
	 * beyond their own end.
	 */
	public static double [] VLinComb(double c[], double v2[][], double w[]) {
		int mLen = 0;
		for (int i=0; i<v2.length; i++)
			if (v2[i].length > mLen)
				mLen = v2[i].length;
		if (w == null)
			w = new double[mLen];
		else
			VectClear(mLen, w, 0);
		for (int i=0; i<v2.length; i++) {
			VectScaleAndAdd(w, c[i], v2[i], w);
		}
		return w;
	}

//	Compress vector using index. v[index[i]] and c[cShft+i] must point to the same
//	component of the original vector.
	public static double [] VectCompress(int len, int[] index, double c[], int cShft, double v[], int vShft) {
		if (c == null)
			c = new double[len];
		else
			VectClear(len, c, cShft);
		for (int i=0; i<len; i++)
				c[cShft + i] = v[vShft+index[i]];
		return c;
	}

//	Extract full vector from a compressed one using index. v[index[i]] and c[cShft+i]
//	must point to the same component of the original vector.
	public static double [] VectExtract(int len, int[] index, double c[], int cShft, int vLen, double v[], int vShft) {
		if (v == null)
			v = new double[vShft+vLen];
		else
			VectClear(vLen, v, vShft);
		for (int i=0; i<len; i++)
				v[vShft + index[i]] = c[cShft+i];
		return v;
	}

	/**
	 * Uses a metric only if both sets share the same metric object. A length mismatch ends the
	 * process with status -2.
	 */
	public static Matrix MDot(VectorSet vSet1, VectorSet vSet2, Matrix v3) {	// calculate matrix of scalar products
		Matrix metric = null;
		if (vSet1.sType.get(VectorSet.METR_M))
			if (vSet2.sType.get(VectorSet.METR_M))
				if (vSet1.vMtr == vSet2.vMtr)
					metric = vSet1.vMtr;
		int len = vSet1.vLen;
		if (vSet1.vLen != vSet2.vLen) {
			System.err.println("Vector length mismatch in MDot");
			System.exit(-2);
		}
		return(MDot(len,
			vSet1.nVec, vSet1.vSet, vSet1.vShft,
			vSet2.nVec, vSet2.vSet, vSet2.vShft,
			metric, v3));
	}

 	public static Matrix MDot(int len,					// calculate matrix of scalar products of vSet vectors
							int nVec1, double v1[][], int[] pV1Shft,
							int nVec2, double v2[][], int[] pV2Shft,
							Matrix metric) {
		return (MDot(len, nVec1, v1, pV1Shft, nVec2, v2, pV2Shft, metric, null));

	}

 	public static Matrix MDot(int len,					// calculate matrix of scalar products of vSet vectors
							int nVec1, double v1[][], int[] pV1Shft,
							int nVec2, double v2[][], int[] pV2Shft,
							Matrix metric, Matrix v3) {
		if (v3 == null) {
			BitSet v3_sType = null; 
			// When both arguments name the same vectors, the Gram matrix is symmetric and is
			// stored as a packed lower triangle. With SYMM_M set, writing (i,j) and (j,i) lands in
			// one slot.
			if ( (nVec1==nVec2) && (v1==v2) && (pV1Shft==pV2Shft) ) {
				v3_sType = new BitSet(Matrix.lType);
				v3_sType.set(Matrix.L_TRIA);
				v3_sType.set(Matrix.SYMM_M);
			}
			v3 = new Matrix(nVec1, nVec2, v3_sType);
		}

		boolean doSymm = (nVec1==nVec2) && (v1==v2) && (pV1Shft==pV2Shft) ;
		int lim2 = nVec2;
		for (int i=0; i<nVec1; i++) {
			if (doSymm) lim2 = i+1;
			for (int j=0; j<nVec2; j++) {
				v3.setElement(i,j,VDot(len, v1[i], pV1Shft[i], v2[j], pV2Shft[j], metric));
			}
		}
		return v3;
	}

	/**
	 * Writes zeros and returns false when the norm is at or below zLimit; otherwise writes v1
	 * divided by its norm and returns true. v2 may be v1. Example: (3,4) has norm 5 and becomes
	 * (0.6,0.8).
	 */
	public static boolean VectNormalize(int len, double v1[], int pV1Shft, double v2[], int pV2Shft, Matrix metric, double zLimit) {
		double Sc;
		Sc = (double) VDot(len, v1, pV1Shft, v1, pV1Shft, metric);
		// A negative squared norm, which an indefinite metric can produce, is treated as zero so
		// sqrt never sees it.
		if (Sc<0.0) Sc = 0.;
		else Sc=Math.sqrt(Sc);
		if (Sc<=zLimit) {
			VectClear(len,v2,pV2Shft);
			return(false);
		}
		Sc=1./Sc;
		VectScale(len, v1, pV1Shft, Sc, v2, pV2Shft);
		return(true);
	}

	public static boolean VectNormalize(int len, double v1[], int pV1Shft, double v2[], int pV2Shft, Matrix metric) {
		return(VectNormalize(len, v1, pV1Shft, v2, pV2Shft, metric, zeroLimit));
	}

	public static boolean VectNormalize(int len, double v1[], int pV1Shft, double v2[], int pV2Shft) {
		return(VectNormalize(len, v1, pV1Shft, v2, pV2Shft, null, zeroLimit));
	}

	public static double[] VectUnit(int len, double v1[], int pV1Shft, Matrix metric) {
		double v2[] = new double[len];
		VectNormalize(len, v1, pV1Shft, v2, 0, metric, zeroLimit);
		return v2;
	}

	/**
	 * Sums the components, or their absolute values when doAbs is set.
	 */
	public static double VSum(int len, double v1[], int pV1Shft, boolean doAbs) {
		double d=(double)0.;
		if (doAbs)
			for (int i=0; i<len; i++)
				d = d + Math.abs(v1[pV1Shft+i]);
		else
			for (int i=0; i<len; i++)
				d = d + v1[pV1Shft+i];
		return d;
	}

	public static void VVMul(int len, double v1[], int pV1Shft, double v2[], int pV2Shft, double v3[], int pV3Shft) {
		for (int i = 0; i<len; i++)
			v3[pV3Shft+i] = v1[pV1Shft+i] * v2[pV2Shft+i];
		return;
	}

	public static void VectClear(int len, double v[], int pVShft) {
		for (int i = 0; i<len; i++)
			v[pVShft+i] = 0.;
	}

	public static void VectCopy(double v1[], double v2[]) {
		int len = Math.min(v1.length, v2.length);
		int pV1Shft = 0;
		int pV2Shft = 0;
		VectCopy(len, v1, pV1Shft, v2, pV2Shft);
		return;
	}

	/**
	 * When source and target are the same array, the overlap-aware in-array copy is used.
	 */
	public static void VectCopy(int len, double v1[], int pV1Shft, double v2[], int pV2Shft) {
		if (v1 == v2) {
			VectCopy(len, v1, pV1Shft, pV2Shft);
			return;
		}
		for (int i = 0; i<len; i++)
			v2[pV2Shft+i] = v1[pV1Shft+i];
	}

	public static double[] VectCopy(double v1[]) {
		return VectCopy(v1.length, v1, 0);
	}

	public static double[] VectCopy(int len, double v1[], int pV1Shft) {
		double v2[] = new double[len];
		int pV2Shft = 0;
		for (int i = 0; i<len; i++)
			v2[pV2Shft+i] = v1[pV1Shft+i];
		return v2;
	}

	/**
	 * Moving to a lower offset copies forward and moving to a higher offset copies backward, so
	 * each source value is read before it is overwritten. Shifting {1,2,3} up by one copies 3
	 * first.
	 */
	public static void VectCopy(int len, double v[], int pV1Shft, int pV2Shft) {
		if (pV1Shft == pV2Shft)
			return;
		if (pV1Shft > pV2Shft)
			for (int i = 0; i<len; i++)
				v[pV2Shft+i] = v[pV1Shft+i];
		else
			for (int i = len-1; i>=0; i--)
				v[pV2Shft+i] = v[pV1Shft+i];
	}

	/**
	 * Starts from the first component, so len must be at least 1. With Absolute set, magnitudes
	 * are compared.
	 */
	public static double VectMaxComponent(int len, double v1[], int pV1Shft, boolean Absolute) {
		double maxValue = v1[pV1Shft];
		double value=0.;
		if (Absolute) maxValue = Math.abs(v1[pV1Shft]);
		for (int i=1; i<len; i++) {
			if (Absolute)
				value=Math.abs(v1[pV1Shft+i]);
			else
				value=v1[pV1Shft+i];
			maxValue = Math.max(maxValue, value);
		}
		return(maxValue);
	}

	public static double VectMinComponent(int len, double v1[], int pV1Shft, boolean Absolute) {
		double minValue = v1[pV1Shft];
		double value=0.;
		if (Absolute) minValue = Math.abs(v1[pV1Shft]);
		for (int i=1; i<len; i++) {
			if (Absolute)
				value=Math.abs(v1[pV1Shft+i]);
			else
				value=v1[pV1Shft+i];
			minValue = Math.min(minValue, value);
		}
		return(minValue);
	}

	/**
	 * Returns 0 for len below 1. On ties the first index is kept, since the comparison is strict.
	 */
	public static int VectMaxIndex(int len, double v1[], int pV1Shft, boolean Absolute) {
		if (len<1) return 0;
		double maxValue = v1[pV1Shft];
		double value = 0.;
		int iMax = 0;
		if (Absolute) maxValue = Math.abs(v1[pV1Shft]);
		for (int i=1; i<len; i++) {
			if (Absolute)
				value=Math.abs(v1[pV1Shft+i]);
			else
				value=v1[pV1Shft+i];
			if (maxValue<value) {
				iMax = i;
				maxValue = value;
			}
		}
		return(iMax);
	}

	public static int VectMinIndex(int len, double v1[], int pV1Shft, boolean Absolute) {
		if (len<1) return 0;
		double minValue = v1[pV1Shft];
		double value = 0.;
		int iMin = 0;
		if (Absolute) minValue = Math.abs(v1[pV1Shft]);
		for (int i=1; i<len; i++) {
			if (Absolute)
				value=Math.abs(v1[pV1Shft+i]);
			else
				value=v1[pV1Shft+i];
			if (minValue>value) {
				iMin = i;
				minValue = value;
			}
		}
		return(iMin);
	}

	/**
	 * Scales row i1 of m1 into row i2 of m2, using the dense row layout and m1's column count.
	 */
	public static void VectScale(Matrix m1, int i1, double Sc, Matrix m2, int i2) {
		VectScale(m1.nCols, m1.aVec, m1.pShft+i1*m1.nCols, Sc, m2.aVec, m2.pShft+i2*m2.nCols);
	}

	public static double[] VectScale(int len, double v1[], int pV1Shft, double Sc) {
		double v2[] = new double[len];
		VectScale(len, v1, pV1Shft, Sc, v2, 0);
		return v2;
	}

	public static double [] VectScale(int len, double v1[], int pV1Shft, double Sc, double v2[], int pV2Shft) {
		for (int i = 0; i<len; i++)
			v2[pV2Shft+i] = Sc * v1[pV1Shft+i];
		return v2;
	}

	public static double [] VectAdd(int len, double v1[], int pV1Shft, double v2[], int pV2Shft, double v3[], int pV3Shft) {
		for (int i = 0; i<len; i++)
			v3[pV3Shft+i] = v1[pV1Shft+i] + v2[pV2Shft+i];
		return v3;
	}

	//NOTE: do not use vectors with different length
	public static double [] VectSubstract(double v1[], double v2[]) {
		int len = Math.max(v1.length, v2.length);
		double v3[] = new double[len];
		if (v1.length >= v2.length)
		{
			VectSubstract(v2.length, v1, 0, v2, 0, v3, 0);
		}
		else
		{
			// v3 is still all zeros here, so this stores -v2 over the full length and the next
			// line adds v1's shorter part: v1 {1} and v2 {2,3} give {-1,-3}.
			VectSubstract(len, v3, 0, v2, 0, v3, 0);
			VectAdd(v1.length, v1, 0, v3, 0, v3, 0);
		}
		return v3;
	}

	//NOTE: do not use vectors with different length
	public static void VectSubstract(double v1[], double v2[], double v3[]) {
		int len = Math.min(v1.length, v2.length);
		VectSubstract(len, v1, 0, v2, 0, v3, 0);
	}

	public static double [] VectSubstract(int len, double v1[], int pV1Shft, double v2[], int pV2Shft) {
		return VectSubstract(len, v1, pV1Shft, v2, pV2Shft, null, 0);
	}

	public static double [] VectSubstract(int len, double v1[], int pV1Shft, double v2[], int pV2Shft, double v3[], int pV3Shft) {
		if (v3==null) {
			v3=new double[len];
			pV3Shft = 0;
		}
		for (int i = 0; i<len; i++)
			v3[pV3Shft+i] = v1[pV1Shft+i] - v2[pV2Shft+i];
		return v3;
	}

 	public static void VectPrint(String Message, int len, double w[], int wShft) {
		System.err.println(Message);
			for (int j=0; j<len; j++) {
				System.err.print(formatNumber(8,4,w[wShft+j]));
			}
		System.err.println();
	}

	/**
	 * v3 = v1 + Sc*v2 over the common length. The tail comes from the longer input, copied from v1
	 * or scaled from v2. Example: v1 {1,2,3}, Sc 2 and v2 {1} give {3,2,3}.
	 */
	public static double [] VectScaleAndAdd(double v1[], double Sc, double v2[], double v3[]) {
		int len = Math.max(v1.length, v2.length);
		if (v3==null) v3 = new double[len];
		int minLen = Math.min(v1.length, v2.length);
		v3 = VectScaleAndAdd(minLen, v1, 0, Sc, v2, 0, v3, 0);
		if (minLen != len) {
			double [] v = null;
			if (v1.length > v2.length) 
				VectCopy(len-minLen, v1, minLen, v3, minLen);
			else
				v3 = VectScale(len-minLen, v2, minLen, Sc, v3, minLen);
		}
		return v3;
	}

	public static double [] VectScaleAndAdd(int len, double v1[], int pV1Shft, double Sc, double v2[], int pV2Shft, double v3[], int pV3Shft) {
		if (v3==null) v3 = new double[len];
		for (int i = 0; i<len; i++)
			v3[pV3Shft+i] = v1[pV1Shft+i] + Sc * v2[pV2Shft+i];
		return v3;
	}

	// Assume that vectors are over orthonormal basises!!!!!
	public static void mMMultiply(Matrix a, Matrix b, Matrix c) {						// calculate matrix by matrix multiplication

		int nRows = a.nRows;
		int nCols = b.nCols;
		double w[] = new double[a.nCols];

		// A diagonal a only scales rows: row i of c is a(i,i) times row i of b.
		if (  (a.mType.get(Matrix.DIAG_M) )
			&&(a.mType.get(Matrix.FULL_M) ) ) { 			// for diagonal matrix

			for (int i=0; i<a.nCols; i++) {
				int bRowIndex = b.pShft+b.rowIndex(i);
				int cRowIndex = c.pShft+c.rowIndex(i);
				VectScale(b.nCols, b.aVec, bRowIndex, a.getElement(i,i),
					c.aVec, cRowIndex);								// multiply a(i,i) by row i
			}
		}
		else if (!c.mType.get(Matrix.U_TRIA) &&
				 !c.mType.get(Matrix.L_TRIA)) { // general case, maybe not optimal for triangular matrices

			// A dense c is filled one column at a time: column i of b is fetched once and dotted
			// with every row of a, read as a dense row.
			for (int i=0; i<nCols; i++) {

				b.getCol(i, w, 0);
				for (int j=0; j<nRows; j++) {
					int aIndex = a.pShft+j*a.nCols;
					c.aVec[c.pShft+j*c.nCols+i] = VDot(a.nCols, a.aVec, aIndex,		// calculate scalar product
						w, 0);
				}
			}
		}
		else if (c.mType.get(Matrix.U_TRIA) ||
				 c.mType.get(Matrix.L_TRIA)) {	// calculate only left or upper part
			double wa[] = new double[a.nCols];
			c.mType.set(Matrix.SYMM_M);
			for (int i=0; i<nCols; i++) {				// loop over all diff. columns

				b.getCol(i, w, 0);
				for (int j=0; j<=i; j++) {
					a.getRow(j, wa, 0);
					int aIndex = a.pShft+i*a.nCols;
					c.setElement(j, i, VDot(b.nRows, a.aVec, aIndex,		// calculate scalar product
						w, 0));
				}
			}
		}
	}

	/**
	 * c is allocated with the given type bits from workingSpace, so its storage may be a slice of
	 * the shared pool.
	 */
	public static Matrix mMMultiply(Matrix a, Matrix b, BitSet mType) {

		int nRows = a.nRows;
		int nCols = b.nCols;
		Matrix c =new Matrix(nRows, nCols, mType);
		mMMultiply(a, b, c);
		return c;
	}

	public static Matrix mMMultiply(Matrix a, Matrix b) {

		BitSet mType = new BitSet(Matrix.lType);
		if ( (a.mType.get(Matrix.FULL_M)) ||
			 (b.mType.get(Matrix.FULL_M)) ) {
			mType.set(Matrix.FULL_M);
		}
		return mMMultiply(a, b, mType);
	}

	public static Matrix mtMMultiply(Matrix a_tr, Matrix b) {
		BitSet mType = new BitSet(Matrix.lType);
		return mtMMultiply(a_tr, b, mType);
	}

	public static Matrix mtMMultiply(Matrix a_tr, Matrix b, BitSet mType) {

		int nRows = a_tr.nCols;
		int nCols = b.nCols;
		Matrix c =new Matrix(nRows, nCols, mType);
		if(a_tr.mType.get(Matrix.FULL_M) ||
		   b.mType.get(Matrix.FULL_M)) {
			c.mType.set(Matrix.FULL_M);
		}
		mtMMultiply(a_tr, b, c);
		return c;
	}

	/**
	 * c = a_tr^T b: entry (i,j) is the dot product of column i of a_tr and column j of b. For a_tr
	 * 3x2 and b 3x4 the result is 2x4. Columns come from getCol, so packed and diagonal inputs are
	 * read through their own layouts.
	 */
	public static void mtMMultiply(Matrix a_tr, Matrix b, Matrix c) {

		int nRows = a_tr.nCols;
		int nCols = b.nCols;

		if (!c.mType.get(Matrix.U_TRIA) &&
			!c.mType.get(Matrix.L_TRIA)) {					// general case, maybe not optimal for triangular matrices
			double aCol[] = new double[a_tr.nRows];
			double bCol[] = new double[b.nRows];
			for (int i=0; i<nRows; i++) {				// loop over all different rows

				a_tr.getCol(i, aCol, 0);
				for (int j=0; j<nCols; j++) {
					b.getCol(j, bCol, 0);
					c.aVec[c.pShft+i*c.nCols+j] = 	VDot(aCol, bCol);
				}
			}
		}
		else if (c.mType.get(Matrix.U_TRIA) ||
				 c.mType.get(Matrix.L_TRIA)) { // calculate only left or upper part
			double aCol[] = new double[a_tr.nRows];
			double bCol[] = new double[b.nRows];
			// For a triangular c, only entries with j not above i are computed. Marking c
			// symmetric makes the upper half read from the same slots.
			c.mType.set(Matrix.SYMM_M);

			for (int i=0; i<nRows; i++) {
				a_tr.getCol(i, aCol, 0);
				for (int j=0; j<=i; j++) {
					b.getCol(j, bCol, 0);
					c.setElement(i, j, VDot(aCol, bCol));
				}
			}
		} else 
			return;
	}

	public static Matrix mMtMultiply(Matrix a, Matrix b_tr, BitSet mType) {

		int nRows = a.nRows;
		int nCols = b_tr.nRows;
		Matrix c =new Matrix(nRows, nCols, mType);
		if(a.mType.get(Matrix.FULL_M) ||
		   b_tr.mType.get(Matrix.FULL_M)) {
			c.mType.set(Matrix.FULL_M);
		}
		mMtMultiply(a, b_tr, c);
		return c;
	}

	public static Matrix mMtMultiply(Matrix a, Matrix b_tr) {					// calculate matrix by matrix multiplication

		BitSet mType = new BitSet(Matrix.lType);
		if ( (a.mType.get(Matrix.FULL_M)) ||
			 (b_tr.mType.get(Matrix.FULL_M)) ) {
			mType.set(Matrix.FULL_M);
		}
		return mMtMultiply(a, b_tr, mType);
	}

	/**
	 * c = a b_tr^T: entry (i,j) is the dot product of row i of a and row j of b_tr.
	 * matrixDiagonalize uses it to form m m^T as a packed lower triangle.
	 */
	public static void mMtMultiply(Matrix a, Matrix b_tr, Matrix c) {

		int nRows = a.nRows;
		int nCols = b_tr.nRows;

		if (!c.mType.get(Matrix.U_TRIA) &&
			!c.mType.get(Matrix.L_TRIA)) {					// general case, maybe not optimal for triangular matrices

			for (int i=0; i<nRows; i++) {				// loop over all diff. rows

				for (int j=0; j<nCols; j++) {
					c.aVec[c.pShft+i*c.nCols+j] = VDot(a, i, b_tr, j);
				}
			}
		} else if (c.mType.get(Matrix.U_TRIA) ||
				 c.mType.get(Matrix.L_TRIA)) { // calculate only left or upper part
			c.mType.set(Matrix.SYMM_M);
			for (int i=0; i<nRows; i++) {				// loop over all diff. rows

				for (int j=0; j<=i; j++) {
					c.setElement(i, j, VDot(a, i, b_tr, j));	// calculate scalar product
				}
			}
		} else 
			return;
	}

	/**
	 * c = a^T b^T: entry (i,j) is column i of a dotted with row j of b, with the row read in dense
	 * layout.
	 */
	public static void mtMtMultiply(Matrix a, Matrix b, Matrix c) {

		int nRows = a.nCols;
		int nCols = b.nRows;
		double w[] = new double[a.nRows];

		if (!c.mType.get(Matrix.U_TRIA) &&
			!c.mType.get(Matrix.L_TRIA)) {					// general case, maybe not optimal for triangular matrices

			for (int i=0; i<nRows; i++) {				// loop over all diff. rows

				a.getCol(i, w, 0);
				for (int j=0; j<nCols; j++) {
					int bIndex = b.pShft+j*b.nCols;
					c.aVec[c.pShft+i*c.nCols+j] = VDot(a.nRows, b.aVec, bIndex,		// calculate scalar product
						w, 0);
				}
			}
		}
		else if (c.mType.get(Matrix.U_TRIA) ||
				 c.mType.get(Matrix.L_TRIA)) {	// calculate only left or upper part
			c.mType.set(Matrix.SYMM_M);
			for (int i=0; i<nRows; i++) {				// loop over all diff. rows

				a.getCol(i, w, 0);
				for (int j=0; j<=i; j++) {
					int bIndex = b.pShft+j*b.nCols;
					c.setElement(i, j, VDot(a.nRows, b.aVec, bIndex,		// calculate scalar product
						w, 0));
				}
			}
		}
	}

	public static Matrix mtMtMultiply(Matrix a, Matrix b, BitSet mType) {

		int nRows = a.nCols;
		int nCols = b.nRows;
		Matrix c =new Matrix(nRows, nCols, mType);
		mtMtMultiply(a, b, c);
		return c;
	}

	public static Matrix mtMtMultiply(Matrix a, Matrix b) {

		BitSet mType = new BitSet(Matrix.lType);
		if ( (a.mType.get(Matrix.FULL_M)) ||
			 (b.mType.get(Matrix.FULL_M)) ) {
			mType.set(Matrix.FULL_M);
		}
		return mtMtMultiply(a, b, mType);
	}

	// Assume that vectors are over orthonormal basises!!!!!
	public static double[] mVMultiply(Matrix	a,					// Calculate matrix by vector multiplication
										double vVec[], int vLen, int vPShift,
										double wVec[], int wPShift) {

		// The result length is a's row count. Only the first min(nCols, vLen) input components
		// enter the diagonal and dense products.
		int wLen = (int) a.nRows;

		int Len = Math.min((int) a.nCols, vLen);

		// For a diagonal matrix, w is the elementwise product of the stored diagonal and v.
		if ( (a.mType.get(Matrix.DIAG_M) ) ) 			// for diagonal matrix
			VVMul(Len, a.aVec, a.pShft, vVec, vPShift, wVec, wPShift);
		else if ( (a.mType.get(Matrix.L_TRIA) ) && 		// for symmetric matrix
			 (a.mType.get(Matrix.SYMM_M) ) ) { 			// stored as packed lower triangle
			int n = (int) Math.min(a.nCols, wLen);
			VectClear(wLen, wVec, wPShift);
			int ij = 0;
			// Walks the packed triangle once, and each off-diagonal value contributes to both
			// output rows it touches. For 2x2 storage {a00,a10,a11}: w0 = a00 v0 + a10 v1 and w1 =
			// a10 v0 + a11 v1.
			for (int ii=0; ii<n; ii++) {
				for (int jj=0; jj<ii; jj++) {
					double a_ij = (double) a.aVec[a.pShft + ij];
					wVec[wPShift+ii] = wVec[wPShift+ii] + vVec[jj] * a_ij;
					wVec[wPShift+jj] = wVec[wPShift+jj] + vVec[ii] * a_ij;
					ij++;
				}
				double a_ij = (double) a.aVec[a.pShft + ij];
				wVec[wPShift+ii] = wVec[wPShift+ii] + vVec[ii] * a_ij;
				ij++;
			}
		}
		else {										// And the rest
			// The remaining layouts go row by row: triangular ones through getElement over the
			// columns that can be nonzero, dense ones as one dot product with the row.
			double d = (double)0.;
			for (int i=0; i<wLen; i++) {				// loop over all different rows
				d = (double)0.;
				if (a.mType.get(Matrix.FULL_M)) {
					if ((a.mType.get(Matrix.L_TRIA)) ||
						(a.mType.get(Matrix.U_TRIA)) ) {
						int kStart = 0;
						int kEnd = a.nCols;
						if (!a.mType.get(Matrix.SYMM_M)) {
							if (a.mType.get(Matrix.U_TRIA)) {
								kStart = i;
							}
							else {
								kEnd = i+1;
							}
						}
						for (int k=kStart; k<kEnd; k++)
							d = d + a.getElement(i, k)*vVec[vPShift+k];
					} else {
						d = VDot(Len, a.aVec, a.pShft+i*a.nCols, vVec, vPShift);
					}
				}
				wVec[i] = d;
			}
		}

		return wVec;
	}

	public static double[] mVMultiply(Matrix	a, double vVec[], int vPShift) {

		int wLen = (int) a.nRows;

		double wVec[] = new double[wLen];

		int vLen = (int) a.nCols;

		return mVMultiply(a, vVec, vLen, vPShift, wVec, 0);
	}

	public static double[] mVMultiply(Matrix	a, double vVec[], int vPShift, double wVec[], int wPShift) {

		int vLen = (int) a.nCols;

		return mVMultiply(a, vVec, vLen, vPShift, wVec, wPShift);
	}

 	/**
 	 * Components whose divisor has magnitude 1e-8 or less are skipped, so v3 keeps its previous
 	 * value there; when v3 is v1, that is the undivided numerator.
 	 */
 	public static double[] vectVectDivide(int len,
							double v1[], int v1Shft,
							double v2[], int v2Shft,
							double v3[], int v3Shft) {							// divide v1 by v2 component-wise, skipping near-zero divisors

		if (v3 == null) {
			v3 = new double[len];
			v3Shft = 0;
		}
		for (int i=0; i<len; i++) {
			if ( Math.abs(v2[v2Shft+i]) > 1e-8 )
				v3[v3Shft+i] = v1[v1Shft+i]/v2[v2Shft+i];
		}
		return v3;
	}

	public static double[] miVMultiply(Matrix	a, double vVec[], int vPShift) {

		int wLen = (int) a.nCols;

		double wVec[] = new double[wLen];

		return miVMultiply(a, vVec, vPShift, wVec, 0);
	}

	/**
	 * Applies the inverse without forming it, as aREV^T diag(1/λ) aLEV v, the same product
	 * getInverse builds. v is projected onto the left eigenvector rows, the first nRank components
	 * are divided by the eigenvalues, and the result is expanded over the right eigenvector rows.
	 */
	public static double[] miVMultiply(Matrix	a, double vVec[], int vPShift, double wVec[], int wPShift) {

		if (!a.mType.get(Matrix.HAVE_D))
			a.Diagonalize();
		double w[] = mVMultiply(a.aLEV, vVec, vPShift);				// Calculate matrix inverse by vector multiplication
		w = vectVectDivide(a.nRank, w, 0, a.aEVa.aVec, a.aEVa.pShft, w, 0);
		return mtVMultiply(a.aREV, w, 0, wVec, wPShift);
	}

	public static double[] mitVMultiply(Matrix	a, double vVec[], int vPShift) {

		int wLen = (int) a.nRows;

		double wVec[] = new double[wLen];

		return mitVMultiply(a, vVec, vPShift, wVec, 0);
	}

	/**
	 * The transposed inverse, aLEV^T diag(1/λ) aREV v, with the roles of the two eigenvector sets
	 * swapped.
	 */
	public static double[] mitVMultiply(Matrix	a, double vVec[], int vPShift, double wVec[], int wPShift) {

		if (!a.mType.get(Matrix.HAVE_D))
			a.Diagonalize();

		double w[] = mVMultiply(a.aREV, vVec, vPShift);
		w = vectVectDivide(a.nRank, w, 0, a.aEVa.aVec, a.aEVa.pShft, w, 0);
		return mtVMultiply(a.aLEV, w, 0, wVec, wPShift);
	}

	public static double[] mVMultiply(Matrix	a, double vVec[]) {

	//	vLen MUST be a.nCols.

		return mVMultiply(a, vVec, 0);
	}

	public static double[] mtVMultiply(Matrix	a, double vVec[], int vPShift) {

	//	vLen MUST be a.nRows.

		double wVec[] = null;
		wVec = mtVMultiply(a, vVec, vPShift, wVec, 0);
		return wVec;
	}

	/**
	 * a^T v is formed as the combination of a's rows, with the entries of v as coefficients; rows
	 * are read as contiguous blocks of nCols values.
	 */
	public static double[] mtVMultiply(Matrix	a, double vVec[], int vPShift, double wVec[], int wPShift) {

	//	vLen MUST be a.nRows.

		int wLen = a.nCols;
		int nVec = a.nRows;

		return VLinComb(wLen, vVec, vPShift, nVec, a.aVec, a.pShft, wVec, wPShift);
	}

	/**
	 * The copy gets a clone of the type bits and fresh storage, then the data through cpMatrix.
	 */
	public static Matrix cpMatrix(Matrix a) {
		Matrix b = new Matrix(a.nRows, a.nCols, a.mType);
		cpMatrix(a, b);
		return(b);
	}

	/**
	 * Requires equal stored lengths and ends the process with status -1 otherwise. The raw storage
	 * is copied as one block, so both matrices should share a layout. Eigen data and metric
	 * storage follow when present.
	 */
	public static void cpMatrix(Matrix a, Matrix b) {					// copy all data to b

		if (a.aLen == b.aLen) {
			VectCopy(a.aLen, a.aVec, a.pShft, b.aVec, b.pShft);
			if (a.mType.get(Matrix.HAVE_D)) {
				int shft = 0;
				if (b.aEVa != null)
					shft = b.aEVa.pShft;
				VectCopy(a.aEVa.aLen, a.aEVa.aVec, a.aEVa.pShft, b.aEVa.aVec, shft);
				if (b.aLEV != null)
					shft = b.aLEV.pShft;
				VectCopy(a.aLEV.aLen, a.aLEV.aVec, a.aLEV.pShft, b.aLEV.aVec, shft);
				if (b.aLEV != null)
					shft = b.aREV.pShft;
				VectCopy(a.aREV.aLen, a.aREV.aVec, a.aREV.pShft, b.aREV.aVec, shft);
			}
			if (a.aMtr != null) {
				int shft = 0;
				if (b.aMtr != null)
					shft = b.aMtr.pShft;
				VectCopy(a.aMtr.aLen, a.aMtr.aVec, a.aMtr.pShft, b.aMtr.aVec, shft);
			}
		}
		else {
			System.err.println("Length mismatch in cpMatrix");
			System.exit(-1);
		}
		return;
	}

	public static double[][] cpMatrixDB(Matrix a) {							// copy to Double[][]
		double b[][] = new double[a.nRows][a.nCols];
		cpMatrix(a, b);
		return(b);
	}

	/**
	 * Expands any layout to a full 2-D array through getElement. Size mismatches are only reported
	 * on standard error, not corrected.
	 */
	public static void cpMatrix(Matrix a, double b[][]) {							// copy to Double[][]

		if (a.nRows != b.length)
			System.err.println("Row count mismatch in cpMatrix");
		for (int i=0; i<a.nRows; i++) {
			if (a.nCols != b[i].length)
				System.err.println("Row length mismatch in cpMatrix");
			for (int j=0; j<a.nCols; j++) {
				b[i][j] = a.getElement(i, j);
			}
		}
	}

	/**
	 * Cyclic Jacobi eigensolver run entirely in the constructor, keeping its working copy a,
	 * eigenvalue matrix d, rotation matrix v and rotation count nrot as fields. It installs d and
	 * v as the matrix's aEVa and aLEV, or writes into those when they exist. Here v is rotated
	 * column by column.
	 */
	public static class JacobiTransformation {
	
		public double[][] a;
		public Matrix d;
		public Matrix v;
		public int n;
		public int nrot;
	
		/**
		 * Convergence limit on the absolute sum of the strictly upper off-diagonal entries.
		 */
		final static double JACOBI_EPS = 1.e-5;

		/**
		 * A non-square matrix returns at once, leaving every field unset.
		 */
		public JacobiTransformation(Matrix m) {
		
			if (m.nCols != m.nRows)
				return;
		
			this.n=m.nCols;
			a=JLinAlg.cpMatrixDB(m);
			double b[] = new double[n];
			double z[] = new double[n];
			int ip, i;
			if (m.aLEV == null) {
				this.v = new Matrix(n,n);
				this.v.mType.set(Matrix.UNIT_M);
				m.aLEV = this.v;
			}
			else
				this.v = m.aLEV;

			for (ip=0;ip<n;ip++) {
				this.v.setElement(ip,ip,1.);
			}

			if (m.aEVa == null) {
				BitSet mType = new BitSet(Matrix.lType);
				mType.set(Matrix.DIAG_M);
				this.d = new Matrix(n,n, mType);
				m.aEVa = this.d;
			}
			else
				this.d = m.aEVa;
			for (ip=0;ip<n;ip++) {
				b[ip]=this.a[ip][ip];
				this.d.setElement(ip,ip,b[ip]);
			}
			// At most 50 sweeps. If the off-diagonal sum is still above JACOBI_EPS after them, the
			// current values stay as the result without any signal.
			for (i=1;i<=50;i++) {
				double sm=0.;
				for (ip=0;ip<n-1;ip++) {
					for (int iq=ip+1;iq<n;iq++)
						sm += Math.abs(this.a[ip][iq]);
				}
				if (Math.abs(sm) < JACOBI_EPS)
					return;
				double tresh;
				// In the first three sweeps only entries above 0.2*sum/n² are rotated, so early
				// rotations go to the large entries; later sweeps rotate every nonzero one.
				if (i < 4)
					tresh=0.2*sm/(n*n);
				else
					tresh=0.;
				for (ip=0;ip<n-1;ip++) {
					for (int iq=ip+1;iq<n;iq++) {
						double g=100.0*Math.abs(this.a[ip][iq]);
						double d_ip=this.d.getElement(ip,ip);
						double d_iq=this.d.getElement(iq,iq);
						double t, h;
						// After four sweeps, an entry negligible next to both diagonal values,
						// even at 100 times its size, is simply set to zero.
						if (i > 4 && (Math.abs(d_ip)+g) == Math.abs(d_ip)
								&& (Math.abs(d_iq)+g) == Math.abs(d_iq))
							this.a[ip][iq]=0.0;
						else if (Math.abs(this.a[ip][iq]) > tresh) {
							h=d_iq-d_ip;
							if ((Math.abs(h)+g) == Math.abs(h))
								t=(this.a[ip][iq])/h;
							else {
								double theta=0.5*h/(this.a[ip][iq]);
								t=1.0/(Math.abs(theta)+Math.sqrt(1.0+theta*theta));
								if (theta < 0.0) t = -t;
							}
							// t is the tangent of the rotation angle, taken as the smaller root so
							// the rotation stays within 45 degrees. c and s are its cosine and
							// sine, and tau = s/(1+c) drives the update in rotate.
							double c=1.0/Math.sqrt(1+t*t);
							double s=t*c;
							double tau=s/(1.0+c);
							h=t*this.a[ip][iq];
							// Diagonal shifts accumulate in z and are folded into b at the end of
							// each sweep, while d carries the running values; this limits rounding
							// drift within a sweep.
							z[ip] -= h;
							z[iq] += h;
							this.d.setElement(ip,ip,d_ip-h);
							this.d.setElement(iq,iq,d_iq+h);
							this.a[ip][iq]=0.0;
							int j;
							for (j=0;j<ip;j++) this.rotate(this.a,j,ip,j,iq,tau,s);
							for (j=ip+1;j<iq;j++) this.rotate(this.a,ip,j,j,iq,tau,s);
							for (j=iq+1;j<n;j++) this.rotate(this.a,ip,j,iq,j,tau,s);
							for (j=0;j<n;j++) this.rotate(this.v,j,ip,j,iq,tau,s);
							++this.nrot;
						}
					}
				}
				for (ip=0;ip<n;ip++) {
					b[ip] += z[ip];
					this.d.setElement(ip,ip,b[ip]);
					z[ip]=0.0;
				}
			}
		}

		/**
		 * Applies one rotation to the pair a[i][j] and a[k][l], written with tau to reduce
		 * cancellation.
		 */
		void rotate(double[][] a, int i, int j, int k, int l,
							double tau, double s) {
			double g=a[i][j];
			double h=a[k][l];
			a[i][j]=g-s*(h+g*tau);
			a[k][l]=h+s*(g-h*tau);
		}

		void rotate(Matrix a, int i, int j, int k, int l,
							double tau, double s) {
			double g=a.aVec[a.pShft+i*a.nCols+j];
			double h=a.aVec[a.pShft+k*a.nCols+l];
			a.aVec[a.pShft+i*a.nCols+j]=g-s*(h+g*tau);
			a.aVec[a.pShft+k*a.nCols+l]=h+s*(g-h*tau);
		}
	}

	public static void SetRank(Matrix m) {										// Set singular subspace of the symmetric matrix to zero. Only for diagonalized matrices
 		SetRank(m, m.zeroLimit);
	}

	public static void SetRank(Matrix m, double zLimit) {								// Set singular subspace of the symmetric matrix to zero. Only for diagonalized matrices

		// Does nothing until a diagonalization has created aEVa.
		if (m.aEVa == null) return;
		int From=0, To=m.aEVa.nRows;
		// The eigenvalues are sorted ascending here, so those at or below zLimit in magnitude form
		// one block. From counts the large values before it, and To ends just after its last
		// member. With values {-5, 0, 2, 3}, From is 1 and To is 2, so only row 1 is removed.
		for (int i=0; i<m.aEVa.nRows; i++) {
			if (Math.abs(m.aEVa.getElement(i,i)) > zLimit) {
				if (i>=To) break;
				From++;
			}
			if (Math.abs(m.aEVa.getElement(i,i)) <= zLimit)
				To = i+1;
		}
		int nnRows = To-From;
		if (nnRows >0) {
			m.aEVa.removeRows(From, nnRows);
			if (m.aLEV != null)
				m.aLEV.removeRows(From, nnRows);
			// In the symmetric case aREV is aLEV, so the rows are removed only once.
			if ( (m.aREV != null) && (m.aREV != m.aLEV) )
				m.aREV.removeRows(From, nnRows);
		}
		// nRank becomes the count of kept eigenvalues, and the matrix's own threshold takes the
		// limit used here.
		m.nRank = m.aEVa.nRows;
		m.zeroLimit = zLimit;
		return;
	}

	public static void matrixDiagonalize(Matrix m, double small, double overlapLimit) {

//	Non-symmetric matrices are diagonalized through m*m^T.
//	IN: m			-	matrix to diagonalize
//	small			-	eigenvalues with abs(ev)<=small are thrown away
//	overlapLimit	-	if the cosine of the angle between a left and a right
//						eigenvector is not above it, the matrix is symmetrized
//						and diagonalized again. No test if overlapLimit < 0.

		if (m.mType.get(Matrix.HAVE_D))
			return;

		m.nRank = Math.min(m.nRows,m.nCols);

		boolean diagLoop = true;
		double ovl = 0.;
		while (diagLoop) {
			// Symmetric matrices go straight to Jacobi, and their left and right eigenvectors then
			// share one object.
			if (m.mType.get(Matrix.SYMM_M)) {
				JLinAlg.matrixJacobiDiagonalize(m);
				SortEigValVect(m);
				m.aREV = m.aLEV;
				JLinAlg.SetRank(m, small);
				diagLoop = false;
			} else {
				// Other matrices are diagonalized through m m^T, a symmetric packed triangle whose
				// eigenvalues are the squared singular values; its eigenvectors become the left
				// vectors of m.
				BitSet symmMType = new BitSet(Matrix.lType);
				symmMType.set(Matrix.L_TRIA);
				Matrix mMt = mMtMultiply(m, m, symmMType);
				JLinAlg.matrixJacobiDiagonalize(mMt);
				m.nRank = mMt.nRows;
				if (m.aLEV != null)
					JLinAlg.cpMatrix(mMt.aLEV, m.aLEV);
				else
					m.aLEV = JLinAlg.cpMatrix(mMt.aLEV);
				if (m.aEVa != null)
					JLinAlg.cpMatrix(mMt.aEVa, m.aEVa);
				else
					m.aEVa = JLinAlg.cpMatrix(mMt.aEVa);
				JLinAlg.SortEigValVect(m);
				JLinAlg.SetRank(m, small);
				// The right vectors are the left vector rows times m, scaled to unit length by
				// Unitary.
				if (m.aREV != null)
					JLinAlg.mMMultiply(m.aLEV,m,m.aREV);
				else
					m.aREV = JLinAlg.mMMultiply(m.aLEV,m);
				m.aREV.Unitary();
				diagLoop = false;
				// For square matrices, each eigenvalue becomes the square root of its magnitude,
				// signed by the overlap between its left and right vectors; a negative overlap
				// also flips the right vector. Example: m = [[2,0],[0,-3]] gives m m^T =
				// diag(4,9). Row e1 times m is (0,-3), normalized to (0,-1) with overlap -1, so it
				// flips to (0,1) and the value becomes -3.
				if (m.nRows == m.nCols) {
					for (int i=0;i<m.aLEV.nRows&&!diagLoop;i++) {
						double eVal = Math.sqrt(Math.abs(m.aEVa.getElement(i,i)));
						ovl = JLinAlg.VDot(m.aLEV,i,m.aREV,i);
						diagLoop = diagLoop || ( Math.abs(ovl) <= overlapLimit );
						if (ovl < (double)0.) {
							JLinAlg.VectScale(m.aREV,i,-1.,m.aREV,i);
							eVal = -eVal;
						}
						m.aEVa.setElement(i,i,eVal);
					}
				}
				else
					for (int j=0;j<m.aEVa.nRows;j++)
						m.aEVa.setElement(j,j,Math.sqrt(Math.abs(m.aEVa.getElement(j,j))));
				// An overlap at or below overlapLimit in magnitude makes m replace itself with its
				// averaged symmetric form and set SYMM_M, so the next pass takes the symmetric
				// branch. This changes m's own data.
				if (diagLoop) {
					m.Symmetrize(0);
					continue;
				}
				// The signs may have reordered the values, so they are sorted and trimmed again;
				// in the example above the order becomes -3, 2.
				JLinAlg.SortEigValVect(m);
				JLinAlg.SetRank(m, small);
			}
		}

		m.mType.set(Matrix.HAVE_D);
		// Final trim so that both eigenvector sets have exactly nRank rows.
		if ( (m.nRank != m.aREV.nRows)||(m.nRank != m.aLEV.nRows) ) {
			int realRank = Math.min(Math.min(m.aLEV.nRows,m.aREV.nRows),m.nRank);
			m.nRank = realRank;
			m.aLEV.nRows = realRank;
			m.aREV.nRows = realRank;
		}
		return;
	}

	/**
	 * Sortable adapter over eigenvalues. Comparisons read the diagonal of aEVa, and each swap also
	 * exchanges the matching rows of aLEV and aREV so every value stays with its vectors.
	 */
	static public class sortEigValVect implements Sortable {

		Matrix m = null;

		public sortEigValVect(Matrix pMatrix) {
			m = pMatrix;
			for (int i=0; i<m.aEVa.nRows; i++) {

			}
		}

		public boolean isGreater(int i, int j) {
			return (m.aEVa.getElement(i, i) > m.aEVa.getElement(j, j));
		}

		public void swap(int i, int j) {

			double xx = m.aEVa.getElement(i, i);
			m.aEVa.setElement(i, i, (m.aEVa.getElement(j, j)));
			m.aEVa.setElement(j, j, (double) xx);

			if (m.aLEV != null) {
				int vLen = m.aLEV.nCols;
				double [] tmpVec = new double[vLen];

				VectCopy(vLen, m.aLEV.aVec, m.aLEV.pShft+i*m.aLEV.nCols, tmpVec, 0);
				VectCopy(vLen, m.aLEV.aVec, m.aLEV.pShft+j*m.aLEV.nCols, m.aLEV.aVec, m.aLEV.pShft+i*m.aLEV.nCols);
				VectCopy(vLen, tmpVec, 0, m.aLEV.aVec, m.aLEV.pShft+j*m.aLEV.nCols);
			}

			if (m.aREV != null) {
				int vLen = m.aREV.nCols;
				double [] tmpVec = new double[vLen];

				VectCopy(vLen, m.aREV.aVec, m.aREV.pShft+i*m.aREV.nCols, tmpVec, 0);
				VectCopy(vLen, m.aREV.aVec, m.aREV.pShft+j*m.aREV.nCols, m.aREV.aVec, m.aREV.pShft+i*m.aREV.nCols);
				VectCopy(vLen, tmpVec, 0, m.aREV.aVec, m.aREV.pShft+j*m.aREV.nCols);
			}
		}
	}

	/**
	 * Sorts ascending by signed eigenvalue and reports a failed check on standard error.
	 */
	public static void SortEigValVect(Matrix m) {

		if ((m.aEVa != null) && (m.aEVa.nRows > 0))
			{
				sortEigValVect funcInterface = new sortEigValVect(m);
				quickSort(0, m.aEVa.nRows-1, funcInterface);
				if (!isSorted(0, m.aEVa.nRows-1, funcInterface)) 
					System.err.println("ERROR: SORT FAILED");
			}
	}

	/**
	 * The same cyclic Jacobi method as JacobiTransformation, as a static routine on m. Eigenvalues
	 * go into m.aEVa and rotations into m.aLEV, each created when missing. Non-square matrices are
	 * left untouched.
	 */
	public static void matrixJacobiDiagonalize(Matrix m) {

		double JACOBI_EPS = 1.e-5;
		int nrot = 0;

		if (m.nCols != m.nRows)
			return;
		int n=m.nCols;
		// Works on a full 2-D copy, so m's own storage is never rotated.
		double a[][]=JLinAlg.cpMatrixDB(m);
		double b[] = new double[n];
		double z[] = new double[n];
		Matrix v; int ip, i;
		if (m.aLEV == null) {
			v = new Matrix(n,n);
			v.mType.set(Matrix.UNIT_M);
			m.aLEV = v;
		}
		else
			v = m.aLEV;

		for (ip=0;ip<n;ip++) {
			v.setElement(ip,ip,1.);
		}

		Matrix d;
		if (m.aEVa == null) {
			BitSet mType = new BitSet(Matrix.lType);
			mType.set(Matrix.DIAG_M);
			d = new Matrix(n,n, mType);
			m.aEVa = d;
		}
		else
			d = m.aEVa;
		for (ip=0;ip<n;ip++) {
			b[ip]=a[ip][ip];
			d.setElement(ip,ip,b[ip]);
		}

		// Same schedule as in JacobiTransformation: up to 50 sweeps, a threshold in the first
		// three, and zeroing of negligible entries after four. For [[2,1],[1,2]]: the sum is 1,
		// the threshold 0.05, and h 0 gives t 1, so c = s = 1/√2 and the eigenvalues become 1 and
		// 3.
		for (i=1;i<=50;i++) {
			double sm=0.;
			for (ip=0;ip<n-1;ip++) {
				for (int iq=ip+1;iq<n;iq++)
					sm += Math.abs(a[ip][iq]);
			}
			if (Math.abs(sm) < JACOBI_EPS)
				return;
			double tresh;
			if (i < 4)
				tresh=0.2*sm/(n*n);
			else
				tresh=0.;
			for (ip=0;ip<n-1;ip++) {
				for (int iq=ip+1;iq<n;iq++) {
					double g=100.0*Math.abs(a[ip][iq]);
					double d_ip=d.getElement(ip,ip);
					double d_iq=d.getElement(iq,iq);
					double t, h;
					if (i > 4 && (Math.abs(d_ip)+g) == Math.abs(d_ip)
							&& (Math.abs(d_iq)+g) == Math.abs(d_iq))
						a[ip][iq]=0.0;
					else if (Math.abs(a[ip][iq]) > tresh) {
						h=d_iq-d_ip;
						if ((Math.abs(h)+g) == Math.abs(h))
							t=(a[ip][iq])/h;
						else {
							double theta=0.5*h/(a[ip][iq]);
							t=1.0/(Math.abs(theta)+Math.sqrt(1.0+theta*theta));
							if (theta < 0.0) t = -t;
						}
						double c=1.0/Math.sqrt(1+t*t);
						double s=t*c;
						double tau=s/(1.0+c);
						h=t*a[ip][iq];
						z[ip] -= h;
						z[iq] += h;
						d.setElement(ip,ip,d_ip-h);
						d.setElement(iq,iq,d_iq+h);
						a[ip][iq]=0.0;
						int j;
						for (j=0;j<ip;j++) JLinAlg.rotate(a,j,ip,j,iq,tau,s);
						for (j=ip+1;j<iq;j++) JLinAlg.rotate(a,ip,j,j,iq,tau,s);
						for (j=iq+1;j<n;j++) JLinAlg.rotate(a,ip,j,iq,j,tau,s);
						// Rotating rows ip and iq of v leaves the eigenvectors as rows of m.aLEV,
						// the form the sorting and multiplication code reads.
						for (j=0;j<n;j++) JLinAlg.rotate(v,ip,j,iq,j,tau,s);
						++nrot;
					}
				}
			}
			for (ip=0;ip<n;ip++) {
				b[ip] += z[ip];
				d.setElement(ip,ip,b[ip]);
				z[ip]=0.0;
			}
		}
	}

 	static void rotate(double[][] a, int i, int j, int k, int l,
						double tau, double s) {
		double g=a[i][j];
		double h=a[k][l];
		a[i][j]=g-s*(h+g*tau);
		a[k][l]=h+s*(g-h*tau);
	}

	/**
	 * Same rotation on a Matrix in dense layout.
	 */
	static void rotate(Matrix a, int i, int j, int k, int l,
						double tau, double s) {
		double g=a.aVec[a.pShft+i*a.nCols+j];
		double h=a.aVec[a.pShft+k*a.nCols+l];
		a.aVec[a.pShft+i*a.nCols+j]=g-s*(h+g*tau);
		a.aVec[a.pShft+k*a.nCols+l]=h+s*(g-h*tau);
	}

	static double[] OuterProduct3D(double v1[], int p1, double v2[], int p2) {
		return(OuterProduct3D(v1, p1, v2, p2, null, 0));
	}

	/**
	 * Cross product of two 3-vectors. A null r gives a new array. An r that is one of the inputs
	 * at the same offset gets the result through a temporary, so no input component is overwritten
	 * before it is used. Example: (1,0,0)×(0,1,0) = (0,0,1).
	 */
	static double[] OuterProduct3D(double v1[], int p1, double v2[], int p2, double r[], int rp) {
		double v3[] = r;
		int p3 = rp;
		boolean doCopy = false;
		if ( (v3 == null) || (v3 == v1) && (p3 == p1) || (v3 == v2) && (p3 == p2) ) {
			doCopy = (v3 != null);
			v3 = new double[3];
			p3 = 0;
			if (!doCopy) {
				r = v3;
				rp = p3;
			}
		}
		v3[p3] = v1[p1+1]*v2[p2+2] - v1[p1+2]*v2[p2+1];
		v3[p3+1] =  v1[p1+2]*v2[p2] - v1[p1]*v2[p2+2];
		v3[p3+2] =  v1[p1]*v2[p2+1] - v1[p1+1]*v2[p2];
		if (doCopy) {
			VectCopy(3, v3, p3, r, rp);
			v3 = r;
			p3 = rp;
		}
		return(r);
	}

	// quickSorter in pure JAVA
	public static boolean isSorted(int From, int To, JLinAlg.Sortable data) {
		// Any adjacent pair whose first item is greater means the range is not sorted.
		for (int i=From;i<To;i++)
			if( data.isGreater(i,i+1) )
				return(false);
		return(true);
	}

	/**
	 * Hoare-style partition around the element at the middle index. Because swap moves elements,
	 * base follows the pivot whenever the pivot itself is swapped. Both halves are then sorted
	 * recursively. The result is ascending by isGreater, and From must not exceed To.
	 */
	public static void quickSort(int From, int To, JLinAlg.Sortable data) {
		int left=From, right=To;
		int base=(left+right)/2;
		for ( ; ; ) {
			while (data.isGreater(base,left)) left++;
			while (data.isGreater(right,base)) right--;
			if (left<=right) {
				if (left != right) {
					data.swap(left, right);
					if (base == left)
						base = right;
					else
						if (base == right)
							base = left;
				}
				left++;
				right--;
			}
			if (left>right) break;
		}
		if (From < right)
			quickSort(From, right, data);
		if (left < To)
			quickSort(left, To, data);
		return;
	}

	/**
	 * isGreater(i,j) says item i belongs after item j; swap exchanges the two items in the
	 * caller's storage.
	 */
	static public interface Sortable {
		public boolean isGreater(int i, int j);
		public void swap(int i, int j);
	}

	/**
	 * Formats x with DecimalFormat into a fixed width; NaN and the infinities get fixed strings.
	 * For l 8 and p 4 the pattern is "00.0000". 3.14159 gives " 03.1416", whose leading zero then
	 * turns into a space: "  3.1416". -2.5 gives "-02.5000", then "- 2.5000", and the sign then
	 * moves right to " -2.5000".
	 */
	public static String formatNumber(int l, int p, double x) {
		if(Double.isNaN(x))
			return " NaN ";
		if(x==Double.POSITIVE_INFINITY)
			return "+INF";
		if(x==Double.NEGATIVE_INFINITY)
			return "-INF";
		int sl=l-1;
		if(l<4) sl=3;
		char fs[]=new char[sl];
		for (int i=0; i<fs.length; i++) fs[i]='0';
		if(p<0)p=0;
		// p is clamped to 0..l-3, so the decimal point always lands inside the pattern.
		if(p>l-3)p=l-3;
		if(p!=0)fs[fs.length-p-1]='.';
		DecimalFormat myFormatter = new DecimalFormat(String.valueOf(fs));
		String out = ((x<0)?"":" ")+myFormatter.format(x);
		char outc[] = out.toCharArray();
		if (outc != null) {
			for (int i=1; i<outc.length-2 && outc[i]=='0' && outc[i+1]!='.'; i++)
				outc[i] = ' ';
			// Moves a minus sign rightward past the spaces that replaced leading zeros, so it sits
			// next to the first digit.
			for (int i=0; i<outc.length-1 && outc[i]=='-' && outc[i+1]==' '; ) {
				outc[i] = ' ';
				outc[++i] = '-';
			}
			out = String.valueOf(outc);
		}
		return out;
	}
}
