// Stand-in for the Kingdee Cosmic platform (kd.bos): what a batch download zips (folders of files by url).
package kd.bos.fileservice;

public class BatchDownloadRequest {

    private Dir[] dirs = new Dir[0];

    /** The name is the platform's label for the request; the zip needs none. */
    public BatchDownloadRequest(String name) {
    }

    public Dir[] getDirs() {
        return dirs;
    }

    public void setDirs(Dir[] dirs) {
        this.dirs = dirs == null ? new Dir[0] : dirs;
    }

    /** One folder of the zip. */
    public static class Dir {

        private final String name;
        private File[] files = new File[0];

        public Dir(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public File[] getFiles() {
            return files;
        }

        public void setFiles(File[] files) {
            this.files = files == null ? new File[0] : files;
        }
    }

    /** One file of a folder: its entry name and the path/url its bytes are read from. */
    public static class File {

        private final String name;
        private final String url;

        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
