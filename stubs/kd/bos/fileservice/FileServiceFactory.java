// Stand-in for the Kingdee Cosmic platform: gives the attachment file service.
package kd.bos.fileservice;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
