/*
 * Recycler adapter listing payment records followed by one load-more footer. Record rows fill the
 * positions below records.size(), and the final position is the footer. The footer's height is
 * zero unless loading is set; then it shows the loading view or the error view according to
 * loadState. A caller pages with canLoadMore, then showLoading, then hideLoading or showError, and
 * each call rebinds just the footer on a post to the RecyclerView. Record rows have no click
 * handling, and a tap on the error view calls the load-more callback without switching the footer
 * to loading.
 */
package driver.sdklibrary.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import driver.sdklibrary.R;
import driver.sdklibrary.bean.OlderRecord;
import driver.sdklibrary.interfaces.Callback;

import java.util.List;

public class OlderRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String logTag = "OlderRecordAdapter";
    private RecyclerView recyclerView;
    private int typeLoadMore = 1;
    private int typeItem = 2;
    private List<OlderRecord> records;
    /**
     * True while the footer is shown as loading or as error; it blocks canLoadMore.
     */
    private boolean loading;
    private boolean hasMore;
    private Callback loadMoreListener;

    private byte stateLoading = 1;
    private byte stateError = 2;
    /**
     * Starts at 0, matching neither state, until showLoading or showError sets it.
     */
    private int loadState;

    public OlderRecordAdapter(List<OlderRecord> records, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.records = records;
    }


    @Override
    public int getItemViewType(int position) {
        // Example: with 0 records, position 0 is the footer and the list shows only that row.
        return position < records.size() ? typeItem : typeLoadMore;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == typeLoadMore) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sdk_loadmore, parent, false);
            return new LoadMoreHolder(v);
        } else if (viewType == typeItem) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sdk_recharge_records_item, parent, false);
            return new RecordHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }
        if (holder instanceof RecordHolder) {
            final RecordHolder recordHolder = (RecordHolder) holder;
            recordHolder.bind(position, records.get(position));
        } else if (holder instanceof LoadMoreHolder) {
            final LoadMoreHolder loadMoreHolder = (LoadMoreHolder) holder;
            loadMoreHolder.updateState();
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer.
        return records.size() + 1;
    }

    public class RecordHolder extends RecyclerView.ViewHolder {
        private TextView orderView;
        private TextView moneyView;
        private TextView methodView;
        private TextView statusView;
        private TextView typeView;
        private TextView timeView;
        private OlderRecord record;

        public RecordHolder(View itemView) {
            super(itemView);
            orderView = itemView.findViewById(R.id.tv_order);
            moneyView = itemView.findViewById(R.id.tv_money);
            methodView = itemView.findViewById(R.id.tv_method);
            statusView = itemView.findViewById(R.id.tv_status);
            typeView = itemView.findViewById(R.id.tv_type);
            timeView = itemView.findViewById(R.id.tv_time);
        }

        public void bind(final int position, OlderRecord record) {
            this.record = record;
            orderView.setText(String.valueOf(record.getOrder_number()));
            moneyView.setText(String.valueOf(record.getTotal()));
            methodView.setText(record.getPay_mode());

            // Only a status of exactly 0 shows the canceled text; every other value shows paid.
            statusView.setText(record.getStatus() == 0
                    ? itemView.getContext().getString(R.string.olderlist_pay_canceled)
                    : itemView.getContext().getString(R.string.olderlist_pay_paid));
            typeView.setText(record.getProduct_name());
            timeView.setText(record.getPay_time());
        }
    }

    public class LoadMoreHolder extends RecyclerView.ViewHolder {
        View loadingView;
        View errorView;
        int measuredHeight;

        public LoadMoreHolder(View itemView) {
            super(itemView);
            loadingView = itemView.findViewById(R.id.load_ing);
            errorView = itemView.findViewById(R.id.load_error);
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls the load-more callback directly without changing loading or loadState,
                    // so the error view stays until the caller calls showLoading or hideLoading.
                    if (loadMoreListener != null) {
                        loadMoreListener.onDone();
                    }
                }
            });
            // 布局完成后记下加载项的高度并刷新列表
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    // Once measured, the full rebind lets updateState set the footer's height,
                    // which it skips while measuredHeight is 0.
                    measuredHeight = itemView.getMeasuredHeight();
                    notifyDataSetChanged();
                }
            });
        }

        public void updateState() {
            // Before measurement, the footer keeps its inflated height so its natural height can
            // be read.
            if (measuredHeight == 0) {
                return;
            }
            if (loading) {
                // Restores the measured height after an earlier collapse to 0.
                itemView.getLayoutParams().height = measuredHeight;
                if (loadState == stateLoading) {
                    showLoadingView();
                } else if (loadState == stateError) {
                    showErrorView();
                }
            } else {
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


    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }


    public boolean canLoadMore() {
        // Example: an empty records list returns false even when hasMore is true.
        return records.size() > 0 && hasMore && !loading;
    }

    public void showLoading() {
        // The flags are set before the post, so the rebind reads the new state.
        loading = true;
        loadState = stateLoading;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(getItemCount() - 1);
            }
        });
        if (loadMoreListener != null) {
            // The callback runs at once, before the posted footer rebind runs.
            loadMoreListener.onDone();
        }
    }

    public void showError() {
        // Keeps loading true so the footer stays visible, now with the error view.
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
        // Clearing loading collapses the footer and lets canLoadMore return true again.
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
