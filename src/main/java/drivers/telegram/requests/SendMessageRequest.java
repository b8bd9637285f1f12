/*
 * Builds a sendMessage call; put leaves out null arguments, and the reply markup is sent as its
 * toString, its JSON.
 */
package drivers.telegram.requests;

import drivers.telegram.types.ReplyMarkup;

public class SendMessageRequest extends Request {

	public SendMessageRequest(final long chatId, final String text, final String parseMode, final Boolean disableWebPagePreview,
			final Integer replyToMessageId, final ReplyMarkup replyMarkup) {
		super("sendMessage");
		put("chat_id", chatId);
		put("text", text);
		put("parse_mode", parseMode);
		put("disable_web_page_preview", disableWebPagePreview);
		// A zero message id is treated like null and leaves the parameter out.
		if (replyToMessageId != null && replyToMessageId != 0)
			put("reply_to_message_id", replyToMessageId);
		put("reply_markup", replyMarkup);
	}
}
