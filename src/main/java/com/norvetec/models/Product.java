/*
 * Holds one catalog item decoded by Gson from the products reply, with snake_case JSON keys mapped
 * by annotation. imageData never comes from the JSON; it is filled from the image cache or by a
 * download.
 */
package com.norvetec.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Product implements Serializable {
    public int id;
    public String title;
    public float price;
    @SerializedName("price_discount")
    public float priceDiscount;
    @SerializedName("image_url")
    public String imageUrl;
    
    /**
     * Filled by NorveTecStorage.loadProductImage or by a download in loadProductImages.
     */
    public byte[] imageData;

    @Override
    public String toString() {
        return String.format("<Product (%d): title: %s; price: %f (%f); imageUrl: %s; imageData: %d bytes>",
                id,
                title,
                price,
                priceDiscount,
                imageUrl,
                imageData != null? imageData.length: 0);
    }
}
