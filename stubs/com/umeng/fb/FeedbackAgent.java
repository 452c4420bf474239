// Stand-in for the Umeng feedback SDK (a feedback service, not rebuilt): sends and shows nothing.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}

	public void startFeedbackActivity() {
	}
}
