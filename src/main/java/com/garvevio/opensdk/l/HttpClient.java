/*
 * One blocking call per request; RequestClient implements it over HttpURLConnection.
 */
package com.garvevio.opensdk.l;

import java.io.IOException;

public interface HttpClient {

    HttpResponse execute(HttpRequest request) throws IOException;
}
