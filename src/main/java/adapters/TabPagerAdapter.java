/*
 * Backs a ViewPager with fragments and tab titles added through addFragment, which keeps both
 * lists the same length so one position indexes both.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    private final List<String> titles;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);

        fragments = new ArrayList<>();

        titles = new ArrayList<>();

    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * No notifyDataSetChanged is called, so a pager already showing this adapter learns of a new
     * page only when the caller notifies it.
     */
    public void addFragment(Fragment fragment, String title) {

        fragments.add(fragment);

        titles.add(title);

    }


    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

}
