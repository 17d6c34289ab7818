// Stand-in for the host platform's kd.bos.cache.TempFileCache: saveAsUrl writes the stream to a file
// under java.io.tmpdir and returns its file: URL.
package kd.bos.cache;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class TempFileCache {
    /**
     * timeoutSeconds is ignored here; in the platform the cached file expires after it.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            File dir = new File(System.getProperty("java.io.tmpdir"), "standin-tempfile/" + UUID.randomUUID());
            dir.mkdirs();
            File file = new File(dir, new File(name).getName());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.toURI().toString();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
