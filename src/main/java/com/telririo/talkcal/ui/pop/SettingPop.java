/*
 * Shows a popup at the bottom of the window of a given anchor view, with three text items for
 * help, about and version check. ShowWin first closes any open popup, then builds and shows a
 * fresh one. It assigns the three public TextView fields only after the popup is shown. Those
 * fields are null before the first ShowWin and are replaced on each call, so callers attach
 * handlers after ShowWin. popIsShow tracks visibility: any touch on the content or any key closes
 * the popup and clears it.
 */
package com.telririo.talkcal.ui.pop;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telririo.talkcal.activity.R;

public class SettingPop {

	public TextView helpManualTv;
	public TextView aboutTv;
	public TextView checkVersionTv;

	public View view;

	private Context context;

	private PopupWindow mPopupWindow;

	/**
	 * Readable both directly and through the popIsShow() method.
	 */
	public boolean popIsShow = false;
	
	
	

	public SettingPop(Context context, View anchorParentView) {
		
		popIsShow = false;

		
		this.context = context;
	    this.mPopupWindow = null;
		view = anchorParentView;

	}
	
	

	/**
	 * Does nothing when no popup exists. Otherwise it also nulls the reference, so a second call
	 * does nothing.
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
		
		
		// Closing first keeps repeated calls from stacking popups.
		dismiss();
		
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View popupView = inflater.inflate(
				R.layout.recognizer_setting_popwindow, null);

		mPopupWindow = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		// Any touch on the content closes the popup. Returning true consumes the touch. Unlike
		// dismiss(), this path keeps the mPopupWindow reference.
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

		// Looked up after showing, so each call points the public fields at the new popup's views.
		helpManualTv = (TextView) popupView.findViewById(R.id.tv_helpmanual);
		aboutTv = (TextView) popupView.findViewById(R.id.tv_about);
		checkVersionTv = (TextView) popupView.findViewById(R.id.tv_version_check);

		mPopupWindow.setOutsideTouchable(false);
		// set popupwindow view can touch
		mPopupWindow.getContentView().setFocusableInTouchMode(true);
		mPopupWindow.getContentView().setFocusable(true);
		// Gives the content view focus so the key listener below receives key events.
		mPopupWindow.getContentView().requestFocus();
		mPopupWindow.getContentView().setOnKeyListener(
				new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Every key closes the window and clears popIsShow.
						// Returning false lets the key continue to other handlers.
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
