package com.norvetec;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.norvetec.models.Product;
import com.norvetec.services.Analytics;
import com.norvetec.services.NorveTecServer;
import com.norvetec.services.NorveTecStorage;
import com.norvetec.views.ProductListActivity;
import com.norvetec.views.ProductPurchaseActivity;

import java.util.Hashtable;
import java.util.Map;

/**
 * Represents the entry point to the store API.
 * Use this class to show your store's UI
 */
public class NorveTec {

	/** For logging purposes */
	static final String TAG = NorveTec.class.getName();

	/** The application object holding the global instances */
	private NorveTecApplication mApplication;

	/** The API interface to work with server data */
	private NorveTecServer mServer;

	/** Local storage of the store's state */
	private NorveTecStorage mStorage;

	/** Holds the title for the shop screen */
	private String mShopTitle = "Title";

	/** Holds the back button background */
	private Drawable mBackButtonBackground = null;

	/** Holds the buy button background */
	private Drawable mBuyButtonBackground = null;

	/** Holds the title color of the products */
	private int mProductTitleColor = Color.WHITE;

	/** Holds the price color of the products */
	private int mProductPriceColor = Color.WHITE;

	/** Holds the top activity for displaying dialogs over it */
	Activity mParentActivity;

	/** Used for loading resources from UI thread */
	Resources mResources;

	/** Used during first load */
	ProgressDialog mLoadingDialog;

	/** True if currently loading products from server */
	private boolean mCurrentlyLoadingProducts;

	/**Creates the instance of NorveTec using api key and application object
	 *
	 * @param apiKey The key assigned to this application
	 * @param application The Application instance (holds global objects)
	 */
	public NorveTec(String apiKey, NorveTecApplication application) {
		// mServer and mStorage come from the application. setApiKey must already have run, and
		// onCreate must have created the storage; init covers the first.
		Analytics.startAnalytics(application.getBaseContext(), apiKey);
		mApplication = application;
		mServer = mApplication.getServer();
		mStorage = mApplication.getStorage();

		// Start loading all products from server
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// Loading starts at construction on a background thread, so products may be ready
				// before showShop is called.
				loadProducts();
			}
		}).start();

		Hashtable<String, Object> eventPutParams = new Hashtable<String, Object>();
		eventPutParams.put("ApiKey", mServer.getApiKey());

		// Logs a StoreLoaded event
		if (mStorage.getLoadedBefore() == false) {
			// The flag lives in storage, so StoreLoadedFirstTime is logged only while storage
			// reports no earlier load.
			Analytics.logEvent("StoreLoadedFirstTime", eventPutParams);
			mStorage.setLoadedBefore(true);
		} else {
			Analytics.logEvent("StoreLoaded", eventPutParams);
		}
	}

	/** Should be called from application.onCreate
	 *
	 *  @param apiKey The key assigned to this application
	 *  @param application The Application object
	 */
	public static void init(String apiKey,
			Application application) {

		// Throws ClassCastException unless the application extends NorveTecApplication. setApiKey
		// comes first because the constructor reads the server it creates.
		NorveTecApplication norveTecApplication = (NorveTecApplication) application;
		norveTecApplication.setApiKey(apiKey);
		norveTecApplication.setNorveTec(new NorveTec(apiKey, norveTecApplication));
	}

	/** Called from your Activity to shop for products
	 *
	 *  @param activity The top activity for displaying over it
	 *  @param delegate The delegate for handling user actions (say on successful transaction)
	 *  @return NorveTec instance for displaying the shop
	 */
	public static NorveTec getInstance(Activity activity, INorveTecDelegate delegate)
	{
		// init must have run, otherwise getNorveTec returns null and setParentActivity fails. The
		// delegate and parent activity are replaced on every call, so the latest caller wins.
		NorveTecApplication application = (NorveTecApplication) activity.getApplication();
		application.setDelegate(delegate);
		NorveTec api = application.getNorveTec();
		api.setParentActivity(activity);
		return api;
	}

	/**
	 * @return The product title color
	 */
	public int getProductTitleColor() {
		return mProductTitleColor;
	}

	/**
	 * @return The product price color
	 */
	public int getProductPriceColor() {
		return mProductPriceColor;
	}

	/**
	 * @return The buy button background drawable
	 */
	public Drawable getBuyButtonBackgroundDrawable() {
		return mBuyButtonBackground;
	}

	/**
	 * @return The back button background drawable
	 */
	public Drawable getBackButtonBackgroundDrawable() {
		return mBackButtonBackground;
	}

	/**
	 * @param title The title to show for the shop
	 */
	public void setTitle(String title) {
		mShopTitle = title;
	}

	/**
	 * @return The title to show for the shop
	 */
	public String getTitle() {
		return mShopTitle;
	}

	/**
	 * Use this method to set the parent activity - it will be used as a parent for all shop activities,
	 * and for showing ProgressDialog over it
	 *
	 * @param parentActivity The parent activity currently displayed
	 */
	public void setParentActivity(Activity parentActivity) {
		mParentActivity = parentActivity;
		this.mResources = mParentActivity.getResources();
	}

	/**
	 * Load products from server on the calling thread. If the loading dialog is showing,
	 * dismisses it and then shows the shop, or an error message if loading failed.
	 */
	final void loadProducts() {
		// While this is true, showShop does not start a second load.
		mCurrentlyLoadingProducts = true;
		boolean downloadSuccess = mServer.updateProductList();
		mCurrentlyLoadingProducts = false;

		// A finished load shows something only when showShop is waiting with its dialog; otherwise
		// the products are kept for the next showShop. A load with no products counts as failed,
		// since showShop would only wait for another load.
		if (mLoadingDialog != null && mLoadingDialog.isShowing() && mParentActivity != null) {
			mLoadingDialog.dismiss();
			if (downloadSuccess == false || mServer.getProducts() == null || mServer.getProducts().size() == 0)
			{
				mParentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mParentActivity, mResources.getString(R.string.failed_loading_shop), Toast.LENGTH_LONG).show();
					}
				});
			}
			else
			{
				showShop();
			}
		}
	}

	/**
	 * Shows the shop to user.
	 * If shop data already loaded, will display the products immediately
	 * If shop data not loaded, will show a loading screen and wait for the data
	 * to be loaded from server, then display it
	 * If there was an error retrieving the data, will show an error message
	 */
	public void showShop() {

		// Checking if we have products in store
		if (mCurrentlyLoadingProducts || (mCurrentlyLoadingProducts == false && (mServer.getProducts() == null || mServer.getProducts().size() == 0)))
		{
			// Loading path: taken while a load runs, or when the product list is null or empty.
			mParentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mLoadingDialog = ProgressDialog.show(mParentActivity, "", mResources.getString(R.string.loading_shop));
					} catch (Exception e) {
						// Failure is only logged; mLoadingDialog then keeps its earlier value.
						Log.e(TAG, String.format("Error while showing loading dialog: %s", e.toString()));
					}
				}
			});

			// If 5 seconds passed, change dialog message
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run() {
					// The message changes only if the dialog is still up after 5000 ms.
					if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
						mLoadingDialog.setMessage(mResources.getString(R.string.still_loading_shop));
					}
				}
			}, 5000);

			// Retry downloading shop
			if (mCurrentlyLoadingProducts == false) {
				// Retries only when no load is running; a running load dismisses this dialog
				// itself when it finishes.
				new Thread(new Runnable() {
					@Override
					public void run()
					{
						loadProducts();
					}
				}).start();
			}
		}
		else // We have products in store
		{
			// Logs a StoreShown event
			Map<String, Object> eventPutParams = new Hashtable<String, Object>();
			eventPutParams.put("ApiKey", mServer.getApiKey());
			Analytics.logEvent("StoreShown", eventPutParams);

			// Checking how many products we have
			if (mServer.getProducts().size() > 1) {
				// mParentActivity must have been set through getInstance or setParentActivity
				// before showShop.
				Intent intent = new Intent(mParentActivity.getBaseContext(), ProductListActivity.class);
				mParentActivity.startActivity(intent);
			}
			else
			{
				// If there is only one product, do not show a list - just show the purchase form
				Intent intent = new Intent(mParentActivity.getBaseContext(), ProductPurchaseActivity.class);
				// The list is non-empty here, so this is the single product; the list screen is
				// skipped.
				intent.putExtra("Product", (Product) mServer.getProducts().toArray()[0]);
				mParentActivity.startActivity(intent);
			}
		}
	}
}
