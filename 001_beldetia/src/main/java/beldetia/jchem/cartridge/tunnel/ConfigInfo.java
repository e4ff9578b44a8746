package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * A {@link java.io.Serializable} interface for configuration
 * operations.
 */
public interface ConfigInfo extends Serializable {

}
