/*
 * A model that can be bought for the application: its maker, model name and product code.
 */
package com.obtevia.enigma;

public class PurchaseList {
	public String maker;
	public String modelName;
	public String productCode;

	public PurchaseList(String maker, String modelName, String productCode) {
		this.maker = maker;
		this.modelName = modelName;
		this.productCode = productCode;
	}

}
