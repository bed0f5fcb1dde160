package com.draderen.justinbieberofflinealbums;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CoverTest
{
	@Test
	public void coverKeepsItsRatio()
	{
		AndroidPart android = new AndroidPart();
		ActivityController<Audio471013> screen = Robolectric.buildActivity(Audio471013.class).setup();
		// The screen's square cover, by width
		AspectRatioImageView cover = screen.get().findViewById(R.id.cover);
		cover.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, cover.getMeasuredHeight());
		// A 100x50 image in 300x120: by height 240x120, and by both the same, as it fits that way
		for (String mode : new String[] {"height", "width|height"})
		{
			AspectRatioImageView view = new AspectRatioImageView(screen.get(), Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode).build());
			view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
			view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
			assertEquals(mode, 240, view.getMeasuredWidth());
			assertEquals(mode, 120, view.getMeasuredHeight());
		}
		// A ratio parent that no ancestor is leaves the spec's size
		AspectRatioImageView unparented = new AspectRatioImageView(screen.get(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectRatioMode, "width").addAttribute(R.attr.ratioParent, "@id/tracks").addAttribute(R.attr.widthRatio, "0.5").build());
		unparented.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		((ViewGroup) screen.get().findViewById(R.id.tracks).getParent()).addView(unparented);
		unparented.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(150, unparented.getMeasuredHeight());
		// Its receivers would outlive the test in the one LocalBroadcastManager
		screen.destroy();
		android.stop();
	}
}
