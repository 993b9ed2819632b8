/*
 * Wraps in-app purchasing for the activity. inAppPurchase builds a fresh Handler, observer and
 * BillingService, registers the observer with ResponseHandler, checks billing support and requests
 * the SKU, showing a dialog when either step fails. When billing is supported, the inner observer
 * asks once for a restore of past transactions. A successful restore response stores a flag in
 * SharedPreferences, so later sessions skip the restore. checkAny and check read owned items from
 * PurchaseDatabase, and onDestroy releases the database and any billing service.
 */
package com.zenvetec.beautifulfacefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.util.Locale;

public class InAppPurchaser {
  private Handler mHandler;
  /**
   * Like mHandler and mBillingService, this is created anew on each inAppPurchase call, and all
   * three stay null until the first call.
   */
  private InAppPurchaserPurchaseObserver mDungeonsPurchaseObserver;
  private BillingService mBillingService;
  private PurchaseDatabase mPurchaseDatabase;
  private Activity mActivity;
  
  private static final int DIALOG_CANNOT_CONNECT_ID = 1;
  private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

  private static final String DB_INITIALIZED = "db_initialized";
  
  private String inAppPrefs = "com.ctoik.inappprefs";

  public InAppPurchaser(Activity activity) {
	  mActivity = activity;
	    // Opened here so that checkAny and check work before any purchase has been requested.
	    mPurchaseDatabase = new PurchaseDatabase(activity);
  }
	  
	private class InAppPurchaserPurchaseObserver extends PurchaseObserver {
	    public InAppPurchaserPurchaseObserver(Handler handler) {
	      super(mActivity, handler);
	    }

	    @Override
	    public void onBillingSupported(boolean supported) {
	      if (supported) {
	      	restoreDatabase();
	      } else {
	        mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	      }
	    }

	    @Override
	    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
	            int quantity, long purchaseTime, String developerPayload) {
	    	if (purchaseState==Consts.PurchaseState.PURCHASED) {
	    	}
	    }

	    @Override
	    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
	        Consts.ResponseCode responseCode) {
	        if (responseCode == Consts.ResponseCode.RESULT_OK) {
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
	        }
	        
	    }

	    @Override
	    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
	        Consts.ResponseCode responseCode) {
	      // Only a RESULT_OK restore sets DB_INITIALIZED. After any other response the flag stays
	      // false, and restoreDatabase asks again the next time billing is reported supported.
	      if (responseCode == Consts.ResponseCode.RESULT_OK) {
	    	  SharedPreferences settings = mActivity.getSharedPreferences(inAppPrefs, 0);
	    	  SharedPreferences.Editor editor = settings.edit();
	    	  editor.putBoolean(DB_INITIALIZED, true);
	    	  editor.commit();
	      }
	    }
	  }

  /**
   * Closes the purchase database and unbinds the billing service.
   */
  public void onDestroy() {
    mPurchaseDatabase.close();
    // Only inAppPurchase creates mBillingService, so it is null if no purchase was ever requested.
    if (mBillingService!=null) {
    	mBillingService.unbind();
    }
  }
  
  /**
   * Example: with default locale en_US, %lang% becomes "en" and %region% becomes "us". Strings
   * with neither placeholder come back unchanged.
   */
  private String replaceLanguageAndRegion(String str) {
      // Substitute language and or region if present in string
      if (str.contains("%lang%") || str.contains("%region%")) {
          Locale locale = Locale.getDefault();
          str = str.replace("%lang%", locale.getLanguage().toLowerCase());
          str = str.replace("%region%", locale.getCountry().toLowerCase());
      }
      return str;
  }

  /**
   * Called only from onBillingSupported, by which time inAppPurchase has set mBillingService.
   */
  private void restoreDatabase() {
      SharedPreferences prefs = mActivity.getSharedPreferences(inAppPrefs, 0);
      boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
      if (!initialized) {
        mBillingService.restoreTransactions();
        Toast.makeText(mActivity, R.string.restoring_transactions , Toast.LENGTH_LONG)
                .show();
      }
  }

  private Dialog createDialog(int titleId, int messageId) {
      // The locale placeholders are filled in before parsing, and the Learn More button opens the
      // result in a viewing activity.
      String helpUrl = replaceLanguageAndRegion(mActivity.getString(R.string.help_url));
      final Uri helpUri = Uri.parse(helpUrl);

      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setTitle(titleId)
          .setIcon(android.R.drawable.stat_sys_warning)
          .setMessage(messageId)
          .setCancelable(false)
          .setPositiveButton(android.R.string.ok, null)
          .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                  Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                  mActivity.startActivity(intent);
              }
          });
      return builder.create();
  }

	public boolean checkAny() {
	    // Any row from queryAllPurchasedItems counts, and an empty result gives false.
	    Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
	    int count = cursor.getCount();
	    // If count is greater then 0 we have at least one matching purchase
	    if (count>0) { 
	    	return true;
	    }
		return false;
	}
	
	public void inAppPurchase(String sku) {
	    mHandler = new Handler();
	    mDungeonsPurchaseObserver = new InAppPurchaserPurchaseObserver(mHandler);
	    mBillingService = new BillingService();
	    mBillingService.setContext(mActivity);
	    
	    ResponseHandler.register(mDungeonsPurchaseObserver);
        // A failed support check shows the cannot-connect dialog. A rejected requestPurchase, sent
        // with an empty developer payload, shows the billing-not-supported dialog.
        if (!mBillingService.checkBillingSupported()) {
        	mActivity.showDialog(DIALOG_CANNOT_CONNECT_ID);
        } else {
            if (!mBillingService.requestPurchase(sku, "")) {
            	mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
               }
         }
	}

	/**
	 * Maps the two IDs this class passes to showDialog; any other ID yields null.
	 */
	public Dialog onCreateDialog(int id) {
	  	Dialog dialog;
	  	switch (id) {
	  		case DIALOG_CANNOT_CONNECT_ID:
	  			dialog = createDialog(R.string.cannot_connect_title,
	  					R.string.cannot_connect_message);
	      		break;
	  		case DIALOG_BILLING_NOT_SUPPORTED_ID:
	  			dialog = createDialog(R.string.billing_not_supported_title,
	      				R.string.billing_not_supported_message);
	      		break;
	  		default:
	  			dialog = null;
	  			break;
	  	}
	    return dialog;
	}

	  public boolean check(String sku) {
		    // Compares each row's _id with sku, ignoring case, and returns at the first match. An
		    // empty cursor skips the loop and gives false.
		    Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
		    int count = cursor.getCount();
		    cursor.moveToFirst();
		    for (int i = 0; i < count; i++) {
		      int columnIndex = cursor.getColumnIndex("_id");
		      String productId = cursor.getString(columnIndex);
		      if (sku.equalsIgnoreCase(productId)) { 
		    	  return true;
		      }
		      cursor.moveToNext();
		    }
		    return false;
	  }

}
