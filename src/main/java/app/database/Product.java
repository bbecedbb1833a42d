/*
 * Plain holder for one product with one getter and setter per field and no checks.
 * ProductDbAdapter.cursorToProduct fills it from a row, and
 * ProductDbAdapter.updateProduct(Product) writes it back. It has no field for the owning list.
 */
package app.database;

import java.io.Serializable;

/**
 * In-memory copy of one Producto row. Flags here are plain booleans, while the table stores ints
 * compared against DatabaseHelper.trueValue. categoryId holds the categoria column and unitSymbol
 * the usymbol column. id stays 0 until set from a row.
 */
public class Product implements Serializable {
	
	private long id;
	
	private long categoryId;
	
	private String image;

    private String name;

    private String notes;

    private float price;

    private float units;

    /**
     * Holds the int that updateProduct writes to usymbol as unitId.
     */
    private int unitSymbol;

    /**
     * Mirrors comprado. ProductDbAdapter.toggleBought flips that column, and the pending queries
     * filter on it.
     */
    private boolean bought;
    
    private boolean favorite;
      
    /**
     * Mirrors the selected column. queryListItems and the count methods include only rows where it
     * equals trueValue.
     */
    private boolean selected;

	public long getId() {
		return this.id;
    }

	public long getCategoryId() {
		return this.categoryId;
	}

	public String getImage() {
		return this.image;
	}

	public String getName() {
		return this.name;
	}

	public String getNotes() {
		return this.notes;
	}

	public float getPrice() {
		return this.price;
	}

	public float getUnits() {
		return this.units;
	}

	public int getUnitSymbol() {
		return this.unitSymbol;
	}

	public boolean isBought() {
		return this.bought;
	}

	public boolean isFavorite() {
		return this.favorite;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setBought(final boolean bought) {
		this.bought = bought;
	}

	public void setFavorite(final boolean favorite) {
		this.favorite = favorite;
	}

	public void setId(final long id) {
		this.id = id;
    }

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public void setImage(final String image) {
		this.image = image;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setNotes(final String notes) {
		this.notes = notes;
	}

	public void setPrice(final float price) {
		this.price = price;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public void setUnits(final float units) {
		this.units = units;
	}

	public void setUnitSymbol(final int unitSymbol) {
		this.unitSymbol = unitSymbol;
	}
	
}
