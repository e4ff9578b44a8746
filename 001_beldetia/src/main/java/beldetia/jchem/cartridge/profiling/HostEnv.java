/*
 * Serializable record describing a host: its id, name, operating system and version, CPU vendor
 * and speed, and number of CPUs.
 */
package beldetia.jchem.cartridge.profiling;

import java.io.Serializable;

public class HostEnv implements Serializable {
    
    public int     id;
    public String  hostName;
    public String  osName;
    public String  osVersion;
    public String  cpuVendor;
    public int     cpuSpeed;
    public int     nrOfCpus;
    
    public HostEnv() {
    }

    /**
     * Copies all seven fields one by one. The strings are shared as references, not duplicated.
     */
    public HostEnv( HostEnv other ) {
        id = other.id;
        hostName = other.hostName;
        osName = other.osName;
        osVersion = other.osVersion;
        cpuVendor = other.cpuVendor;
        cpuSpeed = other.cpuSpeed;
        nrOfCpus = other.nrOfCpus;
    }

}
