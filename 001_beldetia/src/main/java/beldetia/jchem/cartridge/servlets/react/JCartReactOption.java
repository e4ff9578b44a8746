/*
 * Defines the fixed set of reaction option keys as constants, each wrapping the string under which
 * its value is read from JcOptions. Each constructor call appends its name and its instance to two
 * static arrays. getNames and getAll therefore list the options in declaration order, and names[i]
 * matches all[i].getName(). The value accessors only forward that key to JcOptions.
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.jchem.cartridge.util.JcOptions;

/**
 * Options related to reactions.
 */
public class JCartReactOption
{
   // reaction
   public static final JCartReactOption METHOD =
           new JCartReactOption("method");
   public static final JCartReactOption MAPPING_STYLE =
           new JCartReactOption("mappingStyle");
   public static final JCartReactOption PERMUTE_REACTANTS =
           new JCartReactOption("permuteReactants");
   public static final JCartReactOption REACTANT_MATCHING =
           new JCartReactOption("reactantMatching");
   public static final JCartReactOption EXTRACT =
           new JCartReactOption("extract");
   public static final JCartReactOption OUTFORMAT =
           new JCartReactOption("outFormat");

   // reaction/reactant/product ids and id tags
   public static final JCartReactOption REACTION_ID =
           new JCartReactOption("reactionId");
   public static final JCartReactOption REACTION_ID_TAG =
           new JCartReactOption("reactionIdTag");
   public static final JCartReactOption REACTANT_IDS =
           new JCartReactOption("reactantIds"); // list of reactant ids
   public static final JCartReactOption REACTANT_ID_TAGS =
           new JCartReactOption("reactantIdTags");
   public static final JCartReactOption PRODUCT_ID_TAG =
           new JCartReactOption("productIdTag");

   // options for writing the products to a table
   public static final JCartReactOption PRODUCT_TABLE =
           new JCartReactOption("productTable");
   public static final JCartReactOption PRODUCT_TABLE_JCPT =
           new JCartReactOption("productTableJcpt");
   public static final JCartReactOption PRODUCT_COLNAME =
           new JCartReactOption("productColName");
   public static final JCartReactOption PRODUCT_ID_COLNAME =
           new JCartReactOption("productIdColName");

   public static final JCartReactOption STANDARDIZER =
           new JCartReactOption("standardizer");
   public static final JCartReactOption PRODUCT_STANDARDIZER =
           new JCartReactOption("productStandardizer");
   public static final JCartReactOption REVERSE =
           new JCartReactOption("reverse");
   public static final JCartReactOption UNAMBIGUOUS_REACTIONS =
           new JCartReactOption("unambiguousReactionsOnly");

   public static final JCartReactOption IGNORE_RULES =
           new JCartReactOption("ignoreRules");
   public static final JCartReactOption IGNORE_ERRORS =
           new JCartReactOption("ignoreErrors");

   public static final JCartReactOption ALLOW_DUPL_PRODUCTS =
           new JCartReactOption("allowDuplProdLists");
   public static final JCartReactOption REMOVE_DUPL_PROD_REFS =
           new JCartReactOption("removeDuplProdRefs");

   public static final JCartReactOption OUTPUT_TYPE =
           new JCartReactOption("outputType");
   public static final JCartReactOption OUT_REACTION_MAPSTYLE =
           new JCartReactOption("outputReactionMappingStyle");

   /**
    * Must stay without an initializer: static initializers run in textual order, so an "= null"
    * here would wipe the entries the constants above have already added.
    */
   private static String[] names;
   private static JCartReactOption[] all;

   private String name;

   /**
    * Only the constants above call this, during class initialization, so the registry holds 25
    * entries once the class is loaded.
    */
   private JCartReactOption(String name)
   {
      this.name = name;
      addOptionName(name);
      addOption(this);
   }

   /**
    * Returns what JcOptions holds under this option's name; JCartReactor treats a null result as
    * the option being absent.
    */
   public String getStringValue(JcOptions jcOptions)
   {
      return jcOptions.getStringValue(name);
   }

   /**
    * The default is passed through unchanged; JcOptions decides when it applies.
    */
   public boolean getBooleanValue(JcOptions jcOptions, boolean defaultValue)
   {
      return jcOptions.getBoolValue(name, defaultValue);
   }

   public char[] getValue(JcOptions jcOptions)
   {
      return jcOptions.getValue(name);
   }

   public String getName()
   {
      return name;
   }

   /**
    * Grows the array by one slot per call and copies the old entries, e.g. the third option copies
    * two names into a new three-element array.
    */
   private synchronized static void addOptionName(String name)
   {
      if (names == null) {
         names = new String[1];
         names[0] = name;
      } else {
         int len = names.length;
         String[] tmp = new String[len + 1];
         System.arraycopy(names, 0, tmp, 0, len);
         tmp[len] = name;
         names = tmp;
      }
   }

   /**
    * Uses the same growth scheme as addOptionName and is called right after it, so indexes match
    * between the two arrays.
    */
   private synchronized static void addOption(JCartReactOption option)
   {
      if (all == null) {
         all = new JCartReactOption[1];
         all[0] = option;
      } else {
         int len = all.length;
         JCartReactOption[] tmp = new JCartReactOption[len + 1];
         System.arraycopy(all, 0, tmp, 0, len);
         tmp[len] = option;
         all = tmp;
      }
   }

   /**
    * Returns the internal array itself, not a copy, so a caller writing into it changes what every
    * later caller sees; getAll behaves the same.
    */
   public static String[] getNames()
   {
      return names;
   }

   public static JCartReactOption[] getAll()
   {
      return all;
   }
}
