package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;

/**
 * Classes implementing this interface are able to send out messages.
 */
public interface ProjectMessageProvider extends ClcObject {
    /*
     * this method is used from classes inside structure to send message to the application layer via all the listeners
     */
    public void sendMessageEvent(String caption, String message);

    /**
     * adds listeners to handle the messages
     *
     * @param messageListener the listener to add
     */
    public void addMessageListener(EventListener<? super MessageFromProjectEvent> messageListener);

    /**
     * is emitted when project needs to send a message
     */
    class MessageFromProjectEvent {

        /**
         * Both fields are set only in the constructor and never change afterwards.
         */
        private String caption, message;

        /**
         * Creates a MessageFromProjectEvent with the message and a caption
         *
         * @param caption the caption
         * @param message the message
         */

        public MessageFromProjectEvent(String caption, String message) {
            // Null values are stored as given. toString prints them as "null".
            this.caption = caption;
            this.message = message;
        }

        /**
         * the caption how the message should read
         *
         * @return caption
         */
        public String getCaption() {
            return caption;
        }

        /**
         * the message content
         *
         * @return message
         */
        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            // The caption and message are formatted with %s, so any text is printed as it is,
            // including null.
            return String.format("MessageFromProjectEvent: caption: %s message: %s", caption, message);
        }
    }
}
