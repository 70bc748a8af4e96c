/*
 * List adapter for saved accounts. Each row shows an account's user name and a close button, and
 * rows reuse a holder kept in the view tag. Pressing the button reports that account's database id
 * to an optional listener. The list is held by reference, so edits to it appear after the view is
 * refreshed.
 */
package driver.sdklibrary.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import driver.sdklibrary.R;
import driver.sdklibrary.bean.Account;

import java.util.List;

/**
 * @description 账号选择适配器
 */

public class AccountAdapter extends BaseAdapter{

    List<Account> accounts;
    private AccountSelectListener selectListener;

    public AccountAdapter(List<Account> accounts) {
        this.accounts = accounts;
    }


    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // 得到每一行的布局
        AccountHolder holder;
        if (convertView == null) {
            // With a null parent, the root layout params of item_selector are not applied.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selector, null);
            holder = new AccountHolder();
            holder.closeButton = convertView.findViewById(R.id.btn_close);
            holder.nameView = convertView.findViewById(R.id.selector_name);
            // The holder is kept on the row so that a recycled convertView skips the findViewById
            // calls.
            convertView.setTag(holder);
        } else {
            holder = (AccountHolder) convertView.getTag();
        }
        holder.nameView.setText(accounts.get(position).getUsename());
        // The listener is set again on every bind, so a recycled row reports the id for its
        // current position rather than the one it was built for.
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectListener != null){
                    selectListener.onSelected(accounts.get(position).getDbId());
                }
            }
        });
        return convertView;
    }

    public void setSelectListener(AccountSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    class AccountHolder{
        TextView nameView;
        ImageView closeButton;
    }
    public interface AccountSelectListener{
        void onSelected(int dbId);
    }
}
