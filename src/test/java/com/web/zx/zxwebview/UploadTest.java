/*
 * Tests image upload from end to end. The page calls uploadImage, the user picks camera or album
 * in the dialog, and the image is posted to a StandInServer that plain http reaches through a
 * JVM-wide proxy selector. The page then gets onChooseImageResult(tag, path), either with a URL
 * that returns the same bytes or with an empty path and a failure dialog. Gallery, registered
 * under MediaStore.AUTHORITY, answers every media query and scan with the file named by its static
 * path. Each test gets a fresh backend and proxy, and the default proxy selector is restored
 * afterwards.
 */
package com.web.zx.zxwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

public class UploadTest extends LaunchedApp {

    /**
     * These bytes are written as the image, and the upload is checked by fetching them back and
     * comparing them byte for byte.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, '\r', '\n', 1, 2, 3};

    /**
     * Captured when the test object is created, so stopBackend can put the JVM-wide default back.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    private HttpServer backend;

    /** Plain http goes to the stand-in backend on this machine, as the JVM's proxy setting points it; Gallery plays the media provider. */
    @Before
    public void routeHttpToTheStandIn() throws IOException {
        backend = StandInServer.start(0);
        // Port 0 lets the server choose a free port, and the proxy is pointed at whichever port it
        // chose.
        proxyTo(backend.getAddress().getPort());
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopBackend() {
        // The proxy selector applies to the whole JVM, so leaving this one set would send later
        // tests' http requests to a stopped backend.
        ProxySelector.setDefault(systemProxies);
        backend.stop(0);
    }

    @Test
    public void cameraPhotoIsUploadedAndThePageGetsItsPath() throws Exception {
        IntentForResult camera = choose(DialogInterface.BUTTON_POSITIVE, "u1", "avatar");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        takePhoto(camera);
        assertArrayEquals(IMAGE, fetch(uploadedPath("avatar")));
    }

    @Test
    public void albumImageIsUploadedAndThePageGetsItsPath() throws Exception {
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), IMAGE);
        Gallery.path = picked.getPath();
        pickFromAlbum("cover");
        assertArrayEquals(IMAGE, fetch(uploadedPath("cover")));
    }

    @Test
    public void albumImageWithoutAFileBackendErrorOrNoBackendShowsFailureAndThePageGetsAnEmptyPath() throws Exception {
        // With no file path, the picked album image has no file to read, which is the first
        // failure.
        Gallery.path = null;
        pickFromAlbum("album");
        failureShown("album");
        // The empty uid is the second failure, which the backend turns into an error.
        takePhoto(choose(DialogInterface.BUTTON_POSITIVE, "", "avatar"));
        failureShown("avatar");
        // A port opened and closed again refuses connections, so the third upload finds no backend
        // at all.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxyTo(closed.getLocalPort());
        }
        takePhoto(choose(DialogInterface.BUTTON_POSITIVE, "u1", "cover"));
        failureShown("cover");
    }

    private void pickFromAlbum(String tag) {
        IntentForResult album = choose(DialogInterface.BUTTON_NEGATIVE, "u1", tag);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        // The album answers with a content URI under EXTERNAL_CONTENT_URI, and Gallery's query
        // resolves it to Gallery.path.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
    }

    private void failureShown(String tag) throws Exception {
        String emptyPath = "onChooseImageResult(\"" + tag + "\",\"\")";
        // The upload runs off the main thread, so waitFor idles until the page receives an empty
        // path for this tag; only then is the dialog checked.
        waitFor(() -> emptyPath.equals(page.getLastEvaluatedJavascript()));
        assertEquals("上传失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The camera writes the photo at the media provider's URI for the app's file. */
    private void takePhoto(IntentForResult camera) throws IOException {
        assertTrue(camera.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        // Gallery.path is the file that call received when the app scanned the camera's file, so
        // the bytes are written where the app will look for them. The result intent is null
        // because the photo is not returned in it.
        Files.write(new File(Gallery.path).toPath(), IMAGE);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** The page asks for an upload and the user picks 拍照 (positive) or 相册 (negative). */
    private IntentForResult choose(int button, String uid, String tag) {
        nativeApp.uploadImage(uid, tag);
        idle();
        // The dialog is identified by its message. After the click, the next activity started for
        // a result is the camera or the album.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("上传图片", shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String uploadedPath(String tag) throws InterruptedException {
        waitFor(() -> page.getLastEvaluatedJavascript() != null);
        // The path must begin with http: and contain no quote. The page receives it with slashes
        // escaped as \/, so they are turned back into / before the fetch.
        Matcher result = Pattern.compile("onChooseImageResult\\(\"" + tag + "\",\"(http:[^\"]+)\"\\)")
                .matcher(page.getLastEvaluatedJavascript());
        assertTrue(page.getLastEvaluatedJavascript(), result.matches());
        return result.group(1).replace("\\/", "/");
    }

    private static byte[] fetch(String url) throws IOException {
        // The fetch also goes through the proxy, so the bytes come from the backend that took the
        // upload.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static void proxyTo(int port) {
        ProxySelector.setDefault(new ProxySelector() {

            @Override
            public List<Proxy> select(URI uri) {
                // Every URI gets the same HTTP proxy, so whatever host an upload URL names, the
                // request reaches the local port.
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** The media provider, which Android asks to scan the camera's file: each image it lists is the file at path. */
    public static class Gallery extends ContentProvider {

        /**
         * Static because Robolectric creates the provider instance itself; the tests and call
         * exchange the file path through this field.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Whatever the URI or selection, a query returns one row whose DATA column holds path,
            // which may be null.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /** The media scanner: the file at arg becomes the listed image. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            path = arg;
            Bundle out = new Bundle();
            // A scan always answers with the same image URI, and a query on that URI again leads
            // back to path.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
