/*
 * Pages through notices from SdkApi.getNoticeList into a RecyclerView with pull-to-refresh and
 * load-more. A refresh resets to page 1 and replaces the list. A load-more, triggered by scrolling
 * near the end, appends the next page. While nothing is listed, LoadHelper replaces the list to
 * show loading or an error with a reload action. pageIndex and the adapter's has-more flag are
 * shared between the two paths and are updated only from the request callbacks. Tapping a notice
 * opens NoticeDetailDialog with that notice.
 */
package driver.sdklibrary.ui.personal;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import driver.sdklibrary.R;
import driver.sdklibrary.adapters.NoticeAdapter;
import driver.sdklibrary.bean.NoticeBean;
import driver.sdklibrary.bean.NoticeListBack;
import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.interfaces.Callback;
import driver.sdklibrary.ui.BaseDialog;
import driver.sdklibrary.view.LoadHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

public class NoticeListDialog extends BaseDialog implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Full-screen loading/error view, shown in place of the list only while notices is empty.
     */
    LoadHelper loadHelper;
    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    NoticeAdapter adapter;
    /**
     * Shared with the adapter, which reads this same list, so changes need notifyDataSetChanged.
     */
    List<NoticeBean> notices;
    private String TAG = "NoticeListDialog";
    /**
     * 1-based page to request next; reset by a refresh and advanced only after a 200 response.
     */
    int pageIndex = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.sdk_dialog_noticelist;
    }

    @Override
    protected void initView() {

        findView(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoticeListDialog.super.onBackPressed();
            }
        });

        loadHelper = findView(R.id.load_helper);
        refreshLayout = findView(R.id.swip);
        refreshLayout.setVisibility(View.VISIBLE);
        loadHelper.setVisibility(View.GONE);
        recyclerView = findView(R.id.recycle);
        refreshLayout.setOnRefreshListener(this);
        // Posted so it runs after initView finishes; onRefresh uses the adapter, which is only
        // created further down.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        notices = new ArrayList<>();
        adapter = new NoticeAdapter(notices, recyclerView);
        recyclerView.setAdapter(adapter);
        // Reload from the error view starts a fresh first-page request.
        loadHelper.setOnReloadListener(new LoadHelper.OnReloadListener() {
            @Override
            public void onReload() {
                onRefresh();
            }
        });
        // The adapter's load-more callback fetches the next page without resetting.
        adapter.setLoadMoreListener(new Callback() {
            @Override
            public void onDone() {
                Log.d(TAG, "加载更多！");
                requestNotices(false);

            }
        });
        // Checks on both state changes and scroll steps, so preloading starts even while a fling
        // is still moving.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                loadMoreIfNeeded();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                loadMoreIfNeeded();
            }
        });
        adapter.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The notice goes in under "key", the extra NoticeDetailDialog reads.
                intent.putExtra("key", notices.get(position));
                openActivity(NoticeDetailDialog.class, intent);
            }
        });
    }

    private void loadMoreIfNeeded() {
        // Does nothing unless the adapter reports it can load more and the layout is linear.
        if (adapter != null && adapter.canLoadMore()) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                // This is the last partly visible position. When 3 or
                // fewer items remain beyond it, the loading footer is shown. For example, with 20
                // items and position 17 visible, 20 - 17 = 3 triggers it.
                int lastVisiblePos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                int totalItemCount = adapter.getItemCount();
                // 开始预加载
                int leftCount = 3;
                if (totalItemCount - lastVisiblePos <= leftCount)
                    adapter.showLoading();
            }
        }
    }

    @Override
    public void onRefresh() {
        requestNotices(true);
    }

    /**
     * @param refresh true刷新，false加载更多
     */
    private void requestNotices(final boolean refresh) {

        // A refresh starts again at page 1 and blocks load-more until the response shows a full
        // page.
        if (refresh) {
            pageIndex = 1;
            adapter.setHasMore(false);
        }
        SdkApi.getNoticeList(this, this, String.valueOf(pageIndex),
                new ResultCallback<NoticeListBack>(new RequestOptions(context)) {
                    @Override
                    public void onBefore(Request request, int id) {
                        // For a refresh, the full-screen loader appears only when there is no list
                        // yet; otherwise the swipe spinner is enough. A load-more clears has-more
                        // so no second load-more starts while this one is running.
                        if (refresh) {
                            if (notices.isEmpty()) {
                                loadHelper.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.GONE);
                                loadHelper.showLoading();
                            }
                        } else
                            adapter.setHasMore(false);

                    }

                    @Override
                    public void onResponse(NoticeListBack back, int id) {
                        if (back != null && back.getStatus() != null) {
                            if (back.getStatus().getCode() == 200) {
                                List<NoticeBean> data = back.getData();
                                // The page counter moves on only after a successful page, so a
                                // failed page is requested again next time.
                                pageIndex++;
                                if (refresh) {
                                    loadHelper.setVisibility(View.GONE);
                                    refreshLayout.setVisibility(View.VISIBLE);
                                    notices.clear();
                                    notices.addAll(data);
                                    adapter.notifyDataSetChanged();
                                    // A first page of 10 or more enables load-more; with 7 items
                                    // the list is taken as complete.
                                    if (data.size() >= 10)
                                        adapter.setHasMore(true);
                                } else {
                                    notices.addAll(data);
                                    adapter.notifyDataSetChanged();
                                    adapter.hideLoading();
                                    // Any non-empty appended page allows a further load-more; an
                                    // empty page stops it.
                                    adapter.setHasMore(data.size() > 0);
                                }

                            } else {
                                // On a non-200 refresh, the error view with its reload is shown
                                // only when nothing is listed yet. Already loaded notices stay visible.
                                if (refresh) {
                                    if (notices.isEmpty()) {
                                        loadHelper.setVisibility(View.VISIBLE);
                                        refreshLayout.setVisibility(View.GONE);
                                        loadHelper.showError();
                                    }
                                } else {
                                    adapter.hideLoading();
                                    adapter.setHasMore(false);
                                }
                            }
                        } else {
                            // A missing response or status is treated like a failed request.
                            if (refresh) {
                                if (notices.isEmpty()) {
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
                        // On a network failure, a refresh with no notices shows the full-screen
                        // error; a load-more shows the adapter's own error item.
                        if (refresh) {
                            if (notices.isEmpty()) {
                                loadHelper.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.GONE);
                                loadHelper.showError();
                            }
                        } else
                            adapter.showError();
                    }

                    @Override
                    public void onAfter(int id) {
                        // Only a refresh turns on the swipe spinner, so only a refresh turns it
                        // off, after success or failure alike.
                        if (refresh)
                            refreshLayout.setRefreshing(false);

                    }
                });
    }

}
