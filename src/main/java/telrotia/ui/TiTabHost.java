/*
 * TabHost whose setCurrentTabEx switches tabs through a TabAnimator and plays its animations,
 * while the inherited setCurrentTab still switches without them. setAnimationEffect replaces the
 * four animations with resources, in the order loadAnimations expects.
 */
package telrotia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class TiTabHost extends TabHost{	
	TabAnimator tabAnimator;
	public TiTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);		
		tabAnimator=new TabAnimator(this);
	}
	public TiTabHost(Context context) {
		super(context);		
		tabAnimator=new TabAnimator(this);
	}
	public int getTabCount(){
		return tabAnimator.getTabCount();		
	}
	public void setAnimationEffect(int[] anis){
		tabAnimator.loadAnimations(anis);
	}
	public void setCurrentTabEx(int index){
		tabAnimator.setCurrentTab(index);
	}
}
