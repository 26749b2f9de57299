package im.yon.playtask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import im.yon.playtask.adapter.TaskViewPagerAdapter;

import java.util.List;

public class TaskFragment extends Fragment {

    /**
     * Sent with a new task as its type value; on return it is read back as the page to select.
     */
    public static final String TASK_TYPE_EXTRA = "task_type_extra";
    public static final String TASK_ID_EXTRA = "task_id_extra";
    public static final int NEW_TASK_REQUEST_CODE = 0;
    public static final int EDIT_TASK_REQUEST_CODE = 1;

    @Bind(R.id.tabs)       PagerSlidingTabStrip tabs;
    @Bind(R.id.pager)      ViewPager viewPager;

    TaskViewPagerAdapter viewPagerAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on the child fragment manager, so each page's getParentFragment() is this
        // fragment.
        viewPagerAdapter = new TaskViewPagerAdapter(getActivity(), getChildFragmentManager());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_task, container, false);
        ButterKnife.bind(this, view);

        viewPager.setAdapter(viewPagerAdapter);
        tabs.setViewPager(viewPager);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("task");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("task");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == NEW_TASK_REQUEST_CODE || requestCode == EDIT_TASK_REQUEST_CODE)
                && resultCode == Activity.RESULT_OK) {
            // Defaults to page 0 when the result carries no type.
            int position = data.getIntExtra(TASK_TYPE_EXTRA, 0);
            viewPager.setCurrentItem(position, true);

            List<TaskChildFragment> taskChildFragments = viewPagerAdapter.getTaskChildFragments();

            // Guards against a position past the known pages. A null entry returns before super is
            // called.
            if (taskChildFragments.size() > position) {
                TaskChildFragment taskChildFragment = taskChildFragments.get(position);
                if (taskChildFragment == null) {
                    return;
                }
                // Switches the child back to the undone list so the new or edited task is visible.
                if (taskChildFragment.isShowDone()) {
                    taskChildFragment.switchTask();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
