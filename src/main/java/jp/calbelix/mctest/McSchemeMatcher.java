package jp.calbelix.mctest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.calbelix.api.Item;
import jp.calbelix.api.Premium;
import jp.calbelix.billing.PurchaseActivity;
import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.mctest.util.DeviceUtil;
import jp.calbelix.mctest.util.MarketUtil;
import jp.calbelix.mctest.util.NetUtil;

class McSchemeMatcher {
	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	private static final String TWITTER_PACKAGE = "com.twitter.android";
	private static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final String MC_MODULE_INDEX = "index";
	public static final String MC_MODULE_BOOKSHELF = "bookshelf";
	public static final String MC_MODULE_PAGE = "page";
	public static final String MC_MODULE_CLIPPING = "clipping";
	private static final String MC_SCHEME_PROTOCOL = "^mc:///(.+)";
	private static final String MC_SCHEME_ENTRY = "entry";
	private static final String MC_SCHEME_SHARE = "share";
	private static final String MC_SCHEME_WALLPAPER = "wallpaler";
	private static final String MC_SCHEME_SUBSCRIBE = "subscribe";
	private static final String MC_SCHEME_BRIGHTCOVE = "brightcove";
	private static final String MC_SCHEME_OPEN_URL = "open_url";
	private static final String MC_SCHEME_OPEN_SNAPSHOT = "snapshot_entry";
	private static final String MC_SCHEME_PAGE = "page";
	private static final String MC_SCHEME_PREMIUM = "premium";
	private static final String MC_SCHEME_DOWNLOAD_URL = "download_url";

	private static final String BRIGHTCOVE_TYPE_PLAYLIST = "videolist";
	private static final String BRIGHTCOVE_TYPE_PLAYER = "videoplayer";

	private static final String SHARE_SERVICE_FACEBOOK = "facebook";
	private static final String SHARE_SERVICE_TWITTER = "twitter";
	private static final String SHARE_SERVICE_WEIBO = "weibo";
	private static final String TAG = "McMatcher";


	/**
	 * Any exception from startActivity, not only a missing app, sends the user to the Play Store
	 * page of the intent's package; every caller here sets a package first.
	 */
	private static void startOrInstall(Context context, Intent intent) {
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// Not installed or disabled
			NetUtil.jumpToPlayStore(context, intent.getPackage());
		}
	}

	public String[] match(String url) {
		String[] ret = new String[0];
		Pattern p = Pattern.compile(MC_SCHEME_PROTOCOL);
		Matcher matcher = p.matcher(url);

		if(matcher.matches()) {
			ret = matcher.group(1).split("/");
		}
		return ret;
	}

	public void handle(Activity context, String url){
        Uri uri = Uri.parse(url);
		String[] matches = uri.getPath().split("/");
		if (matches.length > 1) {
			switch (matches[1]) {
				// Open a Page
				case MC_SCHEME_ENTRY:
					if (matches.length == 4) {
						Intent i = new Intent(context, PageActivity.class);
						i.putExtra(PageActivity.EXTRAKEY_BOOK_ID, matches[2]);
						i.putExtra(PageActivity.EXTRAKEY_ENTRY_ID, matches[3]);
						context.startActivityForResult(i, Constant.REQUEST_CODE_MISC);
					} else {
						DebugUtil.log("In app url scheme error : " + url);
					}
					break;

				// Open a snapshot Page
				case MC_SCHEME_OPEN_SNAPSHOT:
					if (matches.length == 4) {
						Intent i = new Intent(context, PageActivity.class);
						i.putExtra(PageActivity.EXTRAKEY_BOOK_ID, matches[2]);
						i.putExtra(PageActivity.EXTRAKEY_ENTRY_ID, matches[3]);
						// The snapshot flag makes PageActivity read the book from its on-device
						// snapshot folder instead of the API.
						i.putExtra(PageActivity.EXTRAKEY_SNAPSHOT, true);
						context.startActivityForResult(i, Constant.REQUEST_CODE_MISC);
					} else {
						DebugUtil.log("In app url scheme error : " + url);
					}
					break;

				// Select the matching module item in the main activity
				case MC_SCHEME_PAGE:
					if (matches.length == 3) {
						Item[] items = ApiManager.getInstance().getAppJson().getModule().getItems();
						int index = 0;
						for (Item item : items) {
							String inAppUrl = item.getInAppUrl();
							// The whole incoming URL must equal an item's in-app URL. On a match
							// the break keeps index at that item; with no match the loop ends with
							// index equal to items.length and nothing is selected.
							if (inAppUrl.equals(url)) {
								DebugUtil.log(item.getHtml().getUrl());
								break;
							}
							index +=1;
						}
						// The context must be McMainActivity for this command; any other activity
						// fails the cast.
						if (index < items.length) ((McMainActivity)context).selectItem(index );
					} else {
						DebugUtil.log("In app url scheme error : " + url);
					}
					break;

				// Open a Entry List
				case MC_MODULE_INDEX:
					if (matches.length == 3) {
						Intent i = new Intent(context, IndexActivity.class);
						i.putExtra("book_id", matches[2]);
						context.startActivityForResult(i, Constant.REQUEST_CODE_MISC);
					} else {
						DebugUtil.log("In app url scheme error : " + url);
					}
					break;

				// Open the premium page
				case MC_SCHEME_PREMIUM:
					// The premium page reuses IndexActivity with a page url and screen name from
					// the app JSON instead of a book id, and ignores the segment count.
					Intent i = new Intent(context, IndexActivity.class);
					Premium premium = ApiManager.getInstance().getAppJson().getFeatures().getPremium();
					i.putExtra("url", premium.getHtml().getUrl());
					i.putExtra("screen_name",
							premium.getMeta().getAnalytics().getScreenName());
					context.startActivityForResult(i, Constant.REQUEST_CODE_MISC);
					break;

				// Open a URL in external browser
				case MC_SCHEME_OPEN_URL:
					String newUrl = uri.getQueryParameter("url");
					if (newUrl != null) {
						DebugUtil.log(newUrl);
						// getQueryParameter already returns a decoded value, and Uri.decode
						// decodes it once more, so a value sent as %2520 arrives as a space.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(newUrl)));
						context.startActivityForResult(browserIntent, Constant.REQUEST_CODE_MISC);
					} else {
						DebugUtil.log("In app url scheme error : " + url);
					}
					break;

				// Subscribe
				case MC_SCHEME_SUBSCRIBE:
					if (matches.length == 3) {
						Intent intent = new Intent(context, PurchaseActivity.class);
						intent.putExtra("subscription", matches[2]);
						context.startActivityForResult(intent, Constant.REQUEST_CODE_MISC);
					} else {
						DebugUtil.log("In app url scheme error : "+Arrays.toString(matches));
					}
					break;

				case MC_SCHEME_DOWNLOAD_URL:
					String downloadUrl = uri.getQueryParameter("url");
					// Consider the cases where there is no . (period) in the url
					try {
						String path = new URL(downloadUrl).getPath();
						// Only the last three characters of the path are checked: /files/guide.pdf
						// passes, and so does a path ending in pdf without a period. URL.getPath
						// excludes the query string.
						if(path.endsWith("pdf"))
							MarketUtil.openPdfWithAdobe(context, downloadUrl);
						else{
							DebugUtil.log("Download url is supported only for the url with .pdf extension");
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					break;

				case MC_SCHEME_WALLPAPER:
					DeviceUtil.setWallpaper(context, uri.getQueryParameter("url"));
					break;

				case MC_SCHEME_SHARE:
					Intent shareIntent = new Intent();
					switch (matches.length > 2 ? matches[2] : "") {
						case (SHARE_SERVICE_FACEBOOK):
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.setPackage(FACEBOOK_PACKAGE);
							shareIntent.setType("text/plain");
							// Facebook receives only the url parameter, while Twitter and Weibo
							// get text and url joined by a space.
							shareIntent.putExtra(Intent.EXTRA_TEXT, uri.getQueryParameter("url"));

							startOrInstall(context, shareIntent);

							break;

						case (SHARE_SERVICE_TWITTER):
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.setPackage(TWITTER_PACKAGE);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, uri.getQueryParameter("text")
									+" "+uri.getQueryParameter("url"));

							startOrInstall(context, shareIntent);

							break;

						case (SHARE_SERVICE_WEIBO):
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.setPackage(WEIBO_PACKAGE);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, uri.getQueryParameter("text")+" "+uri.getQueryParameter("url"));
							startOrInstall(context, shareIntent);

							break;


						default : DebugUtil.log("In app url scheme error : "+url);
					}
					break;

				// Opening Brightcove player
				case MC_SCHEME_BRIGHTCOVE:
					if (matches.length == 4) {
						Intent intent = new Intent(context, BrightcovePlayerFragmentActivity.class);
						switch (matches[2]) {
							case BRIGHTCOVE_TYPE_PLAYER:
								intent.putExtra("VIDOE_ID", matches[3]);
								break;

							case BRIGHTCOVE_TYPE_PLAYLIST:
								intent.putExtra("PLAYLIST_ID", matches[3]);
								break;

							default:
								DebugUtil.log("In app url scheme error : "+url);
								// An unknown type returns before startActivity, so no player opens
								// without an id.
								return;
						}
						context.startActivity(intent);
					}
					break;

			}
		}
	}
}
