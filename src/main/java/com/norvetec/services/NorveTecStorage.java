/*
 * Keeps data on the device: product images in a SQLite table, and the last shipping details and a
 * first-run flag in private SharedPreferences. Each database method opens the database, does one
 * query or write and closes it again, so nothing is held between calls. For each update the server
 * class calls the image methods in order: load, then add or update after a fresh download, then
 * clear old rows.
 */
package com.norvetec.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvetec.models.Product;
import com.norvetec.models.ProductOrder;

import java.util.List;

public class NorveTecStorage {
    private static final String TAG = NorveTecStorage.class.getName();
    
    private NorveTecDatabaseHelper mDbHelper = null;
    private Context mContext = null;
    
    public NorveTecStorage(Context context) {
        mContext = context;
        // The version is 1; raising it runs the helper's onUpgrade, which wipes the cache.
        mDbHelper = new NorveTecDatabaseHelper(mContext, "norvetec_storage", null, 1);
    }
    
    public void clearOldProductImages(List<Product> products) {
        StringBuilder sb = new StringBuilder();
        
        // Build the list of products to keep
        for (int i = 0; i < products.size(); i++) {
            // For example, ids 3, 7 and 9 give "3,7,9", used as product_id not in (3,7,9); the ids
            // are ints, so only digits, commas and minus signs reach the SQL.
            sb.append(products.get(i).id);
            
            if (i < products.size() - 1) {
                sb.append(",");
            }
        }
        
        // Remove any images with unknown product ids
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.delete("product_images", "product_id not in (" + sb.toString() + ")", null);
        db.close();
    }
    
    public boolean loadProductImage(Product product) {
        boolean success;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        
        Cursor cursor = db.query(
                "product_images",
                null,
                "product_id=?",
                new String[] { String.valueOf(product.id) },
                null,
                null,
                null,
                null);
        
        // With no row the product is left untouched and false is returned. product_id is the
        // primary key, so at most one row can match.
        if (cursor.getCount() == 0) {
            success = false;
        } else {
            cursor.moveToFirst();
            // Overwrites both the product's URL and its bytes with the cached values; the caller
            // compares URLs afterwards.
            product.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
            product.imageData = cursor.getBlob(cursor.getColumnIndex("image_data"));
            success = true;
        }
        
        cursor.close();
        db.close();
        
        return success;
    }
    
    public void addOrUpdateProductImage(Product product) {
        SQLiteDatabase db;
        ContentValues values;
        
        values = new ContentValues();
        db = mDbHelper.getWritableDatabase();
        
        values.put("product_id", product.id);
        values.put("image_url", product.imageUrl);
        values.put("image_data", product.imageData);
        
        // replace inserts a new row, or deletes and reinserts when a row with this product_id
        // already exists.
        db.replace("product_images", null, values);
        db.close();
    }
    
    public void saveProductOrder(ProductOrder productOrder) {
        SharedPreferences preferences = mContext.getSharedPreferences("product_order", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        
        // Only the shipping details are kept; the product, quantity and transaction id are not
        // stored.
        editor.putString("product_order.address", productOrder.shippingAddress);
        editor.putString("product_order.city", productOrder.shippingCity);
        editor.putString("product_order.country", productOrder.shippingCountry);
        editor.putString("product_order.email_address", productOrder.shippingEmail);
        editor.putString("product_order.full_name", productOrder.shippingName);
        editor.putString("product_order.phone_number", productOrder.shippingPhoneNumber);
        editor.putString("product_order.state", productOrder.shippingState);
        editor.putLong("product_order.postal_code", productOrder.shippingPostalCode);
        
        // commit writes synchronously before returning.
        editor.commit();
    }
    
    public ProductOrder loadProductOrder() {
        ProductOrder productOrder = new ProductOrder();
        SharedPreferences preferences = mContext.getSharedPreferences("product_order", Context.MODE_PRIVATE);
        
        // Keys that were never saved read back as null, and the postal code reads back as 0.
        productOrder.shippingAddress = preferences.getString("product_order.address", null);
        productOrder.shippingCity = preferences.getString("product_order.city", null);
        productOrder.shippingCountry = preferences.getString("product_order.country", null);
        productOrder.shippingEmail = preferences.getString("product_order.email_address", null);
        productOrder.shippingName = preferences.getString("product_order.full_name", null);
        productOrder.shippingPhoneNumber =
                preferences.getString("product_order.phone_number", null);
        productOrder.shippingState = preferences.getString("product_order.state", null);
        // The returned order has no product set and a quantity of 0, so setProduct must be called
        // before it is sent or printed.
        productOrder.shippingPostalCode = preferences.getLong("product_order.postal_code", 0);
        
        return productOrder;
    }
    
    public void setLoadedBefore(boolean loadedBefore) {
        SharedPreferences preferences = mContext.getSharedPreferences("misc", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        
        editor.putBoolean("misc.loaded_before", loadedBefore);
        editor.commit();
    }
    
    public boolean getLoadedBefore() {
        SharedPreferences preferences = mContext.getSharedPreferences("misc", Context.MODE_PRIVATE);
        
        // Returns false until setLoadedBefore(true) has been saved.
        return preferences.getBoolean("misc.loaded_before", false);
    }
}
