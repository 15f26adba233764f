/*
 * Posts work to the React context's UI queue thread, dropping it silently when no context exists.
 * The batch variant wraps the task so that afterwards a shared task tells the UI manager module,
 * on the native modules queue, that a batch has ended.
 */
package app.ui;

import com.facebook.react.uimanager.UIManagerModule;

public class UiThreadRunner
{
	/**
	 * One shared instance; it fetches the context when it runs, not when it is queued.
	 */
	private static final Runnable batchCompleteTask = new Runnable()
	{
		@Override
		public void run()
		{
			app.react.ReactInstance.getContext().getNativeModule(UIManagerModule.class).onBatchComplete();
		}
	};
	
	public static void runOnUiQueue(Runnable task)
	{
		if (app.react.ReactInstance.getContext() != null)
		{
			app.react.ReactInstance.getContext().runOnUiQueueThread(task);
		}
	}

	// Runs the task on the UI queue, then signals batch completion on the native modules queue
	public static void runAndNotifyBatch(final Runnable task)
	{
		runOnUiQueue(new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				// Checked again because the context may have gone away between queuing and
				// running.
				if (app.react.ReactInstance.getContext() != null)
				{
					app.react.ReactInstance.getContext().runOnNativeModulesQueueThread(batchCompleteTask);
				}
			}
		});
	}
}
