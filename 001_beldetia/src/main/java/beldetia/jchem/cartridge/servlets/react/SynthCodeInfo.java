package beldetia.jchem.cartridge.servlets.react;

import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.jchem.cartridge.util.JcOptions;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;

import java.util.Random;

/**
 * Encapsulates functionality of setting id tags for reactants and
 * retrieving id properties of products.
 */
public class SynthCodeInfo {

    private String reactionId;
    private String reactionIdTag;
    private int reactantCount;
    private String[] reactantIdTags;
    private String unifiedReactantIdTag;
    private String[] myProductIdTags;
    private String[] productIdTags;

    private Random random = new Random(System.currentTimeMillis());

    /**
     * Creates new instance.
     * 
     * @param opts option values
     * @param reactantCount count of reactants for this reaction
     */
    public SynthCodeInfo( JcOptions opts, int reactantCount ) {
        this.reactantCount = reactantCount;
        reactionId = getReactionId( opts );
        reactionIdTag = getReactionIdTag( opts );
        setReactantIdTags( opts );
        initProductIdTags( opts );

        if ( reactionId != null && reactionIdTag != null ) {
            throw new IllegalArgumentException("Specify either "
                    + JCartReactOption.REACTION_ID.getName() + " or "
                    + JCartReactOption.REACTION_ID_TAG.getName() + ", not both.");
        }
    }

    private void initProductIdTags( JcOptions opts ) {
        productIdTags = JcUtil.parseStringList(
                JCartReactOption.PRODUCT_ID_TAG.getStringValue( opts ), "," );
        if ( myProductIdTags == null ) {
            if ( productIdTags == null ) {
                myProductIdTags = new String[1];
                myProductIdTags[0] = "myproductid";
            } else {
                myProductIdTags = new String[productIdTags.length];
                for ( int i = 0; i < productIdTags.length; i++ ) {
                    String productIdTag = productIdTags[i];
                    // same basename of product id tag for an array of products
                    myProductIdTags[i] = productIdTag;
                }
            }
        }
    }

    public synchronized void setReactantIdTags( JcOptions jcOptions ) {
        String newReactantIdTagList = JCartReactOption.REACTANT_ID_TAGS
                .getStringValue( jcOptions );
        if ( newReactantIdTagList == null ||
                newReactantIdTagList.length() == 0 ) {
            // no tags given: keep the earlier tags, or start with empty slots
            if ( reactantIdTags == null ) {
                reactantIdTags = new String[reactantCount];
            }
            return;
        } else {
            reactantIdTags = JcUtil.parseStringList( newReactantIdTagList, "," );
        }
    }

    /**
     * Sets the passed reactant ids as properties of the reactants, under the
     * reactant id tag, which is generated if not set.
     */
    public void setReactantIdsAsTags( Molecule[] reactants, 
            String[] reactantIds ) throws Exception {
        if ( reactantIds != null ) {
            for ( int ix = 0; ix < reactantIds.length; ix++ ) {
                Molecule mol = reactants[ix];
                getCreateReactantIdTag( ix, mol );
                mol.setProperty( reactantIdTags[ix], reactantIds[ix] );
            }
        }
    }

    public String getCreateReactantIdTag( int rtantIndex, Molecule reactant ) throws Exception {
        if ( this.reactantIdTags[rtantIndex] != null ) {
            return reactantIdTags[rtantIndex];
        }
        String myStamp = String.valueOf( System.currentTimeMillis() );
        String tag = "__genreactanttagid_" + myStamp;
        String prop = reactant.getProperty( tag );
        int count = 0;
        while ( prop != null ) {
            if ( count++ > 1000 ) {
                throw new Exception(
                        "No free mol property for reactant id tag "
                                + "after the 1000th trial.");
            }
            tag = "__genreactanttagid_" + myStamp + "_" + random.nextInt( 100000 );
            prop = reactant.getProperty( tag );
        }
        this.reactantIdTags[rtantIndex] = tag;
        return tag;
    }

    /**
     * Collects the reagents' id tag to a single unified one, permutation independent.
     */
    private void unifyReactantIdTags( Molecule[] reactants ) {
        String tmpIdTag = null;

        if ( this.reactantIdTags[0] == null ) {
            return;
        }

        // check if all tags are the same
        for ( int i = 0; i < reactantIdTags.length; i++ ) {
            String rtantIdTag = reactantIdTags[i];
            if ( i == 0 ) { //init tmp tag
                tmpIdTag = rtantIdTag;
            } else if ( !tmpIdTag.equalsIgnoreCase( rtantIdTag ) ) {
                //not all tags are the same
                    tmpIdTag = null;
                break;
            }
        }

        if ( tmpIdTag != null ) {
            this.unifiedReactantIdTag = tmpIdTag;
        }

        // reactantIdTags are different: generate a tag name not used by the reactants
        String unifiedNameBase = "__genunifiedRtantIdTag";
        // create new
        while ( tmpIdTag == null ) {
            tmpIdTag = unifiedNameBase;
            String myStamp = System.currentTimeMillis() + ""
                    + random.nextInt( 100000 );
            for ( int i = 0; i < reactants.length; i++ ) {
                Molecule rtant = reactants[i];
                while ( rtant.getProperty( tmpIdTag ) != null ) {
                    if ( i > 0 ) {   // go to outer loop
                        tmpIdTag = null;    // case if tag# exists on the second reactant
                        break;
                    }
                    tmpIdTag += myStamp;
                }
            }
        }

        this.unifiedReactantIdTag = tmpIdTag;
        // copy each reactant's id to the unified tag
        for ( int i = 0; i < reactants.length; i++ ) {
            Molecule rtant = reactants[i];
            String rtantId = rtant
                    .getProperty( reactantIdTags[i] );
            rtant.setProperty(
                    unifiedReactantIdTag, rtantId );
        }
    }

    /**
     * @param products products which have the product id tag set
     * @return the ids of the passed molecules from the product id tags.
     */
    public String[] getProductIds( Molecule[] products ) {
        String[] productIds = new String[products.length];
        for ( int i = 0; i < products.length; i++ ) {
            Molecule product = products[i];
            String productIdTag = myProductIdTags[0];
            if ( myProductIdTags.length > 1 ) {
                productIdTag = myProductIdTags[i];
            }

            productIds[i] = product.getProperty( productIdTag );
        }
        return productIds;
    }

    public void setComponentIDPropertyNames( Reactor reactor ) {
        reactor.setComponentIDPropertyNames( reactantIdTags, myProductIdTags );
    }

    public void setComponentIDPropertyNamesUnified( Reactor reactor, 
            Molecule[] reactants ) {
        unifyReactantIdTags( reactants );
        reactor.setComponentIDPropertyNames( 
                new String[] { unifiedReactantIdTag }, 
                myProductIdTags );
    }

    public synchronized String getReactionId() {
        return reactionId;
    }

    public synchronized String getReactionIdTag() {
        return reactionIdTag;
    }
    
    private static String getReactionId( JcOptions options ) {
        return JCartReactOption.REACTION_ID.getStringValue( options );
    }
    
    private static String getReactionIdTag( JcOptions options ) {
        return JCartReactOption.REACTION_ID_TAG.getStringValue( options );
    }

    /**
     * @param mol reaction molecule containing reaction id, may be null
     * @param options option values
     * @return if reaction id tag is specified and mol is not null, the property
     * of the reaction molecule, the reaction id option otherwise
     */
    public static String getReactionId( Molecule mol, JcOptions options ) {
        String reactionId = getReactionId( options );
        String reactionIdTag = getReactionIdTag( options );
        if ( reactionIdTag != null && mol != null ) {
            reactionId = mol.getProperty( reactionIdTag );
        }
        return reactionId;
    }
}
