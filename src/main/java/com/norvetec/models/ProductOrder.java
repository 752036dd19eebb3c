package com.norvetec.models;

import com.google.a.a.b;

public class ProductOrder {
    @b(a = "product_id")
    private int mProductId;
    
    /**
     * transient keeps the Product object out of serialization; the order carries only mProductId.
     */
    private transient Product mProduct;
    public int quantity;

    @b(a = "transaction_id")
    public String transactionId;
    @b(a = "shipping_name")
    public String shippingName;
    @b(a = "shipping_email")
    public String shippingEmail;
    @b(a = "shipping_address")
    public String shippingAddress;
    @b(a = "shipping_city")
    public String shippingCity;
    @b(a = "shipping_state")
    public String shippingState;
    @b(a = "shipping_country")
    public String shippingCountry;
    @b(a = "shipping_postal_code")
    public long shippingPostalCode;
    @b(a = "shipping_phone_number")
    public String shippingPhoneNumber;

    @Override
    public String toString() {
        // setProduct must have been called first, since mProduct is dereferenced without a null
        // check.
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
        // Keeps mProductId in step with mProduct; product must not be null.
        mProduct = product;
        mProductId = product.id;
    }
}
