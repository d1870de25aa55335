/*
 * Serves four fragments that the caller built, one per pager position: 0 accepts connections, 1
 * makes them, 2 shows favorites and 3 shows settings. getItem returns the same stored instances
 * rather than creating new ones, so the caller keeps its own references to them. Every page title
 * is empty.
 */
package hr.elririx.wirelends;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;
    AcceptConnectionsFragment acceptConnectionsFragment;
    MakeConnectionFragment makeConnectionFragment;
    FavoritesFragment favoritesFragment;
    SettingsFragment settingsFragment;

    public MyFragmentPagerAdapter(Context context, FragmentManager fm, AcceptConnectionsFragment fragment1, MakeConnectionFragment fragment2, FavoritesFragment fragment3, SettingsFragment fragment4) {
        super(fm);
        mContext = context;
        acceptConnectionsFragment = fragment1;
        makeConnectionFragment = fragment2;
        favoritesFragment = fragment3;
        settingsFragment = fragment4;
    }

    // This determines the fragment for each tab
    @Override
    public Fragment getItem(int position) {
        // return a fragment for each page
        switch (position) {
            case 0:
                return acceptConnectionsFragment;
            case 1:
                return makeConnectionFragment;
            case 2:
                return favoritesFragment;
            case 3:
                return settingsFragment;
            default:
                // Positions outside 0–3 give null. getCount keeps the pager from asking for them.
                return null;
        }
    }

    // This determines the number of tabs
    @Override
    public int getCount() {
        // Must equal the number of non-null cases in getItem.
        return 4;
    }

    // This determines the title for each tab
    @Override
    public CharSequence getPageTitle(int position) {
        // Every position gets an empty title.
        return "";
    }

}
