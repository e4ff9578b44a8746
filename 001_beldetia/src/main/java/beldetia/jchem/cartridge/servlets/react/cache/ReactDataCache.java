/*
 * Builds and pools the reaction setup for reaction requests, keyed by the reaction string plus the
 * request's options. popReactData looks for a pooled CachedReactData under that key and, on a
 * miss, builds one: it reads the options into a Reactor, loads the reaction (as an imported
 * reaction molecule or as a plain reaction string), and adds a SynthCodeInfo for id tags. The
 * caller should hand the data back through pushReactData after use so a later request with the
 * same key can reuse it. The one shared instance is reached through getInstance.
 */
package beldetia.jchem.cartridge.servlets.react.cache;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.cartridge.servlets.JChemServletBase;
import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.jchem.cartridge.servlets.react.InteropReactorConsts;
import beldetia.jchem.cartridge.servlets.react.JCartReactOption;
import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.jchem.cartridge.util.JcOptions;
import beldetia.reaction.Reaction;
import beldetia.reaction.Reactor;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.cache.CachedPools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ReactDataCache extends CachedPools implements InteropReactorConsts {
    
    private static ReactDataCache instance = new ReactDataCache();

    public static ReactDataCache getInstance() {
        return instance;
    }
    
    /**
     * Returns null, so the pool builds nothing itself; popReactData treats a null from
     * getCreatePoolItem as a miss and builds the data in createCachedReactData.
     */
    protected Object createPoolItem( final Object key ) throws Exception {
        return null;
    }

    /**
     * Synchronized on the shared instance, so two requests never run the lookup and creation at
     * the same moment. A miss does not add the item to the pool here; only pushReactData hands it
     * back under its key.
     */
    public synchronized CachedReactData popReactData( String reactionString,
            JcOptions jcOptions, String userId ) throws Exception {
        String key = createReactDataKey( reactionString, jcOptions );
        CachedReactData rData = (CachedReactData) getCreatePoolItem( key );
        if ( rData == null ) {
            JChemServletBase.trace("Creating cached data for reaction: "
                    + reactionString + ": (" + key + ")");
            rData = createCachedReactData( reactionString, jcOptions, userId );
            // The key is stored on the data so pushReactData can return it to the same slot
            // without rebuilding the key.
            rData.setKey( key );
        } else
            JChemServletBase.trace("Found cached data for reaction: "
                + reactionString);

        // Runs on both fresh and pooled data, so each request's reactant id tags reach the
        // SynthCodeInfo. When the option is empty, SynthCodeInfo keeps the tags it already has,
        // including ones it generated earlier.
        rData.getSynthCodeInfo().setReactantIdTags( jcOptions );
        return rData;
    }

    /**
     * Call once for each popReactData after the data is no longer in use; otherwise the next
     * request with that key builds everything again.
     */
    public void pushReactData( CachedReactData rData ) {
        recyclePoolItem( rData.getKey(), rData );
    }

    /**
     * Creates a key by concatenating reactionString with all the other set
     * options except REACTANT_IDS and OUTFORMAT, in the following form:
     * reactionString~&lt;optionName1>:&lt;optionValue1>~&lt;optionName2>:&lt;optionValue2>...
     * 
     * @param reactionString the string representation of the reaction
     * @param jcOptions all user given options
     * @return a key to the pool of cached reaction data
     */
    private String createReactDataKey( String reactionString, JcOptions jcOptions
            ) {
        StringBuffer buffer = new StringBuffer( reactionString );
        JCartReactOption[] allOptions = JCartReactOption.getAll();
        for ( int i = 0; i < allOptions.length; i++ ) {
            JCartReactOption opt = allOptions[i];
            // These two options are left out of the key, so requests that differ only in them
            // share one cached setup.
            if ( opt == JCartReactOption.REACTANT_IDS
                    || opt == JCartReactOption.OUTFORMAT )
                continue;
            String strValue = opt.getStringValue( jcOptions );
            // Unset options add nothing. For example, a reaction string "R" with only the METHOD
            // option set to "a" gives the key "R~" + METHOD's name + ":a".
            if ( strValue != null ) {
                buffer.append( "~" );
                buffer.append( opt.getName() ).append( ":" ).append( strValue );
            }
        }
        return buffer.toString();
    }

    /**
     * The steps run in order: the reaction must be set on the Reactor before SynthCodeInfo is
     * made, because its reactant count is read from reactor.getReactantCount().
     */
    private CachedReactData createCachedReactData( String reactionString,
            JcOptions options, String userId ) throws Exception {
        Integer mappingStyle = getMappingStyle( options );
        String prodIdxList = JCartReactOption.EXTRACT.getStringValue( options );
        int[] prodIdxArr = JcUtil.parseIntList( prodIdxList, "," );

        Standardizer standardizer = getStandardizer( 
                userId, options, JCartReactOption.STANDARDIZER );
        boolean permuteReactants = JCartReactOption.PERMUTE_REACTANTS
                .getBooleanValue( options, false ); 
        // getMethod also rejects the permuteReactants flag for methods 1 and 2, so the flag is
        // read first.
        int method = getMethod( options, permuteReactants );

        Reactor reactor = new Reactor();
        if ( mappingStyle != null ) {
            reactor.setMappingStyle( mappingStyle.intValue() );
        }
        reactor.setProductIndexes( prodIdxArr );
        if ( standardizer != null ) {
            reactor.setStandardizer( standardizer );
        }

        // The raw string is kept apart from the boolean so the code can tell an explicit "no" from
        // an absent option.
        String allowDuplProdString = JCartReactOption.ALLOW_DUPL_PRODUCTS.getStringValue( options );
        boolean allowDuplProducts = JCartReactOption.ALLOW_DUPL_PRODUCTS
                .getBooleanValue( options, false );
        
        // method 2: combine product sets
        if ( method == 2 ) {
            reactor.setTransform( true );
            if ( allowDuplProdString != null
                && !allowDuplProducts ) {
                throw new IllegalArgumentException(
                        JCartReactOption.ALLOW_DUPL_PRODUCTS.getName() + " cannot"
                                + " be set to 'n', if " + JCartReactOption.METHOD
                                + " is set to 'a'" );
            }
            reactor.setUnique( false );
        } else {
            // In the other methods, uniqueness is the inverse of the duplicate flag; an unset flag
            // reads as false, so products are unique.
            reactor.setUnique( !allowDuplProducts );
        }
        reactor.setOutputReactionMappingStyle( 
                getOutputReactionMappingStyle( options ) );
        // Falls back to setting the reaction as a string only when the string cannot be imported
        // as a molecule. The reaction id then comes from the options alone, since there is no
        // molecule to read it from.
        if ( !setReactionWithoutSmartsRules( reactor, reactionString, options,
                standardizer, mappingStyle, method ) ) {
            String reactionId = SynthCodeInfo.getReactionId( null, options );
            if ( reactionId == null )
                reactor.setReactionString( reactionString );
            else
                reactor.setReactionString( reactionString, reactionId );
        }
        Standardizer prodStandizer = getStandardizer( 
                userId,
                options,
                JCartReactOption.PRODUCT_STANDARDIZER );
        if (prodStandizer != null) {
            reactor.setProductStandardizer(prodStandizer);
        }
        
        reactor.setReverse( JCartReactOption.REVERSE.getBooleanValue(
                options, false ) );
        reactor.setSingle( JCartReactOption.UNAMBIGUOUS_REACTIONS
                .getBooleanValue( options, false ) );
        reactor.setIgnoreRules( getIgnoreRules( options ) );

        // Throws if both the reaction id and the reaction id tag options are set, so the whole
        // build fails in that case.
        SynthCodeInfo synthCodeInfo = new SynthCodeInfo( options,
                reactor.getReactantCount() );
        // Registers the reactant and product id property names on the Reactor.
        synthCodeInfo.setComponentIDPropertyNames( reactor );

        CachedReactData rData = new CachedReactData();
        rData.setReactor( reactor );
        rData.setSynthCodeInfo( synthCodeInfo );
        rData.setPermuteReactants( permuteReactants );
        rData.setMethod( method );
        rData.setOutputType( getOutputType( options ) );
        rData.setIgnoreErrors( JCartReactOption.IGNORE_ERRORS
                .getBooleanValue( options, false ) );
        rData.setRemoveDuplProdRefs( JCartReactOption.REMOVE_DUPL_PROD_REFS
                .getBooleanValue( options, false ) );
        return rData;
    }

    /**
     * @param options option values
     * @return mappingStyle or null, if not given
     */
    protected Integer getMappingStyle( JcOptions options ) {
        // Only a single character is accepted, in either case: C gives 0, D gives 1, P gives 2.
        // Anything longer or any other letter is reported as a bad option value. The result is
        // null when the option is absent, and the caller then leaves the Reactor's mapping style
        // unchanged.
        Integer mappingStyle = null;
        char[] carr = JCartReactOption.MAPPING_STYLE.getValue( options );
        if ( carr != null ) {
            if ( carr.length > 1 ) {
                JcOptions.throwBadOptionValueException( carr,
                        JCartReactOption.MAPPING_STYLE.getName() );
            }
            switch ( carr[0] ) {
            case 'C':
            case 'c':
                mappingStyle = new Integer( 0 );
                break;
            case 'D':
            case 'd':
                mappingStyle = new Integer( 1 );
                break;
            case 'P':
            case 'p':
                mappingStyle = new Integer( 2 );
                break;
            default:
                JcOptions.throwBadOptionValueException( carr,
                        JCartReactOption.MAPPING_STYLE.getName() );
            }
        }
        return mappingStyle;
    }

    /**
     * @param options option values
     * @return 0 for normal, 1 for fuse reactants, 2 for combine product sets
     */
    protected int getMethod( JcOptions options, boolean permuteReactants ) {
        // Returns 0 when the option is absent. 'n' gives 0, 'f' gives 1 and 'a' gives 2, in either
        // case. Methods 1 and 2 cannot be combined with reactant permutation.
        int method = 0;
        char[] methodChar = JCartReactOption.METHOD
                .getValue( options );
        if ( methodChar != null ) {
            if ( methodChar.length > 1 ) {
                JcOptions.throwBadOptionValueException( methodChar,
                        JCartReactOption.METHOD.getName() );
            }
            switch ( methodChar[0] ) {
            case 'N':
            case 'n':
                method = 0;
                break;
            case 'A':
            case 'a':
                if ( permuteReactants )
                    throw new IllegalArgumentException(
                            "The permuteReactants option cannot be turned on with method \"combine product sets\"" );
                method = 2;
                break;
            case 'F':
            case 'f':
                if ( permuteReactants )
                    throw new IllegalArgumentException(
                            "The permuteReactants option cannot be turned on with method \"fuse reactants\"" );
                method = 1;
                break;
            default:
                JcOptions.throwBadOptionValueException( methodChar,
                        JCartReactOption.METHOD.getName() );
            }
        }
        return method;
    }

    protected Standardizer getStandardizer( String userId, 
            JcOptions options, 
            JCartReactOption type ) throws Exception {
        Standardizer standardizer = null;
        String stdrString = type.getStringValue( options );
        if ( stdrString != null ) {
            String directCfg = "config:";
            String sqlCfg = "sql:";
            String cfg = null;

            // The prefix is matched in lowercase, but the text after it is cut from the original
            // string, so its case is kept. For example, "SQL:Select cfg from t" runs the query
            // "Select cfg from t".
            if ( stdrString.toLowerCase().startsWith( directCfg ) ) {
                cfg = stdrString.substring( directCfg.length() );
            } else if ( stdrString.toLowerCase().startsWith( sqlCfg ) ) {
                String sql = stdrString.substring( sqlCfg.length() );
                cfg = resolveSqlConfig( userId, sql );
            } else {
                throw new IllegalArgumentException(
                        "Standardizer option with invalid prefix: '"
                                + stdrString + "'. " );
            }
            // A null from resolveSqlConfig would leave the standardizer null, and the caller then
            // sets none.
            if ( cfg != null )
                standardizer = new Standardizer( cfg );
        }
        return standardizer;
    }

    /**
     * @param sql the first column of the first row in the result will be used
     */
    protected String resolveSqlConfig( String userId, String sql ) throws Exception {
        String config = null;
        // Both arguments of the connection handler are the userId.
        ConnectionHandler ch = JcUtil.createConnectionHandler( userId, userId );
        Connection conn = ch.getConnection(); 
        try {                        
            PreparedStatement ps = conn.prepareStatement( sql );
            try {
                ResultSet rs = ps.executeQuery(); 
                // Only the first column of the first row is read, as bytes decoded as US-ASCII.
                // Other rows are ignored, and an empty result is an error that names the
                // STANDARDIZER option even when PRODUCT_STANDARDIZER was being resolved.
                if ( rs.next() ) {
                    config = new String(
                            DatabaseTools.readBytes( rs, 1 ), "US-ASCII" );
                } else {
                    throw new IllegalArgumentException( sql + " for "
                            + JCartReactOption.STANDARDIZER.getName()
                            + ":config: returned no result" );
                }
            } finally {
                // The nested finally blocks close the statement before the connection, even when
                // the query or the read throws.
                ps.close();
            }
        } finally {
            conn.close();
        }
        return config;
    }

    /**
     * @return false if the reaction string cannot be imported as a molecule
     */
    protected boolean setReactionWithoutSmartsRules( Reactor reactor,
            String reactionString, 
            JcOptions options, 
            Standardizer standardizer, 
            Integer mappingStyle, 
            int method ) throws Exception {
        Molecule mol = null;
        // Only an IOException from import means "not importable" and leads to the string fallback;
        // other exceptions pass to the caller.
        try {
            mol = importReaction(reactionString);
        } catch (IOException io) {
            return false;
        }
        // An imported molecule that is not a reaction is an error, not a fallback.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if(rxn == null){
            throw new Exception( "Not a reaction molecule: " + reactionString );
        }else{
            // Here the reaction id can come from a property of the reaction molecule, if the
            // reaction id tag option is set.
            String reactionId = SynthCodeInfo.getReactionId( rxn, options );                  
            Reaction reaction = createReaction( reactionId );
            // The boolean passed on is true for methods 1 and 2, the fuse and combine modes, and
            // false for method 0.
            if(mappingStyle == null){
                reaction.setReaction( 
                        rxn, 
                        method == 1 
                                || method == 2 );
            }else{
                reaction.setReaction( 
                        rxn, 
                        mappingStyle.intValue(),
                        method == 1 
                        || method == 2 );
            }
            reactor.setReaction( reaction );
        }
        return true;
    }

    /**
     * The string is encoded as US-ASCII and read in query mode, and only the first structure is
     * returned.
     */
    protected Molecule importReaction( String reactionString ) throws Exception {
        InputStream is = new ByteArrayInputStream(
                reactionString.getBytes( "US-ASCII" ) );
        MolInputStream mis = new MolInputStream(is);
        MolImporter mi = new MolImporter(mis);
        mi.setQueryMode(true);
        return mi.read();
    }

    protected Reaction createReaction( String reactionId ) {
        Reaction reaction = null;
        // A null id uses the Reaction constructor without an id, instead of passing null on.
        if ( reactionId == null )
            reaction = new Reaction();
        else
            reaction = new Reaction( reactionId );
        return reaction;
    }

    /**
     * @param options option values
     * @return bit flags: 1 for "r", 2 for "s", 4 for "t"
     */
    protected int getIgnoreRules( JcOptions options ) {
        int rulesToIgnore = 0;
        String str = JCartReactOption.IGNORE_RULES.getStringValue( options );
        if ( str != null ) {
            // Each letter adds its bit independently and the match is case-sensitive. For example,
            // "rt" gives 1 | 4 = 5, while "R" gives 0.
            if ( str.indexOf( "r" ) != -1 ) {
                rulesToIgnore |= 1;
            }
            if ( str.indexOf( "s" ) != -1 ) {
                rulesToIgnore |= 2;
            }
            if ( str.indexOf( "t" ) != -1 ) {
                rulesToIgnore |= 4;
            }
        }
        return rulesToIgnore;
    }

    /**
     * @param options option values
     * @return 0 for products, 1 for reaction
     */
    protected int getOutputType( JcOptions options ) {
        JCartReactOption outputTypeOpt = JCartReactOption.OUTPUT_TYPE;
        String typeString = outputTypeOpt.getStringValue( options );
        // An absent option gives the products output type. Any value other than "products" or
        // "reaction" (in any case) throws.
        if ( typeString == null )
            return 0;
        if ( typeString.compareToIgnoreCase( "products" ) == 0 ) {
            return 0;
        } else if ( typeString.compareToIgnoreCase( "reaction" ) == 0 ) {
            return 1;
        } else {
            throw new IllegalArgumentException( "Invalid value for "
                    + outputTypeOpt.getName() + ": " + typeString );
        }
    }
    
    /**
     * @param options option values
     * @return 0 if not given or unknown, 1 for changing, 2 for complete, 3 for matching
     */
    protected int getOutputReactionMappingStyle( JcOptions options ) {
        int mappingStyle = 0;
        String mapStyleString = JCartReactOption.OUT_REACTION_MAPSTYLE
                .getStringValue( options );
        if ( mapStyleString == null )
            return mappingStyle;
        // Unlike getOutputType, an unknown value does not throw but quietly returns 0, the same as
        // an absent option.
        if ( mapStyleString.equalsIgnoreCase( "changing" ) )
            mappingStyle = 1;
        else if (  mapStyleString.equalsIgnoreCase( "complete" ) )
            mappingStyle = 2;
        else if ( mapStyleString.equalsIgnoreCase( "matching" ) )
            mappingStyle = 3;
        return mappingStyle;
    }
}
