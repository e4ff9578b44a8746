package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

/**
 * Implements import-export functions.
 */
public abstract class LoadSaveBase {

    /**
     * Used to report write errors and as the parent of warning dialogs.
     */
    protected MolPanel molPanel = null;

    /**
     * Writes <code>content</code> to <code>f</code> overwriting the original
     * contents of the file.
     *
     * If <code>append&nbsp;==&nbsp;true</code>, append mode.
     *
     * @return <code>true</code> for success, <code>false</code> otherwise.
     */
    protected boolean simpleWrite(File f, String content, boolean append) {
        // Every '\n' becomes the platform line separator, and the last line gets one too: "a\nb"
        // is written as "a", eol, "b", eol. Empty content writes a single eol. Null writes
        // nothing.
        String eol = System.getProperty("line.separator");
        try {
            OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(f.getPath(), append), "UTF-8");
            int index = 0;
            if (content != null)
                do {
                    int eolindex = content.indexOf('\n', index);
                    if (eolindex == -1)
                        eolindex = content.length();
                    fw.write(content.substring(index, eolindex));
                    fw.write(eol);
                    index = eolindex + 1;
                } while (index < content.length());
            fw.close();
            return true;
        } catch (IOException ex) {
            molPanel.error("Cannot write file " + f.getPath(), ex);
            return false;
        }
    }

    static Class randomAccessFileClass;

    /**
     * Replaces a section of <code>raf</code> between positions
     * <code>start</code> and <code>end</code> with the content of
     * <code>data</code>.
     *
     * The write position of <code>raf</code> may be modified.
     */
    protected void replaceFileContents(RandomAccessFile raf, long start, long end, byte[] data) throws IOException {
        byte[] chunk = new byte[65536];
        long length = raf.length();
        raf.seek(start);
        // Shrink or same-size case: data goes in place and the tail moves left by delta.
        if (start + data.length <= end) {
            // new data fits in the section from start to end
            raf.write(data);
            // Bytes freed, e.g. start 10, end 30 and 5 data bytes give delta 15, so the tail at 30
            // moves to 15.
            int delta = (int) (end - start - data.length);
            if (delta != 0) {
                long pos = end;
                // Copying forward is safe here because the destination always lies before the
                // source.
                while (pos < length) {
                    raf.seek(pos);
                    int l = raf.read(chunk);
                    raf.seek(pos - delta);
                    raf.write(chunk, 0, l);
                    pos += l;
                }
            }
            // attempt to truncate the file. Fails if not Java 1.2 or later.
            if (delta != 0) {
                length -= delta;
                try {
                    // setLength is reached through reflection and cached in randomAccessFileClass.
                    Method m = (randomAccessFileClass == null
                        ? randomAccessFileClass = classForName("java.io.RandomAccessFile")
                        : randomAccessFileClass).getMethod("setLength",
                                new Class[] { Long.TYPE });
                    m.invoke(raf, new Object[] { new Long(length) });
                } catch (NoSuchMethodException ex) {
                    // cannot truncate. Fill the end of the file with zeroes
                    raf.seek(length);
                    byte[] tmp = new byte[delta];
                    raf.write(tmp);
                    JOptionPane.showMessageDialog(molPanel,
                                                  "Cannot truncate file in a Java 1.1 VM.\n"
                                                  + "End of file filled with zero bytes instead.\n"
                                                  + "Please upgrade your JVM to 1.2 or later.",
                                                  "Cannot truncate file in Java 1.1",
                                                  JOptionPane.WARNING_MESSAGE);
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                } catch (InvocationTargetException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // new data doesn't fit in the old section, must make room
            int delta = (int) (start + data.length - end);
            // Chunks are moved from the end backward so an overlapping move never overwrites
            // unread bytes. For files shorter than one chunk, pos is negative and the loop is
            // skipped.
            long pos = length - chunk.length;
            byte[] deltabuf = new byte[delta];
            raf.seek(length);
            raf.write(deltabuf);
            while (pos > end) {
                // fill chunk from the file
                raf.seek(pos);
                int l = 0;
                // read may return fewer bytes than asked, so it loops until the chunk is full.
                do {
                    int d = raf.read(chunk, l, chunk.length - l);
                    if (d < 0) {
                        throw new IOException("read error in replaceFileContents");
                    }
                    l += d;
                } while (l != chunk.length);
                // move the chunk further by delta
                raf.seek(pos + delta);
                raf.write(chunk, 0, chunk.length);
                pos -= chunk.length;
            }
            // one chunk doesn't fit completely
            pos += chunk.length;
            int ll = (int) (pos - end);
            pos = end;
            // fill the remaining lastpart of the file into chunk
            raf.seek(pos);
            int d;
            int l = 0;
            while (l < ll) {
                d = raf.read(chunk, l, ll - l);
                if (d < 0) {
                    throw new IOException("read error in replaceFileContents");
                }
                l += d;
            }
            // write it out
            raf.seek(pos + delta);
            raf.write(chunk, 0, ll);

            // write the data out
            raf.seek(start);
            raf.write(data);
        }
    }

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
