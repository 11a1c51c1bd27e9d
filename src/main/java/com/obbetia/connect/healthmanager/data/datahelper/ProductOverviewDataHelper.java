/*
 * Loads the localized product catalogue from the local SQLite database. getProductCategoryList
 * returns the categories for Constants.LANGUAGE, and each category's ProductOverviewValue, passed
 * as a string, is the category argument that getProductOverviewItemList matches to list that
 * category's products. Both methods open the database through DatabaseManager, order by Sequence,
 * copy rows into value objects and release the database in finally, logging failures and returning
 * null when no list was built.
 */
package com.obbetia.connect.healthmanager.data.datahelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obbetia.connect.healthmanager.core.json.ProductOverview;
import com.obbetia.connect.healthmanager.core.json.ProductOverviewDetails;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.data.dbmanager.DatabaseManager;

import java.util.ArrayList;

public class ProductOverviewDataHelper {

	private static final String TAG = ProductOverviewDataHelper.class
			.getSimpleName();

	public ArrayList<ProductOverview> getProductCategoryList() {
		ArrayList<ProductOverview> productOverviews = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] columns = { "ProductCategoryName", "ImageName",
				"ProductOverviewValue" };
		Cursor cursor = null;
		try {

			// IsDeleted is matched against both "false" and "0", so rows storing the flag as text
			// or as a number both count as not deleted; Culture is upper-cased on both sides so
			// letter case does not block a match.
			cursor = db
					.query("ProductOverview",
							columns,
							"UPPER(Culture)=? and (IsDeleted=? or IsDeleted=?)",
							new String[] { Constants.LANGUAGE.toUpperCase(),
									"false", "0" }, null, null, "Sequence",
							null);
			if (cursor != null && cursor.getCount() > 0) {
				// Created only when rows exist, so an empty result yields null, not an empty list.
				productOverviews = new ArrayList<ProductOverview>();
				while (cursor.moveToNext()) {
					ProductOverview productOverview = new ProductOverview();
					productOverview.setProductCategoryName(cursor
							.getString(cursor.getColumnIndex(columns[0])));
					productOverview.setImageName(cursor.getString(cursor
							.getColumnIndex(columns[1])));
					// The value is read as a string and parsed; a non-numeric entry throws
					// NumberFormatException, which the catch block logs, and the categories added
					// before it are still returned.
					productOverview.setProductOverviewValue(Integer
							.parseInt(cursor.getString(cursor
									.getColumnIndex(columns[2]))));
					productOverviews.add(productOverview);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "getProductCategoryList() : " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db.isOpen() && db != null) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return productOverviews;
	}

	public ArrayList<ProductOverviewDetails> getProductOverviewItemList(
			String category) {
		ArrayList<ProductOverviewDetails> productOverviewDetails = null;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] columns = { "ProductName", "ShortDescription",
				"SmallImageName", "DetailDescription" };
		Cursor cursor = null;
		try {

			// The five arguments bind in order: category, culture, "false", "0" and "1", so the
			// last one keeps only rows whose IsActive is 1, leaving out inactive products even
			// when they are not deleted.
			cursor = db
					.query("ProductOverviewDetails",
							columns,
							"ProductOverviewValue=? and UPPER(Culture)=? and (IsDeleted=? or IsDeleted=?) and IsActive = ?",
							new String[] { category,
									Constants.LANGUAGE.toUpperCase(), "false",
									String.valueOf(0), String.valueOf(1) },
							null, null, "Sequence", null);
			if (cursor != null && cursor.getCount() > 0) {
				productOverviewDetails = new ArrayList<ProductOverviewDetails>();
				while (cursor.moveToNext()) {
					ProductOverviewDetails overview = new ProductOverviewDetails();
					overview.setProductName(cursor.getString(cursor
							.getColumnIndex(columns[0])));
					overview.setShortDescription(cursor.getString(cursor
							.getColumnIndex(columns[1])));
					overview.setSmallImageName(cursor.getString(cursor
							.getColumnIndex(columns[2])));
					overview.setDetailDescription(cursor.getString(cursor
							.getColumnIndex(columns[3])));
					productOverviewDetails.add(overview);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "getProductOverviewItemList() : " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db.isOpen() && db != null) {
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		return productOverviewDetails;
	}

}
