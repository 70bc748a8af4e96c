/*
 * Shows one notice that NoticeListDialog passes under the "key" extra: its title, its creation
 * time and category separated by a tab, and its description. The back icon closes the dialog.
 */
package driver.sdklibrary.ui.personal;

import android.view.View;
import android.widget.TextView;

import driver.sdklibrary.R;
import driver.sdklibrary.bean.NoticeBean;
import driver.sdklibrary.ui.BaseDialog;

public class NoticeDetailDialog extends BaseDialog {
    TextView titleView;
    TextView timeView;
    TextView detailView;
    NoticeBean notice;

    @Override
    protected int getLayoutId() {
        return R.layout.sdk_dialog_noticedetail;
    }

    @Override
    protected void initView() {

        titleView = findView(R.id.notice_title);
        timeView = findView(R.id.notice_time);
        detailView = findView(R.id.notice_detail);
        // Must be present before bindNotice runs, because bindNotice reads its fields without any
        // null check.
        notice = (NoticeBean) getIntent().getSerializableExtra("key");
        findView(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoticeDetailDialog.super.onBackPressed();
            }
        });
        bindNotice();
    }

    void bindNotice() {
        titleView.setText(String.valueOf(notice.getTitle()));
        timeView.setText(String.valueOf(notice.getCreated_at() + "\t" + notice.getInfo_cate()));
        detailView.setText(String.valueOf(notice.getDesc()));
    }

}
