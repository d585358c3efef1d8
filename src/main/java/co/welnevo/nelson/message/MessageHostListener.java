/*
 * Callbacks the hosting activity implements so the message fragments can pass sending, poll,
 * location and video actions to it.
 */
package co.welnevo.nelson.message;

import co.welnevo.nelson.model.data.Poll;
import co.welnevo.nelson.model.data.Snap;

interface MessageHostListener {
    boolean sendText(String text);

    void openPollEditor(Snap snap);
    void openPollComposer(String question);
    void closePollCreation(int tabIndex);
    void onAttachmentAdded(int tabIndex, Poll poll);

    void sendLocation();

    void recordVideo();
}
