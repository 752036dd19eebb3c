/*
 * Order sent to the buy command. Gson serializes quantity, the transaction id and the shipping
 * fields under snake_case keys, while the Product object itself stays local.
 */
package com.norvetec.models;

import com.google.gson.annotations.SerializedName;

public class ProductOrder {
    /**
     * Set only through setProduct. It is the only product data the server receives, because
     * mProduct is transient and Gson skips it.
     */
    @SerializedName("product_id")
    private int mProductId;
    
    private transient Product mProduct;
    public int quantity;

    @SerializedName("transaction_id")
    public String transactionId;
    @SerializedName("shipping_name")
    public String shippingName;
    @SerializedName("shipping_email")
    public String shippingEmail;
    @SerializedName("shipping_address")
    public String shippingAddress;
    @SerializedName("shipping_city")
    public String shippingCity;
    @SerializedName("shipping_state")
    public String shippingState;
    @SerializedName("shipping_country")
    public String shippingCountry;
    @SerializedName("shipping_postal_code")
    public long shippingPostalCode;
    @SerializedName("shipping_phone_number")
    public String shippingPhoneNumber;

    @Override
    public String toString() {
        // Dereferences mProduct, so setProduct must have been called first.
        return String.format(
                "<ProductOrder: Product: %s; quantity: %d; transactionId: %s; shippingEmail: %s>",
                mProduct.toString(),
                quantity,
                transactionId,
                shippingEmail);
    }

    /**
     * Get the product being ordered.
     * @return the product being ordered.
     */
    public Product getProduct() {
        return mProduct;
    }

    /**
     * Sets the product being ordered.
     * @param product The product being ordered.
     */
    public void setProduct(Product product) {
        mProduct = product;
        // Copies the id so the serialized product_id matches the product; a null product throws
        // here.
        mProductId = product.id;
    }
}
