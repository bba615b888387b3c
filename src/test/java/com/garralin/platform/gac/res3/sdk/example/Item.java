/*
 * Plain bean with a label and a count, used by the example and the tests as a query filter, a JSON
 * body and a decoded response.
 */
package com.garralin.platform.gac.res3.sdk.example;

public class Item {
	private String label;
	private int count;

	public Item() {
	}

	public Item(String label, int count) {
		this.label = label;
		this.count = count;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
