/*
 * Lists stored clippings by title. The list is rebuilt on every resume and after each delete. A
 * tap opens PageActivity in clipping mode; a long press asks for confirmation and then removes the
 * clipping by its list position. Row positions map to the clippings through mClippings, which is
 * filled in the same order as the titles.
 */
package jp.calbelix.mctest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import jp.calbelix.api.Page;

/**
 * クリッピングモジュールの Fragment.
 * 保存されたクリッピングをタイトルで一覧し、タップで PageActivity のクリッピングモードを開く. 長押しで削除する.
 */
public class ClippingFragment extends ListFragment {

    /**
     * Index i holds the clipping shown in row i. It is replaced on every showClippings call.
     */
    private ArrayList<Page> mClippings;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set after super.onViewCreated, once the ListView exists.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.msg_delete_clipping)
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion goes by position, so ClippingManager's order must match
                                // the order loadClippings returned when the list was built.
                                ClippingManager.getInstance().removeClipping(position);
                                // Reloads the list so the rows and mClippings match again after
                                // the removal.
                                showClippings();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create()
                        .show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // 他の画面で追加されたクリッピングを反映するため、表示のたびに読み直す
        showClippings();
    }

    private void showClippings() {
        // The clippings are loaded again from ClippingManager, not kept from an earlier call.
        mClippings = ClippingManager.getInstance().loadClippings();
        ArrayList<String> titles = new ArrayList<String>();
        for (Page page : mClippings) {
            titles.add(page.getTitle());
        }
        // A new adapter is set each time instead of updating the old one. An empty result shows an
        // empty list.
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // PageActivity は in-app URL に entry id を含むページを開く. 別の本の同名 entry と区別するため in-app URL 全体を渡す
        Intent i = new Intent(getActivity(), PageActivity.class);
        // The clipping flag switches PageActivity into clipping mode.
        i.putExtra(PageActivity.EXTRAKEY_CLIPPING, true);
        // For example, the clipping in row 2 passes mClippings.get(2).getInAppUrl().
        i.putExtra(PageActivity.EXTRAKEY_ENTRY_ID, mClippings.get(position).getInAppUrl());
        startActivity(i);
    }
}
