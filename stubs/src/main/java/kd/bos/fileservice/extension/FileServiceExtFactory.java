// Stand-in for the Kingdee Cosmic platform (kd.bos): gives the url-to-path mapper of the attachment file service.
package kd.bos.fileservice.extension;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class FileServiceExtFactory {

    private static final FileServiceExt EXT = new FileServiceExt() {
        /**
         * "...?path=<p>" gives p; a temp file url "tempfile/download.do?id=<id>&name=<name>" (made by TempFileCache)
         * gives "/tempfile/<id>/<name>", where TempFileCache stored the bytes; anything else is already a path.
         */
        @Override
        public String getRealPath(String url) {
            if (url == null) {
                return null;
            }
            int q = url.indexOf('?');
            if (q < 0) {
                return url;
            }
            Map<String, String> params = queryParams(url.substring(q + 1));
            if (params.containsKey("path")) {
                return params.get("path");
            }
            if (url.substring(0, q).endsWith("tempfile/download.do") && params.containsKey("id")) {
                String name = params.get("name");
                return "/tempfile/" + params.get("id") + "/" + (name == null ? "" : name);
            }
            return url;
        }
    };

    private FileServiceExtFactory() {
    }

    public static FileServiceExt getAttachFileServiceExt() {
        return EXT;
    }

    private static Map<String, String> queryParams(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return params;
    }
}
