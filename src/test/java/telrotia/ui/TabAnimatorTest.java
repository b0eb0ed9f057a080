/*
 * Builds the main screen's tab layout in a plain activity, gives it three view tabs and a
 * TabAnimator, then feeds handleFling pairs of move events and checks which tab is current and
 * which animations were set. Only the x distance between the two events decides the direction and
 * whether a switch happens at all.
 */
package telrotia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.bradania.quoteseye.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A swipe switches the main screen's tabs through TabAnimator. Robolectric's TabHost
 * records specs only (shared/BUILD.md), so the switch runs on the main screen's layout with tabs
 * that are views, as QuotesEyeActivity sets up its animator.
 */
@RunWith(RobolectricTestRunner.class)
public class TabAnimatorTest {
	/**
	 * Both events share time 0 and y 50, so only x separates the start from the end of a fling.
	 */
	static MotionEvent at(float x) {
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 50, 0);
	}

	@Test
	public void aSwipeSwitchesToTheNextOrPreviousTabWrappingAtTheEnds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.main_tab);
		TabHost tabs = activity.findViewById(android.R.id.tabhost);
		for (int i = 0; i < 3; i++) {
			final TextView page = new TextView(activity);
			// Each tab's content factory returns its own fixed TextView, so getCurrentView() tells
			// the pages apart.
			tabs.addTab(tabs.newTabSpec(Integer.toString(i)).setIndicator("tab " + i).setContent(tag -> page));
			tabs.getTabWidget().addView(new TextView(activity)); // the indicator that a device's TabHost adds
		}
		TabAnimator animator = new TabAnimator(tabs);
		// Must be called before any fling; the four resources fill the animator's enter and exit
		// fields that the asserts below compare by identity.
		animator.loadAnimations(new int[] { R.anim.slide_right_in, R.anim.slide_left_out, R.anim.slide_left_in, R.anim.slide_right_out });

		// Kept because, after the switch, the page being left is no longer reachable through
		// getCurrentView().
		View first = tabs.getCurrentView();
		animator.handleFling(at(300), at(100)); // leftward: the next tab
		assertEquals(1, tabs.getCurrentTab());
		// The outgoing page gets the exit animation and the incoming page gets the enter
		// animation.
		assertSame(animator.exitNextAnimation, first.getAnimation());
		assertSame(animator.enterNextAnimation, tabs.getCurrentView().getAnimation());

		animator.handleFling(at(100), at(300)); // rightward: the previous tab
		assertEquals(0, tabs.getCurrentTab());
		assertSame(animator.enterPreviousAnimation, tabs.getCurrentView().getAnimation());
		animator.handleFling(at(100), at(300)); // from the first, rightward wraps to the last
		assertEquals(2, tabs.getCurrentTab());
		animator.handleFling(at(300), at(100)); // from the last, leftward wraps to the first
		assertEquals(0, tabs.getCurrentTab());
		// 300 − 181 = 119 px, one short of the threshold; at(300), at(180) would switch.
		animator.handleFling(at(300), at(181)); // shorter than 120 px: no switch
		assertEquals(0, tabs.getCurrentTab());
	}
}
