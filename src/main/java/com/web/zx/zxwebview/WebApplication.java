package com.web.zx.zxwebview;

import android.app.Application;

import com.jallevo.qqsupport.QQSupport;
import com.jallevo.weibosupport.WeiBoSupport;
import com.jallevo.weixinsupport.WeiXinSupport;

public class WebApplication extends Application {

    // set your QQ APPID here
    private static final String QQ_APP_ID = "your-qq-app-id";
    // set your Weibo app key here
    private static final String WEIBO_APP_KEY = "your-weibo-app-key";
    // set your WeChat AppID and AppSecret here
    private static final String WEIXIN_APP_ID = "your-weixin-app-id";
    private static final String WEIXIN_APP_SECRET = "your-weixin-app-secret";

    @Override
    public void onCreate() {
        super.onCreate();
        QQSupport.initialize(this, QQ_APP_ID);
        WeiBoSupport.initialize(this, WEIBO_APP_KEY);
        WeiXinSupport.initialize(this, WEIXIN_APP_ID, WEIXIN_APP_SECRET);
    }
}
