/*
 * Receives Done and Snooze from a task alarm card. The action token and the action ("done" or
 * "snooze") go to the task-alarm API off the main thread; TaskAlarms then confirms or reports
 * the failure in the alarm's place.
 */
package com.prirora.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class TaskAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Context app = context.getApplicationContext();
		String action = intent.getAction();
		Map<String, String> data = NotificationReplyKit.dataFromExtras(intent);
		PendingResult pending = goAsync();
		new Thread(() -> {
			try {
				Map<String, String> fields = new HashMap<>();
				fields.put(TaskAlarms.DATA_ACTION_TOKEN, data.get(TaskAlarms.DATA_ACTION_TOKEN));
				fields.put("action", TaskAlarms.ACTION_DONE.equals(action) ? "done" : "snooze");
				if (NotificationReplyKit.postJson(NotificationReplyKit.apiUrl(TaskAlarms.API_URL), fields)) {
					TaskAlarms.confirm(app, data, action);
				} else {
					TaskAlarms.fail(app, data, action);
				}
			} finally {
				pending.finish();
			}
		}, "excalibur-task-alarm").start();
	}
}
