/*
 * Reformats a phone-number field as the user types, keeping it to at most 15 digits with a leading
 * plus. beforeTextChanged records when a single separator character was deleted, and
 * afterTextChanged then rewrites the whole text and restores the cursor. Numbers starting with 7
 * that have up to 11 digits get a fixed "+7 XXX XXX XX XX" layout, and all other numbers go
 * through PhoneFormat. The formatting flag stops the rewrite from handling its own edits.
 */
package org.telegram.ui.Components;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.telegram.PhoneFormat.PhoneFormat;

public final class MaxPhoneInput implements TextWatcher {
	private final EditText input;
	private final BooleanSupplier enabled;
	/**
	 * Index of a separator removed by a single-character backspace, or -1 when the last edit was
	 * anything else.
	 */
	private int deletedSeparator = -1;
	private boolean formatting;

	public MaxPhoneInput(EditText input, BooleanSupplier enabled) {
		this.input = input;
		this.enabled = enabled;
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int before, int after) {
		deletedSeparator = -1;
		if (!formatting && enabled.getAsBoolean() && before == 1 && after == 0 && start > 0 && !Character.isDigit(text.charAt(start)) && text.charAt(start) != '+') {
			deletedSeparator = start;
		}
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable text) {
		if (formatting || !enabled.getAsBoolean()) return;
		formatting = true;
		try {
			var cursor = Math.max(0, input.getSelectionStart());
			// Backspacing over a separator would otherwise just have it re-inserted by the
			// formatter. So the digit in front of it is deleted as well, which makes the deletion
			// visible.
			if (deletedSeparator > 0 && deletedSeparator <= text.length() && Character.isDigit(text.charAt(deletedSeparator - 1))) {
				text.delete(deletedSeparator - 1, deletedSeparator);
				cursor = Math.max(0, cursor - 1);
			}
			var raw = text.toString();
			// The count of digits to the left of the cursor is used later to put the cursor back
			// after the same digit.
			var digitsBefore = PhoneFormat.stripExceptNumbers(raw.substring(0, Math.min(cursor, raw.length()))).length();
			var digits = PhoneFormat.stripExceptNumbers(raw);
			if (digits.length() > 15) digits = digits.substring(0, 15);
			// An 11-digit number typed without a plus and starting with 8 is treated as starting
			// with 7, e.g. 89161234567 becomes 79161234567.
			if (!raw.startsWith("+") && digits.length() == 11 && digits.startsWith("8")) digits = "7" + digits.substring(1);
			var formatted = digits.isEmpty() ? raw.contains("+") ? "+" : "" : PhoneFormat.getInstance().format("+" + digits);
			if (digits.startsWith("7") && digits.length() <= 11) {
				var builder = new StringBuilder("+7");
				for (var i = 1; i < digits.length(); i++) {
					// Spaces go before digit indexes 1, 4, 7 and 9, so 79161234567 becomes "+7 916
					// 123 45 67".
					if (i == 1 || i == 4 || i == 7 || i == 9) builder.append(' ');
					builder.append(digits.charAt(i));
				}
				formatted = builder.toString();
			}
			if (!raw.equals(formatted)) text.replace(0, text.length(), formatted);
			var next = formatted.startsWith("+") ? 1 : 0;
			var seen = 0;
			var plus = formatted.startsWith("+");
			// The cursor is placed right after the digitsBefore-th digit of the new text, skipping
			// the leading plus.
			for (var i = plus ? 1 : 0; i < formatted.length() && seen < digitsBefore; i++) {
				if (Character.isDigit(formatted.charAt(i))) seen++;
				next = i + 1;
			}
			input.setSelection(Math.min(next, formatted.length()));
		} finally {
			formatting = false;
			deletedSeparator = -1;
		}
	}
}
