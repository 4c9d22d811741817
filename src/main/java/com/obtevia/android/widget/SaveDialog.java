/*
 * Asks whether to overwrite existing data or save it under a new name, and reports the choice
 * through Callback. show either opens the two-button dialog or, when overwriting is disallowed,
 * goes straight to a separate name-entry alert. Overwrite dismisses and calls onClickOverwrite.
 * Save-as dismisses and opens the name entry, whose OK checks the text before calling
 * onClickSaveAs.
 */
package com.obtevia.android.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.obtevia.enigma.R;

public class SaveDialog extends Dialog {

	private Callback callback;

	/**
	 * When false, show never displays this dialog and opens name entry directly.
	 */
	private boolean canOverwrite = true;

	private SaveDialog(Context context) {
		super(context);
	}

	public static SaveDialog getDialog(Context context) {
		SaveDialog dialog = new SaveDialog(context);
		dialog.setContentView(R.layout.save_dialog);
		dialog.setTitle(R.string.title_save);
		return dialog;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setCanOverwrite(boolean canOverwrite) {
		this.canOverwrite = canOverwrite;
	}

	@Override
	public void show() {
		if (canOverwrite) {
			super.show();
		} else {
			showTextInputDialog();
		}
	}

	/**
	 * With overwriting disallowed, the overwrite button is hidden but keeps its space, since
	 * INVISIBLE is used rather than GONE.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (!canOverwrite) {
			findViewById(R.id.action_overwrite).setVisibility(View.INVISIBLE);
		}
		findViewById(R.id.action_save_as).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						showTextInputDialog();
					}
				});
		final SaveDialog thisDialog = this;
		findViewById(R.id.action_overwrite).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
						if (callback != null) {
							callback.onClickOverwrite(thisDialog);
						}
					}
				});
	}

	/**
	 * The name entry is its own AlertDialog with a plain text field; this SaveDialog, not the
	 * alert, is what the callbacks receive.
	 */
	public void showTextInputDialog() {
		final EditText editView = new EditText(getContext());
		editView.setInputType(InputType.TYPE_CLASS_TEXT);
		final SaveDialog thisDialog = this;
		new AlertDialog.Builder(getContext())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_data_name)
				.setView(editView)
				.setPositiveButton(
						getContext().getResources().getString(
								R.string.action_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Any name containing "../" is rejected, for example "a/../b"; a
								// name like "data1" reaches onClickSaveAs, and an empty one raises
								// the no-name alert.
								if (editView.getText().toString()
										.contains("../")) {
									alert(getContext()
											.getString(
													R.string.message_alert_illegal_char));
								} else if (editView.getText().toString()
										.length() > 0) {
									if (callback != null) {
										callback.onClickSaveAs(thisDialog,
												editView.getText().toString());
									}
								} else {
									alert(getContext()
											.getString(
													R.string.message_alert_no_data_name));
								}
							}
						})
				.setNegativeButton(
						getContext().getResources().getString(
								R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancel dismisses the SaveDialog itself, and no callback is made.
								SaveDialog.this.dismiss();
							}
						}).show();
	}

	/**
	 * Alerts open on top of the name entry; their OK handler does nothing.
	 */
	protected void alert(String message) {
		new AlertDialog.Builder(getContext())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_alert)
				.setMessage(message)
				.setPositiveButton(getContext().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	public interface Callback {
		public void onClickOverwrite(SaveDialog dialog);

		public void onClickSaveAs(SaveDialog dialog, String label);
	}
}
