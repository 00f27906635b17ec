/*
 * Builds a styled Dialog in fluent steps. createAlertDialog or createProgressDialog inflates a
 * layout, binds its views into fields and sizes the content to 85% of the screen width. The
 * setters then fill those views, record which parts were supplied and return the builder for
 * chaining. show turns the recorded flags into visibility just before displaying. Each button
 * setter wraps the caller's listener so the dialog closes after it runs. One create method must be
 * called first, because every other call reads the views and the dialog that it assigns.
 */
package com.torbelio.library.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvifen.audiowow.R;

public class DialogBuilder {

	/**
	 * 弹出框通用Builder
	 */

	private boolean hasTitle = false;
	private boolean hasMessage = false;
	private boolean hasPositive = false;
	private boolean hasNegative = false;
	private Context context;
	private TextView titleView;
	private TextView messageView;
	private ProgressBar progressBar;
	private Button positiveButton;
	private Button cancelButton;
	private Button negativeButton;
	private Dialog dialog;
	private LinearLayout container;
	private Display display;
	private ImageView iconView;

	/**
	 * The default Display is kept so that both create methods can size the content against the
	 * screen width.
	 */
	public DialogBuilder(Context context) {
		this.context = context;
		// 获取屏幕Display
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
	}


	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progress) {
		this.progressBar = progress;
	}

	/**
	 * Only the progress bar, the container and the cancel button are bound here. The title,
	 * message, positive and negative setters therefore work only after createAlertDialog.
	 */
	public DialogBuilder createProgressDialog(int icon) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_downapk_progress, null);
		progressBar = (ProgressBar) view
				.findViewById(R.id.progress);
		container = (LinearLayout) view
				.findViewById(R.id.lLayout_bg);
		cancelButton = (Button) view
				.findViewById(R.id.cancel_btn);
		// 定义Dialog布局和参数
		dialog = new Dialog(context, R.style.AlertDialogStyle);
		// Once the view is attached, the container is resized to 85% of the display width, for
		// example 918 px on a 1080 px screen, with its height wrapping the content.
		dialog.setContentView(view);
		// 调整dialog背景大小
		container.setLayoutParams(new FrameLayout.LayoutParams(
				(int) (display.getWidth() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public DialogBuilder createAlertDialog() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_alertdialog, null);
		container = (LinearLayout) view
				.findViewById(R.id.lLayout_bg);
		// Every optional part starts GONE, so nothing appears unless a setter flags it and
		// applyButtonVisibility reveals it.
		titleView = (TextView) view.findViewById(R.id.txt_title);
		titleView.setVisibility(View.GONE);
		messageView = (TextView) view.findViewById(R.id.txt_msg);
		messageView.setVisibility(View.GONE);
		// 设置取消和确定按钮
		negativeButton = (Button) view.findViewById(R.id.btn_neg);
		negativeButton.setVisibility(View.GONE);
		positiveButton = (Button) view.findViewById(R.id.btn_pos);
		positiveButton.setVisibility(View.GONE);
		// 定义Dialog布局和参数
		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		// 调整dialog背景大小
		container.setLayoutParams(new FrameLayout.LayoutParams(
				(int) (display.getWidth() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public DialogBuilder setTitle(String title) {
		hasTitle = true;
		if ("".equals(title)) {
			titleView.setText("");
		} else {
			titleView.setText(title);
		}
		return this;
	}

	public DialogBuilder setMessage(String msg) {
		hasMessage = true;
		if ("".equals(msg)) {
			messageView.setText("");
		} else {
			messageView.setText(msg);
		}
		return this;
	}

	/**
	 * This touches only the dialog, so it works after either create method.
	 */
	public DialogBuilder setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public DialogBuilder setPositiveButton(String text,
			final View.OnClickListener listener) {
		hasPositive = true;
		if ("".equals(text)) {
			positiveButton.setText("");
		} else {
			positiveButton.setText(text);
		}
		// The caller's listener runs first and the dialog is dismissed afterwards, so the listener
		// still sees the dialog showing.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	/**
	 * cancelButton is bound only by createProgressDialog, and unlike the other button setters this
	 * one sets no flag or text.
	 */
	public DialogBuilder setCancelButton(final View.OnClickListener listener) {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	public DialogBuilder setNegativeButton(String text,
			final View.OnClickListener listener) {
		hasNegative = true;
		if ("".equals(text)) {
			negativeButton.setText("");
		} else {
			negativeButton.setText(text);
		}
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	/**
	 * Converts the has* flags into visibility and is run by show, after all setters.
	 */
	private void applyButtonVisibility() {
		/** 公用的标题和对话框内容的显示与内容的设置 **/
		if (!hasTitle && !hasMessage) {
			titleView.setText("");
			titleView.setVisibility(View.VISIBLE);
		}
		if (hasTitle) {
			titleView.setVisibility(View.VISIBLE);
		}
		if (hasMessage) {
			messageView.setVisibility(View.VISIBLE);
		}
		// 若没有设置确定和取消按钮，显示默认按钮，点击后关闭对话框
		if (!hasPositive && !hasNegative) {
			positiveButton.setText("");
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

		// Supplied buttons are made visible in the cases below; an unsupplied one keeps the GONE
		// state set at creation.
		if (hasPositive && hasNegative) {
			positiveButton.setVisibility(View.VISIBLE);
			negativeButton.setVisibility(View.VISIBLE);
		}

		if (hasPositive && !hasNegative) {
			positiveButton.setVisibility(View.VISIBLE);
		}

		if (!hasPositive && hasNegative) {
			negativeButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Visibility is applied here and not in the setters, so the order of the setters doesn't
	 * matter.
	 */
	public void show() {
		applyButtonVisibility();
		dialog.show();
	}

	/**
	 * The null check lets this be called before any create method without effect.
	 */
	public void dismiss(){
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Shows the dialog without applyButtonVisibility, so views keep whatever visibility they
	 * currently have.
	 */
	public void showDirect(){
		dialog.show();
	}

}
