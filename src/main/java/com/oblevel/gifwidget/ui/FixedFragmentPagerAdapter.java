/*
 * Serves the given fragments and titles by position through FragmentPagerAdapter; the page count
 * comes from the fragment array, so titles needs at least as many entries.
 */
package com.oblevel.gifwidget.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages over a fixed set of fragments, each titled by the string at the same index.
 */
public class FixedFragmentPagerAdapter extends FragmentPagerAdapter {

    private final Fragment[] fragments;
    private final String[] titles;

    /**
     * Both arrays are kept as passed, without a copy.
     */
    public FixedFragmentPagerAdapter(FragmentManager fragmentManager, Fragment[] fragments, String[] titles) {
        super(fragmentManager);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
