/*
 * Dialog that edits a number and hands it to the TableView, either as a replacement value or as an
 * amount to add to or subtract from the old one. The input takes at most four integer digits and
 * one decimal digit, and quick buttons add 1 to 1000 to the typed number. An optional ValueFilter
 * converts between integers and display text, relabels the buttons and hides the 500 and 1000
 * buttons when the maximum does not exceed them. onCreate reads it, so it has to be set before the
 * dialog is created. The clipboard button opens the table's context menu instead.
 */
package com.obtevia.android.widget.table;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.obtevia.android.widget.TableView;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;

import java.math.BigDecimal;

public class IncOrDecCellDialog extends Dialog {
	TableView tableView;
	Activity activity;
	/**
	 * When null, values are shown as plain integers and parsed as integers or decimals.
	 */
	public ValueFilter valueFilter;

	private IncOrDecCellDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	/**
	 * The constructor is private, so instances come from here. Title, layout and table are set
	 * here, and the caller assigns valueFilter afterwards.
	 */
	public static IncOrDecCellDialog getDilog(Activity activity,
			TableView tableView) {
		IncOrDecCellDialog dialog = new IncOrDecCellDialog(activity);
		dialog.setTitle(R.string.title_inc_or_dec);
		dialog.setContentView(R.layout.inc_or_dec_cell);
		dialog.tableView = tableView;
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The filter and the signed decimal keyboard keep the text numeric, but a bare "-" or "."
		// can still be typed, so later parsing guards against both.
		EditText incOrDecInput = findViewById(R.id.input_inc_or_dec);
		incOrDecInput.setFilters(getInputFilters());
		incOrDecInput.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);

		findViewById(R.id.action_input_value).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						applyValue();
						// The dialog closes whatever setValue returns, while the inc and dec
						// buttons close only when it returns true.
						dismiss();
					}
				});
		findViewById(R.id.action_inc).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (applyIncValue(true)) {
							dismiss();
						}
					}
				});
		findViewById(R.id.action_dec).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (applyIncValue(false)) {
							dismiss();
						}
					}
				});
		findViewById(R.id.action_clear_inc_or_dec).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((EditText) findViewById(R.id.input_inc_or_dec))
								.setText("");

					}
				});

		findViewById(R.id.action_one).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addValue(1);
					}
				});

		findViewById(R.id.action_ten).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addValue(10);
					}
				});

		findViewById(R.id.action_fifty).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addValue(50);
					}
				});

		findViewById(R.id.action_hundred).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addValue(100);
					}
				});

		findViewById(R.id.action_five_hundred).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addValue(500);
					}
				});

		findViewById(R.id.action_thousand).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addValue(1000);
					}
				});

		// Each label is the filter's display form of the step, so a button reads the same as the
		// amount it adds.
		if (valueFilter != null) {
			((Button)findViewById(R.id.action_one)).setText(valueFilter.toDisplayValue(1));
			((Button)findViewById(R.id.action_ten)).setText(valueFilter.toDisplayValue(10));
			((Button)findViewById(R.id.action_fifty)).setText(valueFilter.toDisplayValue(50));
			((Button)findViewById(R.id.action_hundred)).setText(valueFilter.toDisplayValue(100));

			Button btnFiveHundred = findViewById(R.id.action_five_hundred);
			// With getMaxValue() of 500, the 500 button is hidden because the check is strictly
			// greater. INVISIBLE keeps its space in the layout.
			if (valueFilter.getMaxValue() > 500) {
				btnFiveHundred.setText(valueFilter.toDisplayValue(500));
			} else {
				btnFiveHundred.setVisibility(View.INVISIBLE);
			}

			Button btnThousand = findViewById(R.id.action_thousand);
			if (valueFilter.getMaxValue() > 1000) {
				btnThousand.setText(valueFilter.toDisplayValue(1000));
			} else {
				btnThousand.setVisibility(View.INVISIBLE);
			}
			// An empty string keeps the title or label from the layout.
			if (!valueFilter.getIncOrDecTitle().equals("")) {
				this.setTitle(valueFilter.getIncOrDecTitle());
			}
			if (!valueFilter.getIncTitle().equals("")) {
				((Button) findViewById(R.id.action_inc))
						.setText(valueFilter.getIncTitle());
			}
			if (!valueFilter.getDecTitle().equals("")) {
				((Button) findViewById(R.id.action_dec))
						.setText(valueFilter.getDecTitle());
			}
			if (!valueFilter.getInputTitle().equals("")) {
				((Button) findViewById(R.id.action_input_value))
						.setText(valueFilter.getInputTitle());
			}
		}

		findViewById(R.id.action_clipboard).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.v("IncOrDecCellDialog", "open contextMenu");
						tableView.openContextMenu();
						dismiss();
					}
				});

		OnShowListener listener = new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Focus starts on a step button rather than on the text field.
				findViewById(R.id.action_one).requestFocus();
			}
		};
		setOnShowListener(listener);
		OnDismissListener dismissListener = new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden through the field's window token with no flags.
				imm.hideSoftInputFromWindow(
						((EditText) findViewById(R.id.input_inc_or_dec))
								.getWindowToken(), 0);
			}
		};
		setOnDismissListener(dismissListener);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * A null value leaves the field as it is. Otherwise the cursor moves to the end of the new
	 * text.
	 */
	public void setValue(Integer value) {
		EditText incOrDecValue = findViewById(R.id.input_inc_or_dec);
		if (value != null) {
			String str = valueFilter != null ? valueFilter.toDisplayValue(value) : value.toString();
			incOrDecValue.setText(str);
			incOrDecValue.setSelection(str.length());
		}
	}

	/**
	 * Any parse failure gives 0 instead of an exception. With no filter, empty text or decimal
	 * text such as 12.5 fails Integer.valueOf and also gives 0.
	 */
	public Integer getValue() {
		String str = ((EditText) findViewById(R.id.input_inc_or_dec)).getText()
				.toString();
		try {
			if (valueFilter != null) {
				return valueFilter.fromDisplayValue(str);
			} else {
				return Integer.valueOf(str);
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * With a filter, the sum is an int computed from the parsed display value. Without one, it is
	 * computed in BigDecimal so the fraction survives: "12.5" plus 10 gives "22.5", and unparsable
	 * text such as "-" counts as 0.
	 */
	private void addValue(int amount) {
		EditText incOrDecValue = findViewById(R.id.input_inc_or_dec);
		String oldValueStr = incOrDecValue.getText().toString();
		int oldValue = 0;
		BigDecimal oldDecimal = BigDecimal.ZERO;
		if (valueFilter != null) {
			oldValue = valueFilter.fromDisplayValue(oldValueStr);
		} else {
			try {
				// Decimal text, which the input filter allows, keeps its fraction.
				oldDecimal = new BigDecimal(oldValueStr);
			} catch (Exception e) {
			}
		}
		int newValue = oldValue + amount;
		if (valueFilter != null) {
			incOrDecValue.setText(valueFilter.toDisplayValue(newValue));
		} else {
			incOrDecValue.setText(oldDecimal.add(BigDecimal.valueOf(amount)).toPlainString());
		}
		// The cursor moves to the end so further typing appends.
		incOrDecValue.setSelection(incOrDecValue.getText().toString().length());
	}

	private boolean applyIncValue(final boolean inc) {
		EditText editText = findViewById(R.id.input_inc_or_dec);
		String value = editText.getText().toString();
		// Empty or non-numeric text such as "-" becomes "0". Float.valueOf is used here only to
		// check the text.
		if (value.length() == 0) {
			value = "0";
		}
		try {
			Float.valueOf(value);
		} catch (Exception e) {
			value = "0";
		}
		// The converter gets an old and a new value and returns their BigDecimal sum or
		// difference: old 12.5 with dec and 2 gives 10.5. Any parse failure returns 0. The boolean
		// result decides whether the dialog closes.
		return tableView.setValue(value, new CellValueConverter() {
			@Override
			public Object convert(Object oldValue, Object newValue) {
				try {
					BigDecimal old = new BigDecimal(oldValue.toString());
					BigDecimal value = new BigDecimal(newValue.toString());
					if (inc) {
						return old.add(value);
					} else {
						return old.subtract(value);
					}
				} catch (Exception e) {
					return 0;
				}
			}
		});
	}

	private boolean applyValue() {
		EditText editText = findViewById(R.id.input_inc_or_dec);
		String value = editText.getText().toString();
		if (value.length() == 0) {
			value = "0";
		}
		try {
			Float.valueOf(value);
		} catch (Exception e) {
			value = "0";
		}
		float f = 0;
		try {
			f = Float.valueOf(value);
		} catch (Exception e) {
		}
		// This converter ignores the old value and returns the typed text as a BigDecimal, so the
		// cell is replaced, not adjusted.
		return tableView.setValue(value, new CellValueConverter() {
			@Override
			public Object convert(Object oldValue, Object newValue) {
				try {
					return new BigDecimal(newValue.toString());
				} catch (Exception e) {
					return 0;
				}
			}
		});
	}

	/**
	 * Maps stored integers to display text and back, and supplies optional labels. An empty label
	 * keeps the default, and getMaxValue decides whether the 500 and 1000 buttons show.
	 */
	public interface ValueFilter {
		String toDisplayValue(int value);

		int fromDisplayValue(String value);

		String getIncOrDecTitle();

		String getIncTitle();

		String getDecTitle();

		int getMaxValue();

		String getInputTitle();
	}

	// 整数部4桁・小数部1桁までの数値に制限するフィルター
	private InputFilter[] getInputFilters() {
		return new InputFilter[] { new DecimalInputFilter(4, 1) };
	}
}
