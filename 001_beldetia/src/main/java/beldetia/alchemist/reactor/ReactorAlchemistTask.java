/*
 * Runs the configured reaction over molecules read from one file per reactant and writes products
 * or reaction records to the output file, counting progress for the wizard. Everything comes from
 * the shared state: initializeTask resets flags, records the output path and output type, counts
 * records in every reactant file and returns the expected number of reactant sets; calculate then
 * reads the same state, configures a Reactor and loops until done or canceled; finished builds the
 * summary text. The inherited done, canceled and current fields carry loop control and progress
 * between these steps, so initializeTask must run before calculate.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MDocSource;
import beldetia.reaction.Reactor;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This process is responsible for getting the data and do the necessary reaction(s)
 *
 */
public class ReactorAlchemistTask extends AlchemistTask {

	// class data members
	private AlchemistState state = null;
	/**
	 * Counts written items: one per exported product in product mode, one per reaction record
	 * otherwise.
	 */
	private long exportedReactions = 0;
	private String outputFilePath = null;
	private boolean productsNeeded;
	/**
	 * Last reaction built from a product set, exposed through getCurrentReaction while the task
	 * runs.
	 */
	private RxnMolecule currentReaction;

    
	public long getExportedReactions() {
		return exportedReactions;
	}
	

	ReactorAlchemistTask(AlchemistState state) {
		this.state = state;
	}
	
	// implements abstract interfaces --------------------------------------------------
	
	// task is completed
	protected void finished() {
		// Summary built after the run; the label of the exported count follows the output type
		// recorded in initializeTask.
		statMessage = canceled ? "Process has been canceled.\n\n" : "Process completed.\n\n";		
		statMessage += "Reactions done: \t" + current + "\n" +
		(productsNeeded ? "Produtcs exported: \t" : "Reactions exported: \t") +  exportedReactions + "\n" +
		"Time elapsed: \t\t" + calcTime() + "\n";
	}
	
	// do the process
	protected void calculate() {
		// initialize reactants
		MolExporter exporter = null;
		try {
			// initialize reaction
			RxnMolecule reaction = RxnMolecule.getReaction((Molecule)state.getProperty("ReactorInputPanel_SelectedReaction"));
			String combinatorical = (String)state.getProperty("ReactorOptionsPanel_MultipleProcMode");
			String productsNeeded = (String)state.getProperty("ReactorOptionsPanel_OutputType");

			// reactor
			Reactor reactor = new Reactor();
			File productStandardizationFile = (File) state.getProperty("ReactorOptionsPanel_ProductStandardizationFile");
			// A standardizer is attached only when the configured file exists on disk.
			if(productStandardizationFile.exists()){
				reactor.setProductStandardizer(new Standardizer((File)state.getProperty("ReactorOptionsPanel_ProductStandardizationFile")));
			}
			reactor.setOutputReactionMappingStyle((Integer)state.getProperty("ReactorOptionsPanel_MappingStyle"));
			reactor.setReverse((Boolean)state.getProperty("ReactorOptionsPanel_Reversed"));
			reactor.setSingle((Boolean)state.getProperty("ReactorOptionsPanel_Unambigous"));
			reactor.setIgnoreRules((Integer)state.getProperty("ReactorOptionsPanel_Ignore"));

			reactor.setReaction(reaction);

			// importers and readers
			String[] reactantFiles = (String[])state.getProperty("ReactorReactantSelector_ReactantFilenameArray");
			// Importers are sized by the reaction's reactant count and filled in the order of the
			// selected files, one per reactant.
			MolImporter[] reactantImporters = new MolImporter[reaction.getReactantCount()];
			for (int i = 0; i < reactantFiles.length; i++) {
				reactantImporters[i] = new MolImporter(reactantFiles[i]);
			}

			// reactants
			Molecule[] reactants = new Molecule[reaction.getReactantCount()];

			// output stream and exporter
			exporter = new MolExporter(new FileOutputStream(outputFilePath), (String)state.getProperty("ReactorOptionsPanel_OutputFormat"));
			// Output is cleaned before writing for every format except SMILES.
			boolean isCleanNeeded = !((String)state.getProperty("ReactorOptionsPanel_OutputFormat")).equalsIgnoreCase("smiles");

			// do the reaction
			
			boolean[] endedImporters = new boolean[reaction.getReactantCount()];
			boolean[] includedProducts = (boolean[]) state.getProperty("ReactorOptionsPanel_IncludedProducts");

			Molecule mol;
			// Combinatorial mode walks every combination like an odometer: the first reactant file
			// advances fastest, and when a file runs out it is reopened at its first record and
			// the next file advances by one. Example with files A (2 records) and B (3): sets
			// A1B1, A2B1, A1B2, A2B2, A1B3, A2B3, after which B also wraps and done is set,
			// leaving current at 6.
			if (combinatorical.equalsIgnoreCase("Combinatorial")) { // All-to-all mode: each reactant will be reacted with all other reactants
				// initialize reactants
				for (int i = 0; i < reactants.length; i++) {
					mol = reactantImporters[i].read();
					if (mol != null) {
						reactants[i] = mol;
					}
				}

				while (!done && !canceled) {
					// set current reactants
					reactor.setReactants(reactants);
					// try to react current reactant set
					Molecule[] products;

					// react returns one product set per call and null once no more are produced
					// for the current reactants.
					while ((products = reactor.react()) != null) {
						currentReaction = reactor.createReaction(products);
						// Product mode writes each product whose index is enabled in
						// includedProducts; otherwise a new reaction keeps all reactants and only
						// the enabled products.
						switch (productsNeeded.equalsIgnoreCase("Product") ? 0 : 1) {
						case 0: // products needed
							for (int i = 0; i < products.length; i++) {
								if (includedProducts[i]) {
									if (isCleanNeeded) {
										products[i].clean(2, null);
									}
									exporter.write(products[i]);
									exportedReactions++;
								}
							}
							break;
						case 1: // reactions needed
							RxnMolecule outputReaction = new RxnMolecule();
							for (int i = 0; i < currentReaction.getReactantCount(); i++) {
								// 0: reactant side
								outputReaction.addComponent(currentReaction.getReactant(i), 0);
							}
							for (int i = 0; i < currentReaction.getProductCount(); i++) {
								if(includedProducts[i]){
									// 1: product side
									outputReaction.addComponent(currentReaction.getProduct(i), 1);								
								}
							}
							if (isCleanNeeded) {
								outputReaction.clean(2, null);
							}
							exporter.write(outputReaction);
							exportedReactions++;
						}

					}
					// increase current processed reactant set
					int counter = 0;
					boolean readDone = false;
					while (counter < reactants.length && !readDone) {
						mol = reactantImporters[counter].read();
						if (mol != null) {
							reactants[counter] = mol;
							readDone = true;
						} else {
							reactantImporters[counter] = new MolImporter(reactantImporters[counter].getFileName());
							mol = reactantImporters[counter].read();
							reactants[counter] = mol;
							counter++;
						}
						// done becomes true only after every file has wrapped back to its first
						// record.
						done = (counter == reactants.length);
					}
					current++;
				} 
			} else { // Sequential mode: each reactant will be reacted with the same index reactants
				mol = new Molecule();
				while (!done && !canceled) {
					// set current reactants
					boolean isAllEnded = true;
					for (int reactantCounter = 0; reactantCounter < reactants.length; reactantCounter++) {
						if (!endedImporters[reactantCounter]) {
							Molecule tempMol = reactantImporters[reactantCounter].read();
							if (tempMol!=null) {
								mol = tempMol;
							} else {
								endedImporters[reactantCounter] = true;
							}
							reactants[reactantCounter] = mol;
						}
						isAllEnded = isAllEnded && endedImporters[reactantCounter];
					}
					done = isAllEnded;

					// try to react current reactant set
					if (!done) {
						reactor.setReactants(reactants);

						Molecule[] products;

						while ((products = reactor.react()) != null) {
							currentReaction = reactor.createReaction(products);
							switch (productsNeeded.equalsIgnoreCase("Product") ? 0 : 1) {
							case 0: // products needed
								for (int i = 0; i < products.length; i++) {
									if (includedProducts[i]) {
										if (isCleanNeeded) {
											products[i].clean(2, null);
										}
										exporter.write(products[i]);
										exportedReactions++;
									}

								}
								break;
							case 1: // reactions needed
								RxnMolecule outputReaction = new RxnMolecule();
								for (int i = 0; i < currentReaction.getReactantCount(); i++) {
									// 0: reactant side
									outputReaction.addComponent(currentReaction.getReactant(i), 0);
								}
								for (int i = 0; i < currentReaction.getProductCount(); i++) {
									if(includedProducts[i]){
										// 1: product side
										outputReaction.addComponent(currentReaction.getProduct(i), 1);								
									}
								}
								if (isCleanNeeded) {
									outputReaction.clean(2, null);
							    }
								exporter.write(outputReaction);
								exportedReactions++;
							}

						}
						// increase current processed reactant set
						current++;
					}
				}
			}
			// Closing on normal exit completes the output; on any exception the task is marked
			// canceled, the exporter is closed if it was opened and the error is shown.
			exporter.close();
		} catch (Exception e) {
			canceled = true;
			try {
				if (exporter != null) {
					exporter.close();
				}
			} catch (IOException e1) {
				//pass
			}
			AlchemistError.showError("Reactor failed",e);
			return;
		}
	}

	// implements abstract methods for process initialization
	protected long initializeTask() {
		done = false;
		canceled = false;
		outputFilePath = (String)state.getProperty("ReactorOptionsPanel_OutputPath");
		exportedReactions = 0;

		productsNeeded = ((String)state.getProperty("ReactorOptionsPanel_OutputType")).equalsIgnoreCase("Product");

		// we need several reactants readers for the process, ones with just the files
		String[] reactantFiles = (String[])state.getProperty("ReactorReactantSelector_ReactantFilenameArray");

		// Each reactant file is read through once by skipping records so that its record count is
		// known.
		long[] fileSizes = new long[reactantFiles.length];
		for (int i = 0; i < reactantFiles.length; i++) {
			try {
				MDocSource sourceProducer = new MolImporter(reactantFiles[i]);
				while (sourceProducer.skipRecord()) {
					// pass
				}
				fileSizes[i] = sourceProducer.getRecordCountMax();
			} catch (Exception e) {
				// A file that cannot be counted shows the error and keeps size 0.
				AlchemistError.showError(e);
			}			
		}

		// determine the length of the task
		long lenghtOfTask = 0;
		// Example with files of 3 and 4 records: Sequential mode expects 4 sets, any other mode
		// 3*4=12; a size of 0 makes the combinatorial product 0.
		if (((String)state.getProperty("ReactorOptionsPanel_MultipleProcMode")).equalsIgnoreCase("Sequential")) {
			// sequential mode: size of the longest file
			for (int i = 0; i < fileSizes.length; i++) {
				lenghtOfTask = Math.max(fileSizes[i],lenghtOfTask);
			}
		} else {
			// combinatorial mode: multiply reactant file sizes
			lenghtOfTask = 1;
			for (int i = 0; i < fileSizes.length; i++) {
				lenghtOfTask *= fileSizes[i];
			}

		}
		return lenghtOfTask;		
	}

	public String getOutputFilePath() {
		return outputFilePath;
	}
	
	public boolean isProductsNeeded() {
		return productsNeeded;
	}
	
	public RxnMolecule getCurrentReaction() {
		return currentReaction;
	}

}
