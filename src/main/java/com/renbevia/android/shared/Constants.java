package com.renbevia.android.shared;

import java.util.Arrays;
import java.util.List;

/**
 * PICTURE_TAILS is a fixed-size list, so adding or removing entries at run time throws.
 */
public class Constants {

	/**
	 * Lower-case extensions of the picture files the app shows; callers lower-case the extension
	 * before the lookup.
	 */
	public static final List<String> PICTURE_TAILS = Arrays.asList("jpg", "jpeg", "bmp", "png");

}
