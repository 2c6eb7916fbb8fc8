package com.cyrotor.bagency;

import com.alvafen.task.ApiAsyncTask;
import com.cyrotor.bagency.api.Result;
import com.cyrotor.cces.App;

/** Test helper: a task to hand to ApiClient calls made straight from a test (it only lends its HTTP client). */
public final class Api {
	private Api() {
	}

	public static ApiAsyncTask task() {
		return new ApiAsyncTask(App.getContext()) {
			@Override
			public Result runInBackground(Void... params) {
				return null;
			}

			@Override
			public void onResult(Result data) {
			}
		};
	}
}
