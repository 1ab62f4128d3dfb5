/*
 * Data holder for the logged-in user; PW_Util.getRequestBody reads its token through getToken and
 * adds it to every later request.
 */
package com.selvodex.pwsdk.util;

/**
 * 登录用户信息，由Gson从服务器返回的"c"读出
 */
public class PW_UserInfo {
    //用户ID
    public String user_id;
    //登录令牌，之后的请求带上它
    public String token;
    //防沉迷提示文字
    public String indulgence;
    //防沉迷下是否可以登录，1为可以
    public int indulgence_is_login;
    //首次登录为1
    public int first_login;
    //登录后的动作：2提示，3实名，4游客绑定，其他直接进入
    public int login_status_action;

    public String getToken() {
        return token;
    }
}
