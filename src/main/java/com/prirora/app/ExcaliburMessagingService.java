package com.prirora.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// Subclass of Capacitor's default MessagingService. For reply-kit pushes (data
// carries title+body) we build the conversational notification natively;
// everything else falls through to Capacitor's default.
public class ExcaliburMessagingService extends MessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();

    // Dismiss: remove a chat's notification natively.
    String dismissChatId = data.get(NotificationReplyKit.DATA_DISMISS_CHAT_ID);
    // Checked first, so a dismiss push wins even when it also carries title and body.
    if (dismissChatId != null) {
      NotificationReplyKit.dismissChat(this, dismissChatId);
      return;
    }

    // Task alarms ring with their own card and actions.
    if (TaskAlarms.TYPE.equals(data.get(NotificationReplyKit.DATA_TYPE))) {
      TaskAlarms.post(this, message.getMessageId(), data);
      return;
    }

    // Both keys are required; a push missing either one goes to Capacitor's default handling.
    if (data.get(NotificationReplyKit.DATA_TITLE) != null
        && data.get(NotificationReplyKit.DATA_BODY) != null) {
      NotificationReplyKit.postConversation(this, message.getMessageId(), data, null);
      return;
    }
    super.onMessageReceived(message);
  }
}
