/*
 * Serves as a content-type lambda for a lazy list of chat templates: invoke ignores its argument
 * and always returns null.
 */
package online.solnevel.specialist.ui

import online.solnevel.specialist.net.ChatTemplate

/**
 * Gives null for every template, so all rows share one content type.
 */
internal object ChatTemplatesNoContentType : (ChatTemplate) -> Any? {
    override fun invoke(item: ChatTemplate): Any? = null
}
