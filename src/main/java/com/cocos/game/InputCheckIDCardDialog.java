/*
 * Shows a full-screen translucent dialog that cannot be cancelled, where the user enters a real
 * name and an 18-character identity card number, and checks both before passing them to the script
 * side. onCreate loads the layout, sizes the window and wires the confirm image to
 * onConfirmClicked. The checks run in a fixed order: non-empty, name pattern, ID format, then
 * province, birth date and check digit. Input that passes every check is packed as JSON under
 * "arguments" and sent through JsbBridge, and each failure shows a toast and stops the chain.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.alibaba.fastjson2.JSONObject;
import com.cocos.lib.JsbBridge;
import com.zallenex.proactivity.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InputCheckIDCardDialog extends Dialog {
    private final Activity activity;
    private static final String TAG = "InputCheckIDCardDialog";
    /**
     * Both fields are bound in onCreate and read only by onConfirmClicked, so the confirm handler
     * depends on onCreate having run first.
     */
    private EditText nameEt,idCardEt ;
    public InputCheckIDCardDialog(@NonNull Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
    }

    /**
     * 身份证校验 18位前17位：
     * 规则：
     * 地址码（第1-2位）- 省级代码，从11到82
     * 出生日期码（第7-14位）,YYYYMMDD,1900~当前时间前
     * 顺序码（第15-17位）,自身编号，偶数给女，奇数给男
     * 校验码（第18位）
     * 使用加权因子 W = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2}，一和17相乘后对应相加
     * 取和除以11的余数,然后使用映射表 M = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
     */
    private boolean isValidIDCardChecksum(String idCard) {
        // Rejecting null and any length other than 18 up front keeps the substring and charAt
        // calls below in range.
        if (idCard == null || idCard.length() != 18) {
            return false;
        }

        // 省份证校验
        String province = idCard.substring(0, 2);
        String[] validProvinces = {"11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33",
                "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53",
                "54", "61", "62", "63", "64", "65", "71", "81", "82"};

        // A linear scan over the fixed province list, so a prefix such as 10 or 83 matches no
        // entry and the method returns false.
        boolean validProvince = false;
        for (int j = 0; j < validProvinces.length; j++) {
            if (validProvinces[j].equals(province)) {
                validProvince = true;
                break;
            }
        }

        // 未匹配到省份证，直接返回无效
        if (!validProvince) {
            return false;
        }

        // 验证出生日期码 (YYYYMMDD格式)
        String birthday = idCard.substring(6, 14);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // Strict parsing rejects day or month values that a lenient parser would roll into a
            // later date, such as a February 30. Any parse failure lands in the catch below and
            // counts as invalid.
            sdf.setLenient(false);
            Date date = sdf.parse(birthday);
            // 检查出生日期有效性
            if (date == null || date.after(new Date())) { // 未来时间非法
                return false;
            }

            // 年份范围验证
            int year = Integer.parseInt(birthday.substring(0, 4));
            // Dates before 1900 still parse, so they are rejected here. The upper bound is the
            // current moment, checked just above.
            if (year < 1900) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // 校验码验证
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2}; // 加权因子
        char[] checksumMap = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'}; // 校验映射表

        int sum = 0;
        // This assumes positions 0 to 16 are digits, which isValidIDCardFormat guarantees because
        // onConfirmClicked calls it before this method. Each digit is multiplied by the weight at
        // the same position.
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * weights[i];
        }

        // Example: a weighted sum of 123 gives 123 % 11 = 2, so checksumMap yields 'X' and the
        // 18th character must be X or x.
        int checkCode = sum % 11;
        char expectedChecksum = checksumMap[checkCode];
        // Uppercasing lets a lowercase x match the 'X' entry in the map.
        char actualChecksum = Character.toUpperCase(idCard.charAt(17));

        return expectedChecksum == actualChecksum;
    }

    //格式校验：简单检查格式
    private boolean isValidIDCardFormat(String idCard) {
        if (idCard == null || idCard.length() != 18) {
            return false;
        }
        String front17 = idCard.substring(0, 17);
        // 前17位必须是数字
        if (!front17.matches("\\d{17}")) {
            return false;
        }
        // 第18位可以是数字或X/x
        char lastChar = Character.toUpperCase(idCard.charAt(17));
        // The format check only admits a digit or X in the last position. Whether it is the right
        // check character is decided later in isValidIDCardChecksum.
        return Character.isDigit(lastChar) || lastChar == 'X';
    }

    //简单校验
    private boolean isValidName(String name) {
        // Length is counted after the trim in onConfirmClicked, so a name of 2 to 20 characters
        // passes and a single character fails.
        if (name == null || name.length() < 2 || name.length() > 20) {
            return false;
        }

        // 检查名字格式：汉字之间可以有"·"分隔，首尾必须是汉字
        if (!name.matches("^[\\u4e00-\\u9fa5][\\u4e00-\\u9fa5·]*[\\u4e00-\\u9fa5]$")) {
            return false;
        }

        // The regex already forces ideographs at both ends, so only an inner run of two or more
        // middle dots is left to reject.
        return !name.contains("··"); // 不允许连续的"·"
    }

    private void onConfirmClicked() {
        // Both inputs are trimmed, so input made only of whitespace counts as empty in the check
        // below.
        String name = nameEt.getText().toString().trim();
        String idCardNumber = idCardEt.getText().toString().trim();

        // 基本校验
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCardNumber)) {
            Toast.makeText(activity, "姓名和身份证号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // 文字有效性验证
        if (!isValidName(name)) {
            Toast.makeText(activity, "请输入正确的真实姓名", Toast.LENGTH_SHORT).show();
            return;
        }

        // 格式校验
        if (!isValidIDCardFormat(idCardNumber)) {
            Toast.makeText(activity, "身份证号格式有误，请重新输入", Toast.LENGTH_SHORT).show();
            return;
        }

        // 校验通过
        if (isValidIDCardChecksum(idCardNumber)) {
            // The payload shape is {"arguments":{"name":...,"idCard":...}}. The dialog is not
            // dismissed here after sending.
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonArguments = new JSONObject();
            jsonArguments.put("name",name);
            jsonArguments.put("idCard",idCardNumber);
            jsonObject.put("arguments",jsonArguments);

            Log.d(TAG, "checkIDCard result sent");
            JsbBridge.sendToScript("checkIDCardToCocos",jsonObject.toJSONString());
        } else {
            Toast.makeText(activity, "身份证号校验不通过，请检查", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature request comes before setContentView, because Android requires window
        // features to be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置布局
        setContentView(R.layout.dialog_input_check_id_card);

        // 设置窗口属性：尺寸自适应，居中显示
        Window window = getWindow();
        if (window != null) {
            // The window is full width with height from the content, and is centred.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            // 设置背景为透明，以显示自定义布局的圆角效果
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // ADJUST_RESIZE lets the window shrink when the soft keyboard opens, so both input
            // fields stay visible.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // 可选：防止用户通过返回键或点击外部关闭
        setCancelable(false);
        // With both calls, the back key and taps outside the dialog are ignored.
        setCanceledOnTouchOutside(false);

        nameEt = findViewById(R.id.input_et_one);  // 真实姓名
        idCardEt = findViewById(R.id.input_et_two);  // 身份证号

        // The confirm control is an ImageView, and its click runs the whole check chain in
        // onConfirmClicked.
        ImageView btnConfirm = findViewById(R.id.iv_confirm);

        // 设置确认按钮点击事件
        btnConfirm.setOnClickListener(v -> onConfirmClicked());
    }
}
