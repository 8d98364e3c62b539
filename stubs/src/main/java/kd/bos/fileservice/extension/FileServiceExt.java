// Stand-in for the Kingdee Cosmic platform (kd.bos): maps an attachment/temp-file url to its path in the file service.
package kd.bos.fileservice.extension;

public interface FileServiceExt {

    String getRealPath(String url);
}
