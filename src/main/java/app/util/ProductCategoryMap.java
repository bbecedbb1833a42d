package app.util;

import android.util.LongSparseArray;

import app.database.Categoria;

/**
 * Cache of the category of each product, by product id: put(long, Categoria), get(long).
 */
public class ProductCategoryMap extends LongSparseArray<Categoria> {
}
