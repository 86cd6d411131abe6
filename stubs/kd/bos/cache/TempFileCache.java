/* Stand-in for the host platform's API: temporary files, kept in the file service's folder. */
package kd.bos.cache;

import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {
    static final TempFileCache INSTANCE = new TempFileCache();

    public String saveAsUrl(String name, InputStream in, int timeout) {
        return FileServiceFactory.getAttachmentFileService().upload(name, in);
    }
}
