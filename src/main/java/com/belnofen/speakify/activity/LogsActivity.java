package com.belnofen.speakify.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.belnofen.speakify.R;
import com.belnofen.speakify.SpeakUtils;

public class LogsActivity extends AppCompatActivity {
	public void buttonClearLogsOnClick(View view) {
		Context context = getApplicationContext();
		SpeakUtils.clearLogs(context);
		showLogs();
	}

	/**
	 * Reads the logs when the activity is created, and again once they are cleared.
	 */
	public void showLogs() {
		TextView logsTextView = findViewById(R.id.textView_logs);

		// show the stored logs on screen
		Context context = getApplicationContext();
		logsTextView.setText(SpeakUtils.getLogs(context));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logs);

		showLogs();
	}
}
