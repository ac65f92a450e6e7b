/*
 * Builds short slide animations that move a view into or out of place, either sideways along the
 * left edge or up and down along the bottom edge. Both methods use the same screen-scaled distance
 * and a 200 ms duration. The caller attaches the returned animation to a view.
 */
package jp.co.valvilio.appmarket.common.android;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * スライドメニュー用アニメーション生成ユーティリティ
 * 
 */
public class AnimUtil {

	public static Animation createHorizontalSlideMenuAnimation(Context context, boolean isShow) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// 400 density-independent pixels turned into pixels; at density 2.0 this is 800 px.
		float distance = 400F * displayMetrics.density;

		Animation animation = null;
		if (isShow) {
			// Showing slides in from distance pixels left of the final spot to 0; hiding moves it
			// the same distance to the left.
			animation = new TranslateAnimation(-distance, 0, 0, 0);
		} else {
			animation = new TranslateAnimation(0, -distance, 0, 0);
		}

		animation.setDuration(200);
		return animation;
	}

	public static Animation createVerticalSlideMenuAnimation(Context context, boolean isShow) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float distance = 400F * displayMetrics.density;

		Animation animation = null;
		if (isShow) {
			// Showing rises from distance pixels below the final spot to 0; hiding slides back
			// down by the same distance.
			animation = new TranslateAnimation(0, 0, distance, 0);
		} else {
			animation = new TranslateAnimation(0, 0, 0, distance);
		}

		animation.setDuration(200);
		return animation;
	}

}
