/*
 * Turns each batch of reaction products into text and writes it straight to a shared output
 * stream. consume either joins the products as dot-separated SMILES or delegates to
 * JcUtil.exportMolecules with the chosen format. It asks synthCodeInfo for product IDs only when
 * molecules are exported separately, and it writes while holding the stream's monitor.
 */
package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.struc.Molecule;

import java.io.OutputStream;

public class StreamingConsumer implements ProductConsumer {
  private OutputStream out;
  private SynthCodeInfo synthCodeInfo;
  private boolean separateOutMols;
  private String outFormat;
  private boolean dotSeparatedSmilesProducts;

  public StreamingConsumer(OutputStream out, SynthCodeInfo synthCodeInfo,
      boolean separateOutMol, String outFormat, boolean dotSeparatedSmilesProducts) {
    this.out = out;
    this.synthCodeInfo = synthCodeInfo;
    this.separateOutMols = separateOutMol;
    this.outFormat = outFormat;
    this.dotSeparatedSmilesProducts=dotSeparatedSmilesProducts;
  }

  
  public void cleanup() {
    
  }
  
  
  public void consume(Molecule[] products) throws Exception {

    String[] productIds = null;
    
    if (this.separateOutMols && ! this.dotSeparatedSmilesProducts) {
      productIds = synthCodeInfo.getProductIds(products);
    }
    
    String productString = null;
    if (this.dotSeparatedSmilesProducts) {
      // For the SMILES CCO and O this builds CCO.O; neither outFormat nor the product IDs are used
      // on this path.
      StringBuffer buff = new StringBuffer("");
      for (int i = 0; i < products.length; i++) {
        Molecule molecule = products[i];
        String prod = molecule.toFormat("smiles");
        if (buff.length() > 0)
          buff.append(".");
        buff.append(prod);
      }
      productString = buff.toString();
    } else {
      productString =
          JcUtil.exportMolecules(products, this.outFormat, this.separateOutMols, productIds);
    }
    
    // Locking on the stream keeps one batch's bytes together when several consumers write to the
    // same stream; the text is encoded as US-ASCII.
    synchronized (out) {
      out.write(productString.getBytes("US-ASCII"));      
    }
    
  }}
