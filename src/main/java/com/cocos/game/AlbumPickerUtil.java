/*
 * Lets the game pick a gallery image, shows it in a crop dialog and reports the cropped file path
 * back to script as the chooseAlbumResult event through JsbBridge. openAlbum stores the request
 * codes, the activity and the JSON params in static fields. It then either opens the picker
 * directly or shows a banner and asks for read permission, and onRequestPermissionsResult resumes
 * from those stored fields. The host activity forwards its picker result to onActivityResult,
 * where each picked image is size-checked and JPEG-encoded, a readable path is obtained for it,
 * and the first path goes to AlbumCropDialog. Failure paths end in emptyCallback, which sends the
 * same event with an empty url.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.cocos.lib.JsbBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册选择工具类
 */
public final class AlbumPickerUtil {
    /**
     * The one crop dialog in use; a new pick dismisses the previous dialog before replacing this
     * reference.
     */
    public static AlbumCropDialog albumCropDialog = null;

    private static final String TAG = "AppLog";

    /**
     * Activity from the latest openAlbum call, reused when the permission result arrives.
     */
    private static Activity currAct;
    /**
     * Both request codes start with these values, but openAlbum overwrites them, so results are
     * matched against the codes of the latest call.
     */
    private static int sReqPermission = 9526;
    private static int sReqCode = 9527;

    private static LinearLayout sTopBanner;
    /**
     * Raw params of the latest openAlbum call, parsed in realOpenAlbum once permission is granted.
     */
    private static String sParamsJson = "{}";

    /**
     * The options below are set by realOpenAlbum and, being static, persist between calls; a
     * failed parse leaves earlier values in place.
     */
    private static int type = 1;          // 图片类型，回传给游戏
    private static int maxSizeKB = 30720;   // 最大体积（KB）
    private static int maxW = 10800;              // 最大宽度限制
    private static int maxH = 19200;              // 最大高度限制
    private static int quality = 90;             // 压缩质量（0-100）
    private static int limit = 1;               // 最大选择数量

    private AlbumPickerUtil() {
    }

    /**
     * Handles the picker result: collects up to limit URIs, encodes each one, keeps a path for
     * each image that encoded, and opens the crop dialog on the first path.
     */
    public static void onActivityResult(Activity act, int reqCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode=" + reqCode + ", resultCode=" + resultCode);
        // Results for other request codes are ignored without a callback.
        if (reqCode != sReqCode) return;

        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.w(TAG, "相册返回结果无效");
            emptyCallback();
            return;
        }

        // Checked before the content resolver is used, because decoding and copying go through
        // this activity.
        if (act.isFinishing() || act.isDestroyed()) {
            Log.e(TAG, "Activity无效，无法处理图片");
            emptyCallback();
            return;
        }

        List<String> base64List = new ArrayList<>();
        List<String> urlList = new ArrayList<>();

        // 收集图片URI列表
        List<Uri> uris = new ArrayList<>();
        // Multi-select returns items in ClipData and single select in getData. ClipData is capped
        // at limit; for example, 5 picks with limit 3 keep the first 3.
        if (data.getClipData() != null) {
            ClipData clip = data.getClipData();
            int count = Math.min(clip.getItemCount(), limit);
            Log.d(TAG, "选择多张图片: " + count + "张");
            for (int i = 0; i < count; i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            Log.d(TAG, "选择单张图片");
            uris.add(data.getData());
        }

        // 处理每张图片
        for (Uri uri : uris) {
            // An image enters urlList only when handleSingle returns non-null, meaning it fits
            // maxW × maxH and decodes; its path can still be empty.
            String base64 = handleSingle(act, uri);
            // 获取文件路径
            String filePath = getFilePathFromUri(act, uri);
            if (base64 != null) {
                base64List.add(base64);
                urlList.add(filePath != null ? filePath : "");
            }
        }

        // 取第一张图片的路径
        String imageUrl = "";
        // Only the first image that passed goes on to cropping; later entries are not used beyond
        // this point.
        if (!urlList.isEmpty()) {
            imageUrl = urlList.get(0);
        }

        // Empty means no image passed, or the first passing one gave no path: getFilePathFromUri
        // returns an empty string, and a null from copyToCache is turned into an empty string
        // above.
        if (imageUrl.isEmpty()) {
            Log.e(TAG, "没有有效的图片路径");
            emptyCallback();
            return;
        }

        Log.d(TAG, "图片处理完成，准备显示裁剪弹窗: " + imageUrl);

        // 关闭之前可能存在的弹窗
        if (albumCropDialog != null) {
            Log.d(TAG, "关闭已存在的裁剪弹窗");
            albumCropDialog.dismiss();
        }

        // 显示裁剪弹窗
        Activity currentAct = AppActivity.getInstance();
        if (currentAct == null || currentAct.isFinishing() || currentAct.isDestroyed()) {
            Log.e(TAG, "AppActivity实例无效，无法显示裁剪弹窗");
            emptyCallback();
            return;
        }

         albumCropDialog = new AlbumCropDialog(currentAct);
        // 使用文件路径显示弹窗
        albumCropDialog.show(imageUrl, croppedUrl -> {
            Log.d(TAG, "裁剪完成回调: " + croppedUrl);
            cropCallback(croppedUrl);
        });
    }

    /**
     * Called by the host with the permission result. It removes the banner on the UI thread, then
     * opens the picker with the stored activity and params if the first grant succeeded.
     */
    public static void onRequestPermissionsResult(int reqCode, int[] grants) {
        if (reqCode != sReqPermission) return;

        // 移除权限提示条
        if (sTopBanner == null) return;
        AppActivity act = AppActivity.getInstance();
        if (act == null) return;
        act.runOnUiThread(() -> {
            ViewGroup root = (ViewGroup) act.getWindow().getDecorView();
            root.removeView(sTopBanner);
            sTopBanner = null;
        });

        // Only one permission is requested, so grants[0] is its result; an empty array from a
        // cancelled request counts as denied.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "权限申请成功，打开相册");
            // Opens with the params given to openAlbum.
            realOpenAlbum(currAct, sParamsJson);
        } else {
            Log.w(TAG, "权限申请失败");
            toast(currAct, "需要存储权限才能选择图片");
            emptyCallback();
        }
    }

    /**
     * Entry point. It chooses the permission by API level: READ_MEDIA_IMAGES from Android 13
     * (TIRAMISU), READ_EXTERNAL_STORAGE below that.
     */
    public static void openAlbum(Activity act, String paramsJson, int reqCode, int permCode) {
        sReqCode = reqCode;
        sReqPermission = permCode;
        currAct = act;
        sParamsJson = paramsJson;

        String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE;

        if (act.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "已有权限，直接打开相册");
            realOpenAlbum(act, paramsJson);
        } else {
            Log.d(TAG, "需要申请权限: " + perm);
            // The banner explains the request while the system dialog is up and is removed in
            // onRequestPermissionsResult.
            showPermissionBanner(act);
            act.requestPermissions(new String[]{perm}, sReqPermission);
        }
    }

    /**
     * Reads the pick options into static fields, which handleSingle and cropCallback read later,
     * then launches the system picker.
     */
    private static void realOpenAlbum(Activity act, String paramsJson) {
        try {
            JSONObject param = JSON.parseObject(paramsJson);
            // Each getIntValue falls back to its default when the key is missing, so "{}" gives
            // type 1, limit 1, 30720 KB and 10800×19200.
            type = param.getIntValue("type", 1);
            limit = param.getIntValue("limit", 1);
            maxSizeKB = param.getIntValue("maxSize", 30720);
            maxW = param.getIntValue("maxWidth", 10800);
            maxH = param.getIntValue("maxHeight", 19200);
            // compressQuality is a 0–1 fraction scaled to the 0–100 range of Bitmap.compress. For
            // example, 0.8 gives 80; without it the quality is 90.
            quality = param.containsKey("compressQuality")
                    ? (int) (param.getFloatValue("compressQuality") * 100) : 90;
            Log.d(TAG, "相册参数: type=" + type + ", limit=" + limit + ", maxSize=" + maxSizeKB);
        } catch (Exception e) {
            // On malformed JSON the fields keep the values from an earlier call, and the picker
            // still opens.
            Log.e(TAG, "解析参数失败，使用默认值", e);
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Multi-select is requested only when limit exceeds 1; the count is capped again in
        // onActivityResult.
        if (limit > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        act.startActivityForResult(intent, sReqCode);
        Log.d(TAG, "启动相册选择器，requestCode=" + sReqCode);
    }

    /**
     * Returns the image as Base64 JPEG at the current quality, or null if it exceeds maxW or maxH,
     * fails to decode, or throws. A bounds-only pass reads the size without allocating pixels, so
     * oversized images are rejected before the full decode.
     */
    private static String handleSingle(Activity act, Uri uri) {
        try {
            // 先获取图片尺寸
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            try (InputStream in = act.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, opt);
            }

            // If the bounds pass cannot read the image, both values are -1 and pass the size
            // check; the full decode then returns null.
            int origW = opt.outWidth, origH = opt.outHeight;
            Log.d(TAG, "原始图片尺寸: " + origW + "x" + origH + ", 限制: " + maxW + "x" + maxH);

            // 检查尺寸
            if (origW > maxW || origH > maxH) {
                toast(act, "图片尺寸超出限制（最大 " + maxW + "×" + maxH + "）");
                return null;
            }

            // 读取完整bitmap
            opt.inJustDecodeBounds = false;
            try (InputStream in = act.getContentResolver().openInputStream(uri)) {
                Bitmap bmp = BitmapFactory.decodeStream(in, null, opt);
                if (bmp == null) {
                    Log.e(TAG, "Bitmap解码失败");
                    return null;
                }

                // 转为Base64
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                // NO_WRAP keeps the Base64 text on one line without newlines.
                String base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                Log.d(TAG, "Base64编码完成，长度: " + base64.length());
                return base64;
            }
        } catch (Exception e) {
            Log.e(TAG, "处理图片异常", e);
            return null;
        }
    }

    /**
     * 将 content:// URI 复制到应用缓存目录，返回本地文件路径
     */
    private static String copyToCache(Activity act, Uri sourceUri) {
        try {
            // 创建缓存目录
            File cacheDir = new File(act.getCacheDir(), "album_picker");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // 生成缓存文件名
            String fileName = "img_" + System.currentTimeMillis() + ".jpg";
            File destFile = new File(cacheDir, fileName);

            // 复制文件
            try (java.io.InputStream in = act.getContentResolver().openInputStream(sourceUri);
                 java.io.FileOutputStream out = new java.io.FileOutputStream(destFile)) {

                // Copies in 8 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }

            Log.d(TAG, "图片已复制到缓存: " + destFile.getAbsolutePath());
            return destFile.getAbsolutePath();

        } catch (Exception e) {
            Log.e(TAG, "复制图片到缓存失败", e);
            return null;
        }
    }

    /**
     * Builds a rounded notice panel in code and adds it to the decor view 50 dp from the top with
     * 20 dp side margins, over the game content. It runs on the UI thread because it changes
     * views, and stores the panel in sTopBanner for later removal.
     */
    private static void showPermissionBanner(Activity act) {
        act.runOnUiThread(() -> {
            LinearLayout layout = new LinearLayout(act);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(25, 20, 25, 20);

            TextView title = new TextView(act);
            title.setText("手机存储权限申请");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setTextColor(Color.parseColor("#FF8B4A25"));
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.START);
            title.setPadding(0, 0, 0, 10);

            TextView desc = new TextView(act);
            desc.setText("APP需要使用读写手机权限，用于游戏和应用下载，游戏存档，图片保存和视频图片的上传发布等功能");
            desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            desc.setTextColor(Color.parseColor("#FF8B4A25"));
            desc.setGravity(Gravity.START);

            layout.addView(title);
            layout.addView(desc);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor("#FFFDF5EC"));
            gd.setCornerRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, act.getResources().getDisplayMetrics()));
            layout.setBackground(gd);

            ViewGroup root = (ViewGroup) act.getWindow().getDecorView();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;
            lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, act.getResources().getDisplayMetrics());
            lp.leftMargin = lp.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, act.getResources().getDisplayMetrics());

            root.addView(layout, lp);
            sTopBanner = layout;
        });
    }

    /**
     * Posted to the UI thread because callers may run on other threads.
     */
    private static void toast(Activity act, String msg) {
        act.runOnUiThread(() -> Toast.makeText(act, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * 保存裁剪后的图片到缓存目录，Android 10+ 同时加入媒体库
     */
    public static String saveCroppedBitmap(Activity act, Bitmap bitmap) throws IOException {
        Log.d(TAG, "保存裁剪图片: " + bitmap.getWidth() + "x" + bitmap.getHeight());

        // 创建保存目录
        File dir = new File(act.getCacheDir(), "crop");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 生成文件名
        String fileName = "cropped_" + System.currentTimeMillis() + ".jpg";
        File file = new File(dir, fileName);

        // 保存到文件
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Uses a fixed quality of 90, independent of the compressQuality option used when
            // picking.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        }

        // Android 10+ 添加到媒体库
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.insertImage(
                    act.getContentResolver(),
                    file.getAbsolutePath(),
                    fileName,
                    "crop"
            );
        }

        Log.d(TAG, "裁剪图片保存成功: " + file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /**
     * 从Uri获取文件路径（支持Android 10+）
     */
    private static String getFilePathFromUri(Activity act, Uri uri) {
        try {
            // 对于Android 10+，需要复制到应用缓存
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return copyToCache(act, uri);
            } else {
                // 旧版本可以尝试直接获取路径
                if ("file".equals(uri.getScheme())) {
                    return uri.getPath();
                } else if ("content".equals(uri.getScheme())) {
                    // 尝试通过ContentResolver获取
                    Cursor cursor = act.getContentResolver().query(uri,
                            new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (columnIndex != -1) {
                                String path = cursor.getString(columnIndex);
                                cursor.close();
                                return path;
                            }
                        }
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取文件路径失败", e);
        }
        return "";
    }

    /**
     * 裁剪完成回调 - 传递给游戏
     */
    private static void cropCallback(String imagePath) {
        if (imagePath.isEmpty()) {
            Log.w(TAG, "裁剪路径为空");
            emptyCallback();
            return;
        }

        // 构建回调数据
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("type", type);
        data.put("url", imagePath);
        root.put("arguments", data);

        Log.d(TAG, "chooseAlbumResult 照片为："+root.toJSONString());
        // 发送给游戏
        JsbBridge.sendToScript("chooseAlbumResult", root.toJSONString());
    }

    /**
     * 空结果回调
     */
    private static void emptyCallback() {
        // Same event and shape as cropCallback, but type is fixed at 1 and url is empty, so the
        // script can tell a failure by the empty url.
        Log.w(TAG, "emptyCallback - 返回空结果");
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("type", 1);
        data.put("url", "");
        root.put("arguments", data);
        JsbBridge.sendToScript("chooseAlbumResult", root.toJSONString());
    }
}
