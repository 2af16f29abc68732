/*
 * Turns stored attachment or icon paths into absolute URLs. The five built-in icons are prefixed
 * with the domain context URL; other paths are resolved to a download URL and given a kd_cs_ticket
 * query parameter holding the session's kdCsrfToken. The two-argument variants can then swap the
 * domain context prefix for a caller-supplied base URL.
 */
package yrpg.slm.ebgt.plugin.mob.h5attachedelete;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;

/**
 * @Classname UrlServiceUtils
 * @Description 发票助手-URL相关的工具类
 */

public class UrlServiceUtils {

    public static String getFileFullUrl(String iconImage) {
        return getFileFullUrl(iconImage, null);
    }

    /**
     * 转换附件路径为绝对路径
     */
    public static String getFileFullUrl(String iconImage, String baseUrl) {

        // Null or blank input is returned unchanged.
        if (StringUtils.isBlank(iconImage)) {
            return iconImage;
        }

        if (AttachConstant.isLocalIcon(iconImage)) {

            iconImage = getLoaclIconFullUrl(iconImage, baseUrl);
        } else {

            iconImage = getDownloadUrl(iconImage, baseUrl);
        }

        return iconImage;
    }

    public static String getLoaclIconFullUrl(String path, String baseUrl) {
        String url = getLoaclIconFullUrl(path);
        return replacePath(url, baseUrl);
    }


    public static String getDownloadUrl(String path, String baseUrl) {
        String newPath = getDownloadUrl(path);
        return replacePath(newPath, baseUrl);
    }

    public static String replacePath(String path, String baseUrl) {
        if (StringUtils.isEmpty(path) || StringUtils.isEmpty(baseUrl)) {
            return path;
        }
        String context = UrlService.getDomainContextUrl();
        // Only a path starting with the context URL changes, e.g. context C, path C + "/a.png" and
        // base B give B + "/a.png"; an empty base leaves the path as is.
        return path.startsWith(context) ? path.replace(context, baseUrl) : path;
    }

    public static String getLoaclIconFullUrl(String path) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        String domianUrl = UrlService.getDomainContextUrl();
        // One leading slash is dropped so the join adds exactly one, e.g. "/icons/x.png" becomes
        // context + "/icons/x.png".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return domianUrl + '/' + path;
    }

    public static String getDownloadUrl(String path) {
        if (StringUtils.isNotEmpty(path)) {
            // Paths already starting with http only get the ticket; others go through the
            // platform's decode service and, if still not http, are built into an attachment URL
            // before the ticket is added.
            if (path.startsWith("http")) {
                return getCsPath(path);
            }
            String arfterDecodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
            if (arfterDecodePath.startsWith("http")) {
                return getCsPath(arfterDecodePath);
            }
            String previewUrl = UrlService.getAttachmentFullUrl(arfterDecodePath);
            return getCsPath(previewUrl);
        }
        return path;
    }

    public static String getCsPath(String path) {
        // The ticket is appended once, after "&" when a query string exists, else after "?", e.g.
        // "a?x=1" becomes "a?x=1&kd_cs_ticket=T".
        if (StringUtils.isNotEmpty(path) && !path.contains("kd_cs_ticket")) {
            String csTicketSuffix = getCsTicketSuffix();
            if (path.contains("?")) {
                //已含有问号则用&拼接
                path += "&" + csTicketSuffix;
            } else {
                path += "?" + csTicketSuffix;
            }
            return path;
        }
        return path;
    }

    /**
     * 返回cs票据
     */
    public static String getCsTicketSuffix() {
        String kdCsTicket = getCsrfToken(RequestContext.get().getGlobalSessionId());
        String kdCsTicketSuffix = "kd_cs_ticket=" + kdCsTicket;
        return kdCsTicketSuffix;
    }

    public static String getCsrfToken(String sessionId) {
        String tkey = "kdCsrfToken";
        String returnValue = "";

        // An empty session id or empty attribute map leaves the token as "", giving
        // "kd_cs_ticket=" with no value.
        if (StringUtils.isNotEmpty(sessionId)) {
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
            Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[]{tkey});
            if (sessionInfo != null && sessionInfo.size() > 0) {
                returnValue = sessionInfo.get(tkey);
            }
        }
        return returnValue;
    }
}
