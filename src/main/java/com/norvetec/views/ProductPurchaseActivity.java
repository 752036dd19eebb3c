/*
 * Shows one product's price and image, collects shipping details in a form, checks them, and hands
 * payment to an external checkout activity. When payment succeeds, the order goes to the server on
 * a worker thread. The form's contents go through storage: prepareLayout loads them and every
 * onPause saves them. Analytics timed events cover three stages: time to first entry, focus time
 * per field, and time spent on billing details. onActivityResult sorts results by request code (1
 * for checkout, 2 for feedback), and the delegate, if set, is told when a purchase completes,
 * fails or is canceled.
 */
package com.norvetec.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spannable.Factory;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvetec.INorveTecDelegate;
import com.norvetec.R;
import com.norvetec.NorveTec;
import com.norvetec.NorveTecApplication;
import com.norvetec.models.Product;
import com.norvetec.models.ProductOrder;
import com.norvetec.services.Analytics;
import com.norvetec.services.NorveTecServer;
import com.norvetec.services.NorveTecStorage;
import com.zooz.android.lib.CheckoutActivity;

import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The activity itself is the text watcher and focus listener for all eight form fields, and the
 * click listener for the buy button only.
 */
public class ProductPurchaseActivity extends Activity implements TextWatcher, OnClickListener, OnFocusChangeListener {
	
	private NorveTecApplication mApplication;
	
	private NorveTecStorage mStorage;
	
	/**
	 * Read from the launching intent in onCreate; used for the price display, analytics ids and
	 * every order built from the form.
	 */
	Product mProduct;
	
	private String mTitle;
	
	private NorveTec mNorveTec;
	
	private NorveTecServer mServer;
	
	private Drawable mBackButtonBackground;
	
	private Drawable mBuyButtonBackground;
	
	private ImageView mProductImage;
	
	private TextView mProductTitle;
	
	private TextView mProductPrice;
	
	private TextView mProductPriceDiscount;
	
	private LinearLayout mFormLayout;
	
	private EditText mFullName;
	
	private EditText mPhoneNumber;
	
	private EditText mEmailAddress;
	
	private EditText mAddress;
	
	private EditText mCity;
	
	private EditText mState;
	
	private EditText mCountry;
	
	private EditText mPostalCode;
	
	private TextView mPurchaseLicense;
	
	private ImageView mLogo;
	
	private static final String TAG = ProductPurchaseActivity.class.getName();
	
	private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
			"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
			"\\@" +
			"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
			"(" +
			"\\." +
			"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
			")+");
	
	/**
	 * Checked in this order by verifyFormFields, so the first empty field in this order gets focus
	 * and the error.
	 */
	private EditText MANDATORY_PURCHASE_FIELDS[];
	
	/**
	 * All eight inputs; each gets this activity as its text watcher and focus listener.
	 */
	private EditText FORM_PURCHASE_FIELDS[];
	
	/**
	 * Shown after a successful checkout and dismissed by purchaseProduct once the server answers.
	 */
	ProgressDialog mLoadingDialog;
	
	private INorveTecDelegate mDelegate;
	
	/**
	 * One-shot flag, so the end of the TimeUntilDetailsEntered timer and the
	 * ShippingDetailsEntered event are logged once per activity instance.
	 */
	private boolean mShippingDetailsEntered;

	Resources mResources;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cleared on every creation, so a recreated activity can log the first-entry events again.
		mShippingDetailsEntered = false;
		mApplication = (NorveTecApplication)getApplication();
		mStorage = mApplication.getStorage();
		mServer = mApplication.getServer();
		mDelegate = mApplication.getDelegate();
		mNorveTec = mApplication.getNorveTec();
		mResources = getResources();
		overridePendingTransition(R.anim.store_enter_animation,
				R.anim.store_exit_animation);
		
		// The launching intent must carry a serializable Product under "Product". prepareLayout
		// reads mProduct, so this must happen before it.
		mProduct = (Product)getIntent().getExtras().getSerializable("Product");
		// The title and button drawables are read here because prepareTitleBar, called from
		// prepareLayout, needs them. The title must not be null, since its length is measured
		// there.
		mTitle = mNorveTec.getTitle();
		mBackButtonBackground = mNorveTec.getBackButtonBackgroundDrawable();
		mBuyButtonBackground = mNorveTec.getBuyButtonBackgroundDrawable();
		
		// Android only accepts window features requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		setContentView(R.layout.product_purchase_form);
		
		// Looks views up by id, so it must come after setContentView.
		prepareLayout();
		
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ApiKey", mServer.getApiKey());
		
		// The timer is ended by afterTextChanged on the first edit of a form field.
		Analytics.logTimedEvent("TimeUntilDetailsEntered", params);
	}
	
	@Override
	public void onPause() {
		// Saves on every pause, even when the form is empty, so the next onCreate restores the
		// form as it was left. A postal code that doesn't parse is stored as 0.
		mStorage.saveProductOrder(prepareOrderFromFormFields());
		super.onPause();
	}
	
	/**
	 * Copies a stored order into the fields. A postal code of 0 means none, so the field is
	 * cleared instead of showing "0".
	 */
	private void loadFormFieldsFromOrder(ProductOrder order) {
		mFullName.setText(order.shippingName);
		mPhoneNumber.setText(order.shippingPhoneNumber);
		mEmailAddress.setText(order.shippingEmail);
		mAddress.setText(order.shippingAddress);
		mCity.setText(order.shippingCity);
		mState.setText(order.shippingState);
		mCountry.setText(order.shippingCountry);
		if (order.shippingPostalCode != 0) {
			mPostalCode.setText(String.valueOf(order.shippingPostalCode));
		} else {
			mPostalCode.setText(null);
		}
	}
	
	/**
	 * Trims first, so a field holding only spaces becomes null and is left out of the analytics
	 * params by setOptionalKey.
	 */
	private String getTextOrNull(EditText editText) {
		String text = editText.getText().toString().trim();
		
		return text.length() == 0 ? null : text;
	}
	
	/**
	 * Builds a fresh order from the form on each call; the quantity is always 1.
	 */
	private ProductOrder prepareOrderFromFormFields() {
		ProductOrder order = new ProductOrder();
		order.quantity = 1;
		order.setProduct(mProduct);
		order.shippingName = getTextOrNull(mFullName);
		order.shippingPhoneNumber = getTextOrNull(mPhoneNumber);
		order.shippingEmail = getTextOrNull(mEmailAddress);
		order.shippingAddress = getTextOrNull(mAddress);
		order.shippingCity = getTextOrNull(mCity);
		order.shippingState = getTextOrNull(mState);
		order.shippingCountry = getTextOrNull(mCountry);
		try {
			// An empty or non-numeric field gives 0. A leading zero is lost: "02134" is stored as
			// 2134.
			order.shippingPostalCode = Long.parseLong(mPostalCode.getText().toString().trim());
		} catch (NumberFormatException nfe) {
			order.shippingPostalCode = 0;
		}
		
		return order;
	}
	
	/*
	 * Event handler & layout-related methods
	 */
	private void prepareLayout() {
		prepareTitleBar();
		
		mProductImage = (ImageView)findViewById(R.id.product_purchase_image);
		mProductTitle = (TextView)findViewById(R.id.product_purchase_title);
		mProductPrice = (TextView)findViewById(R.id.product_purchase_price);
		mProductPriceDiscount = (TextView)findViewById(R.id.product_purchase_price_discount);
		mFormLayout = (LinearLayout)findViewById(R.id.product_purchase_form_layout);
		mFullName = (EditText)findViewById(R.id.product_purchase_full_name);
		mPhoneNumber = (EditText)findViewById(R.id.product_purchase_phone_number);
		mEmailAddress = (EditText)findViewById(R.id.product_purchase_email_address);
		mAddress = (EditText)findViewById(R.id.product_purchase_address);
		mCity = (EditText)findViewById(R.id.product_purchase_city);
		mState = (EditText)findViewById(R.id.product_purchase_state);
		mCountry = (EditText)findViewById(R.id.product_purchase_country);
		mPostalCode = (EditText)findViewById(R.id.product_purchase_postal_code);
		mPurchaseLicense = (TextView)findViewById(R.id.product_purchase_license);
		mLogo = (ImageView)findViewById(R.id.product_purchase_logo);
		
		MANDATORY_PURCHASE_FIELDS = new EditText[] {
				mFullName, mEmailAddress, mAddress, mCity, mCountry
		};
		
		FORM_PURCHASE_FIELDS = new EditText[] {
				mFullName, mPhoneNumber, mEmailAddress,
				mAddress, mCity, mState, mCountry, mPostalCode
		};
		
		mProductTitle.setText(mProduct.title);
		// With a discount, the first view shows priceDiscount struck through and the second view
		// shows price. For example price 10 and priceDiscount 15 give a struck "$15.00" next to
		// "$10.00".
		if (mProduct.priceDiscount > 0) {
			mProductPrice.setPaintFlags(mProductPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			mProductPrice.setText(String.format("$%.2f", mProduct.priceDiscount));
			mProductPriceDiscount.setText(String.format("$%.2f", mProduct.price));
			mProductPriceDiscount.setVisibility(View.VISIBLE);
		} else {
			mProductPrice.setText(String.format("$%.2f", mProduct.price));
			// INVISIBLE rather than GONE, so the view keeps its space in the layout.
			mProductPriceDiscount.setVisibility(View.INVISIBLE);
		}
		
		// The image is decoded only when bytes are present; otherwise the layout's default image
		// stays.
		if (mProduct.imageData != null && mProduct.imageData.length > 0) {
			mProductImage.setImageBitmap(BitmapFactory.decodeByteArray(mProduct.imageData, 0, mProduct.imageData.length));
		}
		
		mProductImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWindowPopup(mProduct.imageUrl);
			}
		});
		
		// -1 means no custom colour was set, and the layout colour is kept.
		int customColor = mNorveTec.getProductTitleColor();
		if (customColor != -1) {
			mProductTitle.setTextColor(customColor);
		}
		customColor = mNorveTec.getProductPriceColor();
		if (customColor != -1) {
			mProductPrice.setTextColor(customColor);
		}
		
		// Load order from local storage (possibly previously saved shipping details)
		ProductOrder order = mStorage.loadProductOrder();
		// Restoring happens before the listeners are attached, so saved text doesn't fire
		// afterTextChanged or count as the user's first entry.
		loadFormFieldsFromOrder(order);
		
		for (int i = 0; i < FORM_PURCHASE_FIELDS.length; i++) {
			FORM_PURCHASE_FIELDS[i].addTextChangedListener(this);
			FORM_PURCHASE_FIELDS[i].setOnFocusChangeListener(this);
		}
		
		String licenseText = getString(R.string.purchase_license_text);
		// A Spannable is needed so parts of the license text can carry ClickableSpans.
		Spannable spans = Factory.getInstance().newSpannable(licenseText);
		// Add links
		setLink(spans, "Privacy Policy", new ClickableSpan() {
			@Override
			public void onClick(View v) {
				showWindowPopup("http://www.storefront.example/privacy");
			}
		});
		setLink(spans, "Terms of Use", new ClickableSpan() {
			@Override
			public void onClick(View v) {
				showWindowPopup("http://www.storefront.example/tos");
			}
		});
		mPurchaseLicense.setText(spans);
		// Without LinkMovementMethod, touches on the TextView never reach the ClickableSpans.
		mPurchaseLicense.setMovementMethod(LinkMovementMethod.getInstance());
		
		mLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWindowPopup("http://www.storefront.example");
			}
		});
	}
	
	/**
	 * Opens the URL in BrowserPopupDialog, passing it under the "url" extra.
	 */
	final void showWindowPopup(String url) {
		Intent intent = new Intent(this, BrowserPopupDialog.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}
	
	/**
	 * The span covers only the first occurrence of the label. EXCLUSIVE_EXCLUSIVE keeps text
	 * inserted at either edge out of the link.
	 */
	private void setLink(Spannable span, String label, ClickableSpan clickable) {
		int startIndex = span.toString().indexOf(label);
		span.setSpan(clickable, startIndex, startIndex + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	/**
	 * Sizes the back and buy buttons so they fit beside a centred title. Each button is 75% of the
	 * free space on one side, capped at 100dp. For example, a 480px screen with a 200px title
	 * leaves 140px per side, giving 105px; at density 1.5 the cap is 150px, so each button is
	 * 105px wide.
	 */
	private void prepareTitleBar() {
		TextView titleTextView = (TextView)findViewById(R.id.title_bar_title);
		Button backButton = (Button)findViewById(R.id.title_bar_back_button);
		Button buyButton = (Button)findViewById(R.id.title_bar_buy_button);
		
		titleTextView.setText(mTitle);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float screenWidth = metrics.widthPixels;
		float textWidth = titleTextView.getPaint().measureText(mTitle, 0, mTitle.length());
		float sideSpace = (screenWidth - textWidth) / 2.0f;
		int maxSideWidth = (int) (sideSpace * 0.75);
		int maxButtonWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                100,
                getResources().getDisplayMetrics());
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				Math.min(maxSideWidth, maxButtonWidth),
				LinearLayout.LayoutParams.FILL_PARENT);
		backButton.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(
				Math.min(maxSideWidth, maxButtonWidth),
				LinearLayout.LayoutParams.FILL_PARENT);
		// Pins the buy button to the right edge; the back button keeps the default left placement.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		buyButton.setLayoutParams(params);
		
		if (mBackButtonBackground != null) {
			backButton.setBackgroundDrawable(mBackButtonBackground);
		}
		if (mBuyButtonBackground != null) {
			buyButton.setBackgroundDrawable(mBuyButtonBackground);
		}
		
		buyButton.setVisibility(View.VISIBLE);
		// Set button click listeners
		buyButton.setOnClickListener(this);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Hashtable rejects null values, so absent fields are skipped rather than inserted. The boxed
	 * postal code is never null, so it is always sent, as 0 when the field is empty.
	 */
	private void setOptionalKey(Map<String, Object> map, String key, Object value) {
		if (value != null) {
			map.put(key, value);
		}
	}
	
	/**
	 * Only the buy button uses this listener. If validation fails, the offending field has already
	 * been focused and marked with an error.
	 */
	@Override
	public void onClick(View v) {
		if (verifyFormFields()) {
			// Report to analytics
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			params.put("ApiKey", mServer.getApiKey());
			params.put("ProductId", mProduct.id);
			
			ProductOrder order = prepareOrderFromFormFields();
			setOptionalKey(params, "ShippingName", order.shippingName);
			setOptionalKey(params, "ShippingPhoneNumber", order.shippingPhoneNumber);
			setOptionalKey(params, "ShippingEmail", order.shippingEmail);
			setOptionalKey(params, "ShippingAddress", order.shippingAddress);
			setOptionalKey(params, "ShippingCity", order.shippingCity);
			setOptionalKey(params, "ShippingState", order.shippingState);
			setOptionalKey(params, "ShippingCountry", order.shippingCountry);
			setOptionalKey(params, "ShippingPostalCode", order.shippingPostalCode);
			
			Analytics.logEvent("ProductBuyClicked", params);
			
			showZoozDialog(order);
		}
	}
	
	/**
	 * Starts the billing timer, which onActivityResult ends in both the success and the cancel
	 * branch.
	 */
	private void showZoozDialog(ProductOrder order) {
		Log.d(TAG, String.format("Showing Zooz dialog with api key '%s'", mServer.getZoozApiKey()));
		
		// Start timing how long the user takes to enter billing details
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ApiKey", mServer.getApiKey());
		Analytics.logTimedEvent("TimeUntilBillingDetailsEntered", params);
		
		Intent intent = new Intent(ProductPurchaseActivity.this, CheckoutActivity.class);
		intent.putExtra("com.zooz.android.lib.EXTRA_APP_KEY", mServer.getZoozApiKey());
        // The amount charged is the product's price field, sent as a double with the currency
        // fixed to USD.
        intent.putExtra("com.zooz.android.lib.EXTRA_PAY_AMOUNT", (double)order.getProduct().price);
        intent.putExtra("com.zooz.android.lib.IS_SANDBOX", mServer.isInSandboxMode());
		intent.putExtra("com.zooz.android.lib.EXTRA_CURRENCY_CODE", "USD");
        intent.putExtra("com.zooz.android.lib.IS_PAYPAL_ACCEPTED", true);
        intent.putExtra("com.zooz.android.lib.EMAIL_ADDRESS_ATTRIBUTE", order.shippingEmail);
        
		// Request code 1 sends the result to the checkout branch of onActivityResult.
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 2 is the feedback popup started after a plain cancel; code 1 is the checkout
		// started by showZoozDialog.
		if (requestCode == 2) {
			// Goodbye popup feedback dialog
			if (resultCode == RESULT_OK) {
				// Defaults to 0 when the popup returned no option.
				int selectedOption = data.getIntExtra("SelectedOption", 0);
				String freeTextFeedback = data.getStringExtra("FreeTextFeedback");
				Log.e(TAG, String.format("Feedback dialog: %d, %s", selectedOption, freeTextFeedback));
				
				Hashtable<String, Object> params = new Hashtable<String, Object>();
				params.put("ApiKey", mServer.getApiKey());
				params.put("ProductId", mProduct.id);
				params.put("FeedbackOption", selectedOption);
				params.put("FeedbackFreeText", freeTextFeedback);
				Analytics.logEvent("CancelFeedback", params);
			}
		} else if (requestCode == 1) {
			switch (resultCode) {
			case RESULT_OK:
				// The checkout's transaction id is attached to the order sent to the server,
				// linking the payment to the shipping details.
				String zoozTrxId = data.getStringExtra("com.tactus.android.lib.ZOOZ_TRX_ID");
				Log.d(TAG, String.format("Zooz dialog return is successful. Transaction ID: %s.", zoozTrxId));
				
				// Report successful transaction
				Hashtable<String, Object> params = new Hashtable<String, Object>();
				params.put("ApiKey", mServer.getApiKey());
				params.put("ProductId", mProduct.id);
				Analytics.logEvent("ProductBuyCompleted", params);
				
				// Display a loading dialog
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLoadingDialog = ProgressDialog.show(ProductPurchaseActivity.this, "",
								mResources.getString(R.string.completing_purchase));
					}
				});
				
				// Stop the timer for entering billing details
				Analytics.endTimedEvent("TimeUntilBillingDetailsEntered");
				
				// Take the user's shipping details so the seller
				// knows where to send the product
				final ProductOrder order = prepareOrderFromFormFields();
				order.transactionId = zoozTrxId;
				Runnable thread = new Runnable() {
					@Override
					public void run() {
						purchaseProduct(order);						
					}
				};
				// orderProduct is a blocking call, so it runs off the main thread.
				new Thread(thread).start();
				
				break;
			case RESULT_CANCELED:
				
				Analytics.endTimedEvent("TimeUntilBillingDetailsEntered");
				
				// Result data with error extras means the checkout failed. No data means the user
				// backed out, which opens the feedback popup with request code 2.
				if (data != null) {
					int errorCode = data.getIntExtra("com.tactus.android.lib.ZOOZ_ERROR_CODE", 0);
					String errorMessage = data.getStringExtra("com.tactus.android.lib.ZOOZ_ERROR_MSG");
					Log.e(TAG, String.format("Zooz dialog error; Error code: %d; Message: %s", errorCode, errorMessage));
					
					// Report failed purchase
					params = new Hashtable<String, Object>();
					params.put("ApiKey", mServer.getApiKey());
					params.put("ProductId", mProduct.id);
					params.put("ErrorCode", errorCode);
					params.put("ErrorMessage", errorMessage);
					Analytics.logEvent("ProductBuyFailed", params);
					
					if (mDelegate != null) {
						mDelegate.purchaseFailed(mProduct, errorCode, errorMessage);
					}
				} else {
					// Ask the user for feedback on why the purchase was canceled
					Intent intent = new Intent(this, FeedbackPopupDialog.class);
					startActivityForResult(intent, 2);
					
					// Report canceled purchase
					params = new Hashtable<String, Object>();
					params.put("ApiKey", mServer.getApiKey());
					params.put("ProductId", mProduct.id);
					Analytics.logEvent("ProductBuyCanceled", params);
					
					if (mDelegate != null) {
						mDelegate.purchaseCanceled();
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * Runs on the worker thread. The result is taken before runOnUiThread posts the dialog work,
	 * and the delegate is then called from this worker thread, not the main thread. On failure the
	 * activity stays open and a toast is shown; the delegate gets error code 1001.
	 */
	final void purchaseProduct(final ProductOrder order) {
		final boolean orderProduct = mServer.orderProduct(order);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				if (orderProduct) {
					// Show success message popup and close activity
					new AlertDialog.Builder(ProductPurchaseActivity.this)
						.setMessage(mResources.getString(R.string.purchase_complete_successfully))
						.setPositiveButton(mResources.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
				} else {
					// Show error message
					Toast.makeText(
							ProductPurchaseActivity.this, 
							mResources.getString(R.string.failed_completing_purchase), 
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
		if (mDelegate != null) {
			if (orderProduct) {
				mDelegate.purchaseComplete(mProduct);
			} else {
				mDelegate.purchaseFailed(mProduct,
						1001, "NorveTec Server Error");
			}
		}
	}
	
	/*
	 * Form validation
	 */
	private boolean verifyFormFields() {
		// Stops at the first failure, in this order: mandatory fields, email format, postal code.
		// Only that field gets focus and an error.
		for (int i = 0; i < MANDATORY_PURCHASE_FIELDS.length; i++) {
			if (!verifyMandatoryFormField(MANDATORY_PURCHASE_FIELDS[i])) {
				return false;
			}
		}
		
		// Not trimmed, so surrounding spaces make the email fail the pattern even though the
		// mandatory check trims.
		String emailAddress = mEmailAddress.getText().toString();
		
		if (!verifyEmailAddress(emailAddress)) {
			setFormFieldError(
					mEmailAddress, 
					mResources.getString(R.string.error_invalid_email));
			return false;
		}
		
		// The postal code is optional, but if present it must parse as a long. For example
		// "12-345" is rejected.
		String postalCode = mPostalCode.getText().toString().trim();
		if (postalCode.length() > 0) {
			try {
				Long.parseLong(postalCode);
			} catch (NumberFormatException nfe) {
				setFormFieldError(mPostalCode, mResources.getString(R.string.error_invalid_postal_code));
				return false;
			}
		}
		
		return true;
	}
	
	private boolean verifyEmailAddress(String emailAddress) {
		return EMAIL_ADDRESS_PATTERN.matcher(emailAddress).matches();
	}
	
	/**
	 * A value of only spaces counts as empty.
	 */
	private boolean verifyMandatoryFormField(EditText editText) {
		String value = editText.getText().toString().trim();
		
		if (value.length() > 0) {
			return true;
		}
		
		setFormFieldError(editText, mResources.getString(R.string.error_mandatory_field));
		
		return false;
	}
	
	/**
	 * Focus is requested first, so the error is shown on the field the user is now looking at.
	 */
	private void setFormFieldError(EditText fieldView, String error) {
		fieldView.requestFocus();
		fieldView.setError(error);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	/**
	 * The watcher is shared by all fields and the Editable doesn't say which one changed, so the
	 * focused view inside the form is taken as the edited field. If focus is outside the form,
	 * nothing happens.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Clear error (if exists) from currently focused view when text is changed
		EditText focusedEditText = (EditText)mFormLayout.findFocus();
		if (focusedEditText != null) {
			focusedEditText.setError(null);
			// After shipping details has been entered, record one-time event
			if (!mShippingDetailsEntered) {
				mShippingDetailsEntered = true;
				
				Analytics.endTimedEvent("TimeUntilDetailsEntered");
				
				Hashtable<String, Object> params = new Hashtable<String, Object>();
				params.put("ApiKey", mServer.getApiKey());
				params.put("ProductId", mProduct.id);
				
				Analytics.logEvent("ShippingDetailsEntered", params);
			}
		}
	}

	/**
	 * Gaining focus starts a timed event named for the field; losing it ends the same event, so
	 * each stretch of focus is measured on its own.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			params.put("ApiKey", mServer.getApiKey());
			Analytics.logTimedEvent(textFieldToEventName((EditText)v), params);
		} else {
			Analytics.endTimedEvent(textFieldToEventName((EditText)v));
		}
	}

	/**
	 * Matches by identity against the eight form fields; any other view gives null.
	 */
	private String textFieldToEventName(EditText v) {
		return v == mFullName ? "TimeForShippingName" :
			v == mPhoneNumber ? "TimeForShippingPhoneNumber" :
			v == mEmailAddress ? "TimeForShippingEmail" :
			v == mAddress ? "TimeForShippingAddress" :
			v == mCity ? "TimeForShippinCity" :
			v == mState ? "TimeForShippingState" :
			v == mCountry ? "TimeForShippingCountry" :
			v == mPostalCode ? "TimeForShippingPostalCode" : null;
	}
	
}
