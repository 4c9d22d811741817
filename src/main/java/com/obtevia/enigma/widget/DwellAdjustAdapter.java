/*
 * Binds an array of DwellData to list rows, each showing an engine speed and an editable value
 * that is stored in tenths and shown with one decimal place. getView reuses a row's ViewHolder
 * through the view tag. It tags the edit text with the row position and attaches a fresh Watcher.
 * That Watcher parses the text back to tenths and passes it, with the position, to the
 * OnValueChanged callback. Because the Watcher is attached before setText, binding a row also
 * fires the callback with the value just shown.
 */
package com.obtevia.enigma.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtevia.android.text.DecimalRangeInputFilter;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.model.DwellAdjustModel;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * ドウェル値をエンジン回転値に応じて表示するアダプター
 * 
 */
public class DwellAdjustAdapter extends PumpAdapter<DwellData> {

	private static final String LOG_TAG = "DwellAdjustAdapter";

	private OnValueChanged onValueChanged;
	private OnFocusChangedListener onFocusChangedListener;
	
	/**
	 * データ配列.
	 */
	DwellData[] datas;

	/**
	 * リスト行のビュー用ホルダー
	 */
	class ViewHolder {

		/**
		 * エンジン回転値を表示するテキストビュー
		 */
		TextView engineSpeedTextView;

		/**
		 * ドウェル値%を入力・表示するエディットテキスト
		 */
		EditText percentEditText;

		/**
		 * 単位を表示するテキストビュー
		 */
		TextView unitTextView;

		/**
		 * ドウェル値%を入力・表示するエディットテキストに設定する{@link TextWatcher}
		 */
		Watcher watcher;
		
		/**
		 * 初期化
		 */
		public void setPercentEditText(EditText editText, int tagInt) {
			this.percentEditText = editText;
			// The tag is the row position the Watcher reads back when reporting an edit.
			this.percentEditText.setTag(tagInt);
			// Without removing the previous Watcher, each rebind of a recycled row would stack
			// another one, and every edit would be reported once per stacked watcher.
			if (watcher != null) this.percentEditText.removeTextChangedListener(watcher);
			watcher = new Watcher(editText);
			this.percentEditText.addTextChangedListener(watcher);
		}
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param context コンテキスト
	 * @param layoutId レイアウトID
	 * @param dwellDatas ドウェル値リスト
	 */
	public DwellAdjustAdapter(Context context, int layoutId, DwellData[] dwellDatas) {
		super(context, layoutId, dwellDatas);
		this.datas = dwellDatas;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
			holder = new ViewHolder();
		} else {
			// A recycled view carries the holder stored on it at the end of its previous bind.
			holder = (ViewHolder) convertView.getTag();
		}

		DwellData data = getItem(position);

		// エンジン回転速度表示テキストビュー
		holder.engineSpeedTextView = convertView.findViewById(R.id.dwellEngineSpeedTextView);

		holder.setPercentEditText((EditText) convertView.findViewById(R.id.dwellPercentEditText), position);
		// Filters are rebuilt on each bind from the model's current limits.
		holder.percentEditText.setFilters(getInputFilters());
		holder.unitTextView = convertView.findViewById(R.id.dwellPercentUnitTextView);

		setListeners(holder);
		
		holder.engineSpeedTextView.setText(String.valueOf(data.engineSpeed));

		// ドウェル値表示用エディットテキスト
		// % で表す場合
		holder.percentEditText.setText(String.format(Locale.US, "%.1f", data.percent / 10.0f));

		convertView.setTag(holder);
		
		// レイアウトの再設定
		if( position == 0 ){
			setLayoutSize( convertView );
		}

		return convertView;
	}

	/**
	 * @param onValueChanged the onValueChanged to set
	 */
	public void setOnValueChanged(OnValueChanged onValueChanged) {
		this.onValueChanged = onValueChanged;
	}

	/**
	 * @param onFocusChangedListener the onFocusChangedListener to set
	 */
	public void setOnFocusChangedListener(OnFocusChangedListener onFocusChangedListener) {
		this.onFocusChangedListener = onFocusChangedListener;
	}

	/**
	 * @return %入力用エディットテキストの {@link InputFilter}
	 */
	private InputFilter[] getInputFilters() {
		
		// The limits are in tenths like the data, so they are divided by 10 to match the shown
		// text, e.g. 1000 becomes 100.0; the maximum is passed first.
		BigDecimal ymax = BigDecimal.valueOf(DwellAdjustModel.getYMax() / 10.0f);
		BigDecimal ymin = BigDecimal.valueOf(DwellAdjustModel.getYMin() / 10.0f);
        
		InputFilter[] inputFilters = {
				new DecimalRangeInputFilter(ymax, ymin)
			};
		return inputFilters;
	}

	/**
	 * 行のビューにリスナーを設定する（現在は処理なし）
	 * 
	 * @param holder
	 */
	private void setListeners(final ViewHolder holder) {
	}


	/**
	 * %値入力エディットテキストに設定するための{@link TextWatcher}.
	 * 
	 */
	class Watcher implements TextWatcher {

		/** %値を入力するエディットテキスト */
		public EditText editText;
		
		/**
		 * {@link Watcher}を生成する
		 * 
		 * @param editText %値を入力するエディットテキスト
		 */
		public Watcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			Integer tag = (Integer) this.editText.getTag();

			Integer value = null;
			try {
				// "12.5" gives 125; the cast drops any further fraction, so "12.55" also gives
				// 125, while empty or non-numeric text throws and leaves value null.
				value = (int) (Float.valueOf(this.editText.getText().toString()) * 10);
			} catch (NumberFormatException e) {
				// NOP
			}

			// The callback receives null whenever the text could not be parsed, so implementations
			// must accept it.
			if (onValueChanged != null)
				onValueChanged.dwellChanged(value, tag);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// NOP
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// NOP
		}
	}
	
	// コールバック用リスナ群
	public interface OnValueChanged {
		public void dwellChanged(Integer value, int position);
	}
	public interface OnFocusChangedListener {
		public void dwellPercentEditorFucusChanged(boolean hasFocus);
	}
}
