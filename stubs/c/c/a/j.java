/*
 * Stand-in for a bottom-sheet dialog library that no registry serves: a dialog with a title, a
 * message and buttons, built through a_2, shown at the bottom of the screen for BOTTOM_SHEET.
 */
package c.c.a;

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

public class j extends android.app.Dialog {

    /** The dialog's place on the screen. */
    public enum e_2 { BOTTOM_SHEET }

    /** A button's look. */
    public enum d_2 { DEFAULT }

    /** A button's width: JUSTIFIED fills the row. */
    public enum b_2 { JUSTIFIED }

    /** What the builder collects: m the place, g the title, f the message, v cancelable. */
    public static class Params {
        public e_2 m;
        /** Set by the app; this stand-in lays its buttons out one under the other whatever it is. */
        public int j_2;
        public CharSequence g;
        public CharSequence f;
        public boolean v;
        public final List<Object[]> buttons = new ArrayList<>();
    }

    public static class a_2 {
        public final Params a = new Params();
        public final Context context;

        public a_2(Context context) {
            this.context = context;
        }

        /** Adds a button; a colour of -1 keeps the default one. */
        public a_2 a(CharSequence text, int textColor, int backgroundColor, d_2 look, b_2 width, DialogInterface.OnClickListener listener) {
            a.buttons.add(new Object[] {text, textColor, backgroundColor, width, listener});
            return this;
        }

        public j a() {
            return new j(context, a);
        }
    }

    public j(Context context, Params params) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText(params.g);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);
        TextView message = new TextView(context);
        message.setText(params.f);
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
            button.setOnClickListener(v -> ((DialogInterface.OnClickListener) spec[4]).onClick(j.this, which));
            root.addView(button, new LinearLayout.LayoutParams(b_2.JUSTIFIED == spec[3] ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(root);
        setCancelable(params.v);
        if (e_2.BOTTOM_SHEET == params.m) {
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
