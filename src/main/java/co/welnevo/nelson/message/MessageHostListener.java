package co.welnevo.nelson.message;

import co.welnevo.nelson.model.data.Poll;
import co.welnevo.nelson.model.data.Snap;

/**
 * Implemented by the hosting activity. Both message fragments reach it only when their context
 * implements it.
 */
interface MessageHostListener {
    boolean sendText(String text);

    void onMessageSelected(Snap snap);
    void sendEmoji(String emoji);
    void setAttachmentType(int type);
    void onAttachmentAdded(int type, Poll poll);

    void clearSubscriptions();

    void onSessionExpired();
}
