package com.web.zx.zxwebview;

/**
 * The uid and tag that the page asks an upload for, and the upload backend's JSON answer as Gson
 * reads it: tag, imgPath and err, which is null on success.
 */
public class ImageModel {

    private String uid;
    private String tag;
    private String imgPath;
    private String err;

    public ImageModel(String uid, String tag) {
        this.uid = uid;
        this.tag = tag;
    }

    public String getUid() {
        return uid;
    }

    public String getTag() {
        return tag;
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getErr() {
        return err;
    }
}
