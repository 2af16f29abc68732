/*
 * Holds fixed names and icon paths for attachment handling: the attachment table name, category
 * IDs and number, and five built-in file-type icon paths. getAttachIconUrl turns a file-type code
 * into one of those paths, and isLocalIcon lets URL building tell such built-in icons apart from
 * stored files.
 */
package yrpg.slm.ebgt.plugin.mob.h5attachedelete;

public class AttachConstant {
    public static final String ATTACH_TABLE_NAME = "rim_attach";


    /**
     * 其他附件分类ID
     */
    public static final Long ATTACH_OTHER_CATEGORY_ID = 1503640633833994240L;

    public static final Long ATTACH_LIST_CATEGORY_ID = 1503642129396971520L;

    public static final String ATTACH_LIST_CATEGORY_NUMBER = "F014";

    /**
     * pdf图标
     */
    public static final String ATTACH_PDF_ICON = "/icons/pc/label/fpy_pdf.png";
    public static final String ATTACH_WORD_ICON = "/icons/pc/label/fpy_word_doc.png";
    public static final String ATTACH_EXCEL_ICON = "/icons/pc/label/fpy_excel_xls.png";
    public static final String ATTACH_PPT_ICON = "/icons/pc/label/fpy_ppt.png";
    public static final String ATTACH_TXT_ICON = "/icons/pc/label/fpy_txt.png";

    /**
     * Maps type code "1" to the PDF icon, "5" to Word, "6" to Excel, "7" to PPT and "8" to TXT;
     * any other code, null included, returns null, so callers must handle a missing icon.
     */
    public static String getAttachIconUrl(String fileType) {
        if ("7".equalsIgnoreCase(fileType)) {
            return ATTACH_PPT_ICON;
        } else if ("5".equalsIgnoreCase(fileType)) {
            return ATTACH_WORD_ICON;
        } else if ("6".equalsIgnoreCase(fileType)) {
            return ATTACH_EXCEL_ICON;
        } else if ("8".equalsIgnoreCase(fileType)) {
            return ATTACH_TXT_ICON;
        } else if ("1".equalsIgnoreCase(fileType)) {
            return ATTACH_PDF_ICON;
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against the five icon paths; null gives false.
     */
    public static boolean isLocalIcon(String path) {
        return (ATTACH_PDF_ICON.equals(path) || ATTACH_WORD_ICON.equals(path)
                || ATTACH_EXCEL_ICON.equals(path) || ATTACH_PPT_ICON.equals(path)
                || ATTACH_TXT_ICON.equals(path));
    }
}
