// Stand-in for the Kingdee Cosmic platform (kd.bos): gives the attachment file service, an in-memory byte store by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExtFactory;

/**
 * Every caller shares one attachment service that keeps uploaded bytes in a JVM-wide map by path,
 * so content lasts only as long as the process. Reads try the path as given, then the real path
 * the url maps to. batchDownload writes one zip folder per Dir and numbers repeated entry names.
 * Both download methods ignore the userAgent argument.
 */
public class FileServiceFactory {

    private static final FileService ATTACHMENT_SERVICE = new MemoryFileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_SERVICE;
    }

    /** One byte store for the whole JVM: path -> bytes. Temp file URLs are stored here too (see TempFileCache). */
    private static final class MemoryFileService implements FileService {

        private static final Map<String, byte[]> STORE = new ConcurrentHashMap<>();

        @Override
        public InputStream getInputStream(String path) {
            byte[] bytes = find(path);
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        }

        @Override
        public String upload(FileItem item) {
            if (item == null || item.getInputStream() == null || item.getPath() == null || item.getPath().isEmpty()) {
                return null;
            }
            try (InputStream in = item.getInputStream()) {
                STORE.put(item.getPath(), readAll(in));
            } catch (IOException e) {
                throw new KDException("upload failed: " + item.getPath(), e);
            }
            return item.getPath();
        }

        @Override
        public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
            try {
                ZipOutputStream zip = new ZipOutputStream(out);
                Set<String> names = new HashSet<>();
                for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                    String folder = (dir.getName() == null ? "" : dir.getName()) + "/";
                    if (names.add(folder)) {
                        zip.putNextEntry(new ZipEntry(folder));
                        zip.closeEntry();
                    }
                    for (BatchDownloadRequest.File file : dir.getFiles()) {
                        byte[] bytes = require(file.getUrl());
                        zip.putNextEntry(new ZipEntry(uniqueName(names, folder, file.getName())));
                        zip.write(bytes);
                        zip.closeEntry();
                    }
                }
                zip.finish();
            } catch (IOException e) {
                throw new KDException("batch download failed: " + e.getMessage(), e);
            }
        }

        @Override
        public void download(String path, OutputStream out, String userAgent) {
            try {
                out.write(require(path));
            } catch (IOException e) {
                throw new KDException("download failed: " + path, e);
            }
        }

        /** Looks a path up as given, then as the real path of a url. */
        private static byte[] find(String pathOrUrl) {
            if (pathOrUrl == null) {
                return null;
            }
            byte[] bytes = STORE.get(pathOrUrl);
            if (bytes == null) {
                String real = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(pathOrUrl);
                bytes = real == null ? null : STORE.get(real);
            }
            return bytes;
        }

        private static byte[] require(String pathOrUrl) {
            byte[] bytes = find(pathOrUrl);
            if (bytes == null) {
                throw new KDException("file not found: " + pathOrUrl);
            }
            return bytes;
        }

        /** Entry name inside folder; a repeated name gets " (n)" before its extension. */
        private static String uniqueName(Set<String> names, String folder, String fileName) {
            String name = fileName == null || fileName.isEmpty() ? "file" : fileName;
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            String entry = folder + name;
            for (int n = 1; !names.add(entry); n++) {
                entry = folder + base + " (" + n + ")" + ext;
            }
            return entry;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
