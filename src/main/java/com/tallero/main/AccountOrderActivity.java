/*
 * Lets the user order an account product with one of several payment methods picked in a spinner:
 * an X-code that is sent and then polled for a reply, an SMS order command, a pay intent, or an
 * in-app store purchase. Clicks, billing callbacks and the polling worker thread do not touch the
 * UI themselves. They post numbered messages to mHandler, and handleMessage dispatches those on
 * the main thread to dialogs, toasts, purchases and consumption. Product codes 1-4 tie together
 * the product spinner titles, the SMS and pay command strings, and the SKU maps filled when SKU
 * details arrive. The billing manager is carried across configuration changes and disposed only
 * when the activity finishes.
 */
package com.tallero.main;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.tallero.ui.activities.DialogResultHandler;
import com.tallero.ui.activities.HostActivity;
import com.tallero.ui.dialogs.InfoDialog;

import app.billing.BillingManager;
import app.session.ChatSession;
import app.track.TrackerCommand;
import app.util.AppLog;
import app.util.IntentFactory;
import app.util.QueryParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountOrderActivity extends AppCompatActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, Runnable, HostActivity, Handler.Callback {
    static final String TAG = "AccountOrderActivity";
	
    /**
     * Holds the previous instance's retained state when onCreate finds one, and null on a fresh
     * start.
     */
    private RetainedState retainedState;
    /**
     * Thread that polls for the X-code reply. It is non-null after the first submit, and
     * onPostResume uses that together with the progress view to decide whether to start polling
     * again.
     */
    private Thread worker;
    /**
     * Built in onCreate on the main thread. The worker thread and billing callbacks post here so
     * that all view work runs on that thread.
     */
    private Handler mHandler;
	private Spinner methodSpinner;
	private Spinner productSpinner;
	private View progressView;
	private TextView statusView;
	private View fakeConfirmView;

	private ProductList productList;
	private PaymentMethodList methodList;
    private BillingManager billingHelper;
    /**
     * These three maps are filled only by onSkuDetailsReceived. purchaseProduct treats a null
     * productIdsByIndex as "product not found".
     */
    private Map<String,SkuDetails> productsBySku;
	private SparseArray<String> productIdsByIndex;
    private Map<String,String> testSkuByProduct;

    /**
     * Carries the billing manager from onRetainCustomNonConfigurationInstance to the next
     * instance's onCreate, so a rotation does not build a new one.
     */
    private static final class RetainedState {
    	private BillingManager billingHelper;
    }
    
    /**
     * Installed in onPostResume and removed in onPause, so billing callbacks reach this activity
     * only while it is resumed. Every callback posts to mHandler instead of touching views.
     */
    private class BillingListener implements BillingManager.ManagerListener {
		@Override
		public void onPurchaseChanged(String productId, int state) {
			String userMessage = null;
			// State 1 asks for the purchase to be consumed through message 104. States 2 to 6 each
			// become a long toast through message 105, and any other state posts nothing.
			switch (state) {
			case 1: {
		        // Consumption goes through the handler rather than being called directly, so
		        // billingHelper.consume runs on the main thread.
		        final Message msg2 = mHandler.obtainMessage(104, productId);
		        mHandler.sendMessage(msg2);
				break;
			}
			case 2:
				userMessage = getString(R.string.purchase_status_ok);
				break;
			case 3:
				userMessage = String.format("Backend error!\n%s", productId);
				break;
			case 4:
				userMessage = getString(R.string.purchase_status_processing);
				break;
			case 5:
				userMessage = String.format("Product unavailable!\n%s", productId);
				break;
			case 6:
				userMessage = String.format("Canceled!\n%s", productId);
				break;
			}
			if (userMessage != null) {
		        final Message msg2 = mHandler.obtainMessage(105, userMessage);
		        mHandler.sendMessage(msg2);
			}
		}
		@Override
		public void onStateChanged(int code) {			
		}
		@Override
		public void onSkuDetailsReceived(List<SkuDetails> skuDetails) {
			// Keys 1-4 are the same product codes that ProductList and productCommandTitle use.
			// purchaseProduct reads these maps; until they exist a purchase finds no product.
			AccountOrderActivity.this.productIdsByIndex = new SparseArray<>(4);
			AccountOrderActivity.this.productIdsByIndex.put(1, "ultracom.android.pro1mo");
			AccountOrderActivity.this.productIdsByIndex.put(2, "ultracom.android.pro3mo");
			AccountOrderActivity.this.productIdsByIndex.put(3, "ultracom.android.pro1yr");
			AccountOrderActivity.this.productIdsByIndex.put(4, "ultracom.android.trlive");
			AccountOrderActivity.this.testSkuByProduct = new HashMap<String, String>(3);
			AccountOrderActivity.this.testSkuByProduct.put("ultracom.android.pro1mo", "android.test.canceled");
			AccountOrderActivity.this.testSkuByProduct.put("ultracom.android.pro3mo", "android.test.purchased");
			AccountOrderActivity.this.testSkuByProduct.put("ultracom.android.pro1yr", "android.test.item_unavailable");
			// The map is sized at twice the number of details. If a SKU repeats, the later details
			// replace the earlier ones.
			AccountOrderActivity.this.productsBySku = new HashMap<String,SkuDetails>(skuDetails.size()*2);
			for (SkuDetails product : skuDetails) {
				AppLog.warning(TAG, String.format("product: %s", product));
				String sku = product.getSku();
				AccountOrderActivity.this.productsBySku.put(sku, product);
			}
		}
    	
    }

	/**
	 * Maps a product spinner position to product code 1-4 by reading the title at that position
	 * and looking it up among the four known product titles.
	 */
	private static class ProductList {
		final String[] productTitles;
		private final Map<String,Integer> productCodes;
		ProductList(Resources r) {
			String[] productTitles = r.getStringArray(R.array.accountorder_producttitles_FULL);
			this.productTitles = productTitles;
			this.productCodes = new HashMap<>(4);
			this.productCodes.put(r.getString(R.string.accountorder_producttitle_pro1mo), 1);
			this.productCodes.put(r.getString(R.string.accountorder_producttitle_pro3mo), 2);
			this.productCodes.put(r.getString(R.string.accountorder_producttitle_pro1yr), 3);
			this.productCodes.put(r.getString(R.string.accountorder_producttitle_trlive), 4);
		}
		/** Converts the index of a title in the product spinner into a product code. */
		int toProductCode(int titleIndex) {
			Integer result = null;
			if (titleIndex >= 0 && titleIndex < productTitles.length)
				result = productCodes.get(productTitles[titleIndex]);
			// 0 means no product: the position is out of range or the title is not one of the
			// four. productCommandTitle and productIdsByIndex both find nothing for 0.
			return result != null ? result.intValue() : 0;
		}
	};

	/**
	 * The method titles offered depend on the account. A Finland-or-Sweden active account gets the
	 * full list, any other active account gets the X-code list, and an inactive account gets none.
	 */
	private static class PaymentMethodList {
        private final String[] methodTitles;
        private final Map<String,Integer> methodCodes;
		PaymentMethodList(Resources r) {
			String[] methodTitles;
			if (TalleRoApplication.getAccountStore().account.isFinlandOrSwedenActive()) {
	            methodTitles = r.getStringArray(R.array.accountorder_method_all_items);
			} else if (TalleRoApplication.getAccountStore().account.isActive()) {
	            methodTitles = r.getStringArray(R.array.accountorder_method_xcode_items);
			} else {
				// With an empty list the spinner has no items, and toMethodCode returns -1 for
				// every position.
				methodTitles = new String[0];
			}
			this.methodTitles = methodTitles;
			// Method codes: -1 not selected, 0 X-code, 1 SMS, 2 net, 3 store.
			// performSelectedAction and refreshMethodViews switch on these values.
			methodCodes = new HashMap<String,Integer>(5);
			methodCodes.put(r.getString(R.string.accountorder_method_notselected), -1);
			methodCodes.put(r.getString(R.string.accountorder_method_net), 2);
			methodCodes.put(r.getString(R.string.accountorder_method_sms), 1);
			methodCodes.put(r.getString(R.string.accountorder_method_xcode), 0);
			methodCodes.put(r.getString(R.string.accountorder_method_store), 3);
		}
		int toMethodCode(int titleIndex) {
			Integer result = null;
			if (titleIndex >= 0 && titleIndex < methodTitles.length)
				result = methodCodes.get(methodTitles[titleIndex]);
			// -1 is also the not-selected code, so an unknown title or a bad position behaves like
			// no selection.
			return result != null ? result.intValue() : -1;
		}
	}; 
    
    /**
     * A fake purchase swaps the real product ID for its test SKU. A miss at any lookup, or product
     * details not received yet, becomes a "Product not found!" toast.
     */
    private void purchaseProduct(int productCode, boolean fakePurchase) {
    	SkuDetails product = null;
    	String sku = null;
    	// Example: code 2 with fakePurchase maps to its product ID, then to that ID's test SKU,
    	// then to the SkuDetails stored under that SKU. Code 4 has no test SKU, so a fake purchase
    	// of it ends in the not-found toast.
    	String productId = productIdsByIndex != null ? productIdsByIndex.get(productCode) : null;
    	if (productId != null) {
    		sku = fakePurchase ? testSkuByProduct.get(productId) : productId;
    	}
    	if (sku != null)
    		product = productsBySku.get(sku);
		AppLog.warning(TAG, String.format("product: %s", product));
		if (product != null) {
			billingHelper.purchase(this, product);
		} else {
            final Message msg2 = mHandler.obtainMessage(105, "Product not found!");
            mHandler.sendMessage(msg2);
		}
    }
    
	/**
	 * The tag lets getDialogHandler recognise the dialog. Only the success dialog's tag gets a
	 * result handler.
	 */
	private void showInfoDialog(String message, String tag) {
		InfoDialog.InfoArgs args = new InfoDialog.InfoArgs(getString(R.string.dialog_info_title), message, null);
		InfoDialog dialog = InfoDialog.newInstance(args);
		dialog.show(getSupportFragmentManager(), tag);
	}

	private void performSelectedAction(int methodCode, int productCode) {
		switch (methodCode){
		case 0: // X-CODE:
		{
			String xcode;
			xcode = ((EditText)findViewById(R.id.accountorder_xcode)).getText()
					.toString().trim();
			// The code is trimmed first, so " 1234 " counts as four characters. It is rejected
			// with an info dialog before anything is sent.
			if (xcode.length() < 5) {
				final Message msg = mHandler.obtainMessage(102,
                        getString(R.string.accountorder_dialog_xcode_tooshort));
		        mHandler.sendMessage(msg);
				return;
			}
			submitXcode(xcode);
			break;
		}
		case 1: { // SMS: 
			// A product code outside 1-4 gives null, and then no SMS is sent.
			String orderCmd = productCommandTitle(productCode);
			if (orderCmd != null) {
				TrackerCommand cmd = TrackerCommand.createSimple(
						TalleRoApplication.getAccountStore().account.supportNumber(), 
						orderCmd, 999);
		    	// When isTrue() holds, the SMS goes out through sendSms with no toast. Otherwise
		    	// the boolean from isSmsAllowed picks either the sent toast or the failed toast.
		    	if (TalleRoApplication.isTrue()) {
					TalleRoApplication.sendSms(this, cmd);
		    	} else {
					boolean sent = TalleRoApplication.isSmsAllowed(this, 
							this, cmd);
					int infoMsg = sent 
							? R.string.accountorder_ordersmssent
							: R.string.deviceinfo_failedtosendmessage;
					Toast.makeText(this, infoMsg, Toast.LENGTH_SHORT).show();
		    	}
			}
			break;
		}
		case 2: // Net:
		{
			String orderDetails = productCommandTitle(productCode);
			if (orderDetails != null) {
				Intent intent = IntentFactory.createPayIntent(orderDetails);
				startActivity(intent);
			}
			break;
		}
		case 3: // "Store":
		{
	        // Store purchases use message 103 with FALSE. The fake confirm button takes the same
	        // path with TRUE.
	        final Message msg = mHandler.obtainMessage(103, productCode, 0, Boolean.FALSE);
	        mHandler.sendMessage(msg);
	        break;
	     }
		case -1:
			// "Not selected"
			break;
		}
	}
	
	private void consumeProduct(String productId) {
		AppLog.warning(TAG, String.format("consume product(%s)", productId));
		billingHelper.consume(productId);
	}
 
	private void submitXcode(String xcode) {
		// The old reply property is removed before sending, so the poll in run() waits for a new
		// reply instead of reading an earlier one.
		TalleRoApplication.getSession().removeProperty("ao");
		TalleRoApplication.sendXcode(xcode);
		// Passing null shows the progress view. onPostResume relies on that visibility to tell
		// that a poll is still pending.
		showStatus(null);
		worker = new Thread(this);
		worker.start();
	}
	
	/**
	 * An empty string hides the progress view and shows a blank status line. onCreate and the
	 * handled X-code results clear the status this way.
	 */
	private void showStatus(String s) {
		if (s == null) {
			progressView.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.GONE);
		} else {
			progressView.setVisibility(View.GONE);
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(s);
		}
	}

	/**
	 * The argument is a product code from 1 to 4, not a spinner index. The result is the order
	 * text used for the SMS command or the pay intent, and null for any other value.
	 */
	private String productCommandTitle(int titleIndex) {
		int resId;
		switch (titleIndex){
		case 1: resId = R.string.accountorder_productcmd_pro1mo; break;
		case 2: resId = R.string.accountorder_productcmd_pro3mo; break;
		case 3: resId = R.string.accountorder_productcmd_pro1yr; break;
		case 4: resId = R.string.accountorder_productcmd_trlive; break;
		default: resId = 0; break;
		}
		return resId != 0 ? getString(resId) : null;
	}
	
	private void refreshMethodViews() {
		int methodIndex = methodSpinner.getSelectedItemPosition();
		int methodCode = methodList.toMethodCode(methodIndex);
		// The X-code method shows only the X-code panel. SMS, net and store show the classic panel
		// and hide the fake confirm view. Not selected or an unknown code hides both panels.
		switch (methodCode){
		case 0: // X-code 
			findViewById(R.id.accountorder_method_classic).setVisibility(View.GONE);
			findViewById(R.id.accountorder_method_xcode).setVisibility(View.VISIBLE);
			break;
		case 1: // SMS 
		case 2: // Net:
		case 3: // "Store":
			findViewById(R.id.accountorder_method_classic).setVisibility(View.VISIBLE);
			findViewById(R.id.accountorder_method_xcode).setVisibility(View.GONE);
			fakeConfirmView.setVisibility(View.GONE);
			break;
		case -1: // "Not selected":
		default:
			findViewById(R.id.accountorder_method_classic).setVisibility(View.GONE);
			findViewById(R.id.accountorder_method_xcode).setVisibility(View.GONE);
			break;
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.accountorder);
            
        ActionBar appBar = getSupportActionBar();
		if (appBar != null) {
			appBar.setTitle(R.string.accountorder_title);
			appBar.setDisplayHomeAsUpEnabled(true);
		}
		
		methodList = new PaymentMethodList(this.getResources());
		productList = new ProductList(this.getResources());
    	
        methodSpinner = (Spinner)findViewById(R.id.accountorder_methods);
        methodSpinner.setAdapter(new ArrayAdapter<>(this, 
			android.R.layout.simple_spinner_dropdown_item, methodList.methodTitles));
        methodSpinner.setOnItemSelectedListener(this);
        productSpinner = (Spinner)findViewById(R.id.accountorder_products);
        productSpinner.setAdapter(new ArrayAdapter<>(this, 
			android.R.layout.simple_spinner_dropdown_item, productList.productTitles));
        progressView = findViewById(R.id.accountorder_inprogress);
        statusView = (TextView)findViewById(R.id.accountorder_status);
        findViewById(R.id.accountorder_xcode_confirm).setOnClickListener(this);
        findViewById(R.id.accountorder_classic_confirm).setOnClickListener(this);
        fakeConfirmView = findViewById(R.id.accountorder_classic_confirm_fake);
        // Starts with the progress view hidden. A poll started later is detected by that view
        // becoming visible.
        showStatus("");
        mHandler = new Handler(this);

        RetainedState oldState = (RetainedState)getLastCustomNonConfigurationInstance();
    	// A billing manager retained across a configuration change is reused. Otherwise a new one
    	// is built on the application context, which outlives this activity.
    	retainedState = oldState != null ? oldState : null;
    	
        // Initialize Google Play In-App Billing
        billingHelper = 
        		retainedState != null ? retainedState.billingHelper : 
        		new BillingManager(this.getApplicationContext());
        
        // An unactivated account gets the unregistered-license dialog as soon as the screen opens.
        // onClick shows it again on every confirm and stops there.
        final String promoCode = !TalleRoApplication.getAccountStore().account.isActivated()
    			? getString(R.string.accountorder_dialog_unregisteredlicense)
    			: null;
		if (promoCode != null) {
	        final Message msg = mHandler.obtainMessage(102, promoCode);
	        mHandler.sendMessage(msg);
		}            
    }

	@Override
	public void onClick(View v) {
    	if (!TalleRoApplication.getAccountStore().account.isActivated()) {
            final Message msg = mHandler.obtainMessage(102,
    				getString(R.string.accountorder_dialog_unregisteredlicense));
	        mHandler.sendMessage(msg);
	        return;
    	}
		switch (v.getId()) {
		case R.id.accountorder_classic_confirm:
		case R.id.accountorder_xcode_confirm:
			// Both confirm buttons read the current spinner positions at click time and pass the
			// converted codes on.
			performSelectedAction(methodList.toMethodCode(methodSpinner.getSelectedItemPosition()), 
					productList.toProductCode(productSpinner.getSelectedItemPosition()));
			break;
		case R.id.accountorder_classic_confirm_fake: {
			int product = productList.toProductCode(productSpinner.getSelectedItemPosition());
	        // arg1 carries the product code and obj = TRUE marks the purchase as a test-SKU
	        // purchase for purchaseProduct.
	        final Message msg = mHandler.obtainMessage(103, product, 0, Boolean.TRUE);
	        mHandler.sendMessage(msg);
	        break;
		}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,	long id) {
		if (parent.getId() == R.id.accountorder_methods)
			refreshMethodViews();	// method spinner
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		refreshMethodViews();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return false;
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
        // Drop pending messages
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        // Removing all messages discards queued dialogs, toasts, purchase requests and X-code
        // results instead of deferring them. Clearing the listener stops billing callbacks from
        // posting while the activity is paused.
        billingHelper.setListener(null);
    	// The manager is disposed only when the activity is finishing. On a configuration change
    	// the same instance is handed to the next activity through the retained state.
    	if (this.isFinishing()) {
        	billingHelper.dispose();
    	}
        if (worker != null) {
	    	try {
				// The interrupt only makes run() skip posting its result. The loop keeps polling
				// until the reply arrives or the time limit passes.
				worker.interrupt();
			} catch (Exception e) {}
        }
    }
    
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// A new listener is installed on each resume because onPause set the listener to null.
		billingHelper.setListener(new BillingListener());
		// An X-code poll stopped by onPause, its result not yet shown, polls again.
		if (worker != null && progressView.getVisibility() == View.VISIBLE) {
			worker = new Thread(this);
			worker.start();
		}
	}

	@Override	
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
    	// Only request code 790 is forwarded to the application, and other codes are ignored.
    	case 790:
    		TalleRoApplication.onPermissionsResult(requestCode, permissions, grantResults);
    		break;
    	}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		final RetainedState result = new RetainedState();
		// Only the billing manager is retained, and the spinners and maps are rebuilt in onCreate.
		result.billingHelper = this.billingHelper;
		return result;
	}

	@Override
	public void run() {
		final ChatSession s = TalleRoApplication.getSession();
		boolean interrupted = false;
		// A 20000 ms limit with 250 ms sleeps gives about 80 checks of the session property.
		long timeLimit = System.currentTimeMillis() + 20000;
		long timeLeft = timeLimit - System.currentTimeMillis();
		// Poll for the response until it arrives or the time limit passes
		while (!s.hasProperty("ao") && timeLeft > 0) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				interrupted = true;
			}
			timeLeft = timeLimit - System.currentTimeMillis();
		}
		// Message 201 carries the parsed status in arg1. Message 200 means the time ran out with
		// no reply.
		if (!interrupted) {
			final String content = (String)s.getProperty("ao");
			if (content != null) {
				XcodeResponse response = new XcodeResponse(content);
		        Message msg = mHandler.obtainMessage(201, response.status, 0);
		        mHandler.sendMessage(msg);
			} else {
		        mHandler.sendEmptyMessage(200);
			}
		}
	}

	@Override
	public Handler getDialogHandler(String name) {
		// This is the same tag that message 101 gives the success dialog. That dialog receives a
		// DialogResultHandler over mHandler with code 100, which handleMessage answers with
		// RESULT_OK and finish. Every other tag gets null.
		if ("0947 ".equals(name)) {
			return new DialogResultHandler(mHandler, 100);
		}
		return null;
	}
 
	/**
	 * The status is 999 unless the parser finds a first segment whose cmd parameter equals
	 * XCORECV. In that case the status is that segment's st parameter, with 999 passed as the
	 * default.
	 */
	class XcodeResponse {
		final int status;
		XcodeResponse(String s) {
			int n = 999;
			QueryParser qp = new QueryParser(s);
			if (qp.nextSegment()) {
				if ("XCORECV".compareTo(qp.getParamOrDefault("cmd", "AAA"))==0) {
					n = qp.getInt("st", 999);
				}
			}
			status = n;
		}
	}

    @Override
    public boolean handleMessage(Message msg) {
    	// Runs on the main thread. Codes 100-105 serve the order flow and 200/201 serve the X-code
    	// poll. Unknown codes return false.
    	switch (msg.what){
    	case 100: { // return result to previous screen:
    		setResult(RESULT_OK);
    		finish();
    		return true;
    	}
    	case 101: { // "Payment successful" alert
    		showInfoDialog(getString(R.string.accountorder_dialog_xcode_successful), 
    				"0947 " // finish on completion
    				);
    		return true;
    	}
    	case 104: { // Consume purchase
    		consumeProduct((String)msg.obj);
    		return true;
    	}
    	case 105: { // Report purchase status
    		String message = (String)msg.obj;
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    		return true;
    	}
    	case 103: { // Purchase product
    		// Anything other than Boolean.TRUE, including null, means a real purchase.
    		boolean fakePurchase = Boolean.TRUE.equals(msg.obj);
    		purchaseProduct(msg.arg1, fakePurchase);
    		return true;
    	}
    	case 102: { // Show info dialog
    		String message = (String)msg.obj;
    		showInfoDialog(message, 
    				"09570 oihg "
    				);
        	return true;
    	}
    	case 201: { // response content available
    		handleXcodeResult(msg.arg1);
    		return true;
    	}
    	case 200: { // response empty -> alert!
    		showStatus(getString(R.string.operation_failed_timeout));
    		return true;
    	}
    	}
    	return false;
    }
    
    
	private void handleXcodeResult(int status) {
		Message msg = null;
		// Status 200 posts the success dialog, and 901, 902 and 910 each post their error text in
		// an info dialog. All four clear the status line. 999 shows the generic failure text with
		// 999 filled in, and any other status changes nothing on screen.
		switch (status) {
		case 200:
			msg = mHandler.obtainMessage(101);
			showStatus("");
			break;
		case 901:
			msg = mHandler.obtainMessage(102, getString(R.string.accountorder_xcode_error_notfound));
			showStatus("");
			break;
		case 902:
			msg = mHandler.obtainMessage(102, getString(R.string.accountorder_xcode_error_used));
			showStatus("");
			break;
		case 910:
			msg = mHandler.obtainMessage(102, getString(R.string.accountorder_xcode_error_incompatibleproduct));
			showStatus("");
			break;
		case 999: {
			showStatus(getString(R.string.operation_failed_generic, 999));
			break;
		}
		default:
			break;
		}
		if (msg != null)
			mHandler.sendMessage(msg);
	}
}
