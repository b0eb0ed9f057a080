/*
 * Switches a TabHost's current tab while playing animations on the outgoing and incoming content
 * views. Moving to a higher index counts as "next" and to a lower one as "previous", except that
 * last-to-first counts as next and first-to-last as previous, so wrapping looks like continuing in
 * the same direction. handleFling turns a horizontal swipe into a move to the neighbouring tab,
 * wrapping at both ends. Every change goes through setCurrentTab, which skips the animations when
 * animationEnabled is false. The animations start as slides, and loadAnimations can replace all
 * four from resources.
 */
package telrotia.ui;

import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

public class TabAnimator {
	protected TabHost tabHost;	
	protected Animation enterNextAnimation;
	protected Animation exitNextAnimation;
	protected Animation enterPreviousAnimation;
	protected Animation exitPreviousAnimation;	
	protected boolean animationEnabled = true;
	
	public TabAnimator(TabHost tabHost) {
		super();
		this.tabHost = tabHost;
		// Type 0 selects the slide animations.
		initAnimations(0);
	}

	public int getTabCount() {
		return tabHost.getTabWidget().getChildCount();
	}

	public void animateToTab(int newTabIndex) {
		// Read before the switch so the direction can be worked out from the old and new index.
		int currentTabIndex = tabHost.getCurrentTab();

		if (tabHost.getCurrentView() != null) {
			// With 4 tabs, going from 3 to 0 plays the next pair, from 0 to 3 the previous pair,
			// and from 1 to 2 the plain next pair. With a single tab, selecting 0 matches this
			// first test and plays the next pair.
			if (currentTabIndex == getTabCount() - 1 && newTabIndex == 0) {
				tabHost.getCurrentView().startAnimation(exitNextAnimation);
			} else if (currentTabIndex == 0
					&& newTabIndex == getTabCount() - 1) {
				tabHost.getCurrentView().startAnimation(exitPreviousAnimation);
			} else if (newTabIndex > currentTabIndex) {
				tabHost.getCurrentView().startAnimation(exitNextAnimation);
			} else if (newTabIndex < currentTabIndex) {
				tabHost.getCurrentView().startAnimation(exitPreviousAnimation);
			}
			// Tells the old content view it has lost window focus before it is swapped out.
			tabHost.getCurrentView().onWindowFocusChanged(false);
		}
		tabHost.setCurrentTab(newTabIndex);
		// getCurrentView now returns the new tab's content, which receives focus and then the
		// enter animation.
		tabHost.getCurrentView().onWindowFocusChanged(true);
		
		// Same direction tests as the exit branch, using the index captured before the switch.
		if (currentTabIndex == getTabCount() - 1 && newTabIndex == 0) {
			tabHost.getCurrentView().startAnimation(enterNextAnimation);
		} else if (currentTabIndex == 0 && newTabIndex == getTabCount() - 1) {
			tabHost.getCurrentView().startAnimation(enterPreviousAnimation);
		} else if (newTabIndex > currentTabIndex) {
			tabHost.getCurrentView().startAnimation(enterNextAnimation);
		} else if (newTabIndex < currentTabIndex) {
			tabHost.getCurrentView().startAnimation(enterPreviousAnimation);
		}
	}
	
	public void setCurrentTab(int index) {
		if (animationEnabled) {
			animateToTab(index);
		} else {			
			// Same focus hand-off as animateToTab, but without animations.
			if (tabHost.getCurrentView() != null)
				tabHost.getCurrentView().onWindowFocusChanged(false);
			tabHost.setCurrentTab(index);
			tabHost.getCurrentView().onWindowFocusChanged(true);
		}
	}

	/**
	 * Needs at least four animation resource ids, in this order: enter next, exit next, enter
	 * previous, exit previous.
	 */
	public void loadAnimations(int[] anims) {
		enterNextAnimation = AnimationUtils.loadAnimation(tabHost.getContext(), anims[0]);
		exitNextAnimation = AnimationUtils.loadAnimation(tabHost.getContext(), anims[1]);
		enterPreviousAnimation = AnimationUtils.loadAnimation(tabHost.getContext(), anims[2]);
		exitPreviousAnimation = AnimationUtils.loadAnimation(tabHost.getContext(), anims[3]);
	}

	public void handleFling(MotionEvent e1, MotionEvent e2) {
		// A value of e1.x minus e2.x of -120 or less, such as 100 minus 300, selects the previous
		// tab, wrapping from 0 to the last tab.
		if (e1.getX() - e2.getX() <= -120) {
			int nextTabIndex = tabHost.getCurrentTab() - 1;
			if (nextTabIndex < 0) {
				nextTabIndex = getTabCount() - 1;
			}
			setCurrentTab(nextTabIndex);
		} else if (e1.getX() - e2.getX() >= 120) {
			int nextTabIndex = tabHost.getCurrentTab() + 1;
			if (nextTabIndex >= getTabCount()) {
				nextTabIndex = 0;
			}
			setCurrentTab(nextTabIndex);
		}
	}
	
	protected void initAnimations(int type) {
		switch (type) {
		case 0:
			// Both enter animations slide in from one parent width to the right, and both exit
			// animations slide out to the right. Each lasts 800 ms, and only the X offset moves.
			enterNextAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT,
					0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			enterNextAnimation.setDuration(800);
			exitNextAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,
					1, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			exitNextAnimation.setDuration(800);
			enterPreviousAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT,
					0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			enterPreviousAnimation.setDuration(800);
			exitPreviousAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,
					1, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
			exitPreviousAnimation.setDuration(800);
			break;
		default:
			// Any other type uses 800 ms fades: enters go from transparent to opaque, and exits do
			// the reverse.
			enterNextAnimation = new AlphaAnimation(0, 1);
			enterNextAnimation.setDuration(800);
			exitNextAnimation = new AlphaAnimation(1, 0);
			exitNextAnimation.setDuration(800);
			enterPreviousAnimation = new AlphaAnimation(0, 1);
			enterPreviousAnimation.setDuration(800);
			exitPreviousAnimation = new AlphaAnimation(1, 0);
			exitPreviousAnimation.setDuration(800);
			break;
		}
	}
}
