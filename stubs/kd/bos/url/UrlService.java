// Stand-in for the Kingdee Cosmic platform: the addresses of the web client and of attachment files.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    /** The web client's root, without the trailing slash. */
    public static String getDomainContextUrl() {
        String path = RequestContext.get().getClientFullContextPath();
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** The download address of a file of the attachment file service. */
    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
