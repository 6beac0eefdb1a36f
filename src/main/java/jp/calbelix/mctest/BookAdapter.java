/*
 * Grid adapter that fills each bookshelf cell from a JSON book object. It sets the caption and
 * marks the caption when no unpacked directory for the book's archive exists under the snapshot
 * path. It then asks ImageCacheManager for the cover asynchronously. Reused cells are guarded by
 * an ImageView tag, so a late image is not drawn into a cell that now shows another book.
 */
package jp.calbelix.mctest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.io.File;
import java.util.List;

import jp.calbelix.mctest.util.DebugUtil;
import jp.calbelix.mctest.util.FileUtil;
import jp.calbelix.mctest.volley.ExtendedImageLoader;
import jp.calbelix.mctest.volley.ImageCacheManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 書棚の GridView 用アダプタ
 * 各セルに表紙画像とキャプションを表示し、未ダウンロードの本にはキャプションにマークを付ける.
 */
public class BookAdapter extends ArrayAdapter<JSONObject> {

    /** 未ダウンロードのマーク */
    private static final int MARK_NOT_DOWNLOADED = android.R.drawable.stat_sys_download;

    private final Activity mActivity;
    /**
     * The same layout is passed to ArrayAdapter and inflated here for each new cell.
     */
    private final int mLayoutId;
    /** スナップショットの保存先 */
    private final String mSnapshotPath;

    public BookAdapter(Activity activity, List<JSONObject> books, int layoutId, String snapshotPath) {
        super(activity, layoutId, books);
        mActivity = activity;
        mLayoutId = layoutId;
        // Only the directory path is stored. It is checked against the disk on every getView call.
        mSnapshotPath = snapshotPath;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is. Its caption and cover are overwritten below.
        View view = convertView;
        if (view == null) {
            view = mActivity.getLayoutInflater().inflate(mLayoutId, parent, false);
            // Only new cells: a running download keeps its bars when the grid is redrawn.
            view.findViewById(R.id.progress_download).setVisibility(View.GONE);
            view.findViewById(R.id.progress_start).setVisibility(View.GONE);
        }

        JSONObject book = getItem(position);
        TextView caption = (TextView) view.findViewById(R.id.text_caption);
        final ImageView cover = (ImageView) view.findViewById(R.id.image_cover);

        try {
            // getString throws JSONException when the key is missing. The catch below then stops
            // filling the cell at that point, and the view is still returned.
            caption.setText(book.getString("caption"));

            // 展開先ディレクトリ(ファイル名から.zipを抜いたもの)がなければマークを付ける
            String archiveUrl = book.getJSONObject("archiveUrl").getString("url");
            // Only the last URL path segment is used. For example, "…/books/abc.zip" gives
            // "abc.zip"; with the extension removed, the directory checked is mSnapshotPath/abc.
            File dir = new File(mSnapshotPath, FileUtil.getExtensionRemoved(Uri.parse(archiveUrl).getLastPathSegment()));
            if (dir.exists()) {
                // The mark is cleared explicitly because a recycled cell may still show it from an
                // earlier book.
                caption.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                caption.setCompoundDrawablesWithIntrinsicBounds(MARK_NOT_DOWNLOADED, 0, 0, 0);
            }

            // 表紙画像. The tag keeps a late response off a cell reused for another book.
            final String imageUrl = book.getJSONObject("coverImageUrl").getString("url");
            cover.setTag(imageUrl);
            // Clears a cover left from the cell's previous book, so it does not show while the new
            // image loads.
            cover.setImageBitmap(null);
            ImageCacheManager.getInstance().getImage(imageUrl, new ExtendedImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DebugUtil.log("Volley Failed: " + error.getMessage() );
                }

                @Override
                public void onResponse(ExtendedImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bm = response.getBitmap();
                    // The bitmap can be null, for example in a response that carries no image yet.
                    // The tag check rejects responses for a URL this cell no longer shows.
                    if (bm != null && imageUrl.equals(cover.getTag())) {
                        cover.setImageBitmap(bm);
                    }
                }
            });
        } catch (JSONException e) {
            // Only the JSON message is logged. The cell keeps whatever was set before the failing
            // key.
            DebugUtil.log(e.getMessage() );
        }

        return view;
    }
}
