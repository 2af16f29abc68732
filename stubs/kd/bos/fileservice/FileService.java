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

    /** The temporary folder that holds the attachment files; a url that is a path ("/a/b.png") names a file in it. */
    public static final Path ROOT = tempRoot();

    private static Path tempRoot() {
        try {
            return Files.createTempDirectory("attachments");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path file(String url) {
        return url.startsWith("file:") ? Path.of(URI.create(url)) : ROOT.resolve(url.replaceFirst("^/+", ""));
    }

    /** Deletes the file of the url, if it is one of the temporary folder. */
    public static void delete(String url) {
        try {
            Files.deleteIfExists(file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
