/*
 * Turns one invoice attachment record into the map an attachment panel row uses. It downloads the
 * file through its local URL, works out a byte size and a file name with a usable extension, and
 * saves the stream into the temporary file cache. It then returns the name, size, cache URL,
 * serial-number uid and remark. The nested enum maps attachment type codes to extensions and
 * decides which suffixes count as real extensions. The result is null when attachment syncing is
 * off, in the dev environment, or when the download yields no stream.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;
import yrpg.slm.ebgt.common.utils.invoice.HttpServiceHelper;
import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;

public class AttachmentUtils {
    private static Log log = LogFactory.getLog(AttachmentUtils.class);

    public static Map<String, Object> buildInvoiceAttachmentMap(InvoiceAttachmentVo attachment) {
        if (!KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill() || ErStdConfig.isDev()) {
            log.info("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: 未开启同步附件");
            return null;
        }

        Map<String, Object> urlData = HttpServiceHelper.doGetInputStream(attachment.getLocalUrl());
        InputStream attachStream = (InputStream) urlData.get("in");
        if (attachStream == null) {
            return null;
        }

        // 附件大小
        Long size = (Long) urlData.get("size");
        log.info(String.format("urlData size: %d", size));
        try {
            // A positive size reported with the download wins; otherwise available() is used. That
            // is only an estimate of the bytes readable without blocking, so it can be 0, which
            // the read-back after saving handles. If it throws, size keeps its earlier value.
            size = (size != null && (size > 0)) ? size : ((long) attachStream.available());
            log.info(String.format("attachStream.available() : %d", attachStream.available()));
        } catch (Exception e) {
            log.info("发票集成,文件大小获取失败" + e.getMessage());
        }

        // 根据附件后缀类型 生成 附件名后缀
        String originalFileName = attachment.getOriginalFileName();
        String extension = "";
        // A suffix from the original name is kept only if isValid accepts it. For example,
        // scan.jpeg gives jpeg, but table.numbers gives nothing and falls through to the type
        // code.
        if (StringUtils.isNotBlank(originalFileName)) {
            int lastIndexOfDot = originalFileName.lastIndexOf(AttType.DOT);
            if (lastIndexOfDot >= 0) {
                String fileName = originalFileName.substring(lastIndexOfDot + 1);
                extension = AttType.isValid(fileName) ? fileName : "";
            }
        }

        if (StringUtils.isBlank(extension)) {
            String attType = attachment.getAttachmentType();
            if (!StringUtils.isBlank(attType)) {
                // Type code lookup: 1 gives pdf, 7 gives ppt, and an unmapped code gives unknown.
                extension = AttType.getExtByType(attType);
            }
        }

        String attType = attachment.getAttachmentName();
        // The display name prefers the attachment name. The extension is appended when the name
        // has no dot or its suffix is not valid; for example, receipt.v2 with extension pdf
        // becomes receipt.v2.pdf. An empty extension leaves a trailing dot.
        String fileName = StringUtils.isNotBlank(attType) ? attType : originalFileName;
        if (StringUtils.isNotBlank(fileName)) {
            int lastIndexOfDot = fileName.lastIndexOf(AttType.DOT);
            if (lastIndexOfDot < 0) {
                fileName += AttType.DOT + extension;
            } else {
                String uid = fileName.substring(lastIndexOfDot + 1);
                boolean valid = AttType.isValid(uid);
                if(!valid){
                    fileName += AttType.DOT + extension;
                }
            }
        } else {
            fileName = "default";
        }

        String filePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, attachStream, 3000);
        // When no positive size was found, the saved file is read back in full just to count its
        // bytes. If that read fails, 1024 is used so the row still carries a size.
        if (size <= 0) {
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            InputStream inputStream = attachmentFileService.getInputStream(filePath);
            try {
                byte[] bytes = ByteStreams.toByteArray(inputStream);
                size = (long) bytes.length;
                log.info(String.format("FileServiceFactory.getAttachmentFileService() file size : %d", size));
            } catch (IOException e) {
                log.error("获取附件文件大小失败", e);
                size = 1024L;
            }
        }
        String uid = attachment.getSerialNo();
        Map<String, Object> filePanelMap = new HashMap<>(8);
        filePanelMap.put("name", fileName);
        filePanelMap.put("size", size);
        filePanelMap.put("type", "pdf");
        filePanelMap.put("status", "success");
        filePanelMap.put("url", filePath);
        // The uid is the bare serial number, and
        // AttachmentCountUtils.getInvoiceAttachmentSerialNoSet reads this uid key back from panel
        // rows.
        filePanelMap.put("uid", uid);
        filePanelMap.put("description", attachment.getRemark());
        return filePanelMap;
    }

    /**
     * Maps attachment type codes from the invoice record to file extensions; codes not listed here
     * resolve to unknown in getExtByType.
     */
    public enum AttType {
        PDF("1", "pdf"),
        PNG("2", "png"),
        DOC("3", "doc"),
        XLS("6", "xls"),
        PPTX("7", "ppt"),
        TXT("8", "txt");


        public static final String DOT = ".";
        public static final String REGEX = "(doc|docx|pdf|txt|rtf|odt|wps|wpd|pages|xls|xlsx|csv|ods|fods|ots|gnumeric" +
                "|numbers|ppt|pptx|pps|ppsx|odp|fodp|otp|key|jpg|jpeg|png|gif|bmp|tiff|psd|mp3|wav|m4a|mp4|mov|avi|mkv" +
                "|flv|zip|rar|7z|tar)";


        private String type;
        private String extension;

        AttType(String type, String extension) {
            this.type = type;
            this.extension = extension;
        }

        public static boolean isValid(String extension) {
            // matches needs the whole string to match REGEX, and the four-character cap also
            // rejects longer names that REGEX lists, such as pages or gnumeric. Case matters, so
            // PDF fails.
            return extension != null && extension.length() > 0 && extension.length() <= 4 && extension.matches(REGEX);
        }


        public static String getExtByType(String type) {
            if (StringUtils.isBlank(type)) {
                return "unknown";
            }

            AttType[] values = values();
            Optional<AttType> findFirst = Stream.of(values).filter(v -> v.getType().equals(type)).findFirst();
            return findFirst.isPresent() ? findFirst.get().getExtension() : "unknown";
        }

        public String getType() {
            return type;
        }

        public String getExtension() {
            return extension;
        }

    }
}
