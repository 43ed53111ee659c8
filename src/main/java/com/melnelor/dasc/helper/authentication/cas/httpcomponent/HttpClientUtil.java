/*
 * Sends HTTP GET and POST requests through Apache HttpClient and reads, closes and inspects the
 * responses and headers. Every post and get overload builds a request and funnels into the
 * three-argument execute, which applies the shared static request config. If no client is passed,
 * execute builds a client from the URI scheme, buffers the body and closes the client. With a
 * caller's client, the response streams and the caller must close it. The header helpers find a
 * named element either as a header element or as a ';' parameter, and rewrite it in a request
 * header.
 */
package com.melnelor.dasc.helper.authentication.cas.httpcomponent;

import com.melnelor.bdf.util.base.ExceptionUtil;
import com.melnelor.bdf.util.base.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeaderElement;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtil {
    /**
     * Used only to log failures to close a response, so those failures never replace the exception
     * being rethrown.
     */
    static Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

    /**
     * Charset for both text bodies and URL-encoded form bodies built by the post overloads.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Compared ignoring case with the request URI scheme, so "HTTPS" also gets the SSL client.
     */
    public static final String SCHEME_SSL = "https";

    /**
     * Shared by every call: execute copies it onto each request, overriding any config the caller
     * set on it. All three timeouts are 15000 ms, meaning 15 s to get a pooled connection, 15 s to
     * connect and 15 s of socket silence.
     */
    private static RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(15000).setConnectTimeout(15000).setConnectionRequestTimeout(15000).build();

    /**
     * post form
     *
     * @param httpUrl 地址
     */
    public static CloseableHttpResponse post(String httpUrl) throws Exception {
        // The String cast is needed because a bare null would match the String, Map and List
        // overloads alike and not compile.
        return post(null, httpUrl, (String) null);
    }

    /**
     * post form
     *
     * @param httpUrl 地址
     */
    public static CloseableHttpResponse post(CloseableHttpClient httpClient, String httpUrl) throws Exception {
        return post(httpClient, httpUrl, (String) null);
    }

    /**
     * post form
     *
     * @param url
     * @param paramsString
     */
    public static CloseableHttpResponse post(String url, String paramsString) throws Exception {
        return post(null, url, paramsString);
    }

    /**
     * post form
     *
     * @param httpClient
     * @param url
     * @param paramsString
     */
    public static CloseableHttpResponse post(CloseableHttpClient httpClient, String url, String paramsString) throws Exception {
        HttpPost httpPost = new HttpPost(url);
        // 设置参数
        if (paramsString != null && paramsString.length() > 0) {
            // This StringEntity constructor labels the body text/plain with the UTF-8 charset, not
            // as form data; the string is sent as given with no encoding of its own.
            StringEntity stringEntity = new StringEntity(paramsString, DEFAULT_CHARSET);
            httpPost.setEntity(stringEntity);
        }
        return execute(httpClient, httpPost, null);
    }

    /**
     * post form
     *
     * @param url
     * @param paramsMap
     */
    public static CloseableHttpResponse post(String url, Map<String, String> paramsMap) throws Exception {
        return post(null, url, paramsMap);
    }

    /**
     * post form
     *
     * @param httpClient
     * @param url
     * @param paramsMap
     */
    public static CloseableHttpResponse post(CloseableHttpClient httpClient, String url, Map<String, String> paramsMap) throws Exception {
        // 创建参数队列
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // A null map throws NullPointerException here, before any request is made. Pairs follow
        // the map's own iteration order.
        for (String key : paramsMap.keySet()) {
            nameValuePairs.add(new BasicNameValuePair(key, paramsMap.get(key)));
        }
        return post(httpClient, url, nameValuePairs);
    }

    /**
     * post form
     *
     * @param url
     * @param nameValuePairs
     */
    public static CloseableHttpResponse post(String url, List<NameValuePair> nameValuePairs) throws Exception {
        return post(null, url, nameValuePairs);
    }

    /**
     * post form
     *
     * @param httpClient
     * @param url
     * @param nameValuePairs
     */
    public static CloseableHttpResponse post(CloseableHttpClient httpClient, String url, List<NameValuePair> nameValuePairs) throws Exception {
        HttpPost httpPost = new HttpPost(url);
        // Encodes the pairs as application/x-www-form-urlencoded in UTF-8. For example, pairs a=1
        // and b="x y" become the body "a=1&b=x+y".
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, DEFAULT_CHARSET));
        return execute(httpClient, httpPost);
    }

    public static CloseableHttpResponse get(String httpUrl) throws Exception {
        return get(null, httpUrl);
    }

    public static CloseableHttpResponse get(CloseableHttpClient httpClient, String httpUrl) throws Exception {
        HttpGet httpGet = new HttpGet(httpUrl);
        return execute(httpClient, httpGet);
    }

    public static CloseableHttpResponse execute(HttpRequestBase request) throws Exception {
        return execute(null, request, null);
    }

    public static CloseableHttpResponse execute(CloseableHttpClient httpClient, HttpRequestBase request) throws Exception {
        return execute(httpClient, request, null);
    }

    public static CloseableHttpResponse execute(HttpRequestBase request, HttpContext httpContext) throws Exception {
        return execute(null, request, httpContext);
    }

    /**
     * @param httpClient
     * @param request
     * @param httpContext 一个上下文,它将被执行在客户端请求关联。 上下文可以共享在多个请求，如果保持状态是可取的(cookie，例如)
     * @throws Exception
     */
    public static CloseableHttpResponse execute(CloseableHttpClient httpClient, HttpRequestBase request, HttpContext httpContext) throws Exception {
        CloseableHttpResponse response = null;
        // Decides both whether a client is built here and whether it is closed in the finally
        // block; a caller's client is never closed.
        boolean ownClient = httpClient == null;
        try {
            // 设置 请求配置
            request.setConfig(requestConfig);

            // With no client given, a new one is built for each call, with HTTPS or plain HTTP
            // chosen from the request's URI scheme. It is closed before returning, so the response
            // body is read into memory first.
            if (ownClient) {
                httpClient = getClient(request);
            }

            if (httpContext == null) {
                // Neither branch can give a null response, so getEntity below is safe to call once
                // execute returns.
                response = httpClient.execute(request);
            } else {
                response = httpClient.execute(request, httpContext);
            }
            if (ownClient && response.getEntity() != null) {
                // Buffering must come before the finally block closes the owned client; after that
                // the stream could no longer be read.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        } catch (Exception ex) {
            // doFinally closes any response already obtained and then rethrows ex, so this method
            // never returns after an exception.
            HttpClientUtil.doFinally(response, ex);
        } finally {
            if (ownClient && httpClient != null) {
                // Runs on success and on failure alike, so each owned client lives for exactly one
                // request.
                httpClient.close();
            }
        }
        return response;
    }

    private static String getResult(HttpRequestBase request) throws Exception {
        CloseableHttpResponse response = null;
        try {
            response = execute(request);
            // The response was buffered because the client was owned, so reading it here still
            // works after the client has been closed.
            return getResult(response, true);
        } catch (Exception ex) {
            HttpClientUtil.doFinally(response, ex);
            // Never reached in practice, since doFinally always rethrows a non-null exception; it
            // only satisfies the compiler.
            return null;
        }
    }

    public static String getResult(CloseableHttpResponse response) throws Exception {
        return getResult(response, true);
    }

    /**
     * 获取相应结果 Entity 格式化成 String
     *
     * @param response
     * @return null if entity is null
     * @throws Exception
     */
    public static String getResult(CloseableHttpResponse response, boolean close) throws Exception {
        try {
            HttpEntity entity = response.getEntity();
            // A response with no body returns null without closing the response, even when close
            // is true.
            if (entity == null) {
                return null;
            }
            // Decodes with the charset from the Content-Type header, and HttpCore falls back to
            // ISO-8859-1 when the header names none. Reading a streamed entity consumes it, so
            // this can run only once per response.
            String result = EntityUtils.toString(entity);
            if (close) {
                response.close();
            }
            return result;
        } catch (Exception ex) {
            // On a read failure the response is closed whatever close says, and the exception is
            // rethrown. A null response lands here too, through a NullPointerException.
            HttpClientUtil.doFinally(response, ex);
            return null;
        }
    }

    /**
     * 关闭response和合并异常
     *
     * @param response
     * @param ex
     * @throws Exception
     */
    public static void doFinally(CloseableHttpResponse response, Exception ex) throws Exception {
        // Closing comes first so the connection is released even though the next step throws. A
        // failed close is only logged, so the caller still sees the original ex.
        HttpClientUtil.doFinally(response);
        if (null != ex) {
            throw ex;
        }
    }

    public static void doFinally(CloseableHttpResponse response) {
        try {
            if (null != response) {
                response.close();
            }
        } catch (IOException e) {
            // Only IOException is caught; the stack trace is logged as text and the method returns
            // normally.
            logger.error(ExceptionUtil.getStackTrace(e));
        }
    }

    public static String getElementValueFromResponse(HttpResponse response, String headerName, String elementName) {
        // Every header with this name is searched in message order, and the first one holding the
        // element wins.
        Header[] headers = response.getHeaders(headerName);
        return HttpClientUtil.getElementValueFromHeaders(headers, elementName);
    }

    public static HeaderElement getElementFromResponse(HttpResponse response, String headerName, String elementName) {
        Header[] headers = response.getHeaders(headerName);
        return HttpClientUtil.getElementFromHeaders(headers, elementName);
    }

    public static void setElementToRequest(HttpUriRequest request, String headerName, String elementName, String elementValue) {
        // For example, elementName "sid" with elementValue "9" gives "sid=9".
        String elementString = elementName + "=" + elementValue;
        // 原来从response里设置的cookie都是放在headers里的
        Header[] headers = request.getHeaders(headerName);
        Header header = HttpClientUtil.getHeaderFromHeaders(headers, elementName);
        // With no header of this name holding the element, a new header is appended, even when
        // other headers with the same name already exist.
        if (header == null) {
            request.addHeader(headerName, elementString);
        } else { // 老的request里有这个header的，直接设置
            String headerValue = header.getValue();
            if (StringUtil.isBlank(headerValue)) {
                headerValue = elementString;
            } else {
                // Only the first match is rewritten, up to the next ';'. For example, with element
                // "sid" and value "9", "a=1; sid=4; b=2" becomes "a=1; sid=9; b=2". Like the lookup
                // above, this match ignores case.
                headerValue = headerValue.replaceFirst("(?i)" + elementName + "\\s*=\\s*[^;]+", elementString);
            }
            // The rewritten value is written back through setHeader, replacing the header of that
            // name instead of adding another.
            request.setHeader(headerName, headerValue);
        }
    }

    public static String getElementValueFromRequest(HttpUriRequest httpRequest, String headerName, String elementName) {
        Header[] headers = httpRequest.getHeaders(headerName);
        return HttpClientUtil.getElementValueFromHeaders(headers, elementName);
    }

    public static HeaderElement getElementFromRequest(HttpUriRequest httpRequest, String headerName, String elementName) {
        Header[] headers = httpRequest.getHeaders(headerName);
        return HttpClientUtil.getElementFromHeaders(headers, elementName);
    }

    public static Header getHeaderFromHeaders(Header[] headers, String elementName) {
        // A null array or a blank element name returns null without searching.
        if (headers != null && StringUtil.isNotBlank(elementName)) {
            for (Header header : headers) {
                if (HttpClientUtil.getElementFromHeader(header, elementName) != null) {
                    return header;
                }
            }
        }
        return null;
    }

    /**
     * 从Header中取Element
     * HttpCore splits elements only at ',' and keeps what follows ';' as the first element's
     * parameters, so in "a=1; sid=4" the element "sid" is found as a parameter of "a".
     *
     * @param header
     * @param elementName 元素名称
     * @return null if elementName is not in HeaderElement
     */
    public static HeaderElement getElementFromHeader(Header header, String elementName) {
        HeaderElement result = null;
        if (header != null && StringUtil.isNotBlank(elementName)) {
            for (HeaderElement hElement : header.getElements()) {
                // Each element's own name is checked before its parameters. For example, in
                // "sid=1, x=2; sid=3" the element "sid" gives value 1, since the first element
                // matches first.
                if (elementName.equalsIgnoreCase(hElement.getName())) {
                    result = hElement;
                    break;
                }
                NameValuePair parameter = hElement.getParameterByName(elementName);
                if (parameter != null) {
                    // The match is wrapped as a stand-alone element, so the result carries the
                    // parameter's name and value but no parameters of its own.
                    result = new BasicHeaderElement(parameter.getName(), parameter.getValue());
                    break;
                }
            }
        }
        return result;
    }

    public static String getElementValueFromHeader(Header header, String elementName) {
        HeaderElement he = HttpClientUtil.getElementFromHeader(header, elementName);
        // Null both when the element is missing and when it exists with no '=' value, so this
        // alone cannot tell the two apart.
        return he == null ? null : he.getValue();
    }

    public static HeaderElement getElementFromHeaders(Header[] headers, String elementName) {
        // Same as getHeaderFromHeaders, but it returns the matched element instead of the header
        // holding it.
        if (headers != null && StringUtil.isNotBlank(elementName)) {
            for (Header header : headers) {
                HeaderElement hElement = HttpClientUtil.getElementFromHeader(header, elementName);
                if (hElement != null) {
                    return hElement;
                }
            }
        }
        return null;
    }

    public static String getElementValueFromHeaders(Header[] headers, String elementName) {
        HeaderElement he = HttpClientUtil.getElementFromHeaders(headers, elementName);
        return he == null ? null : he.getValue();
    }

    public static CloseableHttpClient getClient(HttpRequestBase request) throws Exception {
        return request != null && HttpClientUtil.SCHEME_SSL.equalsIgnoreCase(request.getURI().getScheme()) ? HttpClientUtil.getClientUsingHttps() : HttpClientUtil.getClientUsingHttp();
    }

    public static CloseableHttpClient getClientUsingHttp() {
        // Each call builds a new client with its own connection pool, so owned clients in execute
        // never share connections between calls. Timeouts come from the per-request config, not
        // from the client.
        return HttpClients.createDefault();
    }

    public static CloseableHttpClient getClientUsingHttps() throws Exception {
        // 不加载自定义信任材料，使用 JVM 默认的证书校验
        SSLContextBuilder builder = new SSLContextBuilder();
        // The builder is given no key or trust material, so the context falls back to the JVM's
        // default managers.
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
        // Only the SSL socket factory is customised; every other setting stays at the builder's
        // default.
        return HttpClients.custom().setSSLSocketFactory(sslsf).build();
    }

    public static RequestConfig getRequestConfig() {
        return requestConfig;
    }

    /**
     * 设置 请求配置
     *
     * @param requestConfig
     */
    public static void setRequestConfig(RequestConfig requestConfig) {
        // Replaces the config used by every later execute call in the whole JVM; requests that
        // already ran keep the config they were given.
        HttpClientUtil.requestConfig = requestConfig;
    }

}
