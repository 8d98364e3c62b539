// Stand-in for the Kingdee Cosmic platform (kd.bos): a file to upload (name, target path, content).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String path;
    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        // This stub drops fileName; the platform's FileItem keeps it.
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
