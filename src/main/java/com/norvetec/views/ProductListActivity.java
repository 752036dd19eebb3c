/*
 * Lists the shop's products through an ArrayAdapter over a copy of the server's product list, and
 * opens the purchase screen for the product tapped. The NorveTec object taken from the application
 * supplies the title, the back button drawable and the text colours. The adapter reads those
 * colours again for every row it fills.
 */
package com.norvetec.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvetec.NorveTec;
import com.norvetec.NorveTecApplication;
import com.norvetec.R;
import com.norvetec.models.Product;

import java.util.ArrayList;

/**
 * The shop screen when the store has more than one product: each row shows the product's image,
 * title and prices, and a tap opens ProductPurchaseActivity for it.
 */
public class ProductListActivity extends Activity implements OnItemClickListener {
	
	/**
	 * Set in onCreate from the application, and read by the adapter for the row colours.
	 */
	private NorveTec mNorveTec;
	
	private ListView mProductList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NorveTecApplication application = (NorveTecApplication)getApplication();
		mNorveTec = application.getNorveTec();
		// Sets the enter and exit animations used when arriving at this screen.
		overridePendingTransition(R.anim.store_enter_animation,
				R.anim.store_exit_animation);
		
		// This has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_list);
		
		((TextView)findViewById(R.id.title_bar_title)).setText(mNorveTec.getTitle());
		Button backButton = (Button)findViewById(R.id.title_bar_back_button);
		// Without a configured drawable, the layout's own background stays.
		if (mNorveTec.getBackButtonBackgroundDrawable() != null) {
			backButton.setBackgroundDrawable(mNorveTec.getBackButtonBackgroundDrawable());
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mProductList = (ListView)findViewById(R.id.product_list);
		// The adapter gets its own ArrayList, so changes made through the adapter do not reach the
		// server's collection.
		mProductList.setAdapter(new ProductAdapter(new ArrayList<Product>(application.getServer().getProducts())));
		mProductList.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ProductPurchaseActivity.class);
		// getItemAtPosition returns the adapter's Product for the tapped row, which is sent under
		// the key "Product".
		intent.putExtra("Product", (Product)parent.getItemAtPosition(position));
		startActivity(intent);
	}
	
	/**
	 * Fills product_list_item rows the way ProductPurchaseActivity fills its header: with a
	 * discount the old price (priceDiscount) is struck through beside the price.
	 */
	private class ProductAdapter extends ArrayAdapter<Product> {
		
		ProductAdapter(ArrayList<Product> products) {
			super(ProductListActivity.this, R.layout.product_list_item, products);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is refilled, so every view below is set on both branches.
			View row = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.product_list_item, parent, false);
			Product product = getItem(position);
			ImageView image = (ImageView)row.findViewById(R.id.product_list_item_image);
			TextView title = (TextView)row.findViewById(R.id.product_list_item_title);
			TextView price = (TextView)row.findViewById(R.id.product_list_item_price);
			TextView priceDiscount = (TextView)row.findViewById(R.id.product_list_item_price_discount);
			
			title.setText(product.title);
			// With price 4.99 and priceDiscount 2.99, the price view shows a struck "$2.99" and
			// "$4.99" appears beside it; with priceDiscount 0, only "$4.99" shows.
			if (product.priceDiscount > 0) {
				price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				price.setText(String.format("$%.2f", product.priceDiscount));
				priceDiscount.setText(String.format("$%.2f", product.price));
				priceDiscount.setVisibility(View.VISIBLE);
			} else {
				// The strike flag is cleared because a recycled row may still carry it from a
				// discounted product.
				price.setPaintFlags(price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				price.setText(String.format("$%.2f", product.price));
				// INVISIBLE keeps the view's space, so the rows stay aligned.
				priceDiscount.setVisibility(View.INVISIBLE);
			}
			
			// The bitmap is decoded on every getView call; a missing or empty array clears any
			// image left on a recycled row.
			if (product.imageData != null && product.imageData.length > 0) {
				image.setImageBitmap(BitmapFactory.decodeByteArray(product.imageData, 0, product.imageData.length));
			} else {
				image.setImageDrawable(null);
			}
			
			// -1 counts as no colour chosen, and the layout's own colour is kept.
			if (mNorveTec.getProductTitleColor() != -1) {
				title.setTextColor(mNorveTec.getProductTitleColor());
			}
			if (mNorveTec.getProductPriceColor() != -1) {
				price.setTextColor(mNorveTec.getProductPriceColor());
			}
			
			return row;
		}
	}
}
