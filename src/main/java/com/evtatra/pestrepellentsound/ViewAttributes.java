package com.evtatra.pestrepellentsound;

/**
 * The styleable attribute arrays that the custom views read.
 */
final class ViewAttributes {

	static final class Styleable {

		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
