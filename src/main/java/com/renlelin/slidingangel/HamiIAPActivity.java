/*
 * Bridges a Unity game to an in-app store SDK and adds a bottom ad banner, running as the game's
 * activity. Unity code calls init with the name of a GameObject, then calls the public request
 * methods. Each request either goes to the store service or launches a login or purchase activity.
 * Results come back through the inner callback classes or onActivityResult, which report to that
 * GameObject by UnitySendMessage as newline- or tab-separated text. The banner lives in a
 * transparent overlay added over the Unity content at creation and starts hidden.
 */
package com.renlelin.slidingangel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.velbetix.ad.AdView;
import com.velbetix.ad.AppConnection;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

import net.emome.hamiapps.sdk.StoreService;
import net.emome.hamiapps.sdk.UserService;
import net.emome.hamiapps.sdk.exception.AMNeedUpdateException;
import net.emome.hamiapps.sdk.exception.AMNotFoundException;
import net.emome.hamiapps.sdk.store.Product;
import net.emome.hamiapps.sdk.store.ProductRequest;
import net.emome.hamiapps.sdk.store.ProductRequestCallback;
import net.emome.hamiapps.sdk.store.RestoreRequest;
import net.emome.hamiapps.sdk.store.RestoreRequestCallback;
import net.emome.hamiapps.sdk.store.Transaction;
import net.emome.hamiapps.sdk.store.TransactionStateRequest;
import net.emome.hamiapps.sdk.store.TransactionStateRequestCallback;

public class HamiIAPActivity extends UnityPlayerActivity {
	private static final String TAG = "HamiIAPActivity";
	
	/**
	 * The restore login code tells onActivityResult to resend the saved restore nonce instead of
	 * reporting a login result to Unity.
	 */
	private static final int USER_LOGIN_REQUEST = 1;
    private static final int RESTORE_LOGIN_REQUEST = 2;
    private static final int PURCHASE_REQUEST = 3;
    private Activity mActivity;
    private RelativeLayout mVelbeTixLayout;
    private AdView mVelbeTixBanner;
    private StoreService mStoreService;
    /**
     * Products gathered across partial product callbacks; reset at the start of each product
     * request and sent to Unity only once the final batch arrives.
     */
    private ArrayList<ProductInfo> mProductInfos;   
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call; set by init.
     */
    private String mGameObjectName;   
    /**
     * Nonce of a restore that failed with code 6, kept so the restore can be resent once the login
     * it triggers succeeds.
     */
    private String mRestoreNonce;
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mActivity = this;
        mProductInfos = new ArrayList<ProductInfo>();
        
        // onCreate runs on the UI thread, so runOnUiThread runs the banner setup immediately and
        // the hide call below already sees mVelbeTixLayout set.
        createVelbeTixBanner();
	    showVelbeTixBanner(false);
	}
	
	@Override
	public void onDestroy() {
		
		// Tears down the ad connection and banner only if the banner was built.
		if(mVelbeTixBanner != null)	{
			AppConnection.getInstance(this).onDestory();
			mVelbeTixBanner.onDestory(); 
			mVelbeTixBanner = null; 
		}
				
		// Requires init to have run, because mStoreService is assigned only there.
		mStoreService.destroy();
		mStoreService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// When finishing, the banner is left for onDestroy, which tears it down.
		if(!isFinishing())
		{
			if(mVelbeTixBanner != null)
				mVelbeTixBanner.onPause();		
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        
		if(mVelbeTixBanner != null)
			mVelbeTixBanner.DisplayAd(); 
	}
	
	/**
	 * Converts dp to pixels, rounding to the nearest by adding 0.5 before truncating; at density
	 * 2.0, 50 dp gives 100.5 and becomes 100 px.
	 */
	int dip2px(float dipValue)
	{ 
	  final float scale = getResources().getDisplayMetrics().density; 
	  return (int)(dipValue * scale + 0.5f); 
	} 
	
	/**
	 * Inverse of dip2px with the same rounding; at density 1.5, 150 px gives 100.5 and becomes 100
	 * dp.
	 */
	int px2dip(float pxValue)
	{ 
	  final float scale = getResources().getDisplayMetrics().density; 
	  return (int)(pxValue / scale + 0.5f); 
	}
	
	/**
	 * The null check keeps a later call from adding another overlay and banner once one exists.
	 */
	public void createVelbeTixBanner()		{
		if(mVelbeTixBanner == null)	{
			mActivity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	Log.d(TAG, "createVelbeTixBanner called !");
		        	
		        	// A full-screen transparent overlay added with addContentView, so the banner
		        	// sits above the Unity view without replacing it.
		        	RelativeLayout rootLayout = new RelativeLayout(mActivity);
		        	addContentView(rootLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		        	rootLayout.setBackgroundColor(Color.TRANSPARENT);		        	
		        	
		    		AppConnection.getInstance(mActivity);
		    		
		    		// default height 50 dp, width full-screen
		        	mVelbeTixLayout = new RelativeLayout(mActivity);
		        	RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, dip2px(50));
		        	// Pins the banner slot to the bottom edge of the overlay.
		        	layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
		        	mVelbeTixLayout.setLayoutParams(layoutParam);	        	
		        	rootLayout.addView(mVelbeTixLayout); 		        	
		        	 
		        	mVelbeTixBanner = new AdView(mActivity, mVelbeTixLayout);	        	
		        }
		    });
		}
	}
	
	/**
	 * Does nothing if the layout hasn't been built yet; INVISIBLE hides the banner but keeps its
	 * 50 dp slot in the overlay's layout.
	 */
	public void showVelbeTixBanner(final boolean show)	{
		mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {				
	        	if(mVelbeTixLayout != null)	{
	        		if(show)
	        			mVelbeTixLayout.setVisibility(View.VISIBLE);
	        		else
	        			mVelbeTixLayout.setVisibility(View.INVISIBLE);		        			
	        	}
	        }
	    });
	}
	

	/**
	 * Plain holder for the fields read from one store Product.
	 */
	public class ProductInfo {
    	public String mIdentifier;
    	public int mType;
    	public int mLocale;
    	public String mTitle;
    	public String mDescription;
    	public float mPrice;
    	
    	public ProductInfo(String identifier, int type, int locale, String title, String description, float price) {
    		mIdentifier = identifier;
    		mType = type;
    		mLocale = locale;
    		mTitle = title;
    		mDescription = description;
    		mPrice = price;
    	}
    	
	}
	
	/**
	 * Plain holder mirroring the six Transaction fields that are sent to Unity as text.
	 */
	public class TransactionInfo {
		public String mTransactionIdentifier;
		public String mProductIdentifier;
		public int mQuantity;
		public String mReceipt;
		public String mDate;
		public String mRefundDueDate;
		
		public TransactionInfo(String transactionIdentifier, String productIdentifier, int quantity, String receipt, 
				String date, String refundDueDate) {
			mTransactionIdentifier = transactionIdentifier;
			mProductIdentifier = productIdentifier;
			mQuantity = quantity;
			mReceipt = receipt;
			mDate = date;
			mRefundDueDate = refundDueDate;
		}
	}
	
    /**
     * Non-static, so it writes into mProductInfos and reads mGameObjectName of the enclosing
     * activity; onResult may run several times for one request, and the code treats
     * isPartialResult false as the last batch.
     */
    public class ProductRequestCallbackImp implements ProductRequestCallback {
		@Override
		public void onResult(String nonce, Product[] products, String[] invalidProductIdentifiers, boolean isPartialResult) {
			Log.d(TAG, "ProductRequestCallback onResult(), nonce=" + nonce + ", more=" + isPartialResult);
			StringBuilder sb;
			int i;
			ProductInfo productInfo;
			
			// Each batch is appended, so products from earlier partial batches are kept until the
			// final one.
			if(products != null) {
				Log.d(TAG, "products count: " + Integer.toString(products.length));
				for(i = 0; i < products.length; i++) {
					String identifier = products[i].getIdentifier(); 
					int type = products[i].getType();
					int locale = products[i].getLocale();
					String title = products[i].getTitle();
					String description = products[i].getDescription();
					float price = products[i].getPrice();
					
					productInfo = new ProductInfo(identifier, type, locale, title, description, price);
					mProductInfos.add(productInfo);
				}
				
				// Only the final batch sends; if no products were gathered at all, nothing is sent
				// for success.
				if(isPartialResult == false) {
					if(mProductInfos.size() > 0) {
						sb = new StringBuilder();
						for(i = 0; i < mProductInfos.size(); i++) {
							productInfo = mProductInfos.get(i);
							
							// Locale 2 is reported as USD, and any other value as TWD.
							String locales = "TWD";
							
							switch(productInfo.mLocale)
							{
								case 2:
									locales = "USD";
									break;
							}
													
							// One product per line with six tab-separated fields: identifier,
							// type, currency, title, description, price; e.g. id gem01, type 1,
							// locale 2, price 30 gives gem01, tab, 1, tab, USD, then title,
							// description and 30.0.
							sb.append(productInfo.mIdentifier).append("\t").append(productInfo.mType).append("\t")
								.append(locales).append("\t").append(productInfo.mTitle)
								.append("\t").append(productInfo.mDescription).append("\t").append(productInfo.mPrice);
							
							// Newlines go only between lines, so two products give exactly one
							// newline and no trailing one.
							if(i < mProductInfos.size() - 1) {
								sb.append("\n");
							}
							
							String msg = "identifier: " + productInfo.mIdentifier + "\ntype: " + productInfo.mType + "\nlocale: " + locales + 
									"\ntitle: " + productInfo.mTitle + "\ndescription: " + productInfo.mDescription + "\nprice: " + productInfo.mPrice;
							Log.d(TAG, msg);
						}
						
						UnityPlayer.UnitySendMessage(mGameObjectName, "RequestProductCompleted", sb.toString());	
					}
					
				}
			}
			
			// Checked on every callback, partial or not, so each batch that carries invalid
			// identifiers sends its own newline-joined RequestProductFailed message.
			if(invalidProductIdentifiers != null && invalidProductIdentifiers.length > 0) {
				sb = new StringBuilder();
				for(i = 0; i < invalidProductIdentifiers.length; i++) {
					Log.d(TAG, "invalidIdentifer[" + i + "]=" + invalidProductIdentifiers[i]);
					
					sb.append(invalidProductIdentifiers[i]);
					if(i < invalidProductIdentifiers.length - 1) {
						sb.append("\n");
					}
				}
				
				UnityPlayer.UnitySendMessage(mGameObjectName, "RequestProductFailed", sb.toString());

			}
		}

		@Override
		public void onError(String nonce, int errorCode) {
			Log.d(TAG, "ProductRequestCallback onError(), nonce=" + nonce + ", code=" + errorCode);
			
			// Codes 2 and 3 end silently; any other code shows a dialog with the raw number, and
			// neither path sends anything to Unity.
			switch(errorCode) {
				case 2:		// ignored without a dialog
					break;
				case 3:
					break;
				default:
					new AlertDialog.Builder(mActivity).setMessage("Error Code : " + errorCode).show();
			}
		}
    }
    
    public class RestoreRequestCallbackImp implements RestoreRequestCallback {

		@Override
		public void onResult(String nonce, Transaction[] transactions, boolean isPartialResult) {
			Log.d(TAG, "RestoreRequestCallback onResult(), nonce=" + nonce + ", more=" + isPartialResult);
			
			String identifier;
			String productIdentifier;
			int quantity;
			String receipt;
			String date;
			String refundDueDate;
			
			// Each transaction is sent as its own RequestRestoreCompleted message with six
			// newline-separated fields: identifier, product identifier, quantity, receipt, date,
			// refund due date.
			if(transactions != null) {

				Log.d(TAG, "transactions count: " + transactions.length);
				for(int i= 0; i< transactions.length; i++) {
					Log.d(TAG, "transactions[" + i + "].identifier=" + transactions[i].getIdentifier());
					Log.d(TAG, "transactions[" + i + "].productIdentifier=" + transactions[i].getProductIdentifier());
					Log.d(TAG, "transactions[" + i + "].quantity=" + transactions[i].getQuantity());
					Log.d(TAG, "transactions[" + i + "].receipt=" + transactions[i].getReceipt());
					Log.d(TAG, "transactions[" + i + "].date=" + transactions[i].getDate());
					Log.d(TAG, "transactions[" + i + "].refundDueDate=" + transactions[i].getRefundDueDate());

					identifier = transactions[i].getIdentifier();
					productIdentifier = transactions[i].getProductIdentifier();
					quantity = transactions[i].getQuantity();
					receipt = transactions[i].getReceipt();
					date = transactions[i].getDate();
					refundDueDate = transactions[i].getRefundDueDate();
					
					String msg = identifier + "\n" + productIdentifier + "\n" + quantity + "\n" + receipt + "\n" + date + "\n" + refundDueDate;
					UnityPlayer.UnitySendMessage(mGameObjectName, "RequestRestoreCompleted", msg);						
				}
				
				// RequestRestoreFinished follows the transaction messages of the final batch, so
				// Unity knows the list is complete.
				if(!isPartialResult) {
					UnityPlayer.UnitySendMessage(mGameObjectName, "RequestRestoreFinished", null);
				}
			} else {
				// A null array is reported to Unity as a cancel rather than as an empty restore.
				Log.d(TAG, "RestoreRequestCallback onResult() transactions is null!");
				
				UnityPlayer.UnitySendMessage(mGameObjectName, "RequestRestoreCanceled", null);
					
			}
		}
		
		@Override
		public void onError(String nonce, int errorCode) {
			Log.d(TAG, "RestoreRequestCallback onError(), nonce=" + nonce + ", code=" + errorCode);
			
			// Codes 2 and 3 are dropped with no Unity message; other unlisted codes show a dialog.
			switch(errorCode) {
				case 2:		// ignored without a dialog
					break;
				case 3:
					break;
				case 6:		// login required; the restore is retried after login
					// Saved before starting login because onActivityResult, reached only after the
					// login activity returns, resends the restore with this nonce.
					mRestoreNonce = nonce;
					requestLogin(RESTORE_LOGIN_REQUEST);
					break;
				default:
					new AlertDialog.Builder(mActivity).setMessage("Error Code : " + errorCode).show();
			}		
		}
    }
    
    public class TransactionStateRequestCallbackImp implements TransactionStateRequestCallback {

		@Override
		public void onResult(String nonce, int state) {
			Log.d(TAG, "TransactionStateRequestCallback onResult(), nonce=" + nonce + ", state=" + state);				
			String msg = "";
			// States -1 through 2 map to log labels; any other value logs an empty string but is
			// still sent to Unity.
			switch(state) {
				case -1:
					msg = "STATE_UNKNOWN: 未知的狀態";
					break;
				case 0:
					msg = "STATE_INVALID: 無效的狀態";
					break;
				case 1:
					msg = "STATE_VALID: 有效的狀態";
					break;
				case 2:
					msg = "STATE_REFUNDED: 已被refunded，屬於無效狀態的集合";
					break;						
			}
			Log.d(TAG, msg);				
			
			// The message is the nonce and the numeric state separated by a newline, e.g. nonce
			// n42 and state 1 give n42, newline, 1.
			UnityPlayer.UnitySendMessage(mGameObjectName, "RequestTransactionStateCompleted", 
					nonce + "\n" + state);					 
		}
		
		@Override
		public void onError(String nonce, int errorCode) {
			Log.d(TAG, "TransactionStateRequestCallback onError(), nonce=" + nonce + ", code=" + errorCode);
			
			switch(errorCode) {
				case 2:		// ignored without a dialog
					break;
				case 3:
					break;
				default:
					new AlertDialog.Builder(mActivity).setMessage("Error Code : " + errorCode).show();
			}		
		}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "onActivityResult(), requestCode=" + requestCode);
		
        // Routes on the request code that started the activity; a code not listed here passes
        // straight to super.
        if(requestCode == USER_LOGIN_REQUEST) {
        	if(resultCode == RESULT_OK) {	// 已登入，進行功能
	            UnityPlayer.UnitySendMessage(mGameObjectName, "RequestLoginSucceeded", null);	            
        	}
        	else {
                UnityPlayer.UnitySendMessage(mGameObjectName, "RequestLoginCanceled", null);
        	}
        }
        else if(requestCode == RESTORE_LOGIN_REQUEST) {
        	if(resultCode == RESULT_OK) {	// 已登入，進行功能
	            // Resends the restore that failed with code 6, using the nonce saved then; its
	            // result arrives through RestoreRequestCallbackImp again.
	            requestRestore(mRestoreNonce);
        	}
        	else
        	{
                UnityPlayer.UnitySendMessage(mGameObjectName, "RequestRestoreCanceled", null);
        	}
        }
        else if(requestCode == PURCHASE_REQUEST) {
        	// Result codes other than OK and CANCELED send nothing to Unity.
        	if(resultCode == RESULT_CANCELED)	{
        		Log.d(TAG, "RESULT_CANCELED");
        		UnityPlayer.UnitySendMessage(mGameObjectName, "PurchaseProductCanceled", null);
        	}
        	else if(resultCode == RESULT_OK) {
        		Log.d(TAG, "RESULT_OK");
			
        		// A successful result with no intent, or whose extras yield no transaction, is
        		// reported to Unity as a cancel, since there is nothing to deliver.
        		if(intent == null) {
        			Log.d(TAG, "intent==null");
        			UnityPlayer.UnitySendMessage(mGameObjectName, "PurchaseProductCanceled", null);
        		} else {
					Bundle bundle = intent.getExtras();
					
					Transaction transaction = StoreService.getTransactionInfo(mActivity, bundle);
					if(transaction == null) {
						Log.d(TAG, "transaction=null");
						UnityPlayer.UnitySendMessage(mGameObjectName, "PurchaseProductCanceled", null);
					} else {
						Log.d(TAG, "identifier=" + transaction.getIdentifier());
						Log.d(TAG, "productIdentifier=" + transaction.getProductIdentifier());
						Log.d(TAG, "quantity=" + transaction.getQuantity());
						Log.d(TAG, "receipt=" + transaction.getReceipt());
						Log.d(TAG, "date=" + transaction.getDate());
						Log.d(TAG, "refundDueDate=" + transaction.getRefundDueDate());
		        		
		    			String identifier = transaction.getIdentifier();
		    			String productIdentifier = transaction.getProductIdentifier();
		    			int quantity = transaction.getQuantity();
		    			String receipt = transaction.getReceipt();
		    			String date = transaction.getDate();
		    			String refundDueDate = transaction.getRefundDueDate();
		    			
		    			// Uses the same six-line format as a restored transaction, so Unity can
		    			// parse both the same way.
		    			String msg = identifier + "\n"
		    					   + productIdentifier + "\n"
		    					   + quantity + "\n"
		    					   + receipt + "\n"
		    					   + date + "\n"
		    					   + refundDueDate;
		    			
		    			UnityPlayer.UnitySendMessage(mGameObjectName, "PurchaseProductCompleted", msg);
					}
        		}
        	}        	
        }
        		
		// Called after handling, so the superclass still sees every result.
		super.onActivityResult(requestCode, resultCode, intent);
		
	}
	
	/**
	 * If the SDK throws either exception, the stack trace is printed, no activity starts and Unity
	 * receives no login message.
	 */
	void requestLogin(int requestCode) {
		Intent intent = null;
		try
        {
            intent = UserService.getLoginIntent(mActivity);
        }
        catch(AMNotFoundException e)
        {
            e.printStackTrace();
        }
		catch(AMNeedUpdateException e)
		{
			e.printStackTrace();
		}
		
		if(intent != null) {
			mActivity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Must be called before any other store method and before the activity is destroyed; it
	 * creates the store service and sets the GameObject that all results go to.
	 */
	public void init(String gameObject) {
		mStoreService = new StoreService(mActivity);
		mGameObjectName = gameObject;
	}
	
	public void requestLogin()
	{
		requestLogin(USER_LOGIN_REQUEST);
	}
	
	public void requeseProducts(String nonce, String[] productIdentifier) {
		// A fresh list per request, so products from a previous request are not resent with this
		// one.
		mProductInfos = new ArrayList<ProductInfo>();
        
        // Copies the caller's array element by element, so the request holds its own array.
        String[] identifiers = new String[productIdentifier.length];
        for(int i=0; i<productIdentifier.length; i++) {
        	identifiers[i] = productIdentifier[i];
        }
        
        ProductRequest request = new ProductRequest(nonce, identifiers);
        ProductRequestCallback requestCallback = new ProductRequestCallbackImp();
        
        mStoreService.sendProductRequest(request,requestCallback);
	}
	
	/**
	 * On either SDK exception nothing is started and Unity gets no purchase message; otherwise the
	 * outcome arrives in onActivityResult under PURCHASE_REQUEST.
	 */
	public void purchaseProduct(String productIdentifier, int quantity) {
		Intent intent = null;
		
		try
        {
            intent = StoreService.getPurchaseIntent(mActivity, productIdentifier, quantity);
        }
        catch(AMNotFoundException e)
        {
            e.printStackTrace();
        }
		catch(AMNeedUpdateException e)
		{
			e.printStackTrace();
		}
		
		if(intent != null) {
			mActivity.startActivityForResult(intent, PURCHASE_REQUEST);
		}
	}
	
	/**
	 * The result comes back through TransactionStateRequestCallbackImp as
	 * RequestTransactionStateCompleted.
	 */
	public void requestTransactionState(String nonce, String transactionIdentifier, String receipt) {
        TransactionStateRequest transactionStateRequest = new TransactionStateRequest(nonce, transactionIdentifier, receipt);
        mStoreService.sendTransactionStateRequest(transactionStateRequest,new TransactionStateRequestCallbackImp());		
	}
	
	/**
	 * Also called from onActivityResult to retry after a login triggered by error code 6.
	 */
	public void requestRestore(String nonce) {
        RestoreRequest request = new RestoreRequest(nonce);
        RestoreRequestCallback requestCallback = new RestoreRequestCallbackImp();
                
		mStoreService.sendRestoreRequest(request, requestCallback);
	}

}
