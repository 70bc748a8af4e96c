/*
 * Recycler adapter for notices plus one footer row for paging. Positions below notices.size() are
 * notice rows, and the last position is the footer. The footer has zero height unless loading is
 * set; then it shows the loading view or the error view according to loadState. A caller checks
 * canLoadMore, calls showLoading (which also fires the load-more callback), and ends with
 * hideLoading or showError; each of these rebinds only the footer, posted to the RecyclerView. Row
 * clicks and long clicks go to AdapterView listeners with a null parent and id 0.
 */
package driver.sdklibrary.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import driver.sdklibrary.R;
import driver.sdklibrary.bean.NoticeBean;
import driver.sdklibrary.interfaces.Callback;

import java.util.List;

public class NoticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String logTag = "NoticeAdapter";
    private RecyclerView recyclerView;
    /**
     * View type ids: getItemViewType gives typeItem inside the list and typeLoadMore for the
     * single footer after it.
     */
    private int typeLoadMore = 1;
    private int typeItem = 2;
    private List<NoticeBean> notices;

    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    /**
     * True while the footer is shown, in either the loading or the error state; canLoadMore
     * refuses a new page while it is set.
     */
    private boolean loading;
    /**
     * Set by the caller after each page; canLoadMore needs it to be true.
     */
    private boolean hasMore;
    private Callback loadMoreListener;

    private byte stateLoading = 1;
    private byte stateError = 2;
    /**
     * Holds stateLoading or stateError. It starts at 0, which matches neither, so updateState
     * toggles no view until showLoading or showError runs.
     */
    private int loadState;

    public NoticeAdapter(List<NoticeBean> notices, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.notices = notices;
    }


    @Override
    public int getItemViewType(int position) {
        // Example: with 3 notices, positions 0 to 2 are notices and position 3 is the footer.
        return position < notices.size() ? typeItem : typeLoadMore;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == typeLoadMore) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sdk_loadmore, parent, false);
            return new LoadMoreHolder(v);
        } else if (viewType == typeItem) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sdk_item_notice, parent, false);
            return new NoticeHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }
        if (holder instanceof NoticeHolder) {
            final NoticeHolder noticeHolder = (NoticeHolder) holder;
            // Listeners are copied onto the holder on each bind, so a listener set after the
            // holder was created still takes effect.
            noticeHolder.bind(position, notices.get(position));
            noticeHolder.setItemClickListener(this.itemClickListener);
            noticeHolder.setItemLongClickListener(this.itemLongClickListener);
        } else if( holder instanceof  LoadMoreHolder){
            final LoadMoreHolder loadMoreHolder = (LoadMoreHolder) holder;
            loadMoreHolder.updateState();
        }
    }

    @Override
    public int getItemCount() {
        // One more than the notice count for the footer, so an empty list still has one row.
        return notices.size() + 1;
    }

    /**
     * Static, so it reaches the adapter's listeners only through the setters called from
     * onBindViewHolder.
     */
    public static class NoticeHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView timeView;
        TextView detailView;
        NoticeBean notice;
        AdapterView.OnItemClickListener itemClickListener;
        AdapterView.OnItemLongClickListener itemLongClickListener;

        public NoticeHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.notice_title);
            timeView = itemView.findViewById(R.id.notice_time);
            detailView = itemView.findViewById(R.id.notice_detail);
        }

        public void bind(final int position,  NoticeBean notice) {
            this.notice = notice;
            titleView.setText(String.valueOf(notice.getTitle()));
            timeView.setText(String.valueOf(notice.getCreated_at()));
            detailView.setText(String.valueOf(notice.getDesc()));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The parent is null and the id is 0, so listeners can rely only on the
                        // position.
                        itemClickListener.onItemClick(null, v, position, 0L);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemLongClickListener != null) {
                        itemLongClickListener.onItemLongClick(null, v, position, 0L);
                    }
                    // Returning false leaves the long press unconsumed, so the click listener can
                    // still run when the press ends.
                    return false;
                }
            });
        }

        public void setItemLongClickListener(AdapterView.OnItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
        }

        public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

    }

    /**
     * Inner rather than static, so updateState reads the adapter's loading and loadState directly.
     */
    public class LoadMoreHolder extends RecyclerView.ViewHolder {
        View loadingView;
        View errorView;
        int measuredHeight;

        public LoadMoreHolder(View itemView) {
            super(itemView);
            loadingView = itemView.findViewById(R.id.load_ing);
            errorView = itemView.findViewById(R.id.load_error);
            // Tapping the error view goes through showLoading, which switches the footer back to
            // loading and fires the callback that starts a retry.
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                }
            });
            // 布局完成后记下加载项的高度并刷新列表
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    // Until this runs, measuredHeight is 0 and updateState does nothing. The full
                    // rebind then lets the footer take its measured or zero height.
                    measuredHeight = itemView.getMeasuredHeight();
                    notifyDataSetChanged();
                }
            });
        }

        public void updateState() {
            if (measuredHeight == 0) {
                return;
            }
            if (loading) {
                itemView.getLayoutParams().height = measuredHeight;
                if (loadState == stateLoading) {
                    showLoadingView();
                } else if (loadState == stateError) {
                    showErrorView();
                }
            } else {
                // The footer is collapsed to zero height rather than removed, so getItemCount
                // stays notices.size() + 1.
                itemView.getLayoutParams().height = 0;
            }

        }

        private void showLoadingView() {
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }

        private void showErrorView() {
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }


    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }


    public boolean canLoadMore() {
        // Example: 10 notices, hasMore true and no load running gives true. An empty list never
        // pages, so the first page has to be loaded some other way.
        return notices.size() > 0 && hasMore && !loading;
    }

    public void showLoading() {
        loading = true;
        loadState = stateLoading;
        // Posting runs the footer rebind after the current RecyclerView pass rather than inside
        // it; the same holds in showError and hideLoading.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(getItemCount() - 1);
            }
        });
        if (loadMoreListener != null) {
            // Runs at once, before the posted footer rebind.
            loadMoreListener.onDone();
        }
    }

    public void showError() {
        // loading stays true, so the error footer stays visible and canLoadMore keeps refusing
        // until hideLoading or a retry through showLoading.
        loading = true;
        loadState = stateError;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(getItemCount() - 1);
            }
        });
    }

    public void hideLoading() {
        // The footer collapses on its next bind, and canLoadMore can return true again if hasMore
        // is still set.
        loading = false;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(getItemCount() - 1);
            }
        });

    }


    public void setLoadMoreListener(Callback loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
}
