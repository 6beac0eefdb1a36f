/*
 * Shows the pages of a book, or of the user's clippings, in a swipeable pager with one WebView
 * fragment per page. onCreate reads the book id, entry id, clipping flag and snapshot flag from
 * the intent. Pages come from the clipping store, from book.json in a snapshot folder, from the
 * API cache, or from a download that ends in openEntryInBook. Each of these calls setPageIndex,
 * which builds the adapter, jumps to the entry's page and reports screen views as the user swipes.
 * The options menu offers clipping and sharing of the current page when the app JSON enables them.
 */
package jp.calbelix.mctest;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import jp.calbelix.api.Book;
import jp.calbelix.api.Clipping;
import jp.calbelix.api.ClippingItem;
import jp.calbelix.api.Page;
import jp.calbelix.api.Share;
import jp.calbelix.api.ShareItem;
import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.mctest.util.DeviceUtil;
import jp.calbelix.view.SwipeableViewPager;

public class PageActivity extends McBaseActivity implements  WebViewFragment.WebViewFragmentListener {
	public static final String EXTRAKEY_BOOK_ID = "book_id";
	public static final String EXTRAKEY_ENTRY_ID = "entry_id";
	public static final String EXTRAKEY_CLIPPING = "clipping";
	public static final String EXTRAKEY_SNAPSHOT = "snapshot";
    private static final int MENU_ID_CLIP_PAGE = 20;
    private static final int MENU_ID_SHARE = 21;

	/**
	 * The {@link android.support.v4.view.ViewPager} that will host the section contents.
	 */
	private SwipeableViewPager mViewPager;
	private Page[] mPages;
	private boolean mEnableClipping;
	private boolean mEnableShare;
    private String mClippingLocalizedName;

	private ProgressDialog progressDialog;
	private String bookId;
	private boolean isSnapshot;
    private SectionsPagerAdapter mSectionsPagerAdapter;
	private final Handler mHandler = new Handler();
    private boolean mIsFirstPage = false;

    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page);
		DeviceUtil.setOrientation(this);
		DebugUtil.trace();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

		Bundle bundle = getIntent().getExtras();
		// Without extras there is no book or entry to show, so the screen closes.
		if (bundle == null) {
			DebugUtil.log("No parameter has passed to PageActivity");
			finish();
		} else {
            bookId = bundle.getString(EXTRAKEY_BOOK_ID);
            final String entry = bundle.getString(EXTRAKEY_ENTRY_ID);
			boolean isClipping = bundle.getBoolean(EXTRAKEY_CLIPPING);
			isSnapshot = bundle.getBoolean(EXTRAKEY_SNAPSHOT);
			// A snapshot book id must resolve to a folder inside the snapshot root; otherwise the
			// screen closes before any file is read.
			if (isSnapshot && !isSnapshotPathInRoot()) {
				DebugUtil.log("Invalid snapshot book id : " + bookId);
				finish();
				return;
			}
            if (isClipping) {
				DebugUtil.log("Opening clipping article");
				setTitle(getClippingTitle());
				mPages = ClippingManager.getInstance().loadClippings().toArray(new Page[0]);
				int index = 0;
				for (int i = 0; i < mPages.length; i++) {
					// The first page, in list order, whose in-app URL contains the entry id as a
					// substring is shown; with no match the first page is shown.
					if (mPages[i].getInAppUrl().contains(entry)) {
						index = i;
						break;
					}
				}
				setPageIndex(index);
			} else {
				Clipping clipping = ApiManager.getInstance().getAppJson().getFeatures().getClipping();
                // Menu items are offered only for features the app JSON declares; clipping mode
                // skips this block, so its menu stays empty.
                if (clipping != null) {
					mEnableClipping = true;
					mClippingLocalizedName = getClippingTitle();
					DebugUtil.log("Enable Clipping");
				}

				Share share = ApiManager.getInstance().getAppJson().getFeatures().getShare();
				if (share != null) {
					mEnableShare = true;
				}


                Book book = null;
				if (isSnapshot) {
					DebugUtil.log("Opening snapshot page");
					// A snapshot book is read from book.json in its snapshot folder; a read or
					// parse failure closes the screen.
					String bookJson = getSnapshotPath() + "/book.json";
					ObjectMapper mapper = new ObjectMapper();
					try {
						book = mapper.readValue(new File(bookJson) , Book.class);
					} catch (IOException e) {
						e.printStackTrace();
						finish();
						return;
					}
				} else {
					// A null result here means the book is not held locally and must be
					// downloaded.
					book = ApiManager.getInstance().getBookJson(bookId);
				}


				if (book != null) {
					// 既にbookがある場合はブックを表示
					openEntryInBook(book, entry);
				} else {
					// ブックをダウンロードしてから表示する
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getResources().getString(R.string.label_downloading));
					progressDialog.show();
                    HttpTask httpTask = new HttpTask();
                    // The continuation runs when the request ends, whether it succeeded or failed;
                    // the UI work is posted to mHandler, which was created on the main thread with
                    // this activity.
                    httpTask.requestBookJson(bookId).continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // If the activity was torn down during the download, nothing
                                    // is opened.
                                    if (getSupportFragmentManager().isDestroyed()) {
                                        return;
                                    }
                                    // The book is read again from ApiManager after the request; if
                                    // it is still null, openEntryInBook closes the screen.
                                    openEntryInBook(ApiManager.getInstance().getBookJson(bookId), entry);
                                    progressDialog.dismiss();

                                }
                            });
                            return null;
                        }
                    });
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A download that ends later shows nothing; its dialog goes with this screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void openEntryInBook(Book book, String entry) {
		if (book == null) {
			// The book could not be downloaded
			finish();
			return;
		}
		setTitle(book.getTitle());
		mPages = book.getPages();
		int index = 0;
		for (int i = 0; i < mPages.length; i++) {
			if (mPages[i].getInAppUrl().contains(entry)) {
				index = i;
				break;
			}
		}
		setPageIndex(index);
	}

    private String getClippingTitle() {
        return ApiManager.getInstance().getModuleTitle(McSchemeMatcher.MC_MODULE_CLIPPING);
    }

	private void setPageIndex(int index) {
		// Builds a new adapter over mPages, so mPages must be set before this call.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (SwipeableViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(index);

        // The listener is attached after setCurrentItem, so the starting page produces no
        // onPageSelected. The first onPageScrolled reports it instead, and clearing the flag stops
        // later scrolls from repeating the report.
        mIsFirstPage = true;
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if(mIsFirstPage) {
                    DebugUtil.log("onPageScrolled at first page " + position + ", " + positionOffset + ", " + positionOffsetPixels);
                    mIsFirstPage = false;
                    String screenName = mPages[position].getMeta().getAnalytics().getScreenName();
                    // A page without an analytics screen name is reported under its HTML URL.
                    if (screenName.equals("")) {
                        screenName = mPages[position].getHtml().getUrl();
                    }
                    AnalyticsManager.sendScreen(screenName);
                }
            }

            @Override
            public void onPageSelected(int position) {
                DebugUtil.log("onPageSelected " + position);
                String screenName = mPages[position].getMeta().getAnalytics().getScreenName();
                if (screenName.equals("")) {
                    screenName = mPages[position].getHtml().getUrl();
                }
                AnalyticsManager.sendScreen(screenName);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		DebugUtil.trace();

		if (mEnableClipping) {
            MenuItem menuItem;
            String title = String.format(getString(R.string.label_add_to_clipping), mClippingLocalizedName);
            menuItem = menu.add(0, MENU_ID_CLIP_PAGE, 0, title);
            menuItem.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_add));
            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		}

		if (mEnableShare) {
            MenuItem menuItem;
            String title = getString(R.string.label_share_article);
            menuItem = menu.add(0, MENU_ID_SHARE, 0, title);
            menuItem.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_share));
            MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (MENU_ID_CLIP_PAGE): {
                Clipping clipping = ApiManager.getInstance().getAppJson().getFeatures().getClipping();
                String uploadRestoreUrl = clipping.getUploadRestoreUrl();
                // When the clipping feature has an upload/restore URL, clipping needs a non-empty
                // auth_token preference; otherwise a toast asks for login and nothing is saved.
                if (uploadRestoreUrl != null && McPreferenceManager.get("auth_token").equals("")) {
                    Toast.makeText(this, "need to login", Toast.LENGTH_SHORT).show();
                    break;
                }
                ClippingItem clippingItem = mPages[mViewPager.getCurrentItem()].getMeta().getClippingItem();
                Page pageToClip = mPages[mViewPager.getCurrentItem()];
                // A false result from addClipping shows the duplicated message instead of the
                // added one.
                if (ClippingManager.getInstance().addClipping(clippingItem, pageToClip)) {
                    Toast.makeText(this, String.format(getString(R.string.msg_clipping_added), mClippingLocalizedName), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, String.format(getString(R.string.msg_clipping_duplicated), mClippingLocalizedName), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case (MENU_ID_SHARE): {
                ShareItem shareItem = mPages[mViewPager.getCurrentItem()].getMeta().getShareItem();
                // Shares the item's text and its first link separated by a space; empty text gives
                // "", so share shows the failure toast instead.
                share(TextUtils.isEmpty(shareItem.getText()) ? "" : shareItem.getText() + " " + shareItem.getLinks()[0]);


                break;
            }
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        // Returns true for every item, including ids not handled here.
        return true;
    }

    @Override
    protected void reloadMainView() {
        // The tag lookup finds only a fragment the pager has already created; null means there is
        // nothing to reload.
        WebViewFragment f = (WebViewFragment) mSectionsPagerAdapter.getActiveFragment(mViewPager, mViewPager.getCurrentItem());
        if (f != null) {
            f.clearCache();
            f.reload();
        }
    }


    /**
	 * Provides a WebViewFragment for each page of the book.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		private final FragmentManager mFragmentManager;
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragmentManager = fm;
		}

		@Override
		public Fragment getItem(int position) {
			// A fresh fragment is built each time; FragmentPagerAdapter calls getItem only when no
			// fragment with that position's tag exists.
			WebViewFragment f = new WebViewFragment();
			f.setListener(PageActivity.this);
			String snapshotUrl = "";
			if (isSnapshot) {
				snapshotUrl = "file://" + getSnapshotPath() + "/";
			}
			String url = snapshotUrl + mPages[position].getHtml().getUrl();
			Bundle b = new Bundle();
            b.putString("url", url);
			f.setArguments(b);
			return f;
		}

		@Override
		public int getCount() {
			return mPages.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mPages[position].getTitle();
		}

		public Fragment getActiveFragment(final ViewPager container, int position) {
			String name = makeFragmentName(container.getId(), position);
			return mFragmentManager.findFragmentByTag(name);
		}
		private String makeFragmentName(int viewId, int index) {
			// Rebuilds the tag FragmentPagerAdapter gives its fragments, e.g. pager id 7 and
			// position 2 give android:switcher:7:2.
			return "android:switcher:" + viewId + ":" + index;
		}
	}

	@Override
	public void onSwipeDisabled() {
		DebugUtil.log("Disable ViewPager swipe");
		// A WebViewFragment calls this through the listener set in getItem, so the page can keep
		// the pager from taking horizontal swipes.
		mViewPager.disableSwipe();
	}

	@Override
	public void onSwipeEnabled() {
		DebugUtil.log("Enable ViewPager swipe");
		mViewPager.enableSwipe();
	}

    private void share(String text){
        // Null or empty text shows a toast; otherwise any exception from starting the send intent,
        // such as no app to receive it, is only printed.
        if (text != null && !text.equals("")) {
            try{
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(this, "Failed to get the content", Toast.LENGTH_SHORT).show();
        }
    }


	private String getSnapshotPath() {
		// The book id is joined to the snapshot root as one path segment; an id with .. can point
		// elsewhere, which isSnapshotPathInRoot checks.
		return BookshelfFragment.getSnapshotRootPath(getApplicationContext()) + "/" + bookId;
	}

	private boolean isSnapshotPathInRoot() {
		try {
			String root = new File(BookshelfFragment.getSnapshotRootPath(getApplicationContext())).getCanonicalPath();
			String path = new File(getSnapshotPath()).getCanonicalPath();
			// Canonical paths resolve .. and symbolic links. The trailing separator stops a root
			// /r/snap from accepting a sibling such as /r/snap2/b1, and an IOException counts as
			// outside.
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
