/*
 * Builds and shows a full-screen popup from a JSON options object. The popup has an optional
 * title, an optional one-line subtitle field, and either a one-line or a multi-line content field,
 * each capped by a length filter with a throttled toast. show does all view work inside
 * runOnUiThread and ignores calls while a dialog is on screen, and dismiss clears the dialog so
 * the next show builds a fresh one. Confirm hands the trimmed texts, the type and both limits to
 * the caller's callback and leaves the popup open, while the close icon sends the type to the
 * script side over JsbBridge and then dismisses. The content panel's height is summed in dp from
 * the enabled sections, and a mask behind it is sized to the panel's measured height plus 20 dp.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.cocos.lib.JsbBridge;
import com.zallenex.proactivity.R;

/**
 * 通用输入弹窗
 * 支持：
 * - 可选标题
 * - 可选一行/多行输入
 * - 可选子标题输入
 * - 自定义输入区域标题/子标题
 * - 内容字数上限提示
 */
public class InputPopDialog {

    /**
     * Used to build the dialog, reach the UI thread, show toasts and read display metrics for dp
     * conversion.
     */
    private final Activity activity;
    /**
     * Set by each show; while it is on screen further show calls do nothing, and dismiss resets it
     * to null.
     */
    private Dialog dialog;

    /**
     * These view fields are looked up again on every show and refer to the most recently built
     * dialog; the click listeners read them at click time.
     */
    private TextView titleTv;
    private EditText subTitleEt;
    private EditText inputEtMore;
    private EditText inputEtOne;
    private ImageView confirmBtn;
    private ImageView closeIv;

    /**
     * Called from the confirm button on the UI thread; the popup stays open afterwards, so closing
     * it is left to a later dismiss call.
     */
    public interface IInputCallback {
        /**
         * @param type        类型标识
         * @param title       标题
         * @param subTitle    子标题
         * @param subTitleMax 子标题最大长度
         * @param content     内容
         * @param contentMax  内容最大长度
         */
        void onConfirm(Object type, String title, String subTitle, int subTitleMax, String content, int contentMax);
    }

    public InputPopDialog(Activity activity) {
        this.activity = activity;
    }

    /** 安全关闭 */
    public void dismiss() {
        // Only a dialog that is on screen is dismissed and forgotten; a dialog that was built but
        // never shown keeps its reference, which the next show replaces.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 展示弹窗
     * @param opts 配置参数
     * @param callback 回调
     */
    public void show(final JSONObject opts,
                     final IInputCallback callback) {
        // runOnUiThread runs the block at once on the UI thread and posts it otherwise, so a call
        // from another thread returns before the dialog exists.
        activity.runOnUiThread(() -> {
            // A second request while the popup is visible is dropped, together with its options
            // and callback.
            if (dialog != null && dialog.isShowing()) return;

            dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_input_pop);
            Window window = dialog.getWindow();
            // Without a window the dialog is left built but not showing, so the next show builds
            // over it.
            if (window == null) return;

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens, so
            // the fixed dp height set below is not squeezed.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            window.setGravity(Gravity.CENTER);

            // Back presses and outside taps cannot close the popup; the close icon is the way out.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            titleTv = dialog.findViewById(R.id.title_tv);
            subTitleEt = dialog.findViewById(R.id.sub_title_et);
            inputEtMore = dialog.findViewById(R.id.input_et_more);
            inputEtOne = dialog.findViewById(R.id.input_et_one);
            confirmBtn = dialog.findViewById(R.id.confirm_btn);
            closeIv = dialog.findViewById(R.id.close_iv);

            // 是否显示标题
            boolean hasTitle = opts.getBooleanValue("hasTitle", false);
            if (hasTitle) {
                titleTv.setVisibility(View.VISIBLE);
                String title = opts.getString("title");
                // A null title still shows the view, with whatever text the layout gives it.
                if (title != null) {
                    titleTv.setText(title);
                }
            } else {
                titleTv.setVisibility(View.GONE);
            }

            // 是否显示子标题
            boolean showSubTitle = opts.getBooleanValue("showSubTitle", false);
            // Read outside the branch because the limit is passed to the callback even when the
            // subtitle field is hidden.
            int subTitleMax = opts.getIntValue("subTitleMax", 100);
            if (showSubTitle) {
                String subTitle = opts.getString("subTitle");
                if (subTitle != null) {
                    subTitleEt.setText(subTitle);
                }
                subTitleEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                subTitleEt.setSingleLine(true);
                String subHint = opts.getString("subTitleHint");
                if (subHint != null) {
                    subTitleEt.setHint(subHint);
                } else {
                    subTitleEt.setHint("请输入");
                }
                // The filter stops the text from growing past subTitleMax characters and cuts
                // typed or pasted input to what fits; with a limit of 100, pasting 30 characters
                // into 90 keeps 10.
                subTitleEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(subTitleMax)});
                subTitleEt.setMaxLines(1);
                subTitleEt.addTextChangedListener(new TextWatcher() {
                    // Per-field flag that throttles the warning: after one toast, further edits at
                    // the limit stay silent until the delayed task clears the flag 2 seconds
                    // later.
                    private boolean warned = false;

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The filter keeps the length at or below the limit, so reaching it
                        // exactly is the full case that raises the toast.
                        if (s.length() >= subTitleMax) {
                            if (!warned) {
                                warned = true;
                                Toast.makeText(activity, "字数已达最大限制(" + subTitleMax + "字)", Toast.LENGTH_SHORT).show();
                                subTitleEt.postDelayed(() -> warned = false, 2000);
                            }
                        }
                    }

                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void afterTextChanged(Editable s) {}
                });
                subTitleEt.setVisibility(View.VISIBLE);
            } else {
                subTitleEt.setVisibility(View.GONE);
            }

            // 输入内容
            boolean hasMoreLine = opts.getBooleanValue("hasMoreLine", false);
            String content = opts.getString("content");
            String contentHint = opts.getString("contentHint");
            // The same contentMax applies to whichever content field is chosen below, and is also
            // passed to the callback.
            int contentMax = opts.getIntValue("contentMax", 1000);
            if (hasMoreLine) {
                inputEtMore.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                inputEtMore.setSingleLine(false);
                // The multi-line field grows to at most 10 lines tall.
                inputEtMore.setMaxLines(10);
                inputEtMore.setVisibility(View.VISIBLE);
                // Exactly one content field is visible; confirm picks the same one from
                // hasMoreLine.
                inputEtOne.setVisibility(View.GONE);
                if (content != null) {
                    inputEtMore.setText(content);
                }
                if (contentHint != null) {
                    inputEtMore.setHint(contentHint);
                } else {
                    inputEtMore.setHint("请输入");
                }
                inputEtMore.setFilters(new InputFilter[]{new InputFilter.LengthFilter(contentMax)});
                // Same throttled warning as the subtitle field, with contentMax as the limit.
                inputEtMore.addTextChangedListener(new TextWatcher() {
                    private boolean warned = false;

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.length() >= contentMax) {
                            if (!warned) {
                                warned = true;
                                Toast.makeText(activity, "字数已达最大限制(" + contentMax + "字)", Toast.LENGTH_SHORT).show();
                                inputEtMore.postDelayed(() -> warned = false, 2000);
                            }
                        }
                    }

                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void afterTextChanged(Editable s) {}
                });
            } else {
                // One-line mode: plain text without the multi-line flag, held to a single line.
                inputEtOne.setInputType(InputType.TYPE_CLASS_TEXT);
                inputEtOne.setSingleLine(true);
                inputEtOne.setMaxLines(1);
                inputEtOne.setVisibility(View.VISIBLE);
                inputEtMore.setVisibility(View.GONE);
                if (content != null) {
                    inputEtOne.setText(content);
                }
                if (contentHint != null) {
                    inputEtOne.setHint(contentHint);
                } else {
                    inputEtOne.setHint("请输入");
                }
                inputEtOne.setFilters(new InputFilter[]{new InputFilter.LengthFilter(contentMax)});
                // Watcher for the one-line field, throttled the same way as the others.
                inputEtOne.addTextChangedListener(new TextWatcher() {
                    private boolean warned = false;

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.length() >= contentMax) {
                            if (!warned) {
                                warned = true;
                                Toast.makeText(activity, "字数已达最大限制(" + contentMax + "字)", Toast.LENGTH_SHORT).show();
                                inputEtOne.postDelayed(() -> warned = false, 2000);
                            }
                        }
                    }

                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void afterTextChanged(Editable s) {}
                });
            }

            // 确认按钮
            confirmBtn.setOnClickListener(v -> {
                // The type is passed through as whatever JSON value was given and falls back to
                // the integer 1 when absent, the same default the close icon uses.
                Object type = opts.get("type");
                if (type == null) type = 1;
                // Read from the views even when they are hidden, so a hidden title or subtitle
                // yields whatever text that view holds.
                String title = titleTv.getText().toString().trim();
                String subTitle = subTitleEt.getText().toString().trim();
                // hasMoreLine selects the visible field, the one that was filled and filtered
                // above.
                String inputContent = hasMoreLine
                        ? inputEtMore.getText().toString().trim()
                        : inputEtOne.getText().toString().trim();

                // A null callback makes confirm do nothing; the dialog is not dismissed in either
                // case.
                if (callback != null) {
                    callback.onConfirm(type, title, subTitle, subTitleMax, inputContent, contentMax);
                }
            });

            // 关闭按钮
            closeIv.setOnClickListener(v -> {
                Object type = opts.get("type");
                if (type == null) type = 1;
                // The script receives a JSON object that holds only the type, for example
                // {"type":1} when no type was given.
                JSONObject msg = new JSONObject();
                msg.put("type", type);
                JsbBridge.sendToScript("inputPopCloseToCocos", msg.toJSONString());
                // Runs after the message is sent, and resets the dialog field so a later show can
                // open a new popup.
                dismiss();
            });

            // 布局动态设置
            LinearLayout contentLayout = dialog.findViewById(R.id.content_layout);
            // Panel height in dp is 230 with a title or 180 without, plus 40 for a subtitle, plus
            // 220 for multi-line or 40 for one-line; title, subtitle and multi-line give
            // 230+40+220 = 490 dp, and the bare one-line case gives 180+40 = 220 dp.
            int baseHeight = hasTitle ? 230 : 180;
            if (showSubTitle) baseHeight += 40;
            baseHeight += hasMoreLine ? 220 : 40;
            // applyDimension converts dp to pixels with the screen density, so 490 dp at density 3
            // becomes 1470 px.
            contentLayout.getLayoutParams().height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, baseHeight, activity.getResources().getDisplayMetrics());
            contentLayout.requestLayout();

            FrameLayout maskLy = dialog.findViewById(R.id.mask_layout);
            // Deferred with post rather than read right after requestLayout, because that call
            // only schedules the measure pass that sets getMeasuredHeight.
            contentLayout.post(() -> {
                int h = contentLayout.getMeasuredHeight();
                int extra = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20f, activity.getResources().getDisplayMetrics());
                ViewGroup.LayoutParams lp = maskLy.getLayoutParams();
                // The mask is 20 dp taller than the panel; at density 3 a 1470 px panel gives 1470
                // + 60 = 1530 px.
                lp.height = h + extra;
                maskLy.setLayoutParams(lp);
            });

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        });
    }
}
