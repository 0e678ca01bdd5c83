/*
 * Stand-in for a remote media service's upload server, which cannot be reached here. It receives
 * a file's bytes into its own folder and reports the progress as a percentage.
 */
package standin.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadServer {

    public interface ProgressListener {
        void onProgress(int percent);
    }

    private final File folder;

    public UploadServer(File folder) {
        this.folder = folder;
    }

    public File receive(String fileName, InputStream in, long length, ProgressListener listener) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File received = new File(folder, fileName);
        OutputStream out = new FileOutputStream(received);
        try {
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                listener.onProgress(length > 0 ? (int) (total * 100 / length) : 0);
            }
        } finally {
            out.close();
        }
        listener.onProgress(100);
        return received;
    }
}
