/*
 * Builds and places Android dialogs from layout resource ids, mostly by setting gravity, offsets
 * and alpha on the window's layout params. The create* methods return an unshown Dialog for the
 * caller to show, while the show* variants display it at once. The copy-menu methods show a small
 * menu near a view, wire its copy button to the clipboard and hand the other buttons back in a
 * DialogViews so the caller can attach actions. The shared instance keeps one progress dialog
 * across showProgress and dismissProgress calls.
 */
package com.ralnodor.hdketang.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.contact.DialogViews;

@SuppressLint("NewApi")
public class DialogHelper {
    /**
     * Non-null only while a progress dialog from showProgress is open; null lets showProgress
     * build a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Eagerly created shared instance; progressDialog lives on it, so the progress methods pair up
     * only when both are called through getInstance().
     */
    private static DialogHelper instance = new DialogHelper();

    public static DialogHelper getInstance() {
        return instance;
    }

    /**
     * One-button alert; the OK handler dismisses inside try/catch so a failure while dismissing is
     * printed, not thrown.
     */
    public static void showAlert(Context context, String content) {
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setMessage(content)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }

    /**
     * 获取dialog (自定义样式)
     */
    public Dialog createPopupDialog(Context context, int view, int gravity, float alpha, boolean canceledOnTouchOutside) {
        // Window attribute edits below take effect only when the params are passed back through
        // setAttributes.
        Dialog dialog = new Dialog(context, R.style.mfpopwin_style);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        LayoutParams params = window.getAttributes();
        // Sizes the window to its content in both directions.
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        window.setGravity(gravity);
        params.alpha = alpha;
        window.setAttributes(params);
        return dialog;
    }

    /**
     * 显示复制的dialog
     */
    public DialogViews showCopyMenu(final Context context, View mc, int view, final String content) {
        // Shows the menu at once and returns its views: the copy button as title view, the forward
        // button as confirm view and the delete button as content view. Only the copy button gets
        // a click handler here, so the caller attaches the other actions.
        DialogViews dv = new DialogViews();
        final Dialog dialog = new Dialog(context, R.style.Translucent_NoTitle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        LayoutParams params = window.getAttributes();

        // LEFT|TOP gravity makes params.x and params.y offsets from the top-left corner, so the
        // anchor's window coordinates can be used directly.
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        if (mc != null) {
            int[] position = new int[2];
            mc.getLocationInWindow(position);
            int x = position[0];
            // Places the menu one anchor height plus 20 px above the anchor's top; e.g. an anchor
            // at y 500 and 60 px tall puts it at y 420. A null mc keeps the default position.
            int y = position[1] - mc.getHeight() - 20;
            params.x = x;
            params.y = y;
        }
        // 0.7 alpha makes the whole menu window partly see-through.
        params.alpha = 0.7f;
        window.setAttributes(params);
        dialog.show();
        dv.setDialog(dialog);
        TextView copyBtn = (TextView) dialog.findViewById(R.id.button_copy);
        dv.setTitleView(copyBtn);
        // Copying shows the toast, puts the content captured when the menu was built on the
        // clipboard and closes the menu.
        copyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
                cmb.setText(content);
                dialog.dismiss();
            }
        });
        TextView cancalBtn = (TextView) dialog.findViewById(R.id.button_forward);
        TextView cancalView = cancalBtn;
        dv.setConfirmView(cancalView);
        TextView dee = (TextView) dialog.findViewById(R.id.button_delete);
        TextView del = dee;
        dv.setContentView(del);
        return dv;
    }

    /**
     * Same menu and returned views as showCopyMenu, but placed by fixed dp offsets instead of the
     * anchor's height.
     */
    public DialogViews showCopyMenuAtOffset(final Context context, View cview, int view, final String content) {
        DialogViews dv = new DialogViews();
        final Dialog dialog = new Dialog(context, R.style.Translucent_NoTitle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        LayoutParams params = window.getAttributes();

        window.setGravity(Gravity.LEFT | Gravity.TOP);
        if (cview != null) {
            int[] position = new int[2];
            cview.getLocationInWindow(position);
            int x = position[0];
            // Raises the menu 80 dp above the anchor's top and shifts it 70 dp left; a negative x
            // after the shift becomes a 15 dp margin. At density 2 an anchor at x 100 px gives 100
            // - 140 = -40, so x becomes 30 px.
            int y = position[1] - DensityUtil2.dip2px(context, 80);
            x = x - DensityUtil2.dip2px(context, 70);
            if (x < 0) x = DensityUtil2.dip2px(context, 15);
            params.x = x;
            params.y = y;
        }
        params.alpha = 0.7f;
        window.setAttributes(params);
        dialog.show();
        dv.setDialog(dialog);
        TextView copyBtn = (TextView) dialog.findViewById(R.id.button_copy);
        dv.setTitleView(copyBtn);
        copyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
                cmb.setText(content);
                dialog.dismiss();
            }
        });

        TextView cancalBtn = (TextView) dialog.findViewById(R.id.button_forward);
        TextView cancalView = cancalBtn;
        dv.setConfirmView(cancalView);

        TextView dee = (TextView) dialog.findViewById(R.id.button_delete);
        TextView del = dee;
        dv.setContentView(del);
        return dv;
    }

    /**
     * Only one progress dialog exists at a time: while one is open, later calls are ignored,
     * message included, until dismissProgress clears the field. It can be cancelled, but not by an
     * outside touch.
     */
    public void showProgress(Context context, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    /**
     * Clearing the field after dismissing lets the next showProgress build a fresh dialog.
     */
    public void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns an unshown, fully opaque dialog placed by gravity; the caller shows it.
     */
    public Dialog createDialog(Context context, int view, int gravity) {
        Dialog dialog = new Dialog(context, R.style.Translucent_NoTitle);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        LayoutParams params = window.getAttributes();
        window.setGravity(gravity);
        params.alpha = 1.0f;
        window.setAttributes(params);
        return dialog;
    }

    /**
     * requestWindowFeature must come before setContentView to drop the title; outside touches do
     * not close this dialog, and it is returned unshown.
     */
    public Dialog createDialogWithAlpha(Context context, int view, int gravity, float alpha) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        LayoutParams params = window.getAttributes();
        window.setGravity(gravity);
        params.alpha = alpha;
        window.setAttributes(params);
        return dialog;
    }

    /**
     * Shown at once at full opacity; placement follows the gravity argument.
     */
    public static Dialog showCenteredDialog(Context context, int view, int gravity) {
        Dialog dialog = new Dialog(context, AlertDialog.THEME_HOLO_LIGHT);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        LayoutParams wl = window.getAttributes();
        window.setGravity(gravity);
        wl.alpha = 1f;
        window.setAttributes(wl);
        dialog.show();
        return dialog;
    }

    /**
     * Shown counterpart of createDialogWithAlpha: no title, outside touches ignored, displayed
     * before return.
     */
    public static Dialog showDialogWithAlpha(Context context, int view, int gravity, float alpha) {

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        LayoutParams wl = window.getAttributes();
        window.setGravity(gravity);
        wl.alpha = alpha;
        window.setAttributes(wl);
        dialog.show();
        return dialog;
    }

    /**
     * Titled dialog shown at once with a fixed 0.7 alpha.
     */
    public static Dialog showTitledDialog(Context context, String title, int view, int gravity) {
        Dialog dialog = new Dialog(context, AlertDialog.THEME_HOLO_LIGHT);
        dialog.setContentView(view);
        dialog.setTitle(title);
        Window window = dialog.getWindow();
        LayoutParams wl = window.getAttributes();
        window.setGravity(gravity);
        wl.alpha = 0.7f;
        window.setAttributes(wl);
        dialog.show();
        return dialog;
    }

    /**
     * Like showTitledDialog with a caller-chosen alpha plus the dialog_anim window animations, set
     * before show so they apply as it opens.
     */
    public static Dialog showTitledDialogWithAlpha(Context context, String title, int view, int gravity, float alpha) {
        Dialog dialog = new Dialog(context, AlertDialog.THEME_HOLO_LIGHT);
        dialog.setContentView(view);
        dialog.setTitle(title);
        Window window = dialog.getWindow();
        LayoutParams wl = window.getAttributes();
        window.setGravity(gravity);
        wl.alpha = alpha;
        window.setAttributes(wl);
        dialog.getWindow().setWindowAnimations(R.style.dialog_anim);// 添加动画
        dialog.show();
        return dialog;
    }

    /**
     * Shows a 100 by 100 px window at 0.7 alpha; x and y are set as window offsets without
     * changing gravity.
     */
    public static Dialog showPositionedDialog(Context context, int view, int x, int y) {
        Dialog dialog = new Dialog(context, AlertDialog.THEME_HOLO_LIGHT);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        LayoutParams wl = window.getAttributes();
        wl.x = x;
        wl.y = y;
        wl.width = 100;
        wl.height = 100;
        wl.alpha = 0.7f;

        window.setAttributes(wl);
        dialog.show();
        return dialog;
    }
}
