/*
 * Reads molecule generator settings from an XML tree that the parent class loads. Each loading
 * constructor hands its source to the parent and then calls setParams. setParams pulls the
 * reaction tag, algorithm ID and step count from the MoleculeGenerator/Params element. Algorithm
 * elements are looked up later by XPath against the same root.
 */
package beldetia.reaction;

import java.io.File;
import java.io.InputStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class MoleculeGeneratorConfig extends ReactorConfiguration {


  private String reactionsTag = null;
  private String algorithmID = null;
  /**
   * Stays Integer.MAX_VALUE when no StepCount attribute is given, so the step count is then
   * effectively unbounded.
   */
  private int stepCount = Integer.MAX_VALUE;



  /**
   * Unlike the other constructors this one does not call setParams, so the fields keep their
   * defaults until setParams is called.
   */
  public MoleculeGeneratorConfig() {
  }



  public MoleculeGeneratorConfig(File file) throws ReactionException {
    super(file);
    setParams();
  }



  public MoleculeGeneratorConfig(InputStream is) throws ReactionException {
    super(is);
    setParams();
  }



  public MoleculeGeneratorConfig(InputStream is, String dir) throws ReactionException {
    super(is, dir);
    setParams();
  }



  public MoleculeGeneratorConfig(Element root, String dir) throws ReactionException {
    super(root, dir);
    setParams();
  }



  public MoleculeGeneratorConfig(Element root) throws ReactionException {
    super(root);
    setParams();
  }





  public String getReactionsTag() {
    return reactionsTag;
  }



  public String getAlgorithmID() {
    return algorithmID;
  }



  public int getStepCount() {
    return stepCount;
  }



  public Element getAlgorithmElement(String id) {
    // Selects a child of Algorithms whose ID attribute equals id, cast to Element, or null when
    // none matches.
    XPath path = DocumentHelper.createXPath("MoleculeGenerator/Algorithms/*[@ID='" + id + "']");
    return (Element)path.selectSingleNode(getRoot());
  }



  public Element getAlgorithmElement() {
    // Takes the first child of Algorithms in document order, whatever its ID.
    XPath path = DocumentHelper.createXPath("MoleculeGenerator/Algorithms/*");
    return (Element)path.selectSingleNode(getRoot());
  }



  /**
   * With no root or no Params element the fields are left unchanged; otherwise reactionsTag and
   * algorithmID are overwritten, becoming null when their attributes are absent.
   */
  public void setParams() throws ReactionException {
    Element root = getRoot();
    if(root != null) {
      XPath path = DocumentHelper.createXPath("MoleculeGenerator/Params");
      Element pelem = (Element)path.selectSingleNode(root);
      if(pelem != null) {
        reactionsTag = pelem.attributeValue("Reactions");
        algorithmID = pelem.attributeValue("Algorithm");
        String stepCountAttr = pelem.attributeValue("StepCount");

        if(stepCountAttr != null) {
          try {
            stepCount = Integer.parseInt(stepCountAttr);
            // A parsed value of zero or less is rethrown as NumberFormatException, so "0", "-3"
            // and "abc" all end in the same ReactionException below.
            if (stepCount <= 0) {
              throw new NumberFormatException();
            }

          } catch (NumberFormatException e) {
            throw new ReactionException("StepCount should be a positive integer.");
          }
        }
      }
    }
  }
}
