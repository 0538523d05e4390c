// Stand-in for android.support.v13.app.FragmentPagerAdapter (support-v13 is not served):
// a pager adapter over framework fragments (android.app.Fragment).
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows one fragment per page. A page's fragment is added to the pager's container with a tag
 * made of the container id and the item id; when the page leaves the pager's range the fragment
 * is only detached, and it is attached again (view recreated) when the page comes back.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction = null;
    private Fragment primaryItem = null;

    public FragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Returns a new fragment for the page at position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Identifies the page's fragment in its tag. The default is the position.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " needs a view id to hold its fragments");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        String tag = makeTag(container.getId(), getItemId(position));
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, tag);
        }
        if (fragment != primaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == primaryItem) {
            return;
        }
        if (primaryItem != null) {
            primaryItem.setMenuVisibility(false);
            primaryItem.setUserVisibleHint(false);
        }
        if (fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        primaryItem = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    private static String makeTag(int containerId, long itemId) {
        return "pager:" + containerId + ":" + itemId;
    }
}
