/*
 * A base AsyncTask for API calls. It shows a loading indicator before the work starts, runs the
 * subclass's doInBackgroundInternal on a worker thread, and hides the indicator when the task
 * finishes, fails or is cancelled. The activity is held weakly. A FragmentActivity gets a
 * tag-keyed LoadingView, and any other activity gets the untagged show and dimiss pair. An
 * ApiInvocationException cancels the task and passes its status and message to onInvocationFailed
 * on the UI thread. Subclasses that override onPostExecuteInternal or onInvocationFailed must call
 * super, or the indicator stays on screen.
 */
package com.prisavel.app.car.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.view.LoadingView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 比较通用的API调用异步任务
 * 
 * @param <Param>
 *            执行API调用任务的参数类型
 * @param <Result>
 *            执行API调用任务的返回值类型
 */
public abstract class ApiInvocationTask<Param, Result> extends AsyncTask<Param, Object, Result>
{
	/**
	 * Formats the construction time to the second as 14 digits, so two tasks built within the same
	 * second get the same tag.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);

	@SuppressWarnings("all")
	public static ExecutorService asyncApiInvocation = Executors.newScheduledThreadPool(16);

	private final boolean isFragmentActivity;

	/**
	 * Weak so a pending task does not keep a closed activity alive; get() can return null at any
	 * point, so each use checks it again.
	 */
	private final WeakReference<Activity> parentActivity;

	private boolean showLoading = true;

	private final String tag;

	public ApiInvocationTask(Activity activity)
	{
		parentActivity = new WeakReference<Activity>(activity);
		if (activity instanceof FragmentActivity)
			isFragmentActivity = true;
		else
			isFragmentActivity = false;
		final String timeTag = SDF.format(Calendar.getInstance().getTime());
		tag = "loading-" + timeTag;
	}

	@Override
	protected void onPreExecute()
	{
		// The indicator is skipped when the activity is gone or finishing, or when showLoading was
		// turned off before execute().
		if (parentActivity.get() != null && !parentActivity.get().isFinishing() && showLoading)
		{
			if (isFragmentActivity)
				LoadingView.show((FragmentActivity) parentActivity.get(), tag);
			else
				LoadingView.show(parentActivity.get());
		}
	}

	/**
	 * 设置是否显示loading view
	 */
	public ApiInvocationTask<Param, Result> disableLoadingView(boolean isNeed)
	{
		// The argument is stored as is: passing false turns the indicator off and true keeps it.
		// Call this before execute(), because onPreExecute reads the flag. Returns this for
		// chaining.
		showLoading = isNeed;
		return this;
	}

	@Override
	protected void onPostExecute(Result result)
	{
		// Delivers the result when the activity is still running and also when it has already been
		// collected. It is skipped only while the activity is finishing.
		if (parentActivity.get() == null || !parentActivity.get().isFinishing())
			onPostExecuteInternal(result);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Result doInBackground(Param... params)
	{
		Result result = null;
		try
		{
			result = doInBackgroundInternal(params);
		} catch (ApiInvocationException e)
		{
			// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
			// null result is never delivered and the indicator is dismissed there.
			cancel(true);
			if (parentActivity.get() != null && !parentActivity.get().isFinishing())
			{
				e.printStackTrace();
				// doInBackground runs on a worker thread, so the failure callback is posted to the
				// UI thread. It is dropped if the activity is gone or finishing.
				parentActivity.get().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onInvocationFailed(e.getInvocationStatus().getStatus(), e.getInvocationStatus().getMessage());
					}
				});
			}
		}
		return result;
	}

	/**
	 * Default handling only dismisses the indicator. Overrides should call super first and then
	 * use the result.
	 */
	protected void onPostExecuteInternal(Result result)
	{
		if (showLoading)
		{
			if (isFragmentActivity)
				LoadingView.dismiss((FragmentActivity) parentActivity.get(), tag);
			else
				LoadingView.dimiss();
		}
	}

	protected void onInvocationFailed(String status, String message)
	{
		if (showLoading)
		{
			if (isFragmentActivity)
				LoadingView.dismiss((FragmentActivity) parentActivity.get(), tag);
			else
				LoadingView.dimiss();
		}
	}

	@Override
	protected void onCancelled()
	{
		// 保证在UI线程顺利取消Loading。
		if (showLoading)
		{
			if (isFragmentActivity)
				LoadingView.dismiss((FragmentActivity) parentActivity.get(), tag);
			else
				LoadingView.dimiss();
		}
	}

	/**
	 * Lets doInBackgroundInternal start several calls in parallel on the shared pool and wait on
	 * their Futures.
	 */
	protected <T> Future<T> submit(Callable<T> callable)
	{
		return asyncApiInvocation.submit(callable);
	}

	/**
	 * Runs on the worker thread. Throwing ApiInvocationException here leads to onInvocationFailed;
	 * any other exception is not caught here.
	 */
	protected abstract Result doInBackgroundInternal(Param... params);

}
