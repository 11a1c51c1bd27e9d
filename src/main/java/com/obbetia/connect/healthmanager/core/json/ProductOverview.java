package com.obbetia.connect.healthmanager.core.json;

/**
 * One product category of the product overview: a row of the ProductOverview table.
 */
public class ProductOverview {
	private int Sequence;
	private String ProductCategoryName;
	private String ImageName;
	private int ProductOverviewValue;
	private String Culture;
	private boolean IsDeleted;

	public void setProductCategoryName(String value) {
		this.ProductCategoryName = value;
	}

	public void setImageName(String value) {
		this.ImageName = value;
	}

	public void setProductOverviewValue(int value) {
		this.ProductOverviewValue = value;
	}

}
