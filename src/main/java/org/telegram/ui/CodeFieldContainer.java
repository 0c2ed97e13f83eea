package org.telegram.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

/**
 * A row of one-digit fields for a sign-in code. A typed digit moves the focus to the next field,
 * several digits at once spread over the following fields, and backspace in an empty field goes
 * back one. When the last field is filled by typing, that field's editor action (IME next) is run,
 * so the screen that listens for it takes the code from {@link #getCode()}.
 */
public class CodeFieldContainer extends LinearLayout {
    public CodeNumberField[] codeField = new CodeNumberField[0];
    /** Set while fields are filled from code (e.g. a paste), so the typing rules above stay out. */
    public boolean ignoreOnTextChange;

    public CodeFieldContainer(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /** Replaces the fields with count empty ones; type is the kind of code and changes nothing here. */
    public void setNumbersCount(int count, int type) {
        removeAllViews();
        codeField = new CodeNumberField[count];
        for (int i = 0; i < count; i++) {
            final int index = i;
            CodeNumberField field = new CodeNumberField(getContext());
            field.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            field.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int before, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int after) {
                }

                public void afterTextChanged(Editable s) {
                    typed(index);
                }
            });
            field.setOnKeyListener((view, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_DEL || event.getAction() != KeyEvent.ACTION_DOWN || field.length() > 0 || index == 0) return false;
                CodeNumberField previous = codeField[index - 1];
                previous.setText("");
                previous.requestFocus();
                return true;
            });
            LayoutParams params = new LayoutParams(AndroidUtilities.dp(34), LayoutParams.MATCH_PARENT);
            if (i > 0) params.leftMargin = AndroidUtilities.dp(7);
            codeField[i] = field;
            addView(field, params);
        }
    }

    /** The digits of all fields in order; shorter than the field count while some are empty. */
    public String getCode() {
        StringBuilder code = new StringBuilder();
        for (CodeNumberField field : codeField) code.append(field.getText());
        return code.toString();
    }

    private void typed(int index) {
        if (ignoreOnTextChange) return;
        String text = codeField[index].getText().toString().replaceAll("[^0-9]", "");
        int last = index;
        ignoreOnTextChange = true;
        try {
            for (CodeNumberField field : codeField) field.animateErrorProgress(0);
            // A digit typed next to one already there, or several at once, fill the fields from
            // here on; digits beyond the last field are dropped.
            if (text.length() > 1 || !text.equals(codeField[index].getText().toString())) {
                for (int i = 0; i < Math.max(1, text.length()) && index + i < codeField.length; i++) {
                    codeField[index + i].setText(i < text.length() ? text.substring(i, i + 1) : "");
                    last = index + i;
                }
            }
        } finally {
            ignoreOnTextChange = false;
        }
        if (text.isEmpty()) return;
        if (last + 1 < codeField.length) {
            CodeNumberField next = codeField[last + 1];
            next.requestFocus();
            next.setSelection(next.length());
        } else if (getCode().length() == codeField.length) {
            codeField[last].onEditorAction(EditorInfo.IME_ACTION_NEXT);
        }
    }
}
