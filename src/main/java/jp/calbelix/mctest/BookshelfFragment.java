/*
 * Shows a grid of books read from a bookshelf JSON, then downloads, unpacks, opens and deletes
 * each book's snapshot archive. The JSON comes from a Volley GET that carries the app token
 * header. Each good response is cached in SharedPreferences, and that cached copy is shown when a
 * later request fails. Tapping a book starts a DownloadTask, which enqueues the archive with
 * DownloadManager and polls its status on a background thread. When it finishes it unzips the
 * archive into a book directory and offers to open it in IndexActivity. Running tasks are kept in
 * mTaskMap by archive URL so they can be cancelled from a dialog or from onPause, and
 * mOpenDialogOpening keeps at most one completion dialog on screen.
 */
package jp.calbelix.mctest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.calbelix.config.MCConfigAccess;
import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.mctest.util.DeviceUtil;
import jp.calbelix.mctest.util.FileUtil;
import jp.calbelix.mctest.util.NetUtil;
import jp.calbelix.mctest.util.ZipUtil;
import jp.calbelix.mctest.volley.ExtendedImageLoader;
import jp.calbelix.mctest.volley.ImageCacheManager;
import jp.calbelix.mctest.volley.RequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 書棚の Fragment
 *
 */
public class BookshelfFragment extends Fragment {

    protected static final String TAG = "Bookshelf";

    /** 横画面での列数 */
    private static final int COLUMN_COUNT_LANDSCAPE = 3;

    /** 縦画面での列数 */
    private static final int COLUMN_COUNT_PORTRAIT = 2;

    /** GridView */
    private GridView mGridView;

    /** 列数 */
    private int mColumnCount;

    /** 親アクティビティ */
    private Activity mActivity;
    
    /** 書棚JSONのURLをアクティビティから受け取るための引数名 */
    public static final String ARG_URL = "url";

    /**
     * Subfolder name used both by getSnapshotRootPath and by the DownloadManager destination in
     * DownloadTask.download, so the root path and the downloaded archives point at the same folder
     * under the app's external Download directory.
     */
    private static final String DIR_NAME_SNAPSHOT = "snapshot";

    /** スナップショットコンテンツを保存するディレクトリ */
    public static String getSnapshotRootPath(Context context) {
        return context.getExternalFilesDir(null) + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + DIR_NAME_SNAPSHOT;
    }

    /** 書棚JSONのダウンロード中のインジケータ */
    ProgressDialog mProgressDialog;

    /** Volley timeout, msec */
    private static final int VOLLEY_TIMEOUT_MS = 10 * 1000;

    /** このフラグメントのレイアウトのルートViewのキャッシュ */
    private View mRootView;

    /** スナップショット保存先の制御用 */
    private SnapshotManager mSnapshotManager;

    /** ダウンロードマネージャ */
    private DownloadManager mDownloadManager;

    /**
     * Set by a finishing download thread with compareAndSet(false, true) before it shows the
     * completion dialog, and set back to false by either button of that dialog.
     */
    private final AtomicBoolean mOpenDialogOpening = new AtomicBoolean();

    /**
     * Running snapshot download tasks, keyed by archive URL.
     */
    private final Map<String, DownloadTask> mTaskMap = new ConcurrentHashMap<String, DownloadTask>();

    /**
     * Requires fragment arguments that hold ARG_URL, since getArguments() is read without a null
     * check. The grid stays empty until the JSON request or its cached fallback reaches
     * showBookshelf.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        mActivity = getActivity();
        mSnapshotManager = SnapshotManager.getInstance(getActivity());
        mDownloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);

        mGridView = (GridView) mRootView.findViewById(R.id.grid);

        // Any orientation other than portrait, including undefined, gets the landscape count of 3
        // columns. Portrait gets 2.
        if (DeviceUtil.getOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            mColumnCount = COLUMN_COUNT_PORTRAIT;
        } else {
            mColumnCount = COLUMN_COUNT_LANDSCAPE;
        }

        Bundle bundle = getArguments();
        String url = bundle.getString(ARG_URL);
        // The request is asynchronous, so the root view is returned before any books are shown.
        downloadBookshelfJson(url);

        return mRootView;
    }

    /**
     * 書棚JSONをダウンロード
     */
    private void downloadBookshelfJson(final String url) {
        DebugUtil.trace();

        // The spinner is switched on before the request is queued. Both the success and the error
        // listener switch it off again.
        showProgressSpinner();

        // Volley
        // 書棚JSONを要求する
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonRoot) {
                        // 応答が正常に帰ってきた時
                        DebugUtil.log("volley success");

                        // 取得したjsonを保存し、バックアップとする
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
                        // The raw response is stored under the key bookshelf.json so that the
                        // error listener can rebuild the shelf offline from the last good copy.
                        sp.edit().putString("bookshelf.json", jsonRoot.toString()).apply();

                        showBookshelf(jsonRoot);
                        dismissProgressDialog();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // 応答が異常だった時

                        // VolleyErrorオブジェクトを取り出して
                        // Reponseオブジェクトを取り出し
                        // http responce code を取り出して表示
                        if (error.networkResponse != null) {
                            // networkResponse exists only when the server actually answered. A
                            // timeout or a connection failure skips the status log.
                            int statusCode = error.networkResponse.statusCode;
                            DebugUtil.log("volley error = (" + url + ")" + statusCode);
                        }

                        // エラーだったらSharedPreferencesからアーカイブデータを取得
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
                        // With no cached copy there is nothing to show, so the user gets an error
                        // toast and the hosting activity is closed.
                        String jsonStr = sp.getString("bookshelf.json", null);
                        if (jsonStr == null) {
                            String title = getString(R.string.error);
                            String message = getString(R.string.network_error_start);
                            Toast.makeText(mActivity, title + " " + message, Toast.LENGTH_SHORT).show();
                            getActivity().finish();

                        } else {
                            // A cached string that no longer parses is only logged, and the grid
                            // is left without an adapter.
                            try {
                                JSONObject jsonRoot = new JSONObject(jsonStr);
                                showBookshelf(jsonRoot);

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Runs on both error branches, including right after finish(). The actual
                        // toggle is posted, so it happens later on the handler's thread.
                        dismissProgressDialog();
                    }
                } ) {
            // The token header is sent with every attempt of this request. The same header and
            // value are added to DownloadManager requests in DownloadTask.download.
            @Override
            public HashMap<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(MCConfigAccess.header_key_mc_token(), MCConfigAccess.app_token());
                return params;
            }
        };
        // Timeout is 10 s with one retry. With backoff multiplier 1.0, Volley's DefaultRetryPolicy
        // adds 10000 × 1.0 ms before the retry, so that second attempt may wait 20 s.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(VOLLEY_TIMEOUT_MS, 1, 1.0f) );

        // Add the request to the RequestQueue.
        RequestManager.getRequestQueue().add(jsObjRequest);
    }

    /**
     * プログレスダイアログを表示
     */
    private void showProgressSpinner() {

        // Posted through mHandler so the activity's indeterminate title progress is changed on the
        // thread that created the fragment, not on a Volley callback thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                getActivity().setProgressBarIndeterminateVisibility(true);
            }
        } );
    }

    /**
     * プログレスダイアログを消す
     */
    private void dismissProgressDialog() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        } );

    }

    /**
     * Created when the fragment instance is constructed and bound to that thread's looper. The
     * spinner toggles above rely on this.
     */
    private final Handler mHandler = new Handler();

    // 書棚を表示
    private void showBookshelf(JSONObject jsonRoot) {

        // headerLogoUrl
        final ImageView imageHeader = (ImageView) mRootView.findViewById(R.id.image_header);
        // The header logo and the book list are parsed in separate try blocks. A missing
        // headerLogoUrl only loses the logo, and the books still load.
        try {
            // Network Image
            String imageUrl = jsonRoot.getJSONObject("headerLogoUrl").getString("url");

            DebugUtil.log("imageUrl = " + imageUrl);
            ExtendedImageLoader.ImageListener listener = new ExtendedImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DebugUtil.log("Volley Failed: " + error.getMessage() );
                }

                @Override
                public void onResponse(ExtendedImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bm = response.getBitmap();
                    // A null bitmap leaves the header image unchanged instead of clearing it.
                    if (bm != null) {
                        imageHeader.setImageBitmap(bm);
                    }
                }
            };

            ImageCacheManager.getInstance().getImage(imageUrl, listener);

        } catch (JSONException e) {
            DebugUtil.log(e.getMessage() );
        }

        // If any single entry of books is not an object, the exception aborts the whole block.
        // Then no listeners or adapter are set and the grid stays empty.
        try {
            // load data from source
            JSONArray books = jsonRoot.getJSONArray("books");
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (int i = 0; i < books.length(); i++) {
                items.add(books.getJSONObject(i) );
            }
            final BookAdapter adapter = new BookAdapter(mActivity, items, R.layout.bookshelf_item, mSnapshotManager
                    .getPath() );

            // Each tap re-reads the item from the adapter. It decides the action from the cell's
            // download progress bar and from whether the unpacked book directory exists.
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

                    boolean isOnline = NetUtil.isNetworkAvailable(mActivity);

                    BookAdapter adapter = (BookAdapter) parent.getAdapter();
                    JSONObject item = adapter.getItem(position);

                    // An item without archiveUrl.url is ignored. Because url and caption are read
                    // in one try block, a missing caption after a good url leaves url set and the
                    // tap still proceeds.
                    String url = null;
                    String caption = null;
                    try {
                        url = item.getJSONObject("archiveUrl")
                                .getString("url");
                        caption = item.getString("caption");

                    } catch (JSONException e) {
                        DebugUtil.log("Fail to get archiveUrl" );
                    }
                    if (url == null) {
                        return;
                    }

                    // Get Archive file dir name
                    String dirName = FileUtil.getExtensionRemoved(Uri.parse(url).getLastPathSegment() );
                    // The book directory is named after the archive file without its extension, as
                    // in the extraction code below. A URL ending in /books/abc.zip maps to
                    // getBookDir("abc"). The branches are then checked in order: a visible
                    // progress bar means a download is running; an existing directory opens the
                    // book; anything else offers a download.
                    final File f = mSnapshotManager.getBookDir(dirName);

                    // ダウンロード処理の様子を見極める
                    if (view.findViewById(R.id.progress_download).getVisibility() != View.GONE) {
                        // ダウンロード中ならキャンセルの確認をする
                        if (isOnline) {
                            // When offline, a tap on a cell that is still downloading does
                            // nothing.
                            showCancelDialog(f, url);
                        }
                    } else if (f.exists() && f.isDirectory() ) {
                        // open directory
                        openSnapShot(f);
                    } else if (view.findViewById(R.id.progress_download).getVisibility() == View.GONE) {
                        // ダウンロードダイアログを表示
                        if (isOnline) {
                            // The tapped cell view is handed to the task so that it can drive that
                            // cell's progress widgets.
                            showDownloadDialog(view, url);
                        } else {
                            // Offline taps on a book that is not downloaded only get an
                            // information dialog.
                            showOfflineDialog();
                        }
                    }
                }
            } );

            // Long Click Listener
            mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                // Long-press is the only way to delete a snapshot. It returns true in every case,
                // so the normal click listener does not also fire.
                @Override
                public boolean onItemLongClick (final AdapterView<?> parent, final View view, final int position, long id) {

                    BookAdapter adapter = (BookAdapter) parent.getAdapter();
                    JSONObject item = adapter.getItem(position);

                    String url = "";
                    try {
                        url = item.getJSONObject("archiveUrl")
                                .getString("url");

                    } catch (JSONException e) {
                        DebugUtil.log(e.getMessage() );
                        // A bad item is swallowed here instead of falling through to the normal
                        // click.
                        return true;
                    }

                    String dirName = FileUtil.getExtensionRemoved(Uri.parse(url).getLastPathSegment() );
                    final File f = mSnapshotManager.getBookDir(dirName);
                    // Deletion is offered only when the cell is not downloading and the book path
                    // exists, so a book in the middle of a download cannot be deleted here.
                    if (view.findViewById(R.id.progress_download).getVisibility() == View.GONE && f.exists() ) {
                        showDeleteDialog(parent, f);
                    }

                    return true;
                }
            } );


            // The listeners are attached before the adapter, so the grid never shows items without
            // click handling.
            mGridView.setAdapter(adapter);
            mGridView.setNumColumns(mColumnCount);

        } catch (JSONException e) {
            DebugUtil.log(e.getMessage() );
        }

    }

    private void openSnapShot(final File f) {

        // The directory name becomes book_id. The activity, not the fragment, starts
        // IndexActivity, so the result arrives in the activity's onActivityResult with
        // REQUEST_CODE_BOOKSHELF.
        Intent i = new Intent(mActivity, IndexActivity.class);
        i.putExtra("book_id", f.getName() );
        i.putExtra("bookshelf", true);
        mActivity.startActivityForResult(i, Constant.REQUEST_CODE_BOOKSHELF);
    }


    /**
     * Show dialog to handle menus for snapshot managing.
     *
     * @param parent the parent view.
     * @param file the file or directory selected.
     */
    private void showDeleteDialog(final AdapterView<?> parent, final File file) {
        // Offers three choices: delete this book, delete every snapshot in the same parent folder,
        // or cancel. Both deletions run off the main thread, then refresh the grid and show a
        // toast on the UI thread.
        new AlertDialog.Builder(mActivity)
                .setMessage(R.string.msg_delete_snapshot)
                .setCancelable(true)
                .setPositiveButton(R.string.label_delete_selected,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // File deletion can take a while for a large unpacked book, so it
                                // runs on its own thread rather than in the click callback.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileUtil.deleteSnapshot(file);
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                BookAdapter adapter = (BookAdapter) parent.getAdapter();
                                                // Rebinding the cells lets the adapter show the book
                                                // as no longer downloaded.
                                                adapter.notifyDataSetChanged();
                                                Toast.makeText(mActivity, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                )
                .setNeutralButton(R.string.label_delete_all_snapshot, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The parent of a book directory is the folder that holds all book
                                // directories, so this clears every downloaded book at once.
                                FileUtil.deleteAllSnapshot(file.getParentFile());
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BookAdapter adapter = (BookAdapter) parent.getAdapter();
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(mActivity, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.label_cancel, null)
                .create()
                .show();
    }

    /**
     * Confirming deletes the book directory first and then cancels the task. Cancelling stops the
     * polling loop, whose failure branch deletes the partial zip, hides the progress widgets and
     * shows the download-error toast.
     */
    private void showCancelDialog(final File file, final String url) {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.label_cancel_download)
                .setMessage(R.string.msg_cancel_download)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileUtil.deleteSnapshot(file);
                        // A URL with no running task only gets the directory deletion.
                        DownloadTask task = mTaskMap.get(url);
                        if (task != null) {
                            task.cancelDownload();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    /**
     * The task is registered in mTaskMap only after download() has enqueued it. It removes itself
     * when its polling thread ends.
     */
    private void showDownloadDialog(final View view, final String url) {
        new AlertDialog.Builder(mActivity)
                .setMessage(R.string.msg_start_download)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DebugUtil.log("Download " + url );
                        DownloadTask task = new DownloadTask();
                        task.download(url, view);
                        mTaskMap.put(url, task);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }
    /**
     * Caption and completion text share one message. Both buttons clear mOpenDialogOpening so the
     * next finished download can show its own dialog.
     */
    private void showOpenDialog(final File file, final String caption) {
        new AlertDialog.Builder(mActivity)
                .setMessage(caption + "\n" + mActivity.getResources().getString(R.string.msg_complete_download) )
                .setCancelable(true)
                .setPositiveButton(R.string.label_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSnapShot(file);
                        mOpenDialogOpening.set(false);
                    }
                })
                .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOpenDialogOpening.set(false);
                    }
                })
                .create()
                .show();
    }

    /**
     * Shown when a book that is not downloaded is tapped without a network.
     */
    private void showOfflineDialog() {
        new AlertDialog.Builder(mActivity)
                .setMessage(R.string.network_error_download)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                } )
                .create()
                .show();
    }

    /**
     * Leaving the screen cancels every running snapshot download. Removing each entry through the
     * iterator empties the map, and a ConcurrentHashMap allows that while download threads still
     * call remove for themselves.
     */
    @Override
    public void onPause() {
        super.onPause();

        Iterator<Map.Entry<String, DownloadTask>> ite = mTaskMap.entrySet().iterator();
        while (ite.hasNext() ) {
            Map.Entry<String, DownloadTask> e = ite.next();
            e.getValue().cancelDownload();

            ite.remove();
        }
    }

    /**
     * スナップショットのダウンロードを行うクラス
     *
     */
    private class DownloadTask {
        /**
         * DownloadManager id returned by enqueue. It is used by the polling query and by
         * cancelDownload.
         */
        long id;
        /**
         * Loop flag shared by the polling thread and cancelDownload. Clearing it makes the loop
         * exit after its current 300 ms sleep.
         */
        boolean downloading;
        /**
         * Created when the task is built in the dialog click, so posts from the polling thread run
         * on the UI thread.
         */
        final Handler handler = new Handler();


        void cancelDownload() {
            // DownloadManagerにキャンセル要求
            mDownloadManager.remove(id);
            // The removed download also vanishes from DownloadManager, so even before the flag is
            // seen, the next query returns no rows and the loop breaks.
            downloading = false;
        }

        /**
         * スナップショットのダウンロードを行う処理.
         *
         * @param url The archive url.
         */
        synchronized void download(final String url, final View view) {
            // SDカードがない場合
            if (mSnapshotManager.getPath().equals("") ) {
                // An empty snapshot path means no external storage. The user is told and nothing
                // is enqueued or polled.
                Toast.makeText(getActivity(), R.string.msg_err_no_externalstorage, Toast.LENGTH_SHORT).show();
            } else {
                final Uri uri = Uri.parse(url);
                final DownloadManager.Request request = new DownloadManager.Request(uri);
                // ヘッダーにトークン追加
                request.addRequestHeader(MCConfigAccess.header_key_mc_token(), MCConfigAccess.app_token() );
                // The archive is saved under the app's external files Download directory, in
                // snapshot/ plus the URL's last path segment, keeping the server's file name.
                request.setDestinationInExternalFilesDir(mActivity, Environment.DIRECTORY_DOWNLOADS,
                        DIR_NAME_SNAPSHOT + "/" + uri.getLastPathSegment());
                // WiFiとモバイル回線を許可
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE );

                final ProgressBar downloadProgress = (ProgressBar) view.findViewById(R.id.progress_download);
                // The bar is reset to 0 for a cell that may have shown an earlier download. The
                // indeterminate ring is shown until the first bytes arrive.
                downloadProgress.setProgress(0);

                final ProgressBar progressRing = (ProgressBar) view.findViewById(R.id.progress_start);
                progressRing.setVisibility(View.VISIBLE);

                final TextView tv = (TextView) view.findViewById(R.id.text_caption);

                // Enqueue returns right away. Progress is only learned by the polling thread
                // below.
                id = mDownloadManager.enqueue(request);
                DebugUtil.log("id=" + id );

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    // Set inside the thread, so a cancel that comes before the thread starts would
                    // be overwritten and the loop would still run.
                    downloading = true;
                        boolean completed = false;
                        while (downloading) {
                            // ダウンロードの状況確認のための問い合わせオブジェクト
                            DownloadManager.Query q = new DownloadManager.Query();
                            // Each pass queries only this task's download, about every 300 ms.
                            q.setFilterById(id);
                            Cursor cursor = mDownloadManager.query(q);
                            cursor.moveToFirst();

                            // ダウンロード状況の確認
                            if (cursor.getCount() > 0) {

                                // ステータスの確認
                                int columnStatus = cursor.getInt(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_STATUS) );

                                DebugUtil.log("status=" + columnStatus );

                                // SUCCESSFUL ends the loop as completed. FAILED ends it as not
                                // completed and logs COLUMN_REASON. Any other status, such as
                                // pending, running or paused, updates the progress.
                                if (columnStatus == DownloadManager.STATUS_SUCCESSFUL ) {
                                    // ダウンロード完了
                                    downloading = false;
                                    completed = true;

                                } else if (columnStatus == DownloadManager.STATUS_FAILED ){
                                    // ダウンロード失敗
                                    int columnReason = cursor.getInt(cursor
                                            .getColumnIndex(DownloadManager.COLUMN_REASON) );

                                    DebugUtil.log("reason=" + columnReason );

                                    // ダウンロード中断
                                    downloading = false;
                                    completed = false;

                                } else {
                                    // ダウンロードの進行具合からプログレスを計算
                                    final int bytes_downloaded = cursor.getInt(cursor
                                            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR) );
                                    final int bytes_total = cursor.getInt(cursor
                                            .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES) );
                                    DebugUtil.log("progress = " + bytes_downloaded + " / " + bytes_total );

                                    // Progress is scaled to 80 so that the last 20 points stand
                                    // for unzipping. For 5,000,000 of 10,000,000 bytes the bar
                                    // shows 40. Casting to long keeps 30,000,000 × 80 from going
                                    // past the int maximum of 2,147,483,647. The first nonzero
                                    // byte count swaps the ring for the bar.
                                    if (bytes_downloaded > 0) {

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (progressRing.getVisibility() == View.VISIBLE) {
                                                    progressRing.setVisibility(View.GONE);
                                                    downloadProgress.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        } );
                                        // long で計算し、大きなファイルでのオーバーフローを防ぐ
                                        downloadProgress.setProgress((int) ((long) bytes_downloaded * 80 / bytes_total));
                                    }
                                }
                                cursor.close();

                                try {
                                    // 300ミリ秒待機
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // なんらかの不備でダウンロードできないとき抜ける
                                cursor.close();
                                // No row means the download no longer exists, for example after
                                // cancelDownload. completed stays false, so cleanup runs as for a
                                // failure.
                                break;
                            }
                        }

                        // ここまで来たらダウンロード終了
                        if (completed) {
                            // zip解凍
                            ZipUtil ziputil = new ZipUtil(uri.getLastPathSegment(), mSnapshotManager.getPath(),
                                    mSnapshotManager.getPath() + "/"
                                            + FileUtil.getExtensionRemoved(uri.getLastPathSegment()) );
                            // Unpacks the archive into the snapshot path plus its name without the
                            // extension, the same directory the click handlers look up with
                            // getBookDir.
                            ziputil.unzip();
                            // Jumps from at most 80 to 100 once unpacking is done. The zip is then
                            // deleted, so only the unpacked directory is left.
                            downloadProgress.setProgress(100);
                            ziputil.deleteZipFile();

                            // Clears the caption's compound drawables and hides the bar, so later
                            // taps find the bar GONE and open the book directory.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv.setCompoundDrawables(null, null, null, null);
                                    downloadProgress.setVisibility(View.GONE);

                                }
                            } );

                        } else {
                            // zip削除
                            File zip = new File(mSnapshotManager.getPath() + "/" + uri.getLastPathSegment() );
                            // A partial or failed archive is removed so it does not sit in the
                            // snapshot folder.
                            if (zip.exists() ) {
                                zip.delete();
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // ダウンロード失敗のトーストを表示
                                    String failed = mActivity.getResources().getString(R.string.msg_error_download);
                                    Toast.makeText(mActivity, failed, Toast.LENGTH_SHORT).show();

                                    // Hides both the bar and the ring, so the cell reads as not
                                    // downloaded and a later tap offers the download again.
                                    tv.setCompoundDrawables(null, null, null, null);
                                    downloadProgress.setVisibility(View.GONE);
                                    progressRing.setVisibility(View.GONE);

                                }
                            } );
                        }

                        // 展開先ディレクトリ(ファイル名から.zipを抜いたもの)
                        String dirName = FileUtil.getExtensionRemoved(
                                Uri.parse(url).getLastPathSegment() );
                        // Rebuilds the same book directory that the grid's click handler would
                        // open.
                        final File f = mSnapshotManager.getBookDir(dirName);

                        // Only one completion dialog is shown at a time. A download finishing
                        // while one is open gets a toast instead; a failed or cancelled one gets
                        // neither. The flag is cleared by the dialog's buttons.
                        if (completed && mOpenDialogOpening.compareAndSet(false, true)) {
                            // 完了ダイアログを表示
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the cell's caption text as the dialog title line.
                                    showOpenDialog(f, tv.getText().toString() );
                                }
                            } );

                        } else if (completed) {
                            // A second download that finishes while the dialog is open gets only
                            // this toast. Its book can be opened later by tapping it.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mActivity, R.string.msg_complete_download, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } );
                        }
                        // Runs on every exit path of the loop, so the map keeps only tasks whose
                        // polling thread is still running.
                        mTaskMap.remove(url);
                    }

                } ).start();
            }
        }
    }
}
