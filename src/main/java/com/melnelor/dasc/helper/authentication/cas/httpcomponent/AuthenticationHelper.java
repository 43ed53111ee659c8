/*
 * Sends HTTP requests to a business service through one shared CloseableHttpClient. When the
 * service answers 401, or answers 200 with a final URL under the SSO login URL, it logs in and
 * replays the request once. Logging in is a three-step chain. First, username and password are
 * posted to the ticket endpoint, and a ticket-granting ticket is parsed from the HTML reply.
 * Second, the service URL is posted to that ticket's own path to get a service ticket. Third, that
 * ticket is posted to the service as the "ticket" form field, and the token is read from a
 * cookie-style header. The token is then written into the request header named by
 * serviceTokenHeaderNameInRequest, under tokenName.
 */
package com.melnelor.dasc.helper.authentication.cas.httpcomponent;

import com.alibaba.fastjson.JSON;
import com.melnelor.bdf.base.common.exception.BusinessException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HeaderElement;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 认证助手
 */
public class AuthenticationHelper {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationHelper.class);

    // 业务系统默认认证uri后缀
    private static final String DEFAULT_TOKEN_REQUEST_URI_SUFFIX = "/shirocas";
    // 业务系统提供的认证ticket参数名
    private static final String DEFAULT_TOKEN_REQUEST_PARAM_NAME = "ticket";
    // 默认请求头中携带token凭证的key
    private static final String DEFAULT_TOKEN_REQEUST_HEADER_NAME = "Cookie";
    // 默认响应头中携带token凭证的key
    private static final String DEFAULT_TOKEN_RESPONSE_HEADER_NAME = "Set-Cookie";
    // token元素名
    private static final String DEFAULT_TOKEN_ELEMENT_NAME = "DASCSESSIONID";

    // 默认登录认证服务器登录请求uri后缀
    private static final String DEFAULT_LOGIN_REQUEST_URI_SUFFIX = "/login";
    // 默认认证服务器凭证请求uri后缀
    private static final String DEFAULT_TICKET_REQUEST_URI_SUFFIX = "/rest/tickets";
    // 认证服务器凭证请求时携带的业务服务地址参数名
    private static final String DEFAULT_SERVICE_TICKET_REQUEST_PARAM_NAME = "service";

    // 认证服务器凭证请求时携带的用户名参数名
    private static final String DEFAULT_TICKET_GRANT_TICKET_REQUEST_PARAM_USER_NAME = "username";
    // 认证服务器凭证请求时携带的密码参数名
    private static final String DEFAULT_TICKET_GRANT_TICKET_REQUEST_PARAM_USER_PASSWORD = "password";

    /**
     * Index of the single capture group in both ticket-page patterns; group 1 holds the ticket id
     * or the error code.
     */
    private static final int MATCH_GROUP_FIRST = 1;

    // cas服务器tgt凭证id返回页面匹配
    private static final Pattern PATTERN_TGT_ID = Pattern.compile(".*action=\".*/(.*?)\".*");
    // cas服务器tgt凭证错误码返回页面匹配
    private static final Pattern PATTERN_TGT_ERROR_CODE = Pattern.compile("[\\s\\S]*<h3>(.*?)</h3>[\\s\\S]*");

    // 认证服务器 用户名或密码错误
    private static final String ERROR_CODE_BAD_CREDENTIALS = "error.authentication.credentials.bad";

    // 获取tgt失败异常描述语
    private static final String EXCEPTION_MESSAGE_PREFIX_GET_TGT = "failed to get ticket grant ticket from sso server";
    // 获取st失败异常描述语
    private static final String EXCEPTION_MESSAGE_PREFIX_GET_ST = "failed to get service ticket from sso server";
    // 获取token失败异常描述语
    private static final String EXCEPTION_MESSAGE_PREFIX_GET_TOKEN = "failed to get token from service server";

    // 默认认证服务器登录请求uri后缀
    private String ssoServerLoginUriSuffix = DEFAULT_LOGIN_REQUEST_URI_SUFFIX;
    // 默认认证服务器凭证请求uri后缀
    private String ssoServerTicketUriSuffix = DEFAULT_TICKET_REQUEST_URI_SUFFIX;
    // 默认业务系统认证uri后缀
    private String serviceTokenUriSuffix = DEFAULT_TOKEN_REQUEST_URI_SUFFIX;
    // 默认业务系统请求中获取token键名
    private String serviceTokenHeaderNameInRequest = DEFAULT_TOKEN_REQEUST_HEADER_NAME;
    // 默认业务系统响应中获取token键名
    private String serviceTokenHeaderNameInResponse = DEFAULT_TOKEN_RESPONSE_HEADER_NAME;
    // token的元素名
    private String tokenName = DEFAULT_TOKEN_ELEMENT_NAME;

    /**
     * Base URL of the SSO server; setSsoServerUrlPrefix and the two suffix setters build the login
     * and ticket URLs from it plus the current suffixes.
     */
    private String ssoServerUrlPrefix;
    /**
     * Compared case-insensitively as a prefix by isLoginRequest to tell that a request ended on
     * the login page.
     */
    private String ssoServerLoginUrl;
    /**
     * Credentials sent by the one-argument getServiceTicketId each time a new ticket-granting
     * ticket is requested; both must be non-null or the request fails before it is sent.
     */
    private String ssoServerLoginUsername;
    private String ssoServerLoginPassword;
    /**
     * Ticket endpoint: the ticket-granting ticket is requested here, and the service ticket at
     * this URL plus "/" plus that ticket's id.
     */
    private String ssoServerTicketUrl;
    /**
     * Service authentication URL used by every overload that takes no serviceTokenUrl; it is set
     * through setServiceTokenUrl.
     */
    private String serviceTokenUrl;

    /**
     * Client handed to HttpClientUtil for every call in this class, so all requests share its
     * connection and cookie handling.
     */
    private CloseableHttpClient httpClient;

    /**
     * 同 {@link #get(String, String, String)}
     *
     * @param url Service url
     * @return CloseableHttpResponse
     * @throws Exception get failed.
     */
    public CloseableHttpResponse get(String url) throws Exception {
        // A null token means no token is written before the first try; a token is fetched only if
        // the service rejects the call.
        return this.get(url, serviceTokenUrl, null);
    }

    /**
     * 同 {@link #get(String, String, String)}
     *
     * @param url     Service url
     * @param tokenId Token Id
     * @return CloseableHttpResponse
     * @throws Exception get failed.
     */
    public CloseableHttpResponse get(String url, String tokenId) throws Exception {
        return this.get(url, serviceTokenUrl, tokenId);
    }

    /**
     * 发起get请求，当认证过期或未认证的时候，进行认证，并把新的token写入请求中，再执行发起请求，返回CloseableHttpResponse。
     *
     * @param url             需要请求的地址
     * @param serviceTokenUrl 业务系统认证地址
     * @param tokenId         请求携带的token，不传的话后续会自动获取
     * @return CloseableHttpResponse
     * @throws Exception get failed.
     */
    public CloseableHttpResponse get(String url, String serviceTokenUrl, String tokenId) throws Exception {
        // Fails with IllegalArgumentException before any request object is built.
        notNull(url, "url must not be null");
        HttpGet request = new HttpGet(url);
        return this.execute(request, serviceTokenUrl, tokenId);
    }

    /**
     * 发起post请求，当认证过期或未认证的时候，进行认证，并把新的token写入请求中，再执行发起请求，返回CloseableHttpResponse。
     *
     * @param url 需要请求的地址
     * @return CloseableHttpResponse
     * @throws Exception post failed.
     */
    public CloseableHttpResponse post(String url) throws Exception {
        return this.post(url, serviceTokenUrl, null);
    }

    /**
     * 发起post请求（携带参数）
     */
    public CloseableHttpResponse post(String url, Map<String, String> params) throws
            Exception {
        // The map is serialized to a JSON object, e.g. {"a":"1"}, and sent as the body rather than
        // as form fields.
        String jsonParams = JSON.toJSONString(params);
        return this.postJson(url, jsonParams);
    }

    /**
     * 发起json数据post请求（携带请求头）
     */
    public CloseableHttpResponse postJson(String url, String jsonParams) throws
            Exception {
        HttpPost request = new HttpPost(url);
        // The body is sent as UTF-8 JSON, and the X-Requested-With header is set on every such
        // post.
        StringEntity stringEntity = new StringEntity(jsonParams, ContentType.create("application/json", "UTF-8"));
        request.setEntity(stringEntity);
        request.setHeader("X-Requested-With", "XMLHttpRequest");
        // Goes through execute with the default service URL and no token, so the same
        // re-authenticate-and-retry path applies.
        return this.execute(request);
    }

    /**
     * 同 {@link #post(String, String, String)}
     *
     * @param url     Service url
     * @param tokenId Token Id
     * @return CloseableHttpResponse
     * @throws Exception post failed.
     */
    public CloseableHttpResponse post(String url, String tokenId) throws Exception {
        return this.post(url, serviceTokenUrl, tokenId);
    }

    /**
     * 发起post请求，当认证过期或未认证的时候，进行认证，并把新的token写入请求中，再执行发起请求，返回CloseableHttpResponse。
     *
     * @param url             需要请求的地址
     * @param serviceTokenUrl 业务系统认证地址
     * @param tokenId         请求携带的token，不传的话后续会自动获取
     * @return CloseableHttpResponse
     * @throws Exception post failed.
     */
    public CloseableHttpResponse post(String url, String serviceTokenUrl, String tokenId) throws Exception {
        notNull(url, "url must not be null");
        HttpPost request = new HttpPost(url);
        return this.execute(request, serviceTokenUrl, tokenId);
    }

    /**
     * 同 {@link #execute(HttpRequestBase, String, String)}
     *
     * @param request The request.
     * @return CloseableHttpResponse
     * @throws Exception execute failed.
     */
    public CloseableHttpResponse execute(HttpRequestBase request) throws Exception {
        return execute(request, serviceTokenUrl, null);
    }

    /**
     * 执行request请求，当认证过期或未认证的时候，进行认证，并把新的token写入请求中，再执行发起请求，返回CloseableHttpResponse。
     *
     * @param request  需要执行的请求对象
     * @param tokenId  请求携带的tokenId，不传的话后续会自动获取
     * @return CloseableHttpResponse
     * @throws Exception execute failed.
     */
    public CloseableHttpResponse execute(HttpRequestBase request, String tokenId) throws Exception {
        return execute(request, serviceTokenUrl, tokenId);
    }

    /**
     * 执行request请求，当认证过期或未认证的时候，进行认证，并把新的token写入请求中，再执行发起请求，返回CloseableHttpResponse。
     *
     * @param request         需要执行的请求对象
     * @param serviceTokenUrl 业务系统认证地址
     * @param tokenId         请求携带的tokenId，不传的话后续会自动获取
     * @return CloseableHttpResponse
     * @throws Exception execute failed.
     */
    public CloseableHttpResponse execute(HttpRequestBase request, String serviceTokenUrl, String tokenId) throws
            Exception {
        // Checked up front even though the URL is needed only if re-authentication happens, so a
        // missing default fails every call.
        notNull(serviceTokenUrl, "serviceUrl must not be null");
        URI uri = request.getURI();
        String url = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + uri.getPath();
        logger.debug("execute method : {} {}", request.getMethod(), url);
        // A supplied token is written before the first try; with null, the first try carries only
        // the headers the caller already put on the request.
        if (tokenId != null) {
            this.setToken(request, tokenId);
        }
        // The context collects the target host and the request that was actually sent last, which
        // can differ from the original URL once redirects have been followed.
        HttpContext context = new BasicHttpContext();
        CloseableHttpResponse response = HttpClientUtil.execute(httpClient, request, context);
        int status = response.getStatusLine().getStatusCode();
        HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        HttpUriRequest targetRequest = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
        String newUrl = targetHost.toURI() + targetRequest.getRequestLine().getUri();
        // Two cases trigger login: an explicit 401, or a 200 whose final URL starts with the login
        // URL, meaning the page served is the login form, not the resource.
        if (status == HttpStatus.SC_UNAUTHORIZED ||
                (status == HttpStatus.SC_OK && isLoginRequest(newUrl))) {
            // doesn't authenticate or authentication has expired
            // go to authentication and re-execute the request
            // close content stream first
            response.close();
            logger.debug("not authenticated, go to authenticate...");
            // Runs the full chain of ticket-granting ticket, then service ticket, then token. Any
            // failure comes out as a BusinessException, and the request is not retried.
            tokenId = getTokenIdFromService(serviceTokenUrl);
            logger.debug("successfully authenticate");
            // reset token
            this.setToken(request, tokenId);
            logger.debug("execute method again : {} {}", request.getMethod(), url);
            // Only one retry is made: the second response is returned whatever its status, and
            // this call passes no context.
            response = HttpClientUtil.execute(httpClient, request);
            logger.debug("execute result : {}", response.getStatusLine().getStatusCode());
        }
        return response;
    }

    /**
     * 从业务系统获取tokenId
     *
     * @return String
     */
    public String getTokenIdFromService(String serviceUrl) {
        // Each call asks the SSO server for a new ticket-granting ticket and service ticket;
        // nothing is cached between calls.
        String serviceTicketId = this.getServiceTicketId(serviceUrl);
        return this.getTokenIdFromService(serviceUrl, serviceTicketId);
    }

    /**
     * 从业务系统获取tokenId
     *
     * @return String
     */
    public String getTokenIdFromService() {
        // Same chain, using the configured serviceTokenUrl both as the service named in the ticket
        // request and as the URL the ticket is posted to.
        String serviceTicketId = this.getServiceTicketId(serviceTokenUrl);
        return this.getTokenIdFromService(serviceTokenUrl, serviceTicketId);
    }

    /**
     * 从业务系统获取token
     *
     * @return String
     */
    public String getTokenIdFromService(String serviceUrl, String serviceTicketId) {
        notNull(serviceTicketId, "service ticket id must not be null");
        CloseableHttpResponse response = null;
        try {
            logger.info("go to get token from service server: {}", serviceUrl);
            HttpContext context = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(serviceUrl);
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            // The service ticket is sent as a UTF-8 url-encoded form field named "ticket".
            nameValuePairs.add(new BasicNameValuePair(DEFAULT_TOKEN_REQUEST_PARAM_NAME, serviceTicketId));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            // The context is kept so the fallback below can read the request that was actually
            // sent.
            response = HttpClientUtil.execute(httpClient, httpPost, context);
            // The body is read before the status is checked, so it can be quoted in the error
            // messages.
            String responseString = HttpClientUtil.getResult(response);

            String tokenId;
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
                // Only 302 counts as success. Any other status, including 200, fails with the
                // status and body in the message.
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    // First looks for the token element, e.g. DASCSESSIONID=abc, among the
                    // response's Set-Cookie-style headers.
                    HeaderElement element = HttpClientUtil.getElementFromResponse(response, serviceTokenHeaderNameInResponse, tokenName);
                    if (element == null) {
                        // If the response has no token element, it is read instead from the
                        // request header of the request recorded in the context.
                        HttpUriRequest targetRequest = (HttpUriRequest)context.getAttribute(ExecutionContext.HTTP_REQUEST);
                        element = HttpClientUtil.getElementFromRequest(targetRequest, serviceTokenHeaderNameInRequest, tokenName);
                    }
                    if (element == null) {
                        throw new BusinessException("failed to get token from service server: can not get token from the response:\n{0}",
                                responseString);
                    }
                    tokenId = element.getValue();
                    logger.info("successfully get token: [{}]", tokenId);
                    break;
                default:
                    throw new BusinessException("failed to get token from service server: invalid response code [{0}] in the response:\n{1}",
                            status, responseString);
            }
            return tokenId;
        } catch (Exception e) {
            // Every failure, including the BusinessExceptions thrown above, is wrapped again under
            // a fixed message, so the specific reason is carried by the cause.
            throw new BusinessException(e, EXCEPTION_MESSAGE_PREFIX_GET_TOKEN);
        }
    }

    /**
     * 从认证服务器获取st（使用默认的认证服务地址和凭证）
     *
     * @return String
     */
    public String getServiceTicketId(String serviceUrl) {
        // Uses the configured ticket endpoint and login credentials.
        return this.getServiceTicketId(ssoServerTicketUrl, ssoServerLoginUsername, ssoServerLoginPassword, serviceUrl);
    }

    /**
     * 先获取tgt，再获取st
     *
     * @param ssoServerTicketUrl 认证服务凭证endpoint
     * @param username           用户名
     * @param password           密码
     * @return String
     */
    public String getServiceTicketId(String ssoServerTicketUrl, String username, String password, String serviceUrl) {
        // The ticket-granting ticket is fetched while the arguments are evaluated, so its failure
        // stops the chain before any service ticket request is sent.
        return this.getServiceTicketIdByTicketGrantTicketId(
                ssoServerTicketUrl,
                this.getTicketGrantingTicketId(ssoServerTicketUrl, username, password),
                serviceUrl
        );
    }

    /**
     * 从认证服务器post请求中获取st
     *
     * @param ssoServerTicketUrl 认证服务凭证endpoint
     * @param ticketGrantingTicketId 认证服务tgt id
     * @return String
     */
    public String getServiceTicketIdByTicketGrantTicketId(String ssoServerTicketUrl, String ticketGrantingTicketId, String serviceUrl) {
        notNull(ssoServerTicketUrl, "ssoServerTicketUrl must not be null");
        notNull(serviceUrl, "serviceUrl must not be null");
        notNull(ticketGrantingTicketId, "ticketGrantingTicketId must not be null");
        CloseableHttpResponse response = null;
        try {
            logger.info("go to get service ticket from sso server: {}", ssoServerTicketUrl);
            Map<String, String> params = new HashMap<>(1);
            params.put(DEFAULT_SERVICE_TICKET_REQUEST_PARAM_NAME, serviceUrl);
            // The service ticket is requested from the ticket-granting ticket's own resource, e.g.
            // the ticket URL plus "/TGT-1-x", with the service URL as the "service" parameter.
            response = HttpClientUtil.post(httpClient, ssoServerTicketUrl + '/' + ticketGrantingTicketId, params);
            String result = HttpClientUtil.getResult(response);

            String ticketId;
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
                case HttpStatus.SC_OK:
                    // On 200 the whole body is taken as the ticket id, as-is and without trimming.
                    ticketId = result;
                    logger.info("successfully get service ticket: [{}]", ticketId);
                    break;
                default:
                    throw new BusinessException("failed to get service ticket from sso server: invalid response code [{0}] in response : \n{1}",
                            status, result);
            }
            return ticketId;
        } catch (Exception e) {
            throw new BusinessException(e, EXCEPTION_MESSAGE_PREFIX_GET_ST);
        }
    }

    /**
     * 从认证服务器获取tgt
     *
     * @param ssoServerTicketUrl 认证服务凭证endpoint
     * @return String
     */
    public String getTicketGrantingTicketId(String ssoServerTicketUrl, String username, String password) {
        notNull(ssoServerTicketUrl, "server must not be null");
        notNull(username, "username must not be null");
        notNull(password, "password must not be null");
        try {
            logger.info("go to get ticket grant ticket from sso server : {}", ssoServerTicketUrl);
            Map<String, String> params = new HashMap<>(2);
            params.put(DEFAULT_TICKET_GRANT_TICKET_REQUEST_PARAM_USER_NAME, username);
            params.put(DEFAULT_TICKET_GRANT_TICKET_REQUEST_PARAM_USER_PASSWORD, password);
            CloseableHttpResponse response = HttpClientUtil.post(httpClient, ssoServerTicketUrl, params);
            String result = HttpClientUtil.getResult(response);

            String ticketId;
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
                // 201 Created: the id is the last path segment inside the action attribute, e.g.
                // action=".../tickets/TGT-1-x" yields TGT-1-x. Because '.' does not match line
                // breaks in this pattern, matches() succeeds only on a single-line body.
                case HttpStatus.SC_CREATED:
                    Matcher tgtIdMatcher = PATTERN_TGT_ID.matcher(result);
                    if (tgtIdMatcher.matches()) {
                        ticketId = tgtIdMatcher.group(MATCH_GROUP_FIRST);
                        logger.info("successfully get ticket granting ticket : [{}]", ticketId);
                    } else {
                        throw new BusinessException("failed to get ticket grant ticket from sso server {0} : no ticket found in response : \n{1}",
                                ssoServerTicketUrl, result);
                    }
                    break;
                // A 302 from the ticket endpoint is reported as a wrong request URL.
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    throw new BusinessException("failed to get ticket grant ticket from sso server: request url not correct");
                case HttpStatus.SC_BAD_REQUEST:
                    // 400: the error code is the text of the last single-line h3 element, because
                    // the leading group is greedy. For example,
                    // <h3>error.authentication.credentials.bad</h3> is reported as a username or
                    // password error.
                    Matcher errorMatcher = PATTERN_TGT_ERROR_CODE.matcher(result);
                    if (errorMatcher.matches()) {
                        String errorCode = errorMatcher.group(MATCH_GROUP_FIRST);
                        switch (errorCode) {
                            case ERROR_CODE_BAD_CREDENTIALS:
                                throw new BusinessException("failed to get ticket grant ticket from sso server: username or password error");
                            default:
                                throw new BusinessException("failed to get ticket grant ticket from sso server: {0}", errorCode);
                        }
                    } else {
                        throw new BusinessException("failed to get ticket grant ticket from sso server, the response is : \n{0}", result);
                    }
                default:
                    throw new BusinessException("failed to get ticket grant ticket from sso server: invalid response code [{0}] in response : \n{1}",
                            status, result);
            }
            return ticketId;
        } catch (Exception e) {
            // As in the other ticket methods, all errors are wrapped again under a fixed message,
            // with the detailed reason kept as the cause.
            throw new BusinessException(e, EXCEPTION_MESSAGE_PREFIX_GET_TGT);
        }
    }

    /**
     * Case-insensitive prefix test, and a null URL gives false; it reads ssoServerLoginUrl, which
     * setSsoServerUrlPrefix builds.
     */
    public boolean isLoginRequest(String url) {
        return url == null ? false : url.toLowerCase().startsWith(ssoServerLoginUrl.toLowerCase());
    }

    /**
     * Reads the value of the tokenName element from the request header named by
     * serviceTokenHeaderNameInRequest.
     */
    public String getTokenId(HttpRequestBase request) {
        return HttpClientUtil.getElementValueFromRequest(request, serviceTokenHeaderNameInRequest, tokenName);
    }

    /**
     * Writes the token as the tokenName element of the request header named by
     * serviceTokenHeaderNameInRequest; execute calls this before the first try and again before
     * the retry.
     */
    public void setToken(HttpRequestBase request, String tokenId) {
        HttpClientUtil.setElementToRequest(request, serviceTokenHeaderNameInRequest, tokenName, tokenId);
    }

    /**
     * Reports a missing argument as an IllegalArgumentException with the given message.
     */
    private static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public void setServiceTokenUrl(String serviceTokenUrl) {
        this.serviceTokenUrl = serviceTokenUrl;
    }

    public String getSsoServerLoginUrl() {
        return ssoServerLoginUrl;
    }

    public String getSsoServerTicketUrl() {
        return ssoServerTicketUrl;
    }

    public void setSsoServerTicketUriSuffix(String ssoServerTicketUriSuffix) {
        this.ssoServerTicketUriSuffix = ssoServerTicketUriSuffix;
        // Concatenates with the current prefix, so if the prefix is still null the URL starts with
        // "null" until setSsoServerUrlPrefix rebuilds it.
        this.ssoServerTicketUrl = this.ssoServerUrlPrefix + ssoServerTicketUriSuffix;
    }

    public void setSsoServerLoginUriSuffix(String ssoServerLoginUriSuffix) {
        this.ssoServerLoginUriSuffix = ssoServerLoginUriSuffix;
        // Built the same way as the ticket URL, from the current prefix plus the new suffix.
        this.ssoServerLoginUrl = this.ssoServerUrlPrefix + ssoServerLoginUriSuffix;
    }

    public void setServiceTokenUriSuffix(String serviceTokenUriSuffix) {
        this.serviceTokenUriSuffix = serviceTokenUriSuffix;
    }

    public void setSsoServerUrlPrefix(String ssoServerUrlPrefix) {
        this.ssoServerUrlPrefix = ssoServerUrlPrefix;
        // Rebuilds both SSO URLs from the new prefix and whichever suffixes are current, so the
        // suffix setters and this one can be called in either order.
        this.ssoServerTicketUrl = this.ssoServerUrlPrefix + ssoServerTicketUriSuffix;
        this.ssoServerLoginUrl = this.ssoServerUrlPrefix + ssoServerLoginUriSuffix;
    }

    public void setSsoServerLoginUsername(String ssoServerLoginUsername) {
        this.ssoServerLoginUsername = ssoServerLoginUsername;
    }

    public void setSsoServerLoginPassword(String ssoServerLoginPassword) {
        this.ssoServerLoginPassword = ssoServerLoginPassword;
    }

    public void setServiceTokenHeaderNameInRequest(String serviceTokenHeaderNameInRequest) {
        this.serviceTokenHeaderNameInRequest = serviceTokenHeaderNameInRequest;
    }

    public void setServiceTokenHeaderNameInResponse(String serviceTokenHeaderNameInResponse) {
        this.serviceTokenHeaderNameInResponse = serviceTokenHeaderNameInResponse;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(CloseableHttpClient httpClient) {
        // Must be set before any request, since every HTTP call in this class goes through it.
        this.httpClient = httpClient;
    }

}
