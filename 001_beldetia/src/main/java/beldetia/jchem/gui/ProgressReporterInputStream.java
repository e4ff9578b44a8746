/*
 * Wraps an input stream, counts the bytes read or skipped, and reports the count to a
 * ProgressReporter whose dialog is created in the constructor with a range of zero to the stream's
 * available() count. Progress is pushed once at least LIMIT bytes have built up since the last
 * push. Each read method checks the reporter and throws InterruptedIOException carrying the bytes
 * so far when the user has cancelled. close closes the stream and then the dialog.
 */
package beldetia.jchem.gui;

import java.awt.Component;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class ProgressReporterInputStream extends FilterInputStream {

    /**
     * For example, reading in 4096-byte blocks pushes progress on every fourth read.
     */
    private static int LIMIT = 16384;

    // bytes read since the last progress update
    private int disp = 0;
    
    // number of bytes read.
    private int nread = 0;

    private int size = 0;

    private ProgressReporter rep;
    
    public ProgressReporterInputStream(Component parent,
		    		       Object message,
				       boolean tExpNeeded,
				       InputStream in) {
	super(in);
	try {
	    // The range is whatever available() reports at construction. On IOException it is 0, and
	    // the reporter then uses a step of 1.
	    size = in.available();
	} catch (IOException ioe) {
	    size = 0;
	}
	rep = new ProgressReporter(parent, message, "", tExpNeeded, 0, size);
    }

    public ProgressReporter getProgressReporter() {
	return rep;
    }
        
    public int read() throws IOException {
        int c = in.read();
        if (c >= 0) {
            nread++;
            disp++;
            if (disp >= LIMIT) {
                disp = 0;
                rep.setProgress(nread);
            }
        }
        // The check also runs at end of stream, so a cancel is reported on the next call of any
        // read method.
        if (rep.isCanceled()) {
            InterruptedIOException x = 
                new InterruptedIOException("Work has been cancelled.");
            x.bytesTransferred = nread;
            throw x;
        }
        return c;
    }

    public int read(byte[] b) throws IOException {
        int nr = in.read(b);
        if (nr > 0) {
            nread += nr;
            disp += nr;
            if (disp >= LIMIT) {
                disp = 0;
                rep.setProgress(nread);
            }
        }
        if (rep.isCanceled()) {
            InterruptedIOException x = 
                new InterruptedIOException("Work has been cancelled.");
            x.bytesTransferred = nread;
            throw x;
        }
        return nr;
    }


    public int read(byte[] b,int off,int len) throws IOException {
        int nr = in.read(b,off,len);
        if (nr > 0) {
            nread += nr;
            disp += nr;
            if (disp >= LIMIT) {
                disp = 0;
                rep.setProgress(nread);
            }
        }
        if (rep.isCanceled()) {
            InterruptedIOException x = 
                new InterruptedIOException("Work has been cancelled.");
            x.bytesTransferred = nread;
            throw x;
        }
        return nr;
    }


    public long skip(long n) throws IOException {
        long nr = in.skip(n);
        if (nr > 0) {
            nread += nr;
            disp += nr;
            if (disp >= LIMIT) {
                disp = 0;
                rep.setProgress(nread);
            }
        }
        return nr;
    }

    public void close() throws IOException {
        in.close();
        rep.close();
    }

    public synchronized void reset() throws IOException {
        in.reset();
        // The position is recovered from the remaining count. For example, with size 100000 and
        // 60000 bytes available after reset, nread becomes 40000.
        nread = size - in.available();
        rep.setProgress(nread);
    }
}
