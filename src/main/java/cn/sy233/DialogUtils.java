/*
 * Static factories that build styled Dialogs from layouts, ids, styles and animations looked up by
 * name through ResourceUtils. There is a non-cancelable loading dialog with an animated image, a
 * confirm dialog with one or two buttons plus two shortcuts for preset layouts, and a six-digit
 * numeric password dialog. Each factory inflates its layout, finds child views by id name, hides
 * the title, message or cancel view when its text is empty, and wires the button clicks to report
 * BUTTON_OK or BUTTON_CANCEL. Every factory returns the dialog without showing it.
 */
package cn.sy233;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取dialog帮助类
 */
public class DialogUtils {

	/**
	 * These values are passed to the caller's listener to tell which button was pressed.
	 */
	public static final int BUTTON_OK = 0;
	public static final int BUTTON_CANCEL = 1;

	/**
	 * 创建加载框
	 *
	 * @param resId
	 *            要显示的文字
	 */

	public static Dialog createLoadingDialogById(Context context, int resId) {
		// resId must name a string resource; getString throws Resources.NotFoundException if it
		// does not exist.
		return createLoadingDialog(context, context.getString(resId));
	}

	public static Dialog createLoadingDialog(Context context, String msg) {
		Context wrapper = new ContextThemeWrapper(context, 0);
		LayoutInflater inflater = LayoutInflater.from(wrapper);
		View v = inflater.inflate(ResourceUtils.getLayoutId(context,
				"sy233loading_dialog"), null);// 得到加载view
		// Only this sub-layout is used as the dialog content (see setContentView below), not the
		// whole inflated view.
		LinearLayout layout = (LinearLayout) v.findViewById(ResourceUtils.getId(context,
				"dialog_view"));// 加载布局
		TextView ProgressTV = (TextView) v.findViewById(ResourceUtils.getId(context, "tipTextView"));
		// A null or empty message hides the text entirely, leaving only the animated image.
		if (TextUtils.isEmpty(msg)) {
			ProgressTV.setVisibility(View.GONE);
		} else
			ProgressTV.setText(msg);

		Dialog loadingDialog = new Dialog(wrapper, ResourceUtils.getStyleId(
				context, "sy233loading_dialog"));// 创建自定义样式dialog
		// The animation is started here, before the dialog is shown; startLoadingAnimation can
		// start it again on an existing dialog.
		ImageView spaceshipImage = (ImageView) v.findViewById(ResourceUtils.getId(context, "img"));
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, ResourceUtils.getAnimId(context,
						"sy233loading_animation"));
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);

		loadingDialog.setCancelable(false);// 不可以用“返回键”取消

		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局

		loadingDialog.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {

			}
		});
		return loadingDialog;

	}

	/**
	 * 启动等待框动画
	 */
	public static void startLoadingAnimation(Dialog loadingDialog,
			Context context) {
		Context wrapper = new ContextThemeWrapper(context, 0);
		// Finds the image through the dialog's own content, so the dialog must contain a view with
		// the "img" id, as one from createLoadingDialog does.
		ImageView spaceshipImage = (ImageView) loadingDialog
				.findViewById(ResourceUtils.getId(context, "img"));
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, ResourceUtils.getAnimId(context,
						"sy233loading_animation"));
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
	}

	/**
	 * The message is passed as the title argument and an empty message is passed after it. The
	 * text therefore shows in "tiptitle", and "tipTextView" is hidden.
	 */
	public static Dialog createCustomDialog(Context context,
			CharSequence message, String leftStr, String rightInStr,DialogInterface.OnClickListener onClickListener) {
		return createConfirmDialog(context, "sy233custom_dialog", message, "", leftStr,
				rightInStr, onClickListener);
	}
public static Dialog createOperatorDialog(Context context,
			CharSequence message, String leftStr, String rightInStr,DialogInterface.OnClickListener onClickListener) {
		return createConfirmDialog(context, "sy233dialog_operator", message, "", leftStr,
				rightInStr, onClickListener);
	}
	/**
	 * title fills "tiptitle" and message fills "tipTextView"; each view is hidden when its text is
	 * null or empty.
	 */
	public static Dialog createConfirmDialog(Context context, String layoutName,
			CharSequence title, String message, String leftStr,
			String rightStr, final DialogInterface.OnClickListener listener) {
		Context wrapper = new ContextThemeWrapper(context, 0);
		LayoutInflater inflater = LayoutInflater.from(wrapper);
		View v = inflater.inflate(ResourceUtils.getLayoutId(context, layoutName),
				null);
		
		TextView tiptitle = (TextView) v.findViewById(ResourceUtils.getId(
				context, "tiptitle"));
		if (!TextUtils.isEmpty(title)) {
			tiptitle.setText(title);
			tiptitle.setVisibility(View.VISIBLE);
		} else {
			tiptitle.setVisibility(View.GONE);
		}
		
		TextView tip = (TextView) v.findViewById(ResourceUtils.getId(
				context, "tipTextView"));
		if (!TextUtils.isEmpty(message)) {
			tip.setText(message);
			tip.setVisibility(View.VISIBLE);
		} else {
			tip.setVisibility(View.GONE);
		}

		final Dialog dialog = new Dialog(context, ResourceUtils.getStyleId(
				context, "sy233loading_dialog"));

		final TextView cancelBtn = (TextView) v.findViewById(ResourceUtils.getId(
				context, "bt_cancel"));
		// With no left label the cancel button is hidden, which leaves a single-button dialog.
		if (TextUtils.isEmpty(leftStr)) {
			cancelBtn.setVisibility(View.GONE);
		} else {
			cancelBtn.setText(leftStr);
			// The dialog is dismissed before the listener runs, so the listener sees a dialog that
			// is already closed.
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listener != null) {
						listener.onClick(dialog, BUTTON_CANCEL);
					}
				}
			});
		}

		TextView okBtn = (TextView) v.findViewById(ResourceUtils.getId(context,
				"bt_ok"));
		// The OK button is always shown and wired, even when rightStr is null or empty.
		okBtn.setText(rightStr);
		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(dialog, BUTTON_OK);
				}
			}
		});

		// Back or an outside touch can close this dialog, and in that case the listener is not
		// called, because only the buttons call it.
		dialog.setCancelable(true);
		dialog.setContentView(v,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
		return dialog;
	}

	/**
	 * The listener receives the EditText itself, so it reads the entered digits and can validate
	 * them.
	 */
	public static interface PasswordInputListener {
		public void onPasswordInput(EditText passEd, int id);
	}

	public static Dialog createPasswordDialog(final Context context,
			String title, String leftStr, String rightStr,
			final PasswordInputListener listener) {

		Context wrapper = new ContextThemeWrapper(context, 0);
		LayoutInflater inflater = LayoutInflater.from(wrapper);
		View v = inflater.inflate(ResourceUtils.getLayoutId(context, "sy233dialog_pwd"),
				null);

		final Dialog dialog = new Dialog(context, ResourceUtils.getStyleId(
				context, "sy233loading_dialog"));
		final EditText ed = (EditText) v.findViewById(ResourceUtils.getId(context,
				"ed_pwd"));

		CheckBox cb = (CheckBox) v.findViewById(ResourceUtils.getId(context,
				"ib_pwd_show"));
		ed.setHint("请输入6位数字支付密码");
		// Two filters run in order. The first rejects any inserted chunk that is not all digits
		// and shows a toast: pasting "12a" inserts nothing, while typing "5" passes. The
		// LengthFilter then caps the total at 6 characters.
		ed.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				// A deletion passes an empty source, which matches "\p{Digit}*", so deleting is
				// never blocked.
				Matcher m = Pattern.compile("\\p{Digit}*").matcher(source);
				if (!m.matches()) {
					Toast.makeText(context, "只能输入数字", Toast.LENGTH_SHORT)
							.show();
					return "";
				}

				return source;
			}
		}, new InputFilter.LengthFilter(6) });

		// Toggles between showing the digits and the other input type. Each branch then moves the
		// cursor to the end of the text.
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ed.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					ed.setSelection(ed.getEditableText().length());
				} else {
					ed.setInputType(129);
					ed.setSelection(ed.getEditableText().length());
				}
			}
		});
		// Checking and then unchecking fires the listener twice, so the unchecked input type is
		// applied and the box starts unchecked. Calling setChecked(false) alone on an already
		// unchecked box would not fire the listener.
		cb.setChecked(true);

		cb.setChecked(false);

		final TextView cancelBtn = (TextView) v.findViewById(ResourceUtils.getId(
				context, "bt_cancel"));
		
		TextView tiptitle = (TextView) v.findViewById(ResourceUtils.getId(
				context, "tiptitle"));
		if (!TextUtils.isEmpty(title)) {
			tiptitle.setText(title);
			tiptitle.setVisibility(View.VISIBLE);
		} else {
			tiptitle.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(leftStr)) {
			cancelBtn.setText(leftStr);
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listener != null) {
						listener.onPasswordInput(ed, BUTTON_CANCEL);
					}
				}
			});
		} else {
			cancelBtn.setVisibility(View.GONE);
		}

		TextView okBtn = (TextView) v.findViewById(ResourceUtils.getId(context,
				"bt_ok"));
		okBtn.setText(rightStr);
		// Unlike cancel, OK does not dismiss the dialog; the listener must close it, for example
		// after checking for six digits.
		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onPasswordInput(ed, BUTTON_OK);
				}
			}
		});

		// Back cannot close this dialog, so it closes only through the cancel button, when leftStr
		// is non-empty, or through the listener's code.
		dialog.setCancelable(false);
		dialog.setContentView(v,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
		return dialog;
	}

}
