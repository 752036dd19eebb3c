/*
 * Runs the shop end to end under Robolectric against a shop server running in this JVM. Each test
 * opens the car locator activity, waits until the app's startup load has cached both product
 * images and logged its first-load event, then records how far the server's event list reaches so
 * later checks see only newer events. Tests click from the Accessories button through the product
 * list, the purchase form and checkout, building each started intent into a new activity and
 * handing results back with receiveResult. Work on background threads is awaited by polling while
 * idling the main looper. The server lives for the whole class and its table is reset after every
 * test.
 */
package com.norvetec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.carlocator.CarLocatorActivity;
import com.norvetec.models.Product;
import com.norvetec.server.ShopServer;
import com.norvetec.services.Analytics;
import com.norvetec.views.BrowserPopupDialog;
import com.norvetec.views.FeedbackPopupDialog;
import com.norvetec.views.ProductListActivity;
import com.norvetec.views.ProductPurchaseActivity;
import com.zooz.android.lib.CheckoutActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shop, as the app's NorveTec.init and the car locator's Accessories button join it, against the
 * shop server stand-in. The stand-in runs in this JVM on the JDK's TLS, which cannot start while
 * Conscrypt is installed.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShopTest {
	/**
	 * The form's input fields in the order fill writes them: values[i] goes to FIELDS[i], so three
	 * values set name, phone and email and leave the other five as they were; more than eight
	 * values would run past this array.
	 */
	static final int[] FIELDS = { R.id.product_purchase_full_name, R.id.product_purchase_phone_number,
			R.id.product_purchase_email_address, R.id.product_purchase_address, R.id.product_purchase_city,
			R.id.product_purchase_state, R.id.product_purchase_country, R.id.product_purchase_postal_code };
	/**
	 * Shared by every test; started once in startServer and stopped in stopServer.
	 */
	static ShopServer shop;
	/**
	 * Counts setUp calls, because each test gets a new application whose startup logs
	 * StoreLoadedFirstTime again; setUp counts that event from index 0, so on the third test at
	 * least three must exist.
	 */
	static int apps;
	/**
	 * The earlier value of norvetec.server, or null when it was unset, so stopServer can put it
	 * back.
	 */
	static String setting;
	NorveTecApplication app;
	Activity parent;
	/**
	 * Size of shop.events once setUp is done; count and event start here, so events from startup
	 * or from earlier tests never satisfy a later check.
	 */
	int mark;

	@BeforeClass
	public static void startServer() throws Exception {
		shop = ShopServer.start(0);
		// Set before the first setUp builds an application, and System.setProperty returns the
		// value it replaces, which is kept in setting.
		setting = System.setProperty("norvetec.server", shop.address());
		shop.trust();
	}

	@AfterClass
	public static void stopServer() {
		shop.stop();
		// These two are cleared outright, unlike norvetec.server, which is put back to its earlier
		// value below.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		// Null means the property did not exist before startServer, so it is removed rather than
		// set.
		if (setting == null) {
			System.clearProperty("norvetec.server");
		} else {
			System.setProperty("norvetec.server", setting);
		}
	}

	@Before
	public void setUp() {
		app = (NorveTecApplication) RuntimeEnvironment.getApplication();
		// setupActivity runs create, start and resume, so the Accessories button that
		// accessories() clicks exists and is attached.
		parent = Robolectric.setupActivity(CarLocatorActivity.class);
		// The app's NorveTec.init loaded the store: images cached, StoreLoadedFirstTime logged once.
		apps++;
		// mark is not set yet, so the first-load events are counted from index 0 of the whole run.
		await(() -> cached(1) && cached(2) && count("StoreLoadedFirstTime", 0) >= apps);
		mark = shop.events.size();
	}

	@After
	public void resetTable() {
		// JUnit runs this after every test, whether it passed or failed.
		shop.reset();
	}

	void accessories() {
		parent.findViewById(MessageCodes.accessoriesButton).performClick();
	}

	@Test
	public void accessoriesLoadTheShopWithProgressThenListProducts() {
		// The shop had nothing to sell when it loaded: the button loads again behind a progress dialog.
		shop.products.clear();
		app.getNorveTec().loadProducts();
		// Reset only after loadProducts has stored the empty result, so the app still has nothing
		// to sell while the load the button starts is able to succeed.
		shop.reset();
		accessories();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Checked right after the click, before anything idles the main looper, so the reload has
		// not finished yet.
		assertTrue(progress.isShowing());
		assertEquals(ProductListActivity.class.getName(), started(parent).getComponent().getClassName());
		// started() idled the looper until the list was started, by which time the progress dialog
		// has been dismissed.
		assertFalse(progress.isShowing());
		event("StoreShown");
		// A later start of the shop is no longer its first
		NorveTec.init(ShopServer.API_KEY, app);
		event("StoreLoaded");
		assertEquals(0, count("StoreLoadedFirstTime", mark));
	}

	@Test
	public void failedLoadSaysSo() {
		// A load with nothing to sell fails as well.
		shop.products.clear();
		app.getNorveTec().loadProducts();
		accessories();
		// No reset this time, so the load the button starts finds no products and ends in the
		// toast.
		await(() -> "The shop could not be loaded".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Clears the first toast so the await below cannot pass on it.
		ShadowToast.reset();
		NorveTec.init("unknown-key", app);
		parent = Robolectric.setupActivity(CarLocatorActivity.class);
		accessories();
		await(() -> "The shop could not be loaded".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void listShowsProductsAndOpensTheFormOfTheTappedOne() {
		accessories();
		ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, started(parent)).setup().get();
		ListView view = list.findViewById(R.id.product_list);
		// getView with a null convertView builds a fresh row for position 0, the first product.
		View row = view.getAdapter().getView(0, null, view);
		assertEquals("Windshield mount", text(row, R.id.product_list_item_title));
		TextView old = row.findViewById(R.id.product_list_item_price);
		assertEquals("$29.90", old.getText().toString());
		// The first product has a discount, so its old price is shown struck through and the
		// discounted one beside it.
		assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("$19.90", text(row, R.id.product_list_item_price_discount));
		assertNotNull(((android.widget.ImageView) row.findViewById(R.id.product_list_item_image)).getDrawable());
		assertEquals("$9.50", text(view.getAdapter().getView(1, null, view), R.id.product_list_item_price));
		view.performItemClick(row, 0, 0);
		// getNextStartedActivity removes the intent it returns, so this reads the form started by
		// the item click.
		assertEquals(1, ((Product) shadowOf(list).getNextStartedActivity().getSerializableExtra("Product")).id);

		// The int overload removes the second product by index; with a single product left, the
		// button opens the purchase form directly instead of the list.
		shop.products.remove(1);
		app.getNorveTec().loadProducts();
		accessories();
		Intent form = started(parent);
		assertEquals(ProductPurchaseActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(1, ((Product) form.getSerializableExtra("Product")).id);
	}

	@Test
	public void formRestoresDetailsOpensPagesAndBuys() {
		ActivityController<ProductPurchaseActivity> first = form();
		fill(first.get(), "Dana Cole", "", "dana@example.com", "1 Main St", "Springfield", "", "USA", "12345");
		// Pausing saves the details; the controller is then destroyed so the next form has to
		// restore them.
		first.pause().stop().destroy();
		ProductPurchaseActivity form = form().get();
		assertEquals("Dana Cole", text(form, R.id.product_purchase_full_name));
		assertEquals("12345", text(form, R.id.product_purchase_postal_code));

		TextView license = form.findViewById(R.id.product_purchase_license);
		ClickableSpan[] links = ((Spanned) license.getText()).getSpans(0, license.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		for (ClickableSpan span : links) {
			span.onClick(license);
			// Each onClick starts one page, and getNextStartedActivity consumes it, so each pass
			// sees its own intent.
			assertTrue(shadowOf(form).getNextStartedActivity().getStringExtra("url").matches(".*/(tos|privacy)"));
		}
		form.findViewById(R.id.product_purchase_logo).performClick();
		Intent page = shadowOf(form).getNextStartedActivity();
		BrowserPopupDialog popup = Robolectric.buildActivity(BrowserPopupDialog.class, page).setup().get();
		assertEquals("http://www.storefront.example",
				shadowOf((WebView) popup.findViewById(R.id.browser_popup_web_view)).getLastLoadedUrl());
		popup.findViewById(R.id.browser_popup_close_button).performClick();
		assertTrue(popup.isFinishing());

		Intent pay = buy(form);
		assertEquals(ShopServer.CHECKOUT_KEY, pay.getStringExtra("com.zooz.android.lib.EXTRA_APP_KEY"));
		// 19.9 is the first product's discounted price ($19.90), not the $29.90 it was listed at.
		assertEquals(19.9, pay.getDoubleExtra("com.zooz.android.lib.EXTRA_PAY_AMOUNT", 0), 0.001);
	}

	@Test
	public void unpaidCheckoutAsksWhyOrReportsTheError() {
		ProductPurchaseActivity form = filledForm();
		// paidTransactionIdForTests is unset, so CheckoutActivity answers RESULT_CANCELED, and the
		// form asks why.
		checkout(form, buy(form));
		Intent ask = shadowOf(form).getNextStartedActivity();
		assertEquals(FeedbackPopupDialog.class.getName(), ask.getComponent().getClassName());
		event("ProductBuyCanceled");
		FeedbackPopupDialog feedback = Robolectric.buildActivity(FeedbackPopupDialog.class, ask).setup().get();
		feedback.findViewById(R.id.feedback_option_2).performClick();
		((EditText) feedback.findViewById(R.id.feedback_free_text)).setText("later");
		feedback.findViewById(R.id.feedback_send_button).performClick();
		// The dialog's result goes back to the form as if the dialog had finished over it.
		shadowOf(form).receiveResult(ask, shadowOf(feedback).getResultCode(), shadowOf(feedback).getResultIntent());
		JsonObject why = event("CancelFeedback").getAsJsonObject("arguments");
		assertEquals(2, why.get("FeedbackOption").getAsInt());
		assertEquals("later", why.get("FeedbackFreeText").getAsString());

		// Sent straight to the form without running CheckoutActivity, to give a failure with error
		// code 7 and a message.
		shadowOf(form).receiveResult(buy(form), Activity.RESULT_CANCELED, new Intent()
				.putExtra("com.tactus.android.lib.ZOOZ_ERROR_CODE", 7).putExtra("com.tactus.android.lib.ZOOZ_ERROR_MSG", "Declined"));
		assertEquals(7, event("ProductBuyFailed").getAsJsonObject("arguments").get("ErrorCode").getAsInt());
	}

	@Test
	public void paidCheckoutSendsTheOrder() {
		ProductPurchaseActivity form = filledForm();
		// Consumed and cleared by the next checkout only.
		CheckoutActivity.paidTransactionIdForTests = "trx-1";
		checkout(form, buy(form));
		await(() -> !shop.orders.isEmpty());
		// The most recent order, since orders from earlier tests may still be in the list.
		JsonObject order = shop.orders.get(shop.orders.size() - 1);
		assertEquals("trx-1", order.get("transaction_id").getAsString());
		assertEquals("dana@example.com", order.get("shipping_email").getAsString());
		await(() -> "Thank you! Your order is complete.".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message)));

		// The form still sells product 1, which the server no longer has, so this second order
		// ends in the failure toast.
		shop.products.remove(0);
		// Set again because the first checkout cleared it.
		CheckoutActivity.paidTransactionIdForTests = "trx-2";
		checkout(form, buy(form));
		await(() -> "The purchase could not be completed".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void eventsReachTheServerWithArgumentsAndDurations() throws Exception {
		ProductPurchaseActivity form = form().get();
		// Only the name field is focused and filled, which starts the timing for it.
		fill(form, "Dana Cole");
		// Guarantees at least 20 ms between filling the name and leaving it.
		Thread.sleep(20);
		// Moving focus to the email field ends the name timing, which sends TimeForShippingName.
		form.findViewById(R.id.product_purchase_email_address).requestFocus();
		assertEquals(1, event("ShippingDetailsEntered").getAsJsonObject("arguments").get("ProductId").getAsInt());
		JsonObject timed = event("TimeForShippingName");
		assertTrue(timed.get("duration").getAsLong() >= 20);
		assertEquals(ShopServer.API_KEY, timed.getAsJsonObject("arguments").get("ApiKey").getAsString());
	}

	@Test
	public void formFieldsAreCheckedInOrder() {
		ProductPurchaseActivity form = form().get();
		// On an empty form the buy button starts nothing and marks only the first failing field,
		// the name.
		assertNull(buyIntent(form));
		assertEquals("This field is required", error(form, R.id.product_purchase_full_name));
		fill(form, "Dana Cole");
		assertNull(error(form, R.id.product_purchase_full_name));
		// The phone may stay empty, so the next field marked is the email address.
		assertNull(buyIntent(form));
		assertEquals("This field is required", error(form, R.id.product_purchase_email_address));
		// Both the email and the postal code are invalid here, yet only the email is reported,
		// since it is checked first.
		fill(form, "Dana Cole", "", "dana@", "1 Main St", "Springfield", "", "USA", "12a");
		assertNull(buyIntent(form));
		assertEquals("Invalid email address", error(form, R.id.product_purchase_email_address));
		// Only the first three fields are rewritten; the postal code keeps "12a" and is now the
		// first to fail.
		fill(form, "Dana Cole", "", "dana@example.com");
		assertNull(buyIntent(form));
		assertEquals("Invalid postal code", error(form, R.id.product_purchase_postal_code));
		// An empty postal code is accepted, unlike one holding letters.
		fill(form, "Dana Cole", "", "dana@example.com", "1 Main St", "Springfield", "", "USA", "");
		assertNotNull(buyIntent(form));
	}

	@Test
	public void postalCodeIsKeptAsANumber() {
		ActivityController<ProductPurchaseActivity> first = form();
		// "01234" is stored as the number 1234, losing its leading zero, so the next form shows
		// "1234".
		fill(first.get(), "Dana Cole", "", "", "", "", "", "", "01234");
		first.pause();
		assertEquals(1234, app.getStorage().loadProductOrder().shippingPostalCode);
		ActivityController<ProductPurchaseActivity> second = form();
		assertEquals("1234", text(second.get(), R.id.product_purchase_postal_code));
		fill(second.get(), "Dana Cole", "", "", "", "", "", "", "12a");
		second.pause();
		// "12a" is not a number, so the next form shows the postal code empty.
		assertEquals("", text(form().get(), R.id.product_purchase_postal_code));
		ActivityController<ProductPurchaseActivity> third = form();
		// The spaces are trimmed and 567 is stored.
		fill(third.get(), "Dana Cole", "", "", "", "", "", "", " 567 ");
		third.pause();
		assertEquals(567, app.getStorage().loadProductOrder().shippingPostalCode);
	}

	@Test
	public void timedEventIsSentOnceWhenEnded() throws Exception {
		Analytics.logTimedEvent("OnceOnly", new java.util.Hashtable<String, Object>());
		Analytics.endTimedEvent("OnceOnly");
		// Ending the event a second time must send nothing more.
		Analytics.endTimedEvent("OnceOnly");
		event("OnceOnly");
		// Gives a second send time to arrive before counting, since event() returns as soon as the
		// first one is there.
		Thread.sleep(300);
		assertEquals(1, count("OnceOnly", mark));
	}

	@Test
	public void imageCacheFollowsTheProductList() {
		int images = shop.imageRequests.size();
		shop.products.get(0).image_url = shop.address() + "/images/1.png?v=2";
		shop.products.remove(1);
		app.getNorveTec().loadProducts();
		// No await follows, so these checks rely on loadProducts having fetched the images before
		// it returns: only the first product's image, whose address changed, is requested again.
		assertEquals(List.of("/images/1.png"), shop.imageRequests.subList(images, shop.imageRequests.size()));
		Product one = new Product();
		one.id = 1;
		assertTrue(app.getStorage().loadProductImage(one));
		assertTrue(one.imageUrl.endsWith("?v=2"));
		// The second product left the list, so its cached image is gone.
		assertFalse(cached(2));
	}

	ActivityController<ProductPurchaseActivity> form() {
		// Sells the first product of the app's own loaded list; setup() then creates, starts and
		// resumes the form.
		Intent intent = new Intent(app, ProductPurchaseActivity.class).putExtra("Product", app.getServer().getProducts().iterator().next());
		return Robolectric.buildActivity(ProductPurchaseActivity.class, intent).setup();
	}

	ProductPurchaseActivity filledForm() {
		ProductPurchaseActivity form = form().get();
		// The postal code is left empty, which the form accepts, so the buy button leads to
		// checkout.
		fill(form, "Dana Cole", "", "dana@example.com", "1 Main St", "Springfield", "", "USA", "");
		return form;
	}

	static void fill(Activity form, String... values) {
		for (int i = 0; i < values.length; i++) {
			EditText field = form.findViewById(FIELDS[i]);
			// Focus comes before the text, so the form's focus handlers run for each field as they
			// would when a user types into it.
			field.requestFocus();
			field.setText(values[i]);
		}
	}

	static Intent buyIntent(Activity form) {
		form.findViewById(R.id.title_bar_buy_button).performClick();
		// Null when the form refused to buy; else the intent it started, which this call consumes.
		return shadowOf(form).getNextStartedActivity();
	}

	static Intent buy(Activity form) {
		Intent pay = buyIntent(form);
		assertEquals(CheckoutActivity.class.getName(), pay.getComponent().getClassName());
		return pay;
	}

	/** Runs the checkout stand-in on the request and hands its answer back to the form. */
	static void checkout(Activity form, Intent pay) {
		// create() is enough because CheckoutActivity sets its result and finishes inside
		// onCreate.
		CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, pay).create().get();
		shadowOf(form).receiveResult(pay, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
	}

	static String text(Object in, int id) {
		// Accepts an activity or a view, such as a list row or a dialog's decor view.
		View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	static CharSequence error(Activity form, int id) {
		CharSequence error = ((EditText) form.findViewById(id)).getError();
		// Converted to String so assertEquals can compare it with a string literal.
		return error == null ? null : error.toString();
	}

	boolean cached(int id) {
		// A Product carrying only an id, enough for loadProductImage to look up the cached image
		// for that id.
		Product product = new Product();
		product.id = id;
		return app.getStorage().loadProductImage(product);
	}

	static int count(String name, int from) {
		int n = 0;
		// Counts from index from to the current end, so events still arriving later are left for
		// the next call.
		for (JsonObject event : shop.events.subList(from, shop.events.size())) {
			n += name.equals(event.get("name").getAsString()) ? 1 : 0;
		}
		return n;
	}

	JsonObject event(String name) {
		// await fails the test after 30 seconds, so the loop below always finds a match and the
		// null return is not reached.
		await(() -> count(name, mark) > 0);
		for (JsonObject event : shop.events.subList(mark, shop.events.size())) {
			if (name.equals(event.get("name").getAsString())) {
				return event;
			}
		}
		return null;
	}

	static Intent started(Activity activity) {
		Intent[] next = new Intent[1];
		// A one-element array because the lambda can only capture effectively final locals; the
		// intent is kept the moment it appears, since each call removes what it returns.
		await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the shop's worker threads, running what they post to the main thread. */
	static void await(BooleanSupplier done) {
		// A 30 second deadline: the assert inside the loop fails the test with "timed out" once it
		// has passed.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs the tasks worker threads have posted to the main thread, which is what lets the
			// condition become true.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle, so tasks posted together with the awaited result also run before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
