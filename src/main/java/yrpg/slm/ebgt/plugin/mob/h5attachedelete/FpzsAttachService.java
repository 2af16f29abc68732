/*
 * Chooses the preview image for one attachment JSON entry and turns it into a full URL through
 * UrlServiceUtils.getFileFullUrl. The choice reads snapshotUrl, iconUrl, attachType and attachUrl
 * from the entry.
 */
package yrpg.slm.ebgt.plugin.mob.h5attachedelete;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * @Classname FpzsAttachService
 * @Description 发票助手相关的操作
 */

public class FpzsAttachService {
        private static Log logger = LogFactory.getLog(FpzsAttachService.class);

        private static final String ATTACH_PDF_ICON_NAME = "fpy_icon_pdf.png";
        private static final String ATTACH_PDF_ICON_URL = "/rim/attach/" + ATTACH_PDF_ICON_NAME;

        private static final String[] ALLOW_FILE_TYPE = new String[]{
                "png", "bmp", "jpg", "jpeg", "webp", "pdf",
                "doc", "docx", "xls", "xlsx", "pptx", "txt"
        };


        public static String getPreviewIconFullUrl(JSONObject jsonObject) {
            String iconImage = getPreviewIconUrl(jsonObject);

            return UrlServiceUtils.getFileFullUrl(iconImage);
        }

        /**
         * Priority is snapshotUrl, then iconUrl, then the built-in icon for attachType; a null
         * entry gives null, which getFileFullUrl passes through unchanged.
         */
        public static String getPreviewIconUrl(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }

            String iconImage;

            if (StringUtils.isNotEmpty(jsonObject.getString("snapshotUrl"))) {
                //快照地址如果不为空就先显示快照地址
                iconImage = jsonObject.getString("snapshotUrl");
            } else if (StringUtils.isNotEmpty(jsonObject.getString("iconUrl"))) {

                //文件图标
                iconImage = jsonObject.getString("iconUrl");
            } else {
                // May still be null when attachType has no built-in icon.
                iconImage = AttachConstant.getAttachIconUrl(jsonObject.getString("attachType"));
            }

            // Type "2" overrides every choice above with attachUrl itself.
            if ("2".equals(jsonObject.getString("attachType"))) {
                //附件类型为2时直接使用附件地址
                iconImage = jsonObject.getString("attachUrl");
                return iconImage;
            }

            return iconImage;
        }
    }
