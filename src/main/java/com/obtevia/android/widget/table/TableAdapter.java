package com.obtevia.android.widget.table;

import android.content.Context;

import com.obtevia.android.model.TableModel;
import com.obtevia.android.model.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins a TableModel to a TableView: the model, the text size of the cells and the validators
 * every new cell value must pass.
 */
public class TableAdapter {
	private TableModel model;
	private float textSize;
	private List<Validator> validators = new ArrayList<Validator>();

	public TableAdapter(Context context, TableModel model, float textSize) {
		this.model = model;
		this.textSize = textSize;
	}

	public TableModel getModel() {
		return model;
	}

	public float getTextSize() {
		return textSize;
	}

	public void addValidator(Validator validator) {
		validators.add(validator);
	}

	/**
	 * Returns the message of the first validator that refuses the value, or null when all accept
	 * it.
	 */
	public String validate(Object value) {
		for (Validator validator : validators) {
			String message = validator.validate(value);
			if (message != null) {
				return message;
			}
		}
		return null;
	}
}
