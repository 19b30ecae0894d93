/*
 * Serves fragments by position from the list it was given. It holds that list rather than a copy,
 * so the list needs one entry per page.
 */
package dh.invoice.camera.cView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** The camera screen's pages: the fragments of the list, in its order. */
public class Adater_Camera extends FragmentPagerAdapter {
	private final ArrayList<Fragment> fragmentList;

	public Adater_Camera(ArrayList<Fragment> fragmentList, FragmentManager fm) {
		super(fm);
		this.fragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when the page's fragment is not already in the
		// FragmentManager.
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}
}
