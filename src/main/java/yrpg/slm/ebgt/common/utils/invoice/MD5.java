/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters.
 * md5crypt wraps this computation in log lines that record a number derived from the input and
 * output lengths rather than their text. hex turns one byte into two digits through the base
 * lookup table.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MD5 {
    private static final Log logger = LogFactory.getLog(MD5.class);

    /**
     * Lookup table from a 4-bit value (0 to 15) to its lowercase hex digit.
     */
    private static final char[] base = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String md5crypt(String sb) {
        logger.info("【发票云】token生成 input："+(sb!=null&&sb.length()>0?sb.length()-1:""));
        String sign = getMD5Sign(sb);
        logger.info("【发票云】token生成 token："+(sign!=null&&sign.length()>0?sign.length()-1:""));
        return sign;
    }

    /**
     * A null input throws a RuntimeException before any digest is computed. The builder is sized
     * 32 because each of the 16 digest bytes yields two characters.
     */
    public static String getMD5Sign(String input) {

        StringBuilder sb = new StringBuilder(32);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            if (input != null) {
                md5.update(input.getBytes("utf-8"));
            } else {
                throw new RuntimeException("md5 input string couldn't null");
            }
            byte[] digest = md5.digest();
            for (byte d : digest) {
                char[] chars = hex(d);
                sb.append(chars);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new KDException(e, new ErrorCode("md5 error", "not exist md5 instance"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }


    /**
     * The mask after the shift stops a negative byte from carrying sign bits into the index; e.g.
     * byte -1 (0xff) gives high 15 and low 15, producing "ff".
     */
    public static char[] hex(byte b) {
        int low = b & 0x0f;
        int high = (b >> 4) & 0x0f;
        return new char[]{base[high], base[low]};
    }

}
