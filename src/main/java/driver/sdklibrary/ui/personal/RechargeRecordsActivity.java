/*
 * Shows records from SdkApi.getOrderList for the id held in HttpConfig as a paged, pull-to-refresh
 * list. A refresh (a pull, the LoadHelper reload or the automatic first load) resets to page 1 and
 * replaces the list. The adapter's load-more callback appends the next page, and scrolling near
 * the end prompts it. Both paths share the page counter, the records list held by the adapter and
 * the adapter's has-more flag. A full-screen LoadHelper takes the place of the list for its
 * loading, empty and error states, but only while no records have been loaded.
 */
package driver.sdklibrary.ui.personal;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import driver.sdklibrary.R;
import driver.sdklibrary.adapters.OlderRecordAdapter;
import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.bean.OlderRecord;
import driver.sdklibrary.bean.OlderRecordBack;
import driver.sdklibrary.interfaces.Callback;
import driver.sdklibrary.ui.BaseActivity;
import driver.sdklibrary.util.HttpConfig;
import driver.sdklibrary.view.LoadHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

public class RechargeRecordsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private String tag = "RechargeRecordsActivity";
    RecyclerView recyclerView;
    OlderRecordAdapter adapter;
    List<OlderRecord> records;
    SwipeRefreshLayout refreshLayout;
    LoadHelper loadHelper;
    /**
     * Number of the next page to request, starting at 1; it advances only after a code-200
     * response, so a failed page is asked for again.
     */
    int page = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.sdk_recharge_records;
    }

    @Override
    protected void initView() {
        findView(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RechargeRecordsActivity.super.onBackPressed();
            }
        });
        loadHelper = findView(R.id.load_helper);
        loadHelper.setEmptyHint(R.string.olderlist_no_older_yet);
        refreshLayout = findView(R.id.swip);
        refreshLayout.setVisibility(View.VISIBLE);
        loadHelper.setVisibility(View.GONE);
        recyclerView = findView(R.id.recycle);
        refreshLayout.setOnRefreshListener(this);
        // Deferred with post so it runs after initView has finished, when the adapter built below
        // exists for loadRecords to use, and once the layout is attached so the spinner can show.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                RechargeRecordsActivity.this.onRefresh();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        records = new ArrayList<>();
        // The adapter gets this same list; later loads change it in place and then call
        // notifyDataSetChanged rather than handing over a new list.
        adapter = new OlderRecordAdapter(records, recyclerView);
        recyclerView.setAdapter(adapter);
        loadHelper.setOnReloadListener(new LoadHelper.OnReloadListener() {
            @Override
            public void onReload() {
                RechargeRecordsActivity.this.onRefresh();
            }
        });
        // Next-page loads reach loadRecords(false) through this callback rather than onRefresh, so
        // page is not reset to 1.
        adapter.setLoadMoreListener(new Callback() {
            @Override
            public void onDone() {
                loadRecords(false);
            }
        });
        // Both scroll events recheck the threshold, so paging can begin while a fling is still
        // moving and not only when it stops.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                checkLoadMore();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                checkLoadMore();
            }
        });

    }

    // Starts loading the next page once the last visible item is within three of the end
    private void checkLoadMore() {
        if (adapter != null && adapter.canLoadMore()) {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                int lastPosition = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
                // With 20 items and item 17 the last visible, 20 - 17 = 3 and loading starts; at
                // item 16 the gap is 4 and nothing happens.
                if (adapter.getItemCount() - lastPosition <= 3)
                    adapter.showLoading();
            }
        }
    }

    @Override
    public void onRefresh() {
        loadRecords(true);
    }

    private void loadRecords(final boolean isRefresh) {
        if (isRefresh) {
            // A refresh always restarts from page 1 and turns paging off until a full first page
            // turns it back on.
            page = 1;
            adapter.setHasMore(false);
        }

        // The id comes from the bean stored in HttpConfig; if that bean or its data is null, this
        // chain throws before any request is made.
        SdkApi.getOrderList(this, this, String.valueOf(page), HttpConfig.getHttpBean().getData().getId(), new ResultCallback<OlderRecordBack>(new RequestOptions(context)) {
            @Override
            public void onBefore(Request request, int id) {
                // On refresh, the full-screen loader replaces the list only when it is empty; a
                // next-page request clears has-more while it is in flight, and onResponse sets it
                // again.
                if (isRefresh) {
                    if (records.isEmpty()) {
                        loadHelper.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                        loadHelper.showLoading();
                    }
                } else adapter.setHasMore(false);
            }

            @Override
            public void onResponse(OlderRecordBack response, int id) {
                if (response != null && response.getStatus() != null) {
                    if (response.getStatus().getCode() == 200) {
                        List<OlderRecord> list = response.getData();
                        // After a refresh, page becomes 2, so the next load-more asks for page
                        // "2".
                        page++;
                        if (isRefresh) {
                            loadHelper.setVisibility(View.GONE);
                            refreshLayout.setVisibility(View.VISIBLE);
                            records.clear();
                            records.addAll(list);
                            adapter.notifyDataSetChanged();
                            // A full first page suggests more records may follow
                            if (list.size() >= 10)
                                adapter.setHasMore(true);
                        } else {
                            records.addAll(list);
                            adapter.notifyDataSetChanged();
                            adapter.hideLoading();
                            // Paging continues as long as a page returns at least one item; an
                            // empty page ends it.
                            adapter.setHasMore(list.size() > 0);
                        }
                    } else {
                        // A non-200 code shows the empty state only when nothing is loaded yet;
                        // records already on screen stay as they are.
                        if (isRefresh) {
                            if (records.isEmpty()) {
                                loadHelper.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.GONE);
                                loadHelper.showEmpty();
                            }
                        } else {
                            adapter.hideLoading();
                            adapter.setHasMore(false);
                        }
                    }
                } else {
                    // A missing response or status gets the same handling as onError below: the
                    // error state when empty, otherwise the adapter's error row.
                    if (isRefresh) {
                        if (records.isEmpty()) {
                            loadHelper.setVisibility(View.VISIBLE);
                            refreshLayout.setVisibility(View.GONE);
                            loadHelper.showError();
                        }
                    } else
                        adapter.showError();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                if (isRefresh) {
                    if (records.isEmpty()) {
                        loadHelper.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                        loadHelper.showError();
                    }
                } else adapter.showError();
            }


            @Override
            public void onAfter(int id) {
                // Next-page requests leave the swipe spinner alone; only refreshes turn it off
                // here.
                if (isRefresh)
                    refreshLayout.setRefreshing(false);
            }
        });
    }
}
