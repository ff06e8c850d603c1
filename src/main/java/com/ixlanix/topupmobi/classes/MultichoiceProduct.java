package com.ixlanix.topupmobi.classes;

import com.ixlanix.topupmobi.MainActivity;

/**
 * One DSTV/GOtv product of the upgrade list, as the service sends it: code, description and the
 * price of one month.
 */
public class MultichoiceProduct {

	private String code;
	private String desc;
	private double price;

	public MultichoiceProduct() {

	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * The row label of the product list: the description and the monthly price, formatted with
	 * MainActivity.df as the payment dialog shows it, e.g. "COMPACT : 250.00 MT".
	 */
	@Override
	public String toString() {
		return desc + " : " + MainActivity.df.format(price) + " MT";
	}
}
