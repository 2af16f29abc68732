// Stand-in for the Kingdee Cosmic platform: the attachment file service reads files by url (temporary files, or an HTTP server's).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileService {
    public InputStream getInputStream(String url) {
        try {
            if (url.startsWith("http:") || url.startsWith("file:")) {
                return URI.create(url).toURL().openStream();
            }
            return Files.newInputStream(Path.of(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileService getFileServiceExt() {
        return this;
    }

    public String getRealPath(String url) {
        return URI.create(url).getPath();
    }
}
