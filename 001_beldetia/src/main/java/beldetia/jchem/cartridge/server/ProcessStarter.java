/*
 * Declares an empty class, with no fields or methods, in this package.
 */
package beldetia.jchem.cartridge.server;

public class ProcessStarter {
}
