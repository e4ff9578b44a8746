package beldetia.jchem.cartridge.servlets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class buffers stream data and only sends data if buffer size
 * exceeds certain limit or the stream is flushed.
 */
public class ADLOutputStream extends OutputStream {

    public static int lastId = 0;

    private int id;
    private OutputStream realOut = null;
    private ByteArrayOutputStream nextToLastBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream lastBuffer = new ByteArrayOutputStream();
    private WriterThread writerThread;
    private int buffSize;
    private int byteCount;

    /**
     * builds a new ADLOutputStream and starts writer thread
     *
     * @param realOut  output stream of servlet response
     * @param buffSize buffer size that will trigger real output stream write
     */
    public ADLOutputStream(OutputStream realOut, int buffSize) {
        // Set unique id to this instance.
        synchronized (getClass()) {
            this.id = lastId;
            lastId++;
        }

        this.realOut = realOut;
        this.buffSize = buffSize;

        writerThread = new WriterThread(this);
        writerThread.start();
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) throws IOException {
        byte barray[] = { (byte)(b & 0x000000FF) };
        write(barray, 0, 1);
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] b, int off, int len) throws IOException {
         boolean notifyWriterThread = false;
         synchronized (nextToLastBuffer) {
             nextToLastBuffer.write(b, off, len);
             if (nextToLastBuffer.size() >= buffSize) {
                 notifyWriterThread = true;
             }
         }

         if (notifyWriterThread) {
            // notify only if the buffer limit is reached
            synchronized (writerThread) {
                // wake up writer thread
                writerThread.notify();
            }
         }
         byteCount += len;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException {
        synchronized (writerThread) {
            writerThread.notify();
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    public synchronized void close() throws IOException {
        writerThread.callItADay();

        // Wait for writer thread to empty streams and close the real output.
        try {
          this.wait();
        } catch (InterruptedException ie) {};
    }

    public int getByteCount() {
        return byteCount;
    }

    public void setByteCount(int byteCount) {
        this.byteCount = byteCount;
    }

    /**
     * Actual writer thread.
     */
    private static class WriterThread extends Thread {

        /** controls when to stop */
        private boolean goOn;

        /** outer owner */
        private final ADLOutputStream owner;

        public WriterThread( ADLOutputStream owner ) {
            this.owner = owner;
            goOn = true;
        }

        /* (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        public synchronized void run() {
            try {
                run_();
                synchronized ( owner ) {
                    owner.notify();
                }
            } catch (Throwable tbl) {
                tbl.printStackTrace();
            }
        }//run()


        /**
         * periodically transfer small buffer to big buffer and
         * copy it to real output stream
         */
        private void run_() {

            int iterCount = 0;
            try {
                while (goOn) {
                    iterCount++;

                    if (iterCount == 2) {
                        copyBufferAndWrite();
                    }

                    // Don't forget how synchronization supposed to work.
                    // 1 wait() is always called inside a while()!
                    // 2 Object that we call wait() upon is a monitor which is given up by our thread!
                    wait();

                    copyBufferAndWrite();
                }
            } catch (Throwable tbl) {
                tbl.printStackTrace();

                String errMsg = "Error [Exception] in WriterThread: " + tbl.getMessage();
                try {
                    owner.realOut.write(errMsg.getBytes());
                    owner.realOut.flush();
                    owner.realOut.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
                return;
            }

            // last chance
            try {
                copyBufferAndWrite();
                owner.realOut.close();
            } catch (IOException io) {
                io.printStackTrace();
            }
        }//run_()


        public synchronized void callItADay() {
            goOn = false;

            notify();
        }//callItADay()

        /**
         * Transfers data from auxiliary buffers into real output.
         *
         * @throws IOException
         */
        private void copyBufferAndWrite() throws IOException {
            synchronized (owner.nextToLastBuffer) {
                if (owner.nextToLastBuffer.size() > 0) {
                    owner.lastBuffer.write(owner.nextToLastBuffer.toByteArray());
                    owner.nextToLastBuffer.reset();
                }
            }

            int size = owner.lastBuffer.size();
            if (size > 0) {
                owner.realOut.write(owner.lastBuffer.toByteArray());
                owner.realOut.flush();
                owner.lastBuffer.reset();
            }
        }
    }
}
