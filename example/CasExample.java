/*
 * Command-line client that sets up an AuthenticationHelper from positional arguments (SSO prefix,
 * username, password, service token URL), sends one request to the URL in the fifth argument, and
 * prints the status line and body. If a sixth argument is given, the request is a JSON POST with
 * that body instead of a GET.
 */
import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.dasc.helper.authentication.cas.httpcomponent.AuthenticationHelper;
import com.melnelor.dasc.helper.authentication.cas.httpcomponent.HttpClientUtil;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Calls a CAS-protected service through AuthenticationHelper.
 * java -cp "target/classes:target/lib/*" example/CasExample.java SSO_PREFIX USERNAME PASSWORD SERVICE_TOKEN_URL URL [JSON]
 */
public class CasExample {

    public static void main(String[] args) throws Exception {
        AuthenticationHelper helper = new AuthenticationHelper();
        helper.setSsoServerUrlPrefix(args[0]);
        helper.setSsoServerLoginUsername(args[1]);
        helper.setSsoServerLoginPassword(args[2]);
        helper.setServiceTokenUrl(args[3]);
        try {
            // args.length > 5 means the sixth argument, the JSON body, is present. The fifth
            // argument, the URL, is always read, so fewer than five arguments end in
            // ArrayIndexOutOfBoundsException.
            CloseableHttpResponse response = args.length > 5 ? helper.postJson(args[4], args[5]) : helper.get(args[4]);
            System.out.println(response.getStatusLine());
            System.out.println(HttpClientUtil.getResult(response));
        } catch (BusinessException e) {
            System.out.println(e.getMessage() + ": " + e.getCause().getMessage());
        }
    }
}
