/*
 * Stand-in for the CFAlertDialog library, which no registry serves: a dialog with a title, a
 * message and buttons, built through its Builder, shown at the bottom of the screen for
 * BOTTOM_SHEET.
 */
package com.crowdfire.cfalertdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CFAlertDialog extends android.app.Dialog {

    /** The dialog's place on the screen. */
    public enum CFAlertStyle { BOTTOM_SHEET }

    /** A button's look. */
    public enum CFAlertActionStyle { DEFAULT }

    /** A button's width: JUSTIFIED fills the row. */
    public enum CFAlertActionAlignment { JUSTIFIED }

    /** What the builder collects. */
    public static class DialogParams {
        public CFAlertStyle dialogStyle;
        /** The title's and message's Gravity; this stand-in keeps their default alignment. */
        public int textGravity;
        public CharSequence title;
        public CharSequence message;
        public boolean cancelable;
        public final List<Object[]> buttons = new ArrayList<>();
    }

    public static class Builder {
        public final DialogParams params = new DialogParams();
        public final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDialogStyle(CFAlertStyle style) {
            params.dialogStyle = style;
            return this;
        }

        public Builder setTextGravity(int textGravity) {
            params.textGravity = textGravity;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            params.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        /** Adds a button; a colour of -1 keeps the default one. */
        public Builder addButton(CharSequence text, int textColor, int backgroundColor, CFAlertActionStyle style, CFAlertActionAlignment alignment, DialogInterface.OnClickListener listener) {
            // The style is not stored, so every button looks alike here, while in the library the
            // action style sets a button's look.
            params.buttons.add(new Object[] {text, textColor, backgroundColor, alignment, listener});
            return this;
        }

        public CFAlertDialog create() {
            return new CFAlertDialog(context, params);
        }
    }

    public CFAlertDialog(Context context, DialogParams params) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText(params.title);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);
        TextView message = new TextView(context);
        message.setText(params.message);
        message.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(message);
        for (int i = 0; i < params.buttons.size(); i++) {
            final Object[] spec = params.buttons.get(i);
            final int which = i;
            Button button = new Button(context);
            button.setText((CharSequence) spec[0]);
            if (-1 != (Integer) spec[1]) {
                button.setTextColor((Integer) spec[1]);
            }
            if (-1 != (Integer) spec[2]) {
                button.setBackgroundColor((Integer) spec[2]);
            }
            button.setOnClickListener(v -> ((DialogInterface.OnClickListener) spec[4]).onClick(CFAlertDialog.this, which));
            root.addView(button, new LinearLayout.LayoutParams(CFAlertActionAlignment.JUSTIFIED == spec[3] ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(root);
        setCancelable(params.cancelable);
        if (CFAlertStyle.BOTTOM_SHEET == params.dialogStyle) {
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
