/*
 * Shows an already-filled ItemOptions menu as a dimmed popup window near the touch point on a
 * message, with an optional reactions strip above it. It restyles the options layout and wraps it,
 * along with the reactions, in a ChatScrimPopupContainerLayout that closes the menu on back or on
 * a touch no child handles. It then creates an ActionBarPopupWindow, stores it in
 * options.actionBarPopupWindow and clears that field on dismiss. The container is measured once
 * against the visible display frame, so all entries must be added before this call, and it is
 * placed with clamped coordinates.
 */
package org.telegram.ui;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.ChatScrimPopupContainerLayout;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ReactionsContainerLayout;

abstract class NearbyMessagePopup {
	static void show(
		BaseFragment fragment,
		View anchor,
		ItemOptions options,
		ReactionsContainerLayout reactions
	) {
		// Assumes the options layout is an ActionBarPopupWindowLayout; any other layout fails the
		// cast.
		ActionBarPopupWindow.ActionBarPopupWindowLayout popup = (ActionBarPopupWindow.ActionBarPopupWindowLayout) options.getLayout();
		popup.setMinimumWidth(AndroidUtilities.dp(200));
		popup.setBackgroundColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, fragment.getResourceProvider()));
		popup.setFitItems(true);
		options.setupSelectors();
		ChatScrimPopupContainerLayout container = new ChatScrimPopupContainerLayout(anchor.getContext()) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				// Back is consumed on both down and up, and dismisses only on up, so one press
				// closes the menu once.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) options.dismiss();
					return true;
				}
				return super.dispatchKeyEvent(event);
			}

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				boolean touched = super.dispatchTouchEvent(event);
				// An ACTION_DOWN that no child handles counts as a tap outside the content and
				// closes the menu.
				if (!touched && event.getActionMasked() == MotionEvent.ACTION_DOWN) options.dismiss();
				return touched;
			}
		};
		if (reactions != null) {
			// Adds 24 extra on the left side, or the right side in RTL, plus 22 dp at the bottom
			// under the strip.
			reactions.setPadding(
				AndroidUtilities.dp(4) + (LocaleController.isRTL? 0: 24),
				AndroidUtilities.dp(4),
				AndroidUtilities.dp(4) + (LocaleController.isRTL? 24: 0),
				AndroidUtilities.dp(22)
			);
			// The height is the strip's top offset in dp plus 74, with a -20 bottom margin so the
			// menu below overlaps it.
			container.addView(
				reactions,
				LayoutHelper.createLinear(
					LayoutHelper.MATCH_PARENT,
					(int) (reactions.getTopOffset() / AndroidUtilities.density + 74f),
					Gravity.RIGHT,
					0, 0, 0, -20
				)
			);
			container.setReactionsLayout(reactions);
			container.setClipChildren(false);
			reactions.setParentLayout(container);
		}
		container.addView(
			popup,
			LayoutHelper.createLinearRelatively(
				LayoutHelper.WRAP_CONTENT,
				LayoutHelper.WRAP_CONTENT,
				Gravity.LEFT,
				reactions == null? 0: 16,
				0,
				reactions == null? 0: 36,
				0
			)
		);
		container.setPopupWindowLayout(popup);
		ActionBarPopupWindow window = new ActionBarPopupWindow(container, LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT);
		options.actionBarPopupWindow = window;
		window.setPauseNotifications(true);
		window.setDismissAnimationDuration(220);
		window.setOutsideTouchable(true);
		window.setClippingEnabled(true);
		window.setFocusable(true);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setAnimationStyle(R.style.PopupContextAnimation);
		window.setInputMethodMode(ActionBarPopupWindow.INPUT_METHOD_NOT_NEEDED);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		// On dismiss the reactions strip is dismissed without animation, and the options' window
		// reference is cleared.
		window.setOnDismissListener(
			() -> {
				if (reactions != null) reactions.dismissParent(false);
				options.actionBarPopupWindow = null;
			}
		);
		Rect visible = new Rect();
		fragment.getFragmentView().getWindowVisibleDisplayFrame(visible);
		int[] offset = new int[2];
		anchor.getLocationOnScreen(offset);
		// The width is the visible width minus 12 dp but never below 200 dp; the height limit is
		// at least 80 dp.
		int width = Math.max(AndroidUtilities.dp(200), visible.width() - AndroidUtilities.dp(12));
		container.setMaxHeight(Math.max(AndroidUtilities.dp(80), visible.height() - AndroidUtilities.dp(16)));
		container.measure(
			View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
			View.MeasureSpec.makeMeasureSpec(
				Math.max(AndroidUtilities.dp(80), visible.height() - AndroidUtilities.dp(16)),
				View.MeasureSpec.AT_MOST
			)
		);
		// Message cells use the last touch point; other anchors use their centre.
		float x = anchor instanceof ChatMessageCell? ((ChatMessageCell) anchor).getLastTouchX(): anchor.getWidth() / 2f,
		y = anchor instanceof ChatMessageCell? ((ChatMessageCell) anchor).getLastTouchY(): anchor.getHeight() / 2f;
		// The container's right edge lands 20 dp left of the touch, kept within 6 dp of the
		// visible edges. At density 1, a touch at x 900 with a 600-wide container gives 280; with
		// visible.right 1080 the cap is 474, so left stays 280.
		int left = Math.max(
			visible.left + AndroidUtilities.dp(6),
			Math.min(
				offset[0] + (int) x - container.getMeasuredWidth() - AndroidUtilities.dp(20),
				visible.right - container.getMeasuredWidth() - AndroidUtilities.dp(6)
			)
		);
		// Places the bottom 240 dp below the touch y, kept 8 dp inside the visible top and bottom.
		int top = Math.max(
			visible.top + AndroidUtilities.dp(8),
			Math.min(
				offset[1] + (int) y + AndroidUtilities.dp(8 + 232) - container.getMeasuredHeight(),
				visible.bottom - container.getMeasuredHeight() - AndroidUtilities.dp(8)
			)
		);
		container.setFocusableInTouchMode(true);
		// TOP | LEFT gravity makes left and top absolute screen coordinates.
		window.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, left, top);
		window.dimBehind();
		if (reactions != null) reactions.startEnterAnimation(true);
		// Focusing the popup lets the back key reach the container's dispatchKeyEvent.
		popup.requestFocus();
	}
}
