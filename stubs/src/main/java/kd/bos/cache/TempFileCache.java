// Stand-in for the Kingdee Cosmic platform (kd.bos): keeps downloadable bytes under a new url, in the file service's store.
package kd.bos.cache;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    TempFileCache() {
    }

    /**
     * Stores the bytes at "/tempfile/<id>/<fileName>" and returns "tempfile/download.do?id=<id>&name=<fileName>",
     * which FileServiceExt.getRealPath maps back to that path. The stand-in does not expire entries.
     */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        String name = fileName == null ? "" : fileName;
        String path = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(name, "/tempfile/" + id + "/" + name, in));
        if (path == null) {
            throw new KDException("nothing to cache for " + fileName);
        }
        try {
            return "tempfile/download.do?id=" + id + "&name=" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
