/* Stand-in for the host platform's API: the file service, a plain folder; a file's url is its path there. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileService {
    public static Path folder() {
        Path dir = Paths.get(System.getProperty("host.files", System.getProperty("java.io.tmpdir") + "/host-files"));
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores a file under its name and returns its url. */
    public String upload(String name, InputStream in) {
        Path file = folder().resolve(name);
        try {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.toString();
    }

    /** Writes the requested files as one zip, a folder per directory. */
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                for (BatchDownloadRequest.File f : dir.getFiles()) {
                    zip.putNextEntry(new ZipEntry(dir.getName() + "/" + f.getName()));
                    Files.copy(Paths.get(f.getUrl()), zip);
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
