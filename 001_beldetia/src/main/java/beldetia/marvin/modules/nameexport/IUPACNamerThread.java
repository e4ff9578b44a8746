/*
 * Runs name generation on a worker thread with a time limit. getName starts the thread and waits
 * up to timeout seconds. It then stops a still-running thread and throws TimeoutError, or rethrows
 * whatever run captured, or returns computedName. A timeout of 0 names on the calling thread with
 * no limit.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

class IUPACNamerThread extends Thread {
    
    Molecule m;
    IUPACNamer.Error error;
    RuntimeException runtimeException;
    String computedName;

    
    static String generateName(Molecule m, int timeout, boolean throwErrors) throws IUPACNamer.Error {
        String name = throwErrors ? getName(m, timeout) : getNameNoThrow(m, timeout);
        return name;
    }

    /**
     * Returns a placeholder containing the SMILES string if naming fails.
     */
    private static String getNameNoThrow(Molecule m, int timeout) {
        // Only IUPACNamer.Error, TimeoutError included, is turned into "NO NAME: " plus the SMILES
        // string; runtime exceptions still propagate.
        try {
            return getName(m, timeout);
        } catch(IUPACNamer.Error e) {
            return "NO NAME: " + m.toFormat("smiles");
        }
    }

    
    static String getName(Molecule m, int timeout) throws IUPACNamer.Error {
        if(timeout == 0)
            return new NamingCentral().getName(m);
        try {
            IUPACNamerThread namer = new IUPACNamerThread(m);
            namer.start();
            // The timeout is given in seconds, so 60 becomes a 60000 ms join.
            namer.join(timeout * 1000);
            if(namer.isAlive()) {
                namer.stop();
                throw new IUPACNamer.TimeoutError(timeout);
            } else {
                // run's fields are read only after join returns and the thread is dead, so its
                // writes are visible here.
                if(namer.error != null)
                    throw namer.error;
                if(namer.runtimeException != null)
                    throw namer.runtimeException;
                return namer.computedName;
            }
        } catch(InterruptedException e) {
            throw new IUPACNamer.Error("Name generation interrupted", e);
        }
    }

    IUPACNamerThread(Molecule m) {
        this.m = m;
    }

    /**
     * Catching both exception types stores them so that getName can rethrow them on the caller's
     * thread.
     */
    public void run() {
        try {
            computedName = new NamingCentral().getName(m);
        } catch(IUPACNamer.Error e) {
            this.error = e;
        } catch(RuntimeException e) {
            this.runtimeException = e;
        }
    }
}
