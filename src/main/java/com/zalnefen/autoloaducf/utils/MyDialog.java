/*
 * Custom dialog with a title, a content text and two buttons, coloured by a TypeDialog theme. The
 * constructor sets the layout, makes the window full width, binds the views and wires the negative
 * button to dismiss. The setters then change texts, colours and click handlers on those bound
 * views. Text setters take string resource ids, not raw strings. setOnNegative replaces the
 * default dismiss, so a replacement listener must dismiss itself if the dialog should close.
 */
package com.zalnefen.autoloaducf.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnefen.autoloaducf.R;

public class MyDialog extends Dialog {

    private TextView txtTitle;
    private TextView txtContent;

    private Button btnPositive;
    private Button btnNegative;

    private LinearLayout barLayout;

    public MyDialog(@NonNull Context context) {
        super(context);
        // Must run before setContentView; Android throws if a window feature is requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_layout);

        // Copying the current attributes means only width and height differ when they are applied
        // below.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());

        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtContent = (TextView) findViewById(R.id.txtContent);
        btnPositive = (Button) findViewById(R.id.btnPositive);
        btnNegative = (Button) findViewById(R.id.btnNegative);

        barLayout = (LinearLayout) findViewById(R.id.barLayout);

        // Applied after setContentView, this makes the dialog span the screen width and take the
        // height of its content.
        getWindow().setAttributes(layoutParams);

        // This default only closes the dialog; setOnNegative swaps it out entirely.
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Picks one accent colour and uses it for the bar background, the positive button background
     * and the negative button text, while the positive text always uses grey_10. For example,
     * ERROR paints the bar red_darken_2, builds the positive background from that colour and tints
     * the negative text the same. A null type throws NullPointerException at the switch.
     */
    public void setType(TypeDialog type) {

        Drawable buttonDrawable;

        // Resolved with a null theme, so the colour is the same whatever theme the dialog uses.
        int colorTextPositive = ResourcesCompat.getColor(getContext().getResources(), R.color.grey_10, null);
        int colorTextNegative;

        switch (type) {
            // Sharing the default label with DEFAULT gives every path a value for buttonDrawable
            // and colorTextNegative, which Java's definite assignment requires before their use
            // below.
            default:
            case DEFAULT:
                barLayout.setBackgroundResource(R.color.blue_gray_darken_1);
                buttonDrawable = Drawables.createButtonBackgroundDrawable(getContext(),
                        ContextCompat.getColor(getContext(), R.color.blue_gray_darken_1));
                colorTextNegative = ResourcesCompat.getColor(getContext().getResources(),
                        R.color.blue_gray_darken_1, null);
                break;
            case SUCCESS:
                barLayout.setBackgroundResource(R.color.green_darken_2);
                buttonDrawable = Drawables.createButtonBackgroundDrawable(getContext(),
                        ContextCompat.getColor(getContext(), R.color.green_darken_2));
                colorTextNegative = ResourcesCompat.getColor(getContext().getResources(),
                        R.color.green_darken_2, null);
                break;
            case WARNING:
                barLayout.setBackgroundResource(R.color.yellow_darken_4);
                buttonDrawable = Drawables.createButtonBackgroundDrawable(getContext(),
                        ContextCompat.getColor(getContext(), R.color.yellow_darken_4));
                colorTextNegative = ResourcesCompat.getColor(getContext().getResources(),
                        R.color.yellow_darken_4, null);
                break;
            case INFO:
                barLayout.setBackgroundResource(R.color.blue_darken_3);
                buttonDrawable = Drawables.createButtonBackgroundDrawable(getContext(),
                        ContextCompat.getColor(getContext(), R.color.blue_darken_3));
                colorTextNegative = ResourcesCompat.getColor(getContext().getResources(),
                        R.color.blue_darken_3, null);
                break;
            case ERROR:
                barLayout.setBackgroundResource(R.color.red_darken_2);
                buttonDrawable = Drawables.createButtonBackgroundDrawable(getContext(),
                        ContextCompat.getColor(getContext(), R.color.red_darken_2));
                colorTextNegative = ResourcesCompat.getColor(getContext().getResources(),
                        R.color.red_darken_2, null);
                break;
        }

        // Only the positive button gets a new background; the negative button keeps its layout
        // background and only changes text colour.
        btnPositive.setBackground(buttonDrawable);

        btnPositive.setTextColor(colorTextPositive);
        btnNegative.setTextColor(colorTextNegative);
    }

    /**
     * Overrides Dialog.setTitle to write into the custom title view, because the window title bar
     * was removed in the constructor.
     */
    @Override
    public void setTitle(@StringRes int titleId) {
        txtTitle.setText(titleId);
    }

    public void setContent(@StringRes int contentId) {
        txtContent.setText(contentId);
    }

    public void setPositiveText(@StringRes int textId) {
        btnPositive.setText(textId);
    }
    public void setNegativeText(@StringRes int textId) {
        btnNegative.setText(textId);
    }

    /**
     * Replaces any listener set earlier on the positive button.
     */
    public void setOnPositive(View.OnClickListener onPositive){
        btnPositive.setOnClickListener(onPositive);
    }

    /**
     * Replaces the constructor's dismiss listener as well as any listener set earlier.
     */
    public void setOnNegative(View.OnClickListener onNegative){
        btnNegative.setOnClickListener(onNegative);
    }

    /**
     * Colour themes accepted by setType.
     */
    public enum TypeDialog {
        SUCCESS, WARNING, ERROR, INFO, DEFAULT
    }
}
