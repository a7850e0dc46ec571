/*
 * Hosts one web page in a Crosswalk XWalkView and links it to native login, sharing, SMS and image
 * upload. The handler is given to a JsObject registered under API_NAME, and native actions run as
 * message codes on that handler. Results go back to the page by loading javascript: URLs that call
 * onLoginResult or onChooseImageResult. An upload runs UPLOAD_IMAGE (store the request, show a
 * chooser), then UPLOAD_FRONT (a worker thread builds the request), then UPLOAD_SUCCESS or
 * UPLOAD_FAILURE posted from the OkHttp callback. Shared state is shareContent (captured page
 * URL), imageModel (the pending upload request) and the weixinLogin flag read in onResume.
 */
package com.web.zx.zxwebview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.EditText;

import com.google.gson.Gson;
import com.jallevo.qqsupport.QQSupport;
import com.jallevo.weibosupport.WeiBoSupport;
import com.jallevo.weixinsupport.WeiXinSupport;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.json.JSONObject;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class MainWebActivity extends AppCompatActivity {

    // set your website to here
    private static final String URL = "http://portal-site.example/";
    // change your upload backend uri to here
    private static final String UPLOAD_IMAGE_URI = "http://www.portal-site.example/handler/SaveUserImgInfo.ashx";

    // js interface name
    private static final String API_NAME = "NativeApp";

    // share options, change it if need
    private static final String SHARE_TITLE = "议库APP";
    /**
     * Sent with the captured page URL through QQSupport.sendToQQ, for both the QQ and QZone share
     * paths.
     */
    private static final String SHARE_SUMMARY = "议库，专注“网络议政”、“掌”握社会各界的首款APP。";

    // handler message codes
    static final int WEIXIN_SHARE_POPUP = 0;
    static final int WEIXIN_SHARE_FRIENDS = 1;
    static final int WEIXIN_SHARE_MOMENTS = 2;
    static final int QQ_SHARE = 3;
    static final int WEIBO_SHARE = 4;
    static final int SMS_SHARE = 5;
    static final int QZONE_SHARE = 6;
    static final int QQ_LOGIN = 7;
    static final int WEIXIN_LOGIN = 8;
    static final int WEIBO_LOGIN = 9;
    static final int UPLOAD_IMAGE = 10;
    /**
     * Codes 11 to 14 are private, so only this activity posts them. Codes 0 to 10 are
     * package-visible, so other classes in the package that hold the handler can post them.
     */
    private static final int UPLOAD_FRONT = 11;
    private static final int UPLOAD_FAILURE = 12;
    private static final int UPLOAD_SUCCESS = 13;
    private static final int REMOVE_COVER = 14;

    /**
     * Assigned in onCreate, which is why the lifecycle callbacks check it for null.
     */
    private XWalkView webView;
    private PopupMenu popupMenu;

    /**
     * Set when a WeiXin login starts and cleared in onResume once a token has been delivered, so a
     * token is only forwarded for a login this activity began.
     */
    private boolean weixinLogin = false;
    /**
     * URL of the page at the moment a share was requested. The popup menu items read it later, so
     * it must be set before the menu is shown.
     */
    private String shareContent;
    /**
     * Pending upload request from UPLOAD_IMAGE. UploadFile reads its uid and tag, and
     * UPLOAD_FAILURE reports its tag. Each new request replaces it.
     */
    private ImageModel imageModel;

    /**
     * The Handler is built during field initialisation, so it binds to the looper of the thread
     * that constructs the activity, the main thread. Worker and OkHttp threads post here so that
     * webView and dialogs are only touched on that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Known codes return true. Unknown codes return false, which lets the Handler fall
            // through to its own handleMessage.
            boolean result = true;
            switch (msg.what) {
                case QQ_LOGIN:
                    QQSupport.getInstance().login(MainWebActivity.this, new QQSupport.OnLoginListener() {

                        @Override
                        public void onLogin(int result, String account) {
                            // The account string goes to the page as data, with "qq" as the type.
                            onLoginResult(account, "qq");
                        }
                    });
                    break;
                case QQ_SHARE:
                    // Each share path captures the current URL first, because the share helpers
                    // and the menu send shareContent rather than reading the page.
                    shareContent = webView.getUrl();
                    shareToQQ();
                    break;
                case WEIXIN_LOGIN:
                    // the login result is picked up in onResume
                    weixinLogin = true;
                    WeiXinSupport.getInstance().login();
                    break;
                case WEIBO_SHARE:
                    shareContent = webView.getUrl();
                    WeiBoSupport.getInstance().sendText(MainWebActivity.this, shareContent);
                    break;
                case WEIBO_LOGIN:
                    WeiBoSupport.getInstance().login(MainWebActivity.this, new WeiBoSupport.OnLoginListener() {

                        @Override
                        public void onLogin(int result, String account) {
                            onLoginResult(account, "wb");
                        }
                    });
                    break;
                // QZone sharing goes through the same shareToQQ call as QQ_SHARE.
                case QZONE_SHARE:
                    shareContent = webView.getUrl();
                    shareToQQ();
                    break;
                case SMS_SHARE:
                    shareContent = webView.getUrl();
                    sendSMS(shareContent);
                    break;
                case WEIXIN_SHARE_FRIENDS:
                    shareContent = webView.getUrl();
                    WeiXinSupport.getInstance().sendToFriends(shareContent);
                    break;
                case WEIXIN_SHARE_MOMENTS:
                    shareContent = webView.getUrl();
                    WeiXinSupport.getInstance().sendToMoments(shareContent);
                    break;
                case WEIXIN_SHARE_POPUP:
                    shareContent = webView.getUrl();
                    // Menu items use the shareContent captured on the line above.
                    popupMenu.show();
                    break;
                case UPLOAD_IMAGE:
                    // msg.obj must be an ImageModel, or the cast throws here on the main thread.
                    imageModel = (ImageModel) msg.obj;
                    showChooseImageDialog();
                    break;
                case UPLOAD_FRONT:
                    // The Uri comes from the imageSelector listener. Path lookup and request
                    // building run on a new thread. The network call itself is then enqueued
                    // asynchronously by OkHttp.
                    final Uri imageUri = (Uri) msg.obj;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            UploadFile(imageUri);
                        }
                    }).start();
                    break;
                case UPLOAD_FAILURE:
                    showChooseImageFailureDialog();
                    // The page is still told the upload ended: the stored tag is sent with an
                    // empty URL.
                    onChooseImageResult(imageModel.getTag(), "");
                    break;
                case UPLOAD_SUCCESS:
                    String response = (String) msg.obj;
                    // The server's JSON body is parsed into an ImageModel. A null err means
                    // success, and the page gets the tag and image path from the response, not
                    // from the stored request.
                    ImageModel model = new Gson().fromJson(response, ImageModel.class);
                    if (model.getErr() == null) {
                        onChooseImageResult(model.getTag(), model.getImgPath());
                    } else {
                        // A server-reported error is routed through UPLOAD_FAILURE, so the dialog
                        // and the empty-URL report are handled in one place.
                        handler.sendMessage(handler.obtainMessage(UPLOAD_FAILURE));
                    }
                    break;
                case REMOVE_COVER:
                    // Posted five seconds after onCreate, so the cover hides the page while it
                    // first loads.
                    findViewById(R.id.main_cover).setVisibility(View.GONE);
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    });

    /**
     * Selected images arrive as a Uri and are posted as UPLOAD_FRONT rather than uploaded
     * directly, so the upload always starts from the handler.
     */
    private ImageSelector imageSelector = new ImageSelector(this, false, new ImageSelector.OnImageSelectedListener() {

        @Override
        public void onImageSelected(Uri uri) {
            handler.sendMessage(handler.obtainMessage(UPLOAD_FRONT, uri));
        }
    });

    /**
     * Shown on the main thread from UPLOAD_FAILURE. The only button just dismisses it.
     */
    private void showChooseImageFailureDialog() {
        new AlertDialog.Builder(MainWebActivity.this).setMessage("上传失败")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The negative button starts album selection and the positive button starts the camera. Both
     * dismiss the dialog first. The result comes back through onActivityResult into imageSelector.
     */
    private void showChooseImageDialog() {
        new AlertDialog.Builder(MainWebActivity.this).setMessage("上传图片").setNegativeButton("相册", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                imageSelector.fromAlbum();
            }
        }).setPositiveButton("拍照", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                imageSelector.fromCamera();
            }
        }).show();
    }

    private void UploadFile(Uri uri) {
        File file;
        String path = uri.toString();
        if (path.startsWith("content")) {
            path = getRealPathFromUri(uri);
            file = new File(path);
        } else {
            file = new File(URI.create(path));
        }

        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        builder.addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/png"), file));

        Uri uploadUri = Uri.parse(UPLOAD_IMAGE_URI).buildUpon().appendQueryParameter("uid", imageModel.getUid()).appendQueryParameter("tag", imageModel.getTag())
                .build();

        Request request = new Request.Builder().url(uploadUri.toString()).post(builder.build()).build();

        // OkHttp invokes these callbacks on its own thread, so both post to the handler instead of
        // touching the UI.
        new OkHttpClient().newCall(request).enqueue(new com.squareup.okhttp.Callback() {

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it. The failure branch closes the
                    // body explicitly because it is not read.
                    String json = response.body().string();
                    handler.sendMessage(handler.obtainMessage(UPLOAD_SUCCESS, json));
                } else {
                    response.body().close();
                    handler.sendMessage(handler.obtainMessage(UPLOAD_FAILURE));
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendMessage(handler.obtainMessage(UPLOAD_FAILURE));
            }
        });
    }

    /*
     * Get the real path from the URI
     */
    private String getRealPathFromUri(Uri contentUri) {
        // Queries the MediaStore DATA column for the Uri. It falls back to the Uri's own string
        // when the query returns no cursor, no row, or a null value. The finally block closes the
        // cursor on every return path.
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return contentUri.toString();
            } else {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no
                // DATA column.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (!cursor.moveToFirst() || cursor.isNull(column_index)) {
                    return contentUri.toString();
                }
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Example: data "abc" and type "qq" load javascript:onLoginResult("abc","qq").
     * JSONObject.quote escapes quotes and backslashes, so a quote in the data stays inside the
     * string literal.
     */
    private void onLoginResult(String data, String type) {
        webView.load("javascript:onLoginResult(" + JSONObject.quote(data) + "," + JSONObject.quote(type) + ")", null);
    }

    /**
     * Built the same way as onLoginResult. Upload failures pass an empty url.
     */
    private void onChooseImageResult(String tag, String url) {
        webView.load("javascript:onChooseImageResult(" + JSONObject.quote(tag) + "," + JSONObject.quote(url) + ")", null);
    }

    private void shareToQQ() {
        QQSupport.getInstance().sendToQQ(this, SHARE_TITLE, shareContent, SHARE_SUMMARY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_web);

        View view = findViewById(R.id.menu_view);
        // Anchored to menu_view and only shown by WEIXIN_SHARE_POPUP, after shareContent has been
        // set.
        popupMenu = new PopupMenu(this, view, Gravity.FILL);
        popupMenu.inflate(R.menu.menu_main);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.action_share_weixin_friends:
                        WeiXinSupport.getInstance().sendToFriends(shareContent);
                        break;
                    case R.id.action_share_qq_friends:
                        shareToQQ();
                        break;
                    case R.id.action_share_weibo:
                        WeiBoSupport.getInstance().sendText(MainWebActivity.this, shareContent);
                        break;
                    case R.id.action_share_contacts:
                        sendSMS(shareContent);
                        break;
                    case R.id.action_share_qzone:
                        shareToQQ();
                        break;
                    case R.id.action_share_weixin_moments:
                        WeiXinSupport.getInstance().sendToMoments(shareContent);
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }
        });

        webView = findViewById(R.id.main_view);
        webView.setUIClient(new XWalkUIClient(webView) {

            @Override
            public void onJavascriptCloseWindow(XWalkView view) {
                // do nothing
            }

            @Override
            public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message, String defaultValue,
                                                   XWalkJavascriptResult result) {
                boolean bret = true;
                switch (type) {
                    // confirm() is called right after show(), so the page script continues without
                    // waiting for OK. The dialog itself stays up until OK is tapped, because it is
                    // not cancelable and its key listener consumes keys.
                    case JAVASCRIPT_ALERT: {
                        AlertDialog.Builder alertBox = new AlertDialog.Builder(view.getContext());
                        alertBox.setMessage(message).setPositiveButton("确定", null);

                        // Returning true consumes every key event, including back, so back cannot
                        // dismiss the dialog.
                        alertBox.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            // Bypass user key events

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                return true;
                            }
                        });

                        alertBox.setCancelable(false);
                        AlertDialog alert = alertBox.create();
                        alert.show();

                        result.confirm();
                        break;
                    }
                    // The page's confirm() blocks until a button reports confirm or cancel. If the
                    // dialog is cancelled another way, the cancel listener reports cancel.
                    case JAVASCRIPT_CONFIRM: {
                        AlertDialog.Builder confirmBox = new AlertDialog.Builder(view.getContext());
                        confirmBox.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });
                        confirmBox.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        });

                        confirmBox.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            // Bypass user key events

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                return true;
                            }
                        });

                        AlertDialog confirm = confirmBox.create();
                        confirm.show();

                        break;
                    }
                    // The field is prefilled with the page's default value, and OK returns
                    // whatever text is in it at that moment.
                    case JAVASCRIPT_PROMPT: {
                        AlertDialog.Builder promptBox = new AlertDialog.Builder(view.getContext());
                        promptBox.setMessage(message);
                        final EditText et = new EditText(view.getContext());
                        et.setSingleLine();
                        et.setText(defaultValue);
                        promptBox.setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirmWithResult(et.getText().toString());
                            }
                        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });

                        promptBox.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            // Bypass user key events

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                return true;
                            }
                        });

                        AlertDialog prompt = promptBox.create();
                        prompt.show();
                        break;
                    }
                    default:
                        // Types not handled above keep XWalkUIClient's default behaviour.
                        bret = super.onJavascriptModalDialog(view, type, url, message, defaultValue, result);
                        break;
                }
                return bret;
            }
        });
        webView.setResourceClient(new XWalkResourceClient(webView) {

            @Override
            public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
                // do nothing
            }
        });
        // The same handler that serves native requests is given to JsObject, so page calls and
        // native callbacks are handled on the one main-thread queue.
        webView.addJavascriptInterface(new JsObject(this, handler), API_NAME);

        // Loads the page only after the clients and the interface are set, so the page can use
        // them from its first script.
        webView.load(URL, null);

        // the cover is showed for 5 seconds
        handler.sendEmptyMessageDelayed(REMOVE_COVER, 5 * 1000);
    }

    /**
     * smsto: with no recipient opens a composer where the user picks the contact, with the shared
     * URL as the message body. startActivity throws ActivityNotFoundException if no app handles
     * the intent.
     */
    private void sendSMS(String sharedUri) {
        Uri smsUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        intent.putExtra("sms_body", sharedUri);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing timers and hiding the view stop page scripts and rendering while the activity is
        // in the background. onResume reverses both.
        if (webView != null) {
            webView.pauseTimers();
            webView.onHide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onShow();
        }
        // The WeiXin result is delivered to AccountConfig, not through a listener, and is read
        // here when the activity returns. The flag and both AccountConfig values are reset, so a
        // later resume does not send the same token again.
        if (weixinLogin && AccountConfig.isWeiXinOk()) {
            weixinLogin = false;
            onLoginResult(AccountConfig.getWeiXinToken(), "wx");
            AccountConfig.setIsWeiXinOk(false);
            AccountConfig.setWeiXinToken(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.onDestroy();
        }
        // QQSupport is a singleton that takes this activity in its calls, so it is told when the
        // activity is destroyed.
        QQSupport.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result is forwarded to the web view, QQSupport, WeiBoSupport and imageSelector in
        // turn, whatever the request code. Each receives every result.
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
        QQSupport.getInstance().onActivityResult(requestCode, resultCode, data);
        WeiBoSupport.getInstance().onActivityResult(requestCode, resultCode, data);
        imageSelector.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (webView != null) {
            // New intents are passed to the web view.
            webView.onNewIntent(intent);
        }
    }
}
