/*
 * Supplies a fastjson deserializer that turns invoice date strings into Date values. One shared
 * instance is reached through getInstance. cast uses a date-time pattern for the field named
 * billCreateTime and a date-only pattern for every other field. It returns null rather than
 * failing when the text is empty or unparseable.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.AbstractDateDeserializer;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票日期自定义反序列化
 */
public class InvoiceDateFormatDeserializer extends AbstractDateDeserializer implements ObjectDeserializer {
    private static final Log log = LogFactory.getLog(InvoiceDateFormatDeserializer.class);
    private static final InvoiceDateFormatDeserializer INSTANCE = new InvoiceDateFormatDeserializer();

    public static InvoiceDateFormatDeserializer getInstance() {
        return INSTANCE;
    }

    protected <T> T cast(DefaultJSONParser parser, Type clazz, Object fieldName, Object value) {
        // A fresh SimpleDateFormat on each call means parses running through the singleton never
        // share formatter state.
        SimpleDateFormat dataFormater = null;
        if(Objects.equals(fieldName,"billCreateTime")){
            dataFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }else{
            dataFormater = new SimpleDateFormat("yyyy-MM-dd");
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        } else {
            try {
                // The value is cast to String, so a non-null value that is not a String raises
                // ClassCastException instead of returning null.
                return (T) dataFormater.parse((String) value);
            } catch (ParseException e) {
                log.info("发票日期解析异常,fieldName:" + fieldName);
                return null;
            }
        }
    }

    /**
     * Tells fastjson to expect a string literal token for the fields this deserializer handles.
     */
    public int getFastMatchToken() {
        return JSONToken.LITERAL_STRING;
    }
}
