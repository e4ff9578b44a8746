/*
 * Extends JFileChooser with preset groups of chemical-format filters and keeps a typed file name
 * when the filter changes. The boolean constructor creates an AlchemistMViewAccessory tied to this
 * chooser and attaches it only when asked to; closeAccessory closes it. The other constructors
 * leave the accessory null, so closeAccessory does nothing for them.
 */
package beldetia.alchemist.utils;

import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicFileChooserUI;

public class AlchemistFileChooser extends JFileChooser {

    /**
     * Set only by the boolean constructor, even when it is not attached, so closeAccessory closes
     * it either way.
     */
    private AlchemistMViewAccessory accessory;
    private static final long serialVersionUID = -6086509067396340514L;

    public AlchemistFileChooser() {
        super();
    }
    /**
     * No explicit super call, so the no-argument JFileChooser constructor runs first.
     */
    public AlchemistFileChooser(boolean setMViewAccessory) {
        accessory = new AlchemistMViewAccessory(this);
        if (setMViewAccessory)
           setAccessory(accessory);
    }

    public AlchemistFileChooser(File currentDirectory, FileSystemView fsv) {
        super(currentDirectory, fsv);
    }

    public AlchemistFileChooser(File currentDirectory) {
        super(currentDirectory);
    }

    public AlchemistFileChooser(FileSystemView fsv) {
        super(fsv);
    }

    public AlchemistFileChooser(String currentDirectoryPath, FileSystemView fsv) {
        super(currentDirectoryPath, fsv);
    }

    public AlchemistFileChooser(String currentDirectoryPath) {
        super(currentDirectoryPath);
    }

    public void setFileFilter(FileFilter filter) {
        super.setFileFilter(filter);

        // Only the Basic UI exposes the file-name text; other look-and-feels just get the filter
        // change.
        if (!(this.getUI() instanceof BasicFileChooserUI))
            return;

        final BasicFileChooserUI fileChooserUI = (BasicFileChooserUI)getUI();
        final String rawFileName = fileChooserUI.getFileName();
        // The name is trimmed, so a whitespace-only name counts as empty and is not restored.
        final String fileName = rawFileName == null ? null : rawFileName.trim();
        // restore the typed file name if changing the filter cleared it
        if (fileName != null && fileName.length() != 0)
            EventQueue.invokeLater(new Thread(){
               public void run() {
                   String currentFileName = fileChooserUI.getFileName();
                   if (currentFileName == null || currentFileName.length()==0)
                       fileChooserUI.setFileName(fileName);
               }
            });
    }

    /**
     * Filters are added in array order, and what each one accepts is decided by MolFileFilter.
     * Unlike the save list, this list also includes gzip and the ALL_STRUCTURE_FILES entry.
     */
    public void addDefaultOpenFileFilters() {
        FileFilter[] filters = {
            new MolFileFilter("mrv"),
            new MolFileFilter("cssdf"),
            new MolFileFilter("csrdf"),
            new MolFileFilter("csmol"),
            new MolFileFilter("csrxn"),
            new MolFileFilter("cxsmiles"),
            new MolFileFilter("cxsmarts"),
            new MolFileFilter("cml"),
            new MolFileFilter("gzip"),
            new MolFileFilter("mol"),
            new MolFileFilter("mol:V3"),
            new MolFileFilter("rxn"),
            new MolFileFilter("rxn:V3"),
            new MolFileFilter("pdb"),
            new MolFileFilter("pov"),
            new MolFileFilter("sdf"),
            new MolFileFilter("rdf"),
            new MolFileFilter("smiles"),
            new MolFileFilter("smarts"),
            new MolFileFilter("abbrevgroup"),
            new MolFileFilter("sybyl"),
            new MolFileFilter("xyz"),
            new MolFileFilter("cube"),
            new MolFileFilter("inchi"),
            new MolFileFilter("ALL_STRUCTURE_FILES")
        };
        addFileFilters(filters);
    }
    
    /**
     * Shared by every instance. It accepts directories so the user can navigate, and files whose
     * lower-cased name ends in a listed extension, e.g. "A.RXN" matches ".rxn"; a null file is
     * rejected.
     */
    private static FileFilter reactionFilter = 
            new FileFilter() {
                private String desc = "All reaction files";
                private String[] exts = { ".mrv", ".csrdf", ".csrxn",".cxsma", ".rxn", ".rd", ".sma" };

                public boolean accept(File f) {
                    if(f != null) {
                        if(f.isDirectory()) {
                            return true;
                        }
                        String s = f.getName().toLowerCase();
                        for(int i = 0; i < exts.length; i++) {
                            String ext = exts[i];
                            if(s.endsWith(ext) || ext.equals("*") ) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
        
                public String getDescription() {
                    return desc;
                }
            };
            
    /**
     * The reaction formats, with the combined reactionFilter last.
     */
    public void addReactionOpenFileFilters() {
        FileFilter[] filters = {
            new MolFileFilter("mrv"),
            new MolFileFilter("csrdf"), 
            new MolFileFilter("csrxn"),
            new MolFileFilter("cxsmarts"),
            new MolFileFilter("rxn"),
            new MolFileFilter("rxn:V3"),
            new MolFileFilter("rdf"),
            new MolFileFilter("smarts"),
            reactionFilter
        };
        addFileFilters(filters);
    }

    /**
     * Restricted to the two library formats, rdf and mrv.
     */
    public void addReactionLibraryOpenFileFilters() {
        FileFilter[] filters = {
            new MolFileFilter("rdf"), 
            new MolFileFilter("mrv")
        };
        addFileFilters(filters);
    }
    
    /**
     * The same formats as the default open list, without gzip and ALL_STRUCTURE_FILES, and with
     * smiles moved last.
     */
    public void addDefaultSaveFileFilters() {
        FileFilter[] filters = {
            new MolFileFilter("mrv"),
            new MolFileFilter("cssdf"),
            new MolFileFilter("csrdf"),
            new MolFileFilter("csmol"),
            new MolFileFilter("csrxn"),
            new MolFileFilter("cxsmiles"),
            new MolFileFilter("cxsmarts"),
            new MolFileFilter("cml"),
            new MolFileFilter("mol"),
            new MolFileFilter("mol:V3"),
            new MolFileFilter("rxn"),
            new MolFileFilter("rxn:V3"),
            new MolFileFilter("pdb"),
            new MolFileFilter("pov"),
            new MolFileFilter("sdf"),
            new MolFileFilter("rdf"),
            new MolFileFilter("smarts"),
            new MolFileFilter("abbrevgroup"),
            new MolFileFilter("sybyl"),
            new MolFileFilter("xyz"),
            new MolFileFilter("cube"),
            new MolFileFilter("inchi"),
            new MolFileFilter("smiles")
        };
        addFileFilters(filters);
    }

    /**
     * addChoosableFileFilter skips a filter already present, so calling this twice does not
     * duplicate the shared reactionFilter. Each call also selects the added filter, so the last
     * one in the array ends up active, and every addition passes through the overridden
     * setFileFilter.
     */
    private void addFileFilters(FileFilter[] filterArray) {
        for (int i=0; i < filterArray.length; i++) {
            addChoosableFileFilter(filterArray[i]);
        }
    }

    /**
     * The null check covers choosers built without the boolean constructor.
     */
    public void closeAccessory()
    {
        if (accessory!=null)
           accessory.close();
    }
}
