/*
 * Makes RMI sockets whose streams tell the calling thread which socket it is using. Each read or
 * write on a client socket first passes the socket to InterruptibleRMIThreadFactory.using and
 * clears it in a finally block, even when the call throws. The wrapped streams are built once per
 * socket and reused. Server sockets are plain, and all instances compare equal.
 */
package org.neilja.net.interruptiblermi;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Stand-in for the outside library's interruptible RMI socket factory. Client sockets report
 * every blocking read and write to the calling thread, so that a thread made by
 * {@link InterruptibleRMIThreadFactory} can close the socket when interrupted. Server sockets
 * are plain.
 */
public class InterruptibleRMISocketFactory
    implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable
{
    private static final long serialVersionUID = 1L;

    public Socket createSocket(String host, int port) throws IOException {
        return new InterruptibleSocket(host, port);
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket(port);
    }

    /** All instances make the same sockets, so RMI may share connections between them. */
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    public int hashCode() {
        return getClass().hashCode();
    }

    private static class InterruptibleSocket extends Socket {

        private InputStream in;
        private OutputStream out;

        InterruptibleSocket(String host, int port) throws IOException {
            super(host, port);
        }

        public synchronized InputStream getInputStream() throws IOException {
            if (in == null) {
                final Socket socket = this;
                in = new FilterInputStream(super.getInputStream()) {
                    public int read() throws IOException {
                        InterruptibleRMIThreadFactory.using(socket);
                        try {
                            return super.read();
                        }
                        finally {
                            InterruptibleRMIThreadFactory.using(null);
                        }
                    }
                    public int read(byte[] b, int off, int len) throws IOException {
                        InterruptibleRMIThreadFactory.using(socket);
                        try {
                            return super.read(b, off, len);
                        }
                        finally {
                            InterruptibleRMIThreadFactory.using(null);
                        }
                    }
                };
            }
            return in;
        }

        public synchronized OutputStream getOutputStream() throws IOException {
            if (out == null) {
                final Socket socket = this;
                out = new FilterOutputStream(super.getOutputStream()) {
                    public void write(int b) throws IOException {
                        InterruptibleRMIThreadFactory.using(socket);
                        try {
                            out.write(b);
                        }
                        finally {
                            InterruptibleRMIThreadFactory.using(null);
                        }
                    }
                    public void write(byte[] b, int off, int len) throws IOException {
                        InterruptibleRMIThreadFactory.using(socket);
                        try {
                            out.write(b, off, len);
                        }
                        finally {
                            InterruptibleRMIThreadFactory.using(null);
                        }
                    }
                };
            }
            return out;
        }
    }
}
