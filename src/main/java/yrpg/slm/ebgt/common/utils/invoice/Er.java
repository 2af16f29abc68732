/*
 * Static helpers: JSON conversion with Jackson, joining collections into delimited strings, and a
 * Luhn check for digit-only card numbers.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Er {
    /**
     * 对象转JSON
     * @param obj 待转换的对象
     * @return 返回转换后的字符串
     */
    public static String objToJson(Object obj) {
        try  {
            // A new ObjectMapper is built on each call; NON_NULL leaves null fields out of the
            // written JSON.
            final ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            // Jackson's checked exceptions are wrapped in an unchecked RuntimeException, so
            // callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static <T> T jsonToObj(String json,Class<T> clazz) {
        try {
            final ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return objectMapper.readValue(json, clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String join(Collection col, String sep) {
        // Null elements are written as the text "null"; an empty collection gives "".
        return (String) col.stream().map(v -> v != null ? v.toString() : "null").collect(Collectors.joining(sep));
    }

    public static <T, K extends Collection<T>> String join(K col, Function<T, String> mapper, String sep) {
        // Unlike the two-argument form, null elements are handed to mapper unchanged.
        return col.stream().map(mapper).collect(Collectors.joining(sep));
    }

    /**
     * Luhn算法校验卡号
     */
    public static boolean matchLuhn(String cardNo) {
        String regEx = "[^0-9]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(cardNo);
        // Any non-digit, spaces and dashes included, rejects the number; an empty string has none,
        // so the loops run zero times, sum stays 0 and true is returned.
        if (matcher.find()) return false;
        int[] cardNoArr = new int[cardNo.length()];
        int i;
        for (i = 0; i < cardNo.length(); i ++) {
            cardNoArr[i] = Integer.parseInt(String.valueOf(cardNo.charAt(i)));
        }

        // Starting at the second-to-last digit and moving left by two, each digit is doubled and
        // reduced to its digit sum: 7 becomes 14, then 1 + 4 = 5.
        for (i = cardNoArr.length - 2; i >= 0; i -= 2) {
            cardNoArr[i] = cardNoArr[i] << 1;
            cardNoArr[i] = cardNoArr[i] / 10 + cardNoArr[i] % 10;
        }

        int sum = 0;
        for (i = 0;i < cardNoArr.length; i ++) sum += cardNoArr[i];

        // Valid when the total is a multiple of 10: for "59", 5 doubles to 10 and reduces to 1,
        // and adding 9 gives 10, so it passes.
        if (sum  % 10 == 0) return true;
        else return false;
    }
}
