/*
 * Fills a Request with the chat, an optional reply target and the markup, then records the file
 * and its parameter name for upload.
 */
package drivers.telegram.requests;

import drivers.telegram.types.ReplyMarkup;

import java.nio.file.Path;

// a request that uploads a file as the parameter param
public abstract class SendFileRequest extends Request {

	public SendFileRequest(final String method, final int chatId, final Path file, final String param, final Integer replyToMessageId,
			final ReplyMarkup replyMarkup) {
		super(method);
		put("chat_id", chatId);
		// A reply id of null or 0 leaves reply_to_message_id out.
		if (replyToMessageId != null && replyToMessageId != 0)
			put("reply_to_message_id", replyToMessageId);
		put("reply_markup", replyMarkup);
		this.file = file;
		this.fileParam = param;
	}
}
