/*
 * Wraps the WeChat Open SDK for login and sharing. init must run first with a non-empty appId; it
 * creates and registers the IWXAPI instance that every request method sends through.
 * sendAuthRequest remembers the login callback, and loginWeiXin later hands the returned auth code
 * and that callback to PW_LoginService. The share methods build a webpage or image message for a
 * chat session, and sharedSuccessWeiXin fires the stored share callback at most once and then
 * clears it.
 */
package com.selvodex.pwsdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.login.PW_ShareInterface;
import com.selvodex.pwsdk.util.PW_Util;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;

/**
 * 用于调用开放平台提供的Api
 *
 */
public class PW_WeiXinService {
    private static PW_WeiXinService _instance;
    private BroadcastReceiver broadcastReceiver;

    private String appId = "";
    private IWXAPI api;

    private PW_LoginInterface pwLoginInterface;
    private PW_ShareInterface pwShareInterface;

    public static PW_WeiXinService getInstance(){
        if(_instance==null){
            _instance = new PW_WeiXinService();
        }
        return _instance;
    }

    /** 初始化 */
    public void init(String appId){
        // An empty appId leaves api null and the appId field empty. The share methods check that
        // field and show a toast instead.
        if(TextUtils.isEmpty(appId)){
            return;
        }
        this.appId = appId;
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(PW_MainService.getInstance().getContext(), appId, false);
        // 将应用的appId注册到微信
        api.registerApp(appId);
    }

    /** 微信登入 */
    public void sendAuthRequest(PW_LoginInterface pwLoginInterface) {
        // api is used without a check, so calling this before a successful init throws
        // NullPointerException.
        this.pwLoginInterface = pwLoginInterface;

        //官方登入接口方法
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // WeChat returns the state value with the auth response, which lets that response be
        // matched to this request.
        req.state = "selvodex_sdk_android_login_req";
        api.sendReq(req);
    }

    /** 获取微信Api */
    public IWXAPI getWeiXinApi(){
        return api;
    }
    
    /**
     * Uses the callback stored by the most recent sendAuthRequest, so the login result goes to
     * whichever caller started the latest request.
     */
    public void loginWeiXin(String code){
        //调用PW微信登录
        PW_LoginService.getInstance().loginAction("wechat",code,"",pwLoginInterface,null);
    }

    /** 网页分享 */
    public void shareWeiXin(String url,String title,String desc,PW_ShareInterface pwShareInterface){
        // init sets appId and api together, so a non-empty appId means api exists for the sendReq
        // below.
        if(TextUtils.isEmpty(appId)){
            PW_MainService.getInstance().showToastMessage("暂不支持微信分享");
            return;
        }
        this.pwShareInterface = pwShareInterface;
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        //设置缩略图
        Bitmap thumb = getBitmap();
        msg.thumbData = PW_Util.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage";
        req.message = msg;
        //发送到好友会话
        req.scene = SendMessageToWX.Req.WXSceneSession;
        //向微信发送请求
        api.sendReq(req);
    }

    /** 图片分享 */
    public void shareWeiXin(String picPath,PW_ShareInterface pwShareInterface){
        // An empty path returns without a toast or a callback.
        if(TextUtils.isEmpty(picPath))return;
        if(TextUtils.isEmpty(appId)){
            PW_MainService.getInstance().showToastMessage("暂不支持微信分享");
            return;
        }
        this.pwShareInterface = pwShareInterface;
        Bitmap bitmap = null;
        // Any failure, such as a missing asset or a null bitmap from a decode, is swallowed here
        // with no toast and no callback.
        try{
            Context context = PW_MainService.getInstance().getContext();
            // A leading slash means a file system path; anything else is an asset name with an
            // optional assets/ prefix removed, e.g. assets/share.png opens share.png from the APK
            // assets.
            if(picPath.startsWith("/")){
                PW_Util.printMsg("分享图片path:"+picPath);
                bitmap = BitmapFactory.decodeFile(picPath);
            }else {
                if(picPath.startsWith("assets/")){
                    picPath = picPath.substring(7);
                }
                PW_Util.printMsg("分享图片assets:"+picPath);
                InputStream inputStream = context.getAssets().open(picPath);
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
            //初始化 WXImageObject 和 WXMediaMessage 对象
            WXImageObject imageObject = new WXImageObject(bitmap);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imageObject;

            //释放资源
            bitmap.recycle();

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            //构造一个Req
            req.transaction = "img";
            req.message = msg;
            //发送到好友会话
            req.scene = SendMessageToWX.Req.WXSceneSession;
            //向微信发送请求
            api.sendReq(req);
        }catch (Exception e){
        }
    }


    /** 获取游戏ICON用于分享 */
    public Bitmap getBitmap(){
        Context context = PW_MainService.getInstance().getContext();
        ApplicationInfo ai = null;
        try {
            ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ai.icon);//Icon图标
        // The source icon is scaled to a fixed 150 by 150 with filtering and then recycled, so the
        // caller owns only the returned bitmap.
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        bitmap.recycle();
        return newBitmap;
    }

    //drawable转bitmap
    Bitmap drawable2Bitmap(Drawable d) {
        Bitmap bm = null;
        // Only BitmapDrawable and NinePatchDrawable are handled, and any other Drawable or null
        // yields null; nine-patch drawables are drawn at their intrinsic size into an ARGB_8888
        // bitmap, or RGB_565 when opaque.
        if (d instanceof BitmapDrawable) {
            bm = ((BitmapDrawable) d).getBitmap();
        } else if (d instanceof NinePatchDrawable) {
            bm = Bitmap.createBitmap(
                    d.getIntrinsicWidth(),
                    d.getIntrinsicHeight(),
                    d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            d.draw(canvas);
        }
        return bm;
    }

    //完成分享
    public void sharedSuccessWeiXin(){
        // Clearing after the call makes a repeated success notification do nothing until the next
        // share stores a new callback.
        if(pwShareInterface!=null){
            pwShareInterface.shareSuccess();
        }
        pwShareInterface = null;
    }



    /** 销毁 */
    public void destroy(){
        // Unregisters only when a receiver is set, and the field is cleared either way, so a
        // second destroy does nothing.
        if(broadcastReceiver!=null){
            PW_MainService.getInstance().getContext().unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = null;
    }



}
