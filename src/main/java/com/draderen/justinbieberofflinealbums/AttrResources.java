package com.draderen.justinbieberofflinealbums;

/**
 * The attribute sets that the custom views read.
 */
public final class AttrResources
{
	public static final class Styleable
	{
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
