/*
 * Builds a Telegram sendDocument request by handing the method name, chat id, file path and the
 * "document" form field name to SendFileRequest.
 */
package drivers.telegram.requests;

import drivers.telegram.types.ReplyMarkup;

import java.nio.file.Path;

public class SendDocumentRequest extends SendFileRequest {

	public SendDocumentRequest(final int chatId, final Path document, final Integer replyToMessageId,
			final ReplyMarkup replyMarkup) {
		super("sendDocument", chatId, document, "document", replyToMessageId, replyMarkup);
	}

}
