/*
 * Builds a short toast whose view is a custom layout styled by a Type. makeText inflates the
 * layout, sets the message, picks a background drawable and an icon for the type, then attaches
 * the view; the caller must still call show on the result. makeText creates a plain Toast, so the
 * MyToast constructor plays no part in it.
 */
package com.zalnefen.autoloaducf.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnefen.autoloaducf.R;

public class MyToast extends Toast{

    public MyToast(Context context) {
        super(context);
    }

    /**
     * Returns a plain Toast rather than a MyToast. DEFAULT hides the icon instead of setting one,
     * and a null type throws NullPointerException at the switch.
     */
    public static Toast makeText(Context context, String message, Type type) {
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent because the toast takes ownership of the view; with no parent,
        // the root's XML layout params are not applied, which is what the suppressed lint warns
        // about.
        @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.toast_layout, null, false);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.toastType);
        TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
        ImageView imgToast = (ImageView) view.findViewById(R.id.imgToast);

        txtMessage.setText(message);

        switch (type) {
            case SUCCESS:
                linearLayout.setBackgroundResource(R.drawable.toast_success);
                imgToast.setImageResource(R.drawable.ic_check);
                break;
            case WARNING:
                linearLayout.setBackgroundResource(R.drawable.toast_warning);
                imgToast.setImageResource(R.drawable.ic_pan_tool);
                break;
            case INFO:
                linearLayout.setBackgroundResource(R.drawable.toast_info);
                imgToast.setImageResource(R.drawable.ic_info_outline);
                break;
            case ERROR:
                linearLayout.setBackgroundResource(R.drawable.toast_error);
                imgToast.setImageResource(R.drawable.ic_clear);
                break;
            case DEFAULT:
                linearLayout.setBackgroundResource(R.drawable.toast_default);
                imgToast.setVisibility(View.GONE);
                break;
            case CONFUSING:
                linearLayout.setBackgroundResource(R.drawable.toast_confusing);
                imgToast.setImageResource(R.drawable.ic_refresh);
                break;
        }

        // A custom view replaces the toast's standard text view, so the message shows only through
        // txtMessage.
        toast.setView(view);

        return toast;
    }

    public enum Type {
        SUCCESS, WARNING, ERROR, INFO, DEFAULT, CONFUSING
    }
}
