/*
 * Only four setters exist and there are no getters, so Sequence, ProductOverviewValue, Culture,
 * IsDeleted and IsActive keep their defaults of 0, null and false unless set by means other than
 * these methods.
 */
package com.obbetia.connect.healthmanager.core.json;

/**
 * One product of the product overview: a row of the ProductOverviewDetails table.
 */
public class ProductOverviewDetails {
	private int Sequence;
	private String ProductName;
	private String ShortDescription;
	private String SmallImageName;
	private String DetailDescription;
	/**
	 * Shares its name and type with ProductOverview's field of the same name.
	 */
	private int ProductOverviewValue;
	private String Culture;
	private boolean IsDeleted;
	private boolean IsActive;

	public void setProductName(String value) {
		this.ProductName = value;
	}

	public void setShortDescription(String value) {
		this.ShortDescription = value;
	}

	public void setSmallImageName(String value) {
		this.SmallImageName = value;
	}

	public void setDetailDescription(String value) {
		this.DetailDescription = value;
	}

}
