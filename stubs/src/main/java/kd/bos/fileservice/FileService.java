// Stand-in for the Kingdee Cosmic platform (kd.bos): the attachment file service (bytes kept in memory by path).
package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileService {

    /** The stored bytes of path, or null when nothing is stored there. */
    InputStream getInputStream(String path);

    /** Stores the item's bytes under its path and returns the path (null when the item has no content or path). */
    String upload(FileItem item);

    /** Writes a zip with one folder per Dir holding its Files. */
    void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent);

    /** Writes the bytes stored under path. */
    void download(String path, OutputStream out, String userAgent);
}
