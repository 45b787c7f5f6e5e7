package com.calralix.airquality.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.calralix.airquality.StickerPageFragment;
import com.calralix.airquality.model.StickerObject;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Pager over sticker pages, with one StickerPageFragment per distinct page value.
 */
public class PhotoEditorStickerBarAdapter extends FragmentStatePagerAdapter {

	public static final String STICKERS = "stickers";
	public static final String PAGE = "page";

	ArrayList stickers;
	SparseArray fragments;
	/** The distinct page values in ascending order; pager position i shows pages.get(i). */
	ArrayList pages;
	private int pageCount = 0;

	public PhotoEditorStickerBarAdapter(FragmentManager fm, ArrayList stickers) {
		super(fm);
		this.stickers = stickers;
		fragments = new SparseArray();
		Set set = new TreeSet();

		for (StickerObject sticker : (ArrayList<StickerObject>) stickers) {
			set.add(sticker.getPage());
		}
		// Counts distinct page values, not the highest page plus one. For example, stickers on
		// pages 0, 0 and 2 give 2 pages: position 0 shows page 0 and position 1 shows page 2.
		pages = new ArrayList(set);
		pageCount = set.size();
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public Fragment getItem(int position) {
		StickerPageFragment fragment = new StickerPageFragment();
		Bundle args = new Bundle();
		ArrayList list = new ArrayList();
		// Scans every sticker for each page, and passes an empty list if none match.
		for (StickerObject sticker : (ArrayList<StickerObject>) stickers) {
			if (sticker.getPage() == (Integer) pages.get(position)) {
				list.add(sticker);
			}
		}
		args.putSerializable(STICKERS, list);
		args.putInt(PAGE, position);
		fragment.setArguments(args);
		fragments.put(position, fragment);
		return fragment;
	}

}
