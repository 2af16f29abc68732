/*
 * Sends outbound HTTP requests and turns the responses into maps, strings or an open stream. One
 * group of methods uses Apache HttpClient: each call builds a fresh client (with the configured
 * proxy, when ErStdConfig.getHttpProxy returns one), applies a RequestConfig with a 30 s connect
 * timeout and a 180 s socket timeout, and closes the client before returning. The other group uses
 * HttpURLConnection obtained from getHttpsConnection, which applies the same two timeouts. No
 * client or connection is kept between calls. Most I/O failures are logged and rethrown as
 * KDException or KDBizException with a localized message, while doGetInputStream only logs them.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * @Description: 发票云-http请求公共服务类
 */
public class HttpServiceHelper {
    /**
     * Encodes form entities and request bodies, and decodes response streams, in every method that
     * passes it explicitly.
     */
    private static final Charset CHARACTER_UTF_EIGHT = StandardCharsets.UTF_8;
    /**
     * Milliseconds allowed to open the TCP connection, used both in RequestConfig and in
     * HttpURLConnection.setConnectTimeout.
     */
    private static final Integer connectTimeout = 30000;
    /**
     * Milliseconds allowed between data packets while reading (180 s), used for RequestConfig
     * socket timeout and HttpURLConnection read timeout.
     */
    private static final Integer socketTimeout = 180000;
    private static Log logger = LogFactory.getLog(HttpServiceHelper.class);
    /**
     * Default connection-request timeout in milliseconds, meaning the wait for a connection from
     * the client's pool, not the network timeout.
     */
    private static final int DEFAULT_OVERTIME = 30000;

    public HttpServiceHelper() {
    }

    /**
     * Form POST with the 30000 ms default connection-request timeout, and the body parsed into a
     * Map.
     */
    public static Map<String, Object> doPost(String url, List<NameValuePair> reqParams) {
        return doPost(url, reqParams, DEFAULT_OVERTIME);
    }

    /**
     * Form POST with explicit Content-type and User-Agent headers, through a client that
     * try-with-resources closes together with the response. An absent response entity leaves the
     * empty HashMap as the result, and a body is parsed with JSONUtils.cast into a Map. The
     * connection-request timeout here is fixed at DEFAULT_OVERTIME.
     */
    public static Map<String, Object> httpPost(String url, List<NameValuePair> reqParams, int overTime) {
        Map<String, Object> resultMap = new HashMap();

        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(reqParams, CHARACTER_UTF_EIGHT));
            httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
            httpPost.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout).setConnectionRequestTimeout(DEFAULT_OVERTIME).setSocketTimeout(socketTimeout).build();
            httpPost.setConfig(requestConfig);
            try (CloseableHttpClient client = createHttpClient();
                 CloseableHttpResponse response = client.execute(httpPost)) {
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    String resultStr = EntityUtils.toString(responseEntity);
                    // The whole body is read as a string first, so the entity is fully consumed
                    // before the response and client are closed.
                    resultMap = JSONUtils.cast(resultStr, Map.class);
                }
            }
        } catch (ClientProtocolException e) {
            logger.error(e);
            throw new KDException(String.format(ResManager.loadKDString("请求失败:%s", "HttpServiceHelper_15", "fi-er-business", new Object[0]), e));
        } catch (IOException e) {
            logger.error(e);
            throw new KDException(String.format(ResManager.loadKDString("请求失败:%s", "HttpServiceHelper_15", "fi-er-business", new Object[0]), e));
        }

        return resultMap;
    }

    /**
     * Form POST in which overTime becomes the connection-request timeout, with no explicit headers
     * beyond what the entity supplies. Returns an empty map when the response has no entity. Only
     * IOException is wrapped, so a runtime failure from JSON parsing reaches the caller unchanged.
     */
    public static Map<String, Object> doPost(String url, List<NameValuePair> reqParams, int overTime) {
        Map<String, Object> resultMap = new HashMap();

        try {
            CloseableHttpClient httpClient = createHttpClient();
            // Records the exception thrown by the request so that a failure while closing the
            // client is attached to it as suppressed and does not replace it. Without an earlier
            // error, a close failure is thrown itself and is caught below as IOException.
            Throwable primaryException = null;

            try {
                RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout).setConnectionRequestTimeout(overTime).setSocketTimeout(socketTimeout).build();
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(reqParams, CHARACTER_UTF_EIGHT);
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(entity);
                httpPost.setConfig(requestConfig);
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    String resultStr = EntityUtils.toString(responseEntity);
                    // Logs the raw body before parsing, so a body that fails to parse still
                    // appears in the log.
                    logger.info(resultStr);
                    resultMap = JSONUtils.cast(resultStr, Map.class);
                }
            } catch (Throwable t) {
                primaryException = t;
                throw t;
            } finally {
                if (httpClient != null) {
                    if (primaryException != null) {
                        try {
                            httpClient.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        httpClient.close();
                    }
                }

            }
        } catch (IOException e) {
            logger.error(e);
            throw new KDException(String.format(ResManager.loadKDString("请求失败:%s", "HttpServiceHelper_15", "fi-er-business", new Object[0]), e));
        }

        return resultMap;
    }

    /**
     * Posts a JSON string body and returns the response JSON with the HTTP status added under
     * "responseCode". Returns null when the response has no entity. Every failure, including a
     * body that is not a JSON object, becomes a KDException carrying the exception's toString.
     */
    public static String doPost_returnOriginResponse(String url, String params) {
        String fmt = ResManager.loadKDString("发起post请求 -- url:%1$s, params:%2$s", "HttpServiceHelper_10", "fi-er-business", new Object[0]);
        logger.info(String.format(fmt, url, params));

        try {
            CloseableHttpClient httpClient = createHttpClient();
            Throwable primaryException = null;

            String result;
            try {
                RequestConfig.Builder builder = RequestConfig.custom().setConnectTimeout(connectTimeout).setConnectionRequestTimeout(DEFAULT_OVERTIME).setSocketTimeout(socketTimeout);
                RequestConfig requestConfig = builder.build();
                // ContentType.APPLICATION_JSON sets both the Content-Type header and a UTF-8 body
                // encoding.
                HttpEntity entity = new StringEntity(params, ContentType.APPLICATION_JSON);
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(entity);
                httpPost.setConfig(requestConfig);
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity == null) {
                    // Returning here still runs the finally block, so the client is closed on this
                    // path too.
                    return null;
                }

                StatusLine statusLine = response.getStatusLine();
                int responseCode = statusLine.getStatusCode();
                String resultStr = EntityUtils.toString(responseEntity);
                JSONObject responseJsonObject = JSON.parseObject(resultStr);
                // Lets callers see the status next to the payload: a 500 reply with body
                // {"errcode":"9"} comes back as a JSON object holding errcode "9" and responseCode
                // 500.
                responseJsonObject.put("responseCode", responseCode);
                result = responseJsonObject.toString();
            } catch (Throwable t) {
                primaryException = t;
                throw t;
            } finally {
                if (httpClient != null) {
                    if (primaryException != null) {
                        try {
                            httpClient.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        httpClient.close();
                    }
                }

            }

            return result;
        } catch (Exception e) {
            throw new KDException(String.format(ResManager.loadKDString("请求失败:%s", "HttpServiceHelper_15", "fi-er-business", new Object[0]), e.toString()));
        }
    }

    /**
     * Uses a 3000 ms connection-request timeout, unlike the 30000 ms default of the POST helpers.
     */
    public static String doGet(String url, Map paramMap) {
        return doGet(url, paramMap, 3000);
    }

    /**
     * Builds the query string from paramMap on top of url and returns the raw body, or null when
     * the response has no entity.
     */
    public static String doGet(String url, Map<String, Object> paramMap, int overTime) {
        String resultStr = null;

        try {
            CloseableHttpClient httpClient = createHttpClient();
            Throwable primaryException = null;

            try {
                RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout).setConnectionRequestTimeout(overTime).setSocketTimeout(socketTimeout).build();
                URIBuilder builder = new URIBuilder(url);
                if (paramMap != null) {
                    Iterator iterator = paramMap.entrySet().iterator();

                    while(iterator.hasNext()) {
                        Map.Entry<String, Object> entry = (Map.Entry)iterator.next();
                        builder.setParameter(entry.getKey(), entry.getValue().toString());
                    }
                }

                HttpGet httpGet = new HttpGet(builder.build());
                httpGet.setConfig(requestConfig);
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    resultStr = EntityUtils.toString(responseEntity);
                }
            } catch (Throwable t) {
                primaryException = t;
                throw t;
            } finally {
                if (httpClient != null) {
                    if (primaryException != null) {
                        try {
                            httpClient.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        httpClient.close();
                    }
                }

            }
        } catch (URISyntaxException | IOException e) {
            logger.error(e);
            throw new KDException(String.format(ResManager.loadKDString("请求失败:%s", "HttpServiceHelper_15", "fi-er-business", new Object[0]), e));
        }

        return resultStr;
    }

    /**
     * Posts a JSON string over HttpURLConnection with the proxy and timeouts from
     * getHttpsConnection, and returns the response body. Any failure, including an error status
     * that makes getInputStream throw, becomes a KDBizException with error code "doPost".
     */
    public static String PostData(String url, String param) {
        logger.info("执行post请求：url: {}, param: {}", url, param);
        OutputStreamWriter out = null;
        BufferedReader in = null;
        StringBuilder result = new StringBuilder();
        HttpURLConnection conn = null;
        InputStream connInputStrem = null;
        OutputStream connOutputStream = null;

        try {
            new URL(url);
            conn = getHttpsConnection(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0(compatible;MSIE6.0;WindowsNT5.1;SV1)");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();
            connOutputStream = conn.getOutputStream();
            out = new OutputStreamWriter(connOutputStream, CHARACTER_UTF_EIGHT);
            // The body must be written and flushed before getInputStream, which completes the
            // request and reads the reply.
            out.write(param);
            out.flush();
            connInputStrem = conn.getInputStream();
            in = new BufferedReader(new InputStreamReader(connInputStrem, CHARACTER_UTF_EIGHT));

            String line;
            // readLine drops line terminators, so a multi-line response comes back joined into one
            // line.
            while((line = in.readLine()) != null) {
                result.append(line);
            }
        } catch (Exception e) {
            logger.error("发送POST请求出现异常！" + e);
            throw new KDBizException(new ErrorCode("doPost", String.format(ResManager.loadKDString("执行请求过程中出现异常。%s", "HttpServiceHelper_9", "fi-er-business", new Object[0]), e)), new Object[0]);
        } finally {
            // Errors while closing are only logged, so a body already read is still returned.
            try {
                if (out != null) {
                    out.close();
                }

                if (in != null) {
                    in.close();
                }

                if (connInputStrem != null) {
                    connInputStrem.close();
                }

                if (connOutputStream != null) {
                    connOutputStream.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException closeException) {
                logger.error("关闭输入出流出现异常！", closeException);
            }

        }

        return result.toString();
    }

    /**
     * Form POST that returns the raw body text, or "" when the response has no entity. overTime is
     * the connection-request timeout.
     */
    public static String doPostForm(String url, List<NameValuePair> reqParams, int overTime) {
        String resultStr = "";

        try {
            CloseableHttpClient httpClient = createHttpClient();
            Throwable primaryException = null;

            try {
                RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout).setConnectionRequestTimeout(overTime).setSocketTimeout(socketTimeout).build();
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(reqParams, CHARACTER_UTF_EIGHT);
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(entity);
                httpPost.setConfig(requestConfig);
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    resultStr = EntityUtils.toString(responseEntity);
                    logger.info(resultStr);
                }

                // Returning inside the try still runs the finally block, which closes the client
                // before the value reaches the caller.
                return resultStr;
            } catch (Throwable t) {
                primaryException = t;
                throw t;
            } finally {
                if (httpClient != null) {
                    if (primaryException != null) {
                        try {
                            httpClient.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        httpClient.close();
                    }
                }

            }
        } catch (IOException e) {
            logger.error(e);
            throw new KDException(String.format(ResManager.loadKDString("【fapiaoyun】请求失败:%s", "HttpServiceHelper_20", "fi-er-business", new Object[0]), e));
        }
    }

    /**
     * Opens a GET download and returns a map whose "in" entry is the live response stream and
     * whose "size" entry is the content length, or -1 when the server sends none. The stream is
     * not closed here, so the caller owns it and must close it. An empty or null url returns null,
     * and an IOException is only logged, leaving the map without the entries not yet put.
     */
    public static Map<String, Object> doGetInputStream(String url) {
        if (StringUtils.isEmpty(url)) {
            logger.info("HttpServiceHelper_doGetInputStream>>> url 为空");
            return null;
        } else {
            // Sized for the two entries "in" and "size".
            Map<String, Object> returnData = new HashMap(2);
            InputStream in = null;

            try {
                if (url.toLowerCase(Locale.ENGLISH).startsWith("http://")) {
                    URL u = new URL(url);
                    URLConnection connection = u.openConnection();
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(socketTimeout);
                    // getInputStream sends the request, so "size" is read only after the response
                    // headers have arrived.
                    returnData.put("in", connection.getInputStream());
                    returnData.put("size", connection.getContentLengthLong());
                    logger.info("HttpServiceHelper_doGetInputStream>>> http");
                } else {
                    HttpURLConnection connection2 = getHttpsConnection(url);
                    returnData.put("in", connection2.getInputStream());
                    returnData.put("size", connection2.getContentLengthLong());
                    logger.info("HttpServiceHelper_doGetInputStream>>> https");
                }
            } catch (IOException e) {
                logger.error("HttpServiceHelper_doGetInputStream>>>", e);
            }

            return returnData;
        }
    }

    /**
     * Posts bodyJson with the extra headers in headerMap and returns the response JSON with
     * "responseCode" added, unless configuration short-circuits the call. desc labels the call in
     * logs and in the error code text.
     */
    public static String doPost_noVerify(String desc, String url, Map<String, String> headerMap, String bodyJson) {
        String logfmt = ResManager.loadKDString("【发票云】%1$s，执行post请求 - url: %2$s, body: %3$s", "HttpServiceHelper_2", "fi-er-business", new Object[0]);
        // The body is replaced by an empty string in the log whenever url contains "token".
        logger.info(String.format(logfmt, desc, url, url != null && url.contains("token") ? "" : bodyJson));
        String simulateErrMsg = ResManager.loadKDString("【发票云】模拟错误，参数：invoicecloud.simulateException", "HttpServiceHelper_16", "fi-er-business", new Object[0]);
        String simulateException = ErStdConfig.get("invoicecloud.simulateException");
        String simulateBizError = ErStdConfig.get("invoicecloud.simulateBizError");
        // Checks run in a fixed order. If simulateException is set to any value and
        // simulateBizError is "true", a canned error JSON is returned. Otherwise,
        // simulateException "true" throws. Otherwise, "intranet" true returns a canned success
        // JSON. No request is sent in any of these three cases.
        if (simulateException != null && "true".equals(simulateBizError)) {
            return ResManager.loadKDString("{\"errcode\":\"4444\", \"description\": \"模拟业务错误\",\"access_token\":\"666\"}", "HttpServiceHelper_17", "fi-er-business", new Object[0]);
        } else if (simulateException != null && "true".equals(simulateException)) {
            throw new RuntimeException(simulateErrMsg);
        } else if (ErStdConfig.getBoolean("intranet")) {
            return ResManager.loadKDString("{\"errcode\":\"0000\", \"description\": \"操作成功\",\"access_token\":\"666\"}", "HttpServiceHelper_18", "fi-er-business", new Object[0]);
        } else {
            HttpURLConnection con = null;
            BufferedWriter writer = null;
            InputStreamReader in = null;
            BufferedReader bfreader = null;
            InputStream connInputStrem = null;
            OutputStream connOutputStream = null;

            try {
                // Each check builds a TrustManagerFactory for the default algorithm, initialized
                // with a null KeyStore so the JVM default trust store is used, and delegates to
                // its first X509TrustManager. A CertificateException from it aborts the handshake.
                // getAcceptedIssuers reports no issuers.
                TrustManager[] tm = new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        TrustManagerFactory trustManagerFactory = null;

                        try {
                            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        } catch (NoSuchAlgorithmException e) {
                            HttpServiceHelper.logger.info("NoSuchAlgorithmException>>> http", e.getMessage());
                        }

                        try {
                            trustManagerFactory.init((KeyStore)null);
                        } catch (KeyStoreException e) {
                            HttpServiceHelper.logger.info("KeyStoreException>>> http", e.getMessage());
                        }

                        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                        // 委托给默认的信任管理器校验证书链
                        for (TrustManager trustManager : trustManagers) {
                            if (trustManager instanceof X509TrustManager) {
                                ((X509TrustManager) trustManager).checkClientTrusted(chain, authType);
                                return;
                            }
                        }
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        TrustManagerFactory trustManagerFactory = null;

                        try {
                            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        } catch (NoSuchAlgorithmException e) {
                            HttpServiceHelper.logger.info("NoSuchAlgorithmException>>> http", e.getMessage());
                        }

                        try {
                            trustManagerFactory.init((KeyStore)null);
                        } catch (KeyStoreException e) {
                            HttpServiceHelper.logger.info("KeyStoreException>>> http", e.getMessage());
                        }

                        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                        // 委托给默认的信任管理器校验证书链
                        for (TrustManager trustManager : trustManagers) {
                            if (trustManager instanceof X509TrustManager) {
                                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                                return;
                            }
                        }
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }};
                // The connection is opened but not yet connected, so the method, headers and
                // socket factory set below still take effect.
                con = getHttpsConnection(url);
                con.setRequestProperty("Content-type", "application/json");
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                // Only HTTPS connections get the custom socket factory; a plain http URL skips TLS
                // setup.
                if (con instanceof HttpsURLConnection) {
                    SSLContext sslContext = null;
                    SSLSocketFactory ssf = null;
                    // Uses the TLSv1.2 protocol, presents no client certificate (null key
                    // managers) and verifies the server with tm.
                    sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init((KeyManager[])null, tm, new SecureRandom());
                    ssf = sslContext.getSocketFactory();
                    ((HttpsURLConnection)con).setSSLSocketFactory(ssf);
                }

                if (headerMap != null) {
                    Iterator iterator = headerMap.entrySet().iterator();

                    while(iterator.hasNext()) {
                        Map.Entry<String, String> entry = (Map.Entry)iterator.next();
                        // addRequestProperty appends rather than replaces, so a "Content-type"
                        // entry in headerMap is sent next to the one set above.
                        con.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                con.connect();
                connOutputStream = con.getOutputStream();
                // No charset is given, so the body is encoded with the JVM default charset, while
                // the reply below is decoded as UTF-8.
                writer = new BufferedWriter(new OutputStreamWriter(connOutputStream));
                writer.write(bodyJson);
                writer.flush();
                int responseCode = con.getResponseCode();
                // A non-200 status reads the error stream, so error bodies are still parsed and
                // returned with their code rather than thrown.
                if (responseCode == 200) {
                    connInputStrem = con.getInputStream();
                } else {
                    connInputStrem = con.getErrorStream();
                }

                in = new InputStreamReader(connInputStrem, StandardCharsets.UTF_8);
                bfreader = new BufferedReader(in);
                StringBuffer sb = new StringBuffer();

                String line;
                String response;
                // Concatenates lines without separators, as readLine strips them.
                for(line = ""; (line = bfreader.readLine()) != null; sb.append(line)) {
                }

                response = sb.toString();
                // A reply that is not a JSON object makes parsing fail, and the failure goes to
                // the catch below.
                JSONObject responseJsonObject = JSON.parseObject(response);
                responseJsonObject.put("responseCode", responseCode);
                logfmt = ResManager.loadKDString("【发票云】%1$s，执行post请求 - response: %2$s", "HttpServiceHelper_13", "fi-er-business", new Object[0]);
                logger.info(String.format(logfmt, desc, responseJsonObject));
                String result = responseJsonObject.toString();
                return result;
            } catch (Exception e) {
                logger.error(e);
                // An exception whose message equals simulateErrMsg becomes a KDBizException with
                // that message. Any other exception is wrapped in a KDException that keeps it as
                // the cause and puts desc into the "doPost_noVerify" error code text.
                if (e.getMessage() != null && simulateErrMsg.equals(e.getMessage())) {
                    throw new KDBizException(simulateErrMsg);
                } else {
                    throw new KDException(e, new ErrorCode("doPost_noVerify", String.format(ResManager.loadKDString("请求执行过程中发生异常：%s。", "HttpServiceHelper_19", "fi-er-business", new Object[0]), desc)), new Object[0]);
                }
            } finally {
                // Reader wrappers are closed before the raw streams, then the connection is
                // dropped. Close failures are logged and not thrown.
                try {
                    if (bfreader != null) {
                        bfreader.close();
                    }

                    if (in != null) {
                        in.close();
                    }

                    if (writer != null) {
                        writer.close();
                    }

                    if (connInputStrem != null) {
                        connInputStrem.close();
                    }

                    if (connOutputStream != null) {
                        connOutputStream.close();
                    }

                    if (con != null) {
                        con.disconnect();
                    }
                } catch (Exception closeException) {
                    logger.error("doPost_noVerify", closeException);
                }

            }
        }
    }

    /**
     * Opens an HttpURLConnection for http or https URLs, routed through an HTTP-type proxy when
     * one is configured, and sets the connect and read timeouts. The caller sets the method and
     * headers and then connects. A URL whose scheme does not yield an HttpURLConnection fails on
     * the cast.
     */
    private static HttpURLConnection getHttpsConnection(String url) throws IOException {
        HttpURLConnection con = null;
        URL u = new URL(url);
        ErStdConfig.ProxyAddr httpProxy = ErStdConfig.getHttpProxy();
        if (httpProxy != null) {
            InetSocketAddress addr = new InetSocketAddress(httpProxy.hostname, httpProxy.port);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
            con = (HttpURLConnection)u.openConnection(proxy);
        } else {
            con = (HttpURLConnection)u.openConnection();
        }

        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(socketTimeout);
        return con;
    }

    /**
     * Builds a new client on each call, with the configured proxy when present. The caller must
     * close it, as every call site does in a finally or try-with-resources block.
     */
    private static CloseableHttpClient createHttpClient() {
        HttpClientBuilder custom = HttpClients.custom();
        ErStdConfig.ProxyAddr proxyAddr = ErStdConfig.getHttpProxy();
        if (proxyAddr != null) {
            HttpHost proxy = new HttpHost(proxyAddr.hostname, proxyAddr.port);
            custom.setProxy(proxy);
        }

        return custom.build();
    }

    /**
     * Returns the configured proxy as an HttpHost, or null when none is set.
     */
    private static HttpHost getProxyHttpHost() {
        ErStdConfig.ProxyAddr proxyAddr = ErStdConfig.getHttpProxy();
        if (proxyAddr != null) {
            HttpHost proxy = new HttpHost(proxyAddr.hostname, proxyAddr.port);
            return proxy;
        } else {
            return null;
        }
    }

    /**
     * Same request as httpPost, with a client that retries once on I/O failure. The
     * connection-request timeout is fixed at DEFAULT_OVERTIME, and the parsed body is also logged.
     */
    public static Map<String, Object> httpPostRetry(String url, List<NameValuePair> reqParams, int overTime) {
        Map<String, Object> resultMap = new HashMap();

        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(reqParams, CHARACTER_UTF_EIGHT));
            httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
            httpPost.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout).setConnectionRequestTimeout(DEFAULT_OVERTIME).setSocketTimeout(socketTimeout).build();
            httpPost.setConfig(requestConfig);
            HttpClientBuilder custom = HttpClients.custom();
            ErStdConfig.ProxyAddr proxyAddr = ErStdConfig.getHttpProxy();
            if (proxyAddr != null) {
                HttpHost proxy = new HttpHost(proxyAddr.hostname, proxyAddr.port);
                custom.setProxy(proxy);
            }

            // The retry count is 1, and requests already sent may be retried. With a
            // NoHttpResponseException at executionCount 1, the request runs a second time. At
            // executionCount 2 the base handler refuses (2 > 1) and the override's executionCount
            // <= 1 is false, so there is never a third attempt.
            custom.setRetryHandler(new DefaultHttpRequestRetryHandler(1, true) {
                public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                    boolean flag = super.retryRequest(exception, executionCount, context);
                    return flag ? true : exception instanceof NoHttpResponseException && executionCount <= 1;
                }
            });
            // The response is closed first and then the client, in reverse order of declaration.
            try (CloseableHttpClient client = custom.build();
                 CloseableHttpResponse response = client.execute(httpPost)) {
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    String resultStr = EntityUtils.toString(responseEntity);
                    logger.info(resultStr);
                    resultMap = JSONUtils.cast(resultStr, Map.class);
                }
            }
        } catch (ClientProtocolException e) {
            logger.error(e);
            throw new KDException(String.format(ResManager.loadKDString("【fapiaoyun】请求失败:%s", "HttpServiceHelper_20", "fi-er-business", new Object[0]), e));
        } catch (IOException e) {
            logger.error(e);
            throw new KDException(String.format(ResManager.loadKDString("【fapiaoyun】请求失败:%s", "HttpServiceHelper_20", "fi-er-business", new Object[0]), e));
        }

        return resultMap;
    }
}
