// Stand-in for the Kingdee Cosmic platform: decodes the stored path of a file (paths here are stored plain).
package kd.bos.fileservice.path;

public class DecodeFileFactory {
    public static DecodeFileFactory getDecodeService() {
        return new DecodeFileFactory();
    }

    public String getDecodeFilePath(String path) {
        return path;
    }
}
