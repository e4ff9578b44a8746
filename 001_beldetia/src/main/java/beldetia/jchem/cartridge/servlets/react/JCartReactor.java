/*
 * Runs a reaction over many reactant sets and passes each set's products to a consumer owned by a
 * worker thread. The constructor builds a ReactantSetProducer in which each reactant parameter
 * becomes a SQL-backed or a simple producer, then creates one or more Processor threads. process
 * starts all threads, waits for them and rethrows a recorded failure. Each thread pulls sets from
 * the shared producer, tags reactant ids, reacts through InteropReactor and hands the products to
 * its consumer. The volatile stop flag lets one failing thread end the others' loops.
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.jchem.cartridge.servlets.JChemCached;
import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.jchem.cartridge.servlets.react.cache.CachedReactData;
import beldetia.jchem.cartridge.servlets.react.cache.ReactDataCache;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.JChemTableProductInserter;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.PlainTableProductInserter;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.ProductConsumer;
import beldetia.jchem.cartridge.servlets.react.prod_consumer.StreamingConsumer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.ReactantProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.ReactantSetProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.SimpleReactantProducer;
import beldetia.jchem.cartridge.servlets.react.tant_producer.SqlReactantProducer;
import beldetia.jchem.cartridge.util.JcOptions;
import beldetia.jchem.interop.core.JChemServerProperties;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JCartReactor
{
   private static final Log log = LogFactory.getLog(JCartReactor.class);

   private String[] reactantIds;
   private String userId;
   private ReactantSetProducer reactantSetProducer;
   private Processor[] processors;

   /**
    * Set by a Processor that fails while errors are not ignored; every Processor checks it before
    * starting a new set, and volatile makes the write visible across threads.
    */
   private volatile boolean stopAllProcessors;

   public JCartReactor(
           String reactionString, CachedReactData rData, ArrayList rtantParamList,
           JcOptions options, boolean separateOutMols, String userId,
           OutputStream out,
           boolean oldJcReact
   )
           throws Exception
   {
      // The option is a comma-separated id list; setReactantIdTags applies the parsed ids to every
      // reactant set.
      String reactantIdList = JCartReactOption.REACTANT_IDS.getStringValue(options);
      this.reactantIds = JcUtil.parseStringList(reactantIdList, ",");
      this.userId = userId;
      // This must run before createProcessors, which asks the producer whether any SQL source
      // exists to decide the thread count.
      initReactantSetProducer(rData, options, rtantParamList);
      createProcessors(reactionString, rData, options, separateOutMols, out,
              oldJcReact);
   }

   private void initReactantSetProducer(
           CachedReactData rData, JcOptions options, ArrayList rtantParamList)
           throws Exception
   {
      // Only "seq", in any letter case, selects sequential matching (1); a missing or other value
      // keeps the default (0).
      int matchingMethod = 0; //0=default, 1=sequential
      String matchingMethodString = JCartReactOption.REACTANT_MATCHING.getStringValue(options);
      if (matchingMethodString != null) {
         if (matchingMethodString.equalsIgnoreCase("seq")) {
            matchingMethod = 1;
         }
      }

      this.reactantSetProducer =
              new ReactantSetProducer(matchingMethod, rData.isIgnoreErrors());

      for (int ix = 0; ix < rtantParamList.size(); ix++) {
         String reactant = (String) rtantParamList.get(ix);
         addReactantProducer(rData, ix, reactant);
      }
   }

   private void addReactantProducer(
           CachedReactData rData, int indexInReaction, String reactantString)
           throws Exception
   {
      // A parameter counts as a query only when its upper-cased form begins with "SELECT" and a
      // space; "select id from t" qualifies, while a leading blank or a tab after SELECT makes it
      // a plain reactant string.
      if (reactantString.toUpperCase().startsWith("SELECT ")) {
         addSqlReactantProducer(rData, indexInReaction, reactantString);
      } else {
         reactantSetProducer.addProducer(
                 new SimpleReactantProducer(reactantString));
      }
   }

   private void addSqlReactantProducer(
           CachedReactData rData, int indexInReaction, String reactantString)
           throws Exception
   {
      ConnectionHandler ch = JcUtil.createConnectionHandler(userId, userId);
      Connection conn = ch.getConnection();
      // On success the open connection goes to the producer and is not closed here; it is closed
      // only when building or registering the producer fails, and the error is then rethrown
      // wrapped in a RuntimeException.
      try {
         ReactantProducer rp =
                 new SqlReactantProducer(conn, reactantString);
         this.reactantSetProducer.addProducer(rp);
      } catch (Throwable tbl) {
         tbl.printStackTrace();
         conn.close();
         throw new RuntimeException(tbl);
      }
   }

   private void createProcessors(
           String reactionString, CachedReactData rData, JcOptions options,
           boolean separateOutMols, OutputStream out, boolean oldJcReact)
           throws Exception
   {
      // Uses one thread unless a reactant source is a SQL query. In that case the server property
      // gives the count, or the processor count when the property is unset, e.g. 8 on an
      // eight-core host. A non-numeric property makes parseInt throw.
      int threadCount = 1;

      // several threads only when reactants come from SQL queries
      if (this.reactantSetProducer.hasSqlProducer()) {
         JChemServerProperties jcSrvProps = JChemCached.getJChemServerProperties();
         String reactThreadCountStr = jcSrvProps.getJcReactThreadsPerCall();
         if (reactThreadCountStr != null) {
            threadCount = Integer.parseInt(reactThreadCountStr);
         } else {
            threadCount = Runtime.getRuntime().availableProcessors();
         }
      }

      processors = new Processor[threadCount];
      // A single processor reuses the caller's rData. With several processors, each takes its own
      // copy from ReactDataCache by reaction string, so the setReactants/react sequences on the
      // Reactor never interleave across threads.
      if (threadCount == 1) {
         createProcessor(rData, options, separateOutMols, out, oldJcReact);
      } else {
         for (int ix = 0; ix < processors.length; ix++) {
            createProcessor(ix, reactionString, options, separateOutMols, out,
                    oldJcReact);
         }
      }

   }

   private void createProcessor(
           CachedReactData rData, JcOptions options, boolean separateOutMols,
           OutputStream out, boolean oldJcReact) throws Exception
   {

      processors[0] =
              new Processor(this, rData, options, separateOutMols, out,
                      oldJcReact);
      processors[0].setName("JCartReactor.Processor - 1");
   }

   private void createProcessor(
           int idx, String reactionString, JcOptions options,
           boolean separateOutMols, OutputStream out, boolean oldJcReact)
           throws Exception
   {

      processors[idx] =
              new Processor(this, reactionString, options, separateOutMols,
                      out, oldJcReact);
      processors[idx].setName("JCartReactor.Processor - " + idx);
   }

   /**
    * A failure to start a thread is only printed. Threads are joined in array order, and a later
    * recorded error overwrites an earlier one, so the highest-index failure is thrown. An
    * Exception is rethrown as is; any other Throwable is wrapped in a RuntimeException.
    */
   public void process() throws Exception
   {
      for (int i = 0; i < processors.length; i++) {
         Processor proc = processors[i];
         try {
            proc.start();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      Throwable error = null;
      for (int i = 0; i < processors.length; i++) {
         Processor proc = processors[i];
         try {
            proc.join();
         } catch (Exception e) {
            e.printStackTrace();
         }
         Throwable procError = proc.getError();
         if (procError != null) {
            error = procError;
         }
      }
      if (error != null) {
         if (error instanceof Exception) {
            throw (Exception) error;
         } else {
            throw new RuntimeException(error);
         }
      }
   }

   public void cleanup() throws Exception
   {
      // Skipped when the producer was never assigned, e.g. when the constructor failed before
      // initReactantSetProducer finished.
      if (this.reactantSetProducer != null) {
         reactantSetProducer.cleanup();
      }
   }

   private static class Processor extends Thread
   {
      private CachedReactData rData;
      /**
       * True only when rData was popped from ReactDataCache and must be pushed back in
       * threadCleanup.
       */
      private boolean cleanUpRData;
      private ProductConsumer productConsumer;
      private Throwable error;
      private final JCartReactor reactor;


      public Processor(
              JCartReactor reactor, String reactionString, JcOptions options,
              boolean separateOutMols, OutputStream out, boolean oldJcReact)
              throws Exception
      {
         this.reactor = reactor;
         rData = ReactDataCache.getInstance().popReactData(reactionString,
                 options, reactor.userId);
         cleanUpRData = true;
         initProductsConsumer(options, separateOutMols, out, oldJcReact);
      }

      public Processor(
              JCartReactor reactor, CachedReactData rData, JcOptions options,
              boolean separateOutMols, OutputStream out, boolean oldJcReact)
              throws Exception
      {
         this.reactor = reactor;
         this.rData = rData;
         initProductsConsumer(
                 options, separateOutMols, out, oldJcReact);
      }

      /**
       * Without a product table, products stream to out. With one, they are inserted through the
       * JChem table inserter when PRODUCT_TABLE_JCPT is also set, and through the plain inserter
       * otherwise. A missing outFormat becomes SMILES, and only then does oldJcReact request
       * dot-separated SMILES products.
       */
      private void initProductsConsumer(
              JcOptions options, boolean separateOutMols, OutputStream out,
              boolean oldJcReact)
              throws Exception
      {
         String productTableName = JCartReactOption.PRODUCT_TABLE.getStringValue(options);
         String jcpTableName = JCartReactOption.PRODUCT_TABLE_JCPT.getStringValue(options);
         String outFormat = JCartReactOption.OUTFORMAT.getStringValue(options);

         boolean dotSeparatedSmilesProducts = false;

         if (outFormat == null) {
            outFormat = "smiles";
            if (oldJcReact) {
               dotSeparatedSmilesProducts = true;
            }
         }

         SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();

         if (productTableName == null) {
            productConsumer = new StreamingConsumer(out, synthCodeInfo,
                    separateOutMols, outFormat, dotSeparatedSmilesProducts);
         } else {
            if (jcpTableName != null) {
               String productIdCol =
                       JCartReactOption.PRODUCT_ID_COLNAME.getStringValue(options);
               productConsumer =
               new JChemTableProductInserter(reactor.userId, productTableName,
                       outFormat, jcpTableName, productIdCol, synthCodeInfo);
            } else {
               String productCol =
                       JCartReactOption.PRODUCT_COLNAME.getStringValue(options);
               String productIdCol =
                       JCartReactOption.PRODUCT_ID_COLNAME.getStringValue(options);
               productConsumer =
               new PlainTableProductInserter(reactor.userId, productTableName,
                       outFormat, productCol, productIdCol, synthCodeInfo);
            }
         }

      }

      /**
       * Errors from run0 are stored for process to rethrow. threadCleanup runs in every case, and
       * its errors are only printed, never stored.
       */
      public void run()
      {
         try {
            try {
               run0();
            } catch (Throwable tbl) {
               tbl.printStackTrace();
               this.error = tbl;
            }
         } finally {
            try {
               threadCleanup();
            } catch (Throwable t) {
               t.printStackTrace();
            }
         }
      }

      public void run0() throws Exception
      {
         InteropReactor interopReactor = new InteropReactor();
         Molecule[] rtantMols = null;

         Reactant[] reactants = reactor.reactantSetProducer.nextSet();
         // All processors draw from the same producer; the loop ends when it returns null or when
         // the stop flag is set.
         while (reactants != null && !reactor.stopAllProcessors) {
            try {
               rtantMols = setReactantIdTags(reactants);
               Molecule[] products = interopReactor.react(rData, rtantMols);
               productConsumer.consume(products);
            } catch (Exception e) {
               if (log.isErrorEnabled()) {
                  log.error(
                          new StringBuffer().append("Error processing the reaction the following reactant set: ").
                                  append(listReactants(reactants)).toString(),
                          e);
               }
               if (log.isDebugEnabled()) {
                  log.debug(new StringBuffer().append("Error in run0; ignoreErrors=").
                          append(rData.isIgnoreErrors()).toString());
               }
               // With ignoreErrors the failed set is logged and skipped. Otherwise the stop flag
               // halts the other processors at their next set, and the exception ends this thread
               // and is stored by run.
               if (!rData.isIgnoreErrors()) {
                  reactor.stopAllProcessors = true;
                  throw e;
               }
            }
            reactants = reactor.reactantSetProducer.nextSet();
         }
      }

      private String listReactants(Reactant[] reactants)
      {
         if (reactants == null || reactants.length == 0) {
            return "<no reactants available>";
         }
         StringBuffer sb = new StringBuffer();
         int i = 0;
         // i is incremented before the null check, so the continue for a null entry still
         // advances.
         while (i < reactants.length) {
            sb.append("\n");
            Reactant reactant = reactants[i++];
            if (reactant == null) {
               sb.append("null");
               continue;
            }
            Molecule mol = reactant.getMolecule();
            String inputFormat = mol.getInputFormat();
            String outputFormat = inputFormat;
            // Falls back to MRV when the molecule reports no input format.
            if (inputFormat == null) {
               outputFormat = "mrv";
            }
            sb.append("id=" + reactant.getReactantId()
                    + ", reactant=" + mol.toFormat(outputFormat));
         }
         return sb.toString();
      }

      /**
       * Writes ids as properties on the reactants' own Molecule objects, in reactant order. Each
       * non-null producer id goes under the tag synthCodeInfo gives for that position; a null id
       * leaves the molecule untagged. The reactantIds option is applied afterwards to the whole
       * set.
       */
      private Molecule[] setReactantIdTags(Reactant[] reactants)
              throws Exception
      {
         SynthCodeInfo synthCodeInfo = rData.getSynthCodeInfo();
         Molecule[] mols =
                 new Molecule[reactants.length];
         for (int i = 0; i < reactants.length; i++) {
            Reactant reactant = reactants[i];
            Molecule mol = reactant.getMolecule();
            mols[i] = mol;
            String producedId = reactant.getReactantId();
            if (producedId != null) {
               String tag = synthCodeInfo.getCreateReactantIdTag(i, mol);
               mol.setProperty(tag, producedId);
            }
         }
         if (reactor.reactantIds != null) {
            synthCodeInfo.setReactantIdsAsTags(mols, reactor.reactantIds);
         }
         return mols;
      }


      /**
       * The cache entry is pushed back even when consumer cleanup failed, because that failure is
       * caught and rethrown only in the finally block after the push.
       */
      public void threadCleanup() throws Exception
      {
         Exception error = null;
         try {
            if (productConsumer != null) {
               try {
                  productConsumer.cleanup();
               } catch (Exception e) {
                  e.printStackTrace();
                  error = e;
               }
            }
            if (cleanUpRData && rData != null) {
               ReactDataCache.getInstance().pushReactData(rData);
            }
         } finally {
            if (error != null) {
               throw error;
            }
         }
      }

      public Throwable getError()
      {
         return error;
      }
   }
}
