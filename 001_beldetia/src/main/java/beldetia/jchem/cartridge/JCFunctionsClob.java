package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.util.HTMLTools;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import sqlj.runtime.RuntimeContext;

/**
 * A class to overwrite some functions with some CLOB parameters.
 */
public class JCFunctionsClob {
    /**
     * Only static entry points are offered, so the class is never instantiated.
     */
    private JCFunctionsClob() {
    }

    /**
     * The CLOB overloads of doSearch read each CLOB argument into a String and delegate with a
     * final argument of true. A null CLOB reaches JFunctions as a null String.
     */
    public static String doSearch(CLOB query, String target, String options,
                                  String filter, String rid, String method, String idxSchema, String idxName,
                                  String idxPartition, String tblSchema, String tblName)
            throws Exception {
        return JFunctions.doSearch(clobToString(query), 
        		target, options, filter, rid, method, idxSchema,
                idxName, idxPartition, tblSchema, tblName, true);
    }

    public static String doSearch(String query, CLOB target, String options,
                                  String filter, String rid, String method, String idxSchema, String idxName,
                                  String idxPartition, String tblSchema, String tblName)
            throws Exception {
        return JFunctions.doSearch(query,
        		clobToString(target), options, filter, rid, method, idxSchema,
                idxName, idxPartition, tblSchema, tblName, true);
    }

    public static String doSearch(CLOB query, CLOB target, String options,
                                  String filter, String rid, String method, String idxSchema, String idxName,
                                  String idxPartition, String tblSchema, String tblName) throws Exception {
        return JFunctions.doSearch(clobToString(query), 
        		clobToString(target), options, filter, rid, method, idxSchema, idxName,
                idxPartition, tblSchema, tblName, true);
    }

    /**
     * The result goes into tempClob when one is given, otherwise into a new temporary CLOB. A null
     * result from JFunctions.evaluate yields null and creates nothing.
     */
    public static CLOB evaluate(CLOB target, String options, CLOB tempClob, String rid,
    							String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName)
            throws Exception {
        String products = JFunctions.evaluate(
        		clobToString(target), options, rid, idxSchema, idxName,
        		idxPartition, tblSchema, tblName, 2005);
        return stringToTmpClob(products, tempClob);
    }

    /**
     * @param target
     * @param options
     * @param rid
     * @param idxSchema
     * @param idxName
     * @param idxPartition
     * @param tblSchema
     * @param tblName
     * @return
     * @throws Exception
     */
    public static ARRAY evaluateArr(CLOB target, String options,
            String rid, String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName) throws Exception {

        Object[] objArr = JFunctions.evaluateObjArr(clobToString(target),
                options, rid, idxSchema, idxName, idxPartition, tblSchema,
                tblName, 2005);

        // The array type is looked up in the cartridge owner's schema, so CLOB_ARRAY must be
        // declared there. For example, owner OWNER gives the type name "OWNER.CLOB_ARRAY".
        String installSchema = DbContext.getCartOwnerSchema();
        return JFunctions.convertToARRAY(objArr, installSchema
                + ".CLOB_ARRAY");
    }

    public static String calcValue(CLOB query, String rid, String params,
    							   String method, String idxSchema, String idxName, String idxPartition,
    							   String tblSchema, String tblName) throws Exception {
        return JFunctions.calcValue(clobToString(query), rid, params, method,
                idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    public static void sendBatch(String method, CLOB batchStatement,
                                 String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName,
                                 String idxCol, String operatorString, long nScanCtx) throws Exception {
        
        JFunctions.sendBatch(method, clobToString(batchStatement), idxSchema, idxName,
                idxPartition, tblSchema, tblName, idxCol, operatorString,
                nScanCtx);
    }

    public static void sendBatch(String method, CLOB batchStatement,
                                 String idxSchema, String idxName, String idxPartition, String tblSchema, String tblName,
                                 String idxCol, String operatorString, CLOB molecule, long nScanCtx) throws Exception {
        
        // The molecule text is appended to the operator string after a ";". For example, "op" and
        // "CCO" give "op;CCO". A null molecule CLOB becomes the text "null" through string
        // concatenation.
        JFunctions.sendBatch(method, clobToString(batchStatement), idxSchema, idxName,
                idxPartition, tblSchema, tblName, idxCol, operatorString + ";"
                + clobToString(molecule), nScanCtx);
    }

    public static void getSimilarity(String method, CLOB batchStatement,
                                     String operatorString, String idxSchema, String idxName,
                                     String idxPartition, String tblSchema, String tblName, String idxCol,
                                     long nScanCtx) throws Exception {
        
        // The CLOB only carries the batch statement. The other arguments are passed unchanged.
        JcSimilarity.getSimilarity(method, clobToString(batchStatement), operatorString, idxSchema,
        		idxName, idxPartition, tblSchema, tblName, idxCol, nScanCtx);
    }

    public static String getSimilarityValue(String type, CLOB query,
                                            CLOB target, String rid, String idxSchema, String idxName,
                                            String idxPartition, String tblSchema, String tblName, String options)
            throws Exception {
    	
        return JcSimilarity.getSimilarityValue(type,
        		clobToString(query), clobToString(target), rid, idxSchema,
                idxName, idxPartition, tblSchema, tblName, options);
    }

    public static void insertMolIntoIndexTable(CLOB molStr,
                                               String idxSchema, String idxName, String idxPartition, String tblSchema,
                                               String tblName, String rid) throws Exception {
        JCartDml.insertMolIntoIndexTable(clobToString(molStr),
                idxSchema, idxName, idxPartition,
                tblSchema, tblName, rid);
    }

    public static void updateMolIndexTable(CLOB molStr,
                                           String idxSchema, String idxName, String idxPartition, String tblSchema,
                                           String tblName, String rid) throws Exception {
        JCartDml.updateMolIndexTable(clobToString(molStr),
                idxSchema, idxName, idxPartition, tblSchema, tblName, rid);
    }

    public static ARRAY insertMol(CLOB molStr, String tblName, String jcpName, String dupChk, String hod, String options) throws Exception {
        return JCartDml.insertMol(clobToString(molStr), tblName, jcpName, dupChk, hod, options);
    }

    public static int updateMol(CLOB molStr, String tblName, int molId, String jcpName, String options) throws Exception {
        int id = JCartDml.updateMol(clobToString(molStr), tblName, molId, jcpName, options);
        return id;
    }

    public static CLOB calcMolProp(CLOB molStr, String propName, String rid,
                                   String idxSchema, String idxName, String idxPartition, String tblSchema,
                                   String tblName) throws Exception {
        String prop = JFunctions.calcMolProp(clobToString(molStr), propName,
                rid, idxSchema, idxName, idxPartition, tblSchema, tblName);
        // Passing null makes stringToTmpClob allocate a new temporary CLOB on the jcSession
        // connection. A null property value returns null instead.
        return stringToTmpClob(prop, null);
    }

    public static CLOB calcMolPropFromRowid(String rid, String propName,
                                            String idxSchema, String idxName, String idxPartition, String tblSchema,
                                            String tblName) throws Exception {
        String prop = JFunctions.calcMolPropFromRowid(rid, propName, idxSchema,
            idxName, idxPartition, tblSchema, tblName);
        return stringToTmpClob(prop, null);
    }

    public static String getMolweight(CLOB molStr, String rid, String idxSchema,
                                      String idxName, String idxPartition, String tblSchema, String tblName)
            throws Exception {
        // Same call as calcMolProp with a fixed property name, but the result is returned as a
        // String rather than a CLOB.
        return JFunctions.calcMolProp(clobToString(molStr), "molweight", rid,
                idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    public static String getMolformula(CLOB molStr, String rid, String idxSchema,
                                       String idxName, String idxPartition, String tblSchema, String tblName)
            throws Exception {
        return JFunctions.calcMolProp(clobToString(molStr), "molformula", rid,
                idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    public static String getMolsByField(String method, String idxSchema,
                                        String idxName, String idxPartition, String tblSchema, String tblName,
                                        CLOB dictionary, int fieldId) throws Exception {
    	
        return JFunctions.getMolsByField(method, idxSchema, idxName, 
                idxPartition, tblSchema, tblName, clobToString(dictionary), fieldId);
    }

    
    /**
     * Molekula konverzio CLOB tipussal.
     * 
     * @param molStr
     * 			A konvertalando molekula objektum.
     * @param options
     * 			Konvertalasi format es opciok.
     * @param idxSchema
     * 			Index tabla scheme-nak neve.
     * @param idxName
     * 			Index neve.
     * @param idxPartition
     * 			NOT USED
     * @param tblSchema
     * 			Tabla scheme neve.
     * @param tblName
     * 			Tabla neve.
     * @param tmpLoc
     * 			CLOB tipusu, a konvertalt struktura ide kerul.
     * 
     * @return
     * 			Konvertalt struktura.
     * 
     * @throws Exception
     * 			Hibakezeles.
     */
	public static CLOB molconvertc(CLOB molStr, String options, String rid, String idxSchema,
			String idxName, String idxPartition, String tblSchema,
			String tblName, CLOB tmpLoc) throws Exception {
		// The temporary CLOB here is created on the default SQLJ connection and is not cached.
		// stringToTmpClob uses jcSession and creates a cached one.
		final Connection con = RuntimeContext.getRuntime().getDefaultConnection();
		if (tmpLoc == null) {
			tmpLoc = CLOB.createTemporary(con, false, 1);
		}
		Writer wt = tmpLoc.getCharacterOutputStream(0);
		try {
			// The input is read through clobToByteArray, so characters outside US-ASCII reach the
			// converter as '?'.
			byte[] molBytes = JFunctions.molconvertToBytes(clobToByteArray(molStr), options);
			// The converter's bytes are decoded as US-ASCII before they are written as characters.
			// Any byte above 127 turns into the Unicode replacement character.
			wt.write(new String(molBytes, "US-ASCII"));
		} finally {
			// The writer is closed even when conversion throws, so the LOB stream is always ended.
			wt.close();
		}
		
		return tmpLoc;
	}
	
	/**
	 * 
	 * @param molStr
	 * @param options
	 * 			Konvertalasi format es opciok.
     * @param idxSchema
     * 			Index tabla scheme-nak neve.
     * @param idxName
     * 			Index neve.
     * @param idxPartition
     * 			NOT USED
     * @param tblSchema
     * 			Tabla scheme neve.
     * @param tblName
     * 			Tabla neve.
	 * @param tmpLoc
     * 			BLOB tipusu, a konvertalt struktura ide kerul.
     * 
	 * @return
	 * @throws Exception
	 */
	public static BLOB molconvertb(CLOB molStr, String options, String rid, String idxSchema,
			String idxName, String idxPartition, String tblSchema,
			String tblName, BLOB tmpLoc) throws Exception {
		final Connection con = RuntimeContext.getRuntime().getDefaultConnection();
		if (tmpLoc == null) {
			// This is the binary counterpart of molconvertc: the converter's bytes are written
			// unchanged, with no character decoding.
			tmpLoc = BLOB.createTemporary(con, false, 1);
		}
		OutputStream out = tmpLoc.getBinaryOutputStream();
		try {
			byte[] molBytes = JFunctions.molconvertToBytes(clobToByteArray(molStr), options);
			out.write(molBytes);
		} finally {
			out.close();
		}
		
		return tmpLoc;
	}
	
	/**
	 * 
	 * @param molRid
	 * @param options
	 * @param idxSchema
     * 			Index tabla scheme-nak neve.
     * @param idxName
     * 			Index neve.
     * @param idxPartition
     * 			Index particio.
     * @param tblSchema
     * 			Tabla scheme neve.
     * @param tblName
     * 			Tabla neve.
	 * @param tmpLoc
     * 			CLOB tipusu, a konvertalt struktura ide kerul.
     * 
	 * @return
	 * @throws Exception
	 */
	public static CLOB molconvertCFromRowid(String molRid, String options,
			String idxSchema, String idxName, String idxPartition,
			String tblSchema, String tblName, CLOB tmpLoc) throws Exception {
		final Connection conn = RuntimeContext.getRuntime().getDefaultConnection();
		// A table that is not a JChem table yields null, not an exception.
		final boolean jcidx = JFunctions.isJChemTable(idxSchema, idxName, idxPartition, tblSchema, tblName, false);
		if (!jcidx) {
			//not a JChem table
			return null;
		}
		
        //Get structure from DB table based on ROWID
        final StringBuffer sql = new StringBuffer("SELECT cd_structure FROM ");
        // Table names cannot be bind variables, so the schema-qualified name is checked by
        // qualifiedSqlName before it is concatenated. Only the ROWID is bound.
        sql.append(qualifiedSqlName(tblSchema + "." + tblName));
        sql.append(" WHERE ROWID = ?");
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        pstmt = conn.prepareStatement(sql.toString());
        try {
            pstmt.setString(1, molRid);
            rset = pstmt.executeQuery();
            // The ROWID is expected to match exactly one row of the table.
            rset.next();
            final byte[] ba = JFunctions.readBytes(rset,
                    "cd_structure");
            // The converted structure is decoded as US-ASCII and stored in tmpLoc, or in a new
            // temporary CLOB when tmpLoc is null.
            return stringToTmpClob(new String(JFunctions.molconvertToBytes(ba, options), "US-ASCII"), tmpLoc);
        } finally {
            JFunctions.close(rset, pstmt);
        }
	}
	
	/**
	 * Reakcio futtatasa CLOB visszateresi tipussal.
	 * 
	 * @param molStr
	 * 			Reakcio leiras.
	 * @param react1Str
	 * 			Reaktans 1 leirasa.
	 * @param react2Str
	 * 			Reaktans 2 leirasa.
	 * @param react3Str
	 * 			Reaktans 3 leirasa.
	 * @param react4Str
	 * 			Reaktans 4 leirasa.
	 * @param options
	 * 			Reakcio futtatasi opciok.
	 * @param tmpLoc
	 * 			CLOB tipusu, a reakcio futtasa soran keletkezett molekulak
	 * 			ebben az objektumban kerulnek visszaadasra.
	 * @param oldJcReact
	 * 			Tovabbadva a JFunctions.react-nak.
	 * 
	 * @return
	 * 			A reakcio futtatas soran keletkezett molekulak.
	 * 
	 * @throws Exception
	 * 			Hibakezeles.
	 */
	public static CLOB react(CLOB molStr, CLOB react1Str, CLOB react2Str, CLOB react3Str, CLOB react4Str, 
			String options, CLOB tmpLoc, String oldJcReact) throws Exception {
        // Any of the four reactant CLOBs may be null. Each is passed to JFunctions.react as a null
        // String.
        String products = JFunctions.react(clobToString(molStr),
        		clobToString(react1Str), 
        		clobToString(react2Str), 
        		clobToString(react3Str),
        		clobToString(react4Str), options, oldJcReact, false);
        return stringToTmpClob(products, tmpLoc);
	}
	

    /**
     * Reakcio futtatasa tarolt metodusbol, Oracle ARRAY visszateresi tipus
     * felhasznalasaval. A CLOB_PRODUCT_ARRAY tipus deklaralasa szukseges, a
     * cartridge tulajdonos schemajaban.
     * 
     * @param reaction
     * 		Reakcio leirasa Mol formatumban.
     * @param r1
     * 		Reaktans 1 leirasa Mol formatumban.
     * @param r2
     * 		Reaktans 2 leirasa Mol formatumban.
     * @param r3
     * 		Reaktans 3 leirasa Mol formatumban.
     * @param r4
     * 		Reaktans 4 leirasa Mol formatumban.
     * @param options	
     * 		Reakcio futtato objektum beallitasai.
     * @param tmpLoc
     * 		-
     * @return
     * 		Oracle ARRAY CLOB produktumokbol.
     * @throws Exception
     */
	public static ARRAY reactArr(CLOB reaction, CLOB r1, CLOB r2,
			CLOB r3, CLOB r4, String options, CLOB tmpLoc) throws Exception {

        Object[] objArr = JFunctions.reactObjArr(clobToString(reaction),
                clobToString(r1), clobToString(r2), clobToString(r3),
                clobToString(r4), options, "f", true);

        // CLOB_PRODUCT_ARRAY has to exist in the cartridge owner's schema, and the qualified type
        // name is built from that schema.
        String installSchema = DbContext.getCartOwnerSchema();
        return JFunctions.convertToARRAY(objArr,
                installSchema + ".CLOB_PRODUCT_ARRAY");
	}

	/**
	 * Molekula standard felirasanak eloallitasa CLOB tipus felhasznalasaval.
	 * 
	 * @param molStr
	 * 			Molekula leiras.
	 * @param options
	 * 			A kanonizalo eljaras beallitasai (StandardizerOptions).
	 * @param tmpLoc
	 * 			A kanonizalt struktura tarolasi helye CLOB formatumban.
	 * 
	 * @return
	 * 			A kanonizalt molekula.
	 * 
	 * @throws Exception
	 * 			Hibakezeles.
	 */
	public static CLOB standardize(CLOB molStr, String options, CLOB tmpLoc)
		throws Exception {
		String sMol = JFunctions.standardize(clobToString(molStr), options);
		return stringToTmpClob(sMol, tmpLoc);
	}
	
	/**
     * Felhasznaloi fuggvenyek hivasa.
     * 
     * @param name
     * 			A meghivando fuggveny neve.
     * @param delim
     * 			Elvalaszto a parameterekhez.
     * @param params
     * 			A fuggveny parameterei.
     * @return
     * 			Az adott felhasznaloi fuggveny eredmenye.
     * @throws Exception
     * 			Hibakezeles.
     */
	public static String sendUserFunc(String name, String delim, CLOB params)
		throws Exception {
		
		return JFunctions.sendUserFunc(name, delim, clobToString(params));
	}
	
	/**
	 * Felhasznaloi fuggveny batch hivasa CLOB parameterekkel.
	 * 
	 * @param opName
	 * 			Operator neve.
	 * @param fieldName
	 * 			Mezo neve.
     * @param operatorString
     * 			Operator string, a parameterek ele kerul.
     * @param params
     * 			A fuggveny parameterei.
     * @param idxSchema
     * 			Index tabla scheme-nak neve.
     * @param idxName
     * 			Index neve.
     * @param tableSchema
     * 			Tabla scheme neve.
     * @param tableName
     * 			Tabla neve.
     * @param scannum
     * 			Hivatkozas a vegrehajtasi kontextusra.
	 * 
	 * @throws Exception
	 */
	public static void sendUserFuncBatch(String opName,
			String fieldName, String operatorString, CLOB params, String idxSchema, 
			String idxName, String tableSchema, String tableName, long scannum)
		throws Exception {

		// The operator string, the parameters and a trailing "{PARAM}" are joined into one string.
		// For example, "x" and "a,b" give "x;a,b{PARAM}".
		JFunctions.sendUserFuncBatch(opName, fieldName, 
				operatorString + ";" + clobToString(params) + "{PARAM}", idxSchema,
				idxName, tableSchema, tableName, scannum);
	}

    /**
	 * MoleculBlock konvertalasa JavaScript-ben is hasznalhato formatumra.
	 * 
	 * @see #convertForJavaScript(CLOB,CLOB)
	 * 
	 * @param moleculeBlock
	 * 			MoleculBlock leiras a konvertalasra.
	 * 
	 * @return
	 * 			JavaScript-ben hasznalhato leiras.
	 * 
	 * @throws Exception
	 */
	public static CLOB convertForJavaScript(CLOB moleculeBlock) throws Exception {
		// With a null tmpLoc, the result is written into a new temporary CLOB.
		return convertForJavaScript(moleculeBlock, null);
	}
	
	/**
	 * MoleculBlock konvertalasa JavaScript-ben is hasznalhato formatumra.
	 * 
	 * @see #convertForJavaScript(CLOB)
	 * 
	 * @param moleculeBlock
	 * 			MoleculBlock leiras a konvertalasra.
	 * @param tmpLoc
	 * 			CLOB tipusu hivatkozas, a kimenet tarolhato vele.
	 * 
	 * @return
	 * 			JavaScript-ben hasznalhato leiras.
	 * 
	 * @throws Exception
	 */
	public static CLOB convertForJavaScript(CLOB moleculeBlock, CLOB tmpLoc)
		throws Exception {
		String jsStructure = HTMLTools.convertForJavaScript(clobToString(moleculeBlock));
		return stringToTmpClob(jsStructure, tmpLoc);
	}
	
	/**
	 * MoleculBlock konvertalasa JavaScript-ben is hasznalhato formatumra.<br>
	 * Csak a string kimenetet szo valtozata a 
	 * convertForJavaScript(CLOB)/convertForJavaScript(CLOB,CLOB) metodusnak. 
	 * 
	 * @see #convertForJavaScript(CLOB)
	 * @see #convertForJavaScript(CLOB,CLOB)
	 * 
	 * @param moleculeBlock
	 * 			MoleculBlock leiras a konvertalasra.
	 * 
	 * @return
	 * 			JavaScript-ben hasznalhato leiras.
	 * 
	 * @throws Exception
	 */
	public static String convertForJavaScriptToStr(CLOB moleculeBlock) throws Exception {
		// Returns the converted text directly, so no temporary LOB is created.
		return HTMLTools.convertForJavaScript(clobToString(moleculeBlock));
	}
	
	
    /******************************************************
     * CLOB KEZELO FUGGVENYEK
     ******************************************************/

	
    /**
     * CLOB adatobjek string reprezentaciojanak elkeszitese.
     * 
     * @param clob
     * @return
     * @throws Exception
     */
    public static String clobToString(CLOB clob) throws Exception {
        // A null CLOB maps to a null String. Every CLOB overload above relies on this to pass SQL
        // NULLs through.
        if (clob == null) {
            return null;
        }
        
        StringWriter swr = new StringWriter(); 
        
        // The character buffer is sized to the LOB's own buffer size, so each read moves one
        // driver-sized chunk.
        int size = clob.getBufferSize();
        char[] buf = new char[size];
        
        Reader reader = clob.getCharacterStream();
        try {
            int readCount = reader.read(buf);
            // Reading stops only at -1 (end of stream). A read that returns fewer characters than
            // the buffer holds is appended and reading continues.
            while (readCount != -1) {
                swr.write(buf, 0, readCount);
                readCount = reader.read(buf);
            }
            swr.flush();
            
            return swr.toString();
        } finally {
            // The result string is already built, so the reader can be closed whether the loop
            // ends normally or throws.
            reader.close();
        }
    }
    
    /**
     * CLOB adatobjekt adatainak byte[]-be teszese.
     * 
     * @param clob
     * @return
     * @throws Exception
     */
    public static byte[] clobToByteArray(CLOB clob) throws Exception {
        if (clob == null) {
            return null;
        }
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        int size = clob.getBufferSize();
        // Chunks are encoded one at a time. US-ASCII maps each character to one byte, so ASCII
        // content gives the same bytes as encoding the whole text at once. Characters outside
        // ASCII become '?'.
        char[] buf = new char[size];
        
        Reader reader = clob.getCharacterStream();
        try {
            int readCount = reader.read(buf);
            while (readCount != -1) {
            	String strBuf = new String(buf, 0, readCount);
            	byte[] bytesBuf = strBuf.getBytes("US-ASCII");
                baos.write(bytesBuf, 0, bytesBuf.length);
                readCount = reader.read(buf);
            }
            
            return baos.toByteArray();
        } finally {
            reader.close();
        }
    }

    /**
     * A String objektum tartalmanak beirasa CLOB adatobjektumba. A parameterul atvett CLOB objektum 
     * hivatkozas kerul vissza. Amenyiben ennek a parameternek az erteke null, temporary CLOB objektum 
     * kerul letrehozasra.
     * 
     * @param str
     * 			Az irando adat.
     * @param tempClob
     * 			CLOB adatobjektum hivatkozas (input / output parameters).
     * @return
     * 			A tempClob hivatkozas.
     * @throws Exception
     * 			Hibakeles.
     */
    public static CLOB stringToTmpClob(String str, CLOB tempClob) throws Exception {
    	// A null string returns null before any temporary CLOB is created, and the given tempClob
    	// is left untouched.
    	if (str == null) {
    		return null;
    	}
    	
    	if (tempClob == null) {
    		// The new temporary CLOB lives on the jcSession connection.
    		final Connection con = JFunctions.jcSession.getConnection();
    		tempClob = CLOB.createTemporary(con, true, 1);
    	}
    	
        // The given CLOB is returned as the result. This makes it an in/out parameter for the
        // callers above.
        Writer wt = tempClob.getCharacterOutputStream();
        try {
        	wt.write(str);
        } finally {
        	wt.close();
        }
        
        return tempClob;
    }    
        
    /**
     * Returns 1 for equal content and 0 otherwise, as an int rather than a boolean. If either
     * argument is null the result is 0, even when both are null.
     */
    public static int equals(CLOB clob1, CLOB clob2) throws Exception {
        if (clob1 == null || clob2 == null) {
            return 0;
        }
        // When CLOB.equals reports a match, 1 is returned without reading either content.
        if (clob1.equals(clob2)) {
            return 1;
        }

        Reader reader1 = clob1.getCharacterStream();
        try {
            Reader reader2 = clob2.getCharacterStream();
            try {
                    // Both buffers have the same size, and the content is compared chunk by chunk
                    // in step.
                    int size = Math.max(clob1.getBufferSize(), clob2.getBufferSize());
                    char[] buf1 = new char[size];
                    char[] buf2 = new char[size];
    
                    while (true) {
                        int readCount1 = reader1.read(buf1);
                        int readCount2 = reader2.read(buf2);
                        // A count mismatch returns 0, and so does one reader reaching end (-1)
                        // while the other still returns data.
                        if (readCount1 != readCount2) {
                            return 0;
                        }
                        // The counts are equal at this point, so -1 means both streams ended
                        // together.
                        if (readCount1 == -1) {
                        	//both streams ended with equal content
                        	return 1;
                        }
                        // Only the first readCount1 characters are compared. Leftovers from
                        // earlier reads in the buffers are ignored.
                        if (!compare(buf1, buf2, readCount1)) {
                            return 0;
                        }
                    }
            } finally {
                reader2.close();
            }
        } finally {
            reader1.close();
        }
    }

    /**
     * The row is selected FOR UPDATE because Oracle writes a LOB through its locator only while
     * the row is locked. The row with this cd_id is expected to exist.
     */
    public static void insert(String tabName, String molStr, int molId) throws Exception {
        final StringBuffer sql = new StringBuffer("select ");
        sql.append("cd_structure");
        sql.append(" from ");
        sql.append(qualifiedSqlName(tabName));
        sql.append(" where cd_id = ? for update");
        final PreparedStatement pstmt0 = JFunctions.jcSession.prepareStatement(sql.toString());
        try {
        	pstmt0.setInt(1, molId);
            final ResultSet rset0 = pstmt0.executeQuery();
            rset0.next();
            writeStructureToClob(rset0, molStr);
        } finally {
			// The statement goes back to jcSession whether the write succeeds or throws.
			JFunctions.jcSession.releaseStatement(pstmt0);
        }
    }
    
    /**
     * A megadott cd_id-ju sor cd_structure oszlopanak frissitese.
     *
     * @param tabName String tabla neve, amiben az update zajlik
     * @param molStr String az uj molekula
     * @param molId int a sor cd_id erteke
     * @return boolean true if successful
     * @throws Exception
     */
    public static boolean update(String tabName, String molStr, int molId) throws Exception {
        // Same locking select as insert, but a missing row is reported instead of being assumed.
        final StringBuffer sql0 = new StringBuffer("SELECT ");
        sql0.append("cd_structure");
        sql0.append(" FROM ");
        sql0.append(qualifiedSqlName(tabName));
        sql0.append(" WHERE cd_id = ? FOR UPDATE");
        final PreparedStatement pstmt0 = JFunctions.jcSession.prepareStatement(sql0.toString());
        try {
            pstmt0.setInt(1, molId);
            ResultSet rset0 = pstmt0.executeQuery();
            
            if (rset0.next()) {
	            writeStructureToClob(rset0, molStr);
	            return true;
            } else {
            	// If no row has this cd_id, the event is traced, nothing is written, and false is
            	// returned.
            	JFunctions.trace("No such cd_id: " + molId);
            	return false;
            }
        } finally {
			JFunctions.jcSession.releaseStatement(pstmt0);
        }
    }

    /**
     * A <code>molStr</code> molekula string beirasa az eredmenyhalmaz
     * cd_structure CLOB-jaba.
     * 
     * @param rset0 		
     * 			Az utolso lekerdezes eredmenyhalmaza.
     * @param molStr
     * 			A tárolandó molekula string.
     * 
     * @throws Exception
     */
    protected static void writeStructureToClob(ResultSet rset0, String molStr) throws Exception {
        // rset0 must be positioned on a locked row that has a cd_structure column. The text is
        // written through the LOB locator, so no UPDATE statement is issued.
        final CLOB oraClob = (CLOB)rset0.getClob("cd_structure");
		final Writer wtr = oraClob.getCharacterOutputStream();
		try {
			wtr.write(molStr);
		} finally {
			// Closing the writer completes the LOB write.
			wtr.close();
		}
    }
    
    /**
     * sys.dbms_assert.qualified_sql_name returns the name when it is a valid qualified SQL name
     * and raises an error otherwise. For example, "MY_SCHEMA.MOLS" passes unchanged, while a name
     * containing a space is rejected.
     */
    private static String qualifiedSqlName(String name) throws Exception {
        final PreparedStatement ps = JFunctions.jcSession.prepareStatement(
                "SELECT sys.dbms_assert.qualified_sql_name(?) FROM dual");
        ResultSet rs = null;
        try {
            ps.setString(1, name);
            rs = ps.executeQuery();
            rs.next();
            return rs.getString(1);
        } finally {
            JFunctions.close(rs, ps);
        }
    }

    /**
     * Compares the first len characters. len must not exceed the length of either array.
     */
    public static boolean compare(char[] buf1, char[] buf2, int len) {
        for (int ix = 0; ix < len; ix++) {
            if (buf1[ix] != buf2[ix]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Frees a temporary CLOB, such as one created by stringToTmpClob with a null tempClob.
     */
    public static void freeTemporary(CLOB clob) throws Exception {
        CLOB.freeTemporary(clob);
    }

    public static void trace(String traceStr) {
        JFunctions.trace(traceStr);
    }
}
