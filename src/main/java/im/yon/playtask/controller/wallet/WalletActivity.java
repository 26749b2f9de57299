/*
 * Presents the wallet as a grouped table with one section of two rows, balance and withdraw,
 * through GroupedTableViewAdapter delegate callbacks. The adapter asks this activity for counts,
 * titles and enablement, and configureCell fills each row. The balance row reads the current
 * user's balance each time it is configured. Tapping a row opens the balance detail or withdraw
 * screen.
 */
package im.yon.playtask.controller.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.util.FormatUtil;
import im.yon.playtask.util.UserUtil;
import im.yon.yndroid.ios.GroupedTableViewAdapter;
import im.yon.yndroid.ios.IndexPath;
import im.yon.yndroid.ios.StaticTableViewCell;

public class WalletActivity extends AppCompatActivity implements GroupedTableViewAdapter.Delegate {

    @Bind(R.id.list_view) ListView listView;
    GroupedTableViewAdapter groupedTableViewAdapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        ButterKnife.bind(this);

        groupedTableViewAdapter = new GroupedTableViewAdapter(this, this, listView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redrawing on every start refreshes the balance row after returning from another screen,
        // since its value is read at configure time.
        groupedTableViewAdapter.notifyDataSetChanged();
    }

    @Override public int numberOfSections() {
        return 1;
    }

    @Override public int numberOfRowsInSection(int section) {
            // balance, withdraw
            return 2;
    }

    @Override public void configureCell(StaticTableViewCell cell, IndexPath indexPath) {
        switch (indexPath.section) {
            case 0:
                switch (indexPath.row) {
                    case 0:
                        cell.setTitle(R.string.activity_wallet_balance);
                        // The int balance is formatted for display by FormatUtil.toMoney.
                        int balance = UserUtil.getCurrentUser().getBalance();
                        cell.setRightDescription(FormatUtil.toMoney(balance));
                        break;
                    case 1:
                        cell.setTitle(R.string.activity_wallet_withdraw);
                        break;
                }
                break;
        }
    }

    @Override public boolean isCellEnabled(IndexPath indexPath) {
        return true;
    }

    @Override public String titleHeaderForSection(int section) {
        return "";
    }

    @Override public String titleFooterForSection(int section) {
        return null;
    }

    /**
     * Row indices here must match configureCell: row 0 is balance and row 1 is withdraw.
     */
    @Override public void onCellClicked(IndexPath indexPath) {
        if (indexPath.section == 0) {
            switch (indexPath.row) {
                case 0:
                    //balance
                    startActivity(new Intent(this, BalanceDetailActivity.class));
                    break;
                case 1:
                    //withdraw
                    startActivity(new Intent(this, WithdrawActivity.class));
                    break;
            }
        }
    }
}
