/*
 * Builds one sticker page in code. It reads the sticker list from the arguments under the
 * adapter's STICKERS key and adds one ImageView per sticker to a centred horizontal LinearLayout.
 * Each click casts the host activity to StickerClickListener, so the host must implement that
 * interface or the tap throws ClassCastException.
 */
package com.calralix.airquality;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calralix.airquality.adapter.PhotoEditorStickerBarAdapter;
import com.calralix.airquality.model.StickerObject;

import java.util.ArrayList;

/**
 * One page of the sticker bar: its stickers in a row; a tap hands the sticker to the host
 * activity, a StickerClickListener.
 */
public class StickerPageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ArrayList<StickerObject> stickers = (ArrayList<StickerObject>) getArguments().getSerializable(PhotoEditorStickerBarAdapter.STICKERS);
		LinearLayout page = new LinearLayout(getActivity());
		page.setGravity(Gravity.CENTER);
		for (int i = 0; i < stickers.size(); i++) {
			final StickerObject sticker = stickers.get(i);
			// The loop index is copied into a final local so that each listener reports its own
			// position, 0 for the first sticker.
			final int position = i;
			ImageView iv = new ImageView(getActivity());
			iv.setImageResource(sticker.getPreviewId());
			// Width 0 with weight 1 gives every sticker an equal share of the row; with four
			// stickers, each gets a quarter.
			iv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((StickerClickListener) getActivity()).onClickCallback(sticker, position, PhotoEditorActivity.OPTION_STICKER);
				}
			});
			page.addView(iv);
		}
		return page;
	}
}
