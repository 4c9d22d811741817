/*
 * Binds PumpQuantityData entries to list rows showing a throttle position with a "%" suffix and an
 * editable whole-number quantity. The adapter keeps no array of its own and reads rows through
 * getItem. Each bind reuses the row's ViewHolder from the view tag, tags the edit text with the
 * row position and installs a fresh Watcher. That Watcher parses the text as an integer and
 * reports it with the position through OnValueChanged. setText runs after the Watcher is attached,
 * so binding also reports the shown quantity.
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
import com.obtevia.enigma.entity.PumpQuantityData;
import com.obtevia.enigma.model.PumpQuantityModel;

/**
 * ポンプ最大操作量をスロットル開度に応じて表示するアダプター
 * 
 */
public class PumpQuantityAdapter extends PumpAdapter<PumpQuantityData> {

	private static final String LOG_TAG = "PumpQuantityAdapter";

	private OnValueChanged onValueChanged;
	private OnFocusChangedListener onFocusChangedListener;
	
	/**
	 * リスト行のビュー用ホルダー
	 */
	public class ViewHolder {

		/**
		 * スロットル開度表示テキストビュー
		 */
		TextView throttlePositionTextView;

		/**
		 * 数量を入力・表示するエディットテキスト
		 */
		EditText quantityEditText;

		/**
		 * 単位を表示するテキストビュー
		 */
		TextView unitTextView;
		
		/** 数量を入力するエディットテキストに設定する{@link TextWatcher} */
		Watcher watcher;
		
		/**
		 * 初期化
		 */
		public void setQuentityEditText(EditText editText, int tagInt) {
			this.quantityEditText = editText;
			// The tag is set before the Watcher is added, so afterTextChanged always finds an
			// Integer to unbox.
			this.quantityEditText.setTag(tagInt);
			// Dropping the old Watcher keeps one per recycled edit text; stacked watchers would
			// each report the same edit.
			if (watcher != null) this.quantityEditText.removeTextChangedListener(watcher);
			watcher = new Watcher(editText);
			this.quantityEditText.addTextChangedListener(watcher);
		}
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param context コンテキスト
	 * @param layoutId レイアウトID
	 * @param pumpQuentityDatas ポンプ最大操作量データ
	 */
	public PumpQuantityAdapter(Context context, int layoutId, PumpQuantityData[] pumpQuentityDatas) {
		super(context, layoutId, pumpQuentityDatas);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
			holder = new ViewHolder();
		} else {
			// The holder is the one stored on this recycled view at the end of its previous bind.
			holder = (ViewHolder) convertView.getTag();
		}

		PumpQuantityData data = getItem(position);

		holder.throttlePositionTextView = convertView.findViewById(R.id.pumpThrottlePositionTextView);

		holder.setQuentityEditText((EditText) convertView.findViewById(R.id.pumpQuantityEditText), position);
		holder.quantityEditText.setFilters(getInputFilters());
		
		holder.unitTextView = convertView.findViewById(R.id.pumpQuantityUnitTextView);

		setListeners(holder);
		
		holder.quantityEditText.setText(String.valueOf(data.quantity));
		// A throttle position of 25 is shown as "25%".
		holder.throttlePositionTextView.setText(String.valueOf(data.throttlePosition) + "%");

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
	 * @return 数量入力用エディットテキストの {@link InputFilter}
	 */
	private InputFilter[] getInputFilters() {
		
		InputFilter[] inputFilters = {
				new IntRangeInputFilter(PumpQuantityModel.getYMax())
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
	 * 数量入力エディットテキストに設定するための{@link TextWatcher}.
	 * 
	 */
	class Watcher implements TextWatcher {

		/** 数量を入力するエディットテキスト */
		public EditText editText;
		
		/**
		 * {@link Watcher}を生成する
		 * 
		 * @param editText 数量を入力するエディットテキスト
		 */
		public Watcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			int tag = (Integer) this.editText.getTag();

			Integer value = null;
			try {
				// Empty text or a lone sign throws NumberFormatException, so value stays null and
				// null is passed on.
				value = Integer.valueOf(this.editText.getText().toString());
			} catch (NumberFormatException e) {
				// NOP
			}
			// Listeners must accept a null quantity, sent whenever the text could not be parsed.
			if (onValueChanged != null)
				onValueChanged.pumpQuentityChanged(value, tag);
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
		public void pumpQuentityChanged(Integer value, int position);
	}
	public interface OnFocusChangedListener {
		public void pumpQuentityEditorFucusChanged(boolean hasFocus);
	}
}
