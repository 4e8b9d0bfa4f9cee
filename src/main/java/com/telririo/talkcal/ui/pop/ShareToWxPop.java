/*
 * Shows a popup at the bottom of the window of a given anchor view, with two share buttons.
 * ShowWin closes any earlier popup, builds and shows a new one, and only then assigns the two
 * public Button fields. Those fields are null until the first ShowWin and are replaced on every
 * call, so click handlers are attached after ShowWin. popIsShow tracks visibility: a touch
 * anywhere on the content or any key closes the popup and clears the flag.
 */
package com.telririo.talkcal.ui.pop;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.telririo.talkcal.activity.R;

public class ShareToWxPop {

	public Button friendsCircleBtn;
	public Button wxBtn;

	public View view;

	private Context context;

	private PopupWindow mPopupWindow;

	public boolean popIsShow = false;

	public ShareToWxPop(Context context, View anchorParentView) {
		popIsShow = false;

		this.context = context;
		this.mPopupWindow = null;
		view = anchorParentView;

	}

	/**
	 * Safe to call repeatedly, because the reference is nulled after the first close and later
	 * calls do nothing.
	 */
	public void dismiss() {
		if (this.mPopupWindow != null) {
			this.mPopupWindow.setFocusable(false);
			popIsShow = false;
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	public void ShowWin() {

		// Closing any earlier popup keeps repeated calls from leaving several windows open.
		dismiss();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View popupView = inflater.inflate(
				R.layout.format_sharetowx_popupwindow, null);

		mPopupWindow = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The popup is focusable so that its content can take key events for the listener below.
		mPopupWindow.setFocusable(true);
		// A touch on the content closes the popup and is consumed. This path keeps the
		// mPopupWindow reference, unlike dismiss().
		mPopupWindow.getContentView().setOnTouchListener(
				new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {

						popIsShow = false;
						mPopupWindow.dismiss();

						return true;
					}
				});
		mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		mPopupWindow.setAnimationStyle(0);
		mPopupWindow.update();

		popIsShow = true;

		// Assigned after showing, so the fields always point at the latest popup's buttons.
		wxBtn = (Button) popupView.findViewById(R.id.btn_wx);
		friendsCircleBtn = (Button) popupView
				.findViewById(R.id.btn_pengyouquan);

		mPopupWindow.setOutsideTouchable(false);
		// set popupwindow view can touch
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
		mPopupWindow.getContentView().setFocusable(true);
		// Focus must be on the content view, or the key listener receives nothing.
		mPopupWindow.getContentView().requestFocus();
		mPopupWindow.getContentView().setOnKeyListener(
				new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Every key closes the window and clears popIsShow.
						// Returning false passes the key on.
						popIsShow = false;
						mPopupWindow.dismiss();

						return false;
					}
				});
	}

	public boolean popIsShow() {
		return popIsShow;
	}
}
