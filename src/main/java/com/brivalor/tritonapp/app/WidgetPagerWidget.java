/*
 * Hosts a ViewPager of nested widgets and keeps it in step with a nested WidgetManager. A swipe
 * reports the new page to the manager through selectWidgetByIdx. When the manager's listeners
 * fire, they move the pager, refresh the adapter and call the subclass hooks. onViewCreated finds
 * the pager, and onActivityCreated then builds the manager and, only if a pager was found, the
 * adapter. onDestroyView releases the manager and clears all three references.
 */
package com.brivalor.tritonapp.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brivalor.tritonapp.R;
import com.brivalor.util.Assert;

import java.util.ArrayList;

public abstract class WidgetPagerWidget extends Fragment implements Widget
{
    /**
     * Created in onActivityCreated, so it is null before then and after onDestroyView; every
     * public accessor below checks for that.
     */
    private WidgetManager mNestedWidgetManager;
    /**
     * Stays null when the layout has no view with android.R.id.widget_frame, and then no page
     * listener or adapter is installed.
     */
    private ViewPager mViewPager;
    private WidgetPagerAdapter mWidgetPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(getLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Vue du pager
        mViewPager = view.findViewById(android.R.id.widget_frame);

        if (mViewPager != null) {

            // Pour mettre à jour l'état du gestionnaire de widgets quand l'utilisateur fait un swipe
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int i, float v, int i2)
                {
                    // Do nothing
                }

                @Override
                public void onPageSelected(int idx)
                {
                    if (mNestedWidgetManager != null) {
                        // Guarded because this listener is set in onViewCreated, before
                        // onActivityCreated creates the manager.
                        mNestedWidgetManager.selectWidgetByIdx(idx);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i)
                {
                    // Do nothing
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Gestionnaire de widgets imbriqués au niveau du pager (swipe left/swipe right)
        mNestedWidgetManager = new WidgetManager(getActivity(), savedInstanceState);
        // The manager receives the same savedInstanceState that onSaveInstanceState writes through
        // it.
        mNestedWidgetManager.addOnWidgetListChangedListener(new WidgetManager.OnWidgetListChangedListener()
        {
            @Override
            public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetBundleList)
            {
                if (mWidgetPagerAdapter != null) {
                    // notifyDataSetChanged makes the pager ask getItemPosition for each live page,
                    // so pages whose widget left the list are destroyed.
                    mWidgetPagerAdapter.notifyDataSetChanged();
                }

                onNestedWidgetListChanged();
            }
        });
        mNestedWidgetManager.addOnWidgetSelectedListener(new WidgetManager.OnWidgetSelectedListener()
        {
            @Override
            public void onWidgetSelected(WidgetManager widgetManager, Bundle widgetBundle, int idx)
            {
                if (mViewPager != null) {
                    // After a swipe, idx is already the pager's current item.
                    mViewPager.setCurrentItem(idx, true);
                }
                onNestedWidgetSelected(idx);
            }
        });

        // Pager adapter
        if (mViewPager != null) {
            // Child fragment manager, so page fragments are nested in this fragment and
            // findNestedWidget can look them up by tag.
            mWidgetPagerAdapter = new WidgetPagerAdapter(getActivity(),
                    getChildFragmentManager(),
                    mNestedWidgetManager);
            mViewPager.setAdapter(mWidgetPagerAdapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (mNestedWidgetManager != null) {
            // The manager writes its state into the same bundle as the fragment's own state.
            mNestedWidgetManager.onSaveInstanceState(bundle);
        }
    }

    @Override
    public void onDestroyView()
    {
        if (mNestedWidgetManager != null) {
            mNestedWidgetManager.release();
            mNestedWidgetManager = null;
        }

        if (mViewPager != null) {
            // Unhooking the adapter and listener keeps the pager from calling into the manager
            // just released.
            mViewPager.setAdapter(null);
            mViewPager.setOnPageChangeListener(null);
            mViewPager = null;
        }

        mWidgetPagerAdapter = null;
        super.onDestroyView();
    }

    /**
     * A subclass may return another layout, but it must still contain a ViewPager with
     * android.R.id.widget_frame.
     */
    protected int getLayout()
    {
        return R.layout.tritonapp_widgetpager;
    }

    public ViewPager getViewPager()
    {
        return mViewPager;
    }

    public WidgetManager getNestedWidgetManager()
    {
        return mNestedWidgetManager;
    }



    /**
     * Trouve le widget associé à un bundle.
     *
     * @param layoutSpec    Bundle décrivant un widget. Doit au moins définir la clé "Id".
     * @return Widget associé au bundle spécifié ou null si non trouvé.
     */
    public Widget findNestedWidget(Bundle layoutSpec)
    {
        if (layoutSpec == null) {
            return null;
        }

        String id = layoutSpec.getString("Id");
        Assert.assertNotNull(id);

        // The tag is the widget's "Id", the same tag instantiateItem gives each page. The result
        // is null if that page was never instantiated, and the cast throws if the fragment is not
        // a Widget.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(id);
        return (Widget) fragment;
    }

    /**
     * Remplace la liste des widgets du pager et sélectionne la première page.
     * @param bundleList Liste de bundles supportées par le widget pager.
     */
    public void setNestedWidgetBundleList(ArrayList<Bundle> bundleList)
    {
        if (mNestedWidgetManager != null) {
            mNestedWidgetManager.setWidgetList(bundleList);
            // The first page is selected after every replacement.
            mNestedWidgetManager.selectWidgetByIdx(0);
        }
    }

    public Bundle getSelectedPageWidgetBundle()
    {
        return (mNestedWidgetManager == null ? null : mNestedWidgetManager.getSelectedWidget());
    }


    public int getSelectedPageIdx()
    {
        // Returns 0 without a manager, so goToNextPage then asks for page 1, which goToPage
        // rejects because the count is also 0.
        return (mNestedWidgetManager == null ? 0 : mNestedWidgetManager.getWidgetIdx());
    }


    public int getPageCount()
    {
        return (mNestedWidgetManager == null ? 0 : mNestedWidgetManager.getWidgetCount());
    }


    public void goToPage(int idx)
    {
        // Out-of-range indices are ignored. goToPreviousPage on page 0 asks for -1, and
        // goToLastPage with no pages also asks for -1; both do nothing.
        if (mNestedWidgetManager != null && idx >= 0 && idx < mNestedWidgetManager.getWidgetCount()) {
            mNestedWidgetManager.selectWidgetByIdx(idx);
        }
    }


    public void goToLastPage()
    {
        goToPage(getPageCount()-1);
    }


    public void goToNextPage()
    {
        goToPage(getSelectedPageIdx()+1);
    }


    public void goToPreviousPage()
    {
        goToPage(getSelectedPageIdx()-1);
    }



    // Listeners pour les sous-classes
    // -------------------------------------------------------------------------------------------

    protected abstract void onNestedWidgetListChanged();
    /**
     * Both hooks run from the manager's listeners, after the adapter refresh or the pager move.
     */
    protected abstract void onNestedWidgetSelected(int selectedWidgetIdx);





    /**
     * Builds page fragments from widget bundles, tagging each with the widget Id so a detached
     * fragment is reused rather than rebuilt.
     */
    private static class WidgetPagerAdapter extends PagerAdapter
    {
        private final WidgetManager mWidgetManager;
        private final FragmentManager mFragmentManager;
        private final Context mContext;

        /**
         * Opened lazily by instantiateItem or destroyItem and committed in finishUpdate, so one
         * pager update becomes one transaction.
         */
        private FragmentTransaction mCurTransaction;


        public WidgetPagerAdapter(Context context, FragmentManager fm, WidgetManager widgetManager)
        {
            mContext = context;
            mFragmentManager = fm;
            mWidgetManager = widgetManager;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int idx)
        {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            Bundle widgetBundle = mWidgetManager.getWidgetAtIdx(idx);
            String id = widgetBundle.getString("Id");
            Assert.assertNotNull(id);

            // An existing fragment with this tag is reattached, keeping its state. Otherwise a new
            // one is built from the bundle and added to the pager's container.
            Fragment fragment = mFragmentManager.findFragmentByTag(id);
            if (fragment != null) {
                mCurTransaction.attach(fragment);
            }
            else {
                fragment = FragmentUtil.instantiateFromBundle(mContext, widgetBundle);
                mCurTransaction.add(container.getId(), fragment, id);
            }

            return fragment;
        }


        @Override
        public void destroyItem(ViewGroup container, int idx, Object object)
        {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            // Detach rather than remove: the fragment keeps its tag in the manager, so
            // instantiateItem can attach it again.
            mCurTransaction.detach((Fragment) object);
        }


        @Override
        public void finishUpdate(ViewGroup container)
        {
            if (mCurTransaction != null) {
                // Committing allows state loss, so updates after onSaveInstanceState do not throw.
                // Executing at once lets the page views exist before the pager calls
                // isViewFromObject.
                mCurTransaction.commitAllowingStateLoss();
                mCurTransaction = null;
                mFragmentManager.executePendingTransactions();
            }
        }


        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // A page is matched to its fragment through the fragment's root view.
            return ((Fragment) object).getView() == view;
        }


        @Override
        public int getCount()
        {
            return mWidgetManager.getWidgetCount();
        }


        @Override
        public int getItemPosition(Object object)
        {
            // Matches by the page's tag, its widget id (instantiateItem), so two pages of the same
            // fragment class keep their own index. POSITION_NONE makes the pager destroy a page no
            // longer in the list.
            int idx = mWidgetManager.getWidgetIdxWithId(((Fragment) object).getTag());
            return idx < 0 ? PagerAdapter.POSITION_NONE : idx;
        }


        @Override
        public CharSequence getPageTitle(int idx)
        {
            Bundle widgetBundle = mWidgetManager.getWidgetAtIdx(idx);
            CharSequence title = null;

            // "Label" holds a string resource id. A missing key yields 0, which gives a null
            // title.
            int label = widgetBundle.getInt("Label");
            if (label != 0) {
                title = mContext.getResources().getString(label);
            }

            return title;
        }
    }
}
