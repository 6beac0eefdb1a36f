/*
 * Shows a book's index pages, or a single URL, in a fragment. The extras choose the source. A book
 * id with the bookshelf flag reads from SnapshotManager. A book id without it reads ApiManager's
 * cached book, downloading it first behind a progress dialog when absent. A URL alone shows one
 * web view, and no extras finish the screen. One index gives a WebViewFragment and several give a
 * PageableFragment. The analytics screen name comes from the extra, else the book meta, else the
 * first index URL.
 */
package jp.calbelix.mctest;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import bolts.Continuation;
import bolts.Task;

import jp.calbelix.api.Book;
import jp.calbelix.api.Index;
import jp.calbelix.api.Style;
import jp.calbelix.mctest.util.DebugUtil;

public class IndexActivity extends McBaseActivity {
	
	public static final String EXTRAKEY_BOOK_ID = "book_id";
	public static final String EXTRAKEY_URL = "url";
	public static final String EXTRAKEY_BOOKSHELF = "bookshelf";
	public static final String EXTRAKEY_ANALYTICS_SCREEN_NAME = "screen_name";
	/**
	 * Created only when a download is needed; dismissed by the download callback or in onDestroy.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Built on the UI thread, so runnables posted from the download callback touch views on that
	 * thread.
	 */
	private final Handler mHandler = new Handler();
	private String mScreenName = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_index);
	    
        DebugUtil.trace();

	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    Style style = ApiManager.getInstance().getAppJson().getStyle();
	    if( style != null ) {
	    	String navColor = style.getNavigationBarColor();
	    	if( navColor != null ) {
	    		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(navColor));
	    		getSupportActionBar().setBackgroundDrawable(colorDrawable);
	    	}
	    }

	    // On recreation the fragment manager restores the fragment it already holds, so adding one
	    // again would duplicate it.
	    if (savedInstanceState == null) {
	    	// Requires start extras; getExtras returning null would throw here.
	    	String bookId = getIntent().getExtras().getString(EXTRAKEY_BOOK_ID);
	    	String url = getIntent().getExtras().getString(EXTRAKEY_URL);
	    	boolean isBookshelf = getIntent().getExtras().getBoolean(EXTRAKEY_BOOKSHELF);
	    	String screen = getIntent().getExtras().getString(EXTRAKEY_ANALYTICS_SCREEN_NAME);
	    	if( screen != null ) {
	    		mScreenName = screen;
	    	}
	    	if( bookId != null ) {
	    		if( isBookshelf ) {
	    			showIndexes(bookId, true);
	    		} else {
	    			Book book = ApiManager.getInstance().getBookJson(bookId);
	    			if( book != null ) {
	    				showIndexes(bookId, false);
	    			} else {
	    				mProgressDialog = new ProgressDialog(this);
		    			mProgressDialog.setMessage(getResources().getString(R.string.label_downloading));
		    		    mProgressDialog.show();
		    			HttpTask task = new HttpTask();
		    			// The download task always succeeds; if the book still is not cached,
		    			// showIndexes finishes the activity.
		    			task.requestBookJson(bookId)
		    			.continueWith(new Continuation<Void,Void>(){

		    				@Override
		    				public Void then(Task<Void> task) throws Exception {
		    					mHandler.post( new Runnable() {

		    						@Override
		    						public void run() {
		    							// The activity may be gone before the download ends, and
		    							// committing a fragment then would fail.
		    							if (getSupportFragmentManager().isDestroyed()) {
		    								return;
		    							}
		    		    		    	showIndexes(bookId, false);
		    		    		    	mProgressDialog.dismiss();
		    		    		    	// onResume may have sent an empty name before the book was
		    		    		    	// known, so the name set by showIndexes is sent again
		    		    		    	// here.
		    		    		    	AnalyticsManager.sendScreen(mScreenName);
		    							
		    						}
		    					});
		    					return null;
		    				}});
	    			}
	    		}
	    	} else if( url != null ) {
	        	startFragment(url);
	    	} else {
	    		DebugUtil.log("Never come here");
	    		finish();
	    	}
	        
	    }
    }

	@Override
	protected void onResume() {
		super.onResume();
        DebugUtil.trace();
        AnalyticsManager.sendScreen(mScreenName);
	}

	@Override
	protected void onDestroy() {
		// A download that ends later shows nothing; its dialog goes with this screen.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}


    /**
     * Finishes the activity when the book cannot be read. Otherwise it sets the title and colors
     * and adds one fragment to the container.
     */
    private void showIndexes(String bookId, boolean bookshelf) {
		Book book;
		Index[] indexes;
    	if( bookshelf ) {
    		book = SnapshotManager.getInstance(this).getBookJson(bookId);
    	} else {
    		book = ApiManager.getInstance().getBookJson(bookId);
    	}
    	if( book == null ) {
    		// The book could not be read or downloaded
    		finish();
    		return;
    	}
    	indexes = book.getIndexes();
    	// For example, with no extra and an empty meta screen name, the name becomes the first
    	// index's URL.
    	if( mScreenName.equals("")) {
    		mScreenName = book.getMeta().getAnalytics().getScreenName();
    		if( mScreenName.equals("")) {
    			mScreenName = indexes[0].getHtml().getUrl();
    		}
    	}
    	setTitle(book.getTitle());
		// The style always comes from ApiManager, even for bookshelf books. The catch also covers
		// a missing book there and a color string Color.parseColor rejects.
		try {
			Style style = ApiManager.getInstance().getBookJson(bookId).getStyle();
			if( style != null ) {
				String navColor = style.getNavigationBarColor();
				if( navColor != null ) {
					ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(navColor));
				    getSupportActionBar().setBackgroundDrawable(colorDrawable);
				}
			}
		} catch (Exception e1) {
			// the book style is optional; keep the current action bar color
		}
		Fragment fragment;
    	if( indexes.length <= 1 ) {
    		String url;
    		if( bookshelf ) {
    			// Bookshelf URLs prefix the snapshot's base URL to the index's relative URL; other
    			// books use that URL as is.
    			url = SnapshotManager.getInstance(IndexActivity.this).getBookUrl(bookId) + indexes[0].getHtml().getUrl();
    		} else {
    			url = indexes[0].getHtml().getUrl();
    		}
    		fragment = new WebViewFragment();
    		Bundle args = new Bundle();
    	    args.putString("url", url);
    	    fragment.setArguments(args);
    	} else {
    		String[] urls = new String[indexes.length];
    		for( int i = 0 ; i < indexes.length; ++i ) {
    			if( bookshelf ) {
        			urls[i] = SnapshotManager.getInstance(IndexActivity.this).getBookUrl(bookId) + indexes[i].getHtml().getUrl();
        		} else {
        			urls[i] = indexes[i].getHtml().getUrl();
        		}
    		}
    		// Each page's URL keeps the order of the book's indexes.
    		fragment = new PageableFragment();
    		Bundle args = new Bundle();
    	    args.putStringArray("urls", urls);
            fragment.setArguments(args);
    	}
    	getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.container, fragment)
        .commit();
    		
    }

    /**
     * Shows the given URL in a single web view without loading any book data.
     */
    private void startFragment(String url) {
    	Fragment f = new WebViewFragment();
    	Bundle bundle = new Bundle();
        bundle.putString("url", url);
        f.setArguments(bundle);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, f)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    DebugUtil.trace();
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// The Up button closes this screen instead of going to a parent activity.
	    	finish();
	        break;

	    default:
	        break;
	    }
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void reloadMainView() {
        // Reloads the fragment first in the manager's list as a WebViewFragment, clearing its
        // cache first.
        WebViewFragment f = (WebViewFragment)getSupportFragmentManager().getFragments().get(0);
        f.clearCache();
        f.reload();
    }
}
