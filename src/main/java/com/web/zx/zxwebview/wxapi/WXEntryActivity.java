package com.web.zx.zxwebview.wxapi;

import android.os.Bundle;

import com.jallevo.weixinsupport.WeiXinSupportEntryActivity;
import com.web.zx.zxwebview.AccountConfig;
import com.web.zx.zxwebview.R;

public class WXEntryActivity extends WeiXinSupportEntryActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
    }

    @Override
    protected void onWeiXinResp(int respType) {
        // Closes on every response, whatever respType is.
        finish();
    }

    @Override
    protected void onWeiXinLoginResp(String openid) {
        // Null or empty openid counts as failure, and the token is cleared so no earlier login's
        // token remains.
        if (openid != null && !openid.isEmpty() ){
            AccountConfig.setIsWeiXinOk(true);
            AccountConfig.setWeiXinToken(openid);
        } else {
            AccountConfig.setIsWeiXinOk(false);
            AccountConfig.setWeiXinToken(null);
        }

        finish();
    }
}
