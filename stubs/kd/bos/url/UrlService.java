/* Stand-in for the host platform's API: the full address of a stored file (the file service keeps files in a local folder). */
package kd.bos.url;

public class UrlService {
    public static String getAttachmentFullUrl(String url) {
        return url;
    }
}
