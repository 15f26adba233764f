/*
 * Locates the visible React root view in the current activity's window. The current activity gives
 * the window, and its decor view is searched depth-first with a filter. The filter accepts the
 * first view that is a ReactRootView or subclass and is shown. Null comes back when there is no
 * activity or no match.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.facebook.react.ReactRootView;

public class ViewFinder
{
	private final static ShownClassFilter shownFilter = new ShownClassFilter(ReactRootView.class);
	
	// Depth-first search for the first descendant accepted by the filter
	public static <T> T findView(ViewGroup parent, Filter<View> filter)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			View child = parent.getChildAt(i);
			// A matching group is returned before its children are searched, so outer matches win
			// over nested ones.
			if (filter.matches(child))
			{
				return (T) child;
			}

			if (child instanceof ViewGroup)
			{
				View result = findView((ViewGroup) child, filter);
				// Null means no match in that subtree, so the loop moves on to the next sibling.
				if (result != null)
				{
					return (T) result;
				}
			}
		}

		return null;
	}

	public static ReactRootView findTopView()
	{
		Window window = getCurrentWindow();
		if (window == null)
		{
			return null;
		}

		ViewGroup decorView = (ViewGroup) window.getDecorView();
		return findView(decorView, shownFilter);
	}

	public static Window getCurrentWindow()
	{
		Activity activity = app.react.ActivityTracker.getCurrentActivity();
		return activity == null ? null : activity.getWindow();
	}
	
	private static class ShownClassFilter implements Filter<View>
	{
		private final Class targetClass;

		private ShownClassFilter(Class targetClass)
		{
			this.targetClass = targetClass;
		}

		@Override
		public boolean matches(View view)
		{
			// isShown also requires every ancestor to be visible, so roots inside hidden
			// containers are skipped.
			return targetClass.isAssignableFrom(view.getClass()) && view.isShown();
		}
	}
}
