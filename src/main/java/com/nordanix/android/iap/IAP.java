/*
 * Static front end for in-app purchasing: it holds a single provider object behind the IAPObject
 * interface, and most public calls check that object for null before forwarding to it. Call
 * createIAPInstance first. It resets the transaction state, builds the Google-backed provider, and
 * registers every key of IAP_PROVIDER_MASKS through initSingleProduct, which fills the
 * real-to-native product id table. destroyIAPInstance undoes this, letting the provider clean up
 * before the static references are cleared. isItemSupported joins the mask table with the active
 * provider's id. IAPView keeps per-subview bounds and a visibility bitmask for on-screen purchase
 * UI.
 */
package com.nordanix.android.iap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.Enumeration;
import java.util.Hashtable;

public class IAP {

	public static IAPObject instance = null;
	
	/**
	 * Each provider mask uses its own bit, so masks can be combined with OR and tested with AND.
	 */
	public static final long	IAP_MASK_NONE			= 0x0001;
	public static final long	IAP_MASK_GOOGLE			= 0x0002;
	public static final long	IAP_MASK_PAYPAL			= 0x0004;
	public static final long	IAP_MASK_BOKU			= 0x0008;
	public static final long	IAP_MASK_BANGO			= 0x0010;
	public static final long	IAP_MASK_VODAFONE		= 0x0020;
	public static final long	IAP_MASK_VERIZON		= 0x0040;

	/**
	 * 0x000f sets only the four lowest bits, which covers the NONE, GOOGLE, PAYPAL and BOKU masks
	 * and none of the higher ones.
	 */
	public  static final long	IAP_MASK_ALL			= 0x000f;
	
	/**
	 * Small sequential provider ids. getIAPId returns one of these, and iapVariantToGluServerName
	 * turns it into a server name.
	 */
	public static final int IAP_PROVIDER_NONE		= 0;
	public static final int IAP_PROVIDER_GOOGLE		= 1;
	public static final int IAP_PROVIDER_PAYPAL		= 2;
	public static final int IAP_PROVIDER_BOKU		= 3;
	public static final int IAP_PROVIDER_BANGO		= 4;
	public static final int IAP_PROVIDER_VODAFONE	= 5;
	public static final int IAP_PROVIDER_VERIZON	= 6;
	public static final int IAP_PROVIDER_COUNT		= 4;
	
	public static final int ANDROID_PRODUCT_TYPE_CONSUMABLE		= 1;
	public static final int ANDROID_PRODUCT_TYPE_NON_CONSUMABLE	= 2;

	public static final int IAP_EVENT_IS_IAP_SUPPORTED					= 1;
	public static final int IAP_EVENT_BUY_PRODUCT						= 2;
	public static final int IAP_EVENT_RESTORE_UNCLAIMED_ITEMS			= 3;
	public static final int IAP_EVENT_INIT								= 4;
	public static final int IAP_EVENT_GET_TRANSACTION_STATE				= 5;
	public static final int IAP_EVENT_TICK								= 6;
	public static final int IAP_EVENT_GET_PRODUCT_TYPE					= 7;
	public static final int IAP_EVENT_IS_PRODUCT_VALID					= 8;
	public static final int IAP_EVENT_DOES_IAP_HAVE_BUTTON				= 9;
	public static final int IAP_EVENT_SET_BUTTON_CENTER_XY				= 10;
	public static final int IAP_EVENT_SET_BUTTON_VISIBLE				= 11;
	public static final int IAP_EVENT_IS_IAP_CONNECTED					= 12;
	public static final int IAP_EVENT_QUERY_SINGLE_PRODUCT				= 13;
	public static final int IAP_EVENT_IS_ITEM_SUPPORTED					= 14;
	public static final int IAP_EVENT_HAS_REMOTE_INVENTORY_LOADED		= 15;
	public static final int IAP_EVENT_IS_GOOGLE_SERVICE_AVAILABLE		= 16;
	public static final int IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD	= 17;
	public static final int IAP_EVENT_REQUEST_PRODUCT_DATA				= 18;
	public static final int IAP_EVENT_INIT_PUBLIC_KEY					= 19;
	public static final int IAP_EVENT_INIT_SINGLE_PRODUCT				= 20;
	public static final int IAP_EVENT_IS_SUBS_SUPPORTED					= 21;
	public static final int IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID		= 101;
	public static final int IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME			= 102;
	public static final int IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION	= 103;
	public static final int IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE		= 104;
	public static final int IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL		= 105;

	public static final int IAP_CALLBACK_TRANSACTION_CANCELLED								= 1;
	public static final int IAP_CALLBACK_TRANSACTION_COMPLETED								= 2;
	public static final int IAP_CALLBACK_PRODUCT_DATA_RECEIVED								= 3;
	public static final int IAP_CALLBACK_TRANSACTION_FAILED									= 4;
	public static final int IAP_CALLBACK_ADD_ITEM_ASYNCHRONOUSLY							= 5;
	public static final int IAP_CALLBACK_REMOVE_ITEM_ASYNCHRONOUSLY							= 6;
	public static final int IAP_CALLBACK_ITEM_NOT_AVAILABLE_IN_REGION						= 7;
	public static final int IAP_CALLBACK_TRANSACTION_TIMEOUT								= 8;
	public static final int IAP_CALLBACK_TRANSACTION_NOTIFY_USER_ASYNCHRONOUS_ITEMS_AWARDED	= 9;

	public static final int IAP_SUBVIEW_PAYPAL_BUTTON	= 0;
	public static final int IAP_SUBVIEW_DIALOG			= 1;
	public static final int IAP_SUBVIEW_COUNT			= 2;
	
	/**
	 * Keys are product ids and values are Long bit masks. createIAPInstance walks the keys to
	 * register products, and isItemSupported reads a value to decide support. Being a
	 * SettingsHash, it also offers putS, which skips null values.
	 */
	public static final Hashtable<String, java.lang.Long> IAP_PROVIDER_MASKS = new SettingsHash<String, java.lang.Long>();
	
	public static final int TRANSACTION_NONE = -1;
	public static final int TRANSACTION_COMPLETE = 0;

	/**
	 * Holds TRANSACTION_NONE or TRANSACTION_COMPLETE here, though setTransactionState accepts any
	 * int. Both createIAPInstance and destroyIAPInstance reset it to TRANSACTION_NONE.
	 */
	public static int sm_transactionState = TRANSACTION_NONE;
	
	/** Maps real product ids to native product ids; filled in by initSingleProduct(). **/
	public static Hashtable<String, String> m_realToNativeProductIdHash 		= new Hashtable<String, String>();
	
	/**
	 * Provider that does nothing: it reports IAP, subscriptions and the connection as available,
	 * yet every item as unavailable. Its id is IAP_PROVIDER_NONE (0).
	 */
	public static class DummyIAP implements IAPObject {

		/** Init **/
		public final void  init()										{ Debug.log("init (Dummy IAP)"); }
		public final boolean isGoogleServiceConnected()					{ return true; }
		/** Interop. **/
		public final boolean isItemAvailable(String itemName)			{ return false; }
		public final boolean isProductValid(String productId)			{ return true; }
		public final boolean isSubscriptionSupported()					{ return true; }
		public final int getProductType(String itemName)				{ return IAP.ANDROID_PRODUCT_TYPE_CONSUMABLE; }
		public final void querySingleProduct(String productID)			{ }
		public final void buyProduct(String productId)					{ }
		public final void restoreUnclaimedItems()						{ }
		public final boolean hasInventoryLoaded()						{ return false; }

		public final int getIAPId()										{ return IAP_PROVIDER_NONE; }
		public final boolean isIAPSupported()							{ return true; }
		/**
		 * Identity mapping, so with this provider initSingleProduct stores each id as its own real
		 * id.
		 */
		public final String getRealProductId(String productId)			{ return productId; }
		public final String getCurrencySymbol()							{ return IAP.getCurrencySymbol("en", "US"); }
		public final boolean isIAPConnected()							{ return true; }
		public final boolean forceAsynchronousPurchaseAward()			{ return false; }

		/** Lifecycle **/
		public final void  tick(int delta)								{ }
		public final void  onIAPDestroy()								{ }
		public final void  onInventoryReceived(Hashtable<String, IAP.Inventory> invHash)					{ }
		public final void  onInventoryFailure()							{ }
		public final void  onAppStart()									{ }
		public final void  onAppStop()									{ }
		/**
		 * Returns "?" for every attribute and item.
		 */
		public final String getAttribute(int whichAttrib, String whichItem) { return "?"; }
		 
		public final void setButtonVisible(int visible) { }
		public final void setButtonCenterXY(int centerXY) { }
	}

	/**
	 * Clearing instance first means a failing constructor leaves it null rather than pointing at
	 * an older provider.
	 */
	public static void createIAPInstance() {
		instance = null;
		
		sm_transactionState = TRANSACTION_NONE;

		Debug.log("payment: Google");
		instance = new GluGoogleIAP(null);
		
		if (instance != null) {
			// Every product key is registered only after instance is set, because
			// initSingleProduct calls instance.getRealProductId and would throw with no provider.
			Enumeration<String> keysToLookup = IAP_PROVIDER_MASKS.keys();

			while (keysToLookup.hasMoreElements()) {
				initSingleProduct(keysToLookup.nextElement());
			}
		}
	}

	/** Add this to your onDestroy method **/
	public static void destroyIAPInstance()
	{	
		// Order matters: the provider's onIAPDestroy runs while instance still refers to it, and
		// the static fields are nulled afterwards.
		sm_transactionState = TRANSACTION_NONE;

		if(instance != null)
		{
			instance.onIAPDestroy();
		}
		
		instance = null;
		GluGoogleIAP.instance = null;
		// Dropping the thread reference lets a later getDataFromServer call start a new fetch
		// thread.
		m_getDataFromServerThread = null;
	}

	public static void onAppStart()	{ if (instance != null) { instance.onAppStart(); } }
	public static void onAppStop()	{ if (instance != null) { instance.onAppStop(); } }

	/**
	 * Each of these wrappers returns false when no provider exists, so callers need not null-check
	 * instance.
	 */
	public static boolean isIAPSupported()					{ return instance == null ? false : instance.isIAPSupported(); }
	public static boolean isGoogleServiceConnected()		{ return instance != null ? instance.isGoogleServiceConnected() : false; }
	public static boolean isSubscriptionSupported()			{ return instance == null ? false : instance.isSubscriptionSupported(); }
	public static boolean hasInventoryLoaded()				{ return instance == null ? false : instance.hasInventoryLoaded(); }
	
	/**
	 * Always false, whatever provider is active.
	 */
	public static boolean doesIAPHaveButton()				{ return false; }

	public static int getTransactionState()	{ return sm_transactionState; }
	public static void setTransactionState(int state)	{ sm_transactionState = state; }

	/**
	 * Precondition: instance must be non-null. A duplicate real id overwrites the earlier native
	 * id. A null real id makes Hashtable.put throw a NullPointerException.
	 */
	public static void initSingleProduct(String nativeProductId) {
		String workingRealProductId = instance.getRealProductId(nativeProductId);
		m_realToNativeProductIdHash.put(workingRealProductId, nativeProductId);  
		Debug.log("added... " + workingRealProductId + " / " + 
				m_realToNativeProductIdHash.get(workingRealProductId) + " ...to hash");
	}
	
	
	/**
	 * Per-product data, keyed by product id in the table passed to IAPObject.onInventoryReceived.
	 */
	protected static class Inventory {

		public String m_priceUS = null;
		public String m_name = null;
	}
	
	
	/**
	 * Returns "$" whatever language and country are passed in.
	 */
	public static final String getCurrencySymbol(final String who, final String country) {
		return "$";
	}

	/**
	 * Used for log text. Ids without a case fall to the default branch, so 15 gives "UNKNOWN
	 * (15)".
	 */
	public static String eventToString(int event) {
		switch (event) {
		case IAP_EVENT_IS_IAP_SUPPORTED:					return "IAP_EVENT_IS_IAP_SUPPORTED";
		case IAP_EVENT_BUY_PRODUCT:							return "IAP_EVENT_BUY_PRODUCT";
		case IAP_EVENT_RESTORE_UNCLAIMED_ITEMS:				return "IAP_EVENT_RESTORE_UNCLAIMED_ITEMS";
		case IAP_EVENT_INIT:								return "IAP_EVENT_INIT";
		case IAP_EVENT_GET_TRANSACTION_STATE:				return "IAP_EVENT_GET_TRANSACTION_STATE";
		case IAP_EVENT_TICK:								return "IAP_EVENT_TICK";
		case IAP_EVENT_GET_PRODUCT_TYPE:					return "IAP_EVENT_GET_PRODUCT_TYPE";
		case IAP_EVENT_IS_PRODUCT_VALID:					return "IAP_EVENT_IS_PRODUCT_VALID";
		case IAP_EVENT_DOES_IAP_HAVE_BUTTON:				return "IAP_EVENT_DOES_IAP_HAVE_BUTTON";
		case IAP_EVENT_SET_BUTTON_CENTER_XY:				return "IAP_EVENT_SET_BUTTON_CENTER_XY";
		case IAP_EVENT_SET_BUTTON_VISIBLE:					return "IAP_EVENT_SET_BUTTON_VISIBLE";
		case IAP_EVENT_IS_IAP_CONNECTED:					return "IAP_EVENT_IS_IAP_CONNECTED";
		case IAP_EVENT_QUERY_SINGLE_PRODUCT:				return "IAP_EVENT_QUERY_SINGLE_PRODUCT";
		case IAP_EVENT_IS_ITEM_SUPPORTED:					return "IAP_EVENT_IS_ITEM_SUPPORTED";
		case IAP_EVENT_REQUEST_PRODUCT_DATA:				return "IAP_EVENT_REQUEST_PRODUCT_DATA";
		case IAP_EVENT_INIT_PUBLIC_KEY:						return "IAP_EVENT_INIT_PUBLIC_KEY";
		case IAP_EVENT_INIT_SINGLE_PRODUCT:					return "IAP_EVENT_INIT_SINGLE_PRODUCT";
		case IAP_EVENT_IS_SUBS_SUPPORTED:					return "IAP_EVENT_IS_SUBS_SUPPORTED";
		case IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID:		return "IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID";
		case IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME:			return "IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME";
		case IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION:	return "IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION";
		case IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE:			return "IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE";
		case IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL:		return "IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL";
		default:  return "UNKNOWN (" + event + ")";
		}
	}
	
	/** Put any IAP implementation-specific API here **/
	public interface IAPObject {
		
		/**
		 * These constants are shared by every provider implementation. The timer values are plain
		 * products: 1000*10 = 10000 and 1000*60 = 60000.
		 */
		public final int		IAP_CONNECT_DO_NOT_RETRY			= 0xFACADE;
		public final int 		IAP_CONNECT_RETRY_TIMER				= 1000*10;
		
		public final int 		IAP_SERVER_COMMUNICATION_TIMEOUT	= 1000*60;
		public final int		IAP_SERVER_COMMUNICATION_DO_NOT_RETRY= 0xFACADE;
		
		public final int 		IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER = 1000*60;	
		public final int		IAP_ASYNCHRONOUS_ITEM_TO_GAME_DO_NOT_RETRY = 0xFACADE;
		
		/**
		 * Outcome codes a provider can use to track the state of a purchase in progress.
		 */
		public static final int PURCHASING_STATE_NONE				= 0;
		public static final int PURCHASING_STATE_PURCHASE_SUCCEEDED = 1;
		public static final int PURCHASING_STATE_PURCHASE_FAILED	= 2;
		public static final int PURCHASING_STATE_PURCHASE_USER_CANCELLED = 3;
		public static final int PURCHASING_STATE_NOT_IN_REGION		= 4;

		
		public String getAttribute(int whichAttrib, String whichItem);
		
		public void onInventoryFailure();
		public void onInventoryReceived(Hashtable<String, IAP.Inventory> invHash);
		public void onIAPDestroy();
		public void tick(int delta);
		public void setButtonVisible(int visible);
		public void setButtonCenterXY(int centerXY); 

		public void  init();
		public boolean isItemAvailable(String itemName);
		public boolean isProductValid(String productId);
		public boolean isSubscriptionSupported();
		public void querySingleProduct(String itemName);
		public int getProductType(String productId);
		
		public void buyProduct(String productId);
		public void restoreUnclaimedItems();
		
		public boolean isGoogleServiceConnected();
		public boolean hasInventoryLoaded();
				
		public int getIAPId();
		public boolean isIAPSupported();
	
		public boolean isIAPConnected();
		public boolean forceAsynchronousPurchaseAward();

		public void  onAppStart();
		public void  onAppStop();
		public String getRealProductId(String productId);
		public String getCurrencySymbol();
	}
	
	
	/** Hashtable whose putS() silently skips null values and can be chained. **/
	public static class SettingsHash<K,V> extends Hashtable<K,V>{
		/**
		 * Hashtable.put throws on a null value, so putS skips nulls instead. It returns this,
		 * allowing chains such as putS(a, x).putS(b, null).putS(c, z), which stores only a and c.
		 */
		public SettingsHash<K,V> putS(K key, V value) {
			if (value != null) {
				put(key,value);
			}
			return this;
		}
	}
	
	/**
	 * Custom View holding layout state for purchase UI subviews, indexed by the IAP_SUBVIEW_*
	 * constants.
	 */
	public static class IAPView extends View {
		
		public static final int DIALOG_TYPE_YES_NO = 1;
		public static final int DIALOG_TYPE_ALERT = 2;

		private static final int	DIALOG_OPEN_TIME = 500;
		/**
		 * Its top byte 0xC0 matches the alpha of the three paint colours set in the constructor.
		 */
		private static final int	TRANSPARENCY_MASK = 0xC0000000;

		// Layout constants
		private static final int	g1_FONT_SIZE = 18;
		private static final int	g1_ROUND_RECT_STROKE_WIDTH = 6;
		private static final int	g1_DIALOG_WIDTH_LANDSCAPE  = 280;
		private static final int	g1_DIALOG_HEIGHT_LANDSCAPE = 150;
		private static final int	g1_BUTTON_BOTTOM_MARGIN = 12;
		private static final int	g1_BUTTON_CENTER_MARGIN = 24;
		private static final int	g1_BUTTON_WIDTH = 60;
		private static final int	g1_BUTTON_HEIGHT = 40;

		// Current Resolution Layout Constants 
		private int 	FONT_SIZE					= g1_FONT_SIZE;
		private int 	ROUND_RECT_STROKE_WIDTH		= g1_ROUND_RECT_STROKE_WIDTH;

		private int 	DIALOG_WIDTH				= g1_DIALOG_WIDTH_LANDSCAPE;
		private int 	DIALOG_HEIGHT				= g1_DIALOG_HEIGHT_LANDSCAPE;

		private int 	BUTTON_WIDTH				= g1_BUTTON_WIDTH;
		private int 	BUTTON_HEIGHT				= g1_BUTTON_HEIGHT;
		private int 	BUTTON_BOTTOM_MARGIN		= g1_BUTTON_BOTTOM_MARGIN;
		private int 	BUTTON_CENTER_MARGIN		= g1_BUTTON_CENTER_MARGIN;		

		
		// Current result layout 
		private Paint m_textPaint					= null;
		private Paint m_roundRectOuterPaint			= null;
		private Paint m_roundRectInnerPaint			= null;
		/**
		 * Reset to 0 when the window turns INVISIBLE.
		 */
		private int   m_dialogTimer					= 0;
		private long  m_lastTickTime				= 0L;
		private RectF m_innerRectBounds				= new RectF();
		private RectF m_outerRectBounds				= new RectF();	   
		private Rect m_buttonPositiveRectBounds	= new Rect();
		private Rect m_buttonNegativeRectBounds	= new Rect();
		private Rect m_buttonNeutralRectBounds = new Rect();

		// Visibility of all subviews, one bit per subview index.
		private int   m_dialogType					= 0;
		/**
		 * Bit n is set when subview n is visible. For example, mask 3 (binary 11) means both the
		 * PayPal button (0) and the dialog (1) are visible.
		 */
		private int   m_subviewMask				= 0;

		private Rect  m_subviewRects[]				= new Rect[IAP_SUBVIEW_COUNT];

		/**
		 * With whichSubview 1, it tests bit 2, so a mask of 1 gives false and a mask of 2 gives
		 * true.
		 */
		public boolean isSubviewVisible(int whichSubview) {
			return (m_subviewMask & (1 << whichSubview)) != 0;
		}

				
		private void scaleLayoutConstants()
		{
		}

		private void recalculateIAPViewBounds()
		{
		}
				
		public IAPView(Context context) {
			super(context);

			scaleLayoutConstants(); 
			
			// A new Rect array holds nulls. Filling each slot with a (-1,-1,-1,-1) rect lets
			// setSubviewBounds write fields without a null check, and -1 marks bounds that are not
			// set.
			for (int i = 0; i < m_subviewRects.length; ++i) {
				m_subviewRects[i] = new Rect(-1,-1,-1,-1);
			}

			m_textPaint = new Paint();
			m_textPaint.setAntiAlias(true);
			m_textPaint.setFilterBitmap(true);
			m_textPaint.setTextSize(FONT_SIZE);
			// Text is drawn centred at x, fake-bolded, with 0xC0 alpha like the rectangle paints.
			m_textPaint.setColor(0xC0FFFFFF);
			m_textPaint.setTextAlign(Paint.Align.CENTER);
			m_textPaint.setFakeBoldText(true);
			
			m_roundRectOuterPaint = new Paint();
			m_roundRectOuterPaint.setAntiAlias(true);
			m_roundRectOuterPaint.setStrokeWidth(ROUND_RECT_STROKE_WIDTH);
			// The outer and inner rounded-rect paints share the stroke width and differ only in
			// colour.
			m_roundRectOuterPaint.setColor(0xC01BA038);
			m_roundRectInnerPaint = new Paint();
			m_roundRectInnerPaint.setAntiAlias(true);
			m_roundRectInnerPaint.setStrokeWidth(ROUND_RECT_STROKE_WIDTH);
			m_roundRectInnerPaint.setColor(0xC02BFF59);
		}
		
		@Override
		public void onDraw(Canvas canvas) {
		}
		
		@Override
		public void onWindowVisibilityChanged(int visibility) {
			// The super call runs first so View's own handling is kept. GONE matches neither
			// branch and changes nothing.
			super.onWindowVisibilityChanged(visibility);

			if (visibility == View.INVISIBLE )
			{
				m_dialogTimer = 0;
			}
			else if (visibility == View.VISIBLE)
			{
				// Records when the window became visible, in milliseconds.
				m_lastTickTime = System.currentTimeMillis();
			}
		}

		/** Sets the bounds for an IAP subview **/
		public void setSubviewBounds(int whichSubview, int left, int top, int right, int bottom) {
			// whichSubview must lie in 0..IAP_SUBVIEW_COUNT-1 (0 or 1), or the array index throws.
			// The fields are written into the existing Rect rather than replacing it.
			m_subviewRects[whichSubview].left = (left);
			m_subviewRects[whichSubview].top = (top);
			m_subviewRects[whichSubview].right = (right);
			m_subviewRects[whichSubview].bottom = (bottom);
						
			recalculateIAPViewBounds();
		}

		/** Used to specify if an IAP subview is visible or not, any subviews that are invisible will reset their rect bounds as the bounds will no longer be valid */
		public void setSubviewVisible(int whichSubview, boolean makeVisible) {
			// Showing only sets the bit and recalculates. Hiding also resets the rect to -1
			// values, and setSubviewBounds then does the recalculation.
			if (makeVisible) {
				// For subview 1, this ORs in 2, so a mask of 1 becomes 3.
				m_subviewMask |= (1 << whichSubview);

				recalculateIAPViewBounds();
			} else {
				// For subview 1, this ANDs with ~2, so a mask of 3 becomes 1.
				m_subviewMask &= ~(1 << whichSubview);
				setSubviewBounds(whichSubview, -1, -1, -1, -1);
			}
		}

	}

	
	
	/**
	 * JSON key names for game, market and product entries, meant for the parseJSONData overloads.
	 */
	private static String JSON_PROPERTY_GAME = "game";
	private static String JSON_PROPERTY_MARKET = "market";
	private static String JSON_PROPERTY_PRODUCTS = "products";
	private static String JSON_PROPERTY_PRODUCTS_PRODUCT = "product";
	private static String JSON_PROPERTY_PRODUCTS_PRICE = "price_us";
	private static String JSON_PROPERTY_PRODUCTS_NAME = "name";
	
	
	private static void parseJSONData(char[] charArr, int length) throws Exception
    {
    }
	
	public static void enablePropertiesDecidedVariant(String newVar) {
	}

	private static void parseJSONData(byte[] charArr, int length)  throws Exception { 
	}

	/**
	 * Non-null only while a fetch thread started by getDataFromServer is running or has just been
	 * created.
	 */
	private static Thread m_getDataFromServerThread = null;
	
	
	/**
	 * Maps a provider id to the name used for server data. IAP_PROVIDER_NONE maps to "test". Any
	 * other unlisted id goes through Debug.devDie and then returns null.
	 */
	public static final String iapVariantToGluServerName(int thisIap) {
		switch (thisIap) {
		case IAP_PROVIDER_GOOGLE:  return "google";
		case IAP_PROVIDER_BOKU:    return "boku";
		case IAP_PROVIDER_PAYPAL:  return "paypal";
		case IAP_PROVIDER_BANGO:   return "bango";
		case IAP_PROVIDER_VODAFONE:return "vodafone";
		case IAP_PROVIDER_NONE:    return "test";
		case IAP_PROVIDER_VERIZON: return "verizon";
		default:  Debug.devDie("Failed to get variant: " + thisIap); return null;
		}
	}

	private static void doGetDataFromServer(final int variant) {
	}
	
	/**
	 * Returns the same fixed URL string whatever variantName is passed.
	 */
	private static String constructURL(final String variantName) {
		return "http://www.iap-data.example/gunbros.txt";
	}

	
	public static void getLocalJSONData(final int variant) {
	}
	
	
	/** Start the thread. This method is fully re-entrant as it will not start the thread if the thread is already running. **/
	public static boolean getDataFromServer(final int variant)
	{
		boolean success = false;
		// A thread starts only when no reference is held. The thread clears the field itself after
		// doGetDataFromServer returns, which lets a later call start another.
		if (m_getDataFromServerThread == null)
		{
			m_getDataFromServerThread = new Thread() {
				@Override
				public void run() {
					doGetDataFromServer(variant);
					m_getDataFromServerThread = null;
				}
			};

			m_getDataFromServerThread.start();
			// True only when this call started a thread. A call made while one is still held
			// returns false.
			success = true;
		}
		return success;
	}

	public static IAPView getIAPView() {
		return null;
	}
	
	public static void displayAsyncSuccessMessage() {
	}

	public static void displayAsyncFailureMessage() {
	}

	/**
	 * The parameter shadows the static instance field. Returns false for a null id, an id missing
	 * from IAP_PROVIDER_MASKS, or a null provider.
	 */
	public static boolean isItemSupported(IAPObject instance, String realProductId) {
		
		if( realProductId == null) { 
			return false;
		}
		java.lang.Long workingLong = IAP.IAP_PROVIDER_MASKS.get(realProductId);
		
		if (workingLong == null || instance == null ) 
		{	
			return false;
		}
		
		// ANDs the provider's getIAPId value with the product's mask and asks the provider about
		// availability only if the result is non-zero. With the dummy provider, getIAPId is 0, so
		// the AND is 0 and the answer is false.
		return (((instance.getIAPId() & workingLong)) != 0) ? instance.isItemAvailable(realProductId) : false;
	}

	/**
	 * Passes the static provider to isItemSupported.
	 */
	public static boolean nativeIsItemSupported(String realProductId) {
		return isItemSupported(instance, realProductId);
	}
}
