/*
 * Plain data holder filled from the initialize reply. An integer flag missing from the reply stays
 * 0, which reads as off. The marquee fields keep their "null" defaults when the reply omits them.
 */
package com.selvodex.pwsdk.util;

/**
 * api/initialize 返回的"c"，由Gson读出；字段为 PW_MainService.refreshInitInfo 所读
 */
public class PW_InitInfo {
    public String wechat_appid;
    //1为开启防沉迷
    public int indulge;
    //1为审核模式
    public int is_review;
    //非0为开启
    public int open_register;
    public int open_tourist_login;
    public int open_wx_login;
    //1为开启悬浮窗
    public int open_float_view;
    // The marquee code signals absence by the literal text "null", so a missing field reads the
    // same.
    public String marquee = "null";
    public String marquee_url = "null";
    public String toutiao_app_id;
    public String toutiao_app_channel;
}
