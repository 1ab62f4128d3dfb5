/*
 * SUCCESS_CODE is the only status that HttpResponse.isSuccessful accepts.
 */
package com.garvevio.opensdk.common.model;

public class Code {

    /**
     * 请求成功的状态码
     */
    public static final int SUCCESS_CODE = 200;
}
