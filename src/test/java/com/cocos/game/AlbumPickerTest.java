/*
 * Robolectric tests that drive the album picker through AppActivity's script bridge. Script sends
 * chooseAlbum and records what comes back, the content resolver serves generated JPEGs, and
 * shadows stand in for the system's picker and permission replies. Each test follows the path from
 * the send through permission, the picker result and the crop dialog to chooseAlbumResult.
 * Together they check the result type, the crop ratio, the size limit, the pick limit, and the
 * empty result sent on cancel or denial.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.zallenex.proactivity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlbumPickerTest.FileImageDecoder.class)
public class AlbumPickerTest {
    /**
     * The one permission these tests grant up front or answer through answerPermission.
     */
    private static final String PERM = Manifest.permission.READ_MEDIA_IMAGES;
    /**
     * The exact reply for every outcome without an image; its type is 1 even though the requests
     * below ask for type 2.
     */
    private static final String EMPTY = "{\"arguments\":{\"type\":1,\"url\":\"\"}}";

    /**
     * Robolectric's legacy graphics leave ImageDecoder's file source of API 31+ (used by
     * MediaStore.Images.Media.insertImage) unshadowed; this decodes the file's bytes as its
     * byte-array source does.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source src) throws IOException {
            // The stream reads the descriptor to its end and ignores length, then hands the bytes
            // to the byte-array decoder.
            byte[] bytes = new FileInputStream(fd).readAllBytes();
            return ImageDecoder_nCreateByteArray(bytes, 0, bytes.length, src);
        }
    }

    private Script script;
    private AppActivity activity;

    @Before
    public void setUp() {
        // The field is static, so it is cleared before each test, which keeps a dialog from one
        // test out of the next.
        AlbumPickerUtil.albumCropDialog = null;
        script = new Script();
        // setup() takes the activity through create, start and resume, so onCreate has registered
        // the script bridge before any event is sent.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** A w x h JPEG served by the content resolver; reads counts the streams opened on it. */
    private Uri image(String name, int w, int h, AtomicInteger reads) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the size matters: ImageIO encodes an all-black w x h picture as JPEG.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] bytes = out.toByteArray();
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        // Each stream opened increments reads, which lets the limit test tell which images were
        // decoded.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            reads.incrementAndGet();
            return new ByteArrayInputStream(bytes);
        });
        return uri;
    }

    /** The album picker the activity started last, or null. */
    private Intent picker() {
        ShadowActivity.IntentForResult started;
        // Other started activities are skipped and used up until an ACTION_PICK intent is found,
        // so a second call returns only a newer picker.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !Intent.ACTION_PICK.equals(started.intent.getAction()));
        return started == null ? null : started.intent;
    }

    /** Grants the read permission, sends chooseAlbum and returns the picker it started. */
    private Intent choose(String json) {
        // With the permission granted first, chooseAlbum goes straight to the picker and shows no
        // request or banner.
        shadowOf(activity.getApplication()).grantPermissions(PERM);
        script.send("chooseAlbum", json);
        Intent picker = picker();
        assertNotNull(picker);
        return picker;
    }

    /** The picker started by choose returns resultCode with data. */
    private void picked(Intent picker, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(picker, resultCode, data);
        // Idling the main looper runs the work posted after the result, such as decoding and
        // showing the crop dialog, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog pickOne(Intent picker, int w, int h) throws IOException {
        picked(picker, Activity.RESULT_OK, new Intent().setData(image("1", w, h, new AtomicInteger())));
        // Returns null when no dialog was shown, which the size-limit test relies on.
        return ShadowDialog.getLatestDialog();
    }

    private boolean bannerShown() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            // The banner is searched among the decor view's direct children: a ViewGroup whose
            // first child is a TextView showing the banner's title.
            View title = decor.getChildAt(i) instanceof ViewGroup ? ((ViewGroup) decor.getChildAt(i)).getChildAt(0) : null;
            if (title instanceof TextView && "手机存储权限申请".contentEquals(((TextView) title).getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void choosesAndCropsToNineBySixteen() throws IOException {
        Intent picker = choose("{\"type\":2,\"limit\":1,\"compressQuality\":0.8}");
        assertEquals("image/*", picker.getType());

        // A 900 x 1600 pick is already 9:16, since 900 / 1600 = 0.5625.
        Dialog crop = pickOne(picker, 900, 1600);
        assertTrue(crop.isShowing());
        crop.findViewById(R.id.m).performClick();

        JSONObject result = script.lastJson("chooseAlbumResult").getJSONObject("arguments");
        assertEquals(2, result.getIntValue("type"));
        BufferedImage saved = ImageIO.read(new File(result.getString("url")));
        // The 0.01 tolerance allows for rounding in the saved crop's width and height.
        assertEquals(9.0 / 16, (double) saved.getWidth() / saved.getHeight(), 0.01);
        assertFalse(crop.isShowing());
    }

    @Test
    public void cancelAndCancelledPickSendEmptyResult() throws IOException {
        Dialog crop = pickOne(choose("{\"type\":2}"), 90, 160);
        // The test expects a click on view h to send EMPTY and close the crop dialog.
        crop.findViewById(R.id.h).performClick();
        assertEquals(EMPTY, script.last("chooseAlbumResult"));
        assertFalse(crop.isShowing());

        // Clearing the recorded messages makes last return only what the second run sends.
        script.received.clear();
        // A cancelled pick with no data also produces EMPTY, without showing a dialog.
        picked(choose("{\"type\":2}"), Activity.RESULT_CANCELED, null);
        assertEquals(EMPTY, script.last("chooseAlbumResult"));
    }

    @Test
    public void imageOverMaxSizeIsRejected() throws IOException {
        // At 90 x 160 the height of 160 exceeds maxHeight 100, so the image is refused before any
        // crop dialog appears: no dialog, a toast naming the limit, and EMPTY.
        assertNull(pickOne(choose("{\"type\":2,\"maxWidth\":100,\"maxHeight\":100}"), 90, 160));
        assertEquals("图片尺寸超出限制（最大 100×100）", ShadowToast.getTextOfLatestToast());
        assertEquals(EMPTY, script.last("chooseAlbumResult"));
    }

    /** The system answers the last permission request with grant. */
    private void answerPermission(int grant) {
        // Replays the system's reply through the who string Activity uses for permission requests,
        // carrying the names and results extras, so the reply reaches onRequestPermissionsResult
        // as it would on a device.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PERM, request.requestedPermissions[0]);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deniedPermissionSendsEmptyResultAndGrantOpensPicker() {
        // Without a grant, chooseAlbum first requests the permission and shows the banner while
        // the request is pending.
        script.send("chooseAlbum", "{\"type\":2}");
        assertTrue(bannerShown());
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertFalse(bannerShown());
        assertEquals("需要存储权限才能选择图片", ShadowToast.getTextOfLatestToast());
        assertEquals(EMPTY, script.last("chooseAlbumResult"));
        assertNull(picker());

        script.received.clear();
        // After a grant, the same request with limit 3 opens a picker that allows multiple picks,
        // and nothing has been sent back yet.
        script.send("chooseAlbum", "{\"type\":2,\"limit\":3}");
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertFalse(bannerShown());
        assertTrue(picker().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertNull(script.last("chooseAlbumResult"));
    }

    @Test
    public void limitKeepsTheFirstPicked() throws IOException {
        Intent picker = choose("{\"type\":2,\"limit\":3}");
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        AtomicInteger[] reads = new AtomicInteger[5];
        ClipData clip = null;
        // Builds a clip of five 90 x 160 images, two more than the limit of 3 allows.
        for (int i = 0; i < 5; i++) {
            reads[i] = new AtomicInteger();
            ClipData.Item item = new ClipData.Item(image("m" + i, 90, 160, reads[i]));
            if (clip == null) {
                clip = new ClipData("images", new String[]{"image/jpeg"}, item);
            } else {
                clip.addItem(item);
            }
        }
        Intent data = new Intent();
        data.setClipData(clip);
        picked(picker, Activity.RESULT_OK, data);
        for (int i = 0; i < 5; i++) {
            // Only images 0 to 2 are ever opened; items 3 and 4 are dropped without being read.
            assertEquals("image " + i, i < 3, reads[i].get() > 0);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
