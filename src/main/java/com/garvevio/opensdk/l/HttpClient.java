package com.garvevio.opensdk.l;

import java.io.IOException;

public interface HttpClient {

    Response2 execute(Request2 request) throws IOException;
}
