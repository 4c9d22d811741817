/*
 * Binds PumpPercentData entries to list rows showing an engine speed and an editable whole-number
 * percentage, with no scaling between stored and shown values. getView reuses the row's ViewHolder
 * from the view tag. It tags the edit text with the row position and attaches a new Watcher. That
 * Watcher parses the text as an integer and reports it, with the position, through OnValueChanged.
 * The Watcher is attached before setText, so binding a row fires the callback with the bound value
 * too.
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

import com.obtevia.android.text.IntRangeInputFilter;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.PumpPercentData;
import com.obtevia.enigma.model.PumpPercentModel;

/**
 * ポンプ動作タイミングをエンジン回転値に応じて表示するアダプター
 * 
 */
public class PumpPercentAdapter extends PumpAdapter<PumpPercentData> {

	private static final String LOG_TAG = "PumpPercentAdapter";

	private OnValueChanged onValueChanged;
	private OnFocusChangedListener onFocusChangedListener;
	
	/**
	 * データ配列.
	 */
	PumpPercentData[] datas;

	/**
	 * リスト行のビュー用ホルダー
	 */
	class ViewHolder {

		/**
		 * エンジン回転値を表示するテキストビュー
		 */
		TextView engineSpeedTextView;

		/**
		 * %値を入力・表示するエディットテキスト
		 */
		EditText percentEditText;

		/**
		 * 単位を表示するテキストビュー
		 */
		TextView unitTextView;

		/**
		 * %値を入力・表示するエディットテキストに設定する{@link TextWatcher}
		 */
		Watcher watcher;
		
		/**
		 * 初期化
		 */
		public void setPercentEditText(EditText editText, int tagInt) {
			this.percentEditText = editText;
			// The row position stored as the tag is read back by the Watcher to identify which
			// entry changed.
			this.percentEditText.setTag(tagInt);
			// The previous Watcher is removed so a recycled edit text never carries more than one,
			// which would report each edit more than once.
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
	 * @param pumpTimingDatas ポンプ動作タイミングリスト
	 */
	public PumpPercentAdapter(Context context, int layoutId, PumpPercentData[] pumpTimingDatas) {
		super(context, layoutId, pumpTimingDatas);
		this.datas = pumpTimingDatas;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
			holder = new ViewHolder();
		} else {
			// The holder is the one stored on this recycled view at the end of its last bind.
			holder = (ViewHolder) convertView.getTag();
		}

		PumpPercentData data = getItem(position);

		holder.engineSpeedTextView = convertView.findViewById(R.id.pumpEngineSpeedTextView);

		holder.setPercentEditText((EditText) convertView.findViewById(R.id.pumpPercentEditText), position);
		holder.percentEditText.setFilters(getInputFilters());
		
		holder.unitTextView = convertView.findViewById(R.id.pumpPercentUnitTextView);

		setListeners(holder);
		
		holder.engineSpeedTextView.setText(String.valueOf(data.engineSpeed));
		// The stored integer is shown unchanged, e.g. 40 as "40".
		holder.percentEditText.setText(String.valueOf(data.percent));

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
	 * @return %値入力用エディットテキストの {@link InputFilter}
	 */
	private InputFilter[] getInputFilters() {
		
		InputFilter[] inputFilters = {
				new IntRangeInputFilter(PumpPercentModel.getYMax())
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
				// An empty field or a lone sign throws NumberFormatException, so value stays null
				// and null is reported.
				value = Integer.valueOf(this.editText.getText().toString());
			} catch (NumberFormatException e) {
				// NOP
			}
			// Listeners receive null for unparsable text and must accept it.
			if (onValueChanged != null)
				onValueChanged.pumpPercentChanged(value, tag);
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
		public void pumpPercentChanged(Integer value, int position);
	}
	public interface OnFocusChangedListener {
		public void pumpPercentEditorFucusChanged(boolean hasFocus);
	}
}
