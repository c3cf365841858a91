/*
 * Bridges Unity to a Google Play billing helper by sending JSON results back to the Unity object
 * "PlatformServices". Unity first registers SKUs, then calls Init, which decodes the license key,
 * loads listings and replays owned orders. Later calls to StartPurchase or RestorePurchases each
 * build a fresh StoreHelper with their own callback handler, and the helper is disposed once its
 * work completes. Each purchase goes through handlePurchase, which looks up the SKU in the two
 * registration maps and reports its activation state to Unity.
 */
package com.brivitor.unity;

import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONStringer;

public class LemonChiliStore
{
	/**
	 * Set by the constructor, so it points at the most recently created store.
	 */
	public static LemonChiliStore instance;
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final int RC_START_PURCHASE = 1001;
	/**
	 * Any SKU containing ".subs." is a subscription, e.g. "pack.subs.month"; "pack.coins" is not.
	 */
	private static final String SUBSCRIPTION_SKU_PATTERN = ".*\\.subs\\..*";

	/**
	 * Stays null until Init decodes a key, and stays null if decoding fails.
	 */
	private PublicKey licenseKey;

	/**
	 * Maps each non-subscription SKU to whether it is consumable.
	 */
	private Map<String, Boolean> productTypes = new HashMap<String, Boolean>();
	/**
	 * Every value here is false, so subscriptions are never consumable.
	 */
	private Map<String, Boolean> subscriptionTypes = new HashMap<String, Boolean>();
	private boolean initDone = false;

	private final static String TAG = "LCU:Store";
	private void log(String msg) {Log.i(TAG, msg);}


	public LemonChiliStore()
	{
		instance = this;
	}

	/**
	 * Must run before Init, because Init passes these maps' key sets to the helper for listing.
	 */
	public void RegisterProduct(final String sku, final boolean isConsumable)
	{
		if (!sku.matches(SUBSCRIPTION_SKU_PATTERN))
			productTypes.put(sku, isConsumable);
		else
			subscriptionTypes.put(sku, false);
	}

	public void RestorePurchases()
	{
		// No SKU lists are passed, since this run only replays owned orders; it reuses the key
		// decoded by Init.
		final StoreHelper store = new StoreHelper(UnityPlayer.currentActivity, this.licenseKey, null, null);
		store.init(new StoreHelper.EventHandler()
		{
			// Becomes true once any order is replayed, so Unity is told only when something was
			// found.
			boolean didPurchase = false;

			@Override
			public void purchaseDone(boolean success)
			{
			}

			@Override
			public void pendingOrdersDone()
			{
				store.dispose();
			  	//Notify Unity
				if (didPurchase)
					UnityPlayer.UnitySendMessage("PlatformServices", "SendPurchaseUpdate", "");
			}

			@Override
			public void initDone(boolean success)
			{
				log(">>>>>> LemonChiliStore: initDone started!");
				if (success)
				{
					log(">>>>>> LemonChiliStore: checking all orders!");
					store.processPurchasedOrders();
				}
				log(">>>>>> LemonChiliStore: initDone OK!");
			}

			@Override
			public void disconnect()
			{
			}

			@Override
			public void processPurchase(LemonPurchase purchase) {
				didPurchase = true;
				handlePurchase(store, purchase, true);
			}

			@Override
			public void processListing(SkuDetails details) {}

			@Override
			public boolean isConsumableSku(String sku)
			{
				return IsConsumableSku(sku);
			}
		});
	}

	public void Init(String encryptedLicenseKey)
	{
		decodeLicenseKey(encryptedLicenseKey);

		// Raw ArrayLists copy the registered keys at this moment; SKUs registered later are not
		// listed.
		final StoreHelper store = new StoreHelper(UnityPlayer.currentActivity, licenseKey, new ArrayList(productTypes.keySet()), new ArrayList(subscriptionTypes.keySet()));
		store.init(new StoreHelper.EventHandler()
		{
			@Override
			public void purchaseDone(boolean success)
			{
			}

			@Override
			public void pendingOrdersDone()
			{
				store.dispose();
			  	//Notify Unity
				UnityPlayer.UnitySendMessage("PlatformServices", "SendPurchaseUpdate", "");
			}

			@Override
			public void initDone(boolean success)
			{
				log(">>>>>> LemonChiliStore: Store init done ("+success+")");
				if (success)
				{
					log(">>>>>> LemonChiliStore: Checking all orders.");
					store.processPurchasedOrders();
				}
				else
				{
					// The ready flag is raised here on failed init and in disconnect, and
					// checkInit tests it.
					initDone = true;
				}
			}

			@Override
			public void disconnect()
			{
				initDone = true;
			}

			@Override
			public void processPurchase(LemonPurchase purchase)
			{
				handlePurchase(store, purchase, true);
			}

			@Override
			public void processListing(SkuDetails details)
			{
				try
				{
					//Notify Unity
					UnityPlayer.UnitySendMessage("PlatformServices", "SendProductListing",
					(new JSONStringer())
						.object()
						.key("sku").value(details.getSku())
						.key("displayPrice").value(details.getPrice())
						.key("price").value(details.getPriceAmountMicros()/1000000.0d)
						.key("currency").value(details.getPriceCurrencyCode())
						.endObject()
							.toString());
				}
				catch (Exception ex) {PlatformAndroid.getInstance().logException(ex); }
			}

			@Override
			public boolean isConsumableSku(String sku)
			{
				return IsConsumableSku(sku);
			}
		});
	}

	public boolean IsReady()
	{
		return initDone;
	}

	/**
	 * Unknown SKUs and subscriptions both give false.
	 */
	private boolean IsConsumableSku(String sku)
	{
		if (productTypes.containsKey(sku) && productTypes.get(sku)) {
			return true;
		} else {
			return false;
		}
	}

	public void StartPurchase(final String sku) {
		// Purchases are refused until the ready flag is set.
		if (!checkInit()) return;

		final StoreHelper store = new StoreHelper(UnityPlayer.currentActivity, licenseKey, null, null);
		// Both values are "subs" for subscription SKUs and "inapp" otherwise.
		final String extraData = sku.matches(SUBSCRIPTION_SKU_PATTERN) ? "subs" : "inapp";
		final String type = sku.matches(SUBSCRIPTION_SKU_PATTERN) ? "subs" : "inapp";
		store.init(new StoreHelper.EventHandler() {
			@Override
			public void purchaseDone(boolean success)
			{
			  	// Disposes before notifying Unity; on failure the update carries an empty SKU.
			  	store.dispose();
			 	//Notify Unity
				UnityPlayer.UnitySendMessage("PlatformServices", "SendPurchaseUpdate", success ? sku : "");
				UnityPlayer.UnitySendMessage("PlatformServices", success ? "SendPurchaseSuccess" : "SendPurchaseFailed", sku);
			}
			@Override
			public void processPurchase(LemonPurchase purchase)
			{
				// Passes false so new purchases are not reported as restores.
				handlePurchase(store, purchase, false);
			}

			@Override
			public void initDone(boolean success) {
				log(">>>>>> LemonChiliStore: Store init done (" + success + ")");
				if (success)
				{
					log(">>>>>> LemonChiliStore: Trying to purchase sku " + sku);
					store.startPurchase(sku, RC_START_PURCHASE, extraData, type);
				}
			}

			@Override
			public void pendingOrdersDone()
			{
			}

			@Override
			public void disconnect()
			{
			}

			@Override
			public void processListing(SkuDetails details)
			{
			}

			@Override
			public boolean isConsumableSku(String sku)
			{
				return IsConsumableSku(sku);
			}
		});
	}

	private boolean checkInit() {
		if (!initDone)
		{
			log(">>>>>> LemonChiliStore: Store has not finished init!");
			return false;
		}
		return true;
	}

	private void decodeLicenseKey(String paramString) {
		try {
			// Each decoded byte is XORed with a fixed byte before being read as an X.509 RSA
			// public key; any failure is logged and leaves licenseKey unchanged.
			byte[] arrayOfByte = Base64.decode(paramString);
			//Simple encryption
			for (int i = 0; i < arrayOfByte.length; i++) {
				arrayOfByte[i] = (byte) (arrayOfByte[i] ^ 0x4C);
			}
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			this.licenseKey = keyFactory.generatePublic(new X509EncodedKeySpec(arrayOfByte));
			return;
		} catch (Exception e) {
			log(">>>>>> LemonChiliStore: Error decoding license key!");
			PlatformAndroid.getInstance().logException(e);
		}
		return;
	}

	private void handlePurchase(StoreHelper paramStoreHelper, LemonPurchase paramLemonPurchase, boolean paramBoolean)
	{
		log(">>>>>> LemonChiliStore: Store purchase " + paramLemonPurchase.toString());

		// Product SKUs are checked before subscriptions; SKUs found in neither map are only
		// logged.
		if (this.productTypes.containsKey(paramLemonPurchase.getSku()))
		{
			handlePurchaseOfType(paramStoreHelper, paramLemonPurchase, paramBoolean, this.productTypes);
		}
		else
		{
			if (this.subscriptionTypes.containsKey(paramLemonPurchase.getSku()))
				handlePurchaseOfType(paramStoreHelper, paramLemonPurchase, paramBoolean, this.subscriptionTypes);
			else
				log(">>>>>> LemonChiliStore: Unknown SKU while processing order!");
		}
	}

	private void handlePurchaseOfType(StoreHelper paramStoreHelper, LemonPurchase paramLemonPurchase, boolean paramBoolean, Map<String, Boolean> paramMap)
	{
		// Active when purchase state is 1, or when a subscription is still auto-renewing.
		boolean isProductActive = (paramLemonPurchase.getPurchaseState() == 1) || ("subs".equals(paramLemonPurchase.getItemType()) && (paramLemonPurchase.getAutoRenewing()));
		boolean isConsumable = paramMap.get(paramLemonPurchase.getSku()).booleanValue();
		log(">>>>>> LemonChiliStore: Purchase is " + paramLemonPurchase.getSku() + " consumable=" + isConsumable +" active=" + isProductActive);
		// Consumables always report restoring false, e.g. a restored consumable sends false rather
		// than true.
		sendProductActivation(paramLemonPurchase, isProductActive, (isConsumable) ? false : paramBoolean);
	}

	private void sendProductActivation(LemonPurchase purchase, boolean active, boolean restoring)
	{
		log(">>>>>> LemonChiliStore: sendProductActivation for " + purchase.getSku());
		try
		{
			UnityPlayer.UnitySendMessage("PlatformServices", "SendProductActivation",
					(new JSONStringer())
							.object()
							.key("sku").value(purchase.getSku())
							.key("active").value(active)
							.key("restoring").value(restoring)
							.key("orderId").value(purchase.getOrderId())
							.key("storeName").value("google_play")
							.key("cartType").value("ingame_store")
							.key("receipt").value(purchase.getOriginalJson())
							.key("signature").value(purchase.getSignature())
							.endObject()
							.toString());
		}
		catch (Exception ex)
		{
			log(">>>>>> LemonChiliStore: sendProductActivation ERROR for " + purchase.getSku());
			PlatformAndroid.getInstance().logException(ex);
		}

		log(">>>>>> LemonChiliStore: sendProductActivation finished ok for " + purchase.getSku());
	}
}
